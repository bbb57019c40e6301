/*
 * Shows a themed dialog with a title, two text buttons and a folder list, and hands the user's
 * folder choice back to the caller. Constructors only store the texts, listeners and, for multiple
 * selection, the preselected folder IDs. onCreate then inflates the layout, finds the views, loads
 * all folders from the database into an SFolderAdapter and applies the stored texts and listeners.
 * The public accessors delegate to that adapter, which exists only once onCreate has run, so they
 * must be called after the dialog has been created, for example from the button listeners.
 */
package com.priviria.dialog.sfolderdialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.priviria.decodiary.R;
import com.priviria.sqlite.table.Folder;
import com.priviria.utils.Utils;

import java.util.ArrayList;

public class SFolderDialog extends Dialog {

    private Context c;

    private TextView mTitleView;
    private TextView mLeftButton;
    private TextView mRightButton;

    private RecyclerView sList;
    private SFolderAdapter sAdapter;

    private String mTitle;
    private String mLeftButtonText;
    private String mRightButtonText;

    private View.OnClickListener mLeftClickListener;
    private View.OnClickListener mRightClickListener;

    /*** multiple folder selection ***/
    private boolean isMultiple = false;
    /**
     * Folder IDs to show as checked; used only when isMultiple is true.
     */
    private ArrayList<Integer> multipleFolderIDs = new ArrayList<>();

    private ArrayList<Folder> sArray = new ArrayList<>();

    /**
     * No title or button texts are stored, so the null checks below keep the layout's own texts.
     */
    public SFolderDialog(Context c, View.OnClickListener leftListener, View.OnClickListener rightListener) {

        super(c, R.style.Dialog);
        this.c = c;
        mLeftClickListener = leftListener;
        mRightClickListener = rightListener;
    }

    public SFolderDialog(Context context, String title, String leftButton, String rightButton,
                         View.OnClickListener leftListener, View.OnClickListener rightListener) {

        super(context, R.style.Dialog);
        this.c = context;
        mTitle = title;
        mLeftButtonText = leftButton;
        mRightButtonText = rightButton;
        mLeftClickListener = leftListener;
        mRightClickListener = rightListener;
    }

    public SFolderDialog(Context context, String title, String leftButton, String rightButton,
                         View.OnClickListener leftListener, View.OnClickListener rightListener, ArrayList<Integer> multipleFolderIDs) {

        super(context, R.style.Dialog);
        this.c = context;
        mTitle = title;
        mLeftButtonText = leftButton;
        mRightButtonText = rightButton;
        mLeftClickListener = leftListener;
        mRightClickListener = rightListener;
        // Supplying this list is what switches the dialog into multiple-selection mode.
        this.multipleFolderIDs = multipleFolderIDs;
        this.isMultiple = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Content must be set first, because setLayout and setRecycler look up their views in it.
        setContentView(R.layout.dialog_sfolder);

        setLayout();
        setRecycler();

        setTitle(mTitle);
        setLeftButtonText(mLeftButtonText);
        setRightButtonText(mRightButtonText);
        // Listeners are attached here rather than in a constructor because the button views exist
        // only after setLayout.
        setClickListener(mLeftClickListener, mRightClickListener);

    }

    private void setLayout() {

        mTitleView = findViewById(R.id.dialog_title);
        mLeftButton = findViewById(R.id.negative);
        mRightButton = findViewById(R.id.positive);

    }

    private void setRecycler() {

        // Save folders to ArrayList<Folder> with ID and position
        sList = findViewById(R.id.dialog_list);
        sList.setHasFixedSize(true);
        sList.setLayoutManager(new LinearLayoutManager(c));

        // The order of this list fixes which folder each position returned by the selection
        // accessors refers to.
        sArray = Utils.db.getAllFolderPos();


        if(isMultiple) sAdapter = new SFolderAdapter(c, sArray, multipleFolderIDs);
        else           sAdapter = new SFolderAdapter(c, sArray);

        // The single-mode choice starts empty, so getSFolderId returns -1 until a row is tapped.
        sAdapter.setPosition(-1);
        sList.setAdapter(sAdapter);


    }

    public void setTitle(String title) {
        // A null title leaves the layout's default text.
        if (title != null) {
            mTitleView.setText(title);
        }
    }

    private void setLeftButtonText(String text) {
        if (text == null) {
        } else {
            mLeftButton.setText(text);
        }
    }

    private void setRightButtonText(String text) {
        if (text == null) {
        } else {
            mRightButton.setText(text);
        }
    }

    private void setClickListener(View.OnClickListener leftListener, View.OnClickListener rightListener) {
        mLeftButton.setOnClickListener(leftListener);
        mRightButton.setOnClickListener(rightListener);
    }

    // get sPosition of ArrayList<folder>
    public int getSFolderPosition() {
        return sAdapter.getPosition();
    }

    public void setSFolderPosition(int pos){
        // Only the index changes; no rebind is requested here, so the highlight appears at the
        // next bind.
        sAdapter.setPosition(pos);
    }

    public long getSFolderId(){
        return sAdapter.getFolderId();
    }

    /*** for Multiple Selection ***/

    // Get dialog selected count
    public int getSelectedCount() {
        // Counts checked rows in multiple mode; stays 0 in single mode because nothing fills the
        // array there.
        return sAdapter.getSelectedCount();
    }

    // Get dialog selected ids
    public SparseBooleanArray getSelectedIds() {
        return sAdapter.getSelectedIds();
    }

    // Get dialog selected folderid
    public int getSelectedFolderID(int position) {
        // Turns a position key from getSelectedIds into that folder's ID; callers loop over the
        // array's keys and pass each one here.
        return sAdapter.getItem(position).getId();
    }

}
