/*
 * Holds two lazily created shared instances, one for media and one for artwork. Each exposes two
 * public multimaps keyed by string, which start as null and are set by callers.
 */
package com.belleria.video.data;

import com.google.common.collect.ListMultimap;

public class MediaData {

    private static MediaData mediaData;
    private static MediaData artWorkData;

    public ListMultimap<String, VideoItem> medialistMultimap;
    public ListMultimap<String, VideoItem> artworklistMultimap;

    public static MediaData getMediaData() {
        // Double-checked creation: the second null check inside the lock stops two threads that
        // both saw null from each building an instance.
        if (mediaData == null) {
            synchronized (MediaData.class) {
                if (mediaData == null) {
                    mediaData = new MediaData();
                }
            }
        }
        return mediaData;
    }

    public static MediaData getArtWorkData() {
        if (artWorkData == null) {
            synchronized (MediaData.class) {
                if (artWorkData == null) {
                    artWorkData = new MediaData();
                }
            }
        }
        return artWorkData;
    }

    public static void resetMediaData() {
        // Clearing the reference makes the next getMediaData call build a new instance, while
        // callers still holding the old one keep using it.
        mediaData = null;
    }

    public static void resetArtWorkData() {
        artWorkData = null;
    }
}
