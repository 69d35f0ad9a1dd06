/*
 * Describes one video clip: its title, file path and size are fixed when it is built, its id and
 * bitmap can change later, and it carries many optional details such as thumbnail path, MIME type,
 * dimensions, duration, cut points, status and recorder type. Items are made only through the
 * nested VideoBuilder, whose constructor takes the three required values; chained setters fill in
 * the rest, and build copies the builder's fields into a new item. Optional numeric fields that
 * are never set read back as -1, except duration, which defaults to 0.
 */
package com.belleria.video.data;

import android.graphics.Bitmap;

public class VideoItem {
    /**
     * Stays -1 until an id is given to the builder or setId is called.
     */
    private long mId = -1;
    private final String mTitle;
    private final String mFilePath;
    private String mThumbPath;
    private String mFitPath;
    private String mMimeType;
    private String mBitrate;
    private String mDataFolder;
    private String mDescription;
    private final long mSize;
    private long mDuration;
    private long mDate_last_modified;
    /**
     * Here and in the fields below, -1 marks a value that was never given to the builder.
     */
    private int mWidth = -1;
    private int mHeight = -1;
    private int mRecorderType = -1;
    private int mStatus = -1;
    private int mCutStart = -1;
    private int mCutEnd = -1;
    /**
     * Unlike the title, path and size, the bitmap can be replaced later through setBitmap.
     */
    private Bitmap mBitmap;

    public static final int VSOURCE = 0;
    public static final int VCUT = 1;
    public static final int VOVERLAP = 2;

    /**
     * Private, so build is the only way to get an item; fields are copied one by one, so later
     * changes to the builder do not reach an item that is already built.
     */
    private VideoItem(VideoBuilder builder) {
        mTitle = builder.mTitle;
        mFilePath = builder.mFilePath;
        mSize = builder.mSize;

        mId = builder.mId;
        mThumbPath = builder.mThumbPath;
        mFitPath = builder.mFitPath;
        mMimeType = builder.mMimeType;
        mBitrate = builder.mBitrate;
        mDataFolder = builder.mDataFolder;
        mDescription = builder.mDescription;

        mWidth = builder.mWidth;
        mHeight = builder.mHeight;
        mDuration = builder.mDuration;
        mDate_last_modified = builder.mDate_last_modified;
        mRecorderType = builder.mRecorderType;
        mStatus = builder.mStatus;
        mCutStart = builder.mCutStart;
        mCutEnd = builder.mCutEnd;
        mBitmap = builder.mBitmap;
    }

    public void setId(long id) {
        mId = id;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public long getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public String getThumbPath() {
        return mThumbPath;
    }

    public String getFitPath() {
        return mFitPath;
    }


    public String getMimeType() {
        return mMimeType;
    }

    public String getBitrate() {
        return mBitrate;
    }

    public String getmDataFolder() {
        return mDataFolder;
    }

    public String getDescription() {
        return mDescription;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public long getSize() {
        return mSize;
    }

    public long getDuration() {
        return mDuration;
    }

    public long getLastModifiedDate() {
        return mDate_last_modified;
    }

    public int getStatus() {
        return mStatus;
    }

    public int getRecorderType() {
        return mRecorderType;
    }

    public int getCutStart() {
        return mCutStart;
    }

    public int getCutEnd() {
        return mCutEnd;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Collects values before an item exists; each setter returns the same builder so calls chain,
     * for example new VideoBuilder(title, path, size).width(1920).height(1080).build().
     */
    public static class VideoBuilder {
        private long mId = -1L;
        private final String mTitle;
        private final String mFilePath;
        private final long mSize;

        private String mThumbPath;
        private String mFitPath;
        private String mMimeType;
        private String mBitrate;
        private String mDataFolder;
        private String mDescription;

        private long mDate_original = -1L;
        private long mDate_last_modified = -1L;
        /**
         * Unlike the other numeric fields, this stays 0 when not set, so an item built without a
         * duration adds nothing to VideoGroup's total length.
         */
        private long mDuration;
        private int mWidth = -1;
        private int mHeight = -1;
        private int mRecorderType = -1;
        private int mStatus = -1;
        private int mCutStart = -1;
        private int mCutEnd = -1;
        private Bitmap mBitmap;

        /**
         * Title, path and size are final here and in the item, so they must be known before
         * anything else is set; no null or range checks are made.
         */
        public VideoBuilder(String title, String file, long size) {
            mTitle = title;
            mFilePath = file;
            mSize = size;
        }

        public VideoBuilder id(long id) {
            mId = id;
            return this;
        }

        public VideoBuilder thumbPath(String thumbPath) {
            mThumbPath = thumbPath;
            return this;
        }

        public VideoBuilder fitPath(String fitPath) {
            mFitPath = fitPath;
            return this;
        }

        public VideoBuilder mimeType(String mimeType) {
            mMimeType = mimeType;
            return this;
        }

        public VideoBuilder bitrate(String bitrate) {
            mBitrate = bitrate;
            return this;
        }

        public VideoBuilder dataFolder(String dataFolder) {
            mDataFolder = dataFolder;
            return this;
        }

        public VideoBuilder description(String description) {
            mDescription = description;
            return this;
        }

        public VideoBuilder width(int width) {
            mWidth = width;
            return this;
        }

        public VideoBuilder height(int height) {
            mHeight = height;
            return this;
        }

        public VideoBuilder duration(long duration) {
            mDuration = duration;
            return this;
        }

        public VideoBuilder date_original(long date_original) {
            mDate_original = date_original;
            return this;
        }

        public VideoBuilder lastModified(long date_last_modified) {
            mDate_last_modified = date_last_modified;
            return this;
        }

        public VideoBuilder recorderType(int recorderType) {
            mRecorderType = recorderType;
            return this;
        }

        public VideoBuilder status(int status) {
            mStatus = status;
            return this;
        }

        public VideoBuilder cutStart(int cutStart) {
            mCutStart = cutStart;
            return this;
        }

        public VideoBuilder cutEnd(int cutEnd) {
            mCutEnd = cutEnd;
            return this;
        }

        public VideoBuilder bitmap(Bitmap bitmap) {
            mBitmap = bitmap;
            return this;
        }

        /**
         * Each call returns a separate item built from the builder's current values, and every
         * such item shares the same Bitmap reference.
         */
        public VideoItem build() {
            return new VideoItem(this);
        }
    }
}
