/*
 * Reports whether the device is connected to a Wi-Fi network, is running a hotspot, or neither,
 * and keeps the matching network name. getWifiStatus clears the state, reads the current
 * connection info, checks the Wi-Fi link first and falls back to the hotspot. Each check sets the
 * status only when it succeeds. getNameOfConnection returns the name found by the most recent
 * getWifiStatus call, so it should be called after that call. The single shared instance holds
 * this state for every caller.
 */
package com.belleria.video.common;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;

public class WifiConnect {
    /**
     * Created lazily by getInstance. Only the first caller's context is ever used.
     */
    private static WifiConnect mWifiConnectData = null;
    private WifiManager mWifiManager = null;
    private WifiInfo mWifiInfo = null;
    private Status mStatus = Status.Close;
    private String mNameOfConnection = null;

    private WifiConnect(Context mContext) {
        // The application context is kept rather than the given one, so the long-lived singleton
        // holds no reference to a shorter-lived context.
        this.mApplicationContext = mContext.getApplicationContext();
    }

    private Context mApplicationContext;

    public static WifiConnect getInstance(Context mContext) {
        if (mWifiConnectData == null) {
            synchronized (WifiConnect.class) {
                if (mWifiConnectData == null) {
                    mWifiConnectData = new WifiConnect(mContext);
                }
            }
        }
        return mWifiConnectData;
    }

    public Status getWifiStatus() {
        // Clearing first means a failed check leaves Close and a null name, not the previous
        // call's result.
        resetWifiStatus();
        mWifiManager = (WifiManager) mApplicationContext.getSystemService(Context
                .WIFI_SERVICE);
        mWifiInfo = mWifiManager.getConnectionInfo();

        mNameOfConnection = getWifiSSID();
        // The hotspot is checked only when no Wi-Fi network name was found.
        if (TextUtils.isEmpty(mNameOfConnection))
            mNameOfConnection = getHotspotName();

        return mStatus;
    }

    public String getNameOfConnection() {
        return mNameOfConnection;
    }

    private void resetWifiStatus() {
        mStatus = Status.Close;
        mNameOfConnection = null;
    }

    private String getWifiSSID() {
        // The Wi-Fi case counts only once the supplicant has completed association and a real SSID
        // is reported, not the "<unknown ssid>" placeholder.
        if ((mWifiInfo.getSupplicantState() == SupplicantState.COMPLETED)
                && (!mWifiInfo.getSSID().equals("<unknown ssid>"))) {
            mStatus = Status.WifiOn;
            return mWifiInfo.getSSID();
        }
        return null;
    }

    private String getHotspotName() {
        if (isWifiApOpen(mApplicationContext)) {
            mStatus = Status.HotSpotOn;
            return getHotspotSSID();
        }
        return null;
    }

    private boolean isWifiApOpen(Context context) {
        int mWifiAP;
        int mWifiAPEnabled;
        try {
            WifiManager localWifiManager = (WifiManager) context.getSystemService(Context
                    .WIFI_SERVICE);
            // getWifiApState and WIFI_AP_STATE_ENABLED are reached through reflection rather than
            // direct calls. Any reflection failure below is treated as hotspot off.
            mWifiAP = (Integer) localWifiManager.getClass().getDeclaredMethod("getWifiApState")
                    .invoke(localWifiManager);
            mWifiAPEnabled = (Integer) localWifiManager.getClass()
                    .getDeclaredField("WIFI_AP_STATE_ENABLED").get(localWifiManager);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return false;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return false;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            return false;
        }
        if (mWifiAP == mWifiAPEnabled) {
            return true;
        }
        return false;
    }

    private String getHotspotSSID() {
        String mSSID = "";
        try {
            WifiManager localWifiManager = (WifiManager) mApplicationContext.getSystemService
                    (Context.WIFI_SERVICE);
            // getWifiApConfiguration is also called through reflection. On a caught failure the
            // empty default is returned, while the status stays HotSpotOn.
            WifiConfiguration mWifiConfiguration = (WifiConfiguration) localWifiManager
                    .getClass().getDeclaredMethod("getWifiApConfiguration").invoke
                    (localWifiManager);
            mSSID = mWifiConfiguration.SSID;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return mSSID;
    }

    public enum Status {
        Close, WifiOn, HotSpotOn
    }
}
