/*
 * Directory entry for an item list: it passes its name to Item, keeps a changeable integer size,
 * and reports DIRECTION_ITEM_TYPE as its type.
 */
package com.belleria.video.data;

public class DirectoryItem extends Item {
    private int mSize = 0;

    public DirectoryItem(String directoryName, int size) {
        super(directoryName);
        mSize = size;
    }

    public void setSize(int size) {
        mSize = size;
    }

    public int getSize() {
        return mSize;
    }

    @Override
    public int getItemType() {
        return DIRECTION_ITEM_TYPE;
    }
}
