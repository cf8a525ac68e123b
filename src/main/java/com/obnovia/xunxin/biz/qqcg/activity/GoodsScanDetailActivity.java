/*
 * Shows a product whose details arrive as string extras and, depending on whether the barcode
 * already exists in the local goods store, lets the user send it to the goods editing screen.
 * onCreate binds the title bar, then the views and extras, then the data, so the extras are read
 * before bindData uses them. The image extra may be a JSON array of figures or a plain URL, and
 * both forms are handled. The bottom button either reopens an existing goods record that is off
 * the shelf, prefills a new goods record from the scan, or is greyed out.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.db.dao.GoodsDao;
import app.model2.Goods2;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import org.json.JSONArray;
import org.json.JSONException;

public class GoodsScanDetailActivity extends BaseActivity2 {

	private ImageView image;
	private TextView nameView;
	private TextView priceView;
	private TextView companyView;
	private TextView addressView;
	private TextView descView;
	private TextView barcodeView;
	private LinearLayout addressLayout;
	private TextView address2View;
	
	private TextView sendToBizButton;

	private DisplayImageOptions imageOptions;

	private String imgUrl;
	private String goodsName;
	private String priceText;
	private String companyName;
	private String addressText;
	private String descText;
	private String barcodeText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_scan_detail_activity);
		// Uses the image display options shared by the whole application.
		imageOptions = XunXinBizApplication.getInstance().goodsImageOptions;

		setupTitleBar();
		bindViews();
		bindData();
	}

	/** 设置标题栏. */
	private void setupTitleBar() {
		TitleBar2 titleBar = getTitleBar();
		titleBar.setTitle("商品详情", Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			public void onClick(View v) {
				GoodsScanDetailActivity.this.finish();
			}
		});
	}

	/** 初始化界面控件. */
	private void bindViews() {
		image = (ImageView)this.findViewById(R.id.img);
		nameView = (TextView)this.findViewById(R.id.name);
		priceView = (TextView)this.findViewById(R.id.price);
		companyView = (TextView)this.findViewById(R.id.company);
		addressView = (TextView)this.findViewById(R.id.address);
		descView = (TextView)this.findViewById(R.id.desc);
		barcodeView = (TextView)this.findViewById(R.id.barcode);
		addressLayout = (LinearLayout)this.findViewById(R.id.goods_address);
		address2View = (TextView)this.findViewById(R.id.address2);
		sendToBizButton = (TextView)this.findViewById(R.id.send_to_biz);

		// Any extra the sender did not put is null here; bindData checks each one with
		// TextUtils.isEmpty before using it.
		Intent intent = getIntent();

		imgUrl = intent.getStringExtra("img");
		goodsName = intent.getStringExtra("name");
		priceText = intent.getStringExtra("price");
		companyName = intent.getStringExtra("company");
		addressText = intent.getStringExtra("address");
		descText = intent.getStringExtra("desc");
		barcodeText = intent.getStringExtra("barcode");
	}

	/** 将bean数据映射到界面控件. */
	private void bindData() {
					
		// First tries to read the extra as a JSON array and let Goods2 pull the figure URLs out of
		// it, showing the first one. If parsing fails or no URL is found, the raw string is passed
		// to the loader as the image address.
		if (!TextUtils.isEmpty(imgUrl)){
			try {
				JSONArray json = new JSONArray(imgUrl);
				
				Goods2 tmpGoods = new Goods2();
				tmpGoods.goodsFigure = json.toString();
				if (tmpGoods.getFigureUrls().size() >0){
					ImageLoader.getInstance().displayImage(tmpGoods.getFigureUrls().get(0), image,imageOptions);
				}else{
					ImageLoader.getInstance().displayImage(imgUrl, image,imageOptions);
				}
			} catch (JSONException e1) {
				ImageLoader.getInstance().displayImage(imgUrl, image,imageOptions);
			}
		}
		
		// Empty name and description fall back to two spaces, an empty price to "无", and an empty
		// origin hides its whole row. Company and barcode are simply left as the layout shows
		// them.
		if (!TextUtils.isEmpty(goodsName)) {
			nameView.setText(goodsName);
		} else {
			nameView.setText("  ");
		}
		if (!TextUtils.isEmpty(priceText)) {
			priceView.setText(priceText);
		} else {
			priceView.setText("无");
		}
		if (!TextUtils.isEmpty(addressText)) {
			addressView.setText("产地:"+addressText);
			address2View.setText(addressText);
		} else {
			addressLayout.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(companyName)) {
			companyView.setText(companyName);
		}
		if (!TextUtils.isEmpty(descText)) {
			descView.setText(descText);
		} else {
			descView.setText("  ");
		}
		if (!TextUtils.isEmpty(barcodeText)) {
			barcodeView.setText(barcodeText);
		}
		
		//判断用户是否已经存在商品
		Goods2 goods = GoodsDao.getInstance().getGoodsByCode(barcodeText);
		
		// The button stays active only when a goods record with this barcode exists and is either
		// marked dropped (goodsDrop 1) or has state 0. In every other case, including no match at
		// all, it goes to the final branch.
		if ((goods !=null && goods.goodsDrop ==1) ||(goods !=null && goods.goodsState ==0)){
			
			// State 0 is checked first, so a record that is both dropped and in state 0 gets the
			// confirm-and-edit path.
			if (goods.goodsState ==0){
				// The found record is stored on the button and read back from it in the dialog
				// callback.
				sendToBizButton.setTag(goods);
				sendToBizButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(final View view) {
						final ConfirmDialog confire = new ConfirmDialog(
								GoodsScanDetailActivity.this,"GoodsScanDetailActivity",1);
						confire
								.setMessage("该商品当前状态是已下架\n是否去编辑然后上架？");
						confire.setTitle("");
						confire.setPositiveButton(
								new ConfirmDialog.DialogButtonListener() {
									public void onClick() {
										Goods2 goods = (Goods2)view.getTag();
										Bundle bundle = new Bundle();
										bundle.putSerializable(
												"goodsBean", goods);
										
										// Passes -2 under "now_gc_id" with the existing record;
										// the editing screen decides what that means.
										bundle.putInt("now_gc_id", -2);
										
										Intent intent = new Intent();
										intent.putExtras(bundle);
										intent.setClass(GoodsScanDetailActivity.this,GoodsAddActivity.class);
										GoodsScanDetailActivity.this.startActivity(intent);
										// Closes this screen after opening the editor, then
										// dismisses the dialog.
										GoodsScanDetailActivity.this.finish();
										confire.dismiss();
									}
								}, "确定");
						confire
								.setNegativeButton(
										new ConfirmDialog.DialogButtonListener() {
											// Cancel does nothing beyond what the dialog itself
											// does on a button press.
											public void onClick() {

											}
										}, "取消");
						confire.show();
					}
				});
			}else{
				// For a dropped record not in state 0, a fresh Goods2 is built from the scanned
				// extras instead of reusing the stored one, and it is sent with scanType "all".
				sendToBizButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// 将传进来的数据传到编辑页面
						Goods2 goods = new Goods2();
						goods.goodsDesc = descText;
						// The price string is parsed only when it is non-empty; otherwise
						// goodsPrice keeps its default.
						if (!TextUtils.isEmpty(priceText)) {
							goods.goodsPrice = Double.valueOf(priceText);
						}
						
						if (!TextUtils.isEmpty(imgUrl)){
							// A JSON array is stored as its normalised string. A plain URL is
							// added as one figure and serialised through getFiguresJson, so
							// goodsFigure holds JSON in both cases.
							try {
								JSONArray json = new JSONArray(imgUrl);
								goods.goodsFigure = json.toString();
							} catch (JSONException e1) {
								goods.addFigure(imgUrl);
								goods.goodsFigure = goods.getFiguresJson().toString();
							}
						}
						
						goods.goodsBarcode = barcodeText;
	
						Bundle bundle = new Bundle();
						bundle.putSerializable("goodsBean", goods);
	
						Intent intent = new Intent();
						intent.putExtra("scanType", "all");
						intent.putExtras(bundle);
						// 跳到编辑页面
						intent.setClass(GoodsScanDetailActivity.this,GoodsAddActivity.class);
						GoodsScanDetailActivity.this.startActivity(intent);
						GoodsScanDetailActivity.this.finish();
					}
				});
			}
		}else{
			// No click listener is set on this path, so the greyed button only shows its label.
			sendToBizButton.setText("已添加到商品列表");
			sendToBizButton.setBackgroundColor(Color.rgb(163, 163, 163));
		}

	}

}
