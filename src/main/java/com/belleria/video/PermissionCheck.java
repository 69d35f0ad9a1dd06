/*
 * Finds which of the two external-storage permissions the host activity lacks and asks the user
 * for them. checkAllPermission must run first: each denied permission is appended to
 * permissionsDenied and sets hasPermissionDenied, and the getters then expose these.
 * requirePermissions() sends that list in one request under a shared request code, while
 * requirePermission asks for one permission under a code picked from its name. Answers reach the
 * activity's permission-result callback with the matching request code.
 */
package com.belleria.video;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.belleria.video.common.Constant;
import com.belleria.video.common.VideoLog;

import java.util.ArrayList;
import java.util.List;

public class PermissionCheck {
    private final String TAG = PermissionCheck.class.getSimpleName();
    private AppCompatActivity mContext;
    /**
     * Stays true once any check has failed; nothing resets it.
     */
    private boolean hasPermissionDenied = false;
    /**
     * Null until the first denial, so getDeniedPermissions returns null when everything is
     * granted; calling checkAllPermission again appends the same names a second time.
     */
    private List<String> permissionsDenied;
    private String[] permissionsDeniedArray;

    public PermissionCheck(AppCompatActivity context){
        mContext = context;
    }
    public void checkAllPermission(){
        checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
    public boolean hasPermissionDenied(){
        return hasPermissionDenied;
    }
    public List<String> getDeniedPermissions(){
        return permissionsDenied;
    }
    /**
     * Reads permissionsDenied, so checkAllPermission must have recorded at least one denial first.
     */
    public void requirePermissions(){
        permissionsDeniedArray = permissionsDenied.toArray(new String[0]);
        ActivityCompat.requestPermissions(mContext,permissionsDeniedArray,Constant.REQUEST_PERMISSION);
    }
    public void requirePermissions(final String[] permission){
        ActivityCompat.requestPermissions(mContext,permission,Constant.REQUEST_PERMISSION);
    }
    public void requirePermission(String permission){
        int requestCode;
        // Example: WRITE_EXTERNAL_STORAGE gets REQUEST_WRITE_EXTERNAL_STORAGE, and any name not
        // listed falls back to REQUEST_PERMISSION.
        switch (permission){
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                requestCode = Constant.REQUEST_READ_EXTERNAL_STORAGE;
                break;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                requestCode = Constant.REQUEST_WRITE_EXTERNAL_STORAGE;
                break;
            case Manifest.permission.ACCESS_FINE_LOCATION:
                requestCode = Constant.REQUEST_ACCESS_FINE_LOCATION;
                break;
            default:
                requestCode = Constant.REQUEST_PERMISSION;
                break;
        }
        // Both branches send the same request; only the log line differs.
        if (ActivityCompat.shouldShowRequestPermissionRationale(mContext,permission)) {
            VideoLog.d(TAG,"permission:"+permission+" shold show tips");
            // 繼續向使用者請求權限
            ActivityCompat.requestPermissions(mContext, new String[]{permission},requestCode);
        } else {
            VideoLog.d(TAG,"permission:"+permission+"request permission");
            // 向使用者請求權限
            ActivityCompat.requestPermissions(mContext, new String[]{permission},requestCode);
        }
    }
    private void checkPermission(String permission){
        if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
            //didn't get the permission
            if(permissionsDenied == null){
                permissionsDenied = new ArrayList<>();
            }
            hasPermissionDenied = true;
            permissionsDenied.add(permission);
        }
    }
}
