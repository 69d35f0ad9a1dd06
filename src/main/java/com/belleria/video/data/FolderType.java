/*
 * Pairs a folder path with one of four integer category codes: media, artwork, FIT file, or all.
 */
package com.belleria.video.data;

public class FolderType {

    public static final int Media = 0;
    public static final int ArtWork = 1;
    public static final int FitFile = 2;
    public static final int All = 3;

    public String mForderPath;
    public int mType;

    public FolderType(int type, String folderPath) {
        mType = type;
        mForderPath = folderPath;
    }
}
