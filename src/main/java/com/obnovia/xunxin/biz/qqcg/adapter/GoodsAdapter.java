/*
 * Backs a goods list for batch editing, where selection is kept in two parallel lists: selectedIds
 * holds goodsId as a string and selectedGoods holds the objects. setGoods selects every incoming
 * goods and sorts selected goods first, while replaceGoods swaps the list but keeps the selection.
 * A row tap toggles the selection in multi mode or replaces it in mode 1. Every tap then sends
 * message what=1 to the owner's handler. getView draws the first figure image, the hot, grab and
 * lowered marks, the price and the stock.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;

import app.broadcast.StorePrefs;
import app.model2.Goods2;

/**
 * 批量修改商品的商品列表
 * @ClassName: GoodsAdapter 
 */
public class GoodsAdapter extends BaseAdapter {

	private Context context;
	private Handler handler;
	private List<Goods2> goods = new ArrayList<Goods2>();
	private List<String> selectedIds = new ArrayList<String>();
	private List<Goods2> selectedGoods = new ArrayList<Goods2>();

	private int mode = 0; // 1 单选，其他多选
	/**
	 * The format is static and reset by each constructor, so all instances share it; "0.00" turns
	 * 12.5 into "12.50".
	 */
	private static DecimalFormat priceFormat ;

	public GoodsAdapter(Context context,Handler handler) {
		this.context = context;
		this.handler = handler;
		priceFormat = new DecimalFormat("0.00");
	}
	
	public GoodsAdapter(Context context,Handler handler,int mode){
		this.context = context;
		this.handler = handler;
		this.mode = mode;
		priceFormat = new DecimalFormat("0.00");
	}

	/**
	 * Every goods passed in becomes selected, skipping ids already present. For example, with
	 * {"7"} selected and goods ids 7 and 9, selectedIds becomes {"7","9"} and 2 is returned. A
	 * null or empty list changes nothing and returns 0. The list is kept by reference, not copied.
	 */
	public Integer setGoods(List<Goods2> goods) {
		if (null != goods && goods.size() > 0) {
			this.goods = goods;
			for (int i = 0; i < this.goods.size(); i++) {
				if(!selectedIds.contains(this.goods.get(i).goodsId + "")){
					selectedIds.add(this.goods.get(i).goodsId + "");
					selectedGoods.add(this.goods.get(i));
				}
			}
			Collections.sort(this.goods, new SelectedFirstComparator());
			return selectedIds.size();
		}
		return 0;
	}

	/**
	 * Selected goods sort before unselected ones. Ties return 0, and Collections.sort is stable,
	 * so the original order is kept within each group.
	 */
	class SelectedFirstComparator implements Comparator<Goods2> {

		@Override
		public int compare(Goods2 lhs, Goods2 rhs) {
			if (selectedIds.contains(lhs.goodsId + "")
					&& !selectedIds.contains(rhs.goodsId + "")) {
				return -1;
			} else if (!selectedIds.contains(lhs.goodsId + "")
					&& selectedIds.contains(rhs.goodsId + "")) {
				return 1;
			} else {
				return 0;
			}
		}
	}
	
	public List<Goods2> getSelectedGoods(){
		return selectedGoods;
	}
	
	/**
	 * Removes only the first entry that matches. The match is by goodsId, or by case-insensitive
	 * name when the id text is empty.
	 */
	protected void removeSelected(Goods2 good){
		if(TextUtils.isEmpty(good.goodsId+"")){
			for (int i = 0; i < selectedGoods.size(); i++) {
				if(selectedGoods.get(i).goodsName.equalsIgnoreCase(good.goodsName)){
					selectedGoods.remove(i);
					break;
				}
			}
		}else{
			for (int i = 0; i < selectedGoods.size(); i++) {
				if(selectedGoods.get(i).goodsId==good.goodsId){
					selectedGoods.remove(i);
					break;
				}
			}
		}
	}

	/**
	 * The count comes from the id list, not from selectedGoods.
	 */
	public int getSelectedCount() {
		return selectedIds.size();
	}
	

	/**
	 * This keeps the current selection and does not notify, so rows refresh only after
	 * notifyDataSetChanged is called.
	 */
	public void replaceGoods(List<Goods2> goods) {
		this.goods = goods;
		Collections.sort(this.goods, new SelectedFirstComparator());
	}

	public List<String> getSelectedIds() {
		return selectedIds;
	}

	/**
	 * The list is cleared in place; if it is the one handed to setGoods or replaceGoods, the
	 * caller's list is emptied too.
	 */
	public void clearGoods() {
		this.goods.clear();
		notifyDataSetChanged();
	}

	public void clearSelection(){
		selectedIds.clear();
		selectedGoods.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return goods.size();
	}

	@Override
	public Object getItem(int arg0) {
		return goods.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// Every row reports id 0.
		return 0L;
	}

	class GoodsViewHolder {
		public RelativeLayout itemLayout;
		public TextView checkBox;
		public ImageView goodsImage;
		public TextView nameText;
		public TextView priceText;
		public TextView numText;
		public ImageView hotMark;//热卖 
		public ImageView grabMark;//抢 
		public ImageView downMark;//降 
	}

	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2) {
		if (null == arg1) {
			arg1 = LayoutInflater.from(context).inflate(
					R.layout.batch_operation_goods_listitem, null);
			final GoodsViewHolder holder = new GoodsViewHolder();
			holder.itemLayout = (RelativeLayout) arg1.findViewById(R.id.litem);
			holder.checkBox = (TextView) arg1.findViewById(R.id.checkbox1);
			holder.goodsImage = (ImageView) arg1
					.findViewById(R.id.goods_image);
			holder.nameText = (TextView) arg1.findViewById(R.id.goods_name);
			holder.priceText = (TextView) arg1.findViewById(R.id.goods_price);
			holder.numText = (TextView) arg1.findViewById(R.id.goods_num);
			holder.hotMark = (ImageView) arg1.findViewById(R.id.hot);
			holder.grabMark = (ImageView) arg1.findViewById(R.id.grap);
			holder.downMark = (ImageView) arg1.findViewById(R.id.down);

			arg1.setTag(holder);
		}
		// Both new and recycled views carry their holder in the tag, so this lookup works on
		// either path.
		final GoodsViewHolder holder = (GoodsViewHolder) arg1.getTag();
		final Goods2 tmpGood = goods.get(arg0);

		if (selectedIds.contains(tmpGood.goodsId + "")) { // 根据选中的id来判断
			holder.checkBox.setBackgroundResource(R.drawable.goods_house_checked);
		} else {
			holder.checkBox.setBackgroundResource(R.drawable.goods_house_unchecked);
		}

		// The position sits in the tag, so the listener resolves the goods at click time.
		holder.itemLayout.setTag(arg0);
		holder.itemLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				int position = (Integer) v.getTag();
				Goods2 good = goods.get(position);
				// In multi mode a tap toggles the id string and the matching object together. In
				// single mode, tapping the already selected goods changes nothing; tapping another
				// clears both lists and refreshes every row so the old check mark goes away.
				if (mode != 1) {
					if (selectedIds.contains(good.goodsId + "")) {
						selectedIds.remove(good.goodsId + "");
						removeSelected(good);
						holder.checkBox
								.setBackgroundResource(R.drawable.goods_house_unchecked);
					} else {
						selectedIds.add(good.goodsId + "");
						selectedGoods.add(good);
						holder.checkBox
								.setBackgroundResource(R.drawable.goods_house_checked);
					}
				}else{
					if (!selectedIds.contains(good.goodsId + "")) {
						selectedIds.clear();
						selectedGoods.clear();
						selectedIds.add(good.goodsId+"");
						selectedGoods.add(good);
						notifyDataSetChanged();
					}
				}
				// The message is sent on every tap, even when single mode left the selection
				// unchanged.
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
			}
		});

		// A parse error is printed and leaves the empty list, so that case and a null result both
		// fall back to the default image.
		List<String> tmpUrl = new ArrayList<String>();
		try {
			tmpUrl = tmpGood.parseFigureJson();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (null == tmpUrl || tmpUrl.size() <= 0) {
			holder.goodsImage.setImageResource(R.drawable.commom_goods);
		} else {

			ImageLoader.getInstance().displayImage(tmpUrl.get(0),
					holder.goodsImage,
					XunXinBizApplication.getInstance().goodsImageOptions);
		}
		holder.nameText.setText(tmpGood.goodsName);
		holder.priceText.setText(String.valueOf(tmpGood.goodsPrice));
		// The marks depend on state. In state 1, the grab mark shows only when the current time in
		// seconds lies within [startTime, endTime] and isLongTime is not 1. For example, start
		// 1000, end 2000 and now 1500 shows it.
		if (tmpGood.state == 2 || tmpGood.state == 5) {
			holder.downMark.setImageResource(R.drawable.goods_lower_mark);
			holder.grabMark.setImageResource(R.drawable.goods_grap_mark);
		}
		if(tmpGood.state==1){
			if((tmpGood.promotion.endTime>=(System.currentTimeMillis()/1000))&&(System.currentTimeMillis()/1000)>=tmpGood.promotion.startTime && tmpGood.promotion.isLongTime!=1){
				holder.grabMark.setImageResource(R.drawable.goods_grap_mark);
			}else{
				holder.grabMark.setImageResource(R.drawable.goods_nograp_mark);
			}
			holder.downMark.setImageResource(R.drawable.goods_lower_mark);
		}
		if(tmpGood.state==-1){
			holder.downMark.setImageResource(R.drawable.goods_nodown_mark);
			holder.grabMark.setImageResource(R.drawable.goods_nograp_mark);
		}
		if (tmpGood.isHot == 1) {
			holder.hotMark.setImageResource(R.drawable.goods_hot_mark);
		} else {
			holder.hotMark.setImageResource(R.drawable.goods_nohot_mark);
		}
		// This always replaces the price set above. Goods with price specs or specOpen 1 use
		// getPriceText. Otherwise state above 0 shows the promotion's newPrice, and other states
		// show goodsPrice, each prefixed with the store currency symbol.
		if (tmpGood.state > 0) {
			if(tmpGood.getPriceSpecs().size() > 0||tmpGood.specOpen == 1){
				holder.priceText.setText(tmpGood.getPriceText());
			}else{
				holder.priceText.setText(StorePrefs.getInstance().getCurrencySymbol()+priceFormat.format(tmpGood.promotion.newPrice));
			}
		}else{
			if(tmpGood.getPriceSpecs().size() > 0||tmpGood.specOpen == 1){
				holder.priceText.setText(tmpGood.getPriceText());
			}else{
				holder.priceText.setText(StorePrefs.getInstance().getCurrencySymbol()+priceFormat.format(tmpGood.goodsPrice));
			}
		}
		// Storage -1 shows the "ample stock" text instead of a number.
		if(tmpGood.goodsStorage==-1){
			holder.numText.setText("库存充足");
		}else{
			holder.numText.setText("库存:"+tmpGood.goodsStorage);
		}
		return arg1;
	}
}
