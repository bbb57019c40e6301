/*
 * Shows the memos of one folder, chosen by the id in the launching intent, in a pinned-header
 * list, and lets the user add, open, reverse, select, move or delete them. onCreate runs its setup
 * steps in a fixed order because the toolbar reads the views found first and the folder loaded
 * from the intent. Selection state lives in GroupFolderAdapter, while the activity swaps the
 * floating add button for a selection toolbar and keeps the selected-count title in step. Moves
 * and deletions write through Utils.db, drop rows from the adapter and set isUpdateView, so
 * leaving the screen returns RESULT_OK to the caller.
 */
package com.priviria.group;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bumptech.glide.Glide;
import com.priviria.decodiary.BaseActivity;
import com.priviria.decodiary.R;
import com.priviria.dialog.CustomDialog;
import com.priviria.dialog.sfolderdialog.SFolderDialog;
import com.priviria.diary.DecoAddActivity;
import com.priviria.lib.errorview.ErrorView;
import com.priviria.sqlite.table.Folder;
import com.priviria.sqlite.table.Memo;
import com.priviria.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class GroupFolderActivity extends BaseActivity {

    private PinnedHeaderGroupView groupList;
    /**
     * Backing list for the adapter; the sort button reverses it in place, and UpdateGroupFolder
     * replaces it with a fresh database load.
     */
    private ArrayList<Memo> groupArray = new ArrayList<>();
    private GroupFolderAdapter groupAdapter;
    private ErrorView group_empty;

    private ImageView floating_bg, floating;
    private ImageView s_all;
    private ImageButton t_sortby;
    private CustomDialog mCustomDialog;
    private SFolderDialog sDialog;
    private RelativeLayout s_toolbar;
    private TextView s_title;
    /**
     * Set after any move, delete or successful editor result, and read only in backAction to
     * decide whether the caller gets RESULT_OK.
     */
    private boolean isUpdateView;

    private Folder mFolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_folder);

        // findViews and receivedIntent must come before initToolbar, which tints floating_bg and
        // reads mFolder for the icon color, name and default-folder mark.
        findViews();
        receivedIntent();
        initToolbar();
        initUI();
        backPressedCallback();
    }

    private void findViews() {
        groupList = findViewById(R.id.groupList);
        group_empty = findViewById(R.id.group_empty);
        floating_bg = findViewById(R.id.group_floating_bg);
        floating = findViewById(R.id.group_floating);
    }

    private void receivedIntent() {
        Intent intent = getIntent();
        // A missing extra gives folder id 0, which is passed to the database lookup unchanged.
        int folderId = intent.getIntExtra("folder_id", 0);
        mFolder = Utils.db.getFolder(folderId);
    }

    private void initToolbar() {
        ImageView f_icon = findViewById(R.id.folder_icon);
        ImageView f_mark = findViewById(R.id.folder_mark);
        TextView f_name = findViewById(R.id.folder_name);
        ImageButton selection = findViewById(R.id.group_selection);
        t_sortby = findViewById(R.id.group_sortBy);

        // Color.parseColor throws IllegalArgumentException if the stored folder color is not a
        // parseable color string.
        f_icon.setColorFilter(Color.parseColor(mFolder.getColor()), PorterDuff.Mode.SRC_IN);
        f_name.setText(mFolder.getName());

        // The mark shows only when this folder's id equals the stored default note folder id,
        // which falls back to 1 when the preference is unset; for example, folder 1 shows the mark
        // on a fresh install.
        long defaultMemoFolder = Utils.pref.getInt("note_folderId", 1);
        f_mark.setVisibility(mFolder.getId() == defaultMemoFolder ? View.VISIBLE : View.GONE);

        f_icon.setOnClickListener(v -> backAction());

        // Passing -1 enters selection mode without toggling any row; setSelectedItemToggle treats
        // -1 as a title refresh only.
        selection.setOnClickListener(v -> GroupFolderItemLongClick(-1));

        t_sortby.setOnClickListener(v -> {
            // The button's selected state records whether the list is currently reversed, and
            // UpdateGroupFolder reads it to reapply the reversal after reloading.
            t_sortby.setSelected(!t_sortby.isSelected());
            Collections.reverse(groupArray);

            groupAdapter.notifyDataSectionChanged();

            Utils.playLayoutAnimation(this, groupList, 1);
        });

        // 플로팅 버튼
        floating_bg.setColorFilter(Color.parseColor(mFolder.getColor()), PorterDuff.Mode.SRC_IN);
        floating.setOnClickListener(v -> {
            Intent intent = new Intent(this, DecoAddActivity.class);

            // Mode 0 with memo_folder opens the editor for a new memo in this folder; request code
            // 100 lets onActivityResult reload the list when it returns OK.
            intent.putExtra("memo_mode", 0);
            intent.putExtra("memo_folder", mFolder.getId());

            Utils.callActivityForResult(this, intent, 100);
        });

        // 선택 액션 바
        s_toolbar = this.findViewById(R.id.selection_toolbar);
        s_title = findViewById(R.id.selection_title);
        s_all = findViewById(R.id.selection_01);
        ImageView s_folder = findViewById(R.id.selection_02);
        ImageView s_delete = findViewById(R.id.selection_03);

        s_all.setImageResource(R.drawable.ic_selection_all_s);
        s_folder.setImageResource(R.drawable.ic_selection_folder);
        s_delete.setImageResource(R.drawable.ic_action_delete_a);
    }

    private void initUI() {
        groupList.setHasFixedSize(true);
        groupList.setLayoutManager(new LinearLayoutManager(this));

        groupArray = Utils.db.getAllMemoListByFolder(mFolder.getId(), 0, 0);

        groupAdapter = new GroupFolderAdapter(this, Glide.with(this), groupArray, mFolder);
        // The adapter serves both as the list's row source and as its pinned-header provider.
        groupList.setPinnedHeaderInterface(groupAdapter);
        groupList.setAdapter(groupAdapter);

        Utils.playLayoutAnimation(this, groupList, 1);

        emptyGroup();
    }

    // 데이터 비움 처리
    private void emptyGroup() {
        boolean isEmpty = groupArray.isEmpty();

        group_empty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        groupList.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    // 그룹 뷰 업데이트
    public void UpdateGroupFolder() {
        // The reload comes back in database order, so the reversal below restores the user's
        // chosen direction; for example, with the toggle on, a reloaded list A, B, C shows as C,
        // B, A.
        groupArray = Utils.db.getAllMemoListByFolder(mFolder.getId(), 0, 0);

        if (t_sortby.isSelected())
            Collections.reverse(groupArray);

        groupAdapter.swapData(groupArray);

        emptyGroup();
    }

    // 아이템 클릭
    public void GroupFolderItemClick(ArrayList<Memo> groupArray, int position) {
        if (!groupAdapter.isSelection()) {
            // The whole current list is handed over through Utils.mMemoArray, and mode 1 with
            // position tells the editor which memo in it to open.
            Utils.mMemoArray = groupArray;
            Intent intent = new Intent(this, DecoAddActivity.class);

            intent.putExtra("memo_mode", 1);
            intent.putExtra("position", position);

            Utils.callActivityForResult(this, intent, 100);
        } else {
            setSelectedItemToggle(position);
        }
    }

    // 아이템 롱클릭
    public void GroupFolderItemLongClick(int position) {
        // Both long clicks and the selection button pass through here, so selection mode never
        // opens on an empty list.
        if (groupAdapter.getItemCount() == 0)
            return;

        if (!groupAdapter.isSelection()) {
            setSelection();
            setSelectedItemToggle(position);
        } else {
            setSelectedItemToggle(position);
        }
    }

    // 선택된 아이템 처리
    private void setSelectedItemToggle(int position) {
        // With -1 the title just shows the current selected count and the select-all state is left
        // untouched.
        if (position == -1) {
            s_title.setText(String.format(getString(R.string.todo_043), groupAdapter.getSelectedCount()));
            return;
        }

        groupAdapter.toggleSelection(position);

        int selectedCount = groupAdapter.getSelectedCount();
        int memoCount = groupAdapter.getItemCount();

        // Deselecting the last selected row leaves selection mode entirely; for example, with one
        // row selected, tapping it drops the count to 0 and calls unSelection.
        if (selectedCount > 0) {
            s_title.setText(String.format(getString(R.string.todo_043), selectedCount));
        } else {
            unSelection();
        }

        // 전체 선택 체크
        s_all.setSelected(memoCount == selectedCount);
    }

    // 선택 모드
    private void setSelection() {
        // Swaps the floating button background for the selection toolbar; unSelectionToolbar calls
        // the same helpers with the views in reverse order.
        Utils.crossFadeAnimation(s_toolbar, floating_bg, 400L);
        Utils.fadeOutAnimation(floating, 400L);

        groupAdapter.setSelection(true);
    }

    // 선택 모드 해제
    private void unSelection() {
        unSelectionToolbar();
        groupAdapter.unSelectionItemChanged();
    }

    // 선택 액션 바 toolbar
    private void unSelectionToolbar() {
        Utils.crossFadeAnimation(floating_bg, s_toolbar, 400L);
        Utils.fadeInAnimation(floating, 400L);
    }

    public void selectedItemClick(View view) {
        // Taps that arrive inside Utils.clickInterval's guard window are dropped, so a double tap
        // cannot open two dialogs.
        if (!Utils.clickInterval()) {
            return;
        }

        int id = view.getId();

        switch (id) {
            case R.id.selection_01: // 전체선택
                int selectedCount = groupAdapter.getSelectedCount();
                // Works as a toggle: if every row is already selected, the tap clears the
                // selection and leaves selection mode; otherwise it selects all rows and updates
                // the count.
                if (groupAdapter.getItemCount() == selectedCount) {
                    view.setSelected(false);
                    unSelection();
                } else {
                    view.setSelected(true);
                    groupAdapter.allSelection(true);
                    s_title.setText(String.format(getString(R.string.todo_043),
                            groupAdapter.getSelectedCount()));
                }
                break;
            case R.id.selection_02: // 폴더 이동
                if (groupAdapter.getSelectedCount() > 0) {
                    sDialog = new SFolderDialog(this, dismissSClickListener, SelectedFolderClickListener);

                    // However the folder dialog closes, including after a successful move,
                    // selection mode ends with it.
                    sDialog.setOnDismissListener(dialog -> unSelection());
                    sDialog.show();

                    sDialog.setSFolderPosition(mFolder.getPosition());
                }
                break;
            case R.id.selection_03: // 삭제
                int checkedCount = groupAdapter.getSelectedCount();
                if (checkedCount > 0) {
                    // The note_delete preference decides between permanent deletion and moving to
                    // trash, which changes the dialog text here; the same flag is read again when
                    // the delete is confirmed.
                    boolean isDelete = Utils.pref.getBoolean("note_delete", false);

                    if (isDelete) {
                        mCustomDialog = new CustomDialog(this, getString(R.string.memo_021),
                                getString(R.string.memo_029),
                                getString(R.string.dialog_05), getString(R.string.dialog_01),
                                SelectedDeleteClickListener, dismissClickListener);
                    } else {
                        mCustomDialog = new CustomDialog(this, getString(R.string.memo_018),
                                String.format(Locale.US, getString(R.string.memo_079), checkedCount),
                                getString(R.string.memo_025), getString(R.string.dialog_01),
                                SelectedDeleteClickListener, dismissClickListener);
                    }

                    mCustomDialog.setOnDismissListener(dialog -> unSelection());
                    mCustomDialog.show();
                }
                break;
            case R.id.selection_close: // 닫기
                unSelection();
                break;
        }
    }

    private View.OnClickListener dismissSClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sDialog.dismiss();
        }
    };

    private View.OnClickListener SelectedFolderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A position of -1 means no target folder was picked, so only a toast is shown;
            // picking the current folder simply closes the dialog.
            int sPosition = sDialog.getSFolderPosition();

            if (sPosition == -1) {
                Utils.showToast(GroupFolderActivity.this, getString(R.string.memo_077));
            } else if (mFolder.getId() == sDialog.getSFolderId()) {
                sDialog.dismiss();
            } else {
                ArrayList<Memo> selectedMemos = new ArrayList<>();

                int checkedCount = groupAdapter.getSelectedCount();
                SparseBooleanArray checkedItems = groupAdapter.getSelectedIds();

                // Walks the selection from the highest position down, collecting only entries
                // still marked true, before anything is changed, so each key still matches an
                // adapter row.
                for (int i = checkedItems.size() - 1; i >= 0; i--) {
                    if (checkedItems.valueAt(i)) {
                        selectedMemos.add(groupAdapter.getItem(checkedItems.keyAt(i)));
                    }
                }

                for (Memo memo : selectedMemos) {
                    // Each memo is reassigned in the database one by one; the adapter is updated
                    // only after all writes are done.
                    Utils.db.updateMemoFolder(memo.getId(), sDialog.getSFolderId());
                }

                // Removing the selected rows changes the adapter's count, which is why
                // checkedCount was read beforehand for the toast below.
                groupAdapter.selectedItemRemoved();
                emptyGroup();

                sDialog.dismiss();

                Utils.showToast(GroupFolderActivity.this,
                        String.format(getString(R.string.memo_078), checkedCount));
                // Moved memos no longer belong to this folder, so the caller is told to refresh
                // when this screen closes.
                isUpdateView = true;
            }
        }
    };

    private View.OnClickListener dismissClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mCustomDialog.dismiss();
        }
    };

    private View.OnClickListener SelectedDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Read again at confirm time rather than reusing the dialog's choice, so both paths
            // depend on the same stored flag.
            boolean isDelete = Utils.pref.getBoolean("note_delete", false);

            ArrayList<Memo> selectedMemos = new ArrayList<>();

            int checkedCount = groupAdapter.getSelectedCount();
            SparseBooleanArray checkedItems = groupAdapter.getSelectedIds();

            // Collects the selected memos by position before any deletion, for the same reason as
            // in the move listener.
            for (int i = checkedItems.size() - 1; i >= 0; i--) {
                if (checkedItems.valueAt(i)) {
                    selectedMemos.add(groupAdapter.getItem(checkedItems.keyAt(i)));
                }
            }

            for (Memo memo : selectedMemos) {
                if (isDelete) {
                    Utils.deleteMemoFiles(memo); // 파일 먼저 삭제
                    Utils.db.deleteMemo(memo);
                } else {
                    // Trashing keeps the memo row and only sets its trashed flag to 1 before
                    // saving it.
                    memo.setTrashed(1);
                    Utils.db.updateMemo(memo);
                }
            }

            groupAdapter.selectedItemRemoved();
            emptyGroup();

            mCustomDialog.dismiss();

            // The toast wording follows the same flag, and checkedCount still holds the count from
            // before the rows were removed.
            if (isDelete) {
                Utils.showToast(GroupFolderActivity.this, String.format(Locale.US, getString(R.string.todo_046), checkedCount));
            } else {
                Utils.showToast(GroupFolderActivity.this, String.format(Locale.US, getString(R.string.memo_080), checkedCount));
            }

            isUpdateView = true;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

        // Only an OK result from request 100 with non-null data reloads the list; a cancelled
        // editor leaves the list and isUpdateView as they were.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            if (result != null) {
                UpdateGroupFolder();
                isUpdateView = true;
            }
        }
        // Utils.lockState2 is cleared after every returned result, whatever its request or result
        // code.
        Utils.lockState2 = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        Utils.onResumeLockState(this);
    }

    // 백프레스 리스너
    private void backPressedCallback() {
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                backAction();
            }
        });
    }

    private void backAction() {
        // Back first leaves selection mode, and only a second back finishes, returning RESULT_OK
        // with the launching intent if anything was changed.
        if (groupAdapter.isSelection()) {
            unSelection();
        } else {
            if (isUpdateView)
                setResult(RESULT_OK, getIntent());
            finish();
        }
    }
}
