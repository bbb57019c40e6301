package com.priviria.group2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.priviria.decodiary.BaseActivity;
import com.priviria.decodiary.R;
import com.priviria.diary.DecoTrashActivity;
import com.priviria.lib.errorview.ErrorView;
import com.priviria.sqlite.table.Memo;
import com.priviria.utils.Utils;

import java.util.ArrayList;

/**
 * Trashed memos, newest first, in the search rows. A memo opens in DecoTrashActivity, which
 * restores it or deletes it for good.
 */
public class TrashActivity extends BaseActivity {
    private RecyclerView trashList;
    private ErrorView trashEmpty;
    private SearchAdapter trashAdapter;
    private ArrayList<Memo> trashArray = new ArrayList<>();
    /**
     * isUpdateTrash: the trash changed. isUpdateView: a memo came back to the live memos, so the
     * caller's lists must be rebuilt, not only the backup time saved.
     */
    private boolean isUpdateTrash, isUpdateView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trash_list);

        trashList = findViewById(R.id.trashList);
        trashEmpty = findViewById(R.id.trash_empty);
        findViewById(R.id.trash_close).setOnClickListener(v -> backAction());

        trashList.setHasFixedSize(true);
        trashList.setLayoutManager(new LinearLayoutManager(this));

        trashArray = Utils.db.getAllMemoTrashed();
        trashAdapter = new SearchAdapter(this, Glide.with(this), trashArray);
        trashList.setAdapter(trashAdapter);

        Utils.playLayoutAnimation(this, trashList, 1);
        emptyTrash();

        backPressedCallback();
    }

    private void emptyTrash() {
        boolean isArrayEmpty = trashArray.isEmpty();
        trashEmpty.setVisibility(isArrayEmpty ? View.VISIBLE : View.GONE);
        trashList.setVisibility(isArrayEmpty ? View.GONE : View.VISIBLE);
    }

    public void UpdateTrash() {
        trashArray = Utils.db.getAllMemoTrashed();
        trashAdapter.swapData(trashArray);
        emptyTrash();
    }

    public void TrashListItemClick(ArrayList<Memo> mMemoArray, int position) {
        Utils.mMemoArray = mMemoArray;
        Intent intent = new Intent(this, DecoTrashActivity.class);
        intent.putExtra("memo_mode", 1);
        intent.putExtra("position", position);
        Utils.callActivityForResult(this, intent, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
            // The viewer pages through the whole list, so each memo of it is looked up again: a
            // live one was restored, a missing one was deleted.
            for (Memo memo : trashArray) {
                Memo m = Utils.db.getMemo(memo.getId());
                if (m != null && m.getTrashed() == 0) isUpdateView = true;
            }
            isUpdateTrash = true;
            UpdateTrash();
        }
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
        // The caller rebuilds its lists for isUpdateView, otherwise it only saves the backup time.
        if (isUpdateTrash) {
            Intent intent = getIntent();
            intent.putExtra("isUpdateView", isUpdateView);
            setResult(RESULT_OK, intent);
        }
        finish();
    }
}
