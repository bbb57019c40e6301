/*
 * Shows the memos loaded for the selected checklist tab in a pinned-header list. Above the list, a
 * progress bar gives the share of checked items across those memos. The selected tab is saved in
 * preferences and read again at launch. Each tab change or successful edit reloads the list, the
 * empty state and the progress together through UpdateGroupTodo. Memos are opened or created in
 * DecoAddActivity under request code 100, and an OK result makes leaving return RESULT_OK with an
 * isUpdateView extra.
 */
package com.priviria.group;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.priviria.decodiary.BaseActivity;
import com.priviria.decodiary.R;
import com.priviria.diary.DecoAddActivity;
import com.priviria.lib.errorview.ErrorView;
import com.priviria.lib.flycotablayout.CommonTabLayout;
import com.priviria.lib.flycotablayout.listener.CustomTabEntity;
import com.priviria.lib.flycotablayout.listener.OnTabSelectListener;
import com.priviria.lib.zzhorizontalprogressbar.ZzHorizontalProgressBar;
import com.priviria.sqlite.table.Memo;
import com.priviria.utils.Utils;

import java.util.ArrayList;

public class GroupTodoActivity extends BaseActivity {
    private ZzHorizontalProgressBar progressBar;
    private TextView percent;
    private PinnedHeaderGroupView groupList;
    private GroupTodoAdapter groupAdapter;
    private ErrorView groupEmpty;
    private ArrayList<Memo> groupArray = new ArrayList<>();
    CommonTabLayout tabLayout;
    private boolean isUpdateView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_todo_activity);

        findViews();
        initToolbar();
        initUI();
        backPressedCallback();
    }

    private void findViews() {
        groupList = findViewById(R.id.groupList);
        groupEmpty = findViewById(R.id.group_empty);
        progressBar = findViewById(R.id.todo_progressbar);
        percent = findViewById(R.id.todo_percent);
    }

    private void initToolbar() {
        findViewById(R.id.group_close).setOnClickListener(view -> backAction());
        findViewById(R.id.group_floating).setOnClickListener(view -> NewMemoIntent());
    }

    private void initUI() {
        // Read once, so the loaded list and the highlighted tab start on the same index.
        final int tabNo = Utils.pref.getInt("todo_tabNo", 0);

        groupList.setHasFixedSize(true);
        groupList.setLayoutManager(new LinearLayoutManager(this));
        groupArray = setGroupArray(tabNo);
        groupAdapter = new GroupTodoAdapter(this, groupArray);
        groupList.setAdapter(groupAdapter);
        emptyGroup();

        tabLayout = findViewById(R.id.todo_tab);
        // The order of these titles fixes which index each tab passes to getAllMemoTodo.
        String[] title = {getString(R.string.time_23), getString(R.string.time_24), getString(R.string.time_25), getString(R.string.ss_004)};
        ArrayList<CustomTabEntity> tabEntities = new ArrayList<>();

        for (int i = 0; i < title.length; i++) {
            // No icons are given; both ids are 0.
            tabEntities.add(new TabEntity(title[i], 0, 0));
        }

        tabLayout.setTabData(tabEntities);
        tabLayout.setCurrentTab(tabNo);
        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // Saved before reloading, so the next launch reopens this tab.
                Utils.savePrefs("todo_tabNo", position);
                UpdateGroupTodo(position);
            }

            @Override
            public void onTabReselect(int position) {

            }
        });

        setDashboard(groupArray);
    }

    private void emptyGroup() {
        boolean arrayIsEmpty = groupArray.isEmpty();
        groupEmpty.setVisibility((arrayIsEmpty) ? View.VISIBLE : View.GONE);
        groupList.setVisibility((!arrayIsEmpty) ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the timeline's space in the layout while the list is
        // empty.
        findViewById(R.id.timeline0).setVisibility((arrayIsEmpty) ? View.INVISIBLE : View.VISIBLE);
    }

    private ArrayList<Memo> setGroupArray(int tabNo) {
        return Utils.db.getAllMemoTodo(tabNo, 0);
    }

    public void UpdateGroupTodo(int tabNo) {
        // The field is replaced before the adapter gets the list, so emptyGroup and setDashboard
        // read the same list.
        groupArray = setGroupArray(tabNo);
        groupAdapter.swapData(groupArray);
        Utils.playLayoutAnimation(this, groupList, 1);
        emptyGroup();
        setDashboard(groupArray);
    }

    public void GroupTodoItemClick(ArrayList<Memo> mMemoArray, int position) {
        // The list is handed over through a static field rather than the intent, and the position
        // indexes into it.
        Utils.mMemoArray = mMemoArray;

        Intent intent = new Intent(this, DecoAddActivity.class);
        intent.putExtra("memo_mode", 1);
        intent.putExtra("position", position);
        Utils.callActivityForResult(this, intent, 100);
    }

    private void NewMemoIntent() {
        Intent intent = new Intent(this, DecoAddActivity.class);
        intent.putExtra("memo_mode", 0);
        Utils.callActivityForResult(this, intent, 100);
    }

    private void setDashboard(ArrayList<Memo> items) {
        int[] progress = checkListProgress(items);
        int successCount = progress[0];
        // Example: 2 success marks and 1 other give 2 / 3 * 100 = 66.67, which the int cast
        // truncates to 66%. With no checklist marks the total is 0 and the bar goes to 0%.
        int totalCount = progress[0] + progress[1];
        int fillPercent = 0;

        if (totalCount != 0) {
            fillPercent = (int) (((double) successCount / totalCount) * 100.0);
        }

        // Animates the bar's progress property to the new value over 250 ms at constant speed.
        ObjectAnimator progressAnim = ObjectAnimator.ofInt(progressBar, "progress", fillPercent);
        progressAnim.setDuration(250);
        progressAnim.setInterpolator(new LinearInterpolator());
        progressAnim.start();

        percent.setText(fillPercent + "%");
    }

    public int[] checkListProgress(ArrayList<Memo> items) {
        int[] arr = new int[2];
        int succCount = 0;
        int failCount = 0;

        for (Memo item : items) {
            String html = item.getHtml();
            // Each memo's HTML is cut at the segment separator, and only segments that begin with
            // the checklist marker are counted.
            String[] split = html.split("〔∵〕");

            for (String string : split) {
                if (string.startsWith("〔che〕")) {
                    for (int index = -1; ; ) {
                        // Restarting indexOf one past the last hit counts every occurrence of the
                        // first marker, and the loop ends when indexOf returns -1.
                        index = string.indexOf("〔v〕 ", index + 1);
                        if (index < 0) {
                            break;
                        }
                        succCount++;
                    }

                    for (int index = -1; ; ) {
                        // The same scan counts the second marker as not done.
                        index = string.indexOf("〔 〕 ", index + 1);
                        if (index < 0) {
                            break;
                        }
                        failCount++;
                    }
                }
            }
        }

        // Success count at index 0, not-done count at index 1.
        arr[0] = succCount;
        arr[1] = failCount;
        return arr;
    }

    private SpannableString progressSpannableText(int progress) {
        String per = getString(R.string.todo_033);
        String msg = progress + "% " + per;
        SpannableString sb = new SpannableString(msg);

        int startIdx = msg.indexOf(per);
        // The text after the percentage is drawn at 60% size.
        sb.setSpan(new RelativeSizeSpan(0.6f), startIdx, sb.length(), 0);

        return sb;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads the tab still on screen, so the list and progress reflect the edit.
        if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
            UpdateGroupTodo(tabLayout.getCurrentTab());
            isUpdateView = true;
        }

        // Cleared after every returned result, whatever its code.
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
        // Without a successful edit no result is set, so the caller receives RESULT_CANCELED.
        if (isUpdateView) {
            Intent intent = getIntent();
            intent.putExtra("isUpdateView", isUpdateView);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    /**
     * Holds one tab's title and icon ids for the tab layout to read.
     */
    public class TabEntity implements CustomTabEntity {
        public String title;
        public int selectedIcon;
        public int unSelectedIcon;

        public TabEntity(String title, int selectedIcon, int unSelectedIcon) {
            this.title = title;
            this.selectedIcon = selectedIcon;
            this.unSelectedIcon = unSelectedIcon;
        }

        @Override
        public String getTabTitle() {
            return title;
        }

        @Override
        public int getTabSelectedIcon() {
            return selectedIcon;
        }

        @Override
        public int getTabUnselectedIcon() {
            return unSelectedIcon;
        }
    }
}
