/*
 * Shows a bottom-styled panel of app entries and a toolbar with a back arrow that dismisses it.
 * Each entry opens a fixed store address through an ACTION_VIEW intent. All five entry buttons
 * share goToOneStore, so only the address differs between them.
 */
package com.priviria.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.priviria.decodiary.R;

public class InfoAppsOneDialog extends Dialog {

    private Context c;

    public InfoAppsOneDialog(Context context) {
        super(context, R.style.BottomPager);
        this.c = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.info_apps_one_dialog);

        // The fade animation is set on the window here, because the window exists once onCreate
        // runs.
        getWindow().setWindowAnimations(R.style.DialogAnimationFadeIn);

        findViewById(R.id.goToReviewz).setOnClickListener(
                view -> goToOneStore("https://onesto.re/0000779187")
        );

        findViewById(R.id.goToViviBook).setOnClickListener(
                view -> goToOneStore("https://onesto.re/0000769532")
        );

        findViewById(R.id.goToTagndiary).setOnClickListener(
                view -> goToOneStore("https://onesto.re/0000757190")
        );

        findViewById(R.id.goToPOPmemo).setOnClickListener(
                view -> goToOneStore("https://onesto.re/0000757196")
        );

        findViewById(R.id.goToPOPdiary).setOnClickListener(
                view -> goToOneStore("https://onesto.re/0000764201")
        );

        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.info_001);

        ImageView toolbar_close = findViewById(R.id.toolbar_close);
        // The close icon is replaced with a back arrow, but it still only dismisses the dialog.
        toolbar_close.setImageResource(R.drawable.ic_action_back);
        toolbar_close.setOnClickListener(
                view -> dismiss()
        );

    }

    /**
     * Any failure to start a viewer, such as no app able to handle the address, is swallowed, so
     * the tap silently does nothing.
     */
    private void goToOneStore(String url) {
        try {
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ignored) {
        }
    }
}
