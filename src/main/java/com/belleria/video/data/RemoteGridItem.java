/*
 * Grid cell for a file on a remote device. It holds the video's file record, an optional FIT file
 * record and an optional thumbnail record, plus a duration label and selection and downloaded
 * flags. getCacheKey returns null until setThumbnail sets the key.
 */
package com.belleria.video.data;

import biz.garrivia.xcamnetlib.NewRemoteFiles;

public class RemoteGridItem extends Item {
    private int mSelectedNumber;
    private boolean mSelected;
    private String mCachekey;
    private String mVideoTitle;
    private String mSubTitle;
    private String mDurationString;

    private boolean mDownloaded;
    
    private NewRemoteFiles.RFile mThumbnail;
    private NewRemoteFiles.RFile mRFile;
    private NewRemoteFiles.RFile mRFitFile;
    
    private boolean mHasFit;

    public RemoteGridItem(NewRemoteFiles.RFile rfirst, String duration, boolean selected, boolean downloaded) {
        // The title given to Item and mVideoTitle both come from the first file's name.
        super(rfirst.file_name);
        
        mRFile = rfirst;

        mSelected = selected;
        mVideoTitle = rfirst.file_name;
        mDurationString = duration;
        mDownloaded = downloaded;
    }

    public String getSubTitle() {
        return mSubTitle;
    }
    
    public boolean isDownloaded() {
        return mDownloaded;
    }

    public void setFitFile(NewRemoteFiles.RFile fitFile) {
    	mRFitFile = fitFile;
    }
    
    public void setThumbnail(NewRemoteFiles.RFile thumbnail) {
    	mThumbnail = thumbnail;
        // The thumbnail's file name becomes the cache key; a null thumbnail throws
        // NullPointerException here.
        setCacheKay(mThumbnail.file_name);
    }
    
    public void setDownloaded(boolean downloaded) {
        mDownloaded = downloaded;
    }
    
    public void setSelected(boolean isSelected) { mSelected = isSelected; }

    public String getDurationString() {
        return mDurationString;
    }
    
    public boolean isSelected() { return mSelected; }

    public String getCacheKey() {
        return mCachekey;
    }

    public String getVideoTitle() { return mVideoTitle; }

    public int getItemType() {
        return GRID_ITEM_TYPE;
    }
    
    public NewRemoteFiles.RFile getRfile() { return mRFile; }
    
    /**
     * Returns null until setFitFile is called.
     */
    public NewRemoteFiles.RFile getRFitfile() { return mRFitFile; }
    
    public NewRemoteFiles.RFile getThumbnail() { return mThumbnail; }

    private void setCacheKay(String fileName){
        mCachekey = fileName;
    }
}
