/*
 * Integer result codes. SUCCESS is 1, failures are -1 or 2 to 5, and INIT is 0, distinct from
 * every success and failure code.
 */
package com.belleria.video.ffmpeg;

public class ResultType {

    //success
    public static final int SUCCESS = 1;

    //fail
    public static final int UNEXPECTED_ERROR = -1;
    public static final int OVERLAY_OVER_500_TIME = 2;
    public static final int CONCAT_AUDIO_ERROR  = 3;
    public static final int  CONCAT_ERROR = 4;
    public static final int  CONCAT_FILE_WAS_BROKEN = 5;


    public static final int INIT = 0;

}
