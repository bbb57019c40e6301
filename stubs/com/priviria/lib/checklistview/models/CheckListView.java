// Stands in for the checklistview library's CheckListView (federicoiosue checklistview, forked for
// the memo editor; not on Maven Central): a vertical list whose child 0 is the header and whose
// other children are the items. Enter on an item adds one below it, Enter on an empty last item
// leaves the list for the text below it.
package com.priviria.lib.checklistview.models;

import android.content.Context;
import android.widget.LinearLayout;

import com.priviria.decodiary.R;

public class CheckListView extends LinearLayout {

    private final ChecklistManager manager;
    private boolean itemEditMode = true;

    CheckListView(Context context, ChecklistManager manager, String title, String color) {
        super(context);
        this.manager = manager;
        setOrientation(VERTICAL);
        // in line with the text of the memo
        int padding = getResources().getDimensionPixelSize(R.dimen.dimen_20);
        setPadding(padding, 0, padding, 0);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(CheckListViewItem.header(context, manager, title, color));
    }

    @Override
    public CheckListViewItem getChildAt(int index) {
        return (CheckListViewItem) super.getChildAt(index);
    }

    public ChecklistManager getManager() {
        return manager;
    }

    CheckListViewItem addItem(int index, String text, boolean checked) {
        CheckListViewItem item = CheckListViewItem.item(getContext(), manager, this, text, checked);
        item.setEditable(itemEditMode);
        addView(item, index);
        return item;
    }

    public void setEditMode(boolean editMode) {
        setItemEditMode(editMode);
    }

    /** Off: the items can only be read. On: they can be typed, checked and deleted. */
    public void setItemEditMode(boolean editMode) {
        itemEditMode = editMode;
        for (int i = 1; i < getChildCount(); i++) getChildAt(i).setEditable(editMode);
        // a list in edit mode always has an item to type in
        if (editMode && getChildCount() == 1) addItem(1, "", false);
    }

    public void editorActionEnter(CheckListViewItem item) {
        if (item == null || item.isHeaderView()) return;
        int index = indexOfChild(item);
        if (item.getText().trim().isEmpty() && index == getChildCount() - 1) {
            if (getChildCount() > 2) removeView(item);
            manager.editor.nextFocusEdit(this);
        } else {
            addItem(index + 1, "", false).focus();
        }
    }

    // backspace in an empty item: it goes, and the caret moves to the item above it
    void removeEmptyItem(CheckListViewItem item) {
        int index = indexOfChild(item);
        if (index == 1) {
            if (getChildCount() > 2) {
                removeView(item);
                getChildAt(1).focus();
            } else {
                manager.editor.prevFocusView(this);
            }
        } else {
            removeView(item);
            getChildAt(index - 1).focusEnd();
        }
    }

    // the delete button of an item
    void deleteItem(CheckListViewItem item) {
        if (getChildCount() == 2) {
            item.clear();
            return;
        }
        boolean focused = item.hasFocus();
        int index = indexOfChild(item);
        removeView(item);
        if (focused) {
            if (index < getChildCount()) getChildAt(index).focus();
            else manager.editor.nextFocusView(this);
        }
    }

    // checked items below the unchecked ones, when the manager asks for it
    void onItemChecked(CheckListViewItem item, boolean checked) {
        if (!manager.moveCheckedOnBottom) return;
        removeView(item);
        int index = getChildCount();
        if (!checked) {
            for (int i = 1; i < getChildCount(); i++) {
                if (getChildAt(i).isChecked()) {
                    index = i;
                    break;
                }
            }
        }
        addView(item, index);
    }
}
