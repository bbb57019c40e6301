/*
 * Shows a premium notice with a zoom animation. The ErrorView's retry action closes this dialog
 * and opens SettingsInfoPremium with the same context and position, while OK just closes it.
 */
package com.priviria.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.priviria.decodiary.R;
import com.priviria.lib.errorview.ErrorView;

public class PremiumCalendarDialog extends Dialog {

    private Context c;
    /**
     * Passed unchanged to SettingsInfoPremium and used nowhere else here.
     */
    private int position;

    public PremiumCalendarDialog(Context context, int position) {
        super(context, R.style.Dialog);
        this.c = context;
        this.position = position;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_premium_calendar);

        getWindow().getAttributes().windowAnimations = R.style.DialogAnimationZoomOn;

        ErrorView errorView = findViewById(R.id.errorView);
        errorView.setRetryListener(() -> {
            // This dialog is dismissed before the next one is shown, so the two are not stacked.
            dismiss();
            SettingsInfoPremium settingsInfoPremium = new SettingsInfoPremium(c, position);
            settingsInfoPremium.show();
        });

        findViewById(R.id.help_OK).setOnClickListener(
                view -> dismiss()
        );

    }
}
