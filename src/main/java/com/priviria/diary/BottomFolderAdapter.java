/*
 * Shows folders in a RecyclerView followed by one extra add-folder row, and tracks the selected
 * folder by ID rather than by position. getItemCount reports one more than the folder count, and
 * getItemViewType gives that last position its own layout. Tapping a folder row stores its ID and
 * rebinds all rows, while tapping the add row calls PagerAddFolder on the hosting activity.
 * swapData, addItem and clearItemList change the list and notify the RecyclerView.
 */
package com.priviria.diary;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.priviria.decodiary.R;
import com.priviria.sqlite.table.Folder;

import java.util.ArrayList;

public class BottomFolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context c;
    private ArrayList<Folder> items;
    /**
     * Holds a folder ID, so the selection still points at the same folder after inserts or
     * reordering.
     */
    private int sFolderId;

    private static final int ITEMTYPE = 1;
    private static final int ADDTYPE = 2;

    public BottomFolderAdapter(Context c, ArrayList<Folder> items, int sFolderId) {
        this.c = c;
        this.items = items;
        this.sFolderId = sFolderId;
    }

    /**
     * With 3 folders, positions 0 to 2 are folders and position 3 is the add row.
     */
    @Override
    public int getItemViewType(int position) {
        // the last position is the "add folder" item
        return (position == items.size()) ? ADDTYPE :  ITEMTYPE;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder = null;

        if (viewType == ADDTYPE) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.deco_bottom_folder_add, parent, false);
            holder = new AddViewHolder(view);

        } else {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.deco_bottom_folder_item, parent, false);
            holder = new ItemViewHolder(view);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder h, final int position) {

        // The add row has no data to bind.
        if(h instanceof ItemViewHolder) {

            final ItemViewHolder holder = (ItemViewHolder) h;
            final Folder entry = items.get(position);

            // 선택된 folder 에 선택 표시
            holder.folder_name.setText(entry.getName());
            holder.folder_color.setColorFilter(Color.parseColor(entry.getColor()), PorterDuff.Mode.SRC_IN);
            holder.folder_mark.setVisibility(entry.getId() == 1 ? View.VISIBLE : View.GONE);
            // Every row whose folder ID equals sFolderId is shown as selected.
            holder.itemView.setSelected(entry.getId() == sFolderId);
        }
    }

    public void swapData(ArrayList<Folder> data, int folderID) {
        items = data;
        sFolderId = folderID;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The extra one is the add row.
        return items.size() + 1;
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {

        ImageView folder_color;
        ImageView folder_mark;
        TextView folder_name;

        private ItemViewHolder(View v) {
            super(v);
            folder_color = v.findViewById(R.id.folder_color);
            folder_mark = v.findViewById(R.id.folder_mark);
            folder_name = v.findViewById(R.id.folder_name);

            itemView.setOnClickListener((View V) -> {
                Folder entry = items.get(getAbsoluteAdapterPosition());
                sFolderId = entry.getId();
                // All rows are rebound so the previously selected folder drops its highlight.
                notifyDataSetChanged();
            });
        }
    }

    private class AddViewHolder extends RecyclerView.ViewHolder {

        private AddViewHolder(View v) {
            super(v);

            // The context must be a DecoAddActivity, or this cast throws ClassCastException.
            itemView.setOnClickListener((View V) -> ((DecoAddActivity)c).PagerAddFolder());
        }
    }

    public Folder getItem(int position) {
        return items.get(position);
    }

    public ArrayList<Folder> getItems() {
        return items;
    }

    /**
     * Sends no notification, so the caller must refresh the list itself.
     */
    public void setItems(ArrayList<Folder> items) { this.items = items; }


    public void addItem(int position, Folder folder) {
        items.add(position, folder);
        // sFolderId is left alone because it is an ID, which an insert does not shift.
        notifyItemInserted(position);
    }

    public void clearItemList() {
        // Clears in place the same list object the constructor or setter received.
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns a folder ID, not a position.
     */
    public int getSelectedFolderId() { return sFolderId; }
}
