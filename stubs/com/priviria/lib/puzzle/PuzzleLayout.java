// Stands in for PuzzleView (wuapnjie, com.xiaopo.flying.puzzle), a photo collage library that no registry serves.
package com.priviria.lib.puzzle;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * A collage layout:
 * its areas given as fractions (0..1) of the collage's width and height.
 */
public class PuzzleLayout {

    private final List<RectF> areas = new ArrayList<>();

    public void addArea(float left, float top, float right, float bottom) {
        areas.add(new RectF(left, top, right, bottom));
    }

    public int getAreaCount() {
        return areas.size();
    }

    RectF getArea(int index) {
        return areas.get(index);
    }
}
