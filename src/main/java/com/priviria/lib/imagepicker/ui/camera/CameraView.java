package com.priviria.lib.imagepicker.ui.camera;

import com.priviria.lib.imagepicker.model.Image;
import com.priviria.lib.imagepicker.ui.common.MvpView;

import java.util.List;

/**
 * Defines callback that need to be implemented for updating view.
 */
public interface CameraView extends MvpView {

  /**
   * Receives the images converted from a camera capture result.
   */
  void finishPickImages(List<Image> images);
}
