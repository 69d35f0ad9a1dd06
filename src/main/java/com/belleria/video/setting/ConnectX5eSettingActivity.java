/*
 * Pairs the phone with a camera host picked from the hosts that a companion connect app lists.
 * Startup waits until the user accepts a location notice. It then requests fine location, checks
 * GPS and runs init, which fetches the shared connection object, reads the saved host and device
 * ids, queries the connect app's content provider for paired hosts and the client id, loads
 * recording settings and fills the host list. Tapping a host passes the settings and both ids to
 * the connection object and starts a scan. Its progress comes back through connectX5eCallback as
 * toasts, the paired-name label or a failure dialog. A broadcast receiver refreshes the Wi-Fi
 * views when network or location state changes, and onPause disconnects and saves the ids for the
 * next visit.
 */
package com.belleria.video.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import biz.garrivia.xcamera.RecSettings;

import com.belleria.video.BaseActivity;
import com.belleria.video.PermissionCheck;
import com.belleria.video.R;
import com.belleria.video.common.Constant;
import com.belleria.video.common.FileManager;
import com.belleria.video.common.Utils;
import com.belleria.video.common.VideoLog;
import com.belleria.video.common.WifiConnect;
import com.belleria.video.data.ConnectX5eData;
import com.belleria.video.ui.CustomDialogFragment;

import java.util.LinkedHashMap;

public class ConnectX5eSettingActivity extends BaseActivity {
    private final String TAG        = "ConnectX5eSettingActivity";

    private ListView mListview      = null;
    private LinearLayout mWifiTips  = null;
    private TextView tv_wifi_ssid_tip = null;

    private TextView tv_ssid = null;
    private TextView tv_paried_device_name  = null;
    private TextView tv_device_disconnect   = null;
    private Button mNextStep = null;
    private Button mAddDevice = null;

    /**
     * Paired hosts from the provider, keyed by its first column with the second column as value.
     * Only the values are shown in the list, and LinkedHashMap keeps the provider's row order, so
     * list item 0 is the first row returned. A duplicate key keeps its first position but takes
     * the later value.
     */
    private LinkedHashMap<String,String> pairedHostMap = new LinkedHashMap<String,String>();
    private RecSettings _settings;
    /**
     * Snapshot of pairedHostMap's values built by setListViewData; it stays null until that runs,
     * so anything reading its length must come after it.
     */
    private String[] mHostArray;
    private ConnectX5eData mConnectX5e;
    /**
     * Both ids start from saved preferences in init. The device id is then replaced by the
     * provider's client id when there is one, and the host id by whichever list item is tapped;
     * "NONE" is compared as the unset marker.
     */
    private String mHost_UID;
    private String mDevice_UID;


    private ArrayAdapter<String> listAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_connect_x5e_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getToolbarTitle().setText(R.string.drawer_menu_device_connect);
        configViews();
        configReceiver();
        configListener();
        // Everything from the permission request to init waits for the notice to be accepted, so
        // the fields init sets stay null until then.
        showLocationAgreement();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 300 matches the one used in startConnectApp. Returning from the connect
        // app's device settings reloads the paired hosts from its content provider, whatever the
        // result code. Until init has run (location notice agreed) there is no connection to use.
        if(requestCode == Constant.REQUIRE_CODE_CON_CONNECT_APP && mConnectX5e != null){
            getConnectData();
            setListViewData();
            // Connect to the first paired host in the list.
            if(mListview != null && mHostArray.length > 0){
                // performItemClick goes through the listener installed by setListViewData, so this
                // follows the same path as a user tap, including its NONE check on the device id;
                // getView builds a new row only to fill the argument.
                mListview.performItemClick(mListview.getAdapter().getView(0, null, null), 0, mListview.getAdapter().getItemId(0));
            }
        }
    }

    private void configViews() {
        mListview = (ListView)findViewById(R.id.host_list);
        mWifiTips = (LinearLayout) findViewById(R.id.ll_wifi_tips);
        tv_wifi_ssid_tip = (TextView) findViewById(R.id.tv_wifi_ssid_tip);
        mNextStep = (Button) findViewById(R.id.btn_next_step);
        mAddDevice = (Button) findViewById(R.id.btn_add_device);

        tv_ssid = (TextView) findViewById(R.id.tv_ssid);
        tv_paried_device_name = (TextView) findViewById(R.id.tv_pared_device_name);
        tv_device_disconnect = (TextView) findViewById(R.id.tv_device_disconnect);
    }

    private void configReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        registerReceiver(mReceiver, filter);
    }

    private void configListener() {
        mNextStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only hides the tips panel; no connection work starts from this button.
                mWifiTips.setVisibility(View.GONE);
            }
        });

        mAddDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startConnectApp();
            }
        });
    }

    /**
     * Agreement is stored in preferences, so the dialog appears only until it is first confirmed.
     * Cancelling leaves the screen open without init, so the list and the connection stay empty.
     */
    private void showLocationAgreement() {
        boolean agree = VideoSettingSharedPreferences.readLocationPermission(this);
        if (!agree) {
            final CustomDialogFragment dialogFragment = new CustomDialogFragment();
            dialogFragment.setText(new CustomDialogFragment.DialogListener() {
                @Override
                public void onConfirm() {
                    VideoSettingSharedPreferences.writeLocationPermission(getApplicationContext(), true);
                    // init runs right after the request whatever its outcome;
                    // onRequestPermissionsResult calls init again when a grant arrives.
                    requireLocation();
                    checkGPSEnabled();
                    init();
                }

                @Override
                public void onCancel() {
                }
            }, R.string.Location_Title, R.string.Location_Content, R.string.confirm);
            dialogFragment.show(getSupportFragmentManager(), "Dialog");
        }else {
            requireLocation();
            checkGPSEnabled();
            init();
        }
    }

    private void requireLocation() {
        PermissionCheck permissionCheck = new PermissionCheck(ConnectX5eSettingActivity.this);
        permissionCheck.requirePermission("android.permission.ACCESS_FINE_LOCATION");
    }

    /**
     * Only the GPS provider is checked. Confirm opens the system location settings and leaves this
     * screen open; cancel closes the screen.
     */
    private void checkGPSEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsEnabled) {
            final CustomDialogFragment dialogFragment = new CustomDialogFragment();
            dialogFragment.setText(new CustomDialogFragment.DialogListener() {
                @Override
                public void onConfirm() {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }

                @Override
                public void onCancel() {
                    finish();
                }
            }, R.string.msg_title_enable_gps, R.string.msg_content_enable_gps, R.string.confirm);
            dialogFragment.show(getSupportFragmentManager(), "Dialog");
        }
    }

    private void init(){
        // The callback is registered before getConnectData runs, because that method calls
        // setClientUid on this object. setData reads mHost_UID and setListViewData needs
        // pairedHostMap filled, so the three calls keep this order.
        mConnectX5e = ConnectX5eData.getConnectData();
        mConnectX5e.setConnectCallback(connectX5eCallback);

        // setData and the item listener call equals on these values, so both preference reads must
        // give a string.
        mHost_UID = VideoSettingSharedPreferences.readHostUnuqleId(this);
        mDevice_UID = VideoSettingSharedPreferences.readDeviceUnuqleId(this);

        getConnectData();
        setData();
        setListViewData();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first entry of grantResults is read, so the request is treated as a single
        // permission; an interrupted request gives none and counts as denied. The check also
        // passes only for request code 15, so a grant under any other code falls through to the
        // denial dialog.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == Constant.REQUEST_ACCESS_FINE_LOCATION) {
            init();
        } else {
            // On denial the location notice is shown again; confirming closes the screen and
            // cancelling leaves it open with no new init.
            final CustomDialogFragment dialogFragment = new CustomDialogFragment();
            dialogFragment.setText(new CustomDialogFragment.DialogListener() {
                @Override
                public void onConfirm() {
                    finish();
                }

                @Override
                public void onCancel() {
                }
            }, R.string.Location_Title, R.string.Location_Content, R.string.confirm);
            dialogFragment.show(getSupportFragmentManager(), "Dialog");
        }
    }

    private void setData() {
        _settings = new RecSettings();
        // Saved recording settings are loaded first, and every output path is then pointed at an
        // app folder, overriding what load restored. The same object is handed to the connection
        // on each tap.
        _settings.load(this);

        //init rec settings
        _settings.setVRNPath(FileManager.getClipFolder().getAbsolutePath());
        _settings.setVRRPath(FileManager.getClipFolder().getAbsolutePath());
        _settings.setVTRPath(FileManager.getTLSourceFolder().getAbsolutePath());
        _settings.setVERPath(FileManager.getClipFolder().getAbsolutePath());
        _settings.setFitPath(FileManager.getFitFolder().getAbsolutePath());
        _settings.setPhoPath(FileManager.getPhotoFolder().getAbsolutePath());

        // The label shows the saved host id only when one was stored and the connection reports
        // connected; otherwise it keeps its layout text.
        if (!mHost_UID.equals("NONE")) {
            if (mConnectX5e.isConnected(this)) {
                tv_paried_device_name.setText(mHost_UID);
            }
        }


        reflashWifiData();
    }


    private void reflashWifiData() {
        WifiConnect mWifi = WifiConnect.getInstance(getApplicationContext());
        WifiConnect.Status wifiStatus = mWifi.getWifiStatus();
        // Any status other than Close counts as on, even when no network is joined. The SSID may
        // then be empty, and showDevicePairView leaves the labels unchanged.
        if(wifiStatus != WifiConnect.Status.Close){
            String ssid = mWifi.getNameOfConnection();
            showDevicePairView(ssid);
            VideoLog.d(TAG, "WifiConnect.Status.Close: OPEN");
        }else{
            disableDevicePairView();
            VideoLog.d(TAG, "WifiConnect.Status.Close: CLOSE");
        }
    }

    private void showDevicePairView(String ssid) {
        mNextStep.setVisibility(View.VISIBLE);
        // An empty SSID leaves both labels with their previous text and only shows the next-step
        // button.
        if (!TextUtils.isEmpty(ssid)) {
            tv_wifi_ssid_tip.setText(getString(R.string.connect_wifi_ap_name) + ":" + ssid);
            tv_ssid.setText(ssid);
        }
    }

    private void disableDevicePairView() {
        mNextStep.setVisibility(View.GONE);
        tv_wifi_ssid_tip.setText(R.string.connect_device_enable_wifi_msg);
    }

    private void setListViewData(){
        // Rebuilt on each call with a new adapter and listener, so it reflects whatever
        // getConnectData last loaded; an empty map gives an empty list and a zero-length array.
        mHostArray = pairedHostMap.values().toArray(new String[0]);
        listAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_list_item_1, mHostArray);
        mListview.setAdapter(listAdapter);

        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long l) {

                VideoLog.d(TAG, "onItemClick");
                // Taps do nothing while the device id is NONE. Otherwise the tapped value becomes
                // the host id: with values H1, H2, tapping the second row sets mHost_UID to H2.
                if (!mDevice_UID.equals("NONE")) {
                    mHost_UID = (String) mListview.getItemAtPosition(position);
                    VideoLog.d(TAG, "onItemClick with mHost_UID:" + mHost_UID);
                    VideoLog.d(TAG, "onItemClick with mDevice_UID:" + mDevice_UID);
                    // Only logs the provider states; it returns nothing and changes no field.
                    isGpsNetworkEnabled(getApplicationContext());
                    mConnectX5e.setRecSettings(_settings);
                    mConnectX5e.setHostUid(mHost_UID);
                    mConnectX5e.setClientUid(mDevice_UID);
                    // The ids and settings are set before scanDevices is called. The label is
                    // reset to not-paired right after, and onConnectDevice(true) writes the host
                    // id back.
                    mConnectX5e.scanDevices(ConnectX5eSettingActivity.this);

                    //set default display device name
                    tv_paried_device_name.setText(R.string.connect_device_not_paired);
                }
            }

        });
    }


    public void isGpsNetworkEnabled(Context context){
        LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        // Each provider is read in its own try, so a failure on one still lets the other be
        // logged; a failed read leaves its flag false.
        try{
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            VideoLog.d(TAG, "gps_provider_enabled:" + gps_enabled);
        } catch (Exception ex) { VideoLog.e(TAG, "gps status exception");}
        try{
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            VideoLog.d(TAG, "network_provider_enabled:" + network_enabled);
        } catch (Exception ex) { VideoLog.e(TAG, "network status exception");}
    }

    /**
     * UI work inside these methods is posted with runOnUiThread, so the callbacks may arrive on a
     * thread other than the UI thread.
     */
    ConnectX5eData.connectCallback connectX5eCallback = new ConnectX5eData.connectCallback() {
        //device
        @Override
        public void onStartScan() {
            VideoLog.d(TAG, "onStartScan");

            runOnUiThread(new Runnable(){
                public void run(){
                    Toast.makeText(ConnectX5eSettingActivity.this,
                            R.string.connect_devcie_try_to_connect,
                            Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onDeviceFound() {
            VideoLog.d(TAG, "onDeviceFound");
        }

        @Override
        public void onFinishScan(int device_found) {
            VideoLog.d(TAG, "onFinishScan: device_found:" + device_found);

            if(device_found == 0) {
                runOnUiThread(new Runnable(){
                    public void run(){
                        Toast.makeText(ConnectX5eSettingActivity.this,
                                R.string.connect_device_connect_device_not_found,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

        @Override
        public void onConnectFailed(int reason) {
            VideoLog.d(TAG, "onConnectFailed reason:" + reason);
            // Reason 5 is the only code given a message, and the log names it WifiNotOpen; every
            // other reason is only logged.
            if(reason == 5){
                VideoLog.d(TAG, "onConnectFailed: WifiNotOpen");
                runOnUiThread(new Runnable(){
                    public void run(){
                        Toast.makeText(ConnectX5eSettingActivity.this,
                                R.string.connect_device_enable_wifi_msg,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

        @Override
        public void onConnectDevice(boolean connect) {
            VideoLog.d(TAG, "onConnectDevice:" + connect);
            if(connect){
                runOnUiThread(new Runnable(){
                    public void run(){
                        tv_paried_device_name.setText(mHost_UID);
                    }
                });
            }else{
                // On failure the user can go to the connect app to pair again. Returning from it
                // reloads the hosts in onActivityResult and taps the first one.
                // commitAllowingStateLoss lets the dialog be added even after the activity state
                // has been saved, but the dialog is then not restored.
                final CustomDialogFragment dialogFragment = new CustomDialogFragment();
                dialogFragment.setText(new CustomDialogFragment.DialogListener() {
                    @Override
                    public void onConfirm() {
                        startConnectApp();
                    }

                    @Override
                    public void onCancel() {
                    }
                }, R.string.connect_device_connect_failed_title, R.string.connect_device_connect_failed_msg_2, R.string.confirm, R.string.cancel);
                getSupportFragmentManager().beginTransaction()
                        .add(dialogFragment, "Dialog")
                        .commitAllowingStateLoss();
            }
        }

        @Override
        public void onDisconnect() {
            VideoLog.d(TAG, "onDisconnect");
        }

    };

    private void startConnectApp(){
        // Launched by action string when the package is installed, otherwise a toast is shown; the
        // result returns to onActivityResult under the same request code.
        if(Utils.isPackageInstalled(this, "com.belleria.connect")){
            String connect_action = "com.belleria.connect.device.DeviceSettingActivity";
            Intent intent = new Intent(connect_action);
            startActivityForResult(intent, Constant.REQUIRE_CODE_CON_CONNECT_APP);
        }else{
            Toast.makeText(this, R.string.connect_device_connect_app_not_install, Toast.LENGTH_SHORT).show();
        }
    }

    private void getConnectData(){
        //host uid
        String CONNECT_CONTENT_PROVIDER_ALLX5E = "content://com.belleria.connect.device.provider/ALLX5E";
        Uri CONTENT_URI = Uri.parse(CONNECT_CONTENT_PROVIDER_ALLX5E);
        // A null cursor keeps the previous map. A non-null cursor replaces it entirely, even when
        // it has zero rows.
        Cursor cursor = getContentResolver().query(CONTENT_URI,null,null, null, null);
        if (cursor != null) {
            pairedHostMap.clear();
            if (cursor.moveToFirst()) {
                do {
                    // With rows (a, H1) and (b, H2), the map holds a→H1 and b→H2, and the list
                    // shows H1 then H2.
                    pairedHostMap.put(cursor.getString(0),cursor.getString(1));
                    VideoLog.d(TAG, "get content provider host:" + cursor.getString(0) + " id:" + cursor.getString(1));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }else{
            VideoLog.d(TAG, "CONNECT_CONTENT_PROVIDER_ALLX5E cursor is null");
        }

        //device uid
        String CONNECT_CONTENT_PROVIDER_CLIENTID = "content://com.belleria.connect.device.provider/ClientID";
        Uri CLIENT_CONTENT_URI = Uri.parse(CONNECT_CONTENT_PROVIDER_CLIENTID);
        Cursor client_cursor = getContentResolver().query(CLIENT_CONTENT_URI,null,null, null, null);
        if(client_cursor != null){
            // Only the first client row is read; with no rows, mDevice_UID keeps its preference
            // value.
            if (client_cursor.moveToFirst()) {
                mDevice_UID = client_cursor.getString(0);
                // mConnectX5e is set here: init assigns it before calling getConnectData, and
                // onActivityResult comes here only after init has run.
                mConnectX5e.setClientUid(mDevice_UID);
                VideoLog.d(TAG, "get content provider device uniuleid:" + client_cursor.getString(0));
            }
            client_cursor.close();
        }else{
            VideoLog.d(TAG, "CONNECT_CONTENT_PROVIDER_CLIENTID cursor is null");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // init() may not have run yet if the location agreement is still pending
        if(mConnectX5e != null)
            mConnectX5e.disconnect();
        if(mDevice_UID != null)
            VideoSettingSharedPreferences.writeDeviceUniqleId(this, mDevice_UID);
        // The host id is saved only when it is non-empty, so an empty value never overwrites the
        // stored one.
        if(!TextUtils.isEmpty(mHost_UID))
            VideoSettingSharedPreferences.writeHostUniqleId(this, mHost_UID);

    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, matching the registration made in onCreate.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Network, hotspot and location provider changes all just redraw the Wi-Fi views; scan
            // results and supplicant changes reach here but match no branch.
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) || action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
                reflashWifiData();
            } else if (action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)){
                reflashWifiData();
            }
        }
    };
}
