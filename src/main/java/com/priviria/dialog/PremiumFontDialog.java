/*
 * Shows one of three notices in an ErrorView, chosen by the constructor that built it: no argument
 * sets mode 1, an int count sets mode 2, and a font name sets mode 3. Only mode 3 asks a question:
 * it shows a cancel button and records a confirmed delete in isDelete. The other modes just close
 * on OK.
 */
package com.priviria.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.priviria.decodiary.R;
import com.priviria.lib.errorview.ErrorView;

import java.util.Locale;

public class PremiumFontDialog extends Dialog {

    private Context c;
    private String fontName;
    /**
     * count is read only in mode 2, and fontName only in mode 3.
     */
    private int count, mode;
    private boolean isDelete;

    public PremiumFontDialog(Context context) {
        super(context, R.style.BrightDialog);
        this.c = context;
        this.mode = 1;
    }

    public PremiumFontDialog(Context context, int count) {
        super(context, R.style.BrightDialog);
        this.c = context;
        this.count = count;
        this.mode = 2;
    }

    public PremiumFontDialog(Context context, String fontName) {
        super(context, R.style.BrightDialog);
        this.c = context;
        this.fontName = fontName;
        this.mode = 3;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_premium_font);

        getWindow().getAttributes().windowAnimations = R.style.DialogAnimationZoomOn;

        ErrorView errorView = findViewById(R.id.errorView);
        TextView ok = findViewById(R.id.help_OK);
        TextView cancel = findViewById(R.id.help_cancel);

        switch (mode) {
            case 1:
                errorView
                        .setTitle(c.getString(R.string.diary_40))
                        .setSubtitle(c.getString(R.string.diary_41));
                ok.setOnClickListener((v) -> {
                    dismiss();
                });
                break;
            case 2:
                errorView
                        .setTitle(c.getString(R.string.deco_049))
                        .setSubtitle(String.format(Locale.US, c.getString(R.string.deco_050), count));
                ok.setOnClickListener((v) -> {
                    dismiss();
                });
                break;
            // Reached only in mode 3, since the constructors set no other value.
            default:
                errorView
                        .setTitle(c.getString(R.string.deco_051))
                        .setSubtitle(String.format(c.getString(R.string.deco_052), fontName));
                // The OK text is recoloured only here, marking it as the confirm action for a
                // delete.
                ok.setTextColor(ContextCompat.getColor(c, R.color.light_pink));
                ok.setOnClickListener(view -> {
                    isDelete = true;
                    dismiss();
                });
                cancel.setOnClickListener((v) -> {
                    dismiss();
                });
                // The cancel button is made visible only here; in modes 1 and 2 it keeps its
                // layout visibility and has no listener.
                cancel.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * True only when OK was tapped in mode 3; false after cancel or any other way of closing.
     */
    public boolean isDelete() {
        return isDelete;
    }
}
