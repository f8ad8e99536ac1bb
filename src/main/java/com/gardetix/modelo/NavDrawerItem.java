package com.gardetix.modelo;

import android.content.Context;

import app.cifras.ListItemType;

/**
 * An entry of the navigation drawer: its id, text and icon. getType always reports item, which
 * tells it apart from SectionItem.
 */
public class NavDrawerItem implements ListItem {

    private int id;
    private boolean active;
    private String name;
    private int icon;

    /**
     * Factory that sets every field at once. The icon and active are stored as given.
     */
    public static NavDrawerItem create(int id, String name, int icon, boolean active, Context context) {
        NavDrawerItem item = new NavDrawerItem();
        item.setId(id);
        item.setName(name);
        item.setIcon(icon);
        item.setActive(active);

        return item;
    }

    public int getIcon() {
        return icon;
    }
    public String getName()
    {
        return name;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }


    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public int getId() {
        return this.id;
    }

    /**
     * The adapter relies on this to pick the row layout for songs.
     */
    @Override
    public ListItemType getType() {
        return ListItemType.item;
    }
}
