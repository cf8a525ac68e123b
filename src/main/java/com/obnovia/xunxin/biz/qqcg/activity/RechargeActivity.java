/*
 * Shows the store's current package and lets the user renew it for one, two or three years through
 * WeChat Pay or Alipay, then has the server confirm the payment. Request objects are created with
 * the Handler and a number, and the Handler's switch uses the same numbers: 1 reads package info
 * and prices, 4 and 6 start a WeChat or Alipay order, 7 carries the Alipay SDK result, 5 checks
 * the order status, and 3 re-sends that check. The WeChat result comes back through a broadcast
 * receiver. Routes that jump to another app set XunXinBizApplication.unusedFlag, which onResume
 * reads to start the status check. orderId, payAmount, selectedYears, vipEndTime and currentGrade
 * are shared by the click handlers and the Handler cases, so a payment uses whatever option was
 * selected last.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.config.ServerConfig;
import app.store.db.DbManager;
import app.net.IncomeHttpInterface;
import app.model2.StoreFeatures;
import app.broadcast.StorePrefs;
import app.net.result.HttpResult;
import app.util.DateUtil;
import app.util.MediaUtils;

import com.alipay.sdk.app.PayTask;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.umeng.analytics.MobclickAgent;
import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.lib.xxbiz.service.LazyClient;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.alipay.AlipaySigner;
import com.obnovia.xunxin.biz.qqcg.alipay.PayResult;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.NameFormatter;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;
import com.obnovia.xunxin.biz.qqcg.wxapi.WXPayEntryActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RechargeActivity extends BaseActivity2 {

	/**
	 * Time of the last back press in ms; onKeyDown exits the app on a second press within 2000 ms
	 * of it.
	 */
	private long lastBackPressTime;
	
	private ImageView storeImage;
	private TextView storeName;
	private TextView priceText;
	private TextView newTimeText;
	private LinearLayout wxPayLayout;
	private LinearLayout alipayLayout;
	private View payDivider;
	private TextView payTag;
	private ImageView weixinView;
	private ImageView alipayView;
	private LinearLayout loadingView;
	private Context context;
	private double price;
	/**
	 * Amount string sent with each payment request: case 0 sets it with two decimals, and
	 * updateGradeInfo sets it with String.valueOf, so 199.0 becomes "199.0". It is null until one
	 * of them runs.
	 */
	private String payAmount;
	private boolean dataLoaded;
	private long lastLoadTime;
	/**
	 * Start of the current payment-status wait in ms; case 5 polls again only while less than
	 * 40000 ms have passed since it.
	 */
	private long lastPayTime = 0L;
	
	private TextView vipText;
	private TextView endTimeText;
	/**
	 * Ten slots match the ten layout and text ids looked up in initViews; only the first three
	 * texts get click handlers, as the 1, 2 and 3 year options.
	 */
	private LinearLayout[] gradeLayouts = new LinearLayout[10];
	private TextView[] gradeTexts = new TextView[10];
	/**
	 * Stays 5 until a quote reply carries allcount; targetGrade is clamped to it.
	 */
	private int maxGrade = 5;
	private int currentGrade = 1;
	private int targetGrade = 1;
	/**
	 * Package end time in seconds, as given to DateUtil.formatSecondsTime and extended in whole
	 * 365-day steps.
	 */
	private long vipEndTime = 0L;
	private int endTime = 0;
	/**
	 * Badge for each grade, indexed by grade minus one, so only grades 1 to 10 change the image.
	 */
	private int[] vipIcons =  {
		    R.drawable.vip1, 
		    R.drawable.vip2, 
		    R.drawable.vip3, 
		    R.drawable.vip4, 
		    R.drawable.vip5, 
		    R.drawable.vip6,
		    R.drawable.vip7, 
		    R.drawable.vip8, 
		    R.drawable.vip9, 
		    R.drawable.vip10
	};
	private ImageView vipImage;
	/**
	 * Broadcast after a reply changes the store grade, so other listeners can refresh.
	 */
	private static final String ACTION_REFRESH_GRADE = "com.obnovia.xunxin.biz.qqcg.intent.action.refreshgrade";
	
	private com.tencent.mm.opensdk.openapi.IWXAPI wxApi;
	/**
	 * Each pay click replaces it with a new id, and every later status check reuses it; it is null
	 * before the first click.
	 */
	private String orderId = null;
	
	/**
	 * The server sets these per channel; updatePayChannels shows a channel only when its value is
	 * 1, and both start at 1.
	 */
	private int wxPayGrade = 1;
	private int alipayGrade = 1;
	public String packageName = "";
	public double marketPrice1 = 0.00;
	public double marketPrice2 = 0.00;
	public double marketPrice3 = 0.00;
	/**
	 * Years chosen, 1 to 3; updateGradeInfo sets it to 1, and it is sent with each payment request
	 * and used for the expiry shown after payment.
	 */
	public int selectedYears = 0;

	/**
	 * The image-width script is appended to this text each time it is loaded into the WebView.
	 */
	public String htmlContent = "";
	private WebView webView;
	
	/**
	 * Runs every server reply and payment result on the UI thread; several cases update shared
	 * fields and then start the next request with this same Handler.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// Cases 3 and 7 come from messages with no "result" entry, so result is null there;
			// neither of those cases reads it.
			HttpResult result = (HttpResult)msg.getData().getSerializable("result");
			switch(msg.what) {
			// Price quote for moving from currentGrade to targetGrade.
			case 0:
				if(result.isSuccess()) {
					try {
						JSONObject obj = result.getJson().getJSONObject("datas");
						
						if(!obj.isNull("allcount")) {
							maxGrade = obj.getInt("allcount");
							if(targetGrade > maxGrade) {
								targetGrade = maxGrade;
							}
						}
						
						if(!obj.isNull("price")) {
							price = obj.getDouble("price");
							// Always two decimals, e.g. 12.5 becomes "12.50".
							DecimalFormat priceFormat = new DecimalFormat("0.00");
							payAmount = priceFormat.format(price);
							
							// Equal grades mean a one-year renewal at the same grade; otherwise
							// the text shows the cost of the upgrade.
							if(currentGrade == targetGrade) {
								priceText.setText("您目前等级为V"+ currentGrade +"，续费1年需要支付" + payAmount + StorePrefs.getInstance().getCurrencyUnit() + "。");
							}else {
								priceText.setText("您目前等级为V"+ currentGrade +"升级到V"+ targetGrade +"还需充值：" + payAmount + StorePrefs.getInstance().getCurrencyUnit() + "。");
							}
						}
						
						if(!obj.isNull("endtime")) {
							endTime = obj.getInt("endtime");
							newTimeText.setText("支付后套餐到期时间："+DateUtil.formatSecondsTime((long) endTime, "yyyy-MM-dd"));
						}
						
						dataLoaded = true;
						lastLoadTime = System.currentTimeMillis();
					} catch (JSONException e) {
						Toast toast = Toast.makeText(context, "数据解析错误", Toast.LENGTH_LONG);
						toast.show();
					}
				}else {
					Toast toast = Toast.makeText(context, result.message, Toast.LENGTH_LONG);
					toast.show();
				}
			
				break;
			// Package info: only the first element of the datas array is read; an empty array
			// changes nothing apart from hiding the loading view.
			case 1:
				loadingView.setVisibility(View.GONE);
				if(result.isSuccess()) {
					try {
						JSONArray objArray = result.getJson().getJSONArray("datas");
						if(objArray.length() > 0) {
							JSONObject obj = objArray.getJSONObject(0);
							
							// Cached for the whole app before the channel flags below are applied.
							StoreFeatures f = new StoreFeatures(obj);
							StorePrefs.getInstance().saveStoreLevels(f);
							
							if (!obj.isNull("grade_wxpay")) {
								wxPayGrade = obj.getInt("grade_wxpay");
							}
							
							if (!obj.isNull("grade_alipay")) {
								alipayGrade = obj.getInt("grade_alipay");
							}
							
							// Runs before the prices are read, but updateGradeInfo at the end of
							// this case shows both channels again whenever the one-year price is
							// not zero.
							updatePayChannels();

							if(!obj.isNull("package_name")) {
								packageName = obj.getString("package_name");
							}
							if(!obj.isNull("market_price1")) {
								marketPrice1 = obj.getDouble("market_price1");
							}
							if(!obj.isNull("market_price2")) {
								marketPrice2 = obj.getDouble("market_price2");
							}
							if(!obj.isNull("market_price3")) {
								marketPrice3 = obj.getDouble("market_price3");
							}

							if(!obj.isNull("store_grade")) {
								currentGrade = obj.getInt("store_grade");
							}
							
							if(!obj.isNull("vip_endtime")) {
								vipEndTime = obj.getLong("vip_endtime");
							}
							
							// A grade outside 1 to vipIcons.length keeps the previous badge.
							if(currentGrade > 0 && currentGrade <= vipIcons.length) {
								vipImage.setImageResource(vipIcons[currentGrade-1]);
							}

							// Only a reply with content reloads the WebView; otherwise the page
							// loaded in initViews stays.
							if(!obj.isNull("content")) {
								htmlContent = obj.getString("content");
								// stretch every image to the page width
								htmlContent += "<script> var img = document.getElementsByTagName('img'); " + "for (var i=0; i<img.length; i++){ img[i].style.width = '100%'; } </script>";
								webView.loadDataWithBaseURL("about：blank", htmlContent, "text/html", "utf-8", "");
							    // Links tapped in the content open inside this WebView instead of
							    // leaving the screen.
							    webView.setWebViewClient(new WebViewClient(){
							    	@Override
							    	public boolean shouldOverrideUrlLoading(WebView view,
							    			String url) {
							    		view.loadUrl(url);
							    		return true;
							    	}
							    });
							}
							
							vipText.setText(packageName);
							endTimeText.setText("套餐到期时间：" + DateUtil.formatSecondsTime(vipEndTime, "yyyy-MM-dd"));
							// Must come after the prices and vipEndTime are read, because it picks
							// the one-year option and shows its price and new end date from those
							// fields.
							updateGradeInfo();
						}
					} catch (JSONException e) {
						Toast toast = Toast.makeText(context, "数据解析错误", Toast.LENGTH_LONG);
						toast.show();
					}
				}else {
					Toast toast = Toast.makeText(context, result.message, Toast.LENGTH_LONG);
					toast.show();
				}
				break;
			// Upgrade result: shows the new end time and grade, then asks for a fresh quote for
			// the next grade.
			case 2:
				loadingView.setVisibility(View.GONE);
				if(result.isSuccess()) {
					try {
						JSONObject obj = result.getJson().getJSONObject("datas");
						
						// Reset first, so a reply without vip_endtime shows time zero instead of
						// the old value.
						vipEndTime = 0;
						if(!obj.isNull("vip_endtime")) {
							vipEndTime = obj.getLong("vip_endtime");
						}
						String endTimeStr = DateUtil.formatSecondsTime(vipEndTime, "yyyy-MM-dd");
						String vipMessage;
						// The message is chosen with the grades from before this reply;
						// currentGrade is updated only further down.
						if(currentGrade == targetGrade) {
							vipMessage = "恭喜您，您的套餐Vip"+currentGrade+"已续费1年，套餐到期时间:" + endTimeStr;
						}else {
							vipMessage = "恭喜您，您的套餐已升级为VIP"+targetGrade+"，套餐到期时间:" + endTimeStr;
						}

						if(!obj.isNull("storegrade")) {
							JSONObject gradeObj = obj.getJSONObject("storegrade");
							StoreFeatures f = new StoreFeatures(gradeObj);
							StorePrefs.getInstance().saveStoreLevels(f);
							
							if(!gradeObj.isNull("store_grade")) {
								currentGrade = gradeObj.getInt("store_grade");
								Intent intent = new Intent(ACTION_REFRESH_GRADE);
								context.sendBroadcast(intent);
							}
						}
						
						if(currentGrade > 0 && currentGrade <= vipIcons.length) {
							vipImage.setImageResource(vipIcons[currentGrade-1]);
						}
						
						endTimeText.setText("套餐到期时间：" + endTimeStr);
						
						// Next target is one above the new grade, clamped; with new grade 5 and
						// maxGrade 5 it stays 5, which case 0 then prices as a renewal.
						targetGrade = currentGrade + 1;
						if(targetGrade > maxGrade) {
							targetGrade = maxGrade;
						}
						dataLoaded = false;
						// The quote reply comes back as case 0 and sets dataLoaded again.
						LazyClient client = new LazyClient(context, handler, 0);
				        client.sendCode(targetGrade);
						showMessage(vipMessage, true);
					} catch (JSONException e) {
						Toast toast = Toast.makeText(context, "服务繁忙，请稍后重试！", Toast.LENGTH_LONG);
						toast.show();
					}
				}else {
					Toast toast = Toast.makeText(context, result.message, Toast.LENGTH_LONG);
					toast.show();
				}
				break;
			// Queued by case 5 one second after an unconfirmed status. It re-sends the check for
			// the same orderId with number 5. lastPayTime is not reset here, so the 40-second
			// window keeps running.
			case 3:
				IncomeHttpInterface interfaceHttp = new IncomeHttpInterface(context, handler, 5);
				interfaceHttp.queryWxPay(orderId);
				break;
			// WeChat order reply: either opens a mini program or hands the signed fields to the
			// WeChat SDK.
			case 4:
				if(result.isSuccess()) {
					try {
						JSONObject obj = result.getJson().getJSONObject("datas");
						if (!obj.isNull("is_navigate_to")) {
							String head = obj.getString("is_navigate_to");
							if (head.equalsIgnoreCase("1")) {
								final WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
								// The mini program route builds a new IWXAPI from the appid in the
								// reply, stored in XunXinBizApplication.defaultTag, instead of
								// using wxApi from onCreate.
								XunXinBizApplication.defaultTag = obj.getString("appid");
								IWXAPI api = WXAPIFactory.createWXAPI(RechargeActivity.this,
										XunXinBizApplication.defaultTag, false);
								api.registerApp(XunXinBizApplication.defaultTag);
								req.userName = obj.getString("userName");
								req.path = obj.getString("path"); // 拉起的小程序页面的可带参路径，不填默认拉起小程序首页

								req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE; // 可选打开 开发版，体验版和正式版
								api.sendReq(req);
								// The loading view stays visible; when the user comes back,
								// onResume sees this flag and starts the status check.
								XunXinBizApplication.unusedFlag = true;
								return;
							}
						}
						// Every field is required; a missing key throws into the catch below,
						// which hides the loading view. The outcome of sendReq arrives later
						// through wechatPayReceiver.
						PayReq payReq = new PayReq();
						payReq.appId = obj.getString("appid");
						payReq.partnerId = obj.getString("partnerid");
						payReq.prepayId = obj.getString("prepayid");
						payReq.nonceStr = obj.getString("noncestr");
						payReq.timeStamp = obj.getString("timestamp");
						payReq.packageValue = obj.getString("package");
						payReq.sign = obj.getString("sign");
						
						wxApi.sendReq(payReq);
					}catch(Exception e) {
						Toast.makeText(context, "JSON解析错误", Toast.LENGTH_SHORT).show();
						loadingView.setVisibility(View.GONE);
					}
				}else {
					Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show();
					loadingView.setVisibility(View.GONE);
				}
				
				break;
			
			// Order status reply: on success, stores the new levels and end time and shows a
			// dialog that closes the screen.
			case 5:
				loadingView.setVisibility(View.GONE);
				if(result.isSuccess()) {
					try {
						JSONObject obj = result.getJson().getJSONObject("datas");
						
						// Expiry is computed locally: vipEndTime plus selectedYears times 31536000
						// seconds. With vipEndTime 1000 and 2 years it gives 63073000. The int
						// product fits for 1 to 3 years. vipEndTime itself is not changed.
						String endTimeStr = DateUtil.formatSecondsTime(vipEndTime + selectedYears*365*24*60*60, "yyyy-MM-dd");
						String vipMessage = "恭喜您，您的套餐" + packageName +"已续费"+selectedYears+"年，套餐到期时间:" + endTimeStr;

						// Here the datas object itself is parsed as store levels, whereas case 2
						// reads a nested storegrade object.
						StoreFeatures f = new StoreFeatures(obj);
						StorePrefs.getInstance().saveStoreLevels(f);
						StorePrefs.getInstance().setVipEndtime(vipEndTime + selectedYears*365*24*60*60);

						if(!obj.isNull("store_grade")) {
							currentGrade = obj.getInt("store_grade");
							Intent intent = new Intent(ACTION_REFRESH_GRADE);
							context.sendBroadcast(intent);
						}
						
						if(currentGrade > 0 && currentGrade <= vipIcons.length) {
							vipImage.setImageResource(vipIcons[currentGrade-1]);
						}
						
						endTimeText.setText("套餐到期时间：" + endTimeStr);
						
						targetGrade = currentGrade + 1;
						if(targetGrade > maxGrade) {
							targetGrade = maxGrade;
						}
						// Unlike case 2, no new quote is requested; the dialog's OK button closes
						// the screen.
						dataLoaded = false;
						showMessage(vipMessage, true);
					} catch (JSONException e) {
						Toast toast = Toast.makeText(context, "服务繁忙，请稍后重试！", Toast.LENGTH_LONG);
						toast.show();
					}
				}else {
					// payment not confirmed yet: poll again for up to 40 seconds
					if (result.code == -42) {

						// delta/20000 is 0 below 20 s and 1 below 40 s: at 25000 ms it gives 1 and
						// a retry is queued; at 41000 ms it gives 2 and the error toast shows.
						long delta = System.currentTimeMillis() - lastPayTime;
						if ((int) (delta / 20000) < 2) {
							handler.sendEmptyMessageDelayed(3, 1000);
							// Returning skips the error toast for this round.
							return;
						}
					}
					Toast toast = Toast.makeText(context, result.message, Toast.LENGTH_LONG);
					toast.show();
				}
				break;
			// Alipay order reply with three routes. If pay_info_type is "1" and payInfo is not
			// empty, Alipay opens through a URL scheme. For another type with payInfo, the SDK
			// runs on a worker thread. Anything else goes on to sign the order in the app with
			// credentials from the reply.
			case 6:
				if (result.isSuccess()) {
					try {
						JSONObject obj = result.getJson().getJSONObject("datas");
						if (!obj.isNull("pay_info_type")) {
							if (obj.getString("pay_info_type").equalsIgnoreCase("1")) {
								String payInfo = obj.getString("payInfo");
								if (!TextUtils.isEmpty(payInfo)) {
									// payInfo is appended as it comes and opened with ACTION_VIEW;
									// the flag below makes onResume check the order when the user
									// returns.
									String url = "alipays://platformapi/startapp?saId=10000007&qrcode=" + payInfo;
									Intent intent = new Intent();
									intent.setAction("android.intent.action.VIEW");
									Uri content_url = Uri.parse(url);
									intent.setData(content_url);
									RechargeActivity.this.startActivity(intent);
									XunXinBizApplication.unusedFlag = true;
									return;
								}
							}
							else {
								final String payInfo = obj.getString("payInfo");
								if (!TextUtils.isEmpty(payInfo)) {
									// PayTask.pay blocks until the user finishes, so it runs off
									// the UI thread and posts its raw result string as message 7.
									Runnable payRunnable = new Runnable() {

										@Override
										public void run() {
											PayTask alipay = new PayTask(RechargeActivity.this);
											String result = alipay.pay(payInfo, true);

											Message msg = new Message();
											msg.what = 7;
											msg.obj = result;
											handler.sendMessage(msg);
										}
									};

									Thread payThread = new Thread(payRunnable);
									payThread.start();
									// The loading view stays visible until message 7 is handled.
									return;
								}
							}
						}
						
						// Static fields read by AlipaySigner when payWithAlipay builds and signs
						// the order, so they are set before that call.
						AlipaySigner.partner = obj.getString("partner");
						AlipaySigner.sellerEmail = obj.getString("seller_email");
						AlipaySigner.privateKey = obj.getString("rsa_private");
						obj.getString("alipay_public");
						String notifyUrl = obj.getString("notify_url");
						
						payWithAlipay(notifyUrl);
					}catch(Exception e) {
						// When the exception text contains "qr.alipay", payInfo is opened as a URL
						// through MediaUtils instead of showing the error; if reading it fails
						// again, the method returns with the loading view left as it is.
						if (e.toString().contains("qr.alipay")) {
							try {
								JSONObject obj = result.getJson().getJSONObject("datas");
								MediaUtils.openUrl(RechargeActivity.this, obj.getString("payInfo"));
								XunXinBizApplication.unusedFlag = true;
								return;
							} catch (JSONException e1) {
								e1.printStackTrace();
								return;
							}
						}

						// Any other failure shows the exception text itself.
						Toast.makeText(RechargeActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
						loadingView.setVisibility(View.GONE);
					}
				}else {
					Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show();
					loadingView.setVisibility(View.GONE);
				}
				break;

			// Alipay SDK result string posted by either worker thread; PayResult extracts its
			// resultStatus.
			case 7:
				PayResult payResult = new PayResult((String) msg.obj);
				String resultInfo = payResult.getResultStatus();
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultInfo, "9000")) {
					// SDK success still needs server confirmation; starting the 40-second window
					// here lets case 5 poll.
					lastPayTime = System.currentTimeMillis();
					IncomeHttpInterface interfaceHttpAli = new IncomeHttpInterface(context, handler, 5);
					interfaceHttpAli.queryWxPay(orderId);
				} else {
					loadingView.setVisibility(View.GONE);
					// "8000"代表支付结果还在等待确认
					if (TextUtils.equals(resultInfo, "8000")) {
						showMessage("支付结果确认中！", false);
					} else {
						// 其他值判断为支付失败
						showMessage("支付失败！", false);
					}
				}
				break;

			}
		}
	};
	
	/**
	 * Builds the order string from orderId, packageName, payAmount and notifyUrl as they are now,
	 * and signs it with AlipaySigner's static fields set by case 6. It then runs PayTask on a new
	 * thread, whose result comes back as message 7.
	 */
	private void payWithAlipay(String notifyUrl) {
		
		String orderInfo = AlipaySigner.buildOrder(orderId, "续费套餐（"+packageName+"）", "upgrade", payAmount, notifyUrl);
		
		String sign = AlipaySigner.sign(orderInfo);
		
        try {
			// If the encoding throws, the exception is only printed and the unencoded signature is
			// used.
			sign = URLEncoder.encode(sign, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
        
        // Final format: order fields, then &sign="..." with the encoded signature, then the sign
        // type string from AlipaySigner.
        final String payInfo = orderInfo + "&sign=\"" + sign + "\"&" + AlipaySigner.getSignType();
        
        Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
			    PayTask alipay = new PayTask(RechargeActivity.this);
			    String result = alipay.pay(payInfo, true);

			    Message msg = new Message();
			    msg.what = 7;
			    msg.obj = result;
			    handler.sendMessage(msg);
			}
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
	}
	
	/**
	 * Must run after setContentView and after loadingView is assigned, because the pay click
	 * handlers use it. Looks up the views, shows the cached store logo and name, wires both pay
	 * buttons and sets up the WebView.
	 */
	private void initViews() {
		storeImage = (ImageView) findViewById(R.id.store_img);
		vipImage = (ImageView) findViewById(R.id.vip_iv);
		vipText = (TextView) findViewById(R.id.vip_tv);
		storeName = (TextView) findViewById(R.id.store_name);
		endTimeText = (TextView) findViewById(R.id.endtime);
		LinearLayout gradell2 = (LinearLayout) findViewById(R.id.grade_ll2);
		LinearLayout gradell3 = (LinearLayout) findViewById(R.id.grade_ll3);
		gradeLayouts[0] = (LinearLayout) findViewById(R.id.gradell1);
		gradeLayouts[1] = (LinearLayout) findViewById(R.id.gradell2);
		gradeLayouts[2] = (LinearLayout) findViewById(R.id.gradell3);
		gradeLayouts[3] = (LinearLayout) findViewById(R.id.gradell4);
		gradeLayouts[4] = (LinearLayout) findViewById(R.id.gradell5);
		gradeLayouts[5] = (LinearLayout) findViewById(R.id.gradell6);
		gradeLayouts[6] = (LinearLayout) findViewById(R.id.gradell7);
		gradeLayouts[7] = (LinearLayout) findViewById(R.id.gradell8);
		gradeLayouts[8] = (LinearLayout) findViewById(R.id.gradell9);
		gradeLayouts[9] = (LinearLayout) findViewById(R.id.gradell10);
		
		gradeTexts[0] = (TextView) findViewById(R.id.grade1);
		gradeTexts[1] = (TextView) findViewById(R.id.grade2);
		gradeTexts[2] = (TextView) findViewById(R.id.grade3);
		gradeTexts[3] = (TextView) findViewById(R.id.grade4);
		gradeTexts[4] = (TextView) findViewById(R.id.grade5);
		gradeTexts[5] = (TextView) findViewById(R.id.grade6);
		gradeTexts[6] = (TextView) findViewById(R.id.grade7);
		gradeTexts[7] = (TextView) findViewById(R.id.grade8);
		gradeTexts[8] = (TextView) findViewById(R.id.grade9);
		gradeTexts[9] = (TextView) findViewById(R.id.grade10);
		
		priceText = (TextView) findViewById(R.id.price);
		newTimeText = (TextView) findViewById(R.id.newtime);
		wxPayLayout = (LinearLayout) findViewById(R.id.wxpay_ll);
		payDivider = findViewById(R.id.bview);
		alipayLayout = (LinearLayout) findViewById(R.id.alipay_ll);
		payTag = (TextView) findViewById(R.id.paytag);
		weixinView = (ImageView) findViewById(R.id.weixin);
		alipayView = (ImageView) findViewById(R.id.alipay);
		webView = (WebView)findViewById(R.id.webview);
		
		String logoUrl = StorePrefs.getInstance().getStoreInfo().label;
		ImageLoader.getInstance().displayImage(logoUrl, storeImage, XunXinBizApplication.getInstance().goodsImageOptions);
		storeName.setText(StorePrefs.getInstance().getStoreInfo().storeName);
		
		weixinView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Loading is shown at once; the blocked path hides it again, and the pay path
				// leaves it for a later reply or result to hide.
				loadingView.setVisibility(View.VISIBLE);
				if(payAmount == "0"){
					Toast.makeText(context, "续费套餐金额不能为0！", Toast.LENGTH_LONG).show();
					loadingView.setVisibility(View.GONE);
				}
				else {
					payByWechat();
				}
			}
		});
		
		alipayView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadingView.setVisibility(View.VISIBLE);
				if(payAmount == "0"){
					Toast.makeText(context, "续费套餐金额不能为0！", Toast.LENGTH_LONG).show();
					loadingView.setVisibility(View.GONE);
				}
				else {
					payByAlipay();
				}
			}
		});
		
		WebSettings webSettings = webView.getSettings();
		// JavaScript is enabled so that the appended script can resize the images.
		webSettings.setJavaScriptEnabled(true);

		// 设置可以访问文件
		webSettings.setAllowFileAccess(true);
		//设置支持缩放
		webSettings.setBuiltInZoomControls(true);
		
		webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		
		String url = String.format(getResources().getString(R.string.recharge_url), ServerConfig.getAppWebsite()) + "/?f=" + AppSettings.getInstance().getUserId() + "&cl=0&se=" + StorePrefs.getInstance().getStoreId() + "&pt=2";

		// stretch every image to the page width
		htmlContent += "<script> var img = document.getElementsByTagName('img'); " + "for (var i=0; i<img.length; i++){ img[i].style.width = '100%'; } </script>";
		// At this point htmlContent holds only the script, so the page is blank until handler case
		// 1 reloads it with the content.
		webView.loadDataWithBaseURL("about：blank", htmlContent, "text/html", "utf-8", "");
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view,
													String url) {
				view.loadUrl(url);
				return true;
			}
		});
	}
	
	/**
	 * Shows the WeChat and Alipay rows whose server flag is 1, and the divider only when both rows
	 * show. payTag appears only when neither row shows and is never hidden here.
	 */
	private void updatePayChannels() {
		if (wxPayGrade == 1 && alipayGrade == 1) {
			wxPayLayout.setVisibility(View.VISIBLE);
			alipayLayout.setVisibility(View.VISIBLE);
			payDivider.setVisibility(View.VISIBLE);
		}else if(wxPayGrade == 1) {
			wxPayLayout.setVisibility(View.VISIBLE);
			alipayLayout.setVisibility(View.GONE);
			payDivider.setVisibility(View.GONE);
		}else if(alipayGrade == 1){
			alipayLayout.setVisibility(View.VISIBLE);
			wxPayLayout.setVisibility(View.GONE);
			payDivider.setVisibility(View.GONE);
		}else {
			alipayLayout.setVisibility(View.GONE);
			wxPayLayout.setVisibility(View.GONE);
			payDivider.setVisibility(View.GONE);
			payTag.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Starts an Alipay order with a new id built with "upgrade" and the current amount, grade and
	 * years; the request is created with number 6, the handler case for Alipay order replies.
	 */
	private void payByAlipay() {
		orderId = NameFormatter.generateOrderId("upgrade");
		String subject = "续费套餐（"+packageName+"）";
		IncomeHttpInterface interfaceHttp = new IncomeHttpInterface(context, handler, 6);
		interfaceHttp.payAlipay(subject, orderId, payAmount, currentGrade, selectedYears);
	}
	
	/**
	 * Stops with a toast and hides the loading view if WeChat is missing or its API level is below
	 * PAY_SUPPORTED_SDK_INT. Otherwise it sends the order with number 4, the handler case for
	 * WeChat order replies.
	 */
	private void payByWechat() {
		if (!wxApi.isWXAppInstalled()) {
		    Toast.makeText(context, "您还没有安装微信,暂不支持此功能!", Toast.LENGTH_SHORT).show();
		    loadingView.setVisibility(View.GONE);
		    return;
		}
		
		if(wxApi.getWXAppSupportAPI() < com.tencent.mm.opensdk.constants.Build.PAY_SUPPORTED_SDK_INT) {
			Toast.makeText(context, "你安装的微信版本不支持当前支付!", Toast.LENGTH_SHORT).show();
			loadingView.setVisibility(View.GONE);
			return;
		}
		
		orderId = NameFormatter.generateOrderId("upgrade");
		String subject = "续费套餐（"+packageName+"）";
		IncomeHttpInterface interfaceHttp = new IncomeHttpInterface(context, handler, 4);
		interfaceHttp.payWeixin(subject, orderId, payAmount, currentGrade, selectedYears);
	}
	
	/**
	 * Handles the WeChat pay result broadcast. -2 means the user cancelled, and -1 (also used when
	 * the extra is missing) shows failure; both hide the loading view. Any other code starts the
	 * server check with number 5 and leaves loading visible.
	 */
	private BroadcastReceiver	wechatPayReceiver	= new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.obnovia.xunxin.biz.qqcg.intent.action.wechat_pay")) {
				int errCode = intent.getIntExtra("errCode", -1);
				if(errCode == -2) {
					showMessage("您已取消支付！", false);
				}else if(errCode == -1) {
					showMessage("支付失败！", false);
				}else {
					lastPayTime = System.currentTimeMillis();
					IncomeHttpInterface interfaceHttpWc = new IncomeHttpInterface(RechargeActivity.this.context, handler, 5);
					interfaceHttpWc.queryWxPay(orderId);
					return;
				}
				loadingView.setVisibility(View.GONE);
			}
			
		}
	};
	
	/**
	 * Single-button dialog; with backToStore true, OK also finishes this screen, as after a
	 * successful payment.
	 */
	protected void showMessage(String message, final boolean backToStore) {
		final ConfirmDialog dialog = new ConfirmDialog(this, "RechargeActivity", 1);
		dialog.setMessage(message);
		dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {

		    @Override
		    public void onClick() {
		        dialog.dismiss();
		        if(backToStore) {
		        	RechargeActivity.this.finish();
		        }
		    }
		}, "确定");
		dialog.show();
	}
	
	
	 /**
	  * Closes all database handles, reports the process end to analytics, finishes this screen and
	  * MainActivity, then ends the process with System.exit. Only onKeyDown calls it, on a quick
	  * second back press.
	  */
	 public void exitApp() {
		DbManager.getInstance().closeAll();
        super.onBackPressed();
        MobclickAgent.onKillProcess(this);
        finish();
        MainActivity.getInstance().finish();
        System.exit(0);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The handler, listeners and receiver all use context, so it is set before any request can
		// post.
		context = this;
		
		wxApi = com.tencent.mm.opensdk.openapi.WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		wxApi.registerApp("YOUR_WECHAT_APP_ID");
		
		setContentView(R.layout.recharge_activity);
		loadingView = (LinearLayout)findViewById(R.id.xunxin_waiting);
		loadingView.setVisibility(View.VISIBLE);
		
		// This cached grade is shown until case 1 replies with store_grade.
		currentGrade = StorePrefs.getInstance().getStoreInfo().storeGrade;

        String storeName = StorePrefs.getInstance().getStoreInfo().storeName;

		TitleBar2 titleBar = getTitleBar();
		titleBar.setTitle(storeName+"套餐服务", Color.rgb(0xff, 0xff, 0xff));
		titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		initViews();
		
		// The LazyClient is created with number 1, the handler case that reads package info and
		// hides the loading view shown above.
		new LazyClient(context, handler, 1).cancel();
		
		WXPayEntryActivity.payMode = 0;
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.wechat_pay");
		// Registered after the views exist because the receiver uses loadingView; onDestroy
		// unregisters it.
		registerReceiver(wechatPayReceiver, intentFilter);
	}
	
	@Override
	protected void onDestroy() {
		// Unregisters the receiver and drops queued messages 0 to 5, including a delayed case 3
		// poll, so none of them runs after the screen is gone.
		unregisterReceiver(wechatPayReceiver);
		
		handler.removeMessages(0);
		handler.removeMessages(1);
		handler.removeMessages(2);
		handler.removeMessages(3);
		handler.removeMessages(4);
		handler.removeMessages(5);
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The end time is compared in seconds. When the privilege flag is 1 and the package
			// has expired, the first back press shows a toast, and a second within 2000 ms exits
			// the app. Presses at 0 and 1500 ms exit; presses at 0 and 2500 ms only show the toast
			// twice. Otherwise back just closes this screen.
			if(StorePrefs.getInstance().getStoreLevels().storePrivilegePermission == 1 && StorePrefs.getInstance().getVipEndtime() < System.currentTimeMillis()/1000) {
				if(System.currentTimeMillis() - lastBackPressTime > 2000) {
	        		Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show(); 
	        		lastBackPressTime = System.currentTimeMillis();
	        	}else {
	        		exitApp();
	        	}
			}
			else {
				finish();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The flag is set when case 4 or 6 hands off to another app; it is cleared here so the
		// order is checked once per return, with a fresh 40-second window.
		if (XunXinBizApplication.unusedFlag) {
			XunXinBizApplication.unusedFlag = false;
			loadingView.setVisibility(View.VISIBLE);
			lastPayTime = System.currentTimeMillis();
			IncomeHttpInterface interfaceHttpAli = new IncomeHttpInterface(context, handler, 5);
			interfaceHttpAli.queryWxPay(orderId);
		}
	}

	/**
	 * Case 1 calls this after the prices are read. It selects the one-year option and attaches
	 * handlers for 1, 2 and 3 years. Each handler highlights its own option, sets selectedYears
	 * and payAmount from the matching market price, and shows the price and new end date. A price
	 * of 0 hides every payment row instead.
	 */
	public void updateGradeInfo() {
		gradeTexts[0].setBackgroundResource(R.drawable.grade_bg2);
		gradeTexts[0].setTextColor(getResources().getColor(R.color.color_white));
		payAmount = String.valueOf(marketPrice1);
		if (marketPrice1 == 0) {
			priceText.setText("定制版本不支持线上续费，请联系销售经理");
			newTimeText.setText("");
			alipayLayout.setVisibility(View.GONE);
			wxPayLayout.setVisibility(View.GONE);
			payDivider.setVisibility(View.GONE);
		} else {
		alipayLayout.setVisibility(View.VISIBLE);
		wxPayLayout.setVisibility(View.VISIBLE);
		payDivider.setVisibility(View.VISIBLE);

		priceText.setText("您目前套餐为" + packageName + "，续费1年需要支付" + payAmount + StorePrefs.getInstance().getCurrencyUnit() + "。");

		// 31536000 is 365*24*60*60 seconds, the same year length case 5 uses; N years add N times
		// this value.
		newTimeText.setText("支付后套餐到期时间："+DateUtil.formatSecondsTime(vipEndTime + 31536000, "yyyy-MM-dd"));
		}

		selectedYears = 1;
		gradeTexts[0].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				gradeTexts[0].setBackgroundResource(R.drawable.grade_bg2);
				gradeTexts[0].setTextColor(getResources().getColor(R.color.color_white));
				gradeTexts[1].setBackgroundResource(R.drawable.grade_bg3);
				gradeTexts[1].setTextColor(getResources().getColor(R.color.vip_color));
				gradeTexts[2].setBackgroundResource(R.drawable.grade_bg3);
				gradeTexts[2].setTextColor(getResources().getColor(R.color.vip_color));
				selectedYears = 1;
				payAmount = String.valueOf(marketPrice1);
				if (marketPrice1 == 0) {
					priceText.setText("定制版本不支持线上续费，请联系销售经理");
					newTimeText.setText("");
					alipayLayout.setVisibility(View.GONE);
					wxPayLayout.setVisibility(View.GONE);
					payDivider.setVisibility(View.GONE);
				} else {
					alipayLayout.setVisibility(View.VISIBLE);
					wxPayLayout.setVisibility(View.VISIBLE);
					payDivider.setVisibility(View.VISIBLE);

					priceText.setText("您目前套餐为" + packageName + "，续费1年需要支付" + payAmount + StorePrefs.getInstance().getCurrencyUnit() + "。");

					newTimeText.setText("支付后套餐到期时间：" + DateUtil.formatSecondsTime(vipEndTime + 31536000, "yyyy-MM-dd"));

				}
			}
		});


		// Two-year option: same steps as the first, with marketPrice2 and twice the year length
		// added to vipEndTime.
		gradeTexts[1].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				gradeTexts[1].setBackgroundResource(R.drawable.grade_bg2);
				gradeTexts[1].setTextColor(getResources().getColor(R.color.color_white));
				gradeTexts[0].setBackgroundResource(R.drawable.grade_bg3);
				gradeTexts[0].setTextColor(getResources().getColor(R.color.vip_color));
				gradeTexts[2].setBackgroundResource(R.drawable.grade_bg3);
				gradeTexts[2].setTextColor(getResources().getColor(R.color.vip_color));

				selectedYears = 2;
				payAmount = String.valueOf(marketPrice2);
				if (marketPrice2 == 0) {
					priceText.setText("定制版本不支持线上续费，请联系销售经理");
					newTimeText.setText("");
					alipayLayout.setVisibility(View.GONE);
					wxPayLayout.setVisibility(View.GONE);
					payDivider.setVisibility(View.GONE);
				} else {
					alipayLayout.setVisibility(View.VISIBLE);
					wxPayLayout.setVisibility(View.VISIBLE);
					payDivider.setVisibility(View.VISIBLE);

					priceText.setText("您目前套餐为" + packageName + "，续费2年需要支付" + payAmount + StorePrefs.getInstance().getCurrencyUnit() + "。");

					newTimeText.setText("支付后套餐到期时间：" + DateUtil.formatSecondsTime(vipEndTime + 31536000*2, "yyyy-MM-dd"));

				}
			}
		});


		// Three-year option: same steps, with marketPrice3 and three year lengths; the int product
		// 94608000 stays in range.
		gradeTexts[2].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				gradeTexts[2].setBackgroundResource(R.drawable.grade_bg2);
				gradeTexts[2].setTextColor(getResources().getColor(R.color.color_white));
				gradeTexts[0].setBackgroundResource(R.drawable.grade_bg3);
				gradeTexts[0].setTextColor(getResources().getColor(R.color.vip_color));
				gradeTexts[1].setBackgroundResource(R.drawable.grade_bg3);
				gradeTexts[1].setTextColor(getResources().getColor(R.color.vip_color));

				payAmount = String.valueOf(marketPrice3);
				selectedYears = 3;
				if (marketPrice3 == 0) {
					priceText.setText("定制版本不支持线上续费，请联系销售经理");
					newTimeText.setText("");
					alipayLayout.setVisibility(View.GONE);
					wxPayLayout.setVisibility(View.GONE);
					payDivider.setVisibility(View.GONE);
				} else {
					alipayLayout.setVisibility(View.VISIBLE);
					wxPayLayout.setVisibility(View.VISIBLE);
					payDivider.setVisibility(View.VISIBLE);

					priceText.setText("您目前套餐为" + packageName + "，续费3年需要支付" + payAmount + StorePrefs.getInstance().getCurrencyUnit() + "。");

					newTimeText.setText("支付后套餐到期时间：" + DateUtil.formatSecondsTime(vipEndTime + 31536000*3, "yyyy-MM-dd"));
				}
			}
		});
	}
	
}
