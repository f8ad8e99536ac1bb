/*
 * Plain holder for a media item's image, title, subtitle and name. Every field starts null and is
 * set through its setter, and only the name has a getter.
 */
package com.gardetix.modelo;

import android.graphics.Bitmap;

public class MediaItemInfo {
	protected Bitmap image = null;
	protected String title = null;
	protected String subtitle = null;
	protected String name = null;
	
	public String getName() {
	    return name;
    }
	
	public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
	
	public void setImage(Bitmap image) {
	    this.image = image;
    }
	
	public void setTitle(String title) {
        this.title = title;
    }
	
	public void setName(String name) {
        this.name = name;
    }

}
