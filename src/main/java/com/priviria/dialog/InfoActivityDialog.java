/*
 * Shows a dialog that inflates the settings_font_info layout with a fade-in window animation and
 * closes when its OK view is tapped.
 */
package com.priviria.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.priviria.decodiary.R;

public class InfoActivityDialog extends Dialog {

	private Context c;

	public InfoActivityDialog(Context context) {
		super(context, R.style.BottomPager);
		this.c = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_font_info);
		getWindow().setWindowAnimations(R.style.DialogAnimationFadeIn);
		findViewById(R.id.info_OK).setOnClickListener(view -> dismiss());
	}

}
