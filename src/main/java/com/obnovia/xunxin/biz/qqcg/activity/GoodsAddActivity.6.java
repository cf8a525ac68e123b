package com.obnovia.xunxin.biz.qqcg.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.db.dao.GoodsDao;
import app.model2.Goods;
import app.model2.Goods2;
import app.model2.GoodsCategory;
import app.broadcast.StorePrefs;
import app.util.StringUtils2;

import base.common.qrcode.encode.core.QrCodeEncoder;

import com.google.zxing.WriterException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.activity.imgmultiselect.MultiBucketChooserActivity;
import com.obnovia.xunxin.biz.qqcg.adapter.SpecGridAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.CameraPermissionHandler;
import com.obnovia.xunxin.biz.qqcg.view.PermissionDeniedDialog;
import com.obnovia.xunxin.biz.qqcg.view.popup.SaleModeSettingPopup;
import com.obnovia.xunxin.capture.camera.CaptureActivity;

import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.io.File;
import java.util.List;

/**
 * 商城编辑页面
 */
public class GoodsAddActivity extends BaseActivity2 implements View.OnClickListener ,View.OnFocusChangeListener {

	private View categoryMask;

	private TextView moreText;
	private LinearLayout linkLayout;
	private LinearLayout moreLayoutB;
	private LinearLayout extraSpecRow;
	private RelativeLayout categoryListPanel;
	private ImageView audioIcon;
	private ImageView expandIcon;
	private LinearLayout mainLayout;

	private List<GoodsCategory> categoryItems;

	private int curState;
	private RelativeLayout imageLayout;
	private ImageView qrcodeImage;

	private String lastFilterValue;

	private int selectedPosition = 0;
	private ImageView coverImage;
	private boolean openingStockRequested;
	private boolean audioReady;

	private View permissionHintView;
	private View rootView;

	private Chronometer recordTimer;
	private RelativeLayout recordButton;
	private RelativeLayout playButton;
	private RelativeLayout deleteButton;

	private int recordState = 0;
	private int playState = 0;
	private String recordFilePath = null;
	private MediaRecorder mediaRecorder = null;
	private MediaPlayer mediaPlayer = null;

	private Context context = null;// 上下文对象

	private EditText nameEdit;

	private TextView priceText;
	private Goods2 goodsModel = null;// 当前商品对象

	private SpecGridAdapter goodsInfoHelper;

	private SaleModeSettingPopup salesModePopup;

	private boolean flag;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			
		
		// 折叠标签
		case R.id.more:
			// Only state 1 expands. Any other value, including the initial 0, collapses and sets
			// state back to 1.
			if (curState == 1) {
				curState = 2;
				moreText.setText("收起更多");
				audioIcon.setVisibility(View.VISIBLE);
				expandIcon.setVisibility(View.GONE);
				// At store level 4 the extra spec row stays hidden even when expanded.
				if (StorePrefs.getInstance().getStoreLevels().level==4){
				extraSpecRow.setVisibility(View.GONE);
				}else {
					extraSpecRow.setVisibility(View.VISIBLE);
				}
				linkLayout.setVisibility(View.VISIBLE);
				moreLayoutB.setVisibility(View.VISIBLE);
			} else {
				curState = 1;
				moreText.setText("展开更多");
				audioIcon.setVisibility(View.GONE);
				expandIcon.setVisibility(View.VISIBLE);
				extraSpecRow.setVisibility(View.GONE);
				linkLayout.setVisibility(View.GONE);
				moreLayoutB.setVisibility(View.GONE);
			}
			break;
		// 期初库存
			case R.id.qichukucun_rl:
			openingStockRequested = true;
			showOpeningStock();
			break;

		case R.id.sales_mode_ll:
			//商品编辑页的销售方式设置
			if (salesModePopup == null) {
				salesModePopup = new SaleModeSettingPopup(GoodsAddActivity.this, goodsModel,
						new SaleModeSettingPopup.ResultCallback() {
					@Override
					public void onResult(String result) {
						refreshSalesMode();
					}
				});
			}
			salesModePopup.show();
			break;
			
		case R.id.type_image:
			hideLayout();
			break;
			
		case R.id.goods_store_ll:
			// 商品归属的店里分类
			if (categoryListPanel.getVisibility() == View.VISIBLE) {
				hideLayout();
				return;
			}

			break;
			
		case R.id.choose_danwei:// 选择商品单位
			GoodsDanWeiActivity.start(context, goodsModel);
			break;
			
		case R.id.gaojishezhi_rl:// 高级设置
			GoodsGjSetActivity.start(context, goodsModel);
			break;
			
		case R.id.fenxiangmiaoshu_rl:// 微信分享描述
			GoodsWXShareActivity.start(context, goodsModel);
			break;
			
		case R.id.choose_class:// 选择商品分类
			Animation myAnim = null;
			Animation.AnimationListener animListener = null;
			if (categoryListPanel.getVisibility() == View.GONE) {// 显示分类选择控件
				// On show, the panel and mask are made visible before the animation starts, or the
				// show animation would not be seen.
				categoryListPanel.setVisibility(View.VISIBLE);
				categoryMask.setVisibility(View.VISIBLE);

				myAnim = AnimationUtils.loadAnimation(this, R.anim.catslist_show);
				animListener = new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
					}
				};
			} else { // 隐藏分类选择控件
				// On hide, the panel stays visible until the animation ends so the slide-out is
				// drawn. The mask goes away as soon as the animation starts.
				myAnim = AnimationUtils.loadAnimation(this, R.anim.catslist_hide_st);
				animListener = new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						categoryMask.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						categoryListPanel.setVisibility(View.GONE);
					}
				};
			}
			myAnim.setAnimationListener(animListener);
			categoryListPanel.startAnimation(myAnim);
			break;
		case R.id.choose_label:// 选择商品标签
			Toast.makeText(context, "未实现", Toast.LENGTH_SHORT).show();
			break;


		case R.id.goods_qrcode_bind:// 是否绑定商品二维码
			// A non-empty code means the goods item is already bound, so this branch only offers
			// unbinding. Unbinding stores an empty string, not null.
			if (goodsModel.goodsQrcode != null && !TextUtils.isEmpty(goodsModel.goodsQrcode)) {// 解绑商品二维码
				try {
					View dialogView = LayoutInflater.from(context).inflate(R.layout.goods_add_bingqr_dialog, null);
					ImageView dialogQrImage = ((ImageView) dialogView.findViewById(R.id.qrcode_image));
					dialogQrImage.setImageBitmap(QrCodeEncoder.createQrBitmap(goodsModel.goodsQrcode, 340));

					final ConfirmDialog dialog = new ConfirmDialog(context, "GoodsAddActivity", 1);
					dialog.setContentView(dialogView);
					dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
						@Override
						public void onClick() {
							dialog.dismiss();
							goodsModel.goodsQrcode = "";
							qrcodeImage.setImageBitmap(null);
						}
					}, "取消绑定");
					dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
						@Override
						public void onClick() {
						}
					}, "返回");
					dialog.show();
				} catch (WriterException e) {
					e.printStackTrace();
				}
				// Leaves after the unbind dialog so an already-bound item never reaches the
				// binding path below.
				break;
			}

			// 绑定二维码
			if (StorePrefs.getInstance().getGoodsCodeTotal() <= GoodsDao.getInstance().countQrcodeGoods()) {
				String msg;
				if (StorePrefs.getInstance().getGoodsCodeTotal() == 0) {
					msg = "您当前版本无法绑定二维码";
				} else {
					msg = "您当前版本二维码容量已满";
				}
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent();
				intent.setClass(context, CaptureActivity.class);
				intent.putExtra("type", "bing_qrcode");
				// Request code 2 marks the scan result for binding.
				startActivityForResult(intent, 2);
			}
			break;

		case R.id.preview:// 预览
			if (!checkAndFillGoods()) {
				break;
			}
			Bundle bundle = new Bundle();
			bundle.putSerializable("goodsBean", goodsModel); // 传递商品对象
			bundle.putInt("pre_view", 1);
			Intent intent = new Intent();
			intent.putExtras(bundle);
			intent.setClass(context, GoodsDetailActivity.class);
			// Request code 6 marks the return from preview.
			startActivityForResult(intent, 6);

			// Each preview launch drops the first figure entry. Urls and texts are trimmed
			// together so their indices stay paired. With exactly one entry, clearFigures empties
			// both lists instead.
			if (goodsModel.getFigureUrls().size() == 1) {// 编辑商品有一张 则全删
				goodsModel.clearFigures();
			} else {
				goodsModel.getFigureUrls().remove(0);// 删除第一张
				goodsModel.getFigureTexts().remove(0);
			}
			break;
		// 商品规格添加按钮
		case R.id.goods_spec_add:

			// 只有一个商品规格且规格标题隐藏时,只显示规格标题
			if (mainLayout.getChildCount() == 1) {
				View firstChild = mainLayout.getChildAt(0);
				if (firstChild.findViewById(R.id.spec_title_rl).getVisibility() == View.GONE) {
					firstChild.findViewById(R.id.spec_title_rl).setVisibility(View.VISIBLE);
					break;
				}
			}

			Goods spec = new Goods();
			// 生成一个新的规格
			final View specView = LayoutInflater.from(this).inflate(R.layout.new_spec_option_item, null);
			// The tag combines the creation time in milliseconds with fixed text around it.
			specView.setTag("moren" + System.currentTimeMillis() + "x");

			// 规格名输入框
			final EditText goods_spec_et = (EditText) specView.findViewById(R.id.goods_spec_et);
			goods_spec_et.setVisibility(View.VISIBLE);
			goods_spec_et.setText(spec.specsName);

			// A qianggouType of "-1" hides the promote price row for the new spec.
			if (goodsModel.qianggouType.equalsIgnoreCase("-1")){
				//如果是普通商品 隐藏活动价格
				specView.findViewById(R.id.goods_promoteprice_rl).setVisibility(View.GONE);
			}else {
				specView.findViewById(R.id.goods_promoteprice_rl).setVisibility(View.VISIBLE);
			}

			// The hz stock row needs both hzSaleCtrl 1 and pickup sale type "1".
			if (goodsModel.hzSaleCtrl==1 && StorePrefs.getInstance().getPickupSaleType().equalsIgnoreCase("1")){
				specView.findViewById(R.id.hz_stock_et_rl).setVisibility(View.VISIBLE);
			}else {
				specView.findViewById(R.id.hz_stock_et_rl).setVisibility(View.GONE);
			}


			if (goodsModel.getImageUrls().size() > 0) {
				// 设置活动规格商品的图片
				ImageView thumb = (ImageView) specView.findViewById(R.id.thumb);
				thumb.setTag(goodsModel.getImageUrls().get(0));
				String imgUrl = spec.thumb;
				if (imgUrl.contains("http")) {
					ImageLoader.getInstance().displayImage(imgUrl, thumb, XunXinBizApplication.getInstance().goodsImageOptions);
				} else {
					String localImgUrl = ImageDownloader.Scheme.FILE.wrap(imgUrl);
					ImageLoader.getInstance().displayImage(localImgUrl, thumb, XunXinBizApplication.getInstance().goodsImageOptions);
				}
			}
			// 设置规格商品的图片修改添加按钮的点击事件
			RelativeLayout thumb_bt_rl = (RelativeLayout) specView.findViewById(R.id.thumb_bt_rl);
			thumb_bt_rl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, MultiBucketChooserActivity.class);
					intent.putExtra("key_bucket_type", 1);
					intent.putExtra("key_activity_type",
							"activity_start_for_result");
					intent.putExtra("MaxPic", 1);
					intent.putExtra("title", "规格图片");
					intent.putExtra("PhotoZoom", true);
					// The target thumb is remembered when the picker opens, so the request 9
					// result lands on this row's image. If several rows are opened, the last one
					// clicked wins.
					coverImage = (ImageView) specView.findViewById(R.id.thumb);
					((Activity) context).startActivityForResult(intent, 9);// 跳转到图片选择器
				}
			});

			// 设置活动规格商品的商品零售价格
			final EditText goods_spec_price_et = (EditText) specView.findViewById(R.id.goods_price_et);
			final EditText cost_or_pv_et = (EditText) specView.findViewById(R.id.cost_or_pv_et);
			// The cost field is marked required when getCostPms is above 1.
			cost_or_pv_et.setHint(StorePrefs.getInstance().getCostPms() > 1 ? "必填" : "选填");
			if (!hasRemainingQuota()) {
				((RelativeLayout) specView.findViewById(R.id.cost_or_pv_rl)).setVisibility(View.GONE);
			} else {
				double pv, price;
				if (!StringUtils2.isNullOrEmptyOrNull(spec.pv)) {
					pv = Double.valueOf(spec.pv);
				} else {
					pv = 0;
				}
				if (!StringUtils2.isNullOrEmptyOrNull(spec.price)) {
					price = Double.valueOf(spec.price);
				} else {
					price = 0;
				}
				// Cost is prefilled as price minus pv only when price exceeds pv. For example,
				// price 10 and pv 3 give 7. Otherwise the field is left empty.
				if (price > pv) {
					if (!StringUtils2.isNullOrEmptyOrNull(spec.price)) {
						cost_or_pv_et.setText(StringUtils2.formatMoney(price - pv));
					}
				} else {
					cost_or_pv_et.setText("");
				}

				goods_spec_price_et.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});

			// 失去焦点时售价不能低于成本
				goods_spec_price_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// When the price field loses focus, a price below the entered cost is
						// replaced by the cost. For example, cost 8 and price 5 become 8. An empty
						// price or empty cost skips the check.
						if (!hasFocus) {
							if(!TextUtils.isEmpty(goods_spec_price_et.getText().toString())) {
								double price = Double.valueOf(goods_spec_price_et.getText().toString());
								if (!StringUtils2.isNullOrEmptyOrNull(cost_or_pv_et.getText().toString())) {
									if (price < Double.valueOf(cost_or_pv_et.getText().toString())) {
										Toast.makeText(context, "售价不能低于成本", Toast.LENGTH_SHORT).show();
										goods_spec_price_et.setText(cost_or_pv_et.getText().toString());
									}
								}
							}
						}
					}
				});
			}
			// 设置活动规格商品的库存
			final EditText stock_et = (EditText) specView.findViewById(R.id.stock_et);
			// With pickup sale type "1", the normal stock row is hidden.
			if (StorePrefs.getInstance().getPickupSaleType().equalsIgnoreCase("1")){
				specView.findViewById(R.id.stock_et_rl).setVisibility(View.GONE);
			}
			if (!StringUtils2.isNullOrEmptyOrNull(spec.stock)) {// 库存大于等于0才显示
				double stock = Double.valueOf(spec.stock);
				// Only zero or positive stock is filled in, as double text such as "5.0". Negative
				// stock leaves the field empty.
				if (stock >= 0) {
					stock_et.setText(stock + "");
				}
			}
			final EditText hz_stock_et = (EditText) specView.findViewById(R.id.hz_stock_et);
			if (!StringUtils2.isNullOrEmptyOrNull(spec.hzStock)) {// 库存大于等于0才显示
				double stock = Double.valueOf(spec.hzStock);
				if (stock >= 0) {
					hz_stock_et.setText(stock + "");
				}
			}

			// 设置活动规格商品的销售基准
			final EditText salesBase_et = (EditText) specView.findViewById(R.id.sales_base_et);
			if (!StringUtils2.isNullOrEmptyOrNull(spec.salesBase)) {
				double dlimitedNum = Double.valueOf(spec.salesBase);
				// Only a positive sales base is filled in. Zero or negative leaves the field
				// empty.
				if (dlimitedNum > 0) {
					salesBase_et.setText("" + dlimitedNum);
				}
			}
			final ImageView moveling = (ImageView) specView.findViewById(R.id.goods_spec_remove);
			moveling.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With more than one row, this row is removed. With only one left, its title
					// is hidden instead. Its name is cleared unless it is "默认".
					if (mainLayout.getChildCount() > 1) {
						mainLayout.removeView(specView);
					} else if (mainLayout.getChildCount() == 1) {// 只剩一个规格时只隐藏规格标题
						View firstChild = mainLayout.getChildAt(0);
						if (firstChild.findViewById(R.id.spec_title_rl).getVisibility() == View.VISIBLE) {
							EditText goods_spec_et = ((EditText) firstChild.findViewById(R.id.goods_spec_et));
							if (!TextUtils.isEmpty(goods_spec_et.getText().toString())) {
								if (!goods_spec_et.getText().toString().equals("默认")) {
									goods_spec_et.setText("");
								}
							}
							firstChild.findViewById(R.id.spec_title_rl).setVisibility(View.GONE);
						}
					}
				}
			});

			mainLayout.addView(specView);

			break;

		case R.id.voice_tape:  //录音		
			// From API 23 the permission is requested at runtime. The hint stays up until either
			// callback hides it.
			if (Build.VERSION.SDK_INT >= 23) {  //动态获取录音权限
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
						!= PackageManager.PERMISSION_GRANTED){
					permissionHintView.setVisibility(View.VISIBLE);
				}
			AndPermission.with(this)
					.permission(Manifest.permission.RECORD_AUDIO)
					.rationale(new CameraPermissionHandler())
					.onGranted(new Action() {
						@Override
						public void onAction(List<String> permissions) {
							permissionHintView.setVisibility(View.GONE);
							audioReady = true;

							// recordState 0 is idle and 1 is recording. A new recording is refused
							// while playback is running. The timer base is reset so it counts from
							// zero.
							if (recordState == 0) {
								if (playState != 0) {
									Toast.makeText(context, "录音正在播放无法重新录制！", Toast.LENGTH_SHORT).show();
									return;
								}
								recordState = 1;
								recordButton.setSelected(true);
								recordTimer.setBase(SystemClock.elapsedRealtime());
								recordTimer.start();
							} else {
								recordState = 0;
								recordButton.setSelected(false);
								recordTimer.stop();
							}
							handleSpecAction(recordState);
						}
					})
					.onDenied(new Action() {
						@Override
						public void onAction(List<String> permissions) {
							permissionHintView.setVisibility(View.GONE);
							if (AndPermission.hasAlwaysDeniedPermission(GoodsAddActivity.this, permissions)) {
								PermissionDeniedDialog dialog = new PermissionDeniedDialog(MainActivity.getInstance());
								dialog.show(permissions);
							}
						}
					}).start();
				// Ends here on API 23 and above, so the direct toggle below runs only on older
				// versions. The grant callback repeats the same toggle.
				break;
			}
			audioReady = true;

			if (recordState == 0) {
				if (playState != 0) {
					Toast.makeText(context, "录音正在播放无法重新录制！", Toast.LENGTH_SHORT).show();
					return;
				}
				recordState = 1;
				recordButton.setSelected(true);
				recordTimer.setBase(SystemClock.elapsedRealtime());
				recordTimer.start();
			} else {
				recordState = 0;
				recordButton.setSelected(false);
				recordTimer.stop();
			}
			handleSpecAction(recordState);
			break;
		case R.id.voice_play:  //播放 
			// Playback cannot start while recording or when no recorded file exists. Pressing
			// again stops it.
			if (playState == 0) {  // 0: 空闲
				if (recordState == 1) {// 1: 录音
					Toast.makeText(context, "正在录音无法播放！", Toast.LENGTH_SHORT).show();
					return;
				}
				if (!new File(recordFilePath).exists()) {
					Toast.makeText(context, "没有录音", Toast.LENGTH_SHORT).show();
					return;
				}
				playState = 1;// 播放
				playButton.setSelected(true);
			} else {
				playState = 0;
				playButton.setSelected(false);
			}

			handleAudioAction(playState);
			break;
		case R.id.voice_del:// 删除
			audioReady = true;

			// Deleting is refused while playing or recording. Afterwards the timer text is reset
			// to match the empty recording.
			if (playState == 1 || recordState == 1) {
				Toast.makeText(context, "正在播放或录音暂时无法删除", Toast.LENGTH_SHORT).show();
				return;
			}
			deleteTempFile();
			recordTimer.setText("00:00");
			break;
		default:
			break;
		}

	}

}
