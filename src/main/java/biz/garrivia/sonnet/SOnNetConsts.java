/*
 * Holds the string constants for broadcasting and registering a service: key names for instance,
 * id, type, name, ports and address, plus a connector string.
 */
package biz.garrivia.sonnet;

public class SOnNetConsts {
    //广播/注册服务
    public static final String HOST_SERVICE_INFO_NAME_CONNECT = "--";
    public static final String INSTANCE_NAME = "INSTANCE_NAME";
    public static final String UNIQUE_ID = "UNIQUE_ID";
    public static final String SERVICE_TYPE = "SERVICE_TYPE";
    public static final String SERVICE_NAME = "SERVICE_NAME";
    public static final String SERVICE_PORT = "SERVICE_PORT";
    public static final String REGISTER_PORT = "REGISTER_PORT";
    public static final String SERVICE_ADDRESS = "SERVICE_ADDRESS";

}
