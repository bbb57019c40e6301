/*
 * Asks for one line of text, prefilled with the constructor's string, under one of two titles
 * chosen by mode. The field takes focus with the cursor at the end, and the keyboard is requested
 * open. The positive button stores the trimmed text and sets isOK only when that text is
 * non-empty. Callers then read getStr or getValidFileName.
 */
package com.priviria.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.priviria.decodiary.R;
import com.priviria.print.FileNameUtil;

public class InputDialog extends Dialog {

    private EditText editText;
    private TextView title;

    private Context c;
    private int mode;

    private boolean isOK;
    private String str;

    public InputDialog(Context context, String s, int mode) {
        super(context, R.style.Dialog);
        this.c = context;
        this.str = s;
        this.mode = mode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_input);

        title = findViewById(R.id.dialog_title);
        editText = findViewById(R.id.dialog_input);

        // Mode 0 uses the first title; every other mode value uses the second.
        title.setText(c.getString(mode == 0 ? R.string.setting_185 : R.string.setting_191));
        if (!TextUtils.isEmpty(str)) {
            editText.setText(str);
        }

        editText.requestFocus();
        // Places the cursor after the prefilled text, for example at index 5 for "notes".
        editText.setSelection(editText.length());

        setClickListener();

        // Asks for the soft keyboard to be shown as soon as the window appears, so the user can
        // type without tapping the field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    private void setClickListener() {

        findViewById(R.id.negative).setOnClickListener(
                view -> {
                    dismiss();
                }
        );

        findViewById(R.id.positive).setOnClickListener(
                view -> {
                    // str is overwritten even when the trimmed text is empty, so after "   "
                    // getStr returns "" while isOK stays false.
                    str = editText.getText().toString().trim();
                    if (str.length() > 0) {
                        isOK = true;
                    }
                    dismiss();
                }
        );
    }

    /**
     * Returns str unchanged when FileNameUtil accepts it; otherwise returns the name FileNameUtil
     * builds with "_" as its second argument.
     */
    public String getValidFileName() {
        if (!FileNameUtil.isValidFileName(str)) {
            return FileNameUtil.makeValidFileName(str, "_");
        }
        return str;
    }

    public String getStr() {
        return str;
    }

    public boolean isOK() {
        return isOK;
    }

    public void showKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, 0);
        }
    }

}
