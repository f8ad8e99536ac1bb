/*
 * Pairs a name with an ItemData. Both start null, and the item can be set but has no getter here.
 */
package com.gardetix.modelo;

public class ItemEntry {
    private String   name = null;
    private ItemData item = null;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setItem(ItemData item) {
        this.item = item;
    }
}
