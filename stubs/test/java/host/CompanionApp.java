package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the companion app (package com.belleria.connect) that pairs the phone with
 * cameras: installed, its provider serving the paired cameras (ALLX5E: key, unique id) and the
 * phone's own id (ClientID) from the pairings it stores, and its pairing screen answering the
 * app's request after the user paired a camera there.
 */
public class CompanionApp extends ContentProvider {
    public static final String CLIENT_ID = "PHONE-0001";
    private static final List<String> pairedCameras = new ArrayList<>();

    public static void install() {
        pairedCameras.clear();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.belleria.connect";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        Robolectric.setupContentProvider(CompanionApp.class, "com.belleria.connect.device.provider");
    }

    public static void pair(String cameraId) {
        pairedCameras.add(cameraId);
    }

    /**
     * The user pairs the camera on the companion's screen, which the activity opened, and comes
     * back.
     */
    public static void answerPairing(Activity activity, String cameraId) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (!"com.belleria.connect.device.DeviceSettingActivity".equals(request.intent.getAction())) {
            throw new AssertionError("the companion's pairing screen was not opened: " + request.intent);
        }
        pair(cameraId);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if ("ClientID".equals(uri.getLastPathSegment())) {
            MatrixCursor client = new MatrixCursor(new String[]{"client_id"});
            client.addRow(new Object[]{CLIENT_ID});
            return client;
        }
        MatrixCursor cameras = new MatrixCursor(new String[]{"key", "unique_id"});
        for (int i = 0; i < pairedCameras.size(); i++) {
            cameras.addRow(new Object[]{"camera" + i, pairedCameras.get(i)});
        }
        return cameras;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
