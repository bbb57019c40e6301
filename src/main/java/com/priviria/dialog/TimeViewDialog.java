/*
 * Shows a dialog for entering a time and choosing its text colour, then hands both to the
 * DecoAddActivity that opened it. onCreate binds the views, fills the hour and minute fields from
 * timeStr, marks the colour swatch or custom preview matching hexColor, and focuses the hour
 * field. The hour and minute fields, the am/pm toggles (or +/- steppers in 24-hour mode) and the
 * swatches all update the shared fields timeStr and hexColor. The Done key or positive button runs
 * setTimeViewData, which validates the input, builds timeStr, saves the colour to preferences and
 * calls the activity, so the context must be a DecoAddActivity for that cast to succeed.
 */
package com.priviria.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeViewDialog extends Dialog implements
		android.view.View.OnClickListener {

	private EditText hour, min;
	private TextView am, pm;
	/**
	 * timeStr is read by insertTimeData: in 12-hour mode as hour:minute, whitespace, then am or
	 * pm; in 24-hour mode it goes through Utils.convert24hour first. An empty string means no time
	 * yet. hexColor is the current colour string, compared exactly against swatch tags.
	 */
	private String timeStr, hexColor;

	private Context c;
	/**
	 * 0 when built from saved preferences for a new time view, 1 when editing an existing one; 1
	 * also shows the delete button, and the value is passed back to the activity unchanged.
	 */
	private int mode;
	/**
	 * is24hour comes from the note_timestamp_24 preference and switches both parsing and the role
	 * of the am/pm buttons. btnClick is true only while a +/- press rewrites a field, so the text
	 * watcher does not jump focus. isColorTableSelected records whether hexColor matched a swatch.
	 */
	private boolean is24hour, btnClick, isColorTableSelected;
	private TableLayout colorTable;

	private CircleImageView preview;
	private ImageView back;

	/**
	 * Edit mode: time and colour are shown as given, and mode 1 enables the delete button.
	 */
	public TimeViewDialog(Context context, String time, String color) {
		super(context, R.style.Dialog);
		this.c = context;
		this.timeStr = time;
		this.hexColor = color;
		this.is24hour = Utils.pref.getBoolean("note_timestamp_24", false);
		this.mode = 1;
	}

	/**
	 * New mode: the time starts empty and the colour is the last one saved under timeColor, with a
	 * fixed default.
	 */
	public TimeViewDialog(Context context) {
		super(context, R.style.Dialog);
		this.c = context;
		this.timeStr = "";
		this.hexColor = Utils.pref.getString("timeColor", "#E47DF9");
		this.is24hour = Utils.pref.getBoolean("note_timestamp_24", false);
		this.mode = 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_timeview);
		hour = findViewById(R.id.time_hour);
		min = findViewById(R.id.time_min);
		am = findViewById(R.id.time_am);
		pm = findViewById(R.id.time_pm);
		TextView now = findViewById(R.id.time_now);
		LinearLayout customColor = findViewById(R.id.color_custom);
		back = findViewById(R.id.color_back);
		preview = findViewById(R.id.color_preview);
		TextView negative = findViewById(R.id.negative);
		TextView positive = findViewById(R.id.positive);

		// Only the labels change here; onClick checks is24hour to decide whether these buttons
		// toggle or step.
		if (is24hour) { // 24시간 모드에서는 am/pm 버튼을 +/- 버튼으로 사용
			am.setText("+");
			pm.setText("-");
			am.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			pm.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		}

		am.setOnClickListener(this);
		pm.setOnClickListener(this);
		now.setOnClickListener(this);
		customColor.setOnClickListener(this);
		preview.setOnClickListener(this);
		negative.setOnClickListener(this);
		positive.setOnClickListener(this);
		// Only edit mode shows and wires the delete button.
		if (mode == 1) {
			ImageView delete = findViewById(R.id.dialog_delete);
			delete.setVisibility(View.VISIBLE);
			delete.setOnClickListener(this);
		}

		// Order matters: the watcher is attached before insertTimeData fills the fields, so a
		// two-character hour moves focus to min and the final selectedHourMin(hour) puts it back.
		// setupColorTable must run before initCustomColor, which reads the isColorTableSelected
		// flag it sets.
		setTimeListener();
		insertTimeData();
		setupColorTable();
		initCustomColor();
		setTextColorHourMin();
		selectedHourMin(hour);
	}

	/**
	 * Returning true marks the Done action handled; any other action falls through to default
	 * handling.
	 */
	public void setTimeListener() { // 입력 감시 및 완료 키 처리
		hour.addTextChangedListener(new TimeTextChangedListener(c));
		hour.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					setTimeViewData();
					return true;
				}
				return false;
			}
		});
		min.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					setTimeViewData();
					return true;
				}
				return false;
			}
		});
	}

	private void selectedHourMin(EditText edit) { // 포커스를 주고 커서를 끝으로 이동
		edit.requestFocus(); // 포커싱
		edit.setSelection(edit.length());// 현재 커서 위치를 설정
	}

	/**
	 * Both fields take the colour from Utils.getTimeViewColor rather than hexColor directly;
	 * Color.parseColor throws IllegalArgumentException if that result is not a colour string it
	 * accepts.
	 */
	private void setTextColorHourMin() {
		String convertHex = Utils.getTimeViewColor(c, hexColor);
		hour.setTextColor(Color.parseColor(convertHex));
		min.setTextColor(Color.parseColor(convertHex));
	}

	private void setTimeViewData() { // 완료버튼 호출했을떄

		String convertHour = hour.getText().toString();
		String convertMin = min.getText().toString();

		// If either field is empty nothing happens: no toast and no dismissal.
		if (!TextUtils.isEmpty(convertHour) && !TextUtils.isEmpty(convertMin)) {

			// Single digits are zero-padded, e.g. "5" and "7" become "05" and "07", so both parts
			// joined into timeStr have two digits.
			if (convertHour.length() == 1)
				convertHour = "0" + convertHour;
			if (convertMin.length() == 1)
				convertMin = "0" + convertMin;

			try {
				int checkHour = Integer.parseInt(convertHour);
				int checkMin = Integer.parseInt(convertMin);

				// The empty branches accept the input: 24-hour mode allows hours up to 24, 12-hour
				// mode up to 12, and minutes up to 59 in both. Anything else, or non-numeric text,
				// shows a toast and keeps the dialog open.
				if (is24hour && checkHour <= 24 && checkMin <= 59) {
				} else if (!is24hour && checkHour <= 12 && checkMin <= 59) {
				} else {
					Utils.showToast(c, c.getString(R.string.comment_13));
					return;
				}
			} catch (NumberFormatException ex) {
				Utils.showToast(c, c.getString(R.string.comment_13));
				return;
			}

			if(is24hour) {
				// 24 is taken as midnight, so "24:10" becomes "00:10" before Utils.convert12hour
				// converts it.
				if(convertHour.equals("24")) convertHour = "00";
				timeStr = convertHour + ":" + convertMin;
				timeStr = Utils.convert12hour(timeStr);
			} else {
				// Aligns the 12 o'clock hour with the toggle: "12" with am becomes "00" (12:30 am
				// gives "00:30 am"), and 0 with pm becomes "12" (00:15 pm gives "12:15 pm"). Other
				// hours are kept as entered.
				if (convertHour.equals("12") && am.isSelected())
					convertHour = "00";
				if (Integer.parseInt(convertHour) == 0 && pm.isSelected())
					convertHour = "12";
				timeStr = convertHour + ":" + convertMin + " " + (am.isSelected() ? "am" : "pm");
			}

			// The colour is saved only after validation passes, so a rejected time leaves the
			// stored default untouched. The activity is called after dismissal with the final
			// timeStr, hexColor and mode.
			Utils.savePrefs("timeColor", hexColor); // 색상 저장
			dismiss(); // 다이얼로그 해제
			
			((DecoAddActivity) c).setDialogTimeView(timeStr, hexColor, mode);
		}
	}

	/**
	 * The US-locale pattern gives text like "03:07 PM ", lowercased to "03:07 pm "; the whitespace
	 * split in insertTimeData drops the trailing empty part, leaving "03:07" and "pm".
	 */
	public void setCurrentTimeData() {
		Date now = new Date();
		SimpleDateFormat formatTime = new SimpleDateFormat("hh:mm aa ",
				Locale.US);
		timeStr = formatTime.format(now).toLowerCase();
		insertTimeData();
		// Refocuses the hour field because writing a two-digit hour in insertTimeData triggers the
		// watcher's jump to min.
		selectedHourMin(hour);
	}

	/**
	 * An empty timeStr leaves both fields blank; in 12-hour mode it also preselects am so one
	 * toggle of the pair is selected. A non-empty string must contain a colon, and in 12-hour mode
	 * a whitespace-separated suffix, or the array reads throw.
	 */
	private void insertTimeData() {

		if (is24hour) { // 24시간 설정 되어있다면
			if(!TextUtils.isEmpty(timeStr)) {
				String time24 = Utils.convert24hour(timeStr);
				String[] array = time24.split(":");
				hour.setText(array[0]);
				min.setText(array[1]);
			}
		} else {
			if (!TextUtils.isEmpty(timeStr)) {
				String[] array = timeStr.split("\\s+");
				String[] data = array[0].split(":");
				hour.setText(data[0]);
				min.setText(data[1]);
				// pm is set to the opposite of am, so any suffix other than am (in any letter
				// case) selects pm.
				am.setSelected(array[1].equalsIgnoreCase("am"));
				pm.setSelected(!am.isSelected());
			} else {
				am.setSelected(true);
			}
		}
	}

	/**
	 * Runs only when no swatch matched hexColor: the custom preview then shows that colour, keeps
	 * it in its tag for later clicks, and is marked selected.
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

	/**
	 * Only ImageView children of TableRow children are touched; other views in the table are
	 * ignored.
	 */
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

		colorTable = findViewById(R.id.time_color_table);

		// First pass: selects the first swatch whose tag string equals hexColor exactly
		// (case-sensitive) and leaves both loops through the label. Each swatch ImageView needs a
		// tag, or getTag().toString() throws.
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

		// Second pass: wires every swatch, matched or not, to the same handler.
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

								// Clears every swatch before selecting the clicked one, so at most
								// one swatch stays selected; the preview is deselected but keeps
								// its tag for restoring later.
								for (int i = 0; i < colorTable.getChildCount(); i++) {
									View row = colorTable.getChildAt(i); // row
									if (row instanceof TableRow) {
										TableRow tableRow = (TableRow) row;
										for (int j = 0; j < tableRow
												.getChildCount(); j++) {
											View v = tableRow.getChildAt(j); // iamgeView
											if (v instanceof ImageView) {
												if (((ImageView) v).isSelected()) {
													((ImageView) v)
															.setSelected(false);
												}
											}
										}
									}
								}

								((ImageView) view).setSelected(true);
								hexColor = ((ImageView) view).getTag()
										.toString();
								preview.setSelected(false);
								setTextColorHourMin();
							}
						});
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v) {

		switch(v.getId()) {
			case R.id.time_now:
				Utils.playAnimateButton(v);
				setCurrentTimeData();
				break;

			case R.id.time_am:
				Utils.playAnimateButton(v);

				if (is24hour) { // 만약 24시간 설정이 되어있다면

					EditText editTime;
					int time = 0, maxTime = 0;

					// The step targets whichever field has focus: the hour field wraps at 24, and
					// otherwise minutes wrap at 60. Empty text counts as "00".
					if (hour.hasFocus()) {
						editTime = hour;
						maxTime = 24;
					} else {
						editTime = min;
						maxTime = 60;
					}

					String stringTime = "00";
					if (editTime.length() > 0)
						stringTime = editTime.getText().toString();
					time = Integer.parseInt(stringTime);
					// E.g. hour 23 + 1 = 24 wraps to 0, and minute 59 + 1 = 60 wraps to 0.
					time = time + 1;
					if (time == maxTime)
						time = 0;

					// btnClick is raised around setText so the watcher does not move focus to min
					// when the stepped hour has two characters; the cursor position is then
					// restored.
					btnClick = true;
					int position = editTime.getSelectionStart();
					editTime.setText(Utils.doubleString(time));// set time
					editTime.setSelection(position);
					btnClick = false;

				} else {
					// Both toggles flip together, so pressing am while it is already selected
					// switches to pm; they stay opposite as long as insertTimeData set exactly one
					// of them.
					am.setSelected(!am.isSelected());
					pm.setSelected(!pm.isSelected());
				}
				break;

			case R.id.time_pm:
				Utils.playAnimateButton(v);

				if (is24hour) { // 만약 24시간 설정이 되어있다면

					EditText editTime;
					int time = 0, maxTime = 0;

					if (hour.hasFocus()) {
						editTime = hour;
						maxTime = 24;
					} else {
						editTime = min;
						maxTime = 60;
					}

					String stringTime = "00";
					if (editTime.length() > 0)
						stringTime = editTime.getText().toString();
					time = Integer.parseInt(stringTime);
					// E.g. hour 0 - 1 = -1 wraps to 23, and minute 0 - 1 wraps to 59.
					time = time - 1;
					if (time == -1)
						time = maxTime - 1;

					btnClick = true;
					int position = editTime.getSelectionStart();
					editTime.setText(Utils.doubleString(time));// set time
					editTime.setSelection(position);
					btnClick = false;

				} else {
					pm.setSelected(!pm.isSelected());
					am.setSelected(!am.isSelected());
				}
				break;

			case R.id.negative:
				dismiss();
				break;

			case R.id.positive:
				setTimeViewData();
				break;

			case R.id.color_custom:
				// The picked colour is applied only if the picker reports isOK when it closes; it
				// then replaces the preview colour and tag and deselects every swatch.
				TextColorDialog colorDialog = new TextColorDialog(c, 3);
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
							setTextColorHourMin();
						}
					}
				});
				colorDialog.show();
				break;

			// Restores the custom colour held in the preview's tag as the current colour.
			case R.id.color_preview:
				Utils.playAnimateButton(v);
				preview.setSelected(true);
				hexColor = preview.getTag().toString();
				unSelectedColorTable();
				setTextColorHourMin();
				break;

			// Asks the activity to remove the time view; the button is visible only in edit mode.
			case R.id.dialog_delete:
				((DecoAddActivity) c).removeTimeView();
				dismiss();
				break;
				
		}
	}

	/**
	 * Watches the hour field to hand focus on to the minute field.
	 */
	public class TimeTextChangedListener implements TextWatcher {

		Context c;

		public TimeTextChangedListener(Context c) {
			this.c = c;
		}

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		// 시간 두 자리 입력 시 분 입력으로 이동
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Reads the hour field's length rather than s, and skips changes made by the +/-
			// buttons while btnClick is set.
			if (hour.length() == 2 && !btnClick) {
				selectedHourMin(min);
			}
		}
	}
}
