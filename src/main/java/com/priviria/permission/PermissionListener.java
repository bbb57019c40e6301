package com.priviria.permission;

import java.util.ArrayList;

/**
 * Answer of PermissionClass.check(): all permissions held, or the ones still refused.
 */
public interface PermissionListener {

    void onPermissionGranted();

    void onPermissionDenied(ArrayList<String> deniedPermissions);
}
