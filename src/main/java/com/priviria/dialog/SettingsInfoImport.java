/*
 * Shows a full-screen help page about importing with a white status bar. One illustration is
 * swapped for a Korean or Japanese version depending on Utils.language, and the close button
 * dismisses the dialog.
 */
package com.priviria.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;

import com.priviria.decodiary.R;
import com.priviria.utils.Utils;

public class SettingsInfoImport extends Dialog {

    private Context c;

    public SettingsInfoImport(Context context) {
        super(context, R.style.BottomPager);
        c = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_info_import);
        getWindow().setWindowAnimations(R.style.DialogAnimationFadeIn);
        Utils.customStatusBarColor(SettingsInfoImport.this, R.color.white_background, false);

        ImageView p_image = findViewById(R.id.saf_import_05);
        // Only "ko" and "ja" have their own image. Every other language keeps the layout's
        // default.
        if (Utils.language.equals("ko")) {
            p_image.setImageResource(R.drawable.saf_import_05_ko);
        } else if (Utils.language.equals("ja")) {
            p_image.setImageResource(R.drawable.saf_import_05_ja);
        }

        findViewById(R.id.saf_close).setOnClickListener(onClick -> dismiss());
    }
}
