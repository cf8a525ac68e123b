/*
 * Edits the store profile (picture, opening hours, delivery time, minimum order amount and
 * description), starting from the StoreInfo passed in as the "data" extra. onCreate wires the
 * title bar buttons, then findViews loads the bean and views, and fillViews copies the bean into
 * the form. The "完成" button copies the form back into the bean. If a new picture was picked, it is
 * uploaded first, and then the bean is sent through LazyClient.updateStore. resultHandler gets the
 * outcome: on success it notifies other clients, broadcasts a local store refresh, saves the bean
 * to StorePrefs and shows a dialog that closes the screen.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.broadcast.StorePrefs;
import app.model2.StoreInfo;
import app.net.result.HttpResult;
import app.net.result.TransferClient;
import app.util.MediaUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.lib.xxbiz.service.LazyClient;
import com.obnovia.srv.messaging.BroadcastBean;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.activity.imgmultiselect.MultiBucketChooserActivity;
import com.obnovia.xunxin.biz.qqcg.view.AddressPicker;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import app.net.result.http.UploadCallback2;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * 商家信息编辑
 * 
 */
public class StoreXunxinEditorInfoActivity extends BaseActivity2 {

	private TextView picTextView;
	private ImageView picImageView;
	private EditText openTimeEdit;
	private EditText deliveryTimeEdit;
	private EditText workEdit;
	private StoreInfo storeBean;
	private EditText sendMoneyEdit;
	/**
	 * Created fresh for each save, with resultHandler receiving its result.
	 */
	private LazyClient saveService;
	/** 进行圈圈加载的布局 */
	private LinearLayout loadingLayout;

	/** 屏幕密度 */
	private float density = 0;
	/** 图片路径 */
	private String picPath = "";

	/**
	 * The dialog's only button dismisses it and finishes the activity, so a successful save always
	 * leaves this screen.
	 */
	private void showSuccessDialog() {
		final ConfirmDialog dialog = new ConfirmDialog(this,
				"StoreXunxinEditorInfoActivity", 1);
		dialog.setMessage("恭喜您修改成功！");
		dialog.setTitle("");
		dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {

			@Override
			public void onClick() {
				dialog.dismiss();
				finish();
			}
		}, "确定");
		dialog.show();
	}
	//将 本地的信息 传到服务器去 回调
	private Handler resultHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();

			// Expects a serializable HttpResult under "result"; a message without one would fail
			// on the next line.
			HttpResult result = (HttpResult) data.getSerializable("result");
			if (result.isSuccess()) {
				
				//*****发送商铺信息广播****///
				try {
					XunXinBizApplication.sendBroadcastBean(String.valueOf(AppSettings.getInstance().getStoreId()), 
							BroadcastBean.RoleType.all, 202,
							"商铺信息");
					XunXinBizApplication.postSyncCommand(14);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				/*-------发送通知刷新客户端页面-------*/	
				Intent intent = new Intent();
				intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.storerefresh");
				sendBroadcast(intent);
				
				// 保存商家信息
				StorePrefs.getInstance().saveStoreInfo(storeBean);

				loadingLayout.setVisibility(View.GONE);
				showSuccessDialog();
			} else {
				// On failure the form keeps its contents, so the user can correct it and press
				// "完成" again.
				loadingLayout.setVisibility(View.GONE);
				Toast.makeText(StoreXunxinEditorInfoActivity.this,
						result.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * 填充view数据
	 */
	private void fillViews() {
		// 屏幕密度
		StoreXunxinEditorInfoActivity.this.density = getResources()
				.getDisplayMetrics().density;
		
		// A null or empty URL shows the placeholder drawable; otherwise ImageLoader loads the
		// picture asynchronously with the shared goods image options.
		if(TextUtils.isEmpty(storeBean.imageUrl)){
			picImageView.setImageResource(R.drawable.commom_goods);
		}else{
			ImageLoader.getInstance().displayImage(storeBean.imageUrl,
				 	 				picImageView,
				 	 				XunXinBizApplication.getInstance().goodsImageOptions);
		}
		openTimeEdit.setText(storeBean.workingHours);
		deliveryTimeEdit.setText(storeBean.deliveryTime);
		
		// Always shows two decimals: a sendMoney of 5 becomes "5.00" and 3.5 becomes "3.50".
		String sendMoney = new DecimalFormat("0.00").format(storeBean.sendMoney);
		sendMoneyEdit.setText(sendMoney);
		workEdit.setText(storeBean.description);

		openTimeEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picker starts from the field's current text and is shown for that field;
				// delivery time below works the same way.
				AddressPicker picker = new AddressPicker(
						StoreXunxinEditorInfoActivity.this,
						openTimeEdit.getText().toString());
				picker.show(openTimeEdit);
			}
		});
		deliveryTimeEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AddressPicker picker = new AddressPicker(
						StoreXunxinEditorInfoActivity.this,
						deliveryTimeEdit.getText().toString());
				picker.show(deliveryTimeEdit);
			}
		});
		picTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Asks for a single picture cropped to a 143:103 aspect. Request code 0 is the
				// case in which onActivityResult reads the chosen path.
				Intent intent = new Intent(StoreXunxinEditorInfoActivity.this,
						MultiBucketChooserActivity.class);
				// 设置 选取式样
				intent.putExtra("key_bucket_type", MultiBucketChooserActivity.TYPE_IMAGE);
				// 设置 Activity 启动式样
				intent.putExtra("key_activity_type", "activity_start_for_result");
				// 设置 最大张数
				intent.putExtra("MaxPic", 1);
				// 设置 标题文字
				intent.putExtra("title", "门店图片");
				// 设置 剪切图片
				intent.putExtra("PhotoZoom", true);
				// 设置 剪切图片 X轴比例
				intent.putExtra("aspectX", 143);
				// 设置 剪切图片 Y轴比例
				intent.putExtra("aspectY", 103);
				StoreXunxinEditorInfoActivity.this.startActivityForResult(intent, 0);
			}
		});
	}

	/**
	 * 找到View
	 */
	private void findViews() {
		this.loadingLayout = getLoadingLayout();
		// The bean must be in the intent, because fillViews dereferences it without a null check.
		storeBean = (StoreInfo) getIntent().getSerializableExtra("data");
		picTextView = (TextView) findViewById(R.id.put_pic_tv);
		picImageView = (ImageView) findViewById(R.id.put_pic_iv);
		openTimeEdit = (EditText) findViewById(R.id.store_time_et);
		deliveryTimeEdit = (EditText) findViewById(R.id.store_sotime_et);
		workEdit = (EditText) findViewById(R.id.store_work_et);
		sendMoneyEdit = (EditText) findViewById(R.id.store_sendmoney_et);
	}

	/**
	 * 显示选取的门店图片
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed result leaves picPath and the preview unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 0: {
				ArrayList<String> piclist = data
						.getStringArrayListExtra(Intent.EXTRA_STREAM);
				// A missing or empty list breaks out without changing picPath.
				if (!(piclist != null && piclist.size() > 0)) {
					break;
				}
				// Case 0 has no break, so after a new path is stored it falls through into case 1
				// and is decoded and previewed in the same pass.
				StoreXunxinEditorInfoActivity.this.picPath = piclist.get(0);
			}
			case 1: {
				// 根据路径加载图片
				Bitmap bitmap = BitmapFactory.decodeFile(
						StoreXunxinEditorInfoActivity.this.picPath);
				picImageView.setImageBitmap(bitmap);
			}
				break;
			}
		}
	}

	/**
	 * onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_xunxineditor_activity);
		TitleBar2 store_title = getTitleBar();
		store_title.setTitle("编辑关于我们", Color.rgb(255, 255, 255));
		store_title.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StoreXunxinEditorInfoActivity.this.finish();
			}
		});
		// 右侧文字按钮
		store_title.setRightButton("完成", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The loading overlay is shown first and hidden again on every exit: parse error,
				// upload failure, or the server result in resultHandler.
				StoreXunxinEditorInfoActivity.this.loadingLayout
						.setVisibility(View.VISIBLE);
				MediaUtils.hideKeyboard(StoreXunxinEditorInfoActivity.this);
				// 起送价格
				if (TextUtils.isEmpty(sendMoneyEdit.getText().toString()
						.trim())) {
					storeBean.sendMoney = 0.0;
				} else {
					try {
						storeBean.sendMoney = Double.valueOf(sendMoneyEdit
								.getText().toString().trim());
					} catch (NumberFormatException e) {
						StoreXunxinEditorInfoActivity.this.loadingLayout.setVisibility(View.GONE);
						Toast.makeText(StoreXunxinEditorInfoActivity.this, "起送价格式不正确",
								Toast.LENGTH_SHORT).show();
						return;
					}
				}
				// 营业时间
				storeBean.workingHours = openTimeEdit.getText().toString();
				// 外送时间
				storeBean.deliveryTime = deliveryTimeEdit.getText().toString();
				storeBean.description = workEdit.getText().toString();
				//用户选择了新图片
				if (!TextUtils.isEmpty(StoreXunxinEditorInfoActivity.this.picPath)) {
					TransferClient.getInstance().uploadImage(StoreXunxinEditorInfoActivity.this.picPath,
							new UploadCallback2() {

								@Override
								public void onSuccess(Object obj) {
									onUploadSuccess((String) obj);
								}

								@Override
								public void onFailure(Throwable error, String msg) {
									loadingLayout.setVisibility(View.GONE);
									Toast.makeText(StoreXunxinEditorInfoActivity.this, "门店图片上传失败",
											Toast.LENGTH_SHORT).show();
									System.out.println("礼品图片上传失败");
								}

								public void onUploadSuccess(String imgurl) {

									// Both imageUrl and label get the URL parsed from the upload
									// response.
									storeBean.imageUrl = UploadCallback2
											.parseUrl(imgurl);//上传服务器，返回访问地址
									storeBean.label = UploadCallback2.parseUrl(imgurl);
									System.out.println("store图片上传路径"+storeBean.imageUrl);

									saveService = new LazyClient(
											StoreXunxinEditorInfoActivity.this,
											resultHandler, 0);
									saveService.updateStore(storeBean);
									System.out.println("礼品图片上传成功");
								}

							});
				} else {
					// 进行提交
					saveService = new LazyClient(
							StoreXunxinEditorInfoActivity.this, resultHandler,
							100);
					saveService.updateStore(storeBean);
				}

			}
		});

		// findViews must run before fillViews, and both after setContentView, so the view lookups
		// find the inflated layout.
		findViews();
		fillViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
