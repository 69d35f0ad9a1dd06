/*
 * Header entry that owns the grid items shown under one heading. Items are kept in insertion
 * order, and removal drops the first element equal to the one given.
 */
package com.belleria.video.data;

import java.util.ArrayList;

public class GridItemGroup extends Item {
    private ArrayList<GridItem> mGridItemList;

    public GridItemGroup(String headName) {
        super(headName);
        mGridItemList = new ArrayList<>();
    }

    public void addGridItem(GridItem gridItem) {
        mGridItemList.add(gridItem);
    }

    public void removeGridItem(GridItem gridItem) {
        mGridItemList.remove(gridItem);
    }

    public boolean isEmpty() {
        return mGridItemList.size() == 0;
    }

    public int getGridItemCount() { return mGridItemList.size(); }

    /**
     * The header type code lets callers tell this entry from its GridItem children.
     */
    public int getItemType() {
        return HEADER_ITEM_TYPE;
    }
}
