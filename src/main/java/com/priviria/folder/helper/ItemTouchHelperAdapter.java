package com.priviria.folder.helper;

/**
 * Told by SimpleItemTouchHelperCallback when a row is dragged to a new place or swiped away.
 */
public interface ItemTouchHelperAdapter {

    void onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
