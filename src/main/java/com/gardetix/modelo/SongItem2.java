package com.gardetix.modelo;

import android.content.Context;

import app.cifras.ListItemType;

/**
 * Song row in a list. getType always reports item, which tells it apart from SectionItem.
 */
public class SongItem2 implements ListItem {

    private int id;
    private boolean active;
    private String name;
    private int position;

    /**
     * Factory that sets every field at once. Position and active are stored as given.
     */
    public static SongItem2 create(int id, String name, int position, boolean active, Context context) {
        SongItem2 item = new SongItem2();
        item.setId(id);
        item.setName(name);
        item.setPosition(position);
        item.setActive(active);

        return item;
    }

    public int getPosition() {
        return position;
    }
    public String getName()
    {
        return name;
    }

    public void setPosition(int position) {
        this.position = position;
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
