/*
 * Shows a static full-screen page about permissions from a layout. Its toolbar title comes from a
 * string resource, and the toolbar's back-arrow icon dismisses the dialog.
 */
package com.priviria.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.priviria.decodiary.R;
import com.priviria.utils.Utils;

public class SettingsInfoPermission extends Dialog {
    private Context c;

	public SettingsInfoPermission(Context context) {
		super(context, R.style.BottomPager);
		c = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Applied before super.onCreate, in the same order as the other info dialogs.
		Utils.darkThemeNavigationBarColor(this);
		super.onCreate(savedInstanceState);
        getWindow().setWindowAnimations(R.style.DialogAnimationFadeIn);
        setContentView(R.layout.settings_info_permission);
        initToolbar(c.getString(R.string.info_005));
	}

    /**
     * Sets the toolbar title and turns the close icon into a back arrow that dismisses the dialog.
     */
    private void initToolbar(String name) {
        TextView mTitle = findViewById(R.id.toolbar_title);
		mTitle.setText(name);
		ImageView mClose = findViewById(R.id.toolbar_close);
		mClose.setImageResource(R.drawable.ic_action_back);
		mClose.setOnClickListener(onClick -> dismiss());
    }
}
