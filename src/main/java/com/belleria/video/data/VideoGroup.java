/*
 * Holds one process-wide set of chosen video clips together with the output options applied to
 * them: a personal title and logo, overlay data, audio choices and an on/off flag for each overlay
 * kind. Callers reach the shared instance through getVideoGroup, add clips with addVideo or
 * addAllList, and read the total duration and total size, which are summed from the clips on each
 * call. reset drops the instance, so the next getVideoGroup starts with an empty list and every
 * flag false.
 */
package com.belleria.video.data;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoGroup {

    /**
     * The one shared instance; it is null until the first getVideoGroup call and again after
     * reset.
     */
    private static VideoGroup mVideoGroup;

    private FitOverlayData mFitData = null;
    private File personalLogoFile = null;
    private String personalTitle = null;
    private long mVideoLength = 0L;

    private boolean bCustomAudio = false;
    private boolean bMute = false;
    private boolean bSubtitlesBurning = false;
    private boolean bTitleOverlapping = false;
    private boolean bDateOverlapping = false;
    private boolean bHROverlapping = false;
    private boolean bSpeedOverlapping = false;
    private boolean bPowerOverlapping = false;
    private boolean bGeographyOverlapping = false;
    private boolean bProfileOverlapping = false;

    /**
     * Clips kept in the order they were added; duplicates are kept, since adding does not check
     * for them.
     */
    private ArrayList<VideoItem> mVideoItemList = new ArrayList<>();


    /**
     * Double-checked creation: the outer null test skips the lock on most calls, and the inner
     * test under the class lock stops two threads that both saw null from each building an
     * instance.
     */
    public static VideoGroup getVideoGroup() {
        if (mVideoGroup == null) {
            synchronized (VideoGroup.class) {
                if (mVideoGroup == null) {
                    mVideoGroup = new VideoGroup();
                }
            }
        }
        return mVideoGroup;
    }

    /**
     * Does not clear the current object, so code still holding the old reference keeps its clips
     * and flags, while the next getVideoGroup builds a fresh one.
     */
    public static void reset() {
        mVideoGroup = null;
    }

    /**
     * Private so that instances come only from getVideoGroup; the assignments repeat the field
     * initializers, so a new group has no logo and every flag false.
     */
    private VideoGroup() {
        personalLogoFile = null;
        bCustomAudio = false;
        bMute = false;
        bSubtitlesBurning = false;
        bTitleOverlapping = false;
        bDateOverlapping = false;
        bSpeedOverlapping = false;
        bGeographyOverlapping = false;
        bProfileOverlapping = false;
        bHROverlapping = false;
        bPowerOverlapping = false;
    }

    public void addVideo(VideoItem item) {
        mVideoItemList.add(item);
    }

    public void addAllList(List<VideoItem> list) {
        mVideoItemList.addAll(list);
    }

    /**
     * Returns the backing list itself, not a copy, so adding or removing through it changes the
     * group and the totals below.
     */
    public List<VideoItem> getVideoList() {
        return mVideoItemList;
    }

    public int size() {
        return mVideoItemList.size();
    }

    /**
     * Recomputes the total on every call instead of reading a stored value; clips of 4000 and 2500
     * give 6500, and an empty group gives 0.
     */
    public long getVideoLength() {
        long duration = 0;
        for (VideoItem videoItem : mVideoItemList) {
            duration += videoItem.getDuration();
        }
        return duration;
    }

    /**
     * Adds up each clip's size as given to its builder; sizes 1048576 and 524288 give 1572864, and
     * an empty list returns 0.
     */
    public long getUsedDiskSpaceInBytes() {
        long length = 0;
        if (mVideoItemList != null && mVideoItemList.size()>0) {
            for (VideoItem video : mVideoItemList) {
                length = length + video.getSize();
            }
        }
        return length;
    }

    public FitOverlayData getFitData() {
        return mFitData;
    }

    public void setFitData(FitOverlayData fitData) {
        mFitData = fitData;
    }

    public String getPersonalTitle() {
        return personalTitle;
    }

    public void setPersonalTitle(String personalTitle) {
        this.personalTitle = personalTitle;
    }

    public File getPersonalLogoFile() {
        return personalLogoFile;
    }

    public void setPersonalLogoFile(File personalLogoFile) {
        this.personalLogoFile = personalLogoFile;
    }

    public boolean isCustomAudio() {
        return bCustomAudio;
    }

    public void setCustomAudio(boolean customAudio) {
        bCustomAudio = customAudio;
    }

    public boolean isMute() {
        return bMute;
    }

    public void setMute(boolean mute) {
        bMute = mute;
    }

    public boolean isSubtitlesBurning() {
        return bSubtitlesBurning;
    }

    public void setSubtitlesBurning(boolean subtitlesBurning) {
        bSubtitlesBurning = subtitlesBurning;
    }

    public boolean isTitleOverlapping() {
        return bTitleOverlapping;
    }

    public void setTitleOverlapping(boolean titleOverlapping) {
        bTitleOverlapping = titleOverlapping;
    }

    public boolean isDateOverlapping() {
        return bDateOverlapping;
    }

    public void setDateOverlapping(boolean dateOverlapping) {
        bDateOverlapping = dateOverlapping;
    }

    public boolean isSpeedOverlapping() {
        return bSpeedOverlapping;
    }

    public void setSpeedOverlapping(boolean speedOverlapping) {
        bSpeedOverlapping = speedOverlapping;
    }

    public boolean isHROverlapping() {
        return bHROverlapping;
    }

    public void setHROverlapping(boolean HROverlapping) {
        bHROverlapping = HROverlapping;
    }

    public boolean isPowerOverlapping() {
        return bPowerOverlapping;
    }

    public void setPowerOverlapping(boolean powerOverlapping) {
        bPowerOverlapping = powerOverlapping;
    }

    public boolean isGeographyOverlapping() {
        return bGeographyOverlapping;
    }

    public void setGeographyOverlapping(boolean geographyOverlapping) {
        bGeographyOverlapping = geographyOverlapping;
    }

    public boolean isProfileOverlapping() {
        return bProfileOverlapping;
    }

    public void setProfileOverlapping(boolean profileOverlapping) {
        bProfileOverlapping = profileOverlapping;
    }
}
