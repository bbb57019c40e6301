// Stands in for the checklistview library's CheckListViewItem (federicoiosue checklistview, forked
// for the memo editor; not on Maven Central): either the header of a list (its title in its
// colour, inside R.id.todo_view) or an item (check box, one line of text, delete button).
package com.priviria.lib.checklistview.models;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priviria.decodiary.R;
import com.priviria.utils.Utils;

public class CheckListViewItem extends LinearLayout {

    private final ChecklistManager manager;
    private final boolean header;
    private TextView title;
    private CheckBox checkBox;
    private EditText editText;
    private ImageView delete;

    private CheckListViewItem(Context context, ChecklistManager manager, boolean header) {
        super(context);
        this.manager = manager;
        this.header = header;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    static CheckListViewItem header(Context context, ChecklistManager manager, String titleText, String color) {
        CheckListViewItem item = new CheckListViewItem(context, manager, true);
        LinearLayout todoView = new LinearLayout(context);
        todoView.setId(R.id.todo_view);
        todoView.setClickable(true);
        todoView.setPadding(item.dp(4), item.dp(8), item.dp(4), item.dp(4));
        item.title = new TextView(context);
        item.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.fontSize);
        item.title.setPaintFlags(item.title.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
        todoView.addView(item.title);
        item.addView(todoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        item.setTextTodoHeader(titleText, color);
        item.updateTypeFace();
        return item;
    }

    static CheckListViewItem item(Context context, ChecklistManager manager, CheckListView list,
                                  String text, boolean checked) {
        CheckListViewItem item = new CheckListViewItem(context, manager, false);
        item.checkBox = new CheckBox(context);
        item.addView(item.checkBox);

        item.editText = new EditText(context);
        item.editText.setBackground(null);
        item.editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.fontSize);
        item.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        item.editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        item.editText.setText(text);
        item.editText.setOnEditorActionListener((v, actionId, event) -> {
            list.editorActionEnter(item);
            return true;
        });
        item.editText.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                list.editorActionEnter(item);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DEL && item.editText.length() == 0) {
                list.removeEmptyItem(item);
                return true;
            }
            return false;
        });
        item.addView(item.editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        item.delete = new ImageView(context);
        item.delete.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        item.delete.setOnClickListener(v -> list.deleteItem(item));
        item.addView(item.delete, new LayoutParams(item.dp(36), item.dp(36)));

        item.checkBox.setChecked(checked);
        item.showChecked(checked);
        item.checkBox.setOnCheckedChangeListener((button, isChecked) -> {
            item.showChecked(isChecked);
            list.onItemChecked(item, isChecked);
        });
        item.updateTypeFace();
        return item;
    }

    public boolean isHeaderView() {
        return header;
    }

    public void setTextTodoHeader(String titleText, String color) {
        if (!header) return;
        title.setText(titleText);
        try {
            title.setTextColor(Color.parseColor(Utils.getTimeViewColor(getContext(), color)));
        } catch (RuntimeException e) {
            title.setTextColor(Color.parseColor("#E47DF9"));
        }
    }

    public void updateTypeFace() {
        TextView view = header ? title : editText;
        if (manager.editor.getTypeface() != null) view.setTypeface(manager.editor.getTypeface());
    }

    // a checked item is struck through and greyed
    private void showChecked(boolean checked) {
        editText.setPaintFlags(checked ? editText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG
                : editText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        editText.setAlpha(checked ? 0.4f : 1f);
    }

    String getText() {
        return header ? title.getText().toString() : editText.getText().toString();
    }

    boolean isChecked() {
        return !header && checkBox.isChecked();
    }

    void setEditable(boolean editable) {
        if (header) return;
        editText.setFocusable(editable);
        editText.setFocusableInTouchMode(editable);
        editText.setCursorVisible(editable);
        checkBox.setEnabled(editable);
        delete.setVisibility(editable ? VISIBLE : GONE);
    }

    void clear() {
        editText.setText("");
        checkBox.setChecked(false);
    }

    void focus() {
        if (header) return;
        editText.requestFocus();
        editText.setSelection(0);
    }

    void focusEnd() {
        if (header) return;
        editText.requestFocus();
        editText.setSelection(editText.length());
    }
}
