/*
 * Lists goods for a stocktake with image, name, spec and unit, available quantity, price and the
 * counted quantity already entered. Counted items live in selectedMap, keyed by getKey().
 * updateSelected adds or replaces an item, or removes it when its actualStock is "0", then
 * redraws; the three getSelected methods summarize that map. mode changes the row: 5 shows a
 * select mark in place of the quantities, while 3 and 4 show the purchase or cost price instead of
 * the selling price. setMode and setSelectedMap don't redraw, so set them before setItems or
 * notify afterwards.
 */
package com.obnovia.stocktake.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.AndroidUtil;
import app.broadcast.StorePrefs;

import com.obnovia.stocktake.R;
import com.obnovia.stocktake.GlideApp;
import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.model.StocktakeItem;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class SelectGoodsAdapter extends RecyclerView.Adapter<SelectGoodsAdapter.SelectGoodsViewHolder> {
    private Context context;
    /**
     * Hashtable rejects null keys and values, so getKey() must not return null for any item put
     * here.
     */
    public Hashtable<String, StocktakeItem> selectedMap = new Hashtable<>();
    private OnItemClickListener itemClickListener;
    private List<StocktakeItem> items = new ArrayList<>();
    private LayoutInflater inflater;
    /**
     * 0 by default; only 3, 4 and 5 change what a row shows.
     */
    private int mode = 0;

    public SelectGoodsAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(SelectGoodsViewHolder holder, int position) {
        StocktakeItem dataItem = items.get(position);
        // Setting the placeholder in the else branch stops a reused row from keeping the previous
        // row's image.
        if (!TextUtils.isEmpty(dataItem.mainImg)) {
            GlideApp.with(context).load(dataItem.mainImg).into(holder.imageView);
        } else {
            holder.imageView.setImageResource(R.drawable.commom_goods);
        }
        holder.nameText.setText(dataItem.goodsName);
        // The spec part comes first, then the unit part, separated by two spaces. With only a
        // unit, just the unit part is shown; with neither, the text is "".
        String specText ="";
        if (!TextUtils.isEmpty(dataItem.specName)) {
            specText += "规格："+dataItem.specName + "  ";
        }
        if (!TextUtils.isEmpty(dataItem.goodsUnitName)) {
            specText += "单位：" + dataItem.goodsUnitName;
        }
        if (!TextUtils.isEmpty(specText)) {
            holder.specText.setText(specText);
        } else {
            holder.specText.setText("");
        }

        holder.numberText.setText("可用数量：" + AndroidUtil.formatDecimalString(dataItem.specStock));

        if(mode == 5){
            holder.selectIconText.setVisibility(View.VISIBLE);
            holder.stockText.setVisibility(View.GONE);
            holder.numberText.setVisibility(View.GONE);
        }else{
            holder.selectIconText.setVisibility(View.GONE);

            holder.stockText.setVisibility(View.VISIBLE);
            holder.numberText.setVisibility(View.VISIBLE);
            // The comparison is on text, so "0.0" or "" still counts as non-zero and gets the red
            // background.
            if (selectedMap.containsKey(dataItem.getKey())) {
                StocktakeItem stockItem =  selectedMap.get(dataItem.getKey());
                holder.stockText.setText(stockItem.actualStock );
                if(!stockItem.actualStock.equals("0")){
                    holder.stockText.setBackgroundResource(R.drawable.solid_red_r10);
                }else {
                    holder.stockText.setBackgroundResource(R.drawable.solid_theme_r10);
                }
            } else {
                // Items not in the map show 0 on the plain theme background.
                holder.stockText.setText("0");
                holder.stockText.setBackgroundResource(R.drawable.solid_theme_r10);
            }
        }

        // In modes 3 and 4, an empty lastPurchasePrice falls back to costPrice. Each price is
        // prefixed with the store's currency symbol.
        if (mode == 3 || mode == 4) {
            if (!TextUtils.isEmpty(dataItem.lastPurchasePrice)) {
                holder.priceText.setText(StorePrefs.getInstance().getCurrencySymbol() + dataItem.lastPurchasePrice);

            } else {
                holder.priceText.setText(StorePrefs.getInstance().getCurrencySymbol() + dataItem.costPrice);
            }
        } else {
            holder.priceText.setText(StorePrefs.getInstance().getCurrencySymbol() + dataItem.goodsPrice);
        }
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        itemClickListener = l;
    }

    /**
     * Only the exact text "0" removes the entry. Any other value, even "0.00", is stored and
     * replaces an entry with the same key.
     */
    public void updateSelected(StocktakeItem item) {
        if(item.actualStock.equals("0")){
            selectedMap.remove(item.getKey());
        }else {
            selectedMap.put(item.getKey(), item);
        }
        notifyDataSetChanged();
    }

    /**
     * Shares the caller's map, so updateSelected changes it as well. No redraw happens here.
     */
    public void setSelectedMap(Hashtable<String, StocktakeItem> map) {
        selectedMap = map;
    }

    /**
     * Copies the entries in, and null gives an empty list.
     */
    public void setItems(List<StocktakeItem> dataList) {
        items.clear();
        if (dataList != null) {
            items.addAll(dataList);
        }
        notifyDataSetChanged();
    }

    @Override
    public SelectGoodsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.select_goods_new_listitem, parent, false);
        SelectGoodsViewHolder holder = new SelectGoodsViewHolder(view);
        //按钮事件
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.getAdapterPosition() >= 0 && itemClickListener != null) {
                    itemClickListener.onItemClick(holder.getAdapterPosition(), "");
                }
            }
        });
        return holder;
    }

    /**
     * Returns the adapter's own list, not a copy.
     */
    public List<StocktakeItem> getItems() {
        return items;
    }

    /**
     * Stored only; rows change on the next bind.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    class SelectGoodsViewHolder extends RecyclerView.ViewHolder {
        private TextView numberText;
        private TextView specText;
        private TextView stockText;
        private TextView priceText;
        private TextView nameText;
        private TextView selectIconText;
        private ImageView imageView;

        SelectGoodsViewHolder(View view) {
            super(view);
            //承载数据
            numberText = (TextView) view.findViewById(IdResources.goods_num);
            specText = (TextView) view.findViewById(IdResources.goods_spec);
            stockText = (TextView) view.findViewById(IdResources.num_tv);
            selectIconText = (TextView) view.findViewById(IdResources.select_iv);
            nameText = (TextView) view.findViewById(IdResources.goods_name);
            priceText = (TextView) view.findViewById(IdResources.goods_price);
            imageView = (ImageView) view.findViewById(IdResources.goods_image);
            RelativeLayout liItemLayout = (RelativeLayout) view.findViewById(IdResources.litem);
        }
    }

    /**
     * Counts the map entries, which equals selectedMap.size(), and returns the count as text.
     */
    public String getSelectedCount() {
        int total = 0;
        for (Map.Entry<String, StocktakeItem> entry : selectedMap.entrySet()) {
            total += 1;
        }
        return String.valueOf(total);
    }
    /**
     * Adds each entry's actualStock, so "2" and "1.5" give 3.5 and an empty value adds 0.
     * Non-numeric text makes Double.parseDouble throw out of this method.
     */
    public String getSelectedTotal() {
        double total = 0;
        for (Map.Entry<String, StocktakeItem> entry : selectedMap.entrySet()) {

            StocktakeItem record = entry.getValue();
            double itemTotal = 0;
            if(!TextUtils.isEmpty(record.actualStock)){
                itemTotal = Double.parseDouble(record.actualStock);
            }
            total += itemTotal;
        }
        return AndroidUtil.formatDouble(total);
    }

    /**
     * Each entry adds its price times its counted quantity; for example, price "3.5" with quantity
     * "2" adds 7. An empty price adds 0.
     */
    public String getSelectedAmount() {
        double total = 0;
        for (Map.Entry<String, StocktakeItem> entry : selectedMap.entrySet()) {
            StocktakeItem record = entry.getValue();
            double itemTotal = 0;
            if(!TextUtils.isEmpty(record.goodsPrice)){
                try {
                    double price = Double.parseDouble(record.goodsPrice);
                    itemTotal = price * Double.parseDouble(record.actualStock);
                }catch (Exception e){
                    // unparsable values count as zero
                }
            }
            total += itemTotal;
        }
        return AndroidUtil.formatDouble(total);
    }
}
