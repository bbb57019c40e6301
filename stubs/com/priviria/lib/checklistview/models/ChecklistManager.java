// Stands in for the checklistview library's ChecklistManager (federicoiosue checklistview, forked
// for the memo editor; not on Maven Central): makes a checklist view (a header with title and
// colour, then the items) from the stored form and back. Stored items are joined by 〔％〕, each
// starting with 〔v〕 and a space when checked, 〔 〕 and a space when not.
package com.priviria.lib.checklistview.models;

import android.app.Activity;

import com.priviria.lib.richeditor.RichTextEditor;

public class ChecklistManager {

    static final String ITEM_SEPARATOR = "\u3014\uff05\u3015";
    static final String CHECKED = "\u3014v\u3015 ";
    static final String UNCHECKED = "\u3014 \u3015 ";

    final Activity activity;
    final RichTextEditor editor;
    private CheckListView checkListView;
    boolean moveCheckedOnBottom;

    public ChecklistManager(Activity activity, RichTextEditor editor) {
        this.activity = activity;
        this.editor = editor;
    }

    /** 1: an item that is checked moves below the unchecked ones. */
    public void moveCheckedOnBottom(int move) {
        moveCheckedOnBottom = move == 1;
    }

    /** A new checklist: the header and one empty item, which takes the focus. */
    public CheckListView createCheckListView(String title, String color) {
        checkListView = new CheckListView(activity, this, title, color);
        CheckListViewItem item = checkListView.addItem(checkListView.getChildCount(), "", false);
        item.post(item::focus);
        return checkListView;
    }

    public CheckListView convert(String items, String title, String color) {
        checkListView = new CheckListView(activity, this, title, color);
        for (String entry : items.split(ITEM_SEPARATOR)) {
            boolean checked = entry.startsWith(CHECKED);
            String text = checked || entry.startsWith(UNCHECKED) ? entry.substring(CHECKED.length()) : entry;
            if (text.trim().isEmpty()) continue;
            checkListView.addItem(checkListView.getChildCount(), text, checked);
        }
        return checkListView;
    }

    /** The stored form of the items; empty items are left out. */
    public String convertChecklist(CheckListView view) {
        StringBuilder builder = new StringBuilder();
        for (int i = 1; i < view.getChildCount(); i++) {
            CheckListViewItem item = view.getChildAt(i);
            if (item.getText().trim().isEmpty()) continue;
            if (builder.length() > 0) builder.append(ITEM_SEPARATOR);
            builder.append(item.isChecked() ? CHECKED : UNCHECKED).append(item.getText());
        }
        return builder.toString();
    }

    /** The items as plain lines, as the memo's searchable note. */
    public String convertChecklistString(CheckListView view) {
        StringBuilder builder = new StringBuilder();
        for (int i = 1; i < view.getChildCount(); i++) {
            CheckListViewItem item = view.getChildAt(i);
            if (item.getText().trim().isEmpty()) continue;
            if (builder.length() > 0) builder.append("\n");
            builder.append(item.isChecked() ? "[v]  " : "[  ]  ").append(item.getText());
        }
        return builder.toString();
    }

    public CheckListViewItem getFocusedItemView() {
        if (checkListView == null) return null;
        for (int i = 1; i < checkListView.getChildCount(); i++) {
            CheckListViewItem item = checkListView.getChildAt(i);
            if (item.hasFocus()) return item;
        }
        return null;
    }
}
