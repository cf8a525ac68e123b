/*
 * Shows one stocktake item so its price, quantity and remark can be edited, and writes the edits
 * back into the shared StocktakeItem when OK is tapped. start stores the item in a static field
 * and passes a supplier id and a type string as extras. onCreate reads those extras, builds the
 * views in initViews, and calls ErpApi.querySelectPrice with the handler, which appends any
 * returned prices to the price options. A type of "ck" disables the editors and hides the delete,
 * plus, minus and price-select controls. In the other mode, text watchers keep the total equal to
 * price times quantity.
 */
package com.obnovia.stocktake.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.net.ErpApi;
import app.net.result.HttpResult;
import app.broadcast.StorePrefs;
import app.util.AndroidUtil;

import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.StringResourceIds;
import com.obnovia.stocktake.adapter.OnItemSelectListener;
import com.obnovia.stocktake.model.StocktakeItem;
import com.obnovia.stocktake.model.TreeNode;
import com.obnovia.stocktake.popup.DepotPricePopup;
import com.obnovia.stocktake.popup.HistoryPricePopup;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoodsDetailAddDepotActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Carries the item from start to onCreate instead of the Intent. It holds the caller's own
	 * object, so the assignments in onClick change the caller's item directly. Nothing clears it,
	 * so it keeps the last item passed to start.
	 */
	private static StocktakeItem goods;
	private EditText remarkEt, goodsPriceEt, actualStockEt;
	private TextView totalPriceTv, goodsNameTv, goodsNumberTv, barcodeTv, specNameTv, baseUnitTv, 
	okButton, deleteButton;
	private RelativeLayout backButton, jiaButton, jianButton;
	private LinearLayout specNameLayout;
	private String supId, type;
	/**
	 * Choices for the price popup: the cost-price entry added in initViews, then whatever the
	 * handler appends. Each node's id is the text that is put into the price field when that node
	 * is picked.
	 */
	private List<TreeNode> priceOptions;
	/**
	 * Open the screen through this method, because onCreate finishes at once when goods has not
	 * been set.
	 */
	public static void start(Context context, StocktakeItem item, String supId, String type)
	{
		goods = item;
		Intent intent = new Intent(context, GoodsDetailAddDepotActivity.class);
		intent.putExtra("sup_id", supId);
		intent.putExtra("type", type);
		context.startActivity(intent);
	}
	private void initViews()
	{
		backButton = (RelativeLayout) findViewById(IdResources.back_bt);
		backButton.setOnClickListener(this);
		deleteButton = (TextView) findViewById(IdResources.delete_bt);
		// In "ck" mode delete is hidden and has no listener, so back and OK are the only ways to
		// close the screen.
		if (type.equalsIgnoreCase("ck")) {
			deleteButton.setVisibility(View.GONE);
		} else {
			deleteButton.setOnClickListener(this);
		}
		
		okButton = (TextView) findViewById(IdResources.ok_bt);
		okButton.setOnClickListener(this);
		
		TextView titleTv = (TextView) findViewById(IdResources.title);
		
		goodsNameTv = (TextView) findViewById(IdResources.goods_name);
		goodsNameTv.setText(goods.goodsName);
		
		goodsNumberTv = (TextView) findViewById(IdResources.spec_goods_number);
		goodsNumberTv.setText(goods.specGoodsNumber);
		
		barcodeTv = (TextView) findViewById(IdResources.spec_goods_barcode);
		barcodeTv.setText(goods.goodsBarcode);
		
		specNameTv = (TextView) findViewById(IdResources.spec_name);
		specNameLayout = (LinearLayout) findViewById(IdResources.spec_name_ll);
		if (!TextUtils.isEmpty(goods.specName)) {
			specNameTv.setText(goods.specName);
		} else {
			specNameLayout.setVisibility(View.GONE);
		}
		
		((TextView) findViewById(IdResources.price_unit_tv)).setText(StorePrefs.getInstance().getCurrencySymbol());
		((TextView) findViewById(IdResources.spec_price_tv)).setText(goods.specPrice);
		
		baseUnitTv = (TextView) findViewById(IdResources.base_unit_name);
		baseUnitTv.setText(goods.goodsUnitName);
		
		// The conversion row is shown when isMoreUnit is "1" or the item has more than one unit.
		// Each unit whose translated value is above 1 adds "1<name>=<translated><base>;". For
		// example, a unit "box" with translated 12 and base "pc" adds "1box=" + formatDouble(12) +
		// "pc;". Units with translated of 1 or less add nothing.
		if (goods.isMoreUnit.equalsIgnoreCase("1") || goods.getUnitList().size() > 1) {
			((RelativeLayout) findViewById(IdResources.fzsl_rl)).setVisibility(View.VISIBLE);
			TextView fzslTv = (TextView) findViewById(IdResources.fzsl_tv);
			StringBuilder sb = new StringBuilder();
			for (int j = 0; j < goods.getUnitList().size(); j++) {
				if (goods.getUnitList().get(j).translated > 1) {
					String tempStr = goods.baseUnitName;
					// A base name that starts with a digit gets an "x" prefix so it does not merge
					// with the factor: base "500g" with factor 12 reads "12x500g", not "12500g".
					if(AndroidUtil.startsWithDigit(tempStr)){
						tempStr = "x"+tempStr;
					}
					sb.append("1");
					sb.append(goods.getUnitList().get(j).name);
					sb.append("=");
					sb.append(AndroidUtil.formatDouble(goods.getUnitList().get(j).translated));
					sb.append(tempStr);
					sb.append(";");
				}
			}
			fzslTv.setText(sb.toString());
		}
		
		
		jiaButton = (RelativeLayout) findViewById(IdResources.jia_bt);
		jianButton = (RelativeLayout) findViewById(IdResources.jian_bt);
		if (type.equalsIgnoreCase("ck")) {
			jiaButton.setVisibility(View.GONE);
			jianButton.setVisibility(View.GONE);
		} else {
			jiaButton.setOnClickListener(this);
			jianButton.setOnClickListener(this);
		}
		
		remarkEt = (EditText) findViewById(IdResources.remark_et);
		remarkEt.setText(goods.remark);
		if (type.equalsIgnoreCase("ck")) {
			remarkEt.setEnabled(false);
			remarkEt.setFocusable(false);
			remarkEt.setFocusableInTouchMode(false);
		}
		
		((TextView) findViewById(IdResources.price_unit_hou_tv)).setText(StorePrefs.getInstance().getCurrencyUnit());

		goodsPriceEt = (EditText) findViewById(IdResources.goods_price_et);
		goodsPriceEt.setText(goods.goodsPrice);
		if (type.equalsIgnoreCase("ck")) {
			goodsPriceEt.setEnabled(false);
			goodsPriceEt.setFocusable(false);
			goodsPriceEt.setFocusableInTouchMode(false);
		} else {
			// afterTextChanged runs on typing and also on setText from the price popups, so the
			// total follows every change to the price.
			goodsPriceEt.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					updateTotalPrice();
				}
			});
		}
		
		actualStockEt = (EditText) findViewById(IdResources.actual_stock);
		actualStockEt.setText(goods.actualStock);
		if (type.equalsIgnoreCase("ck")) {
			actualStockEt.setEnabled(false);
			actualStockEt.setFocusable(false);
			actualStockEt.setFocusableInTouchMode(false);
		} else {
			// Moves the cursor after the preloaded quantity so that typing adds to the end of it.
			actualStockEt.setSelection(actualStockEt.length());

			actualStockEt.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					updateTotalPrice();
				}
			});
		}
		
		// The first option uses goods.costPrice both as its id and as the amount shown in its
		// label.
		priceOptions = new ArrayList<TreeNode>();
		priceOptions.add(new TreeNode(goods.costPrice, "参考采购价" + "  "+StorePrefs.getInstance().getCurrencySymbol() + goods.costPrice));
		
		RelativeLayout priceSelectRl = (RelativeLayout) findViewById(IdResources.price_select);
		if (type.equalsIgnoreCase("ck")) {
			priceSelectRl.setVisibility(View.GONE);
		} else {
			priceSelectRl.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					new DepotPricePopup(GoodsDetailAddDepotActivity.this, "", priceOptions, -1, new OnItemSelectListener() {
						
						@Override
						public void onSelect(TreeNode item) {
							// An option with id "-100" is never put into the price field. It opens
							// HistoryPricePopup for this item, and the price comes from that
							// popup's selection instead.
							if (item.getId().equalsIgnoreCase("-100")) {
								new HistoryPricePopup(GoodsDetailAddDepotActivity.this, goods, new OnItemSelectListener() {

									@Override
									public void onSelect(TreeNode item) {
										goodsPriceEt.setText(item.getId());
										goodsPriceEt.setSelection(goodsPriceEt.length());
									}
								});
							} else {
								goodsPriceEt.setText(item.getId());
								goodsPriceEt.setSelection(goodsPriceEt.length());
							}
						}
					}).show();
				}
			});
		}
		
		((TextView) findViewById(IdResources.price_unit_hou_tv2)).setText(StorePrefs.getInstance().getCurrencyUnit());

		totalPriceTv = (TextView) findViewById(IdResources.total_price_tv);
		// The fields were filled with setText before the watchers were added, and "ck" mode has no
		// watchers at all, so this call computes the first total.
		updateTotalPrice();
		
		titleTv.setText(StringResourceIds.caigoushangpin);
	}
	
	/**
	 * Empty text counts as 0. A parse failure leaves that value, and any value not yet parsed, at
	 * 0: a price of "abc" means the quantity is never read and the total is 0. For example, price
	 * 2.5 and quantity 4 give 10, shown as "10". The default DecimalFormat groups thousands and
	 * keeps at most three decimals, so 1234.5678 shows as "1,234.568" in an English locale.
	 */
	private void updateTotalPrice() {
		double goodsPrice = 0;
		double stock = 0;
		try {
			if (!TextUtils.isEmpty(goodsPriceEt.getText().toString())) {
				goodsPrice = Double.parseDouble(goodsPriceEt.getText().toString());
			}
			if (!TextUtils.isEmpty(actualStockEt.getText().toString())){
				stock = Double.parseDouble(actualStockEt.getText().toString());
			}
		} catch (NumberFormatException e) {
		}
		DecimalFormat df = new DecimalFormat();
		double totalPrice = goodsPrice * stock;
		totalPriceTv.setText(df.format(totalPrice));
	}
	
	/**
	 * Back closes without saving. Delete sets isUploaded on the item and closes. OK copies the
	 * fields into goods and closes. Plus and minus change the quantity and return, so the screen
	 * stays open. Any other id is ignored.
	 */
	public void onClick(View v) {
		if (v.getId() == IdResources.back_bt) {
			
		} else if (v.getId() == IdResources.delete_bt) {
			//删除
			goods.isUploaded = true;
		} else if (v.getId() == IdResources.ok_bt) {
			goods.goodsPrice = goodsPriceEt.getText().toString();
			goods.actualStock = actualStockEt.getText().toString();
			// An empty quantity is saved as "1". A negative one is raised to 0, so "-3" is saved
			// as formatDouble(0). The price and remark are saved exactly as typed, even when
			// empty.
			if (TextUtils.isEmpty(goods.actualStock)) {
				goods.actualStock = "1";
			} else {
				double ss = Double.parseDouble(goods.actualStock);
				if(ss<0){
					ss=0;
				}
				goods.actualStock = AndroidUtil.formatDouble(ss);
			}
			goods.remark = remarkEt.getText().toString();
		} else if (v.getId() == IdResources.jia_bt) {
			double stock = 0;
			if (!TextUtils.isEmpty(actualStockEt.getText().toString())) {
				stock = Double.parseDouble(actualStockEt.getText().toString());
			}
			// With an empty field the count starts at 0, so the first tap gives 1. No upper limit
			// is applied.
			stock += 1;
			actualStockEt.setText(AndroidUtil.formatDouble(stock));
			actualStockEt.setSelection(actualStockEt.length());
			updateTotalPrice();
			return;
		} else if (v.getId() == IdResources.jian_bt) {
			double stock = 0;
			if (!TextUtils.isEmpty(actualStockEt.getText().toString())) {
				stock = Double.parseDouble(actualStockEt.getText().toString());
			}
			stock -= 1;
			// Minus never goes below 1. An empty field gives -1 and 1.5 gives 0.5, and both are
			// clamped to 1. OK, by contrast, keeps a typed 0.
			if (stock < 1) {
				stock = 1;
			}
			actualStockEt.setText(AndroidUtil.formatDouble(stock));
			actualStockEt.setSelection(actualStockEt.length());
			updateTotalPrice();
			return;
		} else {
			return;
		}
		// Only back, delete and OK reach this line; the other branches have already returned.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without an item from start there is nothing to show, so the activity finishes before
		// inflating its layout.
		if (goods == null) {
			finish();
			return;
		}
		setContentView(R.layout.activity_goods_depot_detail);
		// Read these before initViews, which calls type.equalsIgnoreCase and therefore needs the
		// "type" extra to be present.
		supId = getIntent().getStringExtra("sup_id");
		type = getIntent().getStringExtra("type");
		
		initViews();
		
		// The query sends the item's goods, spec and unit ids together with the supplier id taken
		// from the Intent.
		ErpApi erpApi = new ErpApi(this, handler, 0);
		erpApi.querySelectPrice(goods.goodsId, goods.specId, goods.goodsUnitId, supId);
	}

	/**
	 * Created during construction with no looper argument, so it runs on the thread that built the
	 * activity.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){

		public void handleMessage(Message msg) {
			// Expects an HttpResult stored under "result". When it is not successful, the options
			// stay unchanged.
			HttpResult baseMessage = (HttpResult) msg.getData().getSerializable(
					"result");
			if (baseMessage.isSuccess()) {
				JSONObject obj = baseMessage.getJson();
				JSONArray json;
				try {
					json = obj.getJSONArray("datas");
					JSONObject jsonObject;
					for (int i = 0; i < json.length(); i++) {
						jsonObject = json.getJSONObject(i);
						String name = "";
						// Each "datas" entry becomes an option whose id is "value" and whose label
						// is "type_name" + currency symbol + value. A JSON null becomes an empty
						// string. A JSON error stops the loop but keeps the options added so far.
						if(!jsonObject.isNull("type_name")){
							name = jsonObject.getString("type_name");
						}
						String price = "";
						if(!jsonObject.isNull("value")){
							price = jsonObject.getString("value");
						}
						priceOptions.add(new TreeNode(price, name+StorePrefs.getInstance().getCurrencySymbol()+price));
					}
				} catch (Exception e) {
				}
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	
}
