/*
 * Plain holder for one selectable entry: an optional Integer id, a ScreenState category and
 * display text, all null until set. Selected starts false and has no getter, so it can be written
 * but not read through this class.
 */
package com.gardetix.modelo;

public class ItemData {
    private Integer    id       = null;
    private ScreenState category = null;
    private String     text     = null;
    private boolean selected;

    public ItemData() {
        setSelected(false);
    }

    public ScreenState getCategory() {
        return category;
    }

    public Integer getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public void setCategory(ScreenState category) {
        this.category = category;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setText(String text) {
        this.text = text;
    }

}
