package com.priviria.lib.imagepicker.listener;

import com.priviria.lib.imagepicker.model.Image;

import java.util.List;

/**
 * Callback when image is selected
 */
public interface OnImageSelectionListener {

  /**
   * Called with the selected images whenever the selection is updated.
   */
  void onSelectionUpdate(List<Image> selectedImages);
}
