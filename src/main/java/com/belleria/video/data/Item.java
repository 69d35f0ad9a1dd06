/*
 * Base for list entries: it holds a fixed title, a visibility flag that starts false, and an
 * integer type code that each subclass returns.
 */
package com.belleria.video.data;

public abstract class Item {
    public static final int HEADER_ITEM_TYPE = 0;
    public static final int GRID_ITEM_TYPE = 1;
    public static final int DIRECTION_ITEM_TYPE = 2;

    private String mItemTitle;
    private boolean mIsVisible;

    /**
     * Package-private, so only classes in this package can subclass Item.
     */
    Item(String title) {
        mItemTitle = title;
        mIsVisible = false;
    }

    public String getItemTitle() { return mItemTitle; }

    public abstract int getItemType();

    public void setVisibility(boolean isVisible) { mIsVisible = isVisible; }

    public boolean isVisible() { return mIsVisible; }
}
