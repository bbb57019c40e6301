package com.priviria.permission;

import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Asks for runtime permissions and tells the listener the outcome. Permissions already held are
 * not asked again; when all are held the listener hears at once.
 * new PermissionClass(activity).setPermissionListener(l).setPermissions(a, b).check();
 */
public class PermissionClass {

    private final ComponentActivity activity;
    private PermissionListener listener;
    private String[] permissions = new String[0];
    private ActivityResultLauncher<String[]> launcher;

    public PermissionClass(ComponentActivity activity) {
        this.activity = activity;
    }

    public PermissionClass setPermissionListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public PermissionClass setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public void check() {
        ArrayList<String> missing = getDenied();
        if (missing.isEmpty()) {
            listener.onPermissionGranted();
            return;
        }
        // A registry entry of its own, so the answer comes here and not to the activity.
        launcher = activity.getActivityResultRegistry().register("PermissionClass" + System.nanoTime(),
                new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                    launcher.unregister();
                    ArrayList<String> denied = getDenied();
                    if (denied.isEmpty()) {
                        listener.onPermissionGranted();
                    } else {
                        listener.onPermissionDenied(denied);
                    }
                });
        launcher.launch(missing.toArray(new String[0]));
    }

    private ArrayList<String> getDenied() {
        ArrayList<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }
}
