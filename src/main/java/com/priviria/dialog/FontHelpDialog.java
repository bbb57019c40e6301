/*
 * Shows a help dialog built around an ErrorView. In mode 0 its retry action opens an
 * InfoActivityDialog and closes this one. Any other mode swaps in alternate title and subtitle
 * text and hides the retry action.
 */
package com.priviria.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.priviria.decodiary.R;
import com.priviria.lib.errorview.ErrorView;

public class FontHelpDialog extends Dialog {

	private Context c;
	private int mode;

	public FontHelpDialog(Context context, int mode) {
		super(context, R.style.BrightDialog);
		this.c = context;
		this.mode = mode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_font_info);
		getWindow().getAttributes().windowAnimations = R.style.DialogAnimationZoomOn;
		ErrorView errorView = findViewById(R.id.errowView);
		// Only the exact value 0 wires the retry action. Every other mode, including negative
		// ones, takes the text-replacing branch.
		if (mode == 0) {
			errorView.setRetryListener(() -> {
				new InfoActivityDialog(c).show();
				dismiss();
			});
		} else {
			errorView.setTitle(c.getString(R.string.diary_40))
					.setSubtitle(c.getString(R.string.diary_41))
					.setRetryVisible(false);
		}
		findViewById(R.id.help_OK).setOnClickListener(view -> dismiss());
	}

}
