/*
 * Two navigation callbacks: back to the folder list, or finish picking.
 */
package com.priviria.lib.imagepicker.listener;

public interface OnBackAction {
    void onBackToFolder();
    void onFinishImagePicker();
}
