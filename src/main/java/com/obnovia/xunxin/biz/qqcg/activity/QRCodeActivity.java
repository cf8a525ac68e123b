/*
 * Looks up a goods item by the identifier the user types and shows its name, price and first
 * image. The user can then change the quantity and the price and ask the server for a payment QR
 * code, which is shown in a bottom popup with share options. Both requests go through
 * CodeHttpInterface and answer to ResultHandler: what 0 is the goods lookup and what 1 is the QR
 * request. The lookup's JSON is kept in goodsJson and reused as the QR request body, with the
 * quantity and price added. So a lookup must succeed first, and the create button stays hidden
 * until one does. The qrcode text from the QR reply then becomes the text shared by the share
 * dialog.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import app.model2.StoreInfo;
import app.config.ServerConfig;
import app.broadcast.StorePrefs;
import app.net.CodeHttpInterface;
import app.net.result.HttpResult;
import app.util.DeviceUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;
import com.obnovia.xunxin.biz.qqcg.wxapi.WXShareHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lib.qrcode.QrCodeEncoder;

public class QRCodeActivity extends BaseActivity2 implements View.OnClickListener {

	private TextView emptyText;
	private RelativeLayout contentLayout;
	private TextView storeNameText;
	private TextView goodsNameText;
	private TextView goodsPriceText;
	private EditText goodsNumEdit;
	private ImageView editImage;
	private ImageView plusImage;
	private ImageView minusImage;
	private TextView searchGoodsText;
	private EditText goodsIdentifierEdit;
	private RelativeLayout imageLayout;
	private ImageView goodsImage;
	private ImageView qrCodeImage;
	private Button createQrButton;
	/**
	 * Set from the QR reply. It is null until one succeeds, and it is passed as the share text.
	 */
	private String qrCodeText;
	/**
	 * Shown before each request and hidden by ResultHandler, or in the text-share branch.
	 */
	private View loadingLayout;
	private StoreInfo shopInfo;
	private String shareTag;
	private Bitmap shareBitmap;
	/**
	 * Replaced on each successful lookup and changed in place by the create button, so repeated
	 * presses overwrite the gou_num and goods_price keys on the same object.
	 */
	JSONObject goodsJson;
	/**
	 * Upper bound for the plus button, taken from goods_storage in the lookup reply.
	 */
	int goodsStorage;

	/**
	 * Blank text counts as 0. Any other text that is not an int makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	private int parseGoodsNum() {
		String text = goodsNumEdit.getText().toString().trim();
		return text.isEmpty() ? 0 : Integer.parseInt(text);
	}
	/**
	 * Opens a dialog filled with value. Confirm writes the trimmed input into priceTv exactly as
	 * typed; the decimal flag allows values such as 12.5. Cancel hides the keyboard and leaves
	 * priceTv as it was.
	 */
	private void showEditNumDialog(final String value, final TextView priceTv) {
		final ConfirmDialog dialog = new ConfirmDialog(this, "QRCODEACTIVITY", 0);
		View view = LayoutInflater.from(this).inflate(R.layout.edit_goods_num_view, null);
		final EditText numEt = (EditText) view.findViewById(R.id.goods_num_et);
		numEt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		numEt.setText(value);
		dialog.setView(view);
		dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
			@Override public void onClick() {
				//更新价格
				String newPrice = numEt.getText().toString().trim();
				priceTv.setText(newPrice);
				dialog.dismiss();
			}
		}, getString(R.string.sure));
		dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
			@Override public void onClick() {
				InputMethodManager imm =
					(InputMethodManager) numEt.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(numEt.getWindowToken(), 0);
				dialog.dismiss();
			}
		}, getString(R.string.cancel));
		dialog.show();
	}

	/**
	 * true hides the image, content and create button and shows emptyText_ in the empty view.
	 * false shows those three and hides the empty view, keeping its old text.
	 */
	private void setContentVisible(boolean showEmptyView, String emptyText_) {
		if (showEmptyView) {
			imageLayout.setVisibility(View.GONE);
			contentLayout.setVisibility(View.GONE);
			createQrButton.setVisibility(View.GONE);
			emptyText.setVisibility(View.VISIBLE);
			emptyText.setText(emptyText_);
		} else {
			imageLayout.setVisibility(View.VISIBLE);
			contentLayout.setVisibility(View.VISIBLE);
			createQrButton.setVisibility(View.VISIBLE);
			emptyText.setVisibility(View.GONE);
		}
	}
	private void showEmptyView() {
		setContentVisible(true, "");
	}
	private void initTitleBar() {
		TitleBar2 titleBar = getTitleBar();
		titleBar.setTitle("收款二维码", Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	private void initViews() {
		emptyText = (TextView) findViewById(R.id.empty);
		createQrButton = (Button) findViewById(R.id.btn_create_qrcode);
		searchGoodsText = (TextView) findViewById(R.id.tv_search_goods);
		goodsImage = (ImageView) findViewById(R.id.img);
		imageLayout = (RelativeLayout) findViewById(R.id.rl_img);

		// Makes the image box the screen width minus 60dp, at a 3:2 ratio. On a 1080px screen
		// where 60dp is 180px, the box is 900 by 600, and the goods image inside it is 600 wide by
		// 594 high.
		Point point = DeviceUtils.getScreenSize(this);
		int layoutW = point.x - DeviceUtils.dpToPx(this, 60.0F);
		RelativeLayout.LayoutParams params =
			(RelativeLayout.LayoutParams) imageLayout.getLayoutParams();
		params.width = layoutW;
		params.height = layoutW * 2 / 3;
		imageLayout.setLayoutParams(params);

		RelativeLayout.LayoutParams imgParams =
			(RelativeLayout.LayoutParams) goodsImage.getLayoutParams();
		imgParams.width = params.height;
		imgParams.height = params.height - 6;
		goodsImage.setLayoutParams(imgParams);

		goodsIdentifierEdit = (EditText) findViewById(R.id.et_goods_identifier);

		contentLayout = (RelativeLayout) findViewById(R.id.rl);
		storeNameText = (TextView) findViewById(R.id.tv_store_name);
		goodsNameText = (TextView) findViewById(R.id.tv_goods_name);
		goodsPriceText = (TextView) findViewById(R.id.tv_goods_price);
		goodsNumEdit = (EditText) findViewById(R.id.et_goods_num);

		editImage = (ImageView) findViewById(R.id.iv_edit);
		plusImage = (ImageView) findViewById(R.id.iv_jia);
		minusImage = (ImageView) findViewById(R.id.iv_jian);



		plusImage.setOnClickListener(this);
		minusImage.setOnClickListener(this);
		editImage.setOnClickListener(this);
		searchGoodsText.setOnClickListener(this);
		createQrButton.setOnClickListener(this);
	}
/** 设置添加屏幕的背景透明度 */
	public void setWindowAlpha(Activity activity, float alphaF) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.alpha = alphaF;
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		activity.getWindow().setAttributes(lp);
	}
	protected void onShareClick(View v) {
		// Passes a null image path, so the text-share row builds a text/plain intent.
		showShareDialog("分享商品", StorePrefs.getInstance().getStoreName(), qrCodeText, null);
	}


	public void showShareDialog(String title,String subject,String text,String imagePath) {
		shopInfo = StorePrefs.getInstance().getStoreInfo();
		String memberName = shopInfo.memberName;
		// The shared link carries the URL-encoded memberName, the user id and the store id; the cl
		// and pt values are fixed.
		final String url = ServerConfig.getAppWebsite()+"/?m="+Uri.encode(memberName)+"&f="+AppSettings.getInstance().getUserId()+"&cl=0"+"&se="+StorePrefs.getInstance().getStoreId()+"&pt=2";
		List<Map<String, String>> list = new ArrayList<Map<String,String>>();
		Map<String, String> map = null;
		//分享给微信好友
		map = new HashMap<String, String>();
		map.put("text", "分享给朋友");
		list.add(map);
		//分享到微信朋友圈
		map = new HashMap<String, String>();
		map.put("text", "分享到朋友圈");
		list.add(map);
		//更多分享
		map = new HashMap<String, String>();
		map.put("text", "更多分享(纯文本)");
		list.add(map);
		final String shareTitle = subject;
		final String shareText = text;
		final String sharePath = imagePath;
		// The row's position decides the action. Rows 0 and 1 show loading and call shareWebpage
		// with the same url and a last argument of 0 or 1, and this method does not hide loading
		// for them. Row 2 opens the system share chooser.
		new AlertDialog.Builder(this).setAdapter(new SimpleAdapter(this, list, R.layout.select_row,	new String[] {"text" },new int[] {R.id.tv_row }),	new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							//分享到好友
							loadingLayout.setVisibility(View.VISIBLE);
							WXShareHelper.shareWebpage(QRCodeActivity.this,url,loadingLayout, shareTitle, shareText, shareBitmap,
													   0);

						}else if (which == 1){
							//分享到朋友圈
							loadingLayout.setVisibility(View.VISIBLE);
							WXShareHelper.shareWebpage(QRCodeActivity.this,url,loadingLayout,shareTitle, shareText, shareBitmap,
													   1);

						}else if(which == 2){
							//更多分享
							loadingLayout.setVisibility(View.VISIBLE);
							Intent it1 = new Intent(Intent.ACTION_SEND);
							if(sharePath != null && !sharePath.equals("")){
								File file = new File(sharePath);
								if(file.exists() && file.isFile()){
									it1.setType("image/*");
									it1.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(file));
								}
							}else{
								it1.setType("text/plain");
							}
							it1.putExtra(Intent.EXTRA_SUBJECT, subject);
							it1.putExtra(Intent.EXTRA_TEXT, text);
							it1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(Intent.createChooser(it1, title));//标题自定义
							// Hidden right after the chooser starts, because this branch has no
							// reply to wait for.
							loadingLayout.setVisibility(View.GONE);
						}
					}
				}).show();
	}

	@Override public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_jia:
				// Increments only while the result stays within goodsStorage. For example, with
				// storage 5 and a field value of 5, the user gets the "库存不足" toast. An empty field
				// counts as 0; otherwise it must parse as an int.
				if (goodsStorage >= parseGoodsNum() + 1) {
					goodsNumEdit.setText(parseGoodsNum() + 1 + "");
				} else {
					Toast.makeText(this, "库存不足", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.iv_jian:
				// Minus stops at 0, so the quantity never goes negative.
				if (parseGoodsNum() >= 1) {
					goodsNumEdit.setText(parseGoodsNum() - 1 + "");
				}
				break;
			case R.id.iv_edit:
				// The edit icon opens the dialog on the price text, not on the quantity.
				showEditNumDialog(goodsPriceText.getText().toString(), goodsPriceText);
				break;
			case R.id.tv_search_goods:
				// ResultHandler case 0 hides this again. An empty identifier is still sent.
				loadingLayout.setVisibility(View.VISIBLE);
				String goodsIdentifier = goodsIdentifierEdit.getText().toString().trim();
				CodeHttpInterface httpInface = new CodeHttpInterface(this, resultHandler, 0);
				httpInface.fetchGoodsByBarcode(goodsIdentifier);
				break;
			case R.id.btn_create_qrcode:
				// The popup is opened before the request so that qrCodeImage exists by the time
				// case 1 sets the bitmap. Case 1 also hides the loading view this shows.
				showQRCodePopupWindow(v);

				CodeHttpInterface codeHttpInterface =
					new CodeHttpInterface(QRCodeActivity.this, resultHandler, 1);
				JSONArray jsonArray = new JSONArray();

				try {
					// goodsJson is only set by a successful lookup, and that same lookup is what
					// makes this button visible.
					goodsJson.put("gou_num", goodsNumEdit.getText().toString().trim());
					goodsJson.put("goods_price", goodsPriceText.getText().toString().trim());
					jsonArray.put(goodsJson);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// The body is a one-element JSON array holding the goods object. If put throws,
				// the array is still sent, empty.
				codeHttpInterface.fetchQrcode(jsonArray.toString());
				break;
		}
	}
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qr_code_activity);
		loadingLayout = findViewById(R.id.loading_layout);
		initTitleBar();
		initViews();
		// Content and button stay hidden until case 0 of ResultHandler succeeds.
		showEmptyView();
	}
	/***
	 * 二维码弹出窗口
	 */
	public void showQRCodePopupWindow(View parent) {
		loadingLayout.setVisibility(View.VISIBLE);
		Point point = DeviceUtils.getScreenSize(QRCodeActivity.this);
		View view = LayoutInflater.from(QRCodeActivity.this).inflate(R.layout.popupwindow_qrcode,null);
		// Full screen width and half the screen height. Outside touches do not close it; the
		// delete icon dismisses it.
		final PopupWindow popupWindow = new PopupWindow(view,	ViewGroup.LayoutParams.MATCH_PARENT,point.y / 2, true);
		// Replaced with each new popup, so case 1 draws into the latest popup.
		qrCodeImage = (ImageView) view.findViewById(R.id.iv_qrcode);
		ImageView deleteImage = (ImageView) view.findViewById(R.id.iv_delete);
		deleteImage.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				popupWindow.dismiss();
			}
		});

		Button shareBtn = (Button) view.findViewById(R.id.btn_share);
		shareBtn.setTag(shareTag);
		shareBtn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				onShareClick(v);
			}
		});
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindow.setOutsideTouchable(false);
		popupWindow.setFocusable(true);
		popupWindow.setAnimationStyle(R.style.anim_menu_bottombar);
		popupWindow.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		setWindowAlpha(QRCodeActivity.this, 0.6f);
		// Restores full alpha on every dismissal, including the one from the delete icon.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override public void onDismiss() {
				setWindowAlpha(QRCodeActivity.this, 1);
			}
		});

	}

	/**
	 * Shared loader that case 0 uses to show the first goods image.
	 */
	ImageLoader imageLoader = ImageLoader.getInstance();
	private Bitmap qrBitmap;
	/**
	 * Holds the activity only weakly, so a reply still in the queue does not keep a closed
	 * activity alive.
	 */
	private ResultHandler resultHandler = new ResultHandler(QRCodeActivity.this);
	static class ResultHandler extends Handler {
		WeakReference<QRCodeActivity> activityRef;
		ResultHandler(QRCodeActivity activity) {
			activityRef = new WeakReference<QRCodeActivity>(activity);
		}
		@Override public void handleMessage(Message msg) {

			QRCodeActivity activity = activityRef.get();
			// Once the activity has been collected, the reply is dropped.
			if (activity == null) {
				return;
			}
			switch (msg.what) {
				case 0:
					// Hidden before the result is checked, so it goes away on success, on failure
					// and on a parse error.
					activity.loadingLayout.setVisibility(View.GONE);
					Bundle data0 = msg.getData();
					HttpResult result0 = (HttpResult) data0.getSerializable("result");
					if (result0.isSuccess()) {
						JSONObject resultJson = result0.getJson();
						try {
							JSONObject datasJson = resultJson.getJSONObject("datas");
							// Stored before the other fields are read. If a later read throws,
							// goodsJson holds the new object but the content views are not updated
							// or shown.
							activity.goodsJson = datasJson;
							List<String> urlList = new ArrayList<>();
							// The discarded reads still throw JSONException when goods_id,
							// spec_name or goods_pv is missing, and that skips the display.
							datasJson.getString("goods_id");
							String goodsName = datasJson.getString("goods_name");
							datasJson.getString("spec_name");
							int goodsStorage = datasJson.getInt("goods_storage");
							String goodsPrice = datasJson.getString("goods_price");
							datasJson.getString("goods_pv");

							activity.goodsStorage = goodsStorage;
							JSONArray figureArray = datasJson.getJSONArray("goods_figure");
							for (int i = 0; i < figureArray.length(); i++) {
								JSONObject figureJson = figureArray.getJSONObject(i);
								String goodsImgUrl = figureJson.getString("url");
								urlList.add(goodsImgUrl);
							}
							// Only the first url is shown; an empty goods_figure array leaves the
							// previous image in place.
							if (!urlList.isEmpty()) {
								activity.imageLoader.displayImage(urlList.get(0), activity.goodsImage);
							}

							//显示数据
							activity.storeNameText.setText(StorePrefs.getInstance().getStoreName());
							activity.goodsNameText.setText(goodsName);
							activity.goodsPriceText.setText(goodsPrice);

							activity.setContentVisible(false, "");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {//请求失败,显示空view
						// On failure, the server message becomes the empty-view text.
						activity.setContentVisible(true, result0.message);
					}
					break;

				case 1://请求二维码

					Bundle data = msg.getData();
					HttpResult result = (HttpResult) data.getSerializable("result");
					if (result.isSuccess()) {
						JSONObject resultJson = result.getJson();
						try {
							Point point = DeviceUtils.getScreenSize(activity);

							JSONObject datasJson = resultJson.getJSONObject("datas");
							activity.qrCodeText = datasJson.getString("qrcode");
							// The bitmap is 7/8 of the screen width, for example 945px on a 1080px
							// wide screen.
							activity.qrBitmap = QrCodeEncoder.encode(activity.qrCodeText, point.x * 7 / 8);
							activity.qrCodeImage.setImageBitmap(activity.qrBitmap);
							activity.loadingLayout.setVisibility(View.GONE);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						activity.loadingLayout.setVisibility(View.GONE);
						// On failure the popup stays open without an image, and the server message
						// is shown as a toast.
						Toast.makeText(activity, result.message, Toast.LENGTH_SHORT).show();
					}

					break;
			}
		}
	}
}
