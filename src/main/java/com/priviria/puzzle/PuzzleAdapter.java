/*
 * Shows the layout thumbnails for one photo count in the layout picker and reports which one was
 * tapped. Thumbnails come from itemResources, keyed by pieceCount * 100 + position, and the item
 * at selectedPosition is tinted with the primary color. A tap sends the theme from
 * PuzzleUtils.getTheme, the count and the position to the listener. It then moves the selection
 * and rebinds every item with a "selection" payload so only the tint is refreshed.
 */
package com.priviria.puzzle;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.priviria.decodiary.R;

import java.util.HashMap;
import java.util.List;

public class PuzzleAdapter extends RecyclerView.Adapter<PuzzleAdapter.PuzzleViewHolder> {

    private Context context;
    /**
     * Keys are pieceCount * 100 + position, so with 3 photos position 2 reads key 302. Binding
     * needs a key for every position below getItemCount(), because a missing key gives a null res.
     */
    HashMap<Integer, Integer> itemResources;
    int pieceCount;
    /**
     * Starts at 0, matching the default layout position 0 that PuzzleActivity builds first.
     */
    private int selectedPosition = 0;
    private OnItemClickListener onItemClickListener;

    public PuzzleAdapter(Context context, HashMap<Integer, Integer> itemResources, int pieceCount) {
        this.context = context;
        this.itemResources = itemResources;
        this.pieceCount = pieceCount;
    }

    @NonNull
    @Override
    public PuzzleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.puzzle_item, parent, false);
        return new PuzzleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PuzzleViewHolder holder, int position) {
        Integer res = itemResources.get(pieceCount * 100 + position);
        holder.puzzleView.setImageDrawable(ContextCompat.getDrawable(context, res));
        holder.puzzleView.setSelected(selectedPosition == position);
        if (holder.puzzleView.isSelected()) {
            holder.puzzleView.setColorFilter(ContextCompat.getColor(context, R.color.deco_primary), PorterDuff.Mode.SRC_IN);
        } else {
            holder.puzzleView.clearColorFilter();
        }

        // Selection moves only when a listener is set, and only after the listener has handled the
        // click.
        holder.itemView.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                int theme = PuzzleUtils.getTheme(pieceCount, position);
                onItemClickListener.onItemClick(theme, pieceCount, position);
                setSPosition(position);
            }
        });
    }

    @Override
    public void onBindViewHolder(PuzzleViewHolder holder, int position, List<Object> payloads) {
        // Without payloads this is a full bind. The "selection" payload from setSPosition only
        // reapplies the selected state and tint, leaving the drawable and click handler as they
        // were.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            for (Object payload : payloads) {
                if (payload instanceof String) {
                    String action = (String) payload;
                    if (TextUtils.equals(action, "selection")) {
                        holder.puzzleView.setSelected(selectedPosition == position);
                        if (holder.puzzleView.isSelected()) {
                            holder.puzzleView.setColorFilter(ContextCompat.getColor(context, R.color.deco_primary), PorterDuff.Mode.SRC_IN);
                        } else {
                            holder.puzzleView.clearColorFilter();
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // The count is the size of the whole map, so every entry in it is treated as a thumbnail
        // for this pieceCount.
        return itemResources.size();
    }

    public static class PuzzleViewHolder extends RecyclerView.ViewHolder {
        ImageView puzzleView;

        public PuzzleViewHolder(@NonNull View itemView) {
            super(itemView);
            puzzleView = itemView.findViewById(R.id.puzzle);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int theme, int pieceSize, int position);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setSPosition(int position) {
        this.selectedPosition = position;
        // Every item is notified, so both the old and the new selection refresh their tint.
        notifyItemRangeChanged(0, getItemCount(), "selection");
    }
}
