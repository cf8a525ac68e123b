/*
 * Lists TreeNode entries in a RecyclerView, showing each name with its tag in parentheses when a
 * tag is set, and a check icon on the chosen rows. Callers fill it with setItems, register an
 * OnItemClickListener that gets the tapped position with an empty tag, and mark the choice with
 * setSelectedPosition.
 */
package com.obnovia.stocktake.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.model.TreeNode;

import java.util.ArrayList;
import java.util.List;

public class SelectItemAdapter extends RecyclerView.Adapter<SelectItemAdapter.SelectItemHolder> {

    private List<TreeNode> items = new ArrayList<>();
    private LayoutInflater inflater;
    private OnItemClickListener listener;
    /**
     * -1 matches no row, because adapter positions start at 0.
     */
    private int selectedPosition = -1;
    /**
     * Row positions stored as strings; whenever this list is non-empty, onBindViewHolder uses it
     * and ignores selectedPosition.
     */
    private List<String> selectedValues = new ArrayList<>();

    public SelectItemAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public SelectItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = inflater.inflate(R.layout.popup_select_item_st, parent, false);
        final SelectItemHolder holder = new SelectItemHolder(view);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
             @Override
            public void onClick(View v) {
                // getAdapterPosition returns -1 while a row is being removed or laid out, so taps
                // in that window are dropped instead of reporting a stale index.
                if (holder.getAdapterPosition() >= 0 && listener != null) {
                    listener.onItemClick(holder.getAdapterPosition(), "");
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(SelectItemHolder holder, int position) {
        TreeNode item = items.get(position);
        if (!TextUtils.isEmpty(item.tag)) {
            holder.nameView.setText(item.getName() + "(" + item.tag + ")");
        } else {
            holder.nameView.setText(item.getName());
        }
        // Example: with selectedValues ["2","5"], rows 2 and 5 show the icon whatever
        // selectedPosition is; with it empty and selectedPosition 3, only row 3 does.
        if (selectedValues.size() > 0 ?
                selectedValues.contains("" + position) :
                selectedPosition == position) {
            holder.selectIcon.setVisibility(View.VISIBLE);
        } else {
            holder.selectIcon.setVisibility(View.GONE);
        }
    }

    class SelectItemHolder extends RecyclerView.ViewHolder {

        private TextView nameView;
        private ImageView selectIcon;

        private SelectItemHolder(View view) {
            super(view);
            this.nameView = (TextView) view.findViewById(IdResources.name_tv);
            this.selectIcon = (ImageView) view.findViewById(IdResources.select_iv);
        }
    }

    public void setItems(List<TreeNode> items) {
        this.items.clear();
        // Copies into the adapter's own list, so later changes to the caller's list are not shown;
        // null simply empties it.
        if (items != null) this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * There is no notify call here, so the icon moves only once rows are rebound.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }
}
