/*
 * Checks whether any installed activity can handle an image capture intent. If none can, it shows
 * a toast through the application context and returns false.
 */
package com.priviria.lib.imagepicker.helper;

import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

import com.priviria.decodiary.R;
import com.priviria.utils.Utils;

public class CameraHelper {

    public static boolean checkCameraAvailability(Context context) {
        boolean isAvailable;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (intent.resolveActivity(context.getPackageManager()) != null) {
            isAvailable = true;
        } else {
            isAvailable = false;
        }

        if (!isAvailable) {
            Context appContext = context.getApplicationContext();
            Utils.ShowToast(appContext, appContext.getString(R.string.diary_31));
        }

        return isAvailable;
    }
}
