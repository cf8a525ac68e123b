package com.obnovia.xunxin.biz.qqcg.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.model2.GoodsCategory;
import app.model2.ItemGroup;
import app.model2.Goods;
import base.lib.app.data.model.GoodsInfo;
import base.lib.app.data.model.GoodsDetail;
import app.broadcast.StorePrefs;
import app.util.StringUtils2;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.lib.view.dragsortgrid.DynamicGridView;
import com.obnovia.lib.view.images.PhotoVedioBean;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.activity.imgmultiselect.MultiBucketChooserActivity;
import com.obnovia.xunxin.biz.qqcg.adapter.PhotoGridAdapter;
import com.obnovia.xunxin.biz.qqcg.adapter.GoodsTypeAdapter;
import com.obnovia.xunxin.biz.qqcg.adapter.SpecGridAdapter;
import com.obnovia.xunxin.biz.qqcg.adapter.SpecItemGridAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.popup.SaleModeSettingPopup;
import com.obnovia.xunxin.capture.camera.CaptureActivity;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class GoodsAddActivity extends BaseActivity2 implements
		View.OnClickListener,View.OnFocusChangeListener{
	private static float density;
	private static boolean goodsSaved;
	private LinearLayout addCategoryLayout;
	private TextView selectSpecNameText;
	private LinearLayout moreLayout;
	private TextView addSpecItemText;
	private GoodsInfo originalGoods;
	private EditText nameEdit;
	private TextView addSpecText;
	private TextView emptyStateText;
	private LinearLayout primaryImageLayout;
	private EditText costEdit;
	private boolean isSubmitPending;
	private RelativeLayout specBatchLayout;
	private TextView specSummaryText;
	private ImageView coverImage;
	private EditText codeEdit;
	private LinearLayout mediaLayout;
	private EditText serviceEdit;
	private RelativeLayout specBatchCloseLayout;
	private TextView editSpecBatchText;
	private ListView categoryListView;
	private LinearLayout specBatchContainer;
	private GoodsTypeAdapter categoryAdapter;
	private LinearLayout addLayout;
	private List<GoodsCategory> categoryList;
	private RelativeLayout specDetailLayout;
	private RelativeLayout specDetailLayout2;
	private Button saveButton;
	private TextView unitText;
	private LinearLayout singleSpecLayout;
	private boolean isEditing;
	private ImageView extraImage;
	private boolean dirty;
	private ScrollView toastScrollView;
	private TextView categoryText;
	private EditText descEdit;
	private LinearLayout addLayout2;
	private ImageView recordImage;
	private TextView promoteStatusText;
	private ImageView playImage;
	private SaleModeSettingPopup saleModePopup;
	private TextView recordTimeText;
	private SimpleDateFormat dateFormat;
	private TextView playTimeText;
	private SimpleDateFormat timeFormat;
	private String lastFilterValue;
	private RelativeLayout specNamePanel;
	private String filterTag;
	private RelativeLayout chooseUnitLayout;
	private TextView saleTypeText;
	private ImageView expandIcon;
	private boolean flag;
	private int goodsCategoryId;
	private ImageView extraImage2;
	private EditText codeEdit2;
	private ImageView addCategoryImage;
	private RelativeLayout saleTypeLayout;
	private ArrayList<PhotoVedioBean> selectedPhotos;
	private RelativeLayout returnPolicyLayout;
	private int dragStartPosition;
	private RelativeLayout categoryLayout;
	private int dragEndPosition;
	private TextView returnPolicyText;
	private View recordPanel;
	private String categoryName;
	private TextView shelfStatusText;
	private View specDivider;
	private EditText remarkEdit;
	private LinearLayout mainLayout;
	private EditText keywordEdit;
	private DynamicGridView imageGrid;
	private RelativeLayout addCategoryPanel;
	private RelativeLayout stayLayout;
	private PhotoGridAdapter imageAdapter;
	private EditText nameEdit2;
	private TextView stockModeText;
	private Chronometer chronometer;
	private TextView moreText;
	private boolean stockDeleteRequested;
	private RelativeLayout unitPanel;
	private SharedPreferences prefs;
	private boolean isManySpecs;
	private RelativeLayout saleTypePanel;
	private EditText costEdit2;
	private ImageView promoteArrowImage;
	private RelativeLayout returnPolicyPanel;
	private DynamicGridView attachGrid;
	private View maskView;
	private EditText barcodeInput;
	private PhotoGridAdapter attachAdapter;
	private TextView deliveryText;
	private int recordSeconds;
	private DynamicGridView specGrid;
	private DynamicGridView specItemGrid;
	private TextView unitNameText;
	private SpecGridAdapter goodsInfoHelper;
	private ImageView deleteRecordImage;
	private SpecItemGridAdapter specItemAdapter;
	private ImageView audioImage;
	private LinearLayout saleRatioLayout;
	private LinearLayout wholeSaleLayout;
	private int recordState = 0;
	private int playState = 0;
	private String recordFilePath = null;
	private MediaRecorder recorder = null;
	private MediaPlayer player = null;
	private Context context = null;
	private GoodsInfo goodsModel = null;
	private RelativeLayout activePanel = null;
	private GoodsDetail goodsDetail = new GoodsDetail();
	private GoodsCategory selectedCategory = null;
	private int categoryIndex = 0;
	private ConfirmDialog dialog = null;
	private GoodsAddHandler handler = new GoodsAddHandler(this);
	private DecimalFormat priceFormat = new DecimalFormat("0.00");
	private List<ItemGroup> specGroups = new ArrayList<>();
	private List<Goods> goodsSpecs = new ArrayList<>();
	private Hashtable<String, Goods> specMap = new Hashtable<>();
	private Hashtable<String, String> specNameMap = new Hashtable<>();
	private List<Goods> allSpecPrices = new ArrayList<>();

	private void refreshPromoteStatus()
	{
		LinearLayout layout = null;
		// Spec rows may live in primaryImageLayout or in mainLayout. When both are empty, a fresh
		// LinearLayout with no children is used, so the loop below runs zero times.
		if (primaryImageLayout.getChildCount() > 0)
		{
			layout = primaryImageLayout;
		}else if(mainLayout.getChildCount()>0)
		{
			layout = mainLayout;
		}else{
			layout = new LinearLayout(this);
		}

		for (int i = 0; i < layout.getChildCount(); i++)
		{
			View v = layout.getChildAt(i);
			if (v == null) continue;
			// Type "-1" means the promotion is switched off, which hides the promote price field
			// on every spec row. Any other type shows it.
			if (goodsModel.qianggouType.equalsIgnoreCase("-1"))//关闭促销
			{
				v.findViewById(R.id.goods_promoteprice_rl).setVisibility(View.GONE);
			}
			else
			{
				v.findViewById(R.id.goods_promoteprice_rl).setVisibility(View.VISIBLE);
			}

		}
		if (goodsModel.qianggouType.equalsIgnoreCase("-1"))
		{
			promoteStatusText.setText("已关闭");
		}
		else if (goodsModel.qianggouType.equalsIgnoreCase("0"))
		{
			promoteStatusText.setText("已开启");
		}
		else if (goodsModel.qianggouType.equalsIgnoreCase("1"))
		{
			// qianggouStartTime and qianggouEndTime are in seconds, so they are scaled to
			// milliseconds before comparing with the clock. The 1000L keeps the product in long
			// arithmetic; for example, 86400 seconds becomes 86,400,000 ms. Before the start time
			// the text reads not started, after the end time it reads ended, and otherwise it
			// shows the end time.
			if(goodsModel.qianggouStartTime*1000L>System.currentTimeMillis()){
				promoteStatusText.setText("未开始");
			}else if(goodsModel.qianggouEndTime*1000L<System.currentTimeMillis()){
				promoteStatusText.setText("已结束");
			}else{
				promoteStatusText.setText("到" + dateFormat.format(new Date(goodsModel.qianggouEndTime * 1000L)) + "结束");
			}
		}
		else if (goodsModel.qianggouType.equalsIgnoreCase("2"))
		{
			// The daily window shows only the time of day. Any date part in the stored seconds is
			// dropped by timeFormat.
			promoteStatusText.setText("每天" + timeFormat.format(new Date(goodsModel.qianggouStartTime * 1000L)) + "到"
					+ timeFormat.format(new Date(goodsModel.qianggouEndTime * 1000L)));

		}
		else if (goodsModel.qianggouType.equalsIgnoreCase("3"))
		{
			String start = "";
			// startDw and endDw hold "1" to "7" for Monday to Sunday. Any other value leaves the
			// day part as an empty string, and only the times are shown.
			switch (goodsModel.startDw)
			{
				case "1":
					start = "周一";
					break;
				case "2":
					start = "周二";
					break;
				case "3":
					start = "周三";
					break;
				case "4":
					start = "周四";
					break;
				case "5":
					start = "周五";
					break;
				case "6":
					start = "周六";
					break;
				case "7":
					start = "周日";
					break;
			}
			String end = "";
			switch (goodsModel.endDw)
			{
				case "1":
					end = "周一";
					break;
				case "2":
					end = "周二";
					break;
				case "3":
					end = "周三";
					break;
				case "4":
					end = "周四";
					break;
				case "5":
					end = "周五";
					break;
				case "6":
					end = "周六";
					break;
				case "7":
					end = "周日";
					break;
			}
			promoteStatusText.setText("每周" + start + timeFormat.format(new Date(goodsModel.qianggouStartTime * 1000L)) + "到" + end
					+ timeFormat.format(new Date(goodsModel.qianggouEndTime * 1000L)));
		}
		else if (goodsModel.qianggouType.equalsIgnoreCase("4"))
		{
			// In monthly mode, startDw and endDw are printed directly as days of the month. For
			// example, "5" and "20" give the 5th to the 20th.
			promoteStatusText.setText("每月" + goodsModel.startDw + "号" + timeFormat.format(new Date(goodsModel.qianggouStartTime * 1000L)) + "到"
					+ goodsModel.endDw + "号" + timeFormat.format(new Date(goodsModel.qianggouEndTime * 1000L)));
		}
	}

	/**
	 * The grid height is adjusted before the adapter refreshes, so the grid inside the scroll view
	 * sizes to its items.
	 */
	private void refreshSpecGrid() {
		DynamicGridView gridView = specGrid;
		GoodsAddActivity.adjustGridHeight(gridView);
		goodsInfoHelper.notifyDataSetChanged();
	}
	
	/**
	 * This rebuilds one editable row per entry in goodsSpecs. Both containers are cleared first,
	 * primaryImageLayout stays hidden, and the new rows go into mainLayout. Calling it again
	 * therefore replaces the rows rather than adding to them.
	 */
	private void rebuildSpecOptionViews() {
		final LinearLayout container = primaryImageLayout;
		container.removeAllViews();
		container.setVisibility(View.GONE);
		mainLayout.removeAllViews();
		for (int i = 0; i < goodsSpecs.size(); i++)
		{
			Goods info = goodsSpecs.get(i);
			final View optionView = LayoutInflater.from(this).inflate(R.layout.new_spec_option_item,null);
			// The row is tagged with its specs key so it can be matched back to its Goods entry.
			optionView .setTag(info.specs);
			EditText editText = (EditText) optionView.findViewById(R.id.goods_spec_et);
			editText.setVisibility(View.VISIBLE);
			// A spec named "默认" or with an empty name is treated as unnamed. When it is the only
			// spec, its title row is hidden, so the goods appear to have a single spec.
			if(!info.specsName.equals("默认")&&(!"".equals(info.specsName))){
				editText.setText(info.specsName);
			}else{
				if(i==0&&goodsSpecs.size()==1)
				{
					optionView.findViewById(R.id.spec_title_rl).setVisibility(View.GONE);
				}
			}
			//上线规格判断
			if(goodsModel.hzSaleCtrl==1&& StorePrefs.getInstance().getPickupSaleType().equalsIgnoreCase("1"))
			{
				optionView.findViewById(R.id.hz_stock_et_rl).setVisibility(View.VISIBLE);
			}else{
				optionView.findViewById(R.id.hz_stock_et_rl).setVisibility(View.GONE);
			}
			if(goodsModel.qianggouType.equalsIgnoreCase("-1")){
				optionView.findViewById(R.id.goods_promoteprice_rl).setVisibility(View.GONE);
			}else{
				optionView.findViewById(R.id.goods_promoteprice_rl).setVisibility(View.VISIBLE);
			}
			//规格图片
			if (!StringUtils2.isNullOrEmptyOrNull(info.thumb))
			{
				ImageView thumb = (ImageView) optionView.findViewById(R.id.thumb);
				thumb.setTag(info.thumb);
				// A thumb containing "http" is loaded as a remote URL. Anything else is treated as
				// a local path and wrapped in the file scheme.
				if (info.thumb.contains("http"))
				{
					ImageLoader.getInstance().displayImage(info.thumb, thumb,
							XunXinBizApplication.getInstance().goodsImageOptions);
				}
				else
				{
					String imageUri = ImageDownloader.Scheme.FILE.wrap(info.thumb);
					ImageLoader.getInstance().displayImage(imageUri, thumb,
							XunXinBizApplication.getInstance().goodsImageOptions);
				}

			}
			RelativeLayout thumbLayout = (RelativeLayout) optionView.findViewById(R.id.thumb_bt_rl);
			thumbLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent selectIntent = new Intent(GoodsAddActivity.this.context,MultiBucketChooserActivity.class);
                    selectIntent.putExtra("key_bucket_type", 1);
                    selectIntent.putExtra("key_activity_type", "activity_start_for_result");
                    selectIntent.putExtra("MaxPic", 1);
                    selectIntent.putExtra("title", "规格图片");
                    selectIntent.putExtra("PhotoZoom",true);
                    // coverImage remembers which row's thumb to update. The picked image comes
                    // back with request code 9 and is limited to one picture.
                    coverImage = (ImageView) optionView.findViewById(R.id.thumb);
                    ((Activity) context).startActivityForResult(selectIntent, 9);
                }
            });
			//商品价格
			final EditText priceEdit = (EditText) optionView.findViewById(R.id.goods_price_et);
			priceEdit.setText(info.price);
			EditText promotePrice = (EditText) optionView.findViewById(R.id.goods_promoteprice_et);
			// A stored promote price is shown only when it is above zero, so a zero price leaves
			// the field empty.
			if(!StringUtils2.isNullOrEmptyOrNull(info.promotePrice)&&Double.valueOf(info.promotePrice)>0)
				promotePrice.setText(info.promotePrice);
			final EditText costEditText = (EditText) optionView.findViewById(R.id.cost_or_pv_et);
			// The cost field becomes required when getCostPms() is greater than 1.
			if (StorePrefs.getInstance().getCostPms() > 1)
			{
				costEditText.setHint("必填");
			} else
				costEditText.setHint("选填");
			if(hasRemainingQuota())
			{
				double pv2 = 0;
				if(!StringUtils2.isNullOrEmptyOrNull(info.pv)){
					pv2 = Double.valueOf(info.pv);
				}
				double p1 = 0;
				if(!StringUtils2.isNullOrEmptyOrNull(info.price))
				{
					p1 = Double.valueOf(info.price);
				}
				// Cost is derived as price minus pv. For example, price 10 and pv 3 give a cost of
				// 7. When the price is not above pv, the cost field is cleared.
				if(p1>pv2)
				{
					//成本
					if(!StringUtils2.isNullOrEmptyOrNull(info.price)){
						costEditText.setText(StringUtils2.formatMoney(Double.valueOf(p1 - pv2)));
					}
				}
				else{
					costEditText.setText("");
				}
				priceEdit.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
											  int before, int count) {

					}
					@Override
					public void beforeTextChanged(CharSequence s, int start,
												  int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});
				priceEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// When the price field loses focus with a value below the cost, the price
						// is raised to the cost and a toast is shown.
						if (!hasFocus)
						{
							if (!TextUtils.isEmpty(priceEdit.getText().toString()))
							{
								double price = Double.valueOf(priceEdit.getText().toString());
								if (!StringUtils2.isNullOrEmptyOrNull(costEditText.getText().toString()))
								{
									if (price < Double.valueOf((costEditText.getText().toString())))
									{
										Toast.makeText(context, "售价不能低于成本", Toast.LENGTH_SHORT).show();
										priceEdit.setText(costEditText.getText().toString());
									}
								}
							}
						}
					}
				});
			}else{
				// Without remaining quota, the whole cost row is hidden.
				RelativeLayout relativeLayout = (RelativeLayout) optionView.findViewById(R.id.cost_or_pv_rl);
				relativeLayout.setVisibility(View.GONE);
			}
			//商品库存
			EditText stock = (EditText) optionView.findViewById(R.id.stock_et);
			//上线规格
			if(StorePrefs.getInstance().getPickupSaleType().equalsIgnoreCase("1")){
				optionView.findViewById(R.id.stock_et_rl).setVisibility(View.GONE);
			}
			if(!StringUtils2.isNullOrEmptyOrNull(info.stock)){
				double temp = Double.valueOf(info.stock);
				// Negative stored stock is not shown. Values are printed as doubles, so a stock of
				// "5" appears as "5.0".
				if(temp>=0){
					stock.setText(temp+"");
				}

			}

			//线上库存
			EditText hzStockView = (EditText) optionView.findViewById(R.id.hz_stock_et);
			if(!StringUtils2.isNullOrEmptyOrNull(info.hzStock)){
				double temp = Double.valueOf(info.hzStock);
				if(temp>=0){
					hzStockView.setText(temp+"");
				}

			}
			//销量基数
			EditText salesBase = (EditText) optionView.findViewById(R.id.sales_base_et);
			if(!StringUtils2.isNullOrEmptyOrNull(info.salesBase)){
				double temp = Double.valueOf(info.salesBase);
				// The sales base is shown only when it is above zero.
				if(temp>0){
					salesBase.setText(temp+"");
				}

			}

			//条形码
			EditText barcode = (EditText) optionView.findViewById(R.id.goods_barcode_et);
			barcode.setText(info.barcode);
			//商品编码
			EditText goodsNumber = (EditText) optionView.findViewById(R.id.goods_number_et);
			goodsNumber.setText(info.goodsNumber);
			RelativeLayout barcodeLayout = (RelativeLayout) optionView.findViewById(R.id.barcode_bt_rl);
			barcodeLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // codeEdit remembers which row's barcode field the scan result should fill.
                    // The result comes back with request code 10.
                    codeEdit = (EditText) optionView.findViewById(R.id.goods_barcode_et);
                    Intent intent = new Intent();
                    intent.setClass(context, CaptureActivity.class);
                    intent.putExtra("type", "add_goods");
                    intent.putExtra("goods_id", goodsModel.goodsId);
                    startActivityForResult(intent, 10);
                }
            });
			//删除规格按钮
			ImageView remove = (ImageView) optionView.findViewById(R.id.goods_spec_remove);
			remove.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // With more than one row, this row is removed. The last row is never removed.
                    // Instead, its title row is hidden and any custom name is cleared, which turns
                    // it back into the single unnamed spec.
                    if(mainLayout.getChildCount()>1){
                        mainLayout.removeView(optionView);
                    }else if(mainLayout.getChildCount()==1){
                        View view = mainLayout.getChildAt(0);
                        if(view.findViewById(R.id.spec_title_rl).getVisibility()==View.VISIBLE)
                        {
                            EditText editText = (EditText) view.findViewById(R.id.goods_spec_et);
                            if(!TextUtils.isEmpty(editText.getText().toString())&&!editText.getText().toString().equals("默认")){
                                editText.setText("");
                            }
                            view.findViewById(R.id.spec_title_rl).setVisibility(View.GONE);
                        }
                    }

                }
            });
			mainLayout.addView(optionView);
		}
		// The single spec section is made visible even when goodsSpecs is empty and no rows were
		// added.
		singleSpecLayout.setVisibility(View.VISIBLE);
	}
	
}
