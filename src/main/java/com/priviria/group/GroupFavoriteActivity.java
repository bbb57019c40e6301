/*
 * Lists favourite memos under pinned month headers, reusing the folder screen's adapter, and runs
 * a selection mode over them. A click opens the whole list in DecoAddActivity at the clicked
 * position. A long click or the selection button enters selection mode, where the toolbar selects
 * all, moves the selection to a folder through SFolderDialog, or trashes or deletes it through
 * CustomDialog, depending on the note_delete preference. Each change sets isUpdateView, which
 * backAction turns into RESULT_OK so the caller refreshes. The sort button reverses the list in
 * place, and UpdateGroupFavorite applies that reversal again after each reload.
 */
package com.priviria.group;

import android.content.Intent;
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
import com.priviria.sqlite.table.Memo;
import com.priviria.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Favourite memos grouped by month, in the folder screen's layout and adapter (a null folder).
 * There is no add button, since a new memo is not a favourite.
 */
public class GroupFavoriteActivity extends BaseActivity {

    private PinnedHeaderGroupView groupList;
    /**
     * Reversed in place by the sort button and replaced by UpdateGroupFavorite; emptyGroup reads
     * it to pick the empty view.
     */
    private ArrayList<Memo> groupArray = new ArrayList<>();
    private GroupFolderAdapter groupAdapter;
    private ErrorView group_empty;

    private ImageView s_all;
    private ImageButton t_sortby;
    /**
     * Both dialogs are kept in fields because the click listeners below dismiss them and read
     * their state.
     */
    private CustomDialog mCustomDialog;
    private SFolderDialog sDialog;
    private RelativeLayout s_toolbar;
    private TextView s_title;
    /**
     * Set after a move, a delete or an edit that returned OK; read only in backAction.
     */
    private boolean isUpdateView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_folder);

        groupList = findViewById(R.id.groupList);
        group_empty = findViewById(R.id.group_empty);

        // initToolbar must run first, since initUI's reload path reads t_sortby. The toolbar
        // listeners only use groupAdapter when clicked, after initUI has created it.
        initToolbar();
        initUI();
        backPressedCallback();
    }

    private void initToolbar() {
        ImageView f_icon = findViewById(R.id.folder_icon);
        TextView f_name = findViewById(R.id.folder_name);
        ImageButton selection = findViewById(R.id.group_selection);
        t_sortby = findViewById(R.id.group_sortBy);

        f_name.setText(getString(R.string.lists_favorites));
        findViewById(R.id.folder_mark).setVisibility(View.GONE);
        // The floating add button and its background are hidden because a new memo is not a
        // favourite.
        findViewById(R.id.group_floating_bg).setVisibility(View.GONE);
        findViewById(R.id.group_floating).setVisibility(View.GONE);

        f_icon.setOnClickListener(v -> backAction());

        // -1 enters selection mode without toggling a row; setSelectedItemToggle then only
        // refreshes the count in the title.
        selection.setOnClickListener(v -> GroupFavoriteItemLongClick(-1));

        t_sortby.setOnClickListener(v -> {
            // The button's selected state records the current order, so UpdateGroupFavorite can
            // restore it after a reload.
            t_sortby.setSelected(!t_sortby.isSelected());
            Collections.reverse(groupArray);

            groupAdapter.notifyDataSectionChanged();

            Utils.playLayoutAnimation(this, groupList, 1);
        });

        // 선택 액션 바
        s_toolbar = findViewById(R.id.selection_toolbar);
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

        groupArray = Utils.db.getAllMemoFavorite();

        groupAdapter = new GroupFolderAdapter(this, Glide.with(this), groupArray, null);
        groupList.setPinnedHeaderInterface(groupAdapter);
        groupList.setAdapter(groupAdapter);

        Utils.playLayoutAnimation(this, groupList, 1);

        emptyGroup();
    }

    private void emptyGroup() {
        boolean isEmpty = groupArray.isEmpty();

        group_empty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        groupList.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    public void UpdateGroupFavorite() {
        groupArray = Utils.db.getAllMemoFavorite();

        // A reload comes back in database order, so the reversal is applied again to keep the
        // order the user chose.
        if (t_sortby.isSelected())
            Collections.reverse(groupArray);

        groupAdapter.swapData(groupArray);

        emptyGroup();
    }

    public void GroupFavoriteItemClick(ArrayList<Memo> groupArray, int position) {
        if (!groupAdapter.isSelection()) {
            // DecoAddActivity reads the list through Utils.mMemoArray and starts at position, so
            // it can page through every favourite.
            Utils.mMemoArray = groupArray;
            Intent intent = new Intent(this, DecoAddActivity.class);

            intent.putExtra("memo_mode", 1);
            intent.putExtra("position", position);

            Utils.callActivityForResult(this, intent, 100);
        } else {
            setSelectedItemToggle(position);
        }
    }

    public void GroupFavoriteItemLongClick(int position) {
        // With no rows, neither a long click nor the selection button enters selection mode.
        if (groupAdapter.getItemCount() == 0)
            return;

        // The toolbar fades in only when selection mode starts, not on later toggles.
        if (!groupAdapter.isSelection()) {
            Utils.fadeInAnimation(s_toolbar, 400L);
            groupAdapter.setSelection(true);
        }
        setSelectedItemToggle(position);
    }

    private void setSelectedItemToggle(int position) {
        if (position == -1) {
            s_title.setText(String.format(getString(R.string.todo_043), groupAdapter.getSelectedCount()));
            return;
        }

        groupAdapter.toggleSelection(position);

        int selectedCount = groupAdapter.getSelectedCount();

        if (selectedCount > 0) {
            s_title.setText(String.format(getString(R.string.todo_043), selectedCount));
        } else {
            // Deselecting the last selected row leaves selection mode.
            unSelection();
        }

        // The select-all icon lights only when every row is selected, e.g. 3 of 3, but not 2 of 3.
        s_all.setSelected(groupAdapter.getItemCount() == selectedCount);
    }

    private void unSelection() {
        Utils.fadeOutAnimation(s_toolbar, 400L);
        groupAdapter.unSelectionItemChanged();
    }

    public void selectedItemClick(View view) {
        // A false from Utils.clickInterval drops the click, so a quick double tap can't open two
        // dialogs.
        if (!Utils.clickInterval()) {
            return;
        }

        switch (view.getId()) {
            case R.id.selection_01: // 전체선택
                // Select-all acts as a toggle: with every row selected it clears the selection and
                // leaves selection mode, otherwise it selects all.
                if (groupAdapter.getItemCount() == groupAdapter.getSelectedCount()) {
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
                    // Dismissing the folder dialog, after a move or a cancel, ends selection mode.
                    sDialog.setOnDismissListener(dialog -> unSelection());
                    sDialog.show();
                }
                break;
            case R.id.selection_03: // 삭제
                int checkedCount = groupAdapter.getSelectedCount();
                if (checkedCount > 0) {
                    // With note_delete on, memos are deleted for good after a warning; otherwise
                    // they only go to the trash, and the message shows the count.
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

    private ArrayList<Memo> selectedMemos() {
        ArrayList<Memo> memos = new ArrayList<>();
        SparseBooleanArray checkedItems = groupAdapter.getSelectedIds();

        // The keys are adapter positions. Entries toggled back off stay in the array as false and
        // are skipped here.
        for (int i = checkedItems.size() - 1; i >= 0; i--) {
            if (checkedItems.valueAt(i)) {
                memos.add(groupAdapter.getItem(checkedItems.keyAt(i)));
            }
        }
        return memos;
    }

    private View.OnClickListener dismissSClickListener = v -> sDialog.dismiss();

    private View.OnClickListener SelectedFolderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // -1 means no folder was picked; the toast is shown and the dialog stays open.
            if (sDialog.getSFolderPosition() == -1) {
                Utils.showToast(GroupFavoriteActivity.this, getString(R.string.memo_077));
                return;
            }

            // The memos stay favourites, so they stay in this list.
            int checkedCount = groupAdapter.getSelectedCount();
            for (Memo memo : selectedMemos()) {
                Utils.db.updateMemoFolder(memo.getId(), sDialog.getSFolderId());
            }

            sDialog.dismiss();

            Utils.showToast(GroupFavoriteActivity.this,
                    String.format(getString(R.string.memo_078), checkedCount));
            // The list needs no reload here, but the caller's folder lists are stale, so it must
            // refresh.
            isUpdateView = true;
        }
    };

    private View.OnClickListener dismissClickListener = v -> mCustomDialog.dismiss();

    private View.OnClickListener SelectedDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean isDelete = Utils.pref.getBoolean("note_delete", false);
            // Read before the rows are removed and before the dismiss listener ends selection
            // mode, so the toast shows the number acted on.
            int checkedCount = groupAdapter.getSelectedCount();

            for (Memo memo : selectedMemos()) {
                if (isDelete) {
                    Utils.deleteMemoFiles(memo); // 파일 먼저 삭제
                    Utils.db.deleteMemo(memo);
                } else {
                    memo.setTrashed(1);
                    Utils.db.updateMemo(memo);
                }
            }

            // The rows are removed from the adapter without reloading from the database;
            // emptyGroup then reads groupArray to show the empty view if needed.
            groupAdapter.selectedItemRemoved();
            emptyGroup();

            mCustomDialog.dismiss();

            if (isDelete) {
                Utils.showToast(GroupFavoriteActivity.this, String.format(Locale.US, getString(R.string.todo_046), checkedCount));
            } else {
                Utils.showToast(GroupFavoriteActivity.this, String.format(Locale.US, getString(R.string.memo_080), checkedCount));
            }

            isUpdateView = true;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

        // Only an OK result with data reloads from the database, since the editor may have
        // unmarked, edited or trashed any memo in the list.
        if (requestCode == 100 && resultCode == RESULT_OK && result != null) {
            UpdateGroupFavorite();
            isUpdateView = true;
        }
        // Reset after every result, whatever the request code or outcome.
        Utils.lockState2 = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        Utils.onResumeLockState(this);
    }

    private void backPressedCallback() {
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                backAction();
            }
        });
    }

    private void backAction() {
        // In selection mode, back only leaves that mode; a second back closes the screen.
        if (groupAdapter.isSelection()) {
            unSelection();
        } else {
            if (isUpdateView)
                setResult(RESULT_OK, getIntent());
            finish();
        }
    }
}
