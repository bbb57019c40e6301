/*
 * Lists folders in a RecyclerView and records the user's choice in one of two modes, fixed by the
 * constructor used. Single mode keeps one chosen row index in sPosition. Multiple mode keeps
 * checked row indexes in selectedItemIds, seeded from folder IDs. Row click listeners update that
 * state and trigger a rebind, and onBindViewHolder reads the same state to mark the radio image
 * and the row.
 */
package com.priviria.dialog.sfolderdialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.priviria.decodiary.R;
import com.priviria.sqlite.table.Folder;

import java.util.ArrayList;

public class SFolderAdapter extends RecyclerView.Adapter  {


    private boolean isMultiple ;
    private ArrayList<Folder> items;
    private Context c;

    /**
     * Index into items of the single-mode choice; -1 means none, and getFolderId then returns -1.
     */
    private int sPosition = -1;
    /**
     * Multiple-mode choices keyed by row position, not folder ID; only true entries are kept, so
     * its size is the checked count.
     */
    private SparseBooleanArray selectedItemIds = new SparseBooleanArray();

    public SFolderAdapter(Context c, ArrayList<Folder> items) {
        this.isMultiple = false;
        this.c = c;
        this.items = items;
    }

    /*** for Multiple Selection ***/
    public SFolderAdapter(Context c, ArrayList<Folder> items, ArrayList<Integer> folderIDlist) {
        // items must be assigned before initSelectedItemIds, which walks it to turn folder IDs
        // into positions.
        this.isMultiple = true;
        this.c = c;
        this.items = items;
        initSelectedItemIds(folderIDlist);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_sfolder_item, null);
        return new SFolderHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder h, final int position) {

        final SFolderHolder holder = (SFolderHolder) h;
        Folder entry = items.get(position);

        holder.s_name.setText(entry.getName());
        holder.s_image.setColorFilter(Color.parseColor(entry.getColor()), PorterDuff.Mode.SRC_IN);
        // The mark shows only on the folder whose ID is 1.
        holder.s_mark.setVisibility(entry.getId() == 1 ? View.VISIBLE : View.GONE);

        // 라디오버튼 & 항목 선택 표시
        if(isMultiple){
            // A position missing from the array reads as false, so that row shows unselected.
            boolean isCheckItem = getSelectedIds().get(position);
            holder.s_radio.setSelected(isCheckItem);
            holder.itemView.setSelected(isCheckItem);
        }
        else{
            holder.s_radio.setSelected(position == sPosition);
            holder.itemView.setSelected(position == sPosition);
        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private class SFolderHolder extends RecyclerView.ViewHolder {

        ImageView s_image;
        ImageView s_mark;
        TextView s_name;
        ImageView s_radio;

        private SFolderHolder(View view) {
            super(view);

            s_image = view.findViewById(R.id.s_folder_image);
            s_mark = view.findViewById(R.id.s_folder_mark);
            s_name = view.findViewById(R.id.s_folder_name);
            s_radio = view.findViewById(R.id.s_folder_radio);

            itemView.setOnClickListener((View v) -> {
                // The position is read when the click happens, not when the row was bound, so it
                // matches the row's current place.
                if(isMultiple) toggleSelection(getAbsoluteAdapterPosition());
                else{

                    sPosition = getAbsoluteAdapterPosition();
                    // Every row is rebound so the previously chosen row also loses its selected
                    // look.
                    notifyDataSetChanged();
                }

            });
        }
    }

    public Folder getItem(int position) {
        return items.get(position);
    }

    public int getPosition() {
        return sPosition;
    }

    public void setPosition(int position) {
        sPosition = position;
    }

    public long getFolderId() {
        // Guards against indexing with -1; sPosition 2 returns the ID of the third folder.
        return (sPosition != -1) ? items.get(sPosition).getId() : -1;
    }

    /*** for Multiple Selection ***/

    public void toggleSelection(int position){
        selectView(position, !selectedItemIds.get(position));
    }

    // Remove selection after unchecked
    public void selectView(int position, boolean value){
        // Unchecking deletes the key instead of storing false, keeping getSelectedCount equal to
        // the checked rows; only this row is then rebound.
        if(value) selectedItemIds.put(position, value);
        else      selectedItemIds.delete(position);

        notifyItemChanged(position);
    }

    // Get Selection length
    public int getSelectedCount() {
        return selectedItemIds.size();
    }

    // Get selected ids (position) sparsebooleanarray
    public SparseBooleanArray getSelectedIds() {
        return selectedItemIds;
    }

    // Initialize selected items(folder) and set checkMark to true
    // - create selectedItemIds(position, true)
    public void initSelectedItemIds(ArrayList<Integer> folderIDlist) {
    	
        // Every folder is compared with every requested ID; IDs [3, 7] with folder ID 7 at
        // position 0 and ID 3 at position 2 store true at positions 0 and 2. IDs matching no
        // folder are ignored.
        for (int i = 0; i < items.size(); i++) {
            for (int j = 0; j < folderIDlist.size(); j++) {
                if (items.get(i).getId() == folderIDlist.get(j)){
                    selectedItemIds.put(i, true);
                }
            }
        }
    }
}
