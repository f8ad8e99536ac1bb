/*
 * A header row with an id and a name, built only through create because the constructor is
 * private.
 */
package com.gardetix.modelo;

import app.cifras.ListItemType;

public class SectionItem implements ListItem {
    private String name;
    private int id;

    private SectionItem() {

    }

    /**
     * Sets the name and id on a fresh instance without checking either, so a null name is stored
     * as it is.
     */
    public static SectionItem create(int id,String name) {
        SectionItem item = new SectionItem();
        item.setName(name);
        item.setId(id);
        return item;
    }

    public String getName()
    {
        return name;
    }

    public void setId(int id) {
        this.id = id;
    }


    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getId() {
        return this.id;
    }

    /**
     * Always section, so a list can tell headers from NavDrawerItem rows.
     */
    @Override
    public ListItemType getType() {
        return ListItemType.section;
    }
}
