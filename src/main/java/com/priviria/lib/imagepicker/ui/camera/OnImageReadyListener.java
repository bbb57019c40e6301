package com.priviria.lib.imagepicker.ui.camera;

import com.priviria.lib.imagepicker.model.Image;

import java.util.List;

/**
 * Get callback when image is ready after captured.
 */
public interface OnImageReadyListener {

  /**
   * CameraModule.getImage delivers the captured images through this callback.
   */
  void onImageReady(List<Image> image);
}
