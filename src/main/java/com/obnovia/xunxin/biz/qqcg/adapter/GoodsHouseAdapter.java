/*
 * Lists goods for picking and draws a checkbox state on each row. The selection lives in two lists
 * kept in step: selectedBarcodes decides which rows are drawn checked and how rows sort, and
 * selectedGoods holds the objects returned by getSelectedGoods. Goods with a state below 0 count
 * as selectable. loadSelectableGoods preselects all of them, and a row click toggles one item and
 * posts message what=1 to the handler. SelectionComparator moves selected rows to the top whenever
 * a list is loaded through the sorting setters.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.broadcast.StorePrefs;
import app.model2.Goods2;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;

public class GoodsHouseAdapter extends BaseAdapter {

    /**
     * Rows in display order. When unselectable goods are shown, this is the caller's own list
     * object.
     */
    private List<Goods2> goodsList = new ArrayList<>();
    /**
     * Selection key compared with equals, so two goods that share a barcode are checked together.
     */
    private List<String> selectedBarcodes = new ArrayList<>();
    /**
     * Goods objects that match selectedBarcodes, in the order they were selected; single removals
     * go through deselectGoods.
     */
    private List<Goods2> selectedGoods = new ArrayList<>();
    private Context context;
    /**
     * Receives what=1 after each toggle made by a row click.
     */
    private Handler handler;

    public GoodsHouseAdapter(Context c, Handler h) {
        this.context = c;
        this.handler = h;
    }

    class GoodsViewHolder {
        public TextView        marketPrice;
        public ImageView       goodsImage;
        public TextView        goodsName;
        public TextView        goodsPrice;
        public TextView        goodsNumber;
        public RelativeLayout  itemLayout;
        public TextView        checkBox;
    }

    /**
     * Returns the selection size after preselecting. For null or empty input it returns 0 and
     * leaves the current rows and selection unchanged.
     */
    public Integer loadSelectableGoods(List<Goods2> goods, boolean showUnselectable) {
        int c = 0;
        if(goods != null && goods.size() > 0) {
            // Keeping every item means goods in state 3 and other non-negative states are shown
            // too, greyed out by getView.
            if(showUnselectable) { goodsList = goods; }
            else {
                List<Goods2> selectableList = new ArrayList<>();
                for ( c = 0; c < goods.size(); c++) {
                    if (goods.get(c).state < 0) {
                        selectableList.add(goods.get(c));
                    }
                }
                goodsList = selectableList;
            }
            // Example: states -1, 3 and -2 with distinct barcodes, an empty selection and
            // showUnselectable false leave two rows, select both, and return 2.
            for (c = 0; c < goodsList.size(); c++) {
                if(goodsList.get(c).state < 0) {
                    // Skipping barcodes already present keeps a repeated load from adding
                    // duplicates to either list.
                    if(!selectedBarcodes.contains(goodsList.get(c).goodsBarcode)) {
                        selectedBarcodes.add(goodsList.get(c).goodsBarcode);
                        selectedGoods.add(goodsList.get(c));
                    }
                }
            } Collections.sort(goodsList, new SelectionComparator());
            return selectedBarcodes.size();
        } return c;
    }

    public List<Goods2> getSelectedGoods() {
        return selectedGoods;
    }

    /**
     * Removes the first selectedGoods entry with the same barcode, ignoring case, or with the same
     * name when the barcode is empty. selectedBarcodes is left for the caller to update.
     */
    protected void deselectGoods(Goods2 goods) {
        int i = 0;
        if(TextUtils.isEmpty(goods.goodsBarcode)) {
            for( ; i < selectedGoods.size(); i++) {
                if(selectedGoods.get(i).goodsName.equalsIgnoreCase(goods.goodsName)) break;
            }
        } else {
            for( ; i < selectedGoods.size(); i++) {
                if(selectedGoods.get(i).goodsBarcode.equalsIgnoreCase(goods.goodsBarcode)) break;
            }
        } if(i < selectedGoods.size()) {
            selectedGoods.remove(i);
        }
    }

    /**
     * Unlike loadSelectableGoods, this changes no selection and does not notify, so the view
     * refreshes only when notifyDataSetChanged is called afterwards.
     */
    public void setGoodsList(List<Goods2> goods, Boolean showUnselectable) {
        if(showUnselectable) { goodsList = goods; }
        else {
            List<Goods2> selectableList = new ArrayList<>();
            for (int i = 0; i < goods.size(); i++) {
                if (goods.get(i).state < 0) {
                    selectableList.add(goods.get(i));
                }
            } goodsList = selectableList;
        } Collections.sort(goodsList, new SelectionComparator());
    }

    public int getSelectedCount() {
        return selectedBarcodes.size();
    }

    /**
     * Selects an item from code. A barcode that is already selected is ignored and triggers no
     * redraw.
     */
    public void selectGoods(Goods2 goods) {
        if(!selectedBarcodes.contains(goods.goodsBarcode)) {
            selectedBarcodes.add(goods.goodsBarcode);
            selectedGoods.add(goods);
            notifyDataSetChanged();
        }
    }

    /**
     * Filters the same way as setGoodsList but keeps the input order, so selected rows are not
     * moved up.
     */
    public void setGoodsListUnsorted(List<Goods2> goods, Boolean showUnselectable) {
        if(showUnselectable) { goodsList = goods; }
        else {
            List<Goods2> selectableList = new ArrayList<>();
            for(int i = 0; i < goods.size(); i++) {
                if(goods.get(i).state < 0) {
                    selectableList.add(goods.get(i));
                }
            } goodsList = selectableList;
        }
    }

    /**
     * Empties the row list in place. If it came from a showUnselectable load, the caller's list is
     * emptied as well. The selection is kept.
     */
    public void clearGoods() {
        goodsList.clear();
        notifyDataSetChanged();
    }

    /**
     * Drops the whole selection and keeps the rows.
     */
    public void clearSelection() {
        selectedBarcodes.clear();
        selectedGoods.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return goodsList.size();
    }

    @Override
    public Object getItem(int i) {
        return goodsList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup v) {
        final GoodsViewHolder holder;
        // Views are inflated only when there is none to recycle; the holder stored as the tag
        // spares later findViewById calls.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.goods_house_listitem, null);
            holder = new GoodsViewHolder();
            holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.litem);
            holder.checkBox = (TextView) convertView.findViewById(R.id.checkbox1);
            holder.goodsImage = (ImageView) convertView.findViewById(R.id.goods_image);
            holder.goodsName = (TextView) convertView.findViewById(R.id.goods_name);
            holder.goodsPrice = (TextView) convertView.findViewById(R.id.goods_price);
            holder.goodsNumber = (TextView) convertView.findViewById(R.id.goods_number);
            holder.marketPrice = (TextView) convertView.findViewById(R.id.goods_price_tv);
            // The market price label depends only on the store currency, so it is set once for
            // each inflated view.
            String text = "市场价" + "   " + StorePrefs.getInstance().getCurrencySymbol();
            holder.marketPrice.setText(text);
            convertView.setTag(holder);
        } else {
            holder = (GoodsViewHolder) convertView.getTag();
        }
        Goods2 goods = goodsList.get(position);
        // Three looks: a selected item is checked, state -1 is unchecked, and anything else,
        // including other negative states, is greyed with no checkbox.
        if(selectedBarcodes.contains(goods.goodsBarcode)) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setBackgroundResource(R.drawable.goods_house_checked);
            holder.goodsName.setTextColor(Color.rgb(0, 0, 0));
            holder.goodsPrice.setTextColor(Color.rgb(255, 0, 0));
            holder.goodsNumber.setTextColor(Color.rgb(0, 0, 0));
            holder.marketPrice.setTextColor(Color.rgb(255, 0, 0));
        } else if (goods.state == -1) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setBackgroundResource(R.drawable.goods_house_unchecked);
            holder.goodsName.setTextColor(Color.rgb(0, 0, 0));
            holder.goodsPrice.setTextColor(Color.rgb(255, 0, 0));
            holder.goodsNumber.setTextColor(Color.rgb(0, 0, 0));
            holder.marketPrice.setTextColor(Color.rgb(255, 0, 0));
        }else {
            holder.checkBox.setVisibility(View.GONE);
            holder.goodsName.setTextColor(Color.rgb(205, 205, 205));
            holder.goodsPrice.setTextColor(Color.rgb(205, 205, 205));
            holder.goodsNumber.setTextColor(Color.rgb(205, 205, 205));
            holder.marketPrice.setTextColor(Color.rgb(205,205,205));
        }
         // The position is stored on the row so the listener of a recycled view reads the row it
         // shows now, not the one it was built for.
         holder.itemLayout.setTag(position);
         final GoodsViewHolder tempHolder = holder;
         holder.itemLayout.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
            	 int position = (int) v.getTag();
            	 Goods2 clickedGoods = goodsList.get(position);
            	 // Goods in state 3 only show a toast and cannot be toggled.
            	 if(clickedGoods.state==3){
            		 Toast.makeText(context, "该商品已导入", Toast.LENGTH_SHORT).show();
            	 }else{
					 // The click redraws only this row's checkbox; the row's colours and sort
					 // place change at the next getView.
					 if (selectedBarcodes.contains(clickedGoods.goodsBarcode)) {
						 // Both lists change together so that selectedBarcodes and selectedGoods
						 // stay in step.
						 selectedBarcodes.remove(clickedGoods.goodsBarcode);
						 deselectGoods(clickedGoods);
						 tempHolder.checkBox.setBackgroundResource(R.drawable.goods_house_unchecked);
					 } else {
						 selectedBarcodes.add(clickedGoods.goodsBarcode);
						 selectedGoods.add(clickedGoods);
						 tempHolder.checkBox.setBackgroundResource(R.drawable.goods_house_checked);
					 }

					 // notify the handler that the selection changed
					 Message msg = new Message();
					 msg.what = 1;
					 handler.sendMessage(msg);
            	 }
             }
         });
        // A JSON parse failure leaves this empty list, so the row falls back to the default image.
        List<String> figureList = new ArrayList<String>();
        try {
            figureList = goods.parseFigureJson();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(figureList != null && figureList.size() > 0) {
            ImageLoader.getInstance().displayImage(figureList.get(0), holder.goodsImage, XunXinBizApplication.getInstance().goodsImageOptions);
        } else {
            holder.goodsImage.setImageResource(R.drawable.commom_goods);
        }
        holder.goodsName.setText(goods.goodsName);
        holder.goodsPrice.setText(String.valueOf(goods.goodsPrice));
        holder.goodsNumber.setText("条码 " + goods.goodsBarcode);
        return convertView;
    }

    /**
     * Ranks selected goods before unselected ones and treats every other pair as equal. Because
     * Collections.sort is stable, each group keeps its earlier order.
     */
    class SelectionComparator implements Comparator<Goods2> {

        @Override
        public int compare(Goods2 lhs, Goods2 rhs) {
            if(selectedBarcodes.contains(lhs.goodsBarcode) && !selectedBarcodes.contains(rhs.goodsBarcode)) {
                return -1;
            } else if(!selectedBarcodes.contains(lhs.goodsBarcode) && selectedBarcodes.contains(rhs.goodsBarcode)) {
                return 1;
            } return 0;
        }
    }
}
