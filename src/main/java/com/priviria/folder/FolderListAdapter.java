/*
 * Shows folders in a RecyclerView. Each row has a name and a color swatch, plus either its memo
 * count or edit and delete buttons, depending on a single edit-mode flag. Taps on a row or on its
 * edit or delete button go to the hosting DecoDiaryActivity, and a long press asks the
 * OnStartDragListener to start a drag. Each drag step arrives in onItemMove, which reorders the
 * list and writes every folder's new position to Utils.db. The adapter keeps the caller's list
 * itself, so changes made on either side are seen by the other.
 */
package com.priviria.folder;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.priviria.decodiary.DecoDiaryActivity;
import com.priviria.decodiary.R;
import com.priviria.folder.helper.ItemTouchHelperAdapter;
import com.priviria.folder.helper.ItemTouchHelperViewHolder;
import com.priviria.sqlite.table.Folder;
import com.priviria.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;

public class FolderListAdapter extends RecyclerView.Adapter<FolderListAdapter.ItemViewHolder>
implements ItemTouchHelperAdapter {

    /**
     * Implemented by the host to start dragging the given row; it is called on a long press.
     */
    public interface OnStartDragListener {
        void onStartDrag(RecyclerView.ViewHolder holder);
    }

    private final Context context;
    private final OnStartDragListener dragStartListener;
    /**
     * The caller's list, not a copy; the methods below change it in place.
     */
    private ArrayList<Folder> items;
    /**
     * When true, rows show edit and delete buttons instead of the memo count.
     */
    private boolean editMode;

    public FolderListAdapter(Context context, OnStartDragListener dragStartListener, ArrayList<Folder> items) {
        this.context = context;
        this.dragStartListener = dragStartListener;
        this.items = items;
    }

    @Override
    @NonNull
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.folder_list_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        Folder item = items.get(position);
        holder.name.setText(item.getName());
        // The stored color must be a string Color.parseColor accepts, such as "#RRGGBB".
        holder.color.setColorFilter(Color.parseColor(item.getColor()), PorterDuff.Mode.SRC_IN);
        // Only the folder with id 1 shows the mark.
        holder.mark.setVisibility(item.getId() == 1 ? View.VISIBLE : View.GONE);
        if (editMode) {
            holder.count.setVisibility(View.GONE);
            holder.edit.setVisibility(View.VISIBLE);
            holder.delete.setVisibility(View.VISIBLE);
        } else {
            // Outside edit mode the memo count is queried from the database on every bind.
            holder.count.setText(String.valueOf(Utils.db.getAllMemoCountByFolder(item.getId())));
            holder.count.setVisibility(View.VISIBLE);
            holder.edit.setVisibility(View.GONE);
            holder.delete.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the list and redraws every row; setItems on its own leaves the view stale until a
     * notify call.
     */
    public void swapData(ArrayList<Folder> items) {
        setItems(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public Folder getItem(int position) {
        return items.get(position);
    }

    /**
     * Returns the live list, so changes to it affect the rows shown.
     */
    public ArrayList<Folder> getItems() {
        return items;
    }

    public void setItems(ArrayList<Folder> items) {
        this.items = items;
    }

    public void addItem(int position, Folder item) {
        items.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * Empties the shared list object itself, so the caller's list is emptied too.
     */
    public void clearItemList() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Rebinds every row so the buttons and the count switch together.
     */
    public void toggleEditMode() {
        editMode = !editMode;
        notifyDataSetChanged();
    }

    public boolean isEditMode() {
        return editMode;
    }

    @Override
    public void onItemDismiss(int position) {
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Moves the item one slot at a time so the rows in between shift by one: moving from 1 to
        // 3 turns [A,B,C,D] into [A,C,D,B].
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(items, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(items, i, i - 1);
            }
        }
        // Each folder's position is then rewritten as its index and saved, so each call writes
        // every row to the database.
        int position = 0;
        for (Folder item : items) {
            item.setPosition(position++);
            Utils.db.updateFolder(item);
        }
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * An inner class, so its listeners read the adapter's current items and context at click time,
     * including a list set later by swapData.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {

        private RelativeLayout container;
        private TextView name;
        private ImageView color;
        private ImageView mark;
        private TextView count;
        private ImageButton edit;
        private ImageButton delete;

        public ItemViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.folder_container);
            name = itemView.findViewById(R.id.folder_name);
            color = itemView.findViewById(R.id.folder_color);
            mark = itemView.findViewById(R.id.folder_mark);
            count = itemView.findViewById(R.id.folder_count);
            edit = itemView.findViewById(R.id.folder_edit);
            delete = itemView.findViewById(R.id.folder_delete);

            itemView.setOnClickListener(v -> {
                // The position is read at click time, not bind time, so it stays right after
                // moves. It is unknown while the row is removed or the list refreshed, and such a
                // tap is dropped. The context must be a DecoDiaryActivity.
                if (getAbsoluteAdapterPosition() == RecyclerView.NO_POSITION) return;
                Folder folder = items.get(getAbsoluteAdapterPosition());
                ((DecoDiaryActivity)context).FolderListItemClick(folder);
            });
            // Returning true consumes the long press, so no click follows it.
            itemView.setOnLongClickListener(v -> {
                dragStartListener.onStartDrag(ItemViewHolder.this);
                return true;
            });
            // Edit and delete use the same position check as the row click and pass the folder on
            // to the host.
            edit.setOnClickListener(v -> {
                if (getAbsoluteAdapterPosition() == RecyclerView.NO_POSITION) return;
                Folder folder = items.get(getAbsoluteAdapterPosition());
                ((DecoDiaryActivity)context).FolderEditItemClick(folder);
            });
            delete.setOnClickListener(v -> {
                if (getAbsoluteAdapterPosition() == RecyclerView.NO_POSITION) return;
                Folder folder = items.get(getAbsoluteAdapterPosition());
                ((DecoDiaryActivity)context).FolderDeleteItemClick(folder);
            });
        }

        @Override
        public void onItemSelected(Context context) {
            // Tints the row with an accent color while it is selected.
            container.setBackgroundColor(ContextCompat.getColor(context, R.color.deco_accent_t50));
        }

        @Override
        public void onItemClear(Context context) {
            // Puts back the ripple background that onItemSelected replaced.
            container.setBackgroundResource(R.drawable.ripple_list_b);
        }
    }
}
