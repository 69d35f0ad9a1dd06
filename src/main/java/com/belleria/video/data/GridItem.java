/*
 * Grid cell for one video that links it to its header group and carries selection state, a title,
 * an optional subtitle and a thumbnail cache key; its item type marks it as a grid cell rather
 * than a header.
 */
package com.belleria.video.data;

public class GridItem extends Item {

    private int mSelectedNumber;
    private boolean mSelected;
    private String mCachekey;
    private String mVideoTitle;
    private String mSubTitle;

    private GridItemGroup mGridItemGroup;
    private VideoItem mVideoItem;

    public GridItem(GridItemGroup gridItemGroup, VideoItem item,
                    String title, boolean selected, String videoThumbCache) {
        // The title passed to Item can differ from mVideoTitle, which always comes from the video
        // item.
        super(title);

        mGridItemGroup = gridItemGroup;
        mVideoItem = item;
        mSelected = selected;
        mVideoTitle = item.getTitle();
        // The cache key is the given prefix followed by the video's id, so items for the same
        // video with the same prefix share a key.
        mCachekey = videoThumbCache + item.getId();
    }

    public String getSubTitle() {
        return mSubTitle;
    }

    public void setSubTitle(String subTitle) {
        mSubTitle = subTitle;
    }

    public void setSelected(boolean isSelected) { mSelected = isSelected; }

    public boolean isSelected() { return mSelected; }

    public String getCacheKey() {
        return mCachekey;
    }

    public String getVideoTitle() { return mVideoTitle; }

    public GridItemGroup getItemGroup() { return mGridItemGroup; }
    public VideoItem getVideoItem() { return mVideoItem; }

    public int getItemType() {
        return GRID_ITEM_TYPE;
    }
}
