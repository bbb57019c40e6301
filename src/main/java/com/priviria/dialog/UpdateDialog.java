/*
 * Shows an update notice with two buttons: one just closes it, the other closes it and opens
 * SettingsInfoPremium on the saved context.
 */
package com.priviria.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.priviria.decodiary.R;

public class UpdateDialog extends Dialog {
	
	public UpdateDialog(Context context) {
		super(context, R.style.Dialog);
		this.c = context;
	}

	private Context c;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dialog_update);
		
		View update = findViewById(R.id.info_more);
		update.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Dismisses first, so only the new dialog remains on screen.
				dismiss();
				SettingsInfoPremium dialog = new SettingsInfoPremium(c, 1);
				dialog.show();
			}
		});
		
		View cancel = findViewById(R.id.info_OK);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
