/*
 * Recording modes, covering video, time lapse and socket variants.
 */
package biz.garrivia.xcamera;

public enum RecMode {
	VIDEO, VIDEO_RECYCLE, VIDEO_TIME_LAPSE, IMAGE_TIME_LAPSE, VIDEO_SOCKET
}
