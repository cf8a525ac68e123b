/*
 * Shows stocktake goods as selectable rows with name, goods number, barcode and spec name, styled
 * by each item's isChecked flag. setItems copies the given list in and redraws. Tapping a row
 * passes its position to the listener set through setOnItemClickListener. The adapter never
 * changes isChecked itself, so the caller updates it through getItems before asking for a redraw.
 */
package com.obnovia.stocktake.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnovia.stocktake.R;
import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.model.StocktakeItem;

import java.util.ArrayList;
import java.util.List;

public class GoodsSelectAdapter extends RecyclerView.Adapter<GoodsSelectAdapter.GoodsViewHolder> {
    private List<StocktakeItem> items = new ArrayList<>();
    private OnItemClickListener itemClickListener;
    private LayoutInflater inflater;

    public GoodsSelectAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(GoodsViewHolder holder, int position) {
        // Holders here are recycled, so every view is set on each bind and nothing from a previous
        // row can remain.
        StocktakeItem dataItem = items.get(position);
        holder.nameText.setText(dataItem.goodsName);
        holder.numberText.setText(dataItem.specGoodsNumber);
        holder.barcodeText.setText(dataItem.barcode);
        holder.specText.setText(dataItem.specName);
        // Both branches set the border and the tick icon together, so a reused row always gets a
        // matching pair.
        if(dataItem.isChecked){
            holder.backgroundLayout.setBackgroundResource(R.drawable.solid_white_stroke_theme_r5);
            holder.selectIcon.setBackgroundResource(R.drawable.duihao_x);
        }else{
            holder.backgroundLayout.setBackgroundResource(R.drawable.solid_white_stroke_grayc0_r5);
            holder.selectIcon.setBackgroundResource(R.drawable.duihao_y);
        }
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        itemClickListener = l;
    }

    /**
     * Entries are copied, not the list itself, and null gives an empty list. A redraw of all rows
     * follows.
     */
    public void setItems(List<StocktakeItem> dataList) {
        items.clear();
        if (dataList != null) {
            items.addAll(dataList);
        }
        notifyDataSetChanged();
    }

    @Override
    public GoodsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_goods_select_st, parent, false);
        GoodsViewHolder holder = new GoodsViewHolder(view);
        //按钮事件
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the click only when holder.getAdapterPosition() is non-negative and a listener is set.
                // shotType is always "".
                if (holder.getAdapterPosition() >= 0 && itemClickListener != null) {
                    itemClickListener.onItemClick(holder.getAdapterPosition(), "");
                }
            }
        });
        return holder;
    }

    /**
     * Hands out the adapter's own list, so toggling isChecked on its items is seen at the next
     * bind.
     */
    public List<StocktakeItem> getItems() {
        return items;
    }

    /**
     * Looks up the row's views once, so binding does no findViewById calls.
     */
    class GoodsViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private TextView numberText;
        private TextView barcodeText;
        private TextView specText;
        private ImageView selectIcon;
        private RelativeLayout backgroundLayout;

        GoodsViewHolder(View view) {
            super(view);
            //承载数据
            nameText = (TextView) view.findViewById(IdResources.goods_name);
            numberText = (TextView) view.findViewById(IdResources.spec_goods_number);
            barcodeText = (TextView) view.findViewById(IdResources.spec_goods_barcode);
            specText = (TextView) view.findViewById(IdResources.spec_name);
            selectIcon = (ImageView) view.findViewById(IdResources.select_iv);
            backgroundLayout = (RelativeLayout) view.findViewById(IdResources.bg_rl);
        }
    }
}
