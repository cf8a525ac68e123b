/*
 * Runs a paced, step-by-step health check of a store's setup and shows a score that starts at 100
 * and loses points for each problem found. Tapping the start area clears the shared lists and
 * launches a chain of CheckTask runs. Each run appends one ReflectHolder for its check number on a
 * background thread, then on the UI thread it reports the previous item, deducts its depth if it
 * is a problem, and starts the next number until the task returns -1. The Handler gathers
 * allied-store and ad data from requests started in onCreate, which checks 33 and 32 later read,
 * and it alternates the two dot animations until the finished flag is set. onResume re-runs each
 * open problem so the result list and the summary line follow edits made in the screens the items
 * point to.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.net.result.HttpResult;
import app.model2.StoreInfo;
import app.model2.AdSpot;
import app.model2.ApplyStatus;
import app.model2.Area;
import app.model2.Goods2;
import app.model2.Notice;
import app.model2.Present;
import app.model2.ReflectHolder;
import app.model2.ShippingRule;
import app.broadcast.StorePrefs;
import app.db.dao.AdvertiseDao;
import app.db.dao.AreaDao;
import app.db.dao.ClassDao;
import app.db.dao.CouponDao;
import app.db.dao.GoodsDao;
import app.db.dao.MemberDao;
import app.db.dao.NoticeDao;
import app.db.dao.PresentDao;
import app.net.AdRequester;
import app.net.UnionStoreHttp;
import app.util.DateUtil;
import app.util.NetworkUtil;

import com.obnovia.lib.view.StatusBarTint;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.adapter.AdviseAdapter;
import com.obnovia.xunxin.biz.qqcg.view.ScreenHelper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreExaminationActivity extends Activity {

	private RelativeLayout backButton;

	private LinearLayout scoreLayout;
	private TextView lastCheckText, countText, scoreText, scoreUnitText, endToastText;
	private ImageView dotImage1, dotImage2, scanBgImage, scanImage;
	private ListView listView;
	private LinearLayout scanTextLayout;

	/**
	 * Screen density, used in onCreate to turn a 115dp margin into pixels when computing
	 * scanOffset.
	 */
	private float density;

	private RelativeLayout startLayout,
			doneLayout,
			readyLayout,
			scanningLayout,
			endLayout, emptyLayout;
	/**
	 * Vertical distance in pixels that the score block moves up when a scan ends (showCheckResult)
	 * and back down in showReadyState; set once in onCreate.
	 */
	private int scanOffset;
	/**
	 * Set by the last CheckTask step; the dot animation listeners read it to stop re-posting
	 * messages 1 and 2. The start button resets it to false.
	 */
	private boolean finished = false;
	/**
	 * During a full scan, position n holds the item for check number n, because beginScanning
	 * clears the list and each step appends exactly one item in order. Re-check tasks from
	 * onResume append more items after the first 47.
	 */
	private List<ReflectHolder> checkItems = new ArrayList<ReflectHolder>();

	/**
	 * Runs on the main thread. What 0 and 3 carry an HttpResult under the "result" key for the
	 * allied-store and ad requests started in onCreate. What 1 and 2 drive the two pulsing dots in
	 * turn.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// Allied-store results. The list is cleared only after the response is a success and
			// has "datas", so a failed request leaves any earlier list in place for check 33.
			case 0:
				HttpResult result = (HttpResult) msg.getData().getSerializable("result");
				if (!result.isSuccess()) {
					return;
				}

				JSONObject jsonObject = result.getJson();
				if (jsonObject.isNull("datas")) {
					return;
				}
				try {
					// Clearing before the loop means a second response replaces the list and does
					// not add to it.
					applyStatuses.clear();
					JSONArray jsonArray = jsonObject.getJSONArray("datas");
					if (jsonArray.length() > 0) {

			            // Read once before the loop. When no store info is stored, entries are
			            // still added but their unusedInt distance field is left unchanged.
			            StoreInfo store = StorePrefs.getInstance().getStoreInfo();
						ApplyStatus applyStatus;
						for (int i = 0; i < jsonArray.length(); i++) {
							applyStatus = new ApplyStatus((JSONObject) jsonArray.get(i));
							// The distance is scaled and truncated to int. For example, equal
							// latitudes on the equator and a longitude gap of 0.001 give
							// 0.001 / 32.87 * 3600000 ≈ 109.5, stored as 109.
							if (store != null) {
								double distance = distanceScore(store.latitude,store.longitude,applyStatus.detail.latitude,applyStatus.detail.longitude);
								applyStatus.detail.unusedInt = (int)distance;
							}
							applyStatuses.add(applyStatus);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			// Dot 1 fades in over 3000 ms and then fades out over the next 3000 ms, because the
			// second alpha starts at offset 3000. The whole pulse takes 6 s.
			case 1:
				
				final AnimationSet set1 = new AnimationSet(false);
				AlphaAnimation aam = new AlphaAnimation(0.0f, 1.0f);
				aam.setDuration(3000);
				AlphaAnimation aam2 = new AlphaAnimation(1.0f, 0.0f);
				aam2.setDuration(3000);
				aam2.setStartOffset(3000);
				set1.setFillAfter(true);
				set1.addAnimation(aam);
				set1.addAnimation(aam2);
				dotImage1.startAnimation(set1);

				// When the pulse ends, dot 1 is hidden and, unless the scan has finished, message
				// 2 is posted 2000 ms later, so the two dots alternate: 6 s pulse on dot 1, 2 s
				// gap, 6 s pulse on dot 2, 2 s gap, and so on.
				set1.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						dotImage1.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						dotImage1.setVisibility(View.GONE);
						dotImage1.clearAnimation();
						// This flag is what stops the ping-pong. onPostExecute sets it and also
						// removes queued 1 and 2 messages, so a pulse that is already running ends
						// without posting another.
						if (!finished) {
							new Thread() {
								@Override
								public void run() {
									handler.sendEmptyMessageDelayed(2, 2000);
								}
							}.start();
						}
					}
				});
				break;

			// Mirror of case 1 for dot 2. Its end posts message 1 after 2000 ms, closing the loop.
			case 2:
				final AnimationSet set2 = new AnimationSet(false);
				AlphaAnimation dotanim = new AlphaAnimation(0.0f, 1.0f);
				dotanim.setDuration(3000);
				AlphaAnimation aa2 = new AlphaAnimation(1.0f, 0.0f);
				aa2.setDuration(3000);
				aa2.setStartOffset(3000);
				set2.setFillAfter(true);
				set2.addAnimation(dotanim);
				set2.addAnimation(aa2);
				dotImage2.startAnimation(set2);
				set2.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						dotImage2.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						dotImage2.setVisibility(View.GONE);
						dotImage2.clearAnimation();
						if (!finished) {
							new Thread() {
								@Override
								public void run() {
									handler.sendEmptyMessageDelayed(1, 2000);
								}
							}.start();
						}
					}
				});
				break;
			// Ad results. As in case 0, a failure or a missing "datas" returns early and keeps the
			// previous list.
			case 3:

				HttpResult result3 = (HttpResult) msg.getData().getSerializable(
						"result");
				if (!result3.isSuccess()) {
					return;
				}

				JSONObject jsonObject3 = result3.getJson();
				if (jsonObject3.isNull("datas")) {
					return;
				}
				try {
					JSONArray jsonArray = jsonObject3.getJSONArray("datas");
					if (jsonArray.length() > 0) {
						List<AdSpot> infos = new ArrayList<AdSpot>();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject inforJsonObject = jsonArray
									.getJSONObject(i);
							infos.add(new AdSpot(
									inforJsonObject));
						}
						// adInfos is replaced only when the array is non-empty. An empty response
						// leaves the earlier list, which starts empty, so check 32 still reports
						// no ads in that case.
						adInfos = infos;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Treats latitude and longitude as plane coordinates. The longitude gap is shrunk by
		// cos(lat1) squared inside the root, then the straight-line value is divided by 32.87 and
		// multiplied by 3600000. Example: lat1 = lat2 and a longitude gap of 0.002 at the equator
		// gives 0.002 / 32.87 * 3600000 ≈ 219.0.
		private double distanceScore(double lat1,double lng1,double lat2,double lng2){
			 double cos = Math.cos(Math.toRadians(lat1));
			 double latDiff = lat1 - lat2;
			 double lngDiff = lng2 - lng1;
		     return Math.sqrt(latDiff * latDiff + lngDiff * lngDiff * (cos * cos))
		              / 32.87 * 3600000.0;
			 }

		
	};
	/**
	 * Items whose check found a problem (version 0), in scan order. It feeds the advice list, the
	 * count in the summary text and the re-checks in onResume.
	 */
	private List<ReflectHolder> problemItems = new ArrayList<ReflectHolder>();
	/**
	 * Ads from the handler's case 3. Check 32 reads it from the background thread, so if the
	 * request has not answered yet, the check sees it as empty.
	 */
	private List<AdSpot> adInfos = new ArrayList<AdSpot>();
	/**
	 * Allied stores from the handler's case 0. Check 33 uses its size: 0 costs 2 points and 1
	 * costs 1 point.
	 */
	private List<ApplyStatus> applyStatuses = new ArrayList<ApplyStatus>();
	private Context context;

	/**
	 * One task runs one check index (params[0]). An optional params[1] == 1 marks a single
	 * re-check. Each check index must append exactly one ReflectHolder, because onPostExecute reads
	 * the item for index n at position n.
	 */
	public class CheckTask extends AsyncTask<Integer, Integer, Integer>{

		int singleCheck = 0;//是否单独检查某一项，0否，1是
		
		@Override
		protected Integer doInBackground(Integer... params) {
			int cp = params[0];//检测索引号
			if(params.length > 1){
				this.singleCheck = params[1];//传进来第二个参数表示单独检测某一项
			}
			// Fetched once per task. The profile checks (0, 1, 2, 5, 6, 7, 8, 21, 29, 30, 31) add
			// their item with no problem fields when this is null.
			StoreInfo store = StorePrefs.getInstance().getStoreInfo();
			try {
				// Check numbers run from 0 to 46. Any other number falls to the final else and
				// returns -1, which tells onPostExecute that the scan is over.
				if (cp == 0) {
					ReflectHolder people = new ReflectHolder();
					people.slot = 0;
					people.name = "店铺是否上传头像";

                    if(store != null) {
                        if (store.imageUrl.equals("")) {
                            people.version = 0;
                            people.depth = 1;
                            people.tag = "您的店铺还没有头像哦";
                            people.hint = "上传头像，展示真实自己";
                            people.source = "同行中，店主一般会将自己的门店照片作为头像，这样既可以让顾客放心，又可以让顾客快速找到自己。";
                            people.type = StoreEditorInformationActivity.class;
                        }
                    }

                    // The add comes before the sleep. An interrupted sleep therefore still leaves
                    // one item for this index, and the chain's index-to-position rule holds.
                    checkItems.add(people);
					// The sleeps only pace the scan so each step stays on screen for a while.
					// Different checks wait different times, from 0 to 1000 ms.
					Thread.sleep(1000);
				}  else if (cp == 1) {
					ReflectHolder people = new ReflectHolder();
					people.slot = 1;
					people.name = "联系方式是否完善";
					people.type = StoreEditorInformationActivity.class;

                    if(store != null) {
                        if (store.storeTel.equals("")) {
                            people.version = 0;
                            people.depth = 1;
                            people.tag = "联系方式未填写";
                            people.hint = "正确填写，不来店也来电";
                            people.source = "规范的联系方式可以方便顾客一键拨号，快速地联系到您";
                        }
                    }

                    checkItems.add(people);
					Thread.sleep(200);

				}  else if(cp == 2){
					ReflectHolder people = new ReflectHolder();
					people.slot = 2;
					people.name = "所填地址是否完整";

                    if(store != null) {
                        if (store.address.equals("")) {
                            people.version = 0;
                            people.depth = 1;
                            people.tag = "您的地址不够完整";
                            people.hint = "顾客可能会以为你失踪了";
                            people.source = "完整详细的地址可让顾客快速地找到你";
                            people.type = StoreEditorInformationActivity.class;
                        }
                    }

                    checkItems.add(people);
					Thread.sleep(200);

				} else if (cp == 3) {
					ReflectHolder people = new ReflectHolder();
					people.slot = 3;
					people.name = "地址是否贴合地图标注";
					checkItems.add(people);
					Thread.sleep(200);
				} else if (cp == 4) {
					ReflectHolder people = new ReflectHolder();
					people.slot = 4;
					people.name = "营业时间是否合理";
					checkItems.add(people);
				} else if(cp == 5){
					ReflectHolder people = new ReflectHolder();
					people.slot = 5;
					people.name = "订单提醒电话是否设置";

                    if(store != null) {
                        if (store.bindOrderTel.equals("")) {
                            people.version = 0;
                            people.depth = 3;
                            people.tag = "建议填写订单提醒电话";
                            people.hint = "该电话专门用于订单未接时提醒";
                            people.source = "建议填写订单提醒电话，若您的订单超过5分钟未接单，示例商城平台将会自动拨打该电话提醒您接单（该电话前台不会显示，仅用于订单提醒）";
                            people.type = StoreEditorInformationActivity.class;
                        }
                    }

                    checkItems.add(people);

				} else if (cp == 6) {
					ReflectHolder people = new ReflectHolder();
					people.slot = 6;
					people.name = "起送价是否合理";
					people.type = StoreEditorInformationActivity.class;

					// Needs at least four shipping rules. With three or fewer, or none, the item
					// stays without a problem even though it still links to the editor.
					if(store != null){
						List<ShippingRule> storeLength = store.goodsList;
						if(storeLength != null && storeLength.size() > 3) {
							if(store.goodsList.get(0).money <= store.goodsList.get(1).money &&
									store.goodsList.get(1).money <= store.goodsList.get(2).money&&
									store.goodsList.get(2).money <= store.goodsList.get(3).money){
								// The first four amounts must not decrease. Given that, the item
								// is flagged only when the first exceeds 25. Example: 20, 30, 40,
								// 50 passes, and 30, 35, 40, 45 is flagged for a high nearest
								// minimum.
								if (store.goodsList.get(0).money > 25) {
									people.version = 0;
									people.depth = 2;
									people.tag = "最近距离的起送价过高";
									people.hint = "这会让你错失很多顾客";
									people.source = "距离近的话起送价低一些吧，我保证您收到的大部分订单都是您周边的客人。";
								}
							}else {
								people.version = 0;
								people.depth = 2;
								people.tag = "建议起送价设置按照距离越远价格越高的标准";
								people.hint = "随着距离越远价格越高比较符合人工成本基本需求";
								people.source = "距离近的话起送价低一些吧，我保证您收到的大部分订单都是您周边的客人。";
							}
						}
					}

                    checkItems.add(people);

				}  else if (cp == 7) {
					ReflectHolder people = new ReflectHolder();
					people.slot = 7;
					people.name = "主营业务是否填写完整";

                    if(store != null) {
                        if (store.description.equals("")) {
                            people.version = 0;
                            people.depth = 1;
                            people.tag = "尚未填写主营业务";
                            people.hint = "这是你给顾客的第一印象哦";
                            people.source = "写明您的主营业务，能最直观地告诉顾客您是干嘛的。";
                            people.type = StoreEditorInformationActivity.class;
                        }
                    }

                    checkItems.add(people);


				} else if (cp == 8) {
					ReflectHolder people = new ReflectHolder();
					people.slot = 8;
					people.name = "是否填写店主签名";

                    if(store != null) {
                        if (store.signaInfo.equals("")) {
                            people.version = 0;
                            people.depth = 2;
                            people.tag = "尚未填写店主签名";
                            people.hint = "这能让顾客懂你";
                            people.source = "有句走心的签名，能让顾客在打开您的下载页那一刻好感暴增！";
                            people.type = StoreEditorInformationActivity.class;
                        }
                    }

                    checkItems.add(people);
					Thread.sleep(200);

				} else if (cp == 9) {
					ReflectHolder people = new ReflectHolder();
					people.slot = 9;
					people.name = "主营业务是否贴合行业";
					checkItems.add(people);
					Thread.sleep(200);

				} else if (cp == 10) {
					ReflectHolder people = new ReflectHolder();
					people.slot = 10;
					people.name = "是否设置优惠券";
					people.depth = 4;
					// The depth of 4 is assigned before the test, so a later re-check that passes
					// still carries 4. onPostExecute adds that back for the summary.
					int ll= CouponDao.getInstance().getAllCoupons().size();
					if (ll == 0) {
						people.version = 0;
						people.tag = "您还未设置优惠券";
						people.hint = "常发优惠券是提升活跃度的法宝";
						people.mode = 1;
						people.type = StoreCouponsManageActivity.class;
					}

					checkItems.add(people);


				} else if (cp == 11) {
					ReflectHolder people2 = new ReflectHolder();
					people2.slot = 11;
					people2.name = "是否设置摇奖活动";
					people2.depth = 3;
					people2.mode = 1;
					people2.type = StoreYaoYaoManageActivity.class;
					// Two cases: no type-13 presents at all, or presents exist but none is both
					// switched on (prizeSwitch 1) and still in stock (num > 0).
					if (PresentDao.getInstance().listPresentsType13().size() == 0) {
						people2.version = 0;
						people2.tag = "您还未设置摇奖活动";
						people2.hint = "摇奖活动会提升会员的依存度";
					}else{

						List<Present> list=PresentDao.getInstance().listPresentsType13();
						boolean islock=false;
						for(int i=0;i<list.size();i++){
							if(list.get(i).prizeSwitch==1&&list.get(i).num>0){
								islock=true;
								break;
							}
						}
						// islock is true only when at least one present can still be drawn.
						// Example: two presents with num 0, or with prizeSwitch not 1, give the
						// empty-prizes message.
						if(!islock){
							people2.version = 0;
							people2.tag = "您设置的摇奖活动没有奖品了";
							people2.hint = "没有奖品的摇奖活动相当于没有活动";

						}

					}
					checkItems.add(people2);
					Thread.sleep(600);

				} else if (cp == 12) {
					ReflectHolder people = new ReflectHolder();
					people.slot = 12;
					people.name = "是否设置积分商城";
					checkItems.add(people);
					Thread.sleep(200);
				} else if (cp == 13) {
					ReflectHolder people6 = new ReflectHolder();
					people6.slot = 13;
					people6.name = "是否设置会员等级";
					if (StorePrefs.getInstance().getMemberVip() == 0) {
						people6.version = 0;
						people6.depth = 1;
						people6.tag = "您还未设置会员等级";
						people6.hint = "会员等级是留住会员的制胜法宝";
                        people6.mode = 1;
						people6.type = MemberSettingActivity.class;
					}

                    checkItems.add(people6);

				} else if (cp == 14) {
					ReflectHolder people = new ReflectHolder();
					people.slot = 14;
					people.name = "是否设置商品促销";

					// Counts on-sale goods that have a promotion id above 0. The deduction shrinks
					// as more promotions exist.
					List<Goods2> goodsSalesArrays = GoodsDao.getInstance().getOnSaleGoods();
					int iskey = 0;
					for (int h = 0; h < goodsSalesArrays.size(); h++) {
						if (goodsSalesArrays.get(h).promotion.salesId > 0) {
							iskey++;
						}
					}

					// Depth scales with the shortfall from 10. None costs 10, and 1 to 9 cost 10
					// minus the count, so 4 promotions cost 6. With 10 or more the item is clean.
					// mode 2 is set in every case.
					if (iskey == 0) {
						people.depth = 10;
						people.version = 0;
						people.tag = "您还未设置商品促销";
						people.hint = "适当的商品促销能提升会员积极性";
						people.source = "您没有任何促销商品,适当的商品促销能提升会员购买积极性,建议设置商品促销";
					}else if(iskey<10){
						people.depth=10-iskey;
						people.version = 0;
						people.tag = "您的商品促销数量低于同行平均值";
						people.hint = "建议增加商品促销数量";
						people.source = "您的商品促销数量低于同行平均值（10个），建议增加促销商品的数量";

					}
					people.mode = 2;


					checkItems.add(people);
				} else if (cp == 15) {
					ReflectHolder people = new ReflectHolder();
					people.slot = 15;
					people.name = "促销商品是否合理";
					checkItems.add(people);
					Thread.sleep(700);

				} else if (cp == 16) {
					ReflectHolder people = new ReflectHolder();
					people.slot = 16;
					people.name = "促销价格是否合理";
					checkItems.add(people);


				} else if (cp == 17) {
					ReflectHolder people = new ReflectHolder();
					people.slot = 17;
					people.name = "是否有设置限时抢购";
					List<Goods2> goodsSalesArrays = GoodsDao.getInstance().getOnSaleGoods();
					int iskey = 0;
					for (int h = 0; h < goodsSalesArrays.size(); h++) {
						// A promotion counts as time-limited when it has a sales id and isLongTime
						// is anything but 1.
						if (goodsSalesArrays.get(h).promotion.salesId > 0 && goodsSalesArrays.get(h).promotion.isLongTime != 1) {
							iskey++;
						}
					}

					if (iskey == 0) {
						people.depth = 6;
						people.version = 0;
						people.tag = "您没有任何限时抢购商品";
						people.hint = "限时抢购活动可以增加用户活跃度";
						people.source = "您没有任何限时抢购商品，限时抢购活动可以增加用户活跃度，建议设置商品限时抢购（只要在设置促销时有开启时间限制，就属于限时抢购商品）";
					}else if(iskey<2){
						people.depth = 3;
						people.version = 0;
						people.tag = "您的商品限时抢购数量低于同行平均值";
						people.hint = "建议增加商品限时抢购数量";
						people.source = "您的商品限时抢购数量低于同行平均值（2个），限时抢购活动可以增加用户活跃度，建议增加商品限时抢购数量";

					}

					people.mode = 2;
					people.type = null;


					checkItems.add(people);
				} else if (cp == 18) {
					ReflectHolder people = new ReflectHolder();
					people.slot = 18;
					people.name = "限时抢购时间是否过长";

					// Current time in seconds, so it can be compared with promotion.endTime, which
					// the subtraction treats as seconds.
					long beginTime = System.currentTimeMillis() / 1000;
					List<Goods2> goodsSalesArrays = GoodsDao.getInstance().getOnSaleGoods();
					for (int h = 0; h < goodsSalesArrays.size(); h++) {
						// Flags time-limited promotions that end more than 259200 s (3 days) from
						// now. Example: endTime = now + 345600 (4 days) exceeds it, and now +
						// 172800 does not.
						if (goodsSalesArrays.get(h).promotion.salesId > 0 && goodsSalesArrays.get(h).promotion.isLongTime != 1
                                && goodsSalesArrays.get(h).promotion.endTime - beginTime > 3 * 24 * 60 * 60) {
							people.version = 0;
							people.depth = 1;
							people.tag = "建议缩短限时抢购的时间";
							people.hint = "限时抢购的剩余时间越少，越是能激发用户购买欲";
							people.source = "限时抢购的剩余时间越少，越是能激发用户购买欲，所以建议缩短"+goodsSalesArrays.get(h).goodsName+"限时抢购的时间";
							// Copies the goods name and id onto the promotion and stores it under
							// "salesone" in cache. This is the data handed to SalesEditorActivity
							// through the item.
							goodsSalesArrays.get(h).promotion.title=goodsSalesArrays.get(h).goodsName;
							goodsSalesArrays.get(h).promotion.goodsId=(int)goodsSalesArrays.get(h).goodsId;
							Hashtable table=new Hashtable();
							table.put("salesone",goodsSalesArrays.get(h).promotion);
							people.cache=table;
							people.type=SalesEditorActivity.class;
							// Only the first offending goods is reported, even if several run too
							// long.
							break;
						}
					}
					checkItems.add(people);
					Thread.sleep(500);
				} else if (cp == 19) {
					ReflectHolder people = new ReflectHolder();
					people.slot = 19;
					people.name = "是否有对会员消息群发";
					checkItems.add(people);
				} else if (cp == 20) {
					ReflectHolder people = new ReflectHolder();
					people.slot = 20;
					people.name = "是否有对会员短信群发";
					checkItems.add(people);
					Thread.sleep(100);
				} else if (cp == 21) {
					ReflectHolder people = new ReflectHolder();
					people.slot = 21;
					people.name = "是否有发布公告";

                    // Like the other store checks, a null store info adds the item without problem
                    // fields. Stores with storeType 0 skip the notice check entirely.
                    if(store != null && store.storeType != 0){

                            // 根据多长时间公告进行检测
                            long beginTime = System.currentTimeMillis() / 1000;
                            // Element 0 is taken as the latest notice, and 0 and 1 as the last
                            // two. The branches go from the oldest threshold down, so only the
                            // first that matches applies.
                            List<Notice> outerArrays = NoticeDao.getInstance().getAllNotices();
                            if (outerArrays.size() <= 0) {
                                people.depth = 3;
                                people.version = 0;
                                people.mode = 1;
                                people.tag = "从未发布公告";
                                people.hint = "天啦撸，您是不知道这功能吗？";
                                people.type = NewNoticeActivity.class;
                            } else if (beginTime - outerArrays.get(0).createTime > 7 * 24 * 60 * 60) {
                                people.depth = 1;
                                people.version = 0;
                                people.mode = 1;
                                people.tag = "距离上次发公告已经超过一周了";
                                people.hint = "公告发布频率合适，可激活用户哦！";
                                people.type = NewNoticeActivity.class;
                            } else if (beginTime - outerArrays.get(0).createTime > 5 * 24 * 60 * 60) {
                                people.depth = 1;
                                people.version = 0;
                                people.mode = 1;
                                people.tag = "距离上次发公告已经超过5天了";
                                people.hint = "公告发布频率合适，可激活用户哦！";
                                people.type = NewNoticeActivity.class;
                            } else if (beginTime - outerArrays.get(0).createTime > 3 * 24 * 60 * 60) {
                                people.depth = 1;
                                people.version = 0;
                                people.mode = 1;
                                people.tag = "距离上次发公告已经超过3天了";
                                people.hint = "公告发布频率合适，可激活用户哦！";
                                people.type = NewNoticeActivity.class;
                            } else if (outerArrays.size() > 1) {
                                if (outerArrays.get(0).createTime - outerArrays.get(1).createTime < 6 * 60 * 60) {
                                    people.depth = 1;
                                    people.version = 0;
                                    people.mode = 2;
                                    people.tag = "最近两次发公告的间隔太短";
                                    people.hint = "发布公告频率太高，怕会让用户反感呢！";
                                    people.source = "最近两次发公告的间隔不足6个小时，频率太高，用户有可能会反感！";
                                }
                            }

                    }
                    checkItems.add(people);

				} else if (cp == 22) {
					ReflectHolder people = new ReflectHolder();
					people.slot = 22;
					people.name = "会员签到率相比同行";
					checkItems.add(people);
					Thread.sleep(200);
				} else if (cp == 23) {
					ReflectHolder people = new ReflectHolder();
					people.slot = 23;
					people.name = "店主分享店铺次数是否达标";
					checkItems.add(people);
				} else if (cp == 24) {
					ReflectHolder people = new ReflectHolder();
					people.slot = 24;
					people.name = "与用户即时沟通效率是否达标";
					checkItems.add(people);
				} else if (cp == 25) {
					ReflectHolder people = new ReflectHolder();
					people.slot = 25;
					people.name = "会员数量是否达到同行均值";

					// Fewer than 100 active members costs 3 points. mode 2 and a null type are set
					// either way.
					if (MemberDao.getInstance().countActiveStoreMembers() < 100) {
						people.version = 0;
						people.depth = 3;
						people.tag = "会员数量未达行业水平";
						people.hint = "会员数量是带来订单的关键因素";
						people.source = "会员数量未达行业水平，会员数量是带来订单的关键因素。作为老板有必要用尽一切办法来提高店铺会员数量";
					}

                    people.mode = 2;
                    people.type = null;
					checkItems.add(people);
				} else if (cp == 26) {
					ReflectHolder people = new ReflectHolder();
					people.slot = 26;
					people.name = "会员活跃率是否到达同行均值";
					checkItems.add(people);
					Thread.sleep(800);
				} else if (cp == 27) {
					ReflectHolder people = new ReflectHolder();
					people.slot = 27;
					people.name = "会员等级划分是否合理";
					checkItems.add(people);
				} else if (cp == 28) {
					ReflectHolder people = new ReflectHolder();
					people.slot = 28;
					people.name = "会员折扣是否合理";
					checkItems.add(people);
					Thread.sleep(300);
				} else if (cp == 29) {
					ReflectHolder people7 = new ReflectHolder();
					people7.slot = cp;
					people7.name = "新会员加入有无优惠券";
					people7.depth = 2;

					// A coupon id of 0 means none is set. Otherwise the coupon is looked up, and a
					// coupon not found locally (id 0) also counts as missing.
					if ((store != null && store.registerCoupons == 0)
							|| (store != null && CouponDao.getInstance().getCoupon(store.registerCoupons).couponId == 0)) {

						people7.version = 0;
						people7.tag = "新会员加入无优惠券";
						people7.hint = "新会员送优惠券，才会刺激其消费";
						people7.mode = 1;
					}
					people7.type = StoreEditorInformationActivity.class;

                    checkItems.add(people7);
				} else if (cp == 30) {


					ReflectHolder people8 = new ReflectHolder();
					people8.slot = cp;
					people8.name = "推荐会员加入有无优惠券";
					people8.depth = 2;
					people8.mode = 1;

					// Same rule as check 29 for the referral coupon. Here mode 1 and depth 2 are
					// set before the test.
					if ((store != null && store.recommendCoupons == 0)
							|| (store != null && CouponDao.getInstance().getCoupon(store.recommendCoupons).couponId == 0)) {

						people8.version = 0;
						people8.tag = "推荐会员加入无优惠券";
						people8.hint = "推荐有奖，才会让会员多多益善";
					}
					people8.type = StoreEditorInformationActivity.class;

                    checkItems.add(people8);
					Thread.sleep(600);
				} else if (cp == 31) {

					ReflectHolder people9 = new ReflectHolder();
					people9.slot = cp;
					people9.name = "有无订单满多少送摇奖活动";
					people9.depth = 2;

					// A sharkMoney of 0 is the only case flagged. With no store info the item
					// passes.
					if (store != null && store.sharkMoney == 0) {

						people9.version = 0;
						people9.tag = "建议设置订单满多少送摇奖活动";
						people9.hint = "此举有助于提高客单价";
						people9.source = "建议设置订单满多少送摇奖活动，比如满20送1次摇奖机会，这样一来有助于提高客单价喔～";
					}
					people9.type = StoreEditorInformationActivity.class;

                    checkItems.add(people9);
					Thread.sleep(500);
				} else if (cp == 32) {

					ReflectHolder people10 = new ReflectHolder();
					people10.slot = cp;

					// When a channel id is set, checks 32 to 34 become generic placeholder items
					// that carry no problem, no type and no sleep.
					if (StorePrefs.getInstance().getChannelId() != 0) {
						people10.name = "其他问题";

					} else {
						people10.name = "是否有投放广告";
						people10.depth = 2;

						// Reads the list that the handler's case 3 fills. If the ad request
						// failed, was skipped for lack of network, or had not yet answered, the
						// list is still empty and the item is flagged.
						if (adInfos.size() == 0) {
							people10.version = 0;
							people10.tag = "建议在周边投放广告";
							people10.hint = "这是快速引流新会员的法宝";
							people10.source = "您还没用过投放广告这个功能吧？它能让你瞬间变成广告主，想投放在哪个区域？想投放什么内容？都由你决定。广告会依据特定规律显示在符合条件的商家首页横幅上，别家店的会员只要点击了就会进入你的店，成为你的会员";
						}
						people10.type = AdAddAndEditActivity.class;
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
                    checkItems.add(people10);
				} else if (cp == 33) {
					ReflectHolder people10 = new ReflectHolder();
					people10.slot = cp;

					if (StorePrefs.getInstance().getChannelId() != 0) {
						people10.name = "其他问题";

					} else {
						people10.name = "是否有结盟商家";
						// Reads applyStatuses from the handler's case 0. No allies costs 2 points
						// and exactly one costs 1.
						if (applyStatuses.size() == 0) {
							people10.version = 0;
							people10.depth = 2;
							people10.tag = "您没有结盟商家";
							people10.hint = "多结盟，滚雪球。";
							people10.mode = 1;
						}else if(applyStatuses.size()<2){
							people10.version = 0;
							people10.depth = 1;
							people10.tag = "结盟商家数量低于同行均值";
							people10.hint = "多结盟，滚雪球。";
							people10.mode = 1;
						}
						people10.type = UnionStoreListActivity.class;
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
                    checkItems.add(people10);
				}else if (cp == 34) {
					ReflectHolder people10 = new ReflectHolder();
					people10.slot = cp;
					
					if (StorePrefs.getInstance().getChannelId() != 0) {
						people10.name = "其他问题";
						
					} else {
						people10.name = "结盟商家对比同行是否合理";
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					checkItems.add(people10);
				}else if (cp == 35) {
					ReflectHolder people = new ReflectHolder();
					people.slot = cp;
					people.name = "商品数量对比同行是否合理";

					// The bar depends on the channel: with a channel id it is 50 on-sale goods,
					// without one it is 500. Either way the item links to GoodsAddActivity and
					// costs 3.
					if (StorePrefs.getInstance().getChannelId() != 0) {
						if(GoodsDao.getInstance().getOnSaleGoods().size()<50){
							people.version = 0;
							people.depth = 3;
							people.tag = "商品数量比同行少";
							people.hint = "同行均值50，这也会导致会员流失";
							people.mode = 1;
							people.type = GoodsAddActivity.class;
						}
					} else if(GoodsDao.getInstance().getOnSaleGoods().size()<500){
						people.version = 0;
						people.depth = 3;
						people.tag = "商品数量比同行少";
						people.hint = "同行均值500，这也会导致会员流失";
						people.mode = 1;
						people.type = GoodsAddActivity.class;
					}

                    checkItems.add(people);
				}else if(cp == 36){
					ReflectHolder people = new ReflectHolder();
					people.slot = cp;
					people.name = "商品详情是否完善";
					checkItems.add(people);
					Thread.sleep(1000);
				}else if (cp == 37) {
					ReflectHolder people = new ReflectHolder();
					people.slot = cp;
					people.name = "商品分类是否明了";
					ClassDao catogeroy = ClassDao.getInstance();
					if (catogeroy.getAllClasses().size() == 0) {
						people.version = 0;
						people.depth = 3;
						people.tag = "建议设置商品分类";
						people.hint = "您未设置任何分类";
						people.mode = 1;
						people.type = GoodsClassActivity.class;
					}

                    checkItems.add(people);
					Thread.sleep(100);
				}else if (cp == 38) {
					ReflectHolder people = new ReflectHolder();
					people.slot = cp;
					people.name = "促销商品是否达标";
					checkItems.add(people);
					Thread.sleep(500);
				}else if (cp == 39) {
					ReflectHolder people = new ReflectHolder();
					people.slot = cp;
					people.name = "热卖商品是否达标";
					// Counts on-sale goods with isHot == 1. Zero and 1 to 7 give different texts
					// but the same 3-point cost and mode 2. Eight or more pass.
					List<Goods2> goodsArrays = GoodsDao.getInstance().getOnSaleGoods();
					int hotnum=0;
					for(int i=0;i<goodsArrays.size();i++){
						if(goodsArrays.get(i).isHot==1){
							hotnum++;
						}
					}


					if(hotnum==0){
						people.version = 0;
						people.depth = 3;
						people.tag = "没有热卖商品";
						people.hint = "设置几个热卖的，吊吊顾客胃口";
						people.source = "您没有设置热卖商品，至少设置八个吧，只需八秒教你设置热卖：您只需到商品列表就可以看到每个商品左下角有个灰色的“热”字，点亮它，就算是标记为热卖成功";
						people.mode = 2;

					}else if(hotnum<8){
						people.version = 0;
						people.depth = 3;
						people.tag = "您的热卖商品太少了";
						people.hint = "设置几个热卖的，吊吊顾客胃口";
						people.source = "热卖商品太少了，至少设置八个吧，只需八秒教你设置热卖：您只需到商品列表就可以看到每个商品左下角有个灰色的“热”字，点亮它，就算是标记为热卖成功";
						people.mode = 2;
					}
					checkItems.add(people);
				}else if (cp == 40) {
					ReflectHolder people = new ReflectHolder();
					people.slot = cp;
					people.name = "日订单量是否达到行业均值";
					checkItems.add(people);
					Thread.sleep(300);
				}else if (cp == 41) {
					ReflectHolder people = new ReflectHolder();
					people.slot = cp;
					people.name = "客单价是否达到行业均值";
					checkItems.add(people);
				}else if(cp ==42){
					ReflectHolder people = new ReflectHolder();
					people.slot =cp;
					people.name = "退单率是否处于行业均值";
					checkItems.add(people);
				}else if(cp == 43){
					ReflectHolder people = new ReflectHolder();
					people.slot = cp;
					people.name = "广告位是否合理利用";
					// Checks whether every slot is idle. It applies only when the store has at
					// least one slot (advertise count > 0) and none is active.
					if (AdvertiseDao.getInstance().countActive() == 0&&StorePrefs.getInstance().getAdvertiseCount()>0) {
						people.version = 0;
						people.depth = 4;
						people.tag = "广告位全部闲置";
						people.hint = "弄个广告，展现不一样的你";
						people.mode = 1;
						people.type = AdvertiseManageActivity.class;
					}else if(StorePrefs.getInstance().getAdvertiseCount()-AdvertiseDao.getInstance().countActive()>1){
						people.version = 0;
						people.depth = 2;
						people.tag = "广告位没有合理利用";
						people.hint = "广告位闲置达到2个以上";
						people.mode = 1;
						people.type = AdvertiseManageActivity.class;
					}
					checkItems.add(people);
				}else if(cp == 44){
					ReflectHolder people = new ReflectHolder();
					people.slot = cp;
					people.name = "楼层专区是否合理利用";
					List<Area> topics = AreaDao.getInstance().getAreas();
					// Same pattern as check 43 for zones: no zones while zones are allowed costs
					// 3, and more than 3 unused zones costs 2. Example: 6 allowed, 2 used leaves 4
					// and is flagged.
					if (topics.size() == 0&&StorePrefs.getInstance().getZhuanquCount()>0) {
						people.version = 0;
						people.depth = 3;
						people.tag = "没有利用好楼层专区";
						people.hint = "专区就像店铺的货架，绕啊绕";
						people.mode = 1;
						people.type = GoodsZhuanquAddActivity.class;
					}else if(StorePrefs.getInstance().getZhuanquCount()-topics.size()>3){
						people.version = 0;
						people.depth = 2;
						people.tag = "楼层专区没有合理利用";
						people.hint = "楼层专区闲置达到3个以上";
						people.mode = 1;
						people.type = GoodsZhuanquAddActivity.class;
					}
					checkItems.add(people);
					Thread.sleep(700);
				}else if(cp == 45){
					ReflectHolder people = new ReflectHolder();
					people.slot = cp;
					people.name = "已有楼层专区标签是否合理利用";
					List<Area> topics =AreaDao.getInstance().getAreas();
					// Stops at the first zone whose label list cannot be parsed (left null) or has
					// fewer than three labels.
					for (int i = 0; i < topics.size(); i++) {
						List<String> list=null;
						try {
							list = topics.get(i).getLabelList();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (list == null||(list!=null&&list.size()<3)) {
							people.version = 0;
							people.depth = 1;
							people.tag = "货架空空、摆放不全、不行啊";
							// The hint shows the 1-based zone number and the cache keeps the
							// 0-based index under "pos". Example: the third zone (i = 2) shows 3
							// and stores 2.
							int questionTip=i+1;
							people.hint = "建议完善"+questionTip+"楼专区的标签为至少三个";
							people.mode = 1;
							people.type = GoodsZhuanquAddActivity.class;
							Hashtable table=new Hashtable();
							table.put("pos",(questionTip-1));
							people.cache=table;
							break;
						}
					}
					checkItems.add(people);
					Thread.sleep(500);
				}else if (cp == 46) {
					// Last real check. The next task runs with 47, gets -1 and ends the scan.
					ReflectHolder people = new ReflectHolder();
					people.slot = cp;
					people.name = "体检完成";
					checkItems.add(people);
				} else {
					// 所有项目已检查，返回结束标记
					return -1;
				}
			} catch (InterruptedException e) {
				// Only the sleeps throw this. Every branch adds its item before sleeping, so an
				// interrupt still returns cp with the item in place.
				e.printStackTrace();
			}
			return cp;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if(singleCheck == 1){
				ReflectHolder item = null;//此次问题
				// Re-check tasks append new items, so the search runs backward to find the newest
				// item for this slot rather than the one from the original scan.
				for(int i= checkItems.size()-1;i>=0;i--){
					if(checkItems.get(i).slot == result.intValue()){
						item = checkItems.get(i);
						break;
					}
				}
				// Solved case: version 1 is taken as the value a check leaves when it finds no
				// problem. Every matching problem entry is marked solved, and noproblemnum counts
				// the entries still at version 0.
				if(item != null && item.version == 1){//现在问题解决了
					int noproblemnum = 0;
					for(int i = 0;i < problemItems.size();i++){
						if(problemItems.get(i).slot == item.slot){
							problemItems.get(i).version = 1;
						}
						if(problemItems.get(i).version == 0){
							noproblemnum ++;
						}
					}
					adviseAdapter.setAdvises(problemItems);
					adviseAdapter.notifyDataSetChanged();
					// The sum only chooses the summary message; scoreText keeps its number. It
					// adds back the re-run item's depth, which for checks that set depth before
					// testing (10, 11, 29, 30, 31) is the same amount deducted in the scan.
					// Example: score 96 with check 10 solved gives 100 and the top message.
					int totalScore = Integer.valueOf(scoreText.getText().toString()) + item.depth;//总分数
					if(totalScore == 100) {
						endToastText.setText("店铺状态极好，请继续保持");
					}else if(totalScore >= 80){
						endToastText.setText("店铺状态良好，建议优化"+noproblemnum+"个手动优化项");
					}else if(totalScore >= 60){
						endToastText.setText("店铺状态一般，建议优化"+noproblemnum+"个手动优化项");
					}else {
						endToastText.setText("店铺状态极差，建议优化"+noproblemnum+"个手动优化项");
					}
				}else if(item != null && item.version == 0 && item.type == GoodsZhuanquAddActivity.class){//楼层专区——未完善
					for(int i = 0;i < problemItems.size();i++) {
						if (problemItems.get(i).slot == item.slot) {
							problemItems.get(i).hint = item.hint;
							problemItems.get(i).cache = item.cache;
						}
					}
					adviseAdapter.setAdvises(problemItems);
					adviseAdapter.notifyDataSetChanged();
				}
				return;
			}
			// End of scan: cp 47 returned -1.
			if (result.intValue() < 0) {// 艹，检查完了
				
				// Drops queued dot messages before setting finished, so no pulse starts after
				// this.
				handler.removeMessages(1);
				handler.removeMessages(2);
				finished = true;
				AlphaAnimation animation3 = new AlphaAnimation(1.0f, 0.0f);
				animation3.setDuration(1000);
				animation3.setFillAfter(true);
				AlphaAnimation animation4 = new AlphaAnimation(1.0f, 0.0f);
				animation4.setDuration(0);
				animation4.setFillAfter(false);

				scanImage.setVisibility(View.GONE);
				scanImage.setAnimation(animation4);
				scanBgImage.setAnimation(animation3);

				// The per-step branch reports the previous item, so the last item (check 46) is
				// reported here. Unlike that branch, its depth is not subtracted; it is only added
				// to the problem list if flagged.
				if (checkItems.size() > 0) {// 扫描完毕，把最后一项标记为已检查
					ReflectHolder item = checkItems.get(checkItems
							.size() - 1);
					TextView textView = new TextView(
							StoreExaminationActivity.this);
					textView.setTextSize(12);
					textView.setTextColor(Color.rgb(94, 94, 94));
					textView.setText(item.name + "已检查");
					scanTextLayout.addView(textView, 0);
                    if(item.version == 0 ) {
                        problemItems.add(item);
                    }
				} else {
					TextView textView = new TextView(
							StoreExaminationActivity.this);
					textView.setTextSize(12);
					textView.setTextColor(Color.rgb(94, 94, 94));
					textView.setText("扫描完毕");
					scanTextLayout.addView(textView, 0);
				}

				// Saves the final score to preferences and shows the result list, so everything
				// above has to finish first.
				showCheckResult();// 恭喜体检完成

			} else {
				// Normally true, because this task has just appended item number result. The else
				// guards against the list having been cleared or added to out of order.
				if (checkItems.size() > result.intValue()) {

					ReflectHolder item = checkItems
							.get(result);
					countText.setText("正在检查" + item.name);

					// Item 0 is only announced here. Its outcome is scored when task 1 finishes,
					// so each item is scored one step later.
					if (result.intValue() > 0) {// 不是从0开始
						ReflectHolder item2 = checkItems
								.get(result - 1);
						TextView textView = new TextView(
								StoreExaminationActivity.this);
						textView.setTextSize(12);
						textView.setTextColor(Color.rgb(94, 94, 94));
						textView.setText(item2.name + "已检查");
						scanTextLayout.addView(textView, 0);
						// A flagged item costs its depth. Example: check 14 with 3 promotions has
						// depth 7, so 100 becomes 93.
						if (item2.version == 0) {
							int value = Integer.valueOf(scoreText.getText()
									.toString());
							int result2 = value - item2.depth;

							scoreText.setText(String.valueOf(result2));
							scoreText.setTextSize(42);
							problemItems.add(item2);
						}
					}
					// Each step starts the next one only after it finishes, so the checks run one
					// after another and never in parallel.
					Integer countIndex = Integer.valueOf(result.intValue() + 1);// 取出索引，加一
					new CheckTask().execute(countIndex);
				} else {
					countText.setText("初始化失败，请重新开始体检");
				}

			}
		}
	}
	
	/**
	 * Preferences are kept per store id, so each store has its own last time and score. With no
	 * saved score the default "100" is shown at size 37, and any other score at size 42.
	 */
	private void loadLastCheckResult() { // 加载上次体检结果
		SharedPreferences sharedPreferences = context.getSharedPreferences("store_check"+StorePrefs.getInstance().getStoreId(), Context.MODE_PRIVATE);
		if (sharedPreferences != null) { // 存在记录
			lastCheckText.setText(sharedPreferences.getString("last_time", "您还没有体检过"));
			if(sharedPreferences.getString("last_fenshu", "100").equals("100")){
				scoreText.setTextSize(37);
				scoreText.setText("100");
			}else{
				scoreText.setTextSize(42);
				scoreText.setText(sharedPreferences.getString("last_fenshu", "100"));
			}
			
		} else {
			lastCheckText.setText("您还没有体检过");
			scoreText.setText("100");
			scoreText.setTextSize(37);
		}
		// A new adapter replaces the old one on every call, including the call from
		// showReadyState. showCheckResult attaches it to the list later.
		adviseAdapter = new AdviseAdapter(context);
		
	}

	private AdviseAdapter adviseAdapter;

	/**
	 * Reverses showCheckResult: the result panel slides out, the start panel returns, and the
	 * score block moves down by scanOffset while shrinking from 1.5x to 1x. Then the score saved
	 * by the last scan is loaded.
	 */
	protected void showReadyState() {
		endToastText.setVisibility(View.GONE);
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.bottom_view_show);
		animation.setStartOffset(220);
		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}
		});
		Animation animation2 = AnimationUtils.loadAnimation(this,
				R.anim.bottom_view_hide);
		animation2.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}
		});

		endLayout.setVisibility(View.GONE);
		endLayout.setAnimation(animation2);

		readyLayout.setVisibility(View.VISIBLE);
		readyLayout.setAnimation(animation);

		AlphaAnimation animation3 = new AlphaAnimation(0.0f, 1.0f);
		animation3.setDuration(1000);
		animation3.setFillAfter(false);
		scanImage.setVisibility(View.VISIBLE);

		scanImage.setAnimation(animation3);
		scanBgImage.setAnimation(animation3);

		// Starts at -scanOffset, which is where showCheckResult left the block, and returns to its
		// own place over 800 ms.
		TranslateAnimation animation4 = new TranslateAnimation(0, 0, -scanOffset, 0);
		animation4.setInterpolator(new AccelerateDecelerateInterpolator());
		animation4.setRepeatCount(0);
		animation4.setDuration(800);
		animation4.setFillAfter(true);
		// 圆形由大变小
		ScaleAnimation animation5 = new ScaleAnimation(1.5F, 1.0F, 1.5F, 1.0F,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		animation5.setDuration(800);
		animation5.setFillAfter(true);

		AnimationSet set = new AnimationSet(false);
		set.addAnimation(animation4);
		set.addAnimation(animation5);
		set.setFillAfter(true);
		scoreLayout.startAnimation(set);
		scoreText.setTextColor(Color.rgb(164, 1, 1));
		scoreUnitText.setTextColor(Color.rgb(164, 1, 1));

		// Reloads the score and time that showCheckResult just saved, so the ready screen shows
		// the last result in red.
		loadLastCheckResult();

	}

	/**
	 * Sets or clears only the translucent-status bit in the window flags and keeps the other flags
	 * as they are.
	 */
	protected void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	protected void showCheckResult() {
		// With no problems the empty view is shown instead, and the list's adapter is left as it
		// was.
		if(problemItems.size()>0){
			adviseAdapter.setAdvises(problemItems);
			listView.setAdapter(adviseAdapter);
			adviseAdapter.notifyDataSetChanged();

			emptyLayout.setVisibility(View.GONE);
		}else{
			emptyLayout.setVisibility(View.VISIBLE);
		}
		
		
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.bottom_view_show);
		animation.setStartOffset(220);
		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}
		});
		Animation animation2 = AnimationUtils.loadAnimation(this, R.anim.bottom_view_hide);
		animation2.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}
		});

		scanningLayout.setVisibility(View.GONE);
		scanningLayout.setAnimation(animation2);
		endLayout.setVisibility(View.VISIBLE);
		endLayout.setAnimation(animation);
		
		// Moves the score block up by scanOffset and grows it to 1.5x over 1000 ms. fillAfter
		// keeps it there until showReadyState moves it back.
		TranslateAnimation animation4 = new TranslateAnimation(0, 0, 0, -scanOffset);
		animation4.setInterpolator(new AccelerateDecelerateInterpolator());
		animation4.setRepeatCount(0);
		animation4.setDuration(1000);
		animation4.setFillAfter(true);
		
		ScaleAnimation animation5 = new ScaleAnimation(1.0F, 1.5F, 1.0F,1.5F,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,0.5f);
		animation5.setDuration(1000);
		animation5.setFillAfter(true);
		
		AnimationSet set = new AnimationSet(false);
		set.addAnimation(animation4);
		set.addAnimation(animation5);
		set.setFillAfter(true);
		scoreLayout.startAnimation(set);
		scoreText.setTextColor(Color.WHITE);
		scoreUnitText.setTextColor(Color.WHITE);
		// 记录本次成绩
		SharedPreferences sharedPreferences = context.getSharedPreferences("store_check"+StorePrefs.getInstance().getStoreId(), Context.MODE_PRIVATE);
		// Saves the labelled time and the score text exactly as displayed. commit writes them
		// synchronously, so loadLastCheckResult sees them right away.
		Editor edit = sharedPreferences.edit();
		String time = DateUtil.formatNow("MM-dd HH:mm");
		String fenshu = scoreText.getText().toString();
		edit.putString("last_time", "上次体检:" + time);
		edit.putString("last_fenshu", fenshu);
		edit.commit();
		
		// Message bands: exactly 100, 80 to 99, 60 to 79, and below 60. Example: 93 gives the good
		// message with the number of problem items.
		int score = Integer.valueOf(scoreText.getText().toString());
		if(score == 100){
			endToastText.setText("店铺状态极好，请继续保持");
		}else if(score >= 80){
			endToastText.setText("店铺状态良好，建议优化"+problemItems.size()+"个手动优化项");
		}else if(score >= 60){
			endToastText.setText("店铺状态一般，建议优化"+problemItems.size()+"个手动优化项");
		}else {
			endToastText.setText("店铺状态极差，建议优化"+problemItems.size()+"个手动优化项");
		}
		
		AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
		alphaAnim.setDuration(800);
		alphaAnim.setStartOffset(600);
		endToastText.setAnimation(alphaAnim);
		endToastText.setVisibility(View.VISIBLE);
	}

	/**
	 * Must run before loadLastCheckResult and the first scan, since those write to views found
	 * here.
	 */
	public void bindViews() {
		setContentView(R.layout.store_examination_activity);

		backButton = (RelativeLayout) findViewById(R.id.back_bt);

		scoreLayout = (LinearLayout) findViewById(R.id.fenshu_ll);
		scoreText = (TextView) findViewById(R.id.shu_tv);
		scoreUnitText = (TextView) findViewById(R.id.fen_tv);
		scanImage = (ImageView) findViewById(R.id.im_scan);
		scanBgImage = (ImageView) findViewById(R.id.im_scan_bg);
		dotImage1 = (ImageView) findViewById(R.id.im_dian);
		dotImage2 = (ImageView) findViewById(R.id.im_dian2);
		lastCheckText = (TextView) findViewById(R.id.last_check_time);
		countText = (TextView) findViewById(R.id.tv_count);
		scanTextLayout = (LinearLayout) findViewById(R.id.ll_scanText);

		readyLayout = (RelativeLayout) findViewById(R.id.ready_start_rl);
		scanningLayout = (RelativeLayout) findViewById(R.id.scanning_bottom_rl);
		endLayout = (RelativeLayout) findViewById(R.id.end_bottom_rl);
		endToastText = (TextView) findViewById(R.id.end_toast);
		listView = (ListView) findViewById(R.id.list_view);
		emptyLayout = (RelativeLayout)findViewById(R.id.empty_rl);


		startLayout = (RelativeLayout) findViewById(R.id.start_rl);
		startLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reset so the dot ping-pong can run again on a second scan.
				finished = false;
				
				// Turns 0 to 350 degrees every 2000 ms, linear and repeating forever. It stops
				// when the end of the scan hides scanImage and sets a zero-length animation on it.
				RotateAnimation animation2= new RotateAnimation(0f,350f,
	                    Animation.RELATIVE_TO_SELF,0.5f,
	                    Animation.RELATIVE_TO_SELF,0.5f);
				animation2.setDuration(2000);
				animation2.setInterpolator(new LinearInterpolator());
				animation2.setRepeatCount(Animation.INFINITE);
				scanImage.startAnimation(animation2);
				
				beginScanning();
				// Must follow beginScanning. The chain reads checkItems by index, so the list has
				// to be empty when check 0 starts.
				new CheckTask().execute(0);
			}
		});

		doneLayout = (RelativeLayout) findViewById(R.id.done);
		doneLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showReadyState();
				
			}
		});

		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Removes queued dot messages so the handler does not keep animating after the
				// activity finishes.
				handler.removeMessages(1);
				handler.removeMessages(2);
				finish();
			}
		});
	}

	protected void beginScanning() {
		// Clearing both lists resets the index-to-position rule for checkItems and empties the old
		// results before the new scan.
		problemItems.clear();// 清空错误列表
		checkItems.clear();
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.bottom_view_show);
		animation.setStartOffset(220);
		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

		Animation animation2 = AnimationUtils.loadAnimation(this,R.anim.bottom_view_hide);
		animation2.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}
		});

		readyLayout.setVisibility(View.GONE);
		readyLayout.setAnimation(animation2);
		scanningLayout.setVisibility(View.VISIBLE);
		scanningLayout.setAnimation(animation);
		// Resets the displayed score. Each step deducts from this text, so the score always starts
		// at 100.
		scoreText.setText("100");
		scoreText.setTextSize(37);
		lastCheckText.setText("正在体检...");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The status-bar tint is applied only on SDK 19 and later. The ScreenHelper calls after it
        // run on every version.
        if (Build.VERSION.SDK_INT >= 19) {
            setTranslucentStatus(true);
            StatusBarTint tint = new StatusBarTint(this);
            tint.setStatusBarTintEnabled(true);
            tint.setStatusBarTintResource(R.color.transparent);
        }
        ScreenHelper.setLightStatusBar(this, true);
        ScreenHelper.applyImmersive(this);
        ScreenHelper.setNavigationBarVisible(this, false);
		context = this;
		density = getResources().getDisplayMetrics().density;
		// Example: heightPixels 1920 and density 3 give 1920 * 5 / 16 = 600, minus (345 + 0.5),
		// which is 254.5 and truncates to 254 px.
		scanOffset = (int) (this.getResources().getDisplayMetrics().heightPixels * 5.0f
				/ 16.0f - (115 * density + 0.5f));// 移动距离

		bindViews();
		loadLastCheckResult();
		// Both requests post back to the handler with the codes of its case 0 and case 3. Without
		// a network they are skipped, so checks 32 and 33 see empty lists.
		if (NetworkUtil.checkNetworkAvailable(context)) {
			new UnionStoreHttp(context, handler, 0).syncUnionStore();// 查询结盟商家
		    new AdRequester(context, handler, 3).requestMyAds();// 查询投放的广告
		}

	}

	/**
	 * Also runs when the user returns from a screen opened from an advice item. Each open problem
	 * is re-run as a single check (second argument 1) on its slot, and onPostExecute then updates
	 * the list and summary.
	 */
	@Override
	protected void onResume() {
		// 重新检查仍有问题的项目
		for(int i = 0;i < problemItems.size();i++){
			// Entries already marked solved (version 1) are skipped, so each re-check only runs
			// for problems still open.
			if(problemItems.get(i).version == 0){
				new CheckTask().execute(problemItems.get(i).slot,1);
			}
		}
		super.onResume();
	}

}
