/*
 * Creates, edits and views one advertisement (an AdSpot), with the mode taken from the open_type
 * extra: 1 creates, 2 edits, and 3 views the ad with status, delete and recharge controls. View
 * mode can switch itself into edit mode. User input fills adBean; submitting validates it, uploads
 * a local picture through TransferClient when needed, sends the ad through AdRequester, and on
 * success opens a pay chooser for the computed margin. Replies from AdRequester and
 * IncomeHttpInterface, and the Alipay SDK result, come back to AdResultHandler as messages whose
 * what code picks the branch: 1 save, 2 state change or delete, 11 pay-status query, 12 WeChat
 * order, 13 delayed re-query, 14 Alipay order, 15 Alipay SDK result. A payment ends in a
 * pay-status query, started by the WeChat broadcast receiver, the Alipay result or onResume after
 * an external app launch, and a returned state closes the screen.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.model2.AdFlow;
import app.model2.AdSpot;
import app.model2.StoreType;
import app.net.AdRequester;
import app.net.IncomeHttpInterface;
import app.net.result.HttpResult;
import app.net.result.TransferClient;
import app.net.result.http.UploadCallback;
import app.db.dao.AdlmDao;
import app.broadcast.StorePrefs;
import app.util.ImageCompressor;
import app.util.MediaUtils;

import com.alipay.sdk.app.PayTask;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.lib.view.images.PhotoVedioBean;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.activity.imgmultiselect.MultiBucketChooserActivity;
import com.obnovia.xunxin.biz.qqcg.adapter.ComTypeAdapter;
import com.obnovia.xunxin.biz.qqcg.alipay.AlipaySigner;
import com.obnovia.xunxin.biz.qqcg.alipay.PayResult;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.NameFormatter;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;
import com.obnovia.xunxin.biz.qqcg.wxapi.WXPayEntryActivity;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告投放、编辑与查看界面
 */
public class AdAddAndEditActivity extends BaseActivity2 implements OnClickListener, OnFocusChangeListener {

	/**
	 * Set to this activity in onCreate and used as the Context for toasts, dialogs, requests and
	 * intents, including inside the static handler.
	 */
	public Context context = null;
	private TextView rechargeTv;// 充值金额
	/**
	 * A fresh AdSpot for create and edit launches, replaced in view mode by the serialized
	 * AdCaseBean extra. It is still null while initViews runs, so initViews may not touch it
	 * directly.
	 */
	private AdSpot adBean = null;
	/**
	 * Holds the last dialog from showDiscardDialog or showDeleteDialog, so that onPause can
	 * dismiss it.
	 */
	private ConfirmDialog dialog = null;
	/**
	 * Overlay shown while a request or payment is in flight; most failure paths and final results
	 * hide it again.
	 */
	private View loadingLayout;
	private ImageView addImgView;//添加图片
	private EditText descEt;
	private EditText yinliuNumEt;
	private TextView reauditTv;//重新审核提示
	private TextView yinliuRemarks;//引流说明
	private TextView yinliuNumLeft;// 引流数量
	private RelativeLayout chooseClassRl;
	private TextView showChooseClass;// 显示已选行业
	private ImageView typeImage;
	private LinearLayout goodsStoreLl;
	/**
	 * Created at field initialisation with a weak reference to this activity. Requester classes
	 * receive it together with a what code that picks the branch in handleMessage.
	 */
	private AdResultHandler handler = new AdResultHandler(this);
	private RelativeLayout goodsRl;
	private View goodsRlBg;
	private ListView listType;
	private ComTypeAdapter typeAdapter;
	private TextView checkbox;
	private RelativeLayout allSelectRl;
	private TextView confirmTv;
    private RelativeLayout toufangRl; //投放广告
    private RelativeLayout chooseAreaRl;
    private TextView showChooseArea;//显示选择区域
    private TextView toufangTv;
    private LinearLayout rechargeLl;
    private TextView rechargeLeftText;
	/**
	 * Set by focus changes on the text fields and by any OK activity result. Back in create or
	 * edit mode asks before discarding only when this is true.
	 */
	protected boolean modified; // 是否修改
    private RelativeLayout adStateRl;
    private RelativeLayout adEditRl;
    private RelativeLayout adDeleteRl;
    private TextView adStateTv;
    private LinearLayout adLookTopLl;
    private TextView myPay;
    private TextView myBalance;
    private TextView myYinliuNum;
    private LinearLayout lookAdBbLl;
    /**
     * Read from the open_type extra with 3 as the default. enterEditMode changes 3 to 2 at
     * runtime, and onClick, validateInput, saveAd and the handler each check the current value.
     */
    private int openType;//3 查看 1：发布 2：修改
	/**
	 * Also used for longitude and latitude, so coordinates show two decimals.
	 */
	private DecimalFormat priceFormat = new DecimalFormat("0.00");
	/**
	 * Shows the radius in kilometres with one decimal, e.g. 5000 m shows as 5.0.
	 */
	private DecimalFormat distanceFormat = new DecimalFormat("0.0");
	/**
	 * Local picture path captured just before upload; onDestroy deletes that file unless the path
	 * starts with h or H.
	 */
	private String imagePath;
	/**
	 * Filled by LoadCategoriesTask and searched by findCategoryName. It is empty until the task
	 * finishes, so names resolve to empty strings before then.
	 */
	private List<StoreType> categories = new ArrayList<>();
    /**
     * Price per yinliu member, read in onCreate from the commission SharedPreferences file and
     * multiplied by the entered count to give the amount to pay.
     */
    private Double commission = 0.0;
    private IWXAPI wxApi;
    /**
     * Order number of the current payment attempt. Every pay-status query is made with it, so a
     * new attempt replaces the one being polled.
     */
    private String outTradeNo;
	private IntentFilter intentFilter;//微信支付结果广播
	/**
	 * Start of the current polling window; case 11 stops retrying once 40 s have passed since this
	 * time.
	 */
	private long payStartTime = 0; //支付结果查询的开始时间
	/**
	 * Set by showPayDialog. Callers pass the ad id here and the amount in payExtra, and both go
	 * into the pay request chosen in the dialog.
	 */
	private int payOpenType = 0;
	private String payExtra = null;

    /**
     * Static, so the reference is shared across instances. showPayDialog dismisses any earlier
     * dialog, and onDestroy and the dismiss listener clear the reference.
     */
    private static AlertDialog payDialog;//选择支付方式

	/** 文字广告最多四个字 */
	private final TextWatcher descWatcher = new TextWatcher() {
		// Trims anything past four characters and warns. The delete re-enters this watcher once,
		// but the length is then 4, so it stops.
		@Override
		public void afterTextChanged(Editable s) {
			if (s.length() > 4) {
				s.delete(4, s.length());
				Toast.makeText(context, "最多输入四个字", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};

	/** 引流数量变化时计算需要充值的金额 */
	private final TextWatcher yinliuWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			// Caps the count at nine digits, then shows count × commission as the recharge amount.
			// With commission 0.5, typing 30 shows 15.00 and the button reads 确定修改&充值. Typing 0,
			// or emptying the field, shows 0.00 and the plain 确定修改 text.
			if (s.length() > 9) {
				s.delete(9, s.length());
				Toast.makeText(context, "引流数量超出限制", Toast.LENGTH_SHORT).show();
			} else {
				String buttonText = "确定修改";
				if (s.length() > 0) {
					rechargeTv.setText(priceFormat.format(Double.valueOf(yinliuNumEt.getText().toString()) * commission));
					if (!rechargeTv.getText().toString().equalsIgnoreCase("0.00")) {
						buttonText = "确定修改&充值";
					}
				} else {
					rechargeTv.setText("0.00");
				}
				toufangTv.setText(buttonText);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};

	/**
	 * Builds the industry string stored in adBean.industry by putting a pipe before each id and a
	 * trailing pipe after the last one. For example [3, 7] gives |3|7| and [3] gives |3|, while an
	 * empty list gives an empty string, which validateInput rejects. LoadCategoriesTask splits on
	 * the pipe and skips empty pieces to read the string back.
	 */
	private String joinIds(List<String> selectedItems) {
		String str = "";
		for (int i = 0; i < selectedItems.size(); i++) {
			if (i == selectedItems.size() - 1) {
				str = str + "|" + selectedItems.get(i).toString()+"|";
			} else {
				str = str + "|" + selectedItems.get(i).toString();
			}
		}
		return str;
	}

	/**
	 * Shows the payment-method chooser and stores type and extra for whichever button is pressed.
	 * Alipay requests an order with what 14 and last argument 1. WeChat first checks that the app
	 * is installed and new enough for payment, then requests with what 12 and last argument 0.
	 * Each button generates a fresh outTradeNo, which later status polling relies on.
	 */
	private void showPayDialog(int type, String extra) {
		payOpenType = type;
		payExtra = extra;
		// The theme wrapper styles the AlertDialog; the content view is inflated with the plain
		// context.
		ContextThemeWrapper newContext = new ContextThemeWrapper(context, R.style.AppBaseTheme);
		View v = LayoutInflater.from(context).inflate(R.layout.payitem, null);
		RelativeLayout alipay = (RelativeLayout) v.findViewById(R.id.alipay);
		RelativeLayout wxpay = (RelativeLayout) v.findViewById(R.id.wxpay);

		// Only one chooser may be open at a time, so an older one is dismissed before the new one
		// replaces the static reference.
		if (payDialog != null) {
			payDialog.dismiss();
		}
		payDialog =  new AlertDialog.Builder(newContext).setView(v).show();

		alipay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cleared before the request is sent, so the dismiss listener and onDestroy see no
				// open dialog.
				payDialog.dismiss();
				payDialog = null;
				loadingLayout.setVisibility(View.VISIBLE);
				outTradeNo = NameFormatter.generateOrderId("advertise");
				new IncomeHttpInterface(context, handler, 14)
						.payAd(payOpenType, outTradeNo, payExtra,1);
			}
		});

		wxpay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				payDialog.dismiss();
				payDialog = null;
				if (wxApi.isWXAppInstalled()) {
					// Compares the installed WeChat API level with the SDK's
					// PAY_SUPPORTED_SDK_INT; older versions get a toast instead of an order.
					if (wxApi.getWXAppSupportAPI() >= com.tencent.mm.opensdk.constants.Build.PAY_SUPPORTED_SDK_INT) {
						loadingLayout.setVisibility(View.VISIBLE);
						outTradeNo = NameFormatter.generateOrderId("advertise");
						new IncomeHttpInterface(context, handler, 12)
								.payAd(payOpenType, outTradeNo,payExtra,0);
					} else {
						Toast.makeText(context, "你安装的微信版本不支持当前API", Toast.LENGTH_SHORT).show();
						loadingLayout.setVisibility(View.GONE);
					}
				} else {
					Toast.makeText(context, "您还没有安装微信,暂不支持此功能!", Toast.LENGTH_SHORT).show();
					loadingLayout.setVisibility(View.GONE);
				}
			}
		});

		// The identity check stops a late dismiss of an older dialog from clearing the reference
		// to a newer one.
		payDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (payDialog == dialog) {
					payDialog = null;
				}
			}
		});
	}

	/**
	 * Alipay path used when case 14 returns signing data rather than a ready payInfo. It builds
	 * the order from outTradeNo, payExtra and the notify URL passed as extra, signs it with
	 * AlipaySigner, URL-encodes the signature and appends it with the sign type. If UTF-8 encoding
	 * throws, the raw signature is used.
	 */
	private void startAlipay(String extra) {
		//组装请求参数
		String params = AlipaySigner.buildOrder(outTradeNo, "广告充值", "advertise", payExtra,extra);
		String sign = AlipaySigner.sign(params);
		try {
			sign = URLEncoder.encode(sign, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		final String payParams = params + "&sign=\"" + sign + "\"&" + AlipaySigner.getSignType();
		// PayTask.pay blocks until the Alipay flow ends, so it runs on a new thread. The raw
		// result string goes back to the handler as what 15, carried in obj.
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(AdAddAndEditActivity.this);
				// 调用支付接口，获取支付结果
				String result = alipay.pay(payParams, true);
				Message msg = new Message();
				msg.what = 15;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		};
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * Linear search of categories by numeric id. It returns an empty string when no category
	 * matches, and Integer.valueOf throws on a non-numeric id.
	 */
	private String findCategoryName(String id) {
		String name = "";
		for (int i = 0; i < categories.size(); i++) {
			if (categories.get(i).id == Integer.valueOf(id)) {
				name = categories.get(i).typeName;
				break;
			}
		}
		return name;
	}

	/**
	 * Joins category names with 、 in list order, e.g. ids [3, 7] give name-of-3、name-of-7; ids
	 * that are not found add empty names.
	 */
	private String joinCategoryNames(List<String> ids) {
		String str = "";
		for (int i = 0; i < ids.size(); i++) {
			if (i == 0) {
				str = str + findCategoryName(ids.get(0).toString());
			} else {
				str = str + "、" + findCategoryName(ids.get(i).toString());
			}
		}
		return str;
	}

	/**
	 * Configures the title bar for each mode. Create and edit share the same back behaviour, which
	 * asks through showDiscardDialog when modified is set. View mode finishes directly, and its
	 * right button opens AdFlowDetailActivity with the ad id and description.
	 */
	private void setupTitleBar(int openType) {
		View.OnClickListener leftClickListener = null;
		View.OnClickListener rightClickListener = null;
		String titleName = "";
		String saveTxt = "";
		String shareTxt = "";
		TitleBar2 titleBar=getTitleBar();

		switch (openType) {
		case 1:
       		titleName = "投放广告";
			titleBar.setTitle(titleName, Color.rgb(255, 255, 255));
       		leftClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
            		if (modified) {
						showDiscardDialog();
					} else {
						finish();
					}
				}
        	};
        	rightClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			};
			titleBar.setLeftButton(R.drawable.back_btn,leftClickListener);
			titleBar.setRightButton(shareTxt,rightClickListener);
			break;
			
		case 2:
       		titleName = "编辑广告";
       		titleBar.setTitle(titleName, Color.rgb(255, 255, 255));
       		leftClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
            		if (modified) {
						showDiscardDialog();
					} else {
						finish();
					}
				}
        	};
       		shareTxt = " ";
        	rightClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			};
			titleBar.setLeftButton(R.drawable.back_btn,leftClickListener);
			titleBar.setRightButton(shareTxt,rightClickListener);
			break;
			
		case 3:
       		titleName = "广告详情";
       		titleBar.setTitle(titleName, Color.rgb(255, 255, 255));
       		leftClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
            		 finish();
				}
        	};
        	saveTxt = "查看数据";
			rightClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("ad_id", adBean.adId);
					intent.putExtra("ad_name", adBean.description);
					intent.setClass(context, AdFlowDetailActivity.class);
					context.startActivity(intent);
				}
			};
			titleBar.setLeftButton(R.drawable.back_btn,leftClickListener);
			titleBar.setRightButton(saveTxt,rightClickListener);
			break;
		}
	}

	/** 编辑过后，退出，询问是否放弃保存更改对话框 */
	private void showDiscardDialog() {
		dialog = new ConfirmDialog(context, AdAddAndEditActivity.class.getSimpleName(), 1);
		dialog.setMessage("确定要放弃修改？");
		dialog.setTitle("");
		dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
			@Override
			public void onClick() {
        		finish();
			}
		}, "确定");
		dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
			@Override
			public void onClick() {
				
			}
		}, "取消");
		dialog.show();
	}
	/** 删除广告 */
	private void showDeleteDialog() {
		dialog = new ConfirmDialog(context, AdAddAndEditActivity.class.getSimpleName(), 1);
		double balance = adBean.balance;
		dialog.setMessage(balance > 0 ? "删除后该广告的余额会退还到微信余额（收取1%手续费）" : "确定删除该广告?");
		dialog.setTitle("");
		dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
			@Override
			public void onClick() {
				if (adBean.balance > 0) {
					IncomeHttpInterface networkInter = new IncomeHttpInterface(context, handler, 2);
					networkInter.companyPay(1, 1, adBean.adId);
				} else {
					AdRequester requester = new AdRequester(context, handler, 2);
					requester.changeState(adBean.adId, 4);
				}
				dialog.dismiss();
			}
		}, "确定");
		dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
			@Override
			public void onClick() {
			}
		}, "取消");
		dialog.show();
    }

	/**
	 * Binds the views, wires their listeners and then starts LoadCategoriesTask. It runs from
	 * onCreate before adBean exists. The task's onPostExecute reads adBean, but it is delivered on
	 * the main thread after onCreate returns, by which time adBean is set.
	 */
	private void initViews() {
        TextView yuan1 =  (TextView) findViewById(R.id.yuan1);
        // The same currency unit from StorePrefs labels all three amount fields.
        yuan1.setText(StorePrefs.getInstance().getCurrencyUnit());
        TextView yuan2 = (TextView) findViewById(R.id.yuan2);
        yuan2.setText(StorePrefs.getInstance().getCurrencyUnit());
        TextView yuan3 = (TextView) findViewById(R.id.yuan3);
        yuan3.setText(StorePrefs.getInstance().getCurrencyUnit());

        yinliuRemarks = (TextView)findViewById(R.id.yinliu_remarks);

        loadingLayout = (View) findViewById(R.id.loading_layout);
		addImgView = (ImageView) findViewById(R.id.add_img_rl);
		addImgView.setOnClickListener(this);

		descEt = (EditText) findViewById(R.id.desc);
		descEt.addTextChangedListener(descWatcher);
		yinliuNumEt = (EditText) findViewById(R.id.yinliu_num);
		yinliuNumEt.addTextChangedListener(yinliuWatcher);//引流数量键入监听
		yinliuNumLeft = (TextView) findViewById(R.id.yinliu_num_left);
        rechargeTv = (TextView) findViewById(R.id.recharge_tv);

        chooseClassRl = (RelativeLayout) findViewById(R.id.choose_class);
		chooseClassRl.setOnClickListener(this);

        chooseAreaRl = (RelativeLayout) findViewById(R.id.choose_area);
        chooseAreaRl.setOnClickListener(this);
		showChooseClass = (TextView) findViewById(R.id.show_choose_class);

        typeImage = (ImageView) findViewById(R.id.type_image);
        typeImage.setOnClickListener(this);
		goodsStoreLl = (LinearLayout) findViewById(R.id.goods_store_ll);
		goodsStoreLl.setOnClickListener(this);

        descEt.setOnFocusChangeListener(this);
       	goodsRl = (RelativeLayout) findViewById(R.id.goods_rl);
       	goodsRlBg = (View) findViewById(R.id.goods_rl_bg);
       	goodsRlBg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideCategoryList();
			}
		});
       	listType = (ListView) findViewById(R.id.list_type);
       	checkbox = (TextView) findViewById(R.id.checkbox);
       	allSelectRl = (RelativeLayout) findViewById(R.id.allselect_rl);
       	confirmTv = (TextView) findViewById(R.id.que_ding);
       	showChooseArea = (TextView) findViewById(R.id.show_choose_area);
		rechargeLl = (LinearLayout) findViewById(R.id.recharge_ll);
		rechargeLeftText = (TextView) findViewById(R.id.recharge_tv_left);
		reauditTv = (TextView) findViewById(R.id.chongxinshenhe_tv);
        toufangTv = (TextView) findViewById(R.id.toufang_tv);
        toufangRl = (RelativeLayout) findViewById(R.id.toufang);
		toufangRl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				submitAd();
			}
		});
        // The adapter starts empty; LoadCategoriesTask supplies the items and the initial
        // selection.
        typeAdapter = new ComTypeAdapter(context, null);
        listType.setAdapter(typeAdapter);
        new LoadCategoriesTask().execute("");
	}

	/**
	 * Single-button dialog: the button is attached as the negative one but labelled 确定, and
	 * finished decides whether closing it also ends the activity.
	 */
	protected void showMessageDialog(String message, final boolean finished) {
		ConfirmDialog dialog = new ConfirmDialog(this, "RechargeActivity", 1);
		dialog.setMessage(message);
		dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
			@Override
			public void onClick() {
				dialog.dismiss();
				if (finished) {
					finish();
				}
			}
		}, "确定");
		dialog.show();
	}

	/**
	 * Validation runs first and also copies the description, margin and industry into adBean. When
	 * hasValidPicture() holds, the picture is uploaded as a local file and the first returned path
	 * replaces adBean.picture. If hasValidPicture() still holds afterwards, the upload is reported
	 * as not returning a network path and saving stops. Otherwise saveAd sends the ad directly.
	 */
	protected void submitAd() {
		 if (!validateInput()) {
			 return;
		 }
		 
		 loadingLayout.setVisibility(View.VISIBLE);
		 
		if (adBean.hasValidPicture()) { // local pictures
			// Stored so onDestroy can delete the local file once the screen closes.
			imagePath = adBean.picture;
			ArrayList<String> images = new ArrayList<String>();
			images.add(adBean.picture);
			TransferClient.getInstance().uploadFiles(images, new UploadCallback() {
				@Override
				public void onSuccess(List<String> imagePaths) {
					adBean.picture = imagePaths.get(0);
					if (adBean.hasValidPicture()) {
						loadingLayout.setVisibility(View.GONE);
						Toast.makeText(context, "上传图片失败，返回的不是网络路径!", Toast.LENGTH_SHORT).show();
					} else {
						saveAd();
					}
				}

				@Override
				public void onFailure(List<String> imagePaths, String description) {
					loadingLayout.setVisibility(View.GONE);
					Toast.makeText(context, "上传图片失败，图片不存在或服务器出错!", Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			saveAd();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			modified = true;

			switch (requestCode) {

				case 0://选择广告位置区域
					// The radius comes back in metres and is shown in kilometres, e.g. 3500 shows
					// 3.5公里.
					adBean.radius = data.getExtras().getInt("radius");
					adBean.longitude = data.getExtras().getDouble("longitude");
					adBean.latitude = data.getExtras().getDouble("latitude");
					showChooseArea.setText("经度 " + priceFormat.format(adBean.longitude) + " ,"
							+ "纬度 " + priceFormat.format(adBean.latitude) + " ,"
							+ "半径"+ distanceFormat.format(adBean.radius / 1000.0)+"公里");
					break;
				case 7://选择图片
					// Only the first path is used, since the picker is opened with MaxPic 1. A
					// null list or an empty first path leaves the picture unchanged.
					ArrayList<String> paths = data.getStringArrayListExtra(Intent.EXTRA_STREAM);
					if (paths != null) {
						String fullPath = paths.get(0);
						if (!TextUtils.isEmpty(fullPath)) {
							ImageLoader.getInstance().displayImage(Scheme.FILE.wrap(fullPath), addImgView, XunXinBizApplication.getInstance().goodsImageOptions);
							adBean.picture = fullPath;
						}
					}
					break;

				case 8://预览
					ArrayList<PhotoVedioBean> imageBeans = (ArrayList<PhotoVedioBean>) data.getSerializableExtra("result");
					if (imageBeans != null && imageBeans.size() > 0) {

						// Uses the remote URL, and falls back to the local path when the remote
						// one is empty.
						adBean.picture = imageBeans.get(0).getRemoteUrl().equalsIgnoreCase("") ? imageBeans.get(0)
								.getLocalPath(): imageBeans.get(0).getRemoteUrl();

						// A path containing http is loaded as a URL; any other path is wrapped as
						// a file URI for ImageLoader.
						if (adBean.picture.contains("http")){
							ImageLoader.getInstance().displayImage(adBean.picture, addImgView,
									XunXinBizApplication.getInstance().goodsImageOptions);

						}else {
							String uri = Scheme.FILE.wrap(adBean.picture);
							ImageLoader.getInstance().displayImage(uri, addImgView,
									XunXinBizApplication.getInstance().goodsImageOptions);
						}

					}
					break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.add_img_rl:
			if (openType != 3) {
				// With no picture yet, opens the single-image picker with cropping at a 360:193
				// aspect ratio. With a picture, opens ViewPhotosActivity on it, and the edited
				// result comes back as request 8.
				if (TextUtils.isEmpty(adBean.picture)) {
					Intent intent = new Intent(context, MultiBucketChooserActivity.class);
					intent.putExtra("key_bucket_type", MultiBucketChooserActivity.TYPE_IMAGE);
					intent.putExtra("key_activity_type", "activity_start_for_result");
					intent.putExtra("MaxPic", 1);
					intent.putExtra("PhotoZoom", true);//裁剪
					intent.putExtra("aspectX",360);
					intent.putExtra("aspectY",193);
					intent.putExtra("title", "广告主图");
					startActivityForResult(intent, 7);
				} else {
					final List<PhotoVedioBean> imageBeans = new ArrayList<PhotoVedioBean>();
					PhotoVedioBean image;
					// Pictures starting with http go in as remote URLs and others as local paths,
					// matching how request 8 reads them back.
					if (adBean.picture.startsWith("http")) {
					    image = new PhotoVedioBean();
						image.setRemoteUrl(adBean.picture);
					} else {
						image = new PhotoVedioBean();
						image.setLocalPath(adBean.picture);
					}
					image.setThumbUrl("编辑广告图片");
					imageBeans.add(image);
					int index = 0;
					Intent intent = new Intent(context, ViewPhotosActivity.class);
					intent.putExtra("photos_select_index",index);
					Bundle bundle = new Bundle();
					bundle.putSerializable("photos_list",(Serializable)imageBeans);
					intent.putExtras(bundle);
					startActivityForResult(intent, 8);
				}
			}
			break;
			
		case R.id.choose_class:
			if (openType == 3) {
				Toast.makeText(context, "投放行业："+showChooseClass.getText(), Toast.LENGTH_SHORT).show();
			} else {
				AnimationListener listener = null;
				Animation anim = null;
				// Toggles the category panel. Showing makes the panel and its background visible
				// before the slide-in. Hiding removes the background at animation start and the
				// panel only at the end, so the slide-out stays visible. Unlike hideCategoryList,
				// this hide path does not write the selection into adBean.industry.
				if (goodsRl.getVisibility() == View.GONE) {
					goodsRl.setVisibility(View.VISIBLE);
					goodsRlBg.setVisibility(View.VISIBLE);
					anim = AnimationUtils.loadAnimation(this, R.anim.catslist_show);
					listener = new AnimationListener() {
						@Override
						public void onAnimationStart(Animation arg0) {
						}
						@Override
						public void onAnimationRepeat(Animation arg0) {
						}
						@Override
						public void onAnimationEnd(Animation arg0) {
						}
					};
				} else {
					anim = AnimationUtils.loadAnimation(this, R.anim.catslist_hide_st);
					listener = new AnimationListener() {
						@Override
						public void onAnimationStart(Animation arg0) {
							goodsRlBg.setVisibility(View.GONE);
						}
						@Override
						public void onAnimationRepeat(Animation arg0) {
						}
						@Override
						public void onAnimationEnd(Animation arg0) {
							goodsRl.setVisibility(View.GONE);
						}
					};
				}
				anim.setAnimationListener(listener);
				goodsRl.startAnimation(anim);
			}
			break;

		case R.id.goods_store_ll:
			// Tapping the form behind an open panel closes the panel and saves the selection.
			if (goodsRl.getVisibility() == View.VISIBLE) {
				hideCategoryList();
			}
			break;

		case R.id.type_image:
			hideCategoryList();
			break;
		case R.id.choose_area:
			if (openType == 3) {
				Toast.makeText(context, "经度 " + priceFormat.format(adBean.longitude) + " ,"
							+ "纬度 " + priceFormat.format(adBean.latitude) + " ,"
							+ "半径"+ distanceFormat.format(adBean.radius / 1000.0)+"公里", Toast.LENGTH_SHORT).show();

			} else {
				Intent intent = new Intent();
				intent.setClass(context, SelectMapAreaActivity.class);
				// Sends the current area so the map chooser can start from it; the reply arrives
				// as request 0.
				intent.putExtra("radius", adBean.radius);
				intent.putExtra("longitute", adBean.longitude);
				intent.putExtra("latitude", adBean.latitude);
				startActivityForResult(intent, 0);
			}
			break;
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ad_add_and_edit_activity);
        context = this;
		wxApi = WXAPIFactory.createWXAPI(this,"YOUR_WECHAT_APP_ID");
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        initViews();
        adBean = new AdSpot();
        Intent intent = getIntent();
        //3 查看 1：发布 2：修改
        openType = intent.getIntExtra("open_type", 3);//默认设置为查看
        SharedPreferences mSharedPreferences = context.getSharedPreferences("commission",Activity.MODE_PRIVATE);
        // Stored as a string; a missing value gives 0, which makes every recharge amount 0.00.
        commission = Double.valueOf(mSharedPreferences.getString("commission","0"));
        yinliuRemarks.setText("注：从其他商铺引流一个新会员"+commission+StorePrefs.getInstance().getCurrencyUnit()+"，同一会员只限一次有效");

        if (openType == 3) {
			// View mode expects an AdSpot in the AdCaseBean extra, and enterEditMode later edits
			// this same object.
			adBean = (AdSpot) intent.getSerializableExtra("AdCaseBean");
			if (!TextUtils.isEmpty(adBean.picture)) {
				if (adBean.picture.contains("http")){
					ImageLoader.getInstance().displayImage(adBean.picture, addImgView,
							XunXinBizApplication.getInstance().goodsImageOptions);

				}else {
					String uri = Scheme.FILE.wrap(adBean.picture);
					ImageLoader.getInstance().displayImage(uri, addImgView,
							XunXinBizApplication.getInstance().goodsImageOptions);
				}
			}
			descEt.setText(adBean.description);
			descEt.setFocusable(false);
			yinliuNumEt.setVisibility(View.GONE);
			// Number of members the remaining balance still pays for, truncated to a whole number:
			// balance 12.5 at commission 0.5 gives 25.
			yinliuNumLeft.setText("还可以引流"+String.valueOf((int)(adBean.balance/commission)));
			rechargeLl.setVisibility(View.GONE);
            toufangRl.setVisibility(View.GONE);
            lookAdBbLl = (LinearLayout) findViewById(R.id.look_ad_bb_ll);
            adStateRl = (RelativeLayout) findViewById(R.id.ad_state_rl);
            adEditRl = (RelativeLayout) findViewById(R.id.ad_edit_rl);
            adDeleteRl = (RelativeLayout) findViewById(R.id.ad_delete_rl);
			adStateTv = (TextView) findViewById(R.id.ad_state_tv);
            lookAdBbLl.setVisibility(View.VISIBLE);
			// Maps the ad state to a background and label; a state without a case keeps the layout
			// defaults.
			switch (adBean.state) {
				case -1:
					adStateRl.setBackgroundResource(R.drawable.ad_blue_bg);
					adStateTv.setText("充值失败");
					break;
				case 0:
					adStateRl.setBackgroundResource(R.drawable.ad_blue_bg);
					adStateTv.setText("待审核");

					break;
				case 1:
					adStateRl.setBackgroundResource(R.drawable.ad_yellow_bg);
					adStateTv.setText("余额不足");
					break;
				case 2:
					adStateRl.setBackgroundResource(R.drawable.ad_gray_bg);
					adStateTv.setText("未通过");
					break;
				case 3:
					adStateRl.setBackgroundResource(R.drawable.ad_greed_bg);
					adStateTv.setText("开启投放");
					break;
				case 5:
					adStateRl.setBackgroundResource(R.drawable.ad_gray_bg);
					adStateTv.setText("已被暂停");
					break;
				case 6:
					adStateRl.setBackgroundResource(R.drawable.ad_yellow_bg);
					adStateTv.setText("暂停投放");
					break;
            }

            adStateRl.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The state button acts on the current state. 1 or -1 opens a recharge dialog
                    // that leads to the pay chooser, and 2 or 5 toast the server remarks or a
                    // default reason. 3 requests state 6 and 6 requests state 3, both through
                    // AdRequester with what 2, whose reply refreshes the label.
                    if (adBean.state == 1 || adBean.state == -1) {
                        final Context context = AdAddAndEditActivity.this.context;
						final ConfirmDialog rechargeDialog = new ConfirmDialog(context, "GoodsListAdapter", 0);
                        final LayoutInflater layoutInflater = LayoutInflater.from(context);
                        View view2 = layoutInflater.inflate(R.layout.edit_ad_recharge_view, null);
                        final EditText rechargeEdit = (EditText) view2.findViewById(R.id.ad_recharge_et);
						rechargeDialog.setView(view2);
						rechargeDialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
                            @Override
                            public void onClick() {
								// An empty amount does nothing; otherwise the entered text becomes
								// payExtra for the chosen payment.
								if (!TextUtils.isEmpty(rechargeEdit.getText().toString())) {
                                    showPayDialog(adBean.adId,rechargeEdit.getText().toString());
                                }
                            }
                        }, "确定");
						rechargeDialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
                            @Override
                            public void onClick() {
                                InputMethodManager imm = (InputMethodManager) rechargeEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(rechargeEdit.getWindowToken(),0);
								rechargeDialog.dismiss();
                            }
                        }, "取消");
						rechargeDialog.show();
						rechargeEdit.requestFocus();
                        // Delayed by 200 ms after requestFocus, so the dialog is on screen when
                        // showSoftInput runs.
                        rechargeEdit.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                InputMethodManager inputManager = (InputMethodManager) rechargeEdit.getContext().getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                                inputManager.showSoftInput(rechargeEdit, 0);
                            }
                        }, 200);
                    } else if (adBean.state == 2) {
						if (!TextUtils.isEmpty(adBean.remarks)) {
							Toast.makeText(context, adBean.remarks, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(context, "审核未通过，请重新修改后提交", Toast.LENGTH_SHORT).show();
						}
					} else if (adBean.state == 3){
						AdRequester requester = new AdRequester(context, handler, 2);
						requester.changeState(adBean.adId, 6);
					} else if (adBean.state == 5) {
						if (!TextUtils.isEmpty(adBean.remarks)) {
							Toast.makeText(context, adBean.remarks, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(context, "该广告涉嫌违规，已被暂停", Toast.LENGTH_SHORT).show();
						}
					} else if (adBean.state == 6){
						AdRequester requester = new AdRequester(context, handler, 2);
						requester.changeState(adBean.adId, 3);
                    }
                }
            });
            adEditRl.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    enterEditMode();
                }
            });
            adDeleteRl.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteDialog();
                }
            });
            adLookTopLl = (LinearLayout) findViewById(R.id.ad_look_top_ll);
            adLookTopLl.setVisibility(View.VISIBLE);
            myPay = (TextView) findViewById(R.id.my_pay);
            myBalance = (TextView) findViewById(R.id.my_balance);
            myYinliuNum = (TextView) findViewById(R.id.my_yinliu_num);
            myPay.setText(priceFormat.format(adBean.totalInvest));
            myBalance.setText(priceFormat.format(adBean.balance));
            // Counts this ad's flows from the local database off the main thread and fills
            // myYinliuNum.
            new AdAddAndEditActivity.QueryAdCountTask().execute(0);
			showChooseArea.setText("经度 " + priceFormat.format(adBean.longitude) + " ,"
					+ "纬度 " + priceFormat.format(adBean.latitude) + " ,"
					+ "半径"+ distanceFormat.format(adBean.radius / 1000.0)+"公里");

		}else {// 发布广告：默认使用店铺位置
			// Modes 1 and 2 start from the store's saved position with a 5000 m radius.
			adBean.storeName = StorePrefs.getInstance().getStoreInfo().storeName;
			adBean.longitude = StorePrefs.getInstance().getStoreInfo().longitude;
			adBean.latitude = StorePrefs.getInstance().getStoreInfo().latitude;
			adBean.radius = 5000;
		}
		setupTitleBar(openType);

		// A tap toggles one category; the selection reaches adBean.industry only when
		// hideCategoryList runs.
		listType.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				typeAdapter.toggleItem(arg2);
			}
		});

		// Select-all toggles every category, and the checkbox image follows the adapter's
		// resulting state.
		allSelectRl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				typeAdapter.toggleSelectAll();
				if (typeAdapter.isAllSelected()) {
					checkbox.setBackgroundResource(R.drawable.pay_select_big);
				} else {
					checkbox.setBackgroundResource(R.drawable.pay_noselect_big);
				}
			}
		});
		confirmTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideCategoryList();
			}
		});
		WXPayEntryActivity.payMode = 1;
		intentFilter = new IntentFilter();
		intentFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.wechat_pay1");
		// On API 33 and above the receiver is registered as not exported, so only broadcasts from
		// inside the app reach it.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(payResultReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(payResultReceiver,intentFilter);
		}
	}

    @Override
    protected void onDestroy() {
		handler.removeMessages(1);
		handler.removeMessages(2);
		handler.removeMessages(13);
		if (payDialog != null) {
			payDialog.dismiss();
			payDialog = null;
		}
        // Paths starting with h or H are treated as network URLs and left alone.
        if (imagePath != null && imagePath.length() > 0 && imagePath.charAt(0) != 'h' && imagePath.charAt(0) != 'H') {
			ImageCompressor.deleteFile(imagePath);
        }
		unregisterReceiver(payResultReceiver);
        super.onDestroy();
    }

    @Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {
			case R.id.desc:
			case R.id.show_barcode:
			case R.id.goods_storage:
			case R.id.goods_serve:
			case R.id.goods_link:
        	modified = true;
				break;
			case R.id.yinliu_num:
				modified = true;
		}
	}

    @Override
	public void onPause() {
        super.onPause();
        // Dismisses the discard or delete dialog so it does not outlive the visible window.
        if (dialog != null) {
        	dialog.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (XunXinBizApplication.unusedFlag) {
			XunXinBizApplication.unusedFlag = false;
			loadingLayout.setVisibility(View.VISIBLE);
			payStartTime = System.currentTimeMillis();
			new IncomeHttpInterface(context, handler, 11)
					.queryAdWxPay(outTradeNo);
		}
	}

	/**
	 * Create and edit both reply with what 1, whose handler stores the result and moves on to
	 * payment.
	 */
	protected void saveAd() {
		if (openType == 1) {
			AdRequester requester = new AdRequester(context, handler, 1);
			requester.createAd(adBean);
		} else if (openType == 2) {
			AdRequester requester = new AdRequester(context, handler, 1);
			requester.changeAd(adBean);
		}
	}

	/**
	 * Checks the fields in order and stops at the first problem with a toast; along the way it
	 * copies the description into adBean and sets adBean.margin. In edit mode an empty count means
	 * no extra payment (margin 0). In create mode the count is required and may not be 0. The
	 * margin is count × commission rounded half-even to two decimals, e.g. 20 members at 0.5 gives
	 * 10.00.
	 */
	protected boolean validateInput() {
		if (TextUtils.isEmpty(adBean.picture)) {
            Toast.makeText(context, "请设置广告图片", Toast.LENGTH_SHORT).show();
            return false;
        }

		if (TextUtils.isEmpty(descEt.getText().toString())) {
			Toast.makeText(context, "文字广告不能为空", Toast.LENGTH_SHORT).show();
			return false;
		} else {
			adBean.description = descEt.getText().toString();
		}
		
		if (TextUtils.isEmpty(yinliuNumEt.getText().toString())) {
			if (openType == 1) {
				Toast.makeText(context, "请输入需要引流多少会员", Toast.LENGTH_SHORT).show();
				return false;
			} else {
				adBean.margin = 0.0;
			}
		} else {
			if (yinliuNumEt.getText().toString().length() > 9) {
				Toast.makeText(context, "引流数量超出限制", Toast.LENGTH_SHORT).show();
				return false;
			}
			if (openType == 1) {
				if (yinliuNumEt.getText().toString().equals("0")) {
					Toast.makeText(context, "请输入需要引流多少会员", Toast.LENGTH_SHORT).show();
					return false;
				}
			}
			adBean.margin = BigDecimal.valueOf(Double.valueOf(yinliuNumEt.getText().toString()) * commission)
					.setScale(2, RoundingMode.HALF_EVEN).doubleValue();
		}
		
		// industry is filled by joinIds once categories load, so an empty selection, or a submit
		// before loading ends, fails here.
		if (TextUtils.isEmpty(adBean.industry)) {
			Toast.makeText(context, "请至少选择一个可投放行业", Toast.LENGTH_SHORT).show();
			return false;
		}

		if (adBean.picture.length() == 0) {
			Toast.makeText(context, "您添加的广告图片地址有误，请重新添加", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		return true;
	}

	/**
	 * Counts local AdFlow rows of type 2 for this ad in the background and shows the count on the
	 * main thread; an ad with no flows shows 0.
	 */
	public class QueryAdCountTask extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected Integer doInBackground(Integer... param) {
            int count = 0;
            List<AdFlow> flows = AdlmDao.getInstance().getAdFlowsByAdId(adBean.adId+"");
            for (int i = 0; i < flows.size(); i++) {
                if (flows.get(i).type == 2) {
					count++;
                }
            }
            return count;
        }
        @Override
        protected void onPostExecute(Integer count) {
            super.onPostExecute(count);
            myYinliuNum.setText(count+"");
        }
    }

	/** 微信支付结果与微信绑定广播 */
	private BroadcastReceiver payResultReceiver = new BroadcastReceiver() {

		// Handles the WeChat pay result broadcast. errCode -2 is a cancel and -1 a failure; any
		// other code starts a fresh 40 s poll of the pay status through what 11. The wxbind branch
		// passes the code to bindWeixin with what 14.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.wechat_pay1")) {
				// -1 is also the default, so a broadcast without errCode counts as a failure.
				int errCode = intent.getIntExtra("errCode", -1);
				String message = "";
				if (-2 == errCode) {
					message = "您已取消支付！";
					showMessageDialog(message, false);
					loadingLayout.setVisibility(View.GONE);
				} else if (-1 == errCode) {
					message = "支付失败！";
					showMessageDialog(message, false);
					loadingLayout.setVisibility(View.GONE);
				} else {
					payStartTime = System.currentTimeMillis();
					new IncomeHttpInterface(AdAddAndEditActivity.this.context, handler, 11)
							.queryAdWxPay(outTradeNo);
				}
			} else if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.wxbind")) {
				loadingLayout.setVisibility(View.VISIBLE);
				String code = intent.getStringExtra("code");
				new IncomeHttpInterface(AdAddAndEditActivity.this.context, handler, 14)
						.bindWeixin(code);
			}
		}
	};

	/**
	 * 加载可投放行业列表
	 */
	 private class LoadCategoriesTask extends AsyncTask<String, String, List<StoreType>> {
		 /**
		  * Loads industries from the local database off the main thread and also stores them in
		  * categories for name lookups.
		  */
		 @Override
		 protected List<StoreType> doInBackground(String... params) {
			categories = AdlmDao.getInstance().getIndustries();
			return categories;
		 }

		/**
		 * View mode marks the ad's stored industries as selected and shows their names. For
		 * example, stored |3|7| splits into an empty piece, 3 and 7, and the empty piece is
		 * skipped. Create and edit modes call toggleSelectAll on the freshly loaded adapter and
		 * write that selection into adBean.industry.
		 */
		@Override
		protected void onPostExecute(List<StoreType> categories) {
			typeAdapter.setItems(categories);
			typeAdapter.notifyDataSetChanged();
			if (openType == 3) {
				List<String> categoryIds = new ArrayList<String>();
				String[] jzArray = adBean.industry.split("\\|");
				for (int i = 0; i < jzArray.length; i++) {
                    if (!TextUtils.isEmpty(jzArray[i])) {
						typeAdapter.addSelected(jzArray[i]);
						categoryIds.add(jzArray[i]);
                    }
                }
                showChooseClass.setText(joinCategoryNames(categoryIds));
            } else {
                typeAdapter.toggleSelectAll();
				adBean.industry = joinIds(typeAdapter.getSelectedIds());
            }
            super.onPostExecute(categories);
		}
	}
	/**
	 * Saves the panel's selection by writing the joined ids to adBean.industry and the joined
	 * names to the label. It then slides the panel out, hiding the background at the start and the
	 * panel at the end.
	 */
	public void hideCategoryList() {
		adBean.industry = joinIds(typeAdapter.getSelectedIds());
		showChooseClass.setText(joinCategoryNames(typeAdapter.getSelectedIds()));
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.catslist_hide_st);
		anim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
				goodsRlBg.setVisibility(View.GONE);
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			@Override
			public void onAnimationEnd(Animation arg0) {
				goodsRl.setVisibility(View.GONE);
			}
		});
		goodsRl.startAnimation(anim);
	}

	/**
	 * Static with a weak reference, so queued replies do not keep a closed activity alive;
	 * messages that arrive after the activity is gone or finishing are dropped.
	 */
	static class AdResultHandler extends Handler {
		WeakReference<AdAddAndEditActivity> activityRef;

        AdResultHandler(AdAddAndEditActivity activity) {
			activityRef = new WeakReference<AdAddAndEditActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final AdAddAndEditActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
			// Read before the switch for every code. Messages posted as what 13 or 15 carry no
			// bundle, so result is null there, and those branches do not use it.
			HttpResult result = (HttpResult) msg.getData().getSerializable("result");
            switch (msg.what) {
                // Save reply. On create it stores the server-assigned id, times and state; on edit
                // only the edit time and state. It then saves the ad locally and broadcasts
                // refreshadlist.
                case 1:
					if (result.isSuccess()) {
						JSONObject jo = result.getJson();
						try {
							JSONObject jr = jo.getJSONObject("datas");
							if (activity.openType == 1) {
								// The server returns the id and times as strings; if
								// Integer.valueOf fails, the NumberFormatException branch below
								// handles it.
								activity.adBean.adId = Integer.valueOf(jr.getString("ad_id"));
								activity.adBean.createTime = Integer.valueOf(jr.getString("time"));
								activity.adBean.editTime = Integer.valueOf(jr.getString("time"));
								activity.adBean.state = Integer.valueOf(jr.getString("state"));
							} else {
								activity.adBean.editTime = Integer.valueOf(jr.getString("time"));
								activity.adBean.state = Integer.valueOf(jr.getString("state"));
							}
							AdlmDao.getInstance().updateAdCase(activity.adBean);

							Intent intent = new Intent();
							intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshadlist");
							activity.context.sendBroadcast(intent);

						} catch (NumberFormatException e) {
							e.printStackTrace();
							Toast.makeText(activity.context, "上传成功，本地数据同步失败",Toast.LENGTH_SHORT).show();
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(activity.context, "上传成功，本地数据同步失败",Toast.LENGTH_SHORT).show();
						}
						// An edit with no added members needs no payment, so the screen closes.
						// Anything else opens the pay chooser for the margin, e.g. margin 10.0
						// becomes the amount string 10.0.
						if (activity.openType == 2 && activity.adBean.margin == 0) {
							activity.loadingLayout.setVisibility(View.GONE);
							activity.finish();
						} else {
							activity.showPayDialog(activity.adBean.adId,String.valueOf(activity.adBean.margin));
						}
					} else {
						activity.loadingLayout.setVisibility(View.GONE);
						Toast.makeText(activity.context, "上传失败，" + result.message, Toast.LENGTH_SHORT).show();
					}
					break;

                // State-change and delete reply. A returned state is saved locally, broadcast and
                // shown on the state button; 4 finishes the screen, and 8 reports the refund and
                // finishes. A missing state changes nothing but still hides the overlay.
                case 2:
					if (result.isSuccess()) {
						JSONObject jo = result.getJson();
						try {
							JSONObject jr = jo.getJSONObject("datas");
							if (!jr.isNull("state")) {
								activity.adBean.state = Integer.valueOf(jr.getString("state"));
								AdlmDao.getInstance().updateAdCase(activity.adBean);

								Intent intent = new Intent();
								intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshadlist");
								activity.context.sendBroadcast(intent);

								if (activity.adBean.state == 1) {
									activity.adStateRl.setBackgroundResource(R.drawable.ad_yellow_bg);
									activity.adStateTv.setText("余额不足");
								} else if (activity.adBean.state == 2) {
									activity.adStateRl.setBackgroundResource(R.drawable.ad_gray_bg);
									activity.adStateTv.setText("未通过");
								} else if (activity.adBean.state == 3){
									activity.adStateRl.setBackgroundResource(R.drawable.ad_greed_bg);
									activity.adStateTv.setText("开启投放");
								} else if (activity.adBean.state == 5) {
									activity.adStateRl.setBackgroundResource(R.drawable.ad_gray_bg);
									activity.adStateTv.setText("已被暂停");
								} else if (activity.adBean.state == 6) {
									activity.adStateRl.setBackgroundResource(R.drawable.ad_yellow_bg);
									activity.adStateTv.setText("暂停投放");
								} else if (activity.adBean.state == 4) {
									activity.finish();
								} else if (activity.adBean.state == 8) {
									Toast.makeText(activity.context, "退款成功", Toast.LENGTH_SHORT).show();
									activity.finish();
								}
							}

						} catch (JSONException e) {
							Toast.makeText(activity.context, "操作失败，数据解析异常", Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					} else {
						// This exact server message gets a longer hint about binding WeChat before
						// a refund; other failures show the server text.
						if (result.message.equalsIgnoreCase("您暂未绑定微信账号")) {
							Toast.makeText(activity.context, "您还没有绑定微信，无法退款，请移步“工作台”－>“收入提现”绑定微信", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(activity.context, result.message, Toast.LENGTH_SHORT).show();
						}
                    }
					activity.loadingLayout.setVisibility(View.GONE);
                    break;

				// Pay-status reply: a returned state updates state, balance and total investment
				// locally, broadcasts refreshadlist and closes the screen.
				case 11:
					if (result.isSuccess()) {
						JSONObject jo = result.getJson();
						try {
							JSONObject jr = jo.getJSONObject("datas");
							if (!jr.isNull("state")) {
								activity.adBean.state = jr.getInt("state");
								activity.adBean.balance = jr.getDouble("balance");
								activity.adBean.totalInvest = jr.getDouble("total_invest");
								AdlmDao.getInstance().updateAdCase(activity.adBean);
								Intent intent = new Intent();
								intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshadlist");
								activity.context.sendBroadcast(intent);
								activity.finish();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(activity.context,"本地数据修改失败",Toast.LENGTH_SHORT).show();
                        }
					} else {
						if (result.code == -42) {
							// 支付结果未到账时，40秒内每秒重新查询一次
							int timeRound = (int) ((System.currentTimeMillis() - activity.payStartTime) / (1000 * 20));
							// Rounds are whole 20 s steps since payStartTime. At 15 s the round is
							// 0 and at 35 s it is 1, and both queue what 13 one second later. From
							// 40 s on it is 2, so polling stops with the server message.
							if (timeRound < 2) {
								activity.handler.sendEmptyMessageDelayed(13,1000);
                        	} else {
								Toast.makeText(activity.context, result.message, Toast.LENGTH_LONG).show();
								activity.loadingLayout.setVisibility(View.GONE);
                            }
						} else {
							Toast.makeText(activity.context, result.message, Toast.LENGTH_LONG).show();
							activity.loadingLayout.setVisibility(View.GONE);
                        }
                    }
                    break;

				// WeChat order reply. When is_navigate_to is 1, payment goes through a WeChat mini
				// program opened with the returned appid, userName and path. unusedFlag is then
				// set so onResume polls on return, and the break leaves the switch before the
				// PayReq code. Otherwise the returned fields fill a PayReq sent through wxApi, and
				// the receiver registered in onCreate waits for the result.
				case 12:
					if (result.isSuccess()) {
						JSONObject jo = result.getJson();
						try {
							JSONObject jr = jo.getJSONObject("datas");
							if (!jr.isNull("is_navigate_to")) {
								if (jr.getString("is_navigate_to").equalsIgnoreCase("1")) {
									WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                                	// The mini-program appid is kept in
                                	// XunXinBizApplication.defaultTag, and a separate IWXAPI is
                                	// created and registered for it.
                                	XunXinBizApplication.defaultTag = jr.getString("appid");
									com.tencent.mm.opensdk.openapi.IWXAPI api = com.tencent.mm.opensdk.openapi.WXAPIFactory
											.createWXAPI(activity.context, XunXinBizApplication.defaultTag, false);
									api.registerApp(XunXinBizApplication.defaultTag);
                                	req.userName = jr.getString("userName");
									req.path = jr.getString("path");
									req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 正式版本
									api.sendReq(req);
									XunXinBizApplication.unusedFlag = true;
									break;
								}
							}

							PayReq req = new PayReq();
							req.appId			= jr.getString("appid");
							req.partnerId		= jr.getString("partnerid");
							req.prepayId		= jr.getString("prepayid");
							req.nonceStr		= jr.getString("noncestr");
							req.timeStamp		= jr.getString("timestamp");
							req.packageValue	= jr.getString("package");
							req.sign			= jr.getString("sign");
	
							activity.wxApi.sendReq(req);
						} catch (Exception e) {
							Toast.makeText(activity.context, "JSON解析错误", Toast.LENGTH_SHORT).show();
							activity.loadingLayout.setVisibility(View.GONE);
                        }
					} else {
						Toast.makeText(activity.context, "返回错误"+result.message, Toast.LENGTH_SHORT).show();
						activity.loadingLayout.setVisibility(View.GONE);
                    }
					break;

				// Retry tick queued by case 11. It repeats the status query for the same
				// outTradeNo without resetting payStartTime, so the 40 s window keeps counting.
				case 13:
					new IncomeHttpInterface(activity.context, activity.handler, 11)
							.queryAdWxPay(activity.outTradeNo);
					break;

				// Alipay order reply, tried in order. pay_info_type 1 opens the Alipay app through
				// an alipays URI carrying payInfo and sets unusedFlag so onResume polls on return.
				// Any other type with a non-empty payInfo runs PayTask on a new thread, which
				// answers as what 15. Each branch taken breaks out of the switch; only when
				// neither applies does the code set up AlipaySigner from the reply and call
				// startAlipay with notify_url.
				case 14:
					if (result.isSuccess()) {
						JSONObject jo = result.getJson();
						try {
							JSONObject jr = jo.getJSONObject("datas");
							if (!jr.isNull("pay_info_type")) {
								if (jr.getString("pay_info_type").equalsIgnoreCase("1")) {
									String codeUrl =	jr.getString("payInfo");
									if (!TextUtils.isEmpty(codeUrl)) {
										String qrcodeUrl = "alipays://platformapi/startapp?saId=10000007&qrcode="+codeUrl;
										Intent intent = new Intent();
										intent.setAction(Intent.ACTION_VIEW);
										Uri contentUrl = Uri.parse(qrcodeUrl);
										intent.setData(contentUrl);
										activity.startActivity(intent);
										XunXinBizApplication.unusedFlag = true;
										break;
									}
								} else {
									final String payInfo = jr.getString("payInfo");
									if (!TextUtils.isEmpty(payInfo)) {
										Runnable payRunnable = new Runnable() {
											@Override
											public void run() {
												// 构造PayTask 对象
												PayTask alipay = new PayTask(activity);
												// 调用支付接口，获取支付结果
												String result = alipay.pay(payInfo, true);
												Message msg = new Message();
												msg.what = 15;
												msg.obj = result;
												activity.handler.sendMessage(msg);
											}
										};
										Thread payThread = new Thread(payRunnable);
										payThread.start();
										break;
									}
								}
							}
							AlipaySigner.partner = jr.getString("partner");
							AlipaySigner.sellerEmail = jr.getString("seller_email");
							AlipaySigner.privateKey = jr.getString("rsa_private");
							jr.getString("alipay_public");
							activity.startAlipay(jr.getString("notify_url"));
						} catch (Exception e) {
							// An exception whose text contains qr.alipay is treated as a pay link:
							// the payInfo URL is opened externally and unusedFlag makes onResume
							// poll. Other exceptions show their text and hide the overlay.
							if (e.toString().contains("qr.alipay")) {
								try {
									String url =  jo.getJSONObject("datas").getString("payInfo");
									MediaUtils.openUrl(activity,url);
									XunXinBizApplication.unusedFlag = true;
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
							} else {
								Toast.makeText(activity, e.toString(), Toast.LENGTH_SHORT).show();
								activity.loadingLayout.setVisibility(View.GONE);
							}
                        }
					} else {
						Toast.makeText(activity.context, "返回错误"+result.message, Toast.LENGTH_SHORT).show();
						activity.loadingLayout.setVisibility(View.GONE);
                    }
                    break;

				// Alipay SDK result: 9000 starts a fresh status poll. Any other status hides the
				// overlay and shows a dialog that tells 8000 apart from failure.
				case 15:
					PayResult payResult = new PayResult((String) msg.obj);
					String resultInfo = payResult.getResultStatus();
					// resultStatus 为“9000”代表支付成功
					if (TextUtils.equals(resultInfo, "9000")) {
						// Reset so the 40 s retry window of case 11 starts now.
						activity.payStartTime = System.currentTimeMillis();
						new IncomeHttpInterface(activity.context, activity.handler, 11)
								.queryAdWxPay(activity.outTradeNo);
					} else {
                        // “8000”代表支付结果还在等待确认
						activity.loadingLayout.setVisibility(View.GONE);
						String  tip = TextUtils.equals(resultInfo, "8000") ? "支付结果确认中！" : "支付失败！";
						activity.showMessageDialog(tip, false);
					}
					break;
                default:
                    break;
            }
        }
    }

	/**
	 * Turns view mode into edit mode in place, and openType becomes 2 so taps on the image,
	 * category and area become editable again. The submit button and yinliu input appear with new
	 * labels, the view-only buttons hide, and the title bar is rebuilt for editing. adBean stays
	 * the loaded ad, so saveAd later sends it with changeAd.
	 */
	protected void enterEditMode() {
		openType = 2;
		toufangRl.setVisibility(View.VISIBLE);
		lookAdBbLl.setVisibility(View.GONE);
		descEt.setFocusable(true);
		descEt.setFocusableInTouchMode(true);
		descEt.requestFocus();
		yinliuNumEt.setVisibility(View.VISIBLE);
		yinliuNumLeft.setText("再引流");
		rechargeLl.setVisibility(View.VISIBLE);
		rechargeLeftText.setText("本广告需要再投入");
		reauditTv.setVisibility(View.VISIBLE);
		toufangTv.setText("确定修改");
		setupTitleBar(openType);
		Toast toast = Toast.makeText(context, "若修改图片或文字广告将会重新审核", Toast.LENGTH_SHORT);
		toast.show();
	}
}
