/*
 * Lists the playback states a player can be in, from uninit to play.
 */
package com.belleria.video.data;

public enum VideoPlayStatus {
    uninit, init, pause, stop, play
}
