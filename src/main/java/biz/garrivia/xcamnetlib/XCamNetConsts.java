/*
 * Holds the network names, ports and JSON keys of the file host. XCamHost uses the host name and
 * service type defaults, the register and host service ports, and the keys of its folder list
 * reply.
 */
package biz.garrivia.xcamnetlib;

public class XCamNetConsts {
    // ------ NetWork Ports ------
    public final static String DEFAULT_HOST_NAME            = "x5e";   // default server device name
    public final static String DEFAULT_SERVICE_TYPE         = "xonnet"; // The network service type name
    public final static int DEFAULT_REGISTER_PORT           = 27600;
    public final static int DEFAULT_HOST_SERVICE_PORT       = 60606;
    public final static int DEFAULT_CLIENT_SERVICE_PORT     = 12321;


    // ---- JSON keys
    public final static String JSON_KEY_RECORDER_TYPE       = "recorder_type";
    public final static String JSON_KEY_GET_FILE_INFO       = "file_info";

    /**
     * Each file entry carries fname, fsize in bytes, duration in milliseconds (0 when the file has
     * no video), and fmodifytime in epoch milliseconds.
     */
    public final static String JSON_KEY_FNAME               = "fname";
    public final static String JSON_KEY_FSIZE               = "fsize";
    public final static String JSON_KEY_DURATION            = "duration";
    public final static String JSON_KEY_FMODIFYTIME         = "fmodifytime";
    public final static String JSON_KEY_FILES               = "files";
}
