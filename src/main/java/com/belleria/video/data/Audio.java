/*
 * Holds an audio track's name, path and duration, set once in the constructor and read through
 * getters, with no setters. The duration is a boxed Long and may be null.
 */
package com.belleria.video.data;

public class Audio {
    private String mAudioName;
    private String mAudioPath;
    private Long mDuration;

    public Audio(String audioName, String audioPath, Long duration) {
        mAudioName = audioName;
        mAudioPath = audioPath;
        mDuration = duration;
    }

    public String getAudioName() {
        return mAudioName;
    }

    public String getAudioPath() {
        return mAudioPath;
    }

    public Long getAudioDuration() {
        return mDuration;
    }
}
