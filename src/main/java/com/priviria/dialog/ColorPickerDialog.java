/*
 * Builds two grids of tappable swatches from the memo_bg_colors and memo_bg_patterns string
 * arrays, and tags each swatch with its resource name. Tapping a swatch selects it alone in its
 * grid and stores its name in bgColor or pattern. A colour tap also repaints every pattern swatch
 * in that colour. The OK button only sets isOK before dismissing, so the caller reads the picked
 * names after dismissal.
 */
package com.priviria.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.priviria.decodiary.R;
import com.priviria.utils.Utils;

/**
 * Picks a memo background: a colour (R.color name) and a pattern (R.drawable name). sBgColor()
 * and sPattern() stay as given ("" keeps the memo's own) until a swatch is tapped. isOK() is true
 * only after OK.
 */
public class ColorPickerDialog extends Dialog {

    private Context c;
    private String bgColor;
    private String pattern;
    private boolean isOK;
    private GridLayout colorTable, patternTable;

    public ColorPickerDialog(Context context, String bgColor, String pattern, int mode) {
        super(context, R.style.Dialog);
        this.c = context;
        this.bgColor = bgColor;
        this.pattern = pattern;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_colorpicker);

        colorTable = findViewById(R.id.color_table);
        patternTable = findViewById(R.id.pattern_table);
        for (String name : c.getResources().getStringArray(R.array.memo_bg_colors)) {
            addSwatch(colorTable, name);
        }
        for (String name : c.getResources().getStringArray(R.array.memo_bg_patterns)) {
            addSwatch(patternTable, name);
        }
        // Runs after both grids are filled, because it paints the children of patternTable.
        showPatternColor();

        findViewById(R.id.negative).setOnClickListener(v -> dismiss());
        findViewById(R.id.positive).setOnClickListener(v -> {
            isOK = true;
            dismiss();
        });
    }

    /** A colour swatch is a dot of that colour; a pattern swatch shows the pattern. */
    private void addSwatch(GridLayout table, String name) {
        // Swatches are 40 dp squares with 4 dp on each side.
        int size = Utils.dp2px(40);
        ImageView swatch = new ImageView(c);
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = size;
        params.height = size;
        params.setMargins(Utils.dp2px(4), Utils.dp2px(4), Utils.dp2px(4), Utils.dp2px(4));
        swatch.setLayoutParams(params);
        swatch.setTag(name);
        // The ring image sits over the background and follows the selected state.
        swatch.setImageResource(R.drawable.sel_swatch_ring);
        if (table == colorTable) {
            // mutate gives this swatch its own drawable, so the colour filter does not tint the
            // dots shared by the other swatches.
            Drawable dot = ContextCompat.getDrawable(c, R.drawable.folder_dot).mutate();
            // The colour is looked up by its resource name at run time.
            dot.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(c,
                    c.getResources().getIdentifier(name, "color", c.getPackageName())), PorterDuff.Mode.SRC_IN));
            swatch.setBackground(dot);
        }
        // The swatch matching the current colour or pattern starts selected.
        swatch.setSelected(name.equals(table == colorTable ? bgColor : pattern));
        swatch.setOnClickListener(v -> {
            // Selection is cleared across the whole grid first, so at most one swatch per grid is
            // selected.
            for (int i = 0; i < table.getChildCount(); i++) {
                table.getChildAt(i).setSelected(false);
            }
            v.setSelected(true);
            if (table == colorTable) {
                bgColor = name;
                showPatternColor();
            } else {
                pattern = name;
            }
        });
        table.addView(swatch);
    }

    /** The pattern swatches are drawn in the picked colour (grey while none is picked). */
    private void showPatternColor() {
        // colorId is looked up once and used for every pattern swatch.
        int colorId = c.getResources().getIdentifier(bgColor.isEmpty() ? "deco_grey_03" : bgColor, "color", c.getPackageName());
        for (int i = 0; i < patternTable.getChildCount(); i++) {
            View swatch = patternTable.getChildAt(i);
            // Each pattern drawable is found from the swatch's tag, then mutated and tinted, so
            // the grid shows the patterns in the chosen colour.
            Drawable d = ContextCompat.getDrawable(c, c.getResources().getIdentifier(
                    swatch.getTag().toString(), "drawable", c.getPackageName()));
            if (d != null) {
                d = d.mutate();
                d.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(c, colorId), PorterDuff.Mode.SRC_IN));
                swatch.setBackground(d);
            }
        }
    }

    public boolean isOK() {
        return isOK;
    }

    public String sBgColor() {
        return bgColor;
    }

    public String sPattern() {
        return pattern;
    }
}
