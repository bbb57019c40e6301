/*
 * Image tap callback given the photo count and previous selection state.
 */
package com.priviria.lib.imagepicker.listener;

public interface OnImageClickListener {
    boolean onImageClick(int photoCount, boolean isAlreadySelected);
}
