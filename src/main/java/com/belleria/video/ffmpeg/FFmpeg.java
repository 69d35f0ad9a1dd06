/*
 * Keeps process-wide FFmpeg job state in static fields: the run status, the current action and the
 * concat type. Callers read and write them through plain getters and setters with no
 * synchronization. Status starts as NOTSUPPORT. resetAll is package-private and returns the action
 * to NONE and the status to STOP, but leaves the concat type unchanged.
 */
package com.belleria.video.ffmpeg;

import com.belleria.video.common.FileManager;

import java.io.File;

public class FFmpeg {


    public static final String ASSERT_XPLOVALOGO = "xplovalogo_v3.png";
    /**
     * Resolves to the same path as AssetsData.PATH_LOGO.
     */
    public static final String PATH_LOGO = FileManager.getVideoProcessFolder() + File.separator + ASSERT_XPLOVALOGO;

    public enum Status {
        NOTSUPPORT,
        STOP,
        PREPARE,
        RUNNGING;
    }

    public enum Action {
        NONE,
        GETINFO,
        CONCAT,
        CUTTING,
        IMAGETOFILE;
    }

    public enum ConcatType {
        NONE,
        WITHAUDIO,
        WITHOUTAUDIO
    }

    private static Status mStatus = Status.NOTSUPPORT;
    private static Action mAction = Action.NONE;
    private static ConcatType mConcatType = ConcatType.NONE;

    public static Status getStatus() {
        return mStatus;
    }

    public  static Action getAction() {
        return mAction;
    }

    public static ConcatType getConcatType() {
        return mConcatType;
    }

    public static void setAction(Action action){
        mAction = action;
    }

    public  static void setStatus(Status status){
        mStatus = status;
    }

    static void resetAll(){
        mAction = Action.NONE;
        mStatus = Status.STOP;
    }

    public static void setConcatType(ConcatType type){
        mConcatType = type;
    }

}
