/*
 * Builds an intent that starts image capture, and turns a capture result intent into images passed
 * to an OnImageReadyListener.
 */
package com.priviria.lib.imagepicker.ui.camera;

import android.content.Context;
import android.content.Intent;

import com.priviria.lib.imagepicker.model.Config;

/**
 * Camera capture or result handler
 */
public interface CameraModule {

    Intent getCameraIntent(Context context, Config config);

    void getImage(Context context, Intent intent, OnImageReadyListener imageReadyListener);
}
