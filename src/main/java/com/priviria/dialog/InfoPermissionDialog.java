/*
 * Displays a fixed permission notice with a zoom-in window animation and closes when its OK button
 * is tapped; it returns no result.
 */
package com.priviria.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.priviria.decodiary.R;

public class InfoPermissionDialog extends Dialog {

    private Context c;

    public InfoPermissionDialog(Context context) {
        super(context, R.style.Dialog);
        this.c = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_info_permission);

        // Writes the animation straight into the window's layout attributes before the dialog
        // appears.
        getWindow().getAttributes().windowAnimations = R.style.DialogAnimationZoomOn;

        findViewById(R.id.info_OK).setOnClickListener(
                view -> dismiss()
        );

    }
}
