/*
 * Lets the user create a folder or edit an existing one by choosing a name and a color, then
 * stores it through Utils.db. The intent extra folder_mode sets the mode: 1 loads the folder given
 * by folder_id for editing, and any other value starts blank with a fixed default color. The hex
 * field and the color picker mirror each other, and the fromHex flag stops a typed value from
 * being rewritten by the picker callback it triggers. Saving returns early on no change, an empty
 * name or a duplicate name; otherwise it writes the folder and hands the name and color back to
 * the caller. Closing or pressing back finishes without saving.
 */
package com.priviria.folder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.priviria.decodiary.BaseActivity;
import com.priviria.decodiary.R;
import com.priviria.helper.SoftKeyboardDetector;
import com.priviria.lib.colorpickerview.ColorPickerView;
import com.priviria.sqlite.table.Folder;
import com.priviria.utils.Utils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as its own picker listener, root touch listener and hex-field text watcher, so all three
 * work on the shared fields below.
 */
public class FolderAddActivity extends BaseActivity
implements ColorPickerView.OnColorChangedListener, View.OnTouchListener, TextWatcher {

	private ImageView f_color;
	private EditText f_name;
	private EditText colorHex;
	private ColorPickerView colorPicker;
	private TextView f_save;

	/**
	 * A value of 1 means edit mode; any other value means create, including the default 0 when the
	 * extra is missing.
	 */
	private int mode;
	/**
	 * Loaded only in edit mode and null when creating; each use of it is guarded by mode == 1.
	 */
	private Folder mFolder;
	/**
	 * Set only after a successful create or update; nFinish reads it to decide whether to return a
	 * result.
	 */
	private boolean isUpdateFolder;
	private Pattern colorPattern;
	/**
	 * True from the moment a hex edit hands its color to the picker until the next onColorChanged,
	 * which resets it.
	 */
	private boolean fromHex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folder_add_activity);
		findViews();
		// initUI fills the hex field before initFolderColor attaches its filters and text watcher,
		// so the starting value is neither filtered nor echoed back into the picker.
		initUI();
		initFolderColor();
		setupSoftKeyboardDetector();
		backPressedCallback();
	}

	private void findViews() {
		f_color = findViewById(R.id.folder_color);
		f_name = findViewById(R.id.folder_name);
		colorHex = findViewById(R.id.color_hex);
		colorPicker = findViewById(R.id.colorPickerView);
		f_save = findViewById(R.id.folder_save);
		// Touches on the root go to onTouch, which takes focus away from the hex field.
		findViewById(R.id.folder_add_root).setOnTouchListener(this);
	}

	public void initUI() {
		Intent intent = getIntent();
		mode = intent.getIntExtra("folder_mode", 0);

		// 编辑文件夹
		mFolder = mode == 1 ?
				Utils.db.getFolder(intent.getIntExtra("folder_id", -1)) : null;

		f_name.setText(mode == 1 ? mFolder.getName() : "");
		f_name.requestFocus();
		f_name.setSelection(f_name.length());

		// Stored colors begin with '#', which getHexSubString strips off for the six-digit hex
		// field.
		String hex = mode == 1 ?
				mFolder.getColor() : "#EA80FA";
		f_color.setColorFilter(Color.parseColor(hex), PorterDuff.Mode.SRC_IN);
		colorHex.setText(getHexSubString(hex));

		// 设置颜色选择器尺寸
		int screen_size = getResources().getDisplayMetrics().widthPixels;
		int margin_size = Utils.dp2px(48);
		// The picker spans the screen width minus 48 dp and is 46 dp shorter than it is wide.
		int width = screen_size - margin_size;
		int height = width - Utils.dp2px(46);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		colorPicker.setLayoutParams(params);
		// Starting the picker at the same color keeps the swatch, the hex field and the picker in
		// step from the first frame.
		colorPicker.setColor(Color.parseColor(hex), true);
	}

	private void setupSoftKeyboardDetector() {
		SoftKeyboardDetector detector = new SoftKeyboardDetector(this);
		// Adds a full-size detector view over the content; while the keyboard is up, the save
		// button is hidden.
		addContentView(detector, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		detector.setOnShownKeyboard(() -> f_save.setVisibility(View.GONE));
		detector.setOnHiddenKeyboard(() -> f_save.setVisibility(View.VISIBLE));
	}

	private void initFolderColor() {
		// The empty string also matches, so deletions, whose source is empty, pass the filter.
		colorPattern = Pattern.compile("^[0-9a-fA-F]*$");
		// Filters run in array order. Length is capped at six, letters are uppercased, and then
		// any insertion with a non-hex character empties the whole field and is dropped. Typing
		// "G" after "12" leaves the field empty, and while the field is focused afterTextChanged
		// then sets the picker to black.
		InputFilter[] filters = new InputFilter[] {
				new InputFilter.LengthFilter(6),
				new InputFilter.AllCaps(),
				(source, start, end, dest, dstart, dend) -> {
					Matcher matcher = colorPattern.matcher(source);
					if (!matcher.matches()) {
						colorHex.setText("");
						return "";
					}
					return null;
				}
		};
		colorHex.setFilters(filters);
		colorHex.addTextChangedListener(this);

		// Gaining focus raises the keyboard for the hex field.
		colorHex.setOnFocusChangeListener((v, hasFocus) -> {
			if (hasFocus) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(colorHex, InputMethodManager.SHOW_IMPLICIT);
			}
		});
		colorPicker.setOnTouchListener((v, event) -> {
			// Stops a scrolling parent from taking drags away from the picker; returning false
			// still lets the picker handle the touch.
			v.getParent().requestDisallowInterceptTouchEvent(true);
			return false;
		});
		colorPicker.setOnColorChangedListener(this);
	}

	@Override
	public void onColorChanged(int color) {
		f_color.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		if (!fromHex) {
			colorHex.setText(getHexString(color));
			if (colorHex.hasFocus()) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(colorHex.getWindowToken(), 0);
				colorHex.clearFocus();
			}
		}
		fromHex = false;
	}

	/**
	 * The picker's color is the one that gets saved.
	 */
	public int getColor() {
		return colorPicker.getColor();
	}

	/**
	 * Keeps only the low 24 bits, so alpha is dropped: 0x8012AB34 gives "#12AB34".
	 */
	private String getHex(int color) {
        return "#" + String.format("%06X", (0xFFFFFF & color));
	}

	/**
	 * The same six digits without '#', which is the form the hex field holds.
	 */
	private String getHexString(int color) {
		return String.format("%06X", (0xFFFFFF & color));
	}

	/**
	 * Assumes a one-character prefix such as '#'.
	 */
	private String getHexSubString(String hex) {
		return hex.substring(1);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		/* unused */
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		/* unused */
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (colorHex.isFocused()) {
			int color = parseColorString(s.toString());
			if (color != colorPicker.getColor()) {
				fromHex = true;
				colorPicker.setColor(color, true);
			}
		}
	}

	/**
	 * Turns partial input into a color so the picker follows each digit, and short strings fill
	 * from the blue end. "" gives opaque black, "7F" gives blue 127, "12AB" gives green 18 and
	 * blue 171, and "F00" gives red 15 because three-digit input is not doubled. Seven or eight
	 * digits carry alpha, although the field's length filter stops at six.
	 */
	private int parseColorString(String hex) throws NumberFormatException {
		if (hex.startsWith("#")) hex = hex.substring(1);
		int red = 0;
		int green = 0;
		int blue = 0;
		int alpha = 0xFF;
		if (hex.length() == 0) {
			red = green = blue = 0;
		} else if (hex.length() <= 2) {
			blue = Integer.parseInt(hex, 16);
		} else {
			if (hex.length() == 3) {
				red = Integer.parseInt(hex.substring(0, 1), 16);
				green = Integer.parseInt(hex.substring(1, 2), 16);
				blue = Integer.parseInt(hex.substring(2, 3), 16);
			} else if (hex.length() == 4) {
				green = Integer.parseInt(hex.substring(0, 2), 16);
				blue = Integer.parseInt(hex.substring(2, 4), 16);
			} else if (hex.length() == 5) {
				red = Integer.parseInt(hex.substring(0, 1), 16);
				green = Integer.parseInt(hex.substring(1, 3), 16);
				blue = Integer.parseInt(hex.substring(3, 5), 16);
			} else if (hex.length() == 6) {
				red = Integer.parseInt(hex.substring(0, 2), 16);
				green = Integer.parseInt(hex.substring(2, 4), 16);
				blue = Integer.parseInt(hex.substring(4, 6), 16);
			} else if (hex.length() == 7) {
				alpha = Integer.parseInt(hex.substring(0, 1), 16);
				red = Integer.parseInt(hex.substring(1, 3), 16);
				green = Integer.parseInt(hex.substring(3, 5), 16);
				blue = Integer.parseInt(hex.substring(5, 7), 16);
			} else if (hex.length() == 8) {
				alpha = Integer.parseInt(hex.substring(0, 2), 16);
				red = Integer.parseInt(hex.substring(2, 4), 16);
				green = Integer.parseInt(hex.substring(4, 6), 16);
				blue = Integer.parseInt(hex.substring(6, 8), 16);
			} else {
				alpha = red = green = blue = -1;
			}
		}
		return Color.argb(alpha, red, green, blue);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v != colorHex && colorHex.hasFocus()) {
			colorHex.clearFocus();
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(colorHex.getWindowToken(), 0);
			colorHex.clearFocus();
			return true;
		}
		return false;
	}

	/**
	 * Handles the save and close buttons by id; a click is ignored when Utils.clickInterval()
	 * returns false.
	 */
	public void folderAddClick(View v) {
		if ( !Utils.clickInterval()) return;
		Utils.playAnimateButton(v);

		int id = v.getId();
		if (id == R.id.folder_save) {
			SaveFolderAction();
		} else if (id == R.id.toolbar_close) {
			backAction();
		}
	}

	public void setIsUpdateFolder() {
		isUpdateFolder = true;
	}

	/**
	 * Uses exact string compares, so the stored color must have the uppercase "#RRGGBB" form that
	 * getHex produces to count as unchanged.
	 */
	private boolean isNoChangeData(String name) {
		return mFolder.getName().equals(name) &&
				mFolder.getColor().equals(getHex(getColor()));
	}

	/**
	 * The order of checks matters: in edit mode an unchanged folder finishes before any
	 * validation, and no result is returned.
	 */
	private void SaveFolderAction() {
		//去除字符串两端的空格
		String name = f_name.getText().toString().trim();
		//去除字符串中间的空格
		String text_name = name.replaceAll("\\p{Space}", "");

		ArrayList<Folder> folders = Utils.db.getAllFolder();

		if (mode == 1 && isNoChangeData(name)) {
			nFinish(); // 数据未更改
			return;
		}

		if (name.length() == 0) {
			Utils.showToast(this, getString(R.string.memo_013));
			return;
		}
		// Names are compared with all whitespace removed, so "My Notes" and "MyNotes" clash. In
		// edit mode the folder being edited is skipped by id, so it may keep its own name.
		for (Folder item : folders) {
			String name_t = item.getName().replaceAll("\\p{Space}", "");
			if (name_t.equals(text_name) &&
					(mode != 1 || item.getId() != mFolder.getId())) {
				Utils.showToast(this, getString(R.string.memo_012));
				return;
			}
		}

		if (mode == 1) {
			UpdateFolderAction();
		} else {
			CreateFolderAction();
		}
		// Marks the save so that nFinish sends the result back.
		setIsUpdateFolder();
		nFinish();
	}

	private void UpdateFolderAction() {
		mFolder.setName(f_name.getText().toString().trim());
		mFolder.setColor(getHex(getColor()));
		Utils.db.updateFolder(mFolder);
		Utils.showToast(this, getString(R.string.diary_05));
	}

	private void CreateFolderAction() {
		Folder folder = new Folder();
		folder.setName(f_name.getText().toString().trim());
		folder.setColor(getHex(getColor()));
		// The new folder goes after the existing ones: with three folders it gets position 3.
		folder.setPosition(Utils.db.getAllFolderCount());
		Utils.db.CreateFolder(folder);
		Utils.showToast(this, getString(R.string.memo_014));
	}

	@Override
	protected void onResume() {
		super.onResume();
		Utils.onResumeLockState(this);
	}

	/**
	 * Reuses the launching intent, so any extras it was started with go back along with the new
	 * name and color.
	 */
	private void setResultIntent() {
		Intent intent = getIntent();
		intent.putExtra("folder_name", f_name.getText().toString().trim());
		intent.putExtra("folder_color", getHex(colorPicker.getColor()));
		setResult(RESULT_OK, intent);
	}

	/**
	 * When nothing was saved no result is set, so the caller receives RESULT_CANCELED.
	 */
	private void nFinish() {
		if (isUpdateFolder) {
			setResultIntent();
		}
		finish();
	}

	private void backPressedCallback() {
		// Back and the close button both go through backAction and leave without saving.
		getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				backAction();
			}
		});
	}

	private void backAction() {
		nFinish();
	}
}
