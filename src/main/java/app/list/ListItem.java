package app.list;

import app.cifras.FeedItemType;

/**
 * A row of a feed list: a title item or an ad slot, told apart by its type.
 */
public interface ListItem {
    public FeedItemType getType();
}
