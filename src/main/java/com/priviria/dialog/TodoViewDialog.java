/*
 * Shows a dialog for editing a checklist title and its colour, then passes both to the
 * DecoAddActivity that opened it. onCreate wires the buttons, fills and focuses the title, and
 * marks the swatch matching hexColor, or otherwise shows that colour in the custom preview. Swatch
 * clicks, the custom colour picker and the preview all rewrite the shared hexColor and recolour
 * the title. The Done key or positive button runs setTodoViewData, which sends the data to the
 * activity, remembers title and colour in preferences and closes the dialog; the context must be a
 * DecoAddActivity.
 */
package com.priviria.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.priviria.decodiary.R;
import com.priviria.diary.DecoAddActivity;
import com.priviria.lib.CircleImageView;
import com.priviria.utils.Utils;

public class TodoViewDialog extends Dialog implements View.OnClickListener {

	private EditText title;
	private String titleStr, hexColor;

	private Context c;
	private int mode;
	private TableLayout colorTable;

	private CircleImageView preview;
	private ImageView back;

	private boolean isColorTableSelected;

	/**
	 * Edit mode: shows an existing title and colour, with mode 1 enabling the delete button.
	 */
	public TodoViewDialog(Context context, String titleStr, String hexColor) {
		super(context, R.style.Dialog);
		this.c = context;
		this.titleStr = titleStr;
		this.hexColor = hexColor;
		this.mode = 1;
	}

	public TodoViewDialog(Context context) {
		super(context, R.style.Dialog);
		this.c = context;
		this.titleStr = Utils.pref.getString("todoTitle", context.getString(R.string.deco_034));
		this.hexColor = Utils.pref.getString("todoColor", "#E47DF9");
		this.mode = 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_todoview);
		title = findViewById(R.id.todo_title);
		ImageView clear = findViewById(R.id.todo_clear);
		LinearLayout customColor = findViewById(R.id.color_custom);
		back = findViewById(R.id.color_back);
		preview = findViewById(R.id.color_preview);
		TextView negative = findViewById(R.id.negative);
		TextView positive = findViewById(R.id.positive);

		clear.setOnClickListener(this);
		customColor.setOnClickListener(this);
		preview.setOnClickListener(this);
		negative.setOnClickListener(this);
		positive.setOnClickListener(this);
		if (mode == 1) {
			ImageView delete = findViewById(R.id.dialog_delete);
			delete.setVisibility(View.VISIBLE);
			delete.setOnClickListener(this);
		}

		// setupColorTable must run before initCustomColor, which shows the custom preview only
		// when no swatch matched.
		setupTitle();
		setupColorTable();
		initCustomColor();
	}

	/**
	 * Puts the cursor at the end of the title and makes the keyboard Done action submit like the
	 * positive button.
	 */
	private void setupTitle() {

		title.setText(titleStr);
		title.requestFocus();
		title.setSelection(title.length());
		title.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					setTodoViewData();
					return true;
				}
				return false;
			}
		});
		setTextHexColor();
	}

	/**
	 * The colour goes through Utils.getTimeViewColor before Color.parseColor, which throws if the
	 * result is not a colour string it accepts.
	 */
	private void setTextHexColor() {
		String convertHex = Utils.getTimeViewColor(c, hexColor);
		title.setTextColor(Color.parseColor(convertHex));
	}

	/**
	 * Used only when hexColor matched no swatch: the preview shows that colour and keeps it in its
	 * tag for later clicks.
	 */
	private void initCustomColor() {
		if (!isColorTableSelected) {
			back.setVisibility(View.GONE);
			preview.setVisibility(View.VISIBLE);
			preview.setSolidColor(hexColor);
			preview.setTag(hexColor);
			preview.setSelected(true);
		}
	}

	private void unSelectedColorTable() { // 유저커스텀을 클릭했을때 해당버튼모두 선택해제
		for (int i = 0; i < colorTable.getChildCount(); i++) {
			View row = colorTable.getChildAt(i); // row
			if (row instanceof TableRow) {
				TableRow tableRow = (TableRow) row;
				for (int j = 0; j < tableRow.getChildCount(); j++) {
					View v = tableRow.getChildAt(j); // iamgeView
					if (v instanceof ImageView) {
						((ImageView) v).setSelected(false);
					}
				}
			}
		}
	}

	private void setupColorTable() { // 색상 테이블 셋팅

		colorTable = findViewById(R.id.todo_color_table);

		// Marks the first swatch whose tag equals hexColor exactly and stops; each swatch
		// ImageView needs a tag.
		outerloop: for (int i = 0; i < colorTable.getChildCount(); i++) {
			View row = colorTable.getChildAt(i); // row
			if (row instanceof TableRow) {
				TableRow tableRow = (TableRow) row;
				for (int j = 0; j < tableRow.getChildCount(); j++) {
					View v = tableRow.getChildAt(j); // imageView
					if (v instanceof ImageView) {
						ImageView iv = (ImageView) v;
						if (iv.getTag().toString().equals(hexColor)) {
							iv.setSelected(true);
							isColorTableSelected = true;
							break outerloop;
						}
					}
				}
			}
		}

		for (int i = 0; i < colorTable.getChildCount(); i++) {
			View row = colorTable.getChildAt(i); // row
			if (row instanceof TableRow) {
				TableRow tableRow = (TableRow) row;
				for (int j = 0; j < tableRow.getChildCount(); j++) {
					View v = tableRow.getChildAt(j); // iamgeView
					if (v instanceof ImageView) {

						v.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view) {
								Utils.playAnimateButton(view);

								// Deselects every swatch, and then the preview, so the clicked
								// swatch is the one selection left.
								for (int i = 0; i < colorTable.getChildCount(); i++) {
									View row = colorTable.getChildAt(i); // row
									if (row instanceof TableRow) {
										TableRow tableRow = (TableRow) row;
										for (int j = 0; j < tableRow.getChildCount(); j++) {
											View v = tableRow.getChildAt(j); // iamgeView
											if (v instanceof ImageView) {
												if (((ImageView) v).isSelected()) {
													((ImageView) v).setSelected(false);
												}
											}
										}
									}
								}

								((ImageView) view).setSelected(true);
								hexColor = ((ImageView) view).getTag().toString();
								preview.setSelected(false);
								setTextHexColor();
							}
						});
					}
				}
			}
		}

	}

	private void setTodoViewData() { // 완료버튼 호출했을떄
		String todoTitle = title.getText().toString().trim();

		// A blank or whitespace-only title falls back to the default string resource, so the
		// activity never receives an empty title.
		if (TextUtils.isEmpty(todoTitle))
			todoTitle = c.getString(R.string.deco_034);
		
		((DecoAddActivity) c).setDialogTodoView(todoTitle, hexColor, mode);
		// The activity receives the data before it is saved as the next default and before the
		// dialog closes.
		Utils.savePrefs("todoTitle", todoTitle); // 정보 저장
		Utils.savePrefs("todoColor", hexColor); // 색상 저장
		
		dismiss(); // 다이얼로그 해제
	}

	@Override
	public void onClick(View v) {

		switch(v.getId()) {
			case R.id.todo_clear:
				Utils.playAnimateButton(v);
				// Only empties the field; the colour and the dialog are left as they are.
				title.setText("");
				break;

			case R.id.negative:
				dismiss();
				break;

			case R.id.positive:
				setTodoViewData();
				break;

			case R.id.color_custom:
				// The picked colour is applied only if the picker reports isOK when it closes.
				TextColorDialog colorDialog = new TextColorDialog(c, 4);
				colorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {

						if (colorDialog.isOK()) {
							hexColor = colorDialog.getRecentColor();
							back.setVisibility(View.GONE);
							preview.setVisibility(View.VISIBLE);
							preview.setSolidColor(hexColor);
							preview.setTag(hexColor);
							preview.setSelected(true);

							unSelectedColorTable();
							setTextHexColor();
						}
					}
				});
				colorDialog.show();
				break;

			case R.id.color_preview:
				Utils.playAnimateButton(v);
				preview.setSelected(true);
				hexColor = preview.getTag().toString();
				unSelectedColorTable();
				setTextHexColor();
				break;

			// Asks the activity to remove the checklist; the button is visible only in edit mode.
			case R.id.dialog_delete:
				((DecoAddActivity) c).removeChecklist();
				dismiss();
				break;
				
		}
	}

}
