/*
 * List entry carrying only a row kind, chosen at construction and reported unchanged by getType.
 */
package com.gardetix.modelo;

import app.list.ListItem;
import app.cifras.FeedItemType;

public class TypedItem implements ListItem {
	private FeedItemType type;

    public TypedItem(FeedItemType type) {
	    super();
	    this.type = type;
    }

	@Override
	public FeedItemType getType() {
	    return type;
    }	
}
