/*
 * Integer codes for the connection state kept by ConnectX5eData and passed to onConnectFailed.
 * MissingParameter is negative; the rest run from 0 to 5.
 */
package com.belleria.video.data;

public class ConnectStatus {
    public static final int Offline = 0;
    public static final int DevieNotFound = 1;
    public static final int NeedToBeRepair = 2;
    public static final int FaildToRegister = 3;
    public static final int Connected = 4;
    public static final int WifiNotOpen = 5;
    public static final int MissingParameter = -1;
}
