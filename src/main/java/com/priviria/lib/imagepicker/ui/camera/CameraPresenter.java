package com.priviria.lib.imagepicker.ui.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.priviria.decodiary.R;
import com.priviria.lib.imagepicker.model.Config;
import com.priviria.lib.imagepicker.ui.common.BasePresenter;
import com.priviria.utils.Utils;

/**
 * Presenter that creates the intent for capturing images and delivers the result.
 */
public class CameraPresenter extends BasePresenter<CameraView> {

  private CameraModule cameraModule;

  public CameraPresenter() {
    cameraModule = new DefaultCameraModule();
  }

  /**
   * Starts the camera to capture an image
   * @param activity current activity
   * @param config config object
   * @param requestCode request code
   */
  void captureImage(Activity activity, Config config, int requestCode) {
    // The toast uses the application context, not the activity.
    Context appContext = activity.getApplicationContext();
    Intent intent = cameraModule.getCameraIntent(activity, config);


    // A null intent means capture cannot start. The user sees a toast and no activity is launched.
    if (intent == null) {
      Utils.ShowToast(appContext, appContext.getString(R.string.diary_32));
      return;
    }

    activity.startActivityForResult(intent, requestCode);
  }

  /**
   * Converts the capture result to image objects and passes them to the view.
   * @param context current context
   * @param intent received intent
   * @param config config object
   */
  public void finishCaptureImage(final Context context, Intent intent, Config config) {
    // getView() is read when the images are delivered, not when this method is called.
    cameraModule.getImage(context, intent, images -> getView().finishPickImages(images));
  }
}
