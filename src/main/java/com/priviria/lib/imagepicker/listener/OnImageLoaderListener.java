package com.priviria.lib.imagepicker.listener;

import com.priviria.lib.imagepicker.model.Folder;
import com.priviria.lib.imagepicker.model.Image;

import java.util.List;

/**
 * Callback interface when image data is loaded
 */
public interface OnImageLoaderListener {

  /**
   * Invoke when load success
   * @param images list of images
   * @param folders list of folders
   */
  void onImageLoaded(List<Image> images, List<Folder> folders);

  /**
   * Invoke when load failed
   * @param throwable throwable
   */
  void onFailed(Throwable throwable);
}
