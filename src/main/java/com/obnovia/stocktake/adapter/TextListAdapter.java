package com.obnovia.stocktake.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.R;

import java.util.List;

/**
 * Shows a list of strings, one per row, using the list passed in rather than a copy. addItem
 * appends to that list and announces only the new row, so the other rows are not rebound.
 */
public class TextListAdapter extends RecyclerView.Adapter<TextListAdapter.TextViewHolder> {
    private List<String> items;

    /**
     * The list is kept by reference, so a null list would make getItemCount throw. Changes made to
     * it elsewhere need a notify call.
     */
    public TextListAdapter(List<String> data) {
        items = data;
    }

    @Override
    public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates from the parent's context, so the adapter needs no Context of its own.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_qrcode_ydsb, parent, false);
        return new TextViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TextViewHolder holder, int position) {
        holder.text.setText(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void addItem(String value) {
        items.add(value);
        // The index passed is that of the item just appended.
        notifyItemInserted(items.size() - 1);
    }

    public static class TextViewHolder extends RecyclerView.ViewHolder {
        TextView text;

        public TextViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(IdResources.tv_text);
        }
    }
}
