/*
 * Returns true only when ContextCompat reports that this app holds the named permission as
 * PERMISSION_GRANTED.
 */
package com.belleria.video.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionUtil {

    public static boolean selfPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
