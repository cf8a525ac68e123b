/*
 * Edits the price, quantity and remark of one stocktake item and writes them back into the shared
 * StocktakeItem when OK is tapped. start stores the item in a static field and puts an int type in
 * the Intent. onCreate reads the type and builds the views. The type only chooses the title: 1
 * sets chukushangpin, and any other value keeps the layout's title. Every field stays editable,
 * the price can also be picked from three fixed options in SelectPopup, and each change to price
 * or quantity recomputes the total.
 */
package com.obnovia.stocktake.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.broadcast.StorePrefs;
import app.util.AndroidUtil;

import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.StringResourceIds;
import com.obnovia.stocktake.adapter.OnItemSelectListener;
import com.obnovia.stocktake.model.StocktakeItem;
import com.obnovia.stocktake.model.TreeNode;
import com.obnovia.stocktake.popup.SelectPopup;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class GoodsDetailInActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Set by start and read by onCreate. It is the caller's own object, so the writes in onClick
	 * reach the caller without any result being returned.
	 */
	private static StocktakeItem goods;
	/**
	 * Defaults to 0 when the extra is missing; only 1 changes anything.
	 */
	private int type;
	private EditText remarkEt, goodsPriceEt, actualStockEt;
	private TextView totalPriceTv, goodsNameTv, goodsNumberTv, barcodeTv, specNameTv, baseUnitTv, 
	okButton, deleteButton;
	private RelativeLayout backButton, jiaButton, jianButton;
	private LinearLayout specNameLayout;
	/**
	 * The item goes through the static field rather than the Intent, so the screen must be opened
	 * here to get an item.
	 */
	public static void start(Context context, StocktakeItem item, int type)
	{
		goods = item;
		Intent intent = new Intent(context, GoodsDetailInActivity.class);
		intent.putExtra("type", type);
		context.startActivity(intent);
	}
	private void initViews()
	{
		backButton = (RelativeLayout) findViewById(IdResources.back_bt);
		backButton.setOnClickListener(this);
		deleteButton = (TextView) findViewById(IdResources.delete_bt);
		deleteButton.setOnClickListener(this);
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
		TextView stockTv = (TextView) findViewById(IdResources.spec_stock);
		// The stock line is set only when specStock is non-empty, and it is prefixed with the
		// kucunm label. Otherwise the view keeps its layout text.
		if (!TextUtils.isEmpty(goods.specStock)) {
			stockTv.setText(getString(StringResourceIds.kucunm) + goods.specStock);
		}
		
		((TextView) findViewById(IdResources.price_unit_tv)).setText(StorePrefs.getInstance().getCurrencySymbol());
		((TextView) findViewById(IdResources.spec_price_tv)).setText(goods.specPrice);
		
		baseUnitTv = (TextView) findViewById(IdResources.base_unit_name);
		baseUnitTv.setText(goods.baseUnitName);
		
		jiaButton = (RelativeLayout) findViewById(IdResources.jia_bt);
		jiaButton.setOnClickListener(this);
		jianButton = (RelativeLayout) findViewById(IdResources.jian_bt);
		jianButton.setOnClickListener(this);
		
		remarkEt = (EditText) findViewById(IdResources.remark_et);
		remarkEt.setText(goods.remark);
		
		((TextView) findViewById(IdResources.price_unit_hou_tv)).setText(StorePrefs.getInstance().getCurrencyUnit());

		goodsPriceEt = (EditText) findViewById(IdResources.goods_price_et);
		goodsPriceEt.setText(goods.goodsPrice);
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
		
		actualStockEt = (EditText) findViewById(IdResources.actual_stock);
		actualStockEt.setText(goods.actualStock);
		// Puts the cursor after the preloaded quantity so that typing adds to the end of it.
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
		
		// Three options fixed when the screen is set up, built from specPrice, specPromotePrice
		// and costPrice. Each uses its price as the node id, and each label includes the currency
		// symbol.
		List<TreeNode> options = new ArrayList<TreeNode>();
		options.add(new TreeNode(goods.specPrice, "零售价" + "  "+StorePrefs.getInstance().getCurrencySymbol() + goods.specPrice));
		options.add(new TreeNode(goods.specPromotePrice, "现价" + "  "+StorePrefs.getInstance().getCurrencySymbol() + goods.specPromotePrice));
		options.add(new TreeNode(goods.costPrice, "参考成本价" + "  "+StorePrefs.getInstance().getCurrencySymbol() + goods.costPrice));
		
		((RelativeLayout) findViewById(IdResources.price_select)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new SelectPopup(GoodsDetailInActivity.this, "", options, -1, new OnItemSelectListener() {
					
					@Override
					public void onSelect(TreeNode item) {
						// Replaces the price with the chosen id. The price watcher then recomputes
						// the total.
						goodsPriceEt.setText(item.getId());
						goodsPriceEt.setSelection(goodsPriceEt.length());
					}
				}).showPopup();
			}
		});
		
		((TextView) findViewById(IdResources.price_unit_hou_tv2)).setText(StorePrefs.getInstance().getCurrencyUnit());

		totalPriceTv = (TextView) findViewById(IdResources.total_price_tv);
		// The fields were filled before their watchers were added, so the first total must be
		// computed here.
		updateTotalPrice();
		
		if (type == 1) {
			titleTv.setText(StringResourceIds.chukushangpin);
		}
	}
	
	/**
	 * Multiplies price by quantity, with empty text counting as 0. Price 3 and quantity 2.5 show
	 * "7.5". DecimalFormat groups thousands and keeps at most three decimals.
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
			// Incomplete input such as "-" or "." counts as 0.
		}
		DecimalFormat df = new DecimalFormat();
		double totalPrice = goodsPrice * stock;
		totalPriceTv.setText(df.format(totalPrice));
	}
	
	/**
	 * Back closes without saving. Delete sets isUploaded and closes. OK saves the fields into
	 * goods and closes. Plus and minus return early, so the screen stays open.
	 */
	public void onClick(View v) {
		if (v.getId() == IdResources.back_bt) {
			
		} else if (v.getId() == IdResources.delete_bt) {
			//删除
			goods.isUploaded = true;
		} else if (v.getId() == IdResources.ok_bt) {
			goods.goodsPrice = goodsPriceEt.getText().toString();
			goods.actualStock = actualStockEt.getText().toString();
			// An empty quantity is saved as "1", and a negative one is saved as formatDouble(0).
			// The price is stored as typed.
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
			// An empty field counts as 0, so the first tap shows 1.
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
			// Minus stops at 1: an empty field or 1.5 both end at 1.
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
		// Only back, delete and OK reach this line.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No item was passed through start, so the activity closes before any view is built.
		if (goods == null) {
			finish();
			return;
		}
		setContentView(R.layout.activity_goods_in_detail);
		type = getIntent().getIntExtra("type", 0);
		initViews();
	}

	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	
}
