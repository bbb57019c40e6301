package com.priviria.folder.helper;

import android.content.Context;

/**
 * A row that shows when it is picked up for a drag and when it is let go.
 */
public interface ItemTouchHelperViewHolder {

    void onItemSelected(Context context);

    void onItemClear(Context context);
}
