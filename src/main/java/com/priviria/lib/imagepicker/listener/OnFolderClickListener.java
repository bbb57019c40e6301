/*
 * FolderPickerAdapter calls this with the Folder of the tapped cell.
 */
package com.priviria.lib.imagepicker.listener;

import com.priviria.lib.imagepicker.model.Folder;

public interface OnFolderClickListener {
    void onFolderClick(Folder folder);
}
