/*
 * Shows a list of Goods2 rows whose prices can be edited in place, and writes each typed price
 * straight back into the backing list. getView inflates a new row on every call and fills in the
 * image, name, barcode and price. It attaches a touch listener and a text watcher to the price
 * field, and both read the row index stored as that field's tag. The touch listener records the
 * last touched row in selectedPosition, and getView uses it to give that row's field focus again
 * when the list is redrawn. setItems replaces the list without notifying observers, so the caller
 * must refresh the list view afterwards.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;

import app.broadcast.StorePrefs;
import app.model2.Goods2;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public class GoodsHouseEditAdapter extends BaseAdapter {

	private Context context;
	private List<Goods2> items = new ArrayList<Goods2>();
	/**
	 * Index of the row whose price field was last released after a touch; -1 means no row, so no
	 * field is refocused.
	 */
	private Integer selectedPosition = -1;
	/**
	 * Fixed US symbols keep the decimal separator a dot whatever the device locale, so
	 * Double.valueOf can parse the formatted string back.
	 */
	private DecimalFormat priceFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));


	public GoodsHouseEditAdapter(Context context) {
		this.context = context;
		
	}

	public void setItems(List<Goods2> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored and a new row is inflated on every call, so each row gets its own
		// holder and listeners and no holder is stored as a tag.
		View v = LayoutInflater.from(context).inflate(R.layout.goods_house_edit_item, null);
		GoodsEditHolder holder = new GoodsEditHolder();
		RelativeLayout litem = (RelativeLayout) v.findViewById(R.id.litem);
		holder.checkBox = (TextView) v.findViewById(R.id.checkbox1);

		holder.goodsImage = (ImageView) v.findViewById(R.id.goods_image);
		holder.nameText = (TextView) v.findViewById(R.id.goods_name);
		holder.barcodeText = (TextView) v.findViewById(R.id.goods_number);
		holder.priceLabel = (TextView) v.findViewById(R.id.goods_price_tv);
		
		
		holder.priceLabel.setText("定价  " + StorePrefs.getInstance().getCurrencySymbol());
		holder.priceInput = (EditText) v.findViewById(R.id.goods_price);
		holder.priceInput.setText((items.get(position).goodsPrice)+"");
		final Goods2 goods = items.get(position);

		// The row index is kept on the field itself so the touch listener and the text watcher can
		// tell which item to update.
		holder.priceInput.setTag(position);
		// remember which row's price field was touched so it can regain focus after a refresh
		holder.priceInput.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP){
					selectedPosition = (Integer) v.getTag();
				}
				return false;
			}
		});

		class PriceTextWatcher implements TextWatcher {
			private GoodsEditHolder holder;

			public PriceTextWatcher(GoodsEditHolder holder) {
				this.holder = holder;
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Clearing the field returns early, so the item keeps its previous price.
				if (s == null || "".equals(s.toString())) {
					return;
				} else {
					int position = (Integer) holder.priceInput.getTag();
					String text = s.toString();
					if (TextUtils.isEmpty(text)) {
						items.get(position).goodsPrice = 0.0;
					} else {
						// A lone dot is an unfinished number, so it is ignored until digits
						// follow.
						if (text.equalsIgnoreCase(".")) {
							return;
						}
						// A leading dot gets a zero in front, e.g. ".5" becomes "0.5" before
						// parsing.
						if (text.indexOf(".") == 0) {
							text = "0" + text;
						}
						// The price is rounded to two decimals by formatting and then reparsing,
						// e.g. typing "1.999" gives "2.00", which is stored as 2.0.
						items.get(position).goodsPrice = Double
								.valueOf(priceFormat.format(Double
										.valueOf(text)));
					}
				}
			}
		}

		holder.priceInput.addTextChangedListener(new PriceTextWatcher(holder));

		holder.checkBox.setVisibility(View.GONE);
		holder.nameText.setTextColor(Color.rgb(0, 0, 0));
		holder.priceInput.setTextColor(Color.rgb(255, 0, 0));
		holder.barcodeText.setTextColor(Color.rgb(0, 0, 0));
		holder.priceLabel.setTextColor(Color.rgb(255, 0, 0));

		List<String> goodsFigureUrls = new ArrayList<String>();
		try {
			goodsFigureUrls = goods.parseFigureJson();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (goodsFigureUrls != null && goodsFigureUrls.size() > 0) {
			ImageLoader.getInstance().displayImage(goodsFigureUrls.get(0),
					holder.goodsImage,
					XunXinBizApplication.getInstance().goodsImageOptions);
		} else {
			holder.goodsImage.setImageResource(R.drawable.commom_goods);
		}
		holder.nameText.setText(goods.goodsName);
		holder.barcodeText.setText("条码 " + goods.goodsBarcode);
		// Only the row the user last touched is refocused, so the cursor stays in that field after
		// the list is redrawn.
		if(selectedPosition != -1 && selectedPosition == position)
	        holder.priceInput.requestFocus();
		return v;
	}

	class GoodsEditHolder {
		public TextView checkBox;
		public ImageView goodsImage; // 显示商品图片
		public TextView nameText; // 商品名称
		public TextView barcodeText; // 商品条码
		public EditText priceInput; // 商品价格
		public TextView priceLabel;
	}

}
