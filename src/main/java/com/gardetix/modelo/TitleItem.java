/*
 * Describes a title row: its text, subtitle, listing type, an icon index and a count. It always
 * reports FeedItemType.item, so MixedListAdapter renders it as a title row.
 */
package com.gardetix.modelo;

import app.list.ListItem;
import app.cifras.FeedItemType;
import app.cifras.ListingType;

public class TitleItem implements ListItem {
	protected String subtitle;
	protected int index;
	protected String title;
	protected ListingType navType;
	protected Integer count;
	
	
	/**
	 * The linkId argument is stored as count, which is the value getCount returns.
	 */
	public TitleItem(int index, String title, String subtitle, ListingType navType, Integer linkId) {
	    super();
	    this.index = index;
		this.title = title;
		this.subtitle = subtitle; 
		this.navType = navType;
	    this.count = linkId;
    }

	
    public String getSubtitle() {
		return subtitle;
	}

	public Integer getCount() {
    	return count;
    }

	
	public ListingType getNavType() {
    	return navType;
    }


	public String getTitle() {
    	return title;
    }
	
	@Override
	public FeedItemType getType() {
		return FeedItemType.item;
	}
}
