package com.priviria.gallery;

import com.priviria.lib.imagepicker.widget.GridSpacingItemDecoration;

/**
 * Equal spacing between the cells of a grid of spanCount columns; with includeEdge the outer edges
 * get the same spacing (the picker library's decoration under the gallery's name).
 */
public class GridRecyclerDecoration extends GridSpacingItemDecoration {

    public GridRecyclerDecoration(int spanCount, int spacing, boolean includeEdge) {
        super(spanCount, spacing, includeEdge);
    }
}
