package com.priviria.puzzle;

import android.content.Context;

import com.priviria.decodiary.R;
import com.priviria.lib.puzzle.PuzzleLayout;

import java.util.HashMap;

/**
 * The collage layouts offered for 1 to 10 photos, and their thumbnails. A theme is the key
 * pieceCount * 100 + position of one layout. More than 10 photos get the layouts of 10 (the
 * collage takes the first 10).
 */
public class PuzzleUtils {

    /**
     * Per photo count, each layout as rows of equal cells from top to bottom ("1-2": one cell
     * over two); a leading "|" makes them columns from left to right. One photo gets two cells,
     * both showing it.
     */
    private static final String[][] LAYOUTS = {
            {"1-1", "|1-1"},
            {"2", "1-1"},
            {"1-2", "2-1", "|1-2"},
            {"2-2", "1-3", "|1-3"},
            {"2-3", "3-2", "|2-3"},
            {"3-3", "2-2-2", "|3-3"},
            {"3-4", "2-3-2", "|3-4"},
            {"4-4", "3-2-3", "|4-4"},
            {"3-3-3", "2-3-4", "|2-3-4"},
            {"3-4-3", "2-3-3-2", "|3-4-3"}
    };

    private static final int[][] ICONS = {
            {R.drawable.puzzle_1_0, R.drawable.puzzle_1_1},
            {R.drawable.puzzle_2_0, R.drawable.puzzle_2_1},
            {R.drawable.puzzle_3_0, R.drawable.puzzle_3_1, R.drawable.puzzle_3_2},
            {R.drawable.puzzle_4_0, R.drawable.puzzle_4_1, R.drawable.puzzle_4_2},
            {R.drawable.puzzle_5_0, R.drawable.puzzle_5_1, R.drawable.puzzle_5_2},
            {R.drawable.puzzle_6_0, R.drawable.puzzle_6_1, R.drawable.puzzle_6_2},
            {R.drawable.puzzle_7_0, R.drawable.puzzle_7_1, R.drawable.puzzle_7_2},
            {R.drawable.puzzle_8_0, R.drawable.puzzle_8_1, R.drawable.puzzle_8_2},
            {R.drawable.puzzle_9_0, R.drawable.puzzle_9_1, R.drawable.puzzle_9_2},
            {R.drawable.puzzle_10_0, R.drawable.puzzle_10_1, R.drawable.puzzle_10_2}
    };

    public static int getTheme(int pieceCount, int position) {
        return pieceCount * 100 + position;
    }

    public static PuzzleLayout getPuzzleLayout(int theme, int pieceCount, int position) {
        String spec = LAYOUTS[Math.min(theme / 100, LAYOUTS.length) - 1][theme % 100];
        boolean columns = spec.startsWith("|");
        String[] rows = spec.replace("|", "").split("-");
        PuzzleLayout layout = new PuzzleLayout();
        for (int r = 0; r < rows.length; r++) {
            int cells = Integer.parseInt(rows[r]);
            for (int c = 0; c < cells; c++) {
                float a0 = (float) c / cells, a1 = (float) (c + 1) / cells;
                float b0 = (float) r / rows.length, b1 = (float) (r + 1) / rows.length;
                if (columns) layout.addArea(b0, a0, b1, a1);
                else layout.addArea(a0, b0, a1, b1);
            }
        }
        return layout;
    }

    /**
     * The thumbnails of the layouts for pieceCount photos, keyed by theme.
     */
    public static HashMap<Integer, Integer> getPuzzleItems(Context context, int pieceCount) {
        HashMap<Integer, Integer> items = new HashMap<>();
        int[] icons = ICONS[Math.min(pieceCount, ICONS.length) - 1];
        for (int p = 0; p < icons.length; p++)
            items.put(getTheme(pieceCount, p), icons[p]);
        return items;
    }
}
