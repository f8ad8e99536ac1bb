/*
 * Holds the data of one navigation entry: an id, a BaseType, icon and text resource ids, a title
 * and a subtitle, all as nullable object types. Values are set only through a constructor.
 */
package com.gardetix.modelo;

import app.cifras.BaseType;

public class NavItem {
    private Integer id;

    private BaseType type;
    private Integer iconRes;
    private Integer textRes;
    private String title;
    private String subtitle;

    /**
     * Leaves every field null, so the getters return null until the full constructor is used.
     */
    public NavItem() {
        id = null;
        type = null;
        iconRes = null;
        textRes = null;
        title = null;
        subtitle = null;
    }

    public NavItem(Integer id, BaseType type, Integer iconRes, Integer textRes, String title, String subtitle) {
        this.id = id;
        this.type = type;
        this.iconRes = iconRes;
        this.textRes = textRes;
        this.title = title;
        this.subtitle = subtitle;
    }

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Integer getIconRes() {
        return iconRes;
    }

    public Integer getTextRes() {
        return textRes;
    }

    public BaseType getType() {
        return type;
    }
}
