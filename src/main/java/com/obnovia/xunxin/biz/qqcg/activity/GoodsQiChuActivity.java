/*
 * Lets the user edit the opening stock of one goods spec, one row per WarehouseStock in
 * spec.initStocks, with quantity, price, storage location, remark and optional per-row min/max
 * values. The spec and mode arrive through static fields set by start(). Each edit is written
 * straight into the shared WarehouseStock objects, so the caller sees the changes without any
 * result being returned. onCreate loads cached depot locations, decides whether all rows share one
 * min/max pair, builds the rows and then requests fresh locations; resultHandler rebuilds the rows
 * when they arrive. onDestroy copies the shared min/max into every row before clearing spec.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.net.result.HttpResult;
import app.model2.Goods;
import app.model2.WarehouseStock;
import app.broadcast.StorePrefs;
import app.net.GoodsApi;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.popup.OptionItem;
import com.obnovia.xunxin.biz.qqcg.view.popup.SelectPopup2;
import com.obnovia.xunxin.biz.qqcg.view.popup.ToastPopup;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoodsQiChuActivity extends BaseActivity2 {

	/**
	 * Set by start() before launch, read from onCreate on, and spec is set to null in onDestroy
	 * once the screen is finishing.
	 * The screen must be opened through start().
	 */
	private static Goods spec;
	/**
	 * When 1, a row's quantity field cannot be typed into and opens the batch screen through
	 * PiChiClickListener instead; any other value makes it a plain editable number.
	 */
	private static int    mode;
	
    /**
     * Assigned in onCreate and left package-visible because PiChiClickListener reads it to launch
     * the batch screen.
     */
    Context context;

    /**
     * The intent carries no extras, so the arguments live in the static fields; a second call
     * before the first screen is created overwrites them.
     */
    public static void start(Context context, Goods spec, int mode) {
        Intent intent = new Intent(context, GoodsQiChuActivity.class);
        GoodsQiChuActivity.spec = spec;
        GoodsQiChuActivity.mode = mode;
        context.startActivity(intent);
    }
    
    private ImageView  switchImg;
    private TextView   specNameView;
    private EditText   minStockEt, maxStockEt;
    private LinearLayout listLayout;
    private RelativeLayout minStockRl, maxStockRl;
    /**
     * True when the top min/max fields apply to all rows and the per-row min/max fields are
     * hidden; false shows a min/max pair on each row.
     */
    private boolean    sameMinMax;
    /**
     * Each item holds a location id and its label, with the owning depot id as a string in its
     * tag; filled from the cache in onCreate and replaced by the server reply.
     */
    private List<OptionItem> depotLocations = new ArrayList<OptionItem>();

    private void initTitleBar() {
        final TitleBar2 titleBar = getTitleBar();
        titleBar.setTitle("设置期初值", Color.rgb(255, 255, 255));
        titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Confirm just closes the screen like back, since the rows already hold their edits and
        // onDestroy applies the shared min/max.
        titleBar.setRightButton("   确定  ", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    
    private void initViews() {
    	minStockRl = (RelativeLayout) this.findViewById(R.id.min_stock_et_rl);
    	maxStockRl = (RelativeLayout) this.findViewById(R.id.max_stock_et_rl);
    	
    	minStockEt = (EditText) this.findViewById(R.id.min_stock_et);
    	maxStockEt = (EditText) this.findViewById(R.id.max_stock_et);
    	
    	RelativeLayout yjzToastRl = (RelativeLayout) this.findViewById(R.id.yjz_toast_rl);
		yjzToastRl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				ToastPopup toastPopup = new ToastPopup(context);
				toastPopup.show("当库存低于预警值时首页会显示预警信息");
			}
		});
    	
    	switchImg = (ImageView) this.findViewById(R.id.yjzxt_switch_img);
    	RelativeLayout yjzxtRl = (RelativeLayout) this.findViewById(R.id.yjzxt_rl);
    	// Flips between shared and per-row min/max, then rebuilds the rows so their own min/max
    	// fields appear or disappear.
    	yjzxtRl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				if(sameMinMax) {
					sameMinMax = false;
					switchImg.setBackgroundResource(R.drawable.add_goods_spec_y);
					minStockRl.setVisibility(View.GONE);
					maxStockRl.setVisibility(View.GONE);
				}
				else {
					sameMinMax = true;
					switchImg.setBackgroundResource(R.drawable.add_goods_spec_x);
					minStockRl.setVisibility(View.VISIBLE);
					maxStockRl.setVisibility(View.VISIBLE);
				}
				refreshList();
			}
		});
    	
    	specNameView = (TextView) this.findViewById(R.id.spec_name_tv);
    	// spec is non-null here because onCreate returns early when it is missing.
    	if(!TextUtils.isEmpty(spec.specsName)) 
    		specNameView.setText(spec.specsName);
    	else 
    		specNameView.setText("规格名称");
    	
    	listLayout = (LinearLayout) this.findViewById(R.id.list_ll);
    }
    
    /**
     * Rebuilds every row from spec.initStocks and reads each field's text back from the stock
     * objects, so values already captured by the watchers survive a rebuild. Runs in onCreate, on
     * the min/max toggle and after each location reply.
     */
    private void refreshList() {
    	listLayout.removeAllViews();
    	for(int i=0; i<spec.initStocks.size(); i++) {
    		final WarehouseStock stock = spec.initStocks.get(i);
    		View item = LayoutInflater.from(context).inflate(R.layout.goods_qichu_item, null);
    		
    		TextView pickupDepotView = (TextView) item.findViewById(R.id.pickup_name_and_depot_name);
    		String pickupDepot;
    		// Example: pickupName "A" and depotName "B" give "A>B"; an empty pickupName shows the
    		// depot name alone.
    		if(!TextUtils.isEmpty(stock.pickupName)) 
    			pickupDepot = stock.pickupName + ">" + stock.depotName;
    		else 
    			pickupDepot = stock.depotName;
    		pickupDepotView.setText(pickupDepot);
    		
    		final EditText text = (EditText) item.findViewById(R.id.init_stock_et);
    		// A quantity of zero or less leaves the field empty.
    		if(stock.initStock > 0) text.setText(stock.initStock + "");
    		// Batch mode makes the field unfocusable so it only reacts to clicks;
    		// PiChiResultListener writes the new total back into this same field.
    		if(mode==1) {
    			item.findViewById(R.id.is_pi_tag).setVisibility(View.VISIBLE);
    			text.setFocusable(false);
    			text.setOnClickListener(new PiChiClickListener(this, stock, text));
    		}
    		else 
            text.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					
				}
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}
				// Clearing the field does not reset initStock, because empty text is skipped; text
				// such as "-" fails to parse and also keeps the previous value.
				public void afterTextChanged(Editable s) {
					if(!TextUtils.isEmpty(s.toString())) {
						try {
							stock.initStock = Double.parseDouble(s.toString());
						} catch(NumberFormatException e) {
							// incomplete number, keep the previous value
						}
					}
				}
			});
    		
    		EditText priceEt = (EditText) item.findViewById(R.id.goods_price_et);
    		if(stock.goodsPrice > 0) priceEt.setText(stock.goodsPrice + "");
    		priceEt.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					
				}
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}
				// Same rules as the quantity: empty or unparsable text leaves goodsPrice
				// unchanged.
				public void afterTextChanged(Editable s) {
					if(!TextUtils.isEmpty(s.toString())) {
						try {
							stock.goodsPrice = Double.parseDouble(s.toString());
						} catch(NumberFormatException e) {
							// incomplete number, keep the previous value
						}
					}
				}
			});
    		
    		final TextView locationText = (TextView) item.findViewById(R.id.location_et);
    		// The label comes from a case-insensitive id match. A null or unmatched locationId
    		// leaves the layout's own text, and if several ids match, the last one wins.
    		for(int k=0; k < depotLocations.size(); k++) {
    			if(depotLocations.get(k).getId().equalsIgnoreCase(stock.locationId))
    				locationText.setText(depotLocations.get(k).getLabel());
    		}
    		locationText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The options start with "未选择" under id "0", followed only by the locations
					// whose tag equals this row's depotId as text; for example, depotId 3 matches
					// tag "3".
					List<OptionItem> specList = new ArrayList<OptionItem>();
					specList.add(new OptionItem("0", "未选择"));
					for(int i=0; i< depotLocations.size(); i++) {
						if(String.valueOf(stock.depotId).equalsIgnoreCase(depotLocations.get(i).getTag())) 
							specList.add(depotLocations.get(i));
					}
					// Preselects index 0 unless a listed id matches locationId; picking "未选择"
					// stores "0" as the location.
					int defaultItem = 0; 
					for(int i=0; i<specList.size(); i++) {
						OptionItem item = specList.get(i);
						if(item.getId().equalsIgnoreCase(stock.locationId)) defaultItem = i;
					}
					SelectPopup2 popup = new SelectPopup2(context, "请选择", specList, 
						defaultItem, new SelectPopup2.OnSelectListener() {
							public void onSelected(OptionItem item) {
								stock.locationId = item.getId();
								locationText.setText(item.getLabel());
							}
						});
					popup.show();
				}
			});
    		
    		EditText remarkEt = (EditText) item.findViewById(R.id.remark_et);
    		remarkEt.setText(stock.remark + "");
    		
    		remarkEt.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					
				}
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}
				public void afterTextChanged(Editable s) {
					stock.remark = s.toString();
				}
			});
    		
    		// In shared mode, each row's min/max is set from the top fields in onDestroy rather
    		// than here.
    		if(sameMinMax) {
    			item.findViewById(R.id.min_stock_et_rl).setVisibility(View.GONE);
    			item.findViewById(R.id.max_stock_et_rl).setVisibility(View.GONE);
    		}
    		else {
    			EditText mintv = (EditText) item.findViewById(R.id.min_stock_et);
    			mintv.setText(stock.minStock + "");
    			mintv.addTextChangedListener(new TextWatcher() {
    				public void onTextChanged(CharSequence s, int start, int before,
    						int count) {
    					
    				}
    				public void beforeTextChanged(CharSequence s, int start, int count,
    						int after) {
    					
    				}
    				public void afterTextChanged(Editable s) {
    					// Min and max are kept as raw strings with no numeric check; empty text
    					// keeps the previous value.
    					if(!TextUtils.isEmpty(s.toString())) stock.minStock = s.toString();
    				}
    			});
    			
    			EditText maxtv = (EditText) item.findViewById(R.id.max_stock_et);
    			maxtv.setText(stock.maxStock + "");
    			maxtv.addTextChangedListener(new TextWatcher() {
    				public void onTextChanged(CharSequence s, int start, int before,
    						int count) {
    					
    				}
    				public void beforeTextChanged(CharSequence s, int start, int count,
    						int after) {
    					
    				}
    				public void afterTextChanged(Editable s) {
    					if(!TextUtils.isEmpty(s.toString())) stock.maxStock = s.toString();
    				}
    			});
    		}
    		
    		listLayout.addView(item);
    	}
    }
    
    /**
     * Handles GoodsApi's reply under what 0, with the HttpResult stored under "result"; it returns
     * early once the screen is finishing or destroyed, so it never touches views that are being
     * torn down.
     */
    @SuppressLint("HandlerLeak")
	private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(isFinishing() || isDestroyed()) return;

            switch (msg.what) {
            case 0 :
            	HttpResult result = (HttpResult) msg.getData().getSerializable("result");
    			if (result.isSuccess()) {
    				JSONObject json = result.getJson();
    				try {
    					JSONObject datas = json.getJSONObject("datas");
    					// If "datas" is missing, getJSONObject throws, the outer catch swallows
    					// the error, and the rows are still rebuilt from the cached locations.
    					if(!datas.isNull("depot_location")) {
    						// A parse error keeps the cached locations. The list and the cache are
    						// replaced only when the whole array parses.
    						try {
    							JSONArray items = datas.getJSONArray("depot_location");
    							List<OptionItem> parsed = new ArrayList<OptionItem>();
    							for(int i=0; i <items.length(); i++) {
    								JSONObject item = items.getJSONObject(i);
    								OptionItem optionItem = new OptionItem(item.getString("id"), item.getString("location"));
    								optionItem.setTag(item.getString("depot_id"));
    								parsed.add(optionItem);
    							}
    							depotLocations.clear();
    							depotLocations.addAll(parsed);
    							// Stored under the same store-specific key that onCreate reads, so
    							// the next opening starts with these locations.
    							StorePrefs.getInstance().saveString("depot_location" + StorePrefs.getInstance().getStoreId(), items.toString());
    						} catch(Exception e) {
    							// keep the cached locations
    						}
    					}
    				} catch(Exception e) {e.printStackTrace();}
    			}
    			else {
    				// On failure the server message is shown, and the rows are still rebuilt below
    				// with the cached locations.
    				Toast.makeText(GoodsQiChuActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
    			}
    			refreshList();
            	break;
            }
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without start() having set spec, the screen has nothing to edit and closes at once.
		if (spec == null) {
			finish();
			return;
		}
		this.setContentView(R.layout.goods_qichu_activity);
		context = this;
		initTitleBar();
		initViews();
		
		try {
			// If the cached text fails to parse, the list keeps whatever items were added before
			// the failure, possibly none, until the server reply replaces it.
			String locationStr = StorePrefs.getInstance().getStringValue("depot_location" + StorePrefs.getInstance().getStoreId());
			depotLocations.clear();
			JSONArray items = new JSONArray(locationStr);
			for(int i=0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				OptionItem optionItem = new OptionItem(item.getString("id"), item.getString("location"));
				optionItem.setTag(item.getString("depot_id"));
				depotLocations.add(optionItem);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// Shared mode is chosen when there are no rows or every row's min and max equal the first
		// row's, ignoring case. Example: rows (5,10),(5,10) give shared mode, while (5,10),(5,20)
		// give per-row fields.
		sameMinMax = true;
		String tempMax = "";
		String tempMin = "";
		if(spec.initStocks.size() > 0) {
			WarehouseStock stock = spec.initStocks.get(0);
			tempMin = stock.minStock;
			tempMax = stock.maxStock;
		}
		for(int i=1; i< spec.initStocks.size(); i++) {
			WarehouseStock stock = spec.initStocks.get(i);
			if(!stock.minStock.equalsIgnoreCase(tempMin) || !stock.maxStock.equalsIgnoreCase(tempMax)) {
				sameMinMax = false;
				break;
			}
		}

		// In shared mode the top fields start from the first row's values, or stay empty when
		// there are no rows.
		if(sameMinMax){
			switchImg.setBackgroundResource(R.drawable.add_goods_spec_x);
			minStockRl.setVisibility(View.VISIBLE);
			maxStockRl.setVisibility(View.VISIBLE);
			minStockEt.setText(tempMin);
			maxStockEt.setText(tempMax);
		}
		
		refreshList();
		// Requested after the rows are drawn, so they show the cached labels until the reply
		// triggers a rebuild.
		new GoodsApi(this, resultHandler, 0).requestDepotLocations();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// In shared mode the non-empty top min/max fields overwrite every row's values. This must
		// run before spec is cleared below.
		if(sameMinMax) {
			// Example: top min "2" with an empty max sets every row's minStock to "2" and leaves
			// each maxStock unchanged.
			String min = minStockEt.getText().toString();
			String max = maxStockEt.getText().toString();
			for(int i=0; i<spec.initStocks.size(); i++) {
				if(!TextUtils.isEmpty(min)) spec.initStocks.get(i).minStock = min;
				if(!TextUtils.isEmpty(max)) spec.initStocks.get(i).maxStock = max;
			}
		}
		// Cleared only when finishing, so a destroy for a configuration change keeps spec for the
		// recreated screen.
		if(isFinishing()) spec = null;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	

}
