/*
 * Shows the store's saved profile from StorePrefs: picture, opening hours, delivery time, minimum
 * order amount and description. loadData fetches the StoreInfo and looks up the views, and
 * bindData then fills them, so loadData must run first. The "编辑" button opens
 * StoreXunxinEditorInfoActivity with the bean as "data" and closes this screen. Opening this
 * screen again reads whatever the editor saved to StorePrefs.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.broadcast.StorePrefs;
import app.model2.StoreInfo;
import app.net.result.HttpResult;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

/**
 * 关于商家，关于自己（信息列表）
 * 
 */
public class StoreXunxinLookInfoActivity extends BaseActivity2 {
	
	/**
	 * 商家信息
	 */
	private StoreInfo storeBean;
	/**
	 * 门店照片
	 */
	private ImageView storeImageView;
	/**
	 * 营业时间
	 */
	private TextView openTimeTextView;
	/**
	 * 外送时间
	 */
	private TextView deliveryTextView;
	/**
	 * 起送价格
	 */
	private TextView priceTextView;
	/**
	 * 寻信内容
	 */
	private TextView contentTextView;
	
	
	/**
	 * 结果回调，失败时提示
	 */
	Handler fillHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			HttpResult result = (HttpResult) data.getSerializable("result");
			// Only a failure gives feedback; a successful result does nothing.
			if (!result.isSuccess()) {
				 Toast.makeText(StoreXunxinLookInfoActivity.this, "编辑资料失败",Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * 绑定数据
	 */
	private void bindData(){
		
		// 略缩图显示
		if(TextUtils.isEmpty(storeBean.imageUrl)){
			// Shows the placeholder when there is no image URL; otherwise the picture loads
			// asynchronously with the shared goods image options.
			storeImageView.setImageResource(R.drawable.commom_goods);
		}else{
			ImageLoader.getInstance().displayImage(storeBean.imageUrl,
					 	 				storeImageView,
					 	 				XunXinBizApplication.getInstance().goodsImageOptions);
		}
		openTimeTextView.setText("营业时间  "+storeBean.workingHours);
		deliveryTextView.setText("外送时间  "+storeBean.deliveryTime);
		// The amount is appended as Java's default double text, so 5.0 shows as "起送价格  5.0",
		// unlike the editor's two-decimal form.
		priceTextView.setText("起送价格  "+storeBean.sendMoney);
		contentTextView.setText(storeBean.description);
	}
	
	/**
	 * 加载数据
	 */
	private void loadData(){
		storeBean = new StoreInfo();
		// Replaces the new StoreInfo with the stored one. bindData dereferences the result, so the
		// prefs must return a bean.
		storeBean = StorePrefs.getInstance().getStoreInfo();
		//门店照片
		storeImageView = (ImageView) findViewById(R.id.store_img);
		//营业时间
		openTimeTextView = (TextView) findViewById(R.id.time_yingye_tv);
		//外送时间
		deliveryTextView = (TextView) findViewById(R.id.waisong_yingye_tv);
		//寻信内容
		contentTextView = (TextView)  findViewById(R.id.xunxin_content_tv);
		//起送价格
		priceTextView = (TextView) findViewById(R.id.waisong_sendmoney_tv);
	}

	/**
	 * onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_xunxininfo_activity);
		TitleBar2 store_title = getTitleBar();
		store_title.setTitle("关于商家", Color.rgb(255, 255, 255));
		store_title.setLeftButton(R.drawable.back_btn,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						StoreXunxinLookInfoActivity.this.finish();
					}
				});

		// 右侧文字按钮
		store_title.setRightButton("编辑", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(StoreXunxinLookInfoActivity.this,
						StoreXunxinEditorInfoActivity.class);
				intent.putExtra("data", storeBean);
				startActivity(intent);	
				// Because this screen finishes, it is rebuilt from StorePrefs the next time it
				// opens, which picks up a saved edit.
				StoreXunxinLookInfoActivity.this.finish();
			}
		});
		
		//获取本地
		loadData();
		bindData();

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
