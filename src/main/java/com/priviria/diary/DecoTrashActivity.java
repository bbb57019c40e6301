/*
 * Shows a trashed memo read-only, with toolbar actions to restore it or delete it for good. After
 * the parent's setup, onCreate installs a four-action toolbar and a back handler, then sets
 * bodyBlock. Restore sets the trashed flag to 0 and updates the database. Delete removes the
 * memo's files and then its row. Both paths set isUpdateView and finish. Back closes the info
 * drawer first if it is open.
 */
package com.priviria.diary;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;

import com.priviria.decodiary.R;
import com.priviria.dialog.CustomDialog;
import com.priviria.photo.PhotoFullScreenActivity;
import com.priviria.utils.Utils;

import java.util.ArrayList;

public class DecoTrashActivity extends DecoAddActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    
        initToolbar();
        backPressedCallback();
        
        bodyBlock = true;
    }

    @Override
    public void initToolbar()
    {
        // Actions 05 to 07 are looked up even though they get no listeners, because viewMemoAction
        // hides them.
        action_01 = findViewById(R.id.toolbar_action_01);
        action_02 = findViewById(R.id.toolbar_action_02);
        action_03 = findViewById(R.id.toolbar_action_03);
        action_04 = findViewById(R.id.toolbar_action_04);
        action_05 = findViewById(R.id.toolbar_action_05);
        action_06 = findViewById(R.id.toolbar_action_06);
        action_07 = findViewById(R.id.toolbar_action_07);

        action_01.setOnClickListener(v -> 
		{
            finish();
        });

        action_02.setOnClickListener(v ->
        {
            OpenDrawer();
        });

        action_03.setOnClickListener(v ->
        {
            menuRestoreItem();
        });

        action_04.setOnClickListener(v ->
        {
            menuDeleteItem();
        });
    }

    @Override
    public void viewMemoAction()
    {
        // Paging stays on and editMode is turned off, so the memo can only be browsed.
        rPager.setPagingEnabled(true);

        action_01.setImageResource(R.drawable.ic_action_back_a);
        action_02.setImageResource(R.drawable.ic_action_info_a);
        action_03.setImageResource(R.drawable.ic_action_restore_a);
        action_04.setImageResource(R.drawable.ic_action_delete_a);
        setToolbarWords(R.string.main_word_back, R.string.st_info, R.string.memo_033, R.string.dialog_05);

        action_05.setVisibility(View.GONE);
        action_06.setVisibility(View.GONE);
        action_07.setVisibility(View.GONE);

        // The end margins of 7dp and 51dp position the info and restore buttons now that the last
        // three actions are hidden.
        setMarginEnd(action_02, Utils.dp2px(7.0F));

        setMarginEnd(action_03, Utils.dp2px(51.0F));

        editMode = false;

        clearSavedTimer();
    }

    private void setMarginEnd(View v, int margin)
    {
        // The cast requires the view's parent to use margin layout params; otherwise it throws
        // ClassCastException.
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
        p.setMarginEnd(margin);
        v.setLayoutParams(p);
    }

    public void menuRestoreItem()
    {
        // The two listeners follow the order of the two button labels. Here dialog_01 only
        // dismisses and memo_033 restores; the delete dialog reverses that order.
        mCustomDialog = new CustomDialog(DecoTrashActivity.this,
            getString(R.string.memo_031),
            getString(R.string.memo_068),
            getString(R.string.dialog_01),
            getString(R.string.memo_033),
            dismissClickListener,
            restoreItemClickListener);
        mCustomDialog.show();
    }

    private View.OnClickListener restoreItemClickListener = v -> 
    {
        mMemo.setTrashed(0);
        Utils.db.updateMemo(mMemo);
        mCustomDialog.dismiss();
        Utils.showToast(this, getString(R.string.memo_069));
        isUpdateView = true;
        finish();
    };

    public void menuDeleteItem()
    {
        mCustomDialog = new CustomDialog(DecoTrashActivity.this,
            getString(R.string.memo_021),
            getString(R.string.memo_022),
            getString(R.string.dialog_05),
            getString(R.string.dialog_01),
            deleteItemClickListener,
            dismissClickListener);
        mCustomDialog.show();
    }

    private View.OnClickListener deleteItemClickListener = v -> 
    {
        // The files are removed before the database row, and both happen before finish.
        Utils.deleteMemoFiles(mMemo);
        Utils.db.deleteMemo(mMemo);
        mCustomDialog.dismiss();
        Utils.showToast(this, getString(R.string.file_05));
        isUpdateView = true;
        finish();
    };
    
    @Override
    public void mediaItemClick(String filePath)
    {
        int position = 0;
        FindEditor();
    
        // The first five characters of each entry are dropped before comparing with filePath. A
        // path that matches nothing opens at position 0, and an empty list returns without opening
        // the viewer.
        ArrayList<String> photoArray = editor.itemMimeTypeMediaArray();
    
        if (!photoArray.isEmpty())
        {
            for (int i = 0; i < photoArray.size(); i++)
            {
                if (photoArray.get(i).substring(5).equals(filePath))
                {
                    position = i;
                    break;
                }
            }
        }
        else
        {
            return;
        }
    
        Intent intent = new Intent(this, PhotoFullScreenActivity.class);
        intent.putExtra("trash", true);
        intent.putExtra("position", position);
        intent.putStringArrayListExtra("photoArray", photoArray);
        // The viewer gets the "trash" flag and request code 102.
        Utils.callActivityForResult(this, intent, 102);
    }
    
    public View.OnClickListener dismissClickListener = v -> 
    {
        mCustomDialog.dismiss();
    };
    
    private void backPressedCallback()
    {
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true)
        {
            @Override
            public void handleOnBackPressed()
            {
                backAction();
            }
        });
    }
    
    private void backAction()
    {
        // Back closes the info drawer if it is open; only when it is closed does back leave the
        // activity.
        if (isOpenDrawer())
        {
            infoNavDrawer.closeDrawer(infoNav);
        }
        else
        {
            finish();
        }
    }
}
