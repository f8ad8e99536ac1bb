/*
 * Common shape for navigation list rows: an id plus a ListItemType that tells section headers from
 * item entries.
 */
package com.gardetix.modelo;

import app.cifras.ListItemType;

public interface ListItem {
    public int getId();
    public ListItemType getType();
}
