package com.priviria.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Each check returns true when the permission is held; otherwise it asks for it with the given
 * request code and returns false (the caller repeats the action in onRequestPermissionsResult).
 */
public class PermissionUtils {

    public static boolean hasPermission(Context c, String permission) {
        return ContextCompat.checkSelfPermission(c, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean check(Activity a, int requestCode, String... permissions) {
        for (String p : permissions) {
            if (!hasPermission(a, p)) {
                ActivityCompat.requestPermissions(a, permissions, requestCode);
                return false;
            }
        }
        return true;
    }

    public static boolean checkAccountPermission(Activity a, int requestCode) {
        return check(a, requestCode, Manifest.permission.GET_ACCOUNTS);
    }

    public static boolean checkImagePermission(Activity a, int requestCode) {
        if (Build.VERSION.SDK_INT >= 33) return check(a, requestCode, Manifest.permission.READ_MEDIA_IMAGES);
        return check(a, requestCode, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    // shared storage needs no permission from Android 10 on
    public static boolean checkWritePermission(Activity a, int requestCode) {
        if (Build.VERSION.SDK_INT >= 29) return true;
        return check(a, requestCode, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean checkMediaLocationPermission(Activity a, int requestCode) {
        if (Build.VERSION.SDK_INT < 29) return true;
        return check(a, requestCode, Manifest.permission.ACCESS_MEDIA_LOCATION);
    }
}
