package com.priviria.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;

import com.priviria.decodiary.R;
import com.priviria.utils.Utils;

/**
 * Picks a colour from a palette or as a hex code. mode tells the callers apart (2 link colour,
 * 3 time stamp, 4 checklist): each keeps its most recent colour in pref "recentColor" + mode,
 * which the dialog opens with. After dismissal the caller reads getRecentColor() ("#RRGGBB") and
 * should check isOK() first.
 */
public class TextColorDialog extends Dialog implements View.OnClickListener {

    private static final String[] PALETTE = {
        "#0EC8CF", "#29B6F6", "#1E88E5", "#3F51B5", "#7E57C2", "#EC407A",
        "#E53935", "#FF7043", "#FFA000", "#FDD835", "#7CB342", "#43A047",
        "#00897B", "#795548", "#607D8B", "#212121"
    };

    private int mode;
    private boolean isOK;
    private String recentColor;
    private View preview;
    private EditText hexInput;

    public TextColorDialog(Context context, int mode) {
        super(context, R.style.Dialog);
        this.mode = mode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_text_color);

        findViewById(R.id.positive).setOnClickListener(this);
        findViewById(R.id.negative).setOnClickListener(this);
        preview = findViewById(R.id.color_preview);
        hexInput = findViewById(R.id.color_hex);

        // Swatches are made here from the palette; each carries its hex code as the tag.
        GridLayout table = findViewById(R.id.color_table);
        int size = (int) (36 * getContext().getResources().getDisplayMetrics().density);
        for (String hex : PALETTE) {
            View swatch = new View(getContext());
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(size / 6, size / 6, size / 6, size / 6);
            swatch.setLayoutParams(params);
            swatch.setBackground(circle(hex));
            swatch.setTag(hex);
            swatch.setOnClickListener(v -> hexInput.setText(((String) v.getTag()).substring(1)));
            table.addView(swatch);
        }

        // A hex code typed by hand is taken once it has six digits and parses.
        hexInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String hex = "#" + s.toString().trim().toUpperCase();
                if (hex.length() == 7) {
                    try {
                        Color.parseColor(hex);
                        setColor(hex);
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
        });

        String recent = Utils.pref.getString("recentColor" + mode, PALETTE[0]);
        hexInput.setText(recent.substring(1));
        setColor(recent);
    }

    private GradientDrawable circle(String hex) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(Color.parseColor(hex));
        return drawable;
    }

    private void setColor(String hex) {
        recentColor = hex;
        preview.setBackground(circle(hex));
    }

    @Override
    public void onClick(View v) {
        // Only the positive button sets isOK and keeps the colour as this mode's recent one.
        isOK = v.getId() == R.id.positive;
        if (isOK) {
            Utils.savePrefs("recentColor" + mode, recentColor);
        }
        dismiss();
    }

    public boolean isOK() {
        return isOK;
    }

    public String getRecentColor() {
        return recentColor;
    }
}
