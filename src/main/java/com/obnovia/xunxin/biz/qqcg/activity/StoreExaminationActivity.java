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
import base.kit.core.shop.entity.AdInfo;
import base.kit.core.shop.entity.CheckItem;
import base.kit.core.shop.entity.DeliveryPrice;
import base.kit.core.shop.entity.GoodsInfo;
import base.kit.core.shop.entity.NoticeInfo;
import app.model2.StoreInfo;
import base.kit.core.shop.entity.TopicZone;
import base.kit.core.shop.entity.UnionStore;
import base.kit.core.shop.entity.YaoYaoItem;
import base.kit.core.shop.manager.AdManager;
import base.kit.core.shop.manager.AdSlotManager;
import base.kit.core.shop.manager.CategoryManager;
import base.kit.core.shop.manager.CouponManager;
import base.kit.core.shop.manager.GoodsManager;
import base.kit.core.shop.manager.MemberManager;
import base.kit.core.shop.manager.NoticeManager;
import base.kit.core.shop.manager.TopicManager;
import base.kit.core.shop.manager.YaoYaoManager;
import base.kit.core.shop.request.AdInfoListRequest;
import base.kit.core.shop.request.UnionStoreListRequest;
import base.kit.core.shop.session.StoreSession;
import app.util.DateUtil;
import app.util.NetworkUtil;

import com.obnovia.lib.view.StatusBarTint;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.adapter.CheckAdviceAdapter;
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

	private float density;

	private RelativeLayout startLayout,
			doneLayout,
			readyLayout,
			scanningLayout,
			endLayout, emptyLayout;
	private int scanOffset;
	private boolean finished = false;
	private List<CheckItem> checkItems = new ArrayList<CheckItem>();

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// what 0 is the union store list requested in onCreate. It fills applyStatuses, which
			// check 33 reads. A failed result or a missing "datas" key returns before clear(), so
			// the previous list is kept.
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
					applyStatuses.clear();
					JSONArray jsonArray = jsonObject.getJSONArray("datas");
					if (jsonArray.length() > 0) {

			            StoreInfo store = StoreSession.getInstance().getStoreInfo();
						UnionStore applyStatus;
						for (int i = 0; i < jsonArray.length(); i++) {
							applyStatus = new UnionStore((JSONObject) jsonArray.get(i));
							// The distance is scaled and truncated to int. For example, equal
							// latitudes and a longitude gap of 0.001 give 0.001 / 32.87 * 3600000
							// ≈ 109.5, stored as 109.
							double distance = distanceScore(store.latitude,store.longitude,applyStatus.store.latitude,applyStatus.store.longitude);
							applyStatus.store.distance = (int)distance;
							applyStatuses.add(applyStatus);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			// what 1 and what 2 ping-pong. Each dot fades in over 3000 ms, then fades out over
			// 3000 ms starting at offset 3000. When it ends, the other dot is queued 2000 ms
			// later, unless finished is set.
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
			// what 3 is the ad list request. The AdManager list is replaced only when "datas" is
			// non-empty, so an empty reply keeps the old ads that check 32 reads.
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
						List<AdInfo> infos = new ArrayList<AdInfo>();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject inforJsonObject = jsonArray
									.getJSONObject(i);
							infos.add(new AdInfo(
									inforJsonObject));
						}
						AdManager.getInstance().setAdInfos(infos);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		// The result is in the units of the worked example above and is stored only as an int
		// distance on each union store.
		private double distanceScore(double lat1,double lng1,double lat2,double lng2){
			 double cos = Math.cos(Math.PI * lat1);
			 double latDiff = lat1 - lat2;
			 double lngDiff = lng2 - lng1;
		     return Math.sqrt(latDiff * latDiff * (cos * cos) + lngDiff * lngDiff)
		              / 32.87 * 3600000.0;
			 }

		
	};
	private List<CheckItem> problemItems = new ArrayList<CheckItem>();
	private List<UnionStore> applyStatuses = new ArrayList<UnionStore>();
	private Context context;

	/**
	 * One task runs one check index (params[0]). An optional params[1] == 1 marks a single
	 * re-check. Each check index must append exactly one CheckItem, because onPostExecute reads
	 * the item for index n at position n.
	 */
	public class CheckTask extends AsyncTask<Integer, Integer, Integer>{

		int singleCheck = 0;//是否单独检查某一项，0否，1是
		
		@Override
		protected Integer doInBackground(Integer... params) {
			// Indices 0 to 46 each build one check item. Any other index returns -1 as the end
			// marker.
			int cp = params[0];//检测索引号
			if(params.length > 1){
				this.singleCheck = params[1];//传进来第二个参数表示单独检测某一项
			}
			// When store info is null, the store-field checks add their item without problem
			// fields.
			StoreInfo store = StoreSession.getInstance().getStoreInfo();
			try {
				if (cp == 0) {
					CheckItem people = new CheckItem();
					people.index = 0;
					people.title = "店铺是否上传头像";

                    if(store != null) {
                        if (store.avatar.equals("")) {
                            people.state = 0;
                            people.score = 1;
                            people.problem = "您的店铺还没有头像哦";
                            people.advice = "上传头像，展示真实自己";
                            people.detail = "同行中，店主一般会将自己的门店照片作为头像，这样既可以让顾客放心，又可以让顾客快速找到自己。";
                            people.targetActivity = StoreInformationEditorActivity.class;
                        }
                    }

                    checkItems.add(people);
					// The sleeps only pace the on-screen progress; they do not affect any result.
					Thread.sleep(1000);
				}  else if (cp == 1) {
					CheckItem people = new CheckItem();
					people.index = 1;
					people.title = "联系方式是否完善";
					people.targetActivity = StoreInformationEditorActivity.class;

                    if(store != null) {
                        if (store.contactPhone.equals("")) {
                            people.state = 0;
                            people.score = 1;
                            people.problem = "联系方式未填写";
                            people.advice = "正确填写，不来店也来电";
                            people.detail = "规范的联系方式可以方便顾客一键拨号，快速地联系到您";
                        }
                    }

                    checkItems.add(people);
					Thread.sleep(200);

				}  else if(cp == 2){
					CheckItem people = new CheckItem();
					people.index = 2;
					people.title = "所填地址是否完整";

                    if(store != null) {
                        if (store.address.equals("")) {
                            people.state = 0;
                            people.score = 1;
                            people.problem = "您的地址不够完整";
                            people.advice = "顾客可能会以为你失踪了";
                            people.detail = "完整详细的地址可让顾客快速地找到你";
                            people.targetActivity = StoreInformationEditorActivity.class;
                        }
                    }

                    checkItems.add(people);
					Thread.sleep(200);

				} else if (cp == 3) {
					CheckItem people = new CheckItem();
					people.index = 3;
					people.title = "地址是否贴合地图标注";
					checkItems.add(people);
					Thread.sleep(200);
				} else if (cp == 4) {
					CheckItem people = new CheckItem();
					people.index = 4;
					people.title = "营业时间是否合理";
					checkItems.add(people);
				} else if(cp == 5){
					CheckItem people = new CheckItem();
					people.index = 5;
					people.title = "订单提醒电话是否设置";

                    if(store != null) {
                        if (store.remindPhone.equals("")) {
                            people.state = 0;
                            people.score = 3;
                            people.problem = "建议填写订单提醒电话";
                            people.advice = "该电话专门用于订单未接时提醒";
                            people.detail = "建议填写订单提醒电话，若您的订单超过5分钟未接单，示例商城平台将会自动拨打该电话提醒您接单（该电话前台不会显示，仅用于订单提醒）";
                            people.targetActivity = StoreInformationEditorActivity.class;
                        }
                    }

                    checkItems.add(people);

				} else if (cp == 6) {
					CheckItem people = new CheckItem();
					people.index = 6;
					people.title = "起送价是否合理";
					people.targetActivity = StoreInformationEditorActivity.class;

					if(store != null){
						List<DeliveryPrice> storeLength = store.deliveryPrices;
						// Only stores with at least four delivery tiers are judged. The first four
						// start prices must not decrease; only then is the nearest tier compared
						// against 25.
						if(storeLength != null && storeLength.size() > 3) {
							if(store.deliveryPrices.get(0).startPrice <= store.deliveryPrices.get(1).startPrice &&
									store.deliveryPrices.get(1).startPrice <= store.deliveryPrices.get(2).startPrice&&
									store.deliveryPrices.get(2).startPrice <= store.deliveryPrices.get(3).startPrice){
								if (store.deliveryPrices.get(0).startPrice > 25) {
									people.state = 0;
									people.score = 2;
									people.problem = "最近距离的起送价过高";
									people.advice = "这会让你错失很多顾客";
									people.detail = "距离近的话起送价低一些吧，我保证您收到的大部分订单都是您周边的客人。";
								}
							}else {
								people.state = 0;
								people.score = 2;
								people.problem = "建议起送价设置按照距离越远价格越高的标准";
								people.advice = "随着距离越远价格越高比较符合人工成本基本需求";
								people.detail = "距离近的话起送价低一些吧，我保证您收到的大部分订单都是您周边的客人。";
							}
						}
					}

                    checkItems.add(people);

				}  else if (cp == 7) {
					CheckItem people = new CheckItem();
					people.index = 7;
					people.title = "主营业务是否填写完整";

                    if(store != null) {
                        if (store.mainBusiness.equals("")) {
                            people.state = 0;
                            people.score = 1;
                            people.problem = "尚未填写主营业务";
                            people.advice = "这是你给顾客的第一印象哦";
                            people.detail = "写明您的主营业务，能最直观地告诉顾客您是干嘛的。";
                            people.targetActivity = StoreInformationEditorActivity.class;
                        }
                    }

                    checkItems.add(people);


				} else if (cp == 8) {
					CheckItem people = new CheckItem();
					people.index = 8;
					people.title = "是否填写店主签名";

                    if(store != null) {
                        if (store.signature.equals("")) {
                            people.state = 0;
                            people.score = 2;
                            people.problem = "尚未填写店主签名";
                            people.advice = "这能让顾客懂你";
                            people.detail = "有句走心的签名，能让顾客在打开您的下载页那一刻好感暴增！";
                            people.targetActivity = StoreInformationEditorActivity.class;
                        }
                    }

                    checkItems.add(people);
					Thread.sleep(200);

				} else if (cp == 9) {
					CheckItem people = new CheckItem();
					people.index = 9;
					people.title = "主营业务是否贴合行业";
					checkItems.add(people);
					Thread.sleep(200);

				} else if (cp == 10) {
					CheckItem people = new CheckItem();
					people.index = 10;
					people.title = "是否设置优惠券";
					people.score = 4;
					int ll= CouponManager.getInstance().getCoupons().size();
					if (ll == 0) {
						people.state = 0;
						people.problem = "您还未设置优惠券";
						people.advice = "常发优惠券是提升活跃度的法宝";
						people.handleType = 1;
						people.targetActivity = StoreCouponsManageActivity.class;
					}

					checkItems.add(people);


				} else if (cp == 11) {
					CheckItem people2 = new CheckItem();
					people2.index = 11;
					people2.title = "是否设置摇奖活动";
					people2.score = 3;
					people2.handleType = 1;
					people2.targetActivity = StoreYaoYaoManageActivity.class;
					if (YaoYaoManager.getInstance().getItems().size() == 0) {
						people2.state = 0;
						people2.problem = "您还未设置摇奖活动";
						people2.advice = "摇奖活动会提升会员的依存度";
					}else{

						List<YaoYaoItem> list=YaoYaoManager.getInstance().getItems();
						boolean islock=false;
						for(int i=0;i<list.size();i++){
							if(list.get(i).status==1&&list.get(i).prizeCount>0){
								islock=true;
								break;
							}
						}
						if(!islock){
							people2.state = 0;
							people2.problem = "您设置的摇奖活动没有奖品了";
							people2.advice = "没有奖品的摇奖活动相当于没有活动";

						}

					}
					checkItems.add(people2);
					Thread.sleep(600);

				} else if (cp == 12) {
					CheckItem people = new CheckItem();
					people.index = 12;
					people.title = "是否设置积分商城";
					checkItems.add(people);
					Thread.sleep(200);
				} else if (cp == 13) {
					CheckItem people6 = new CheckItem();
					people6.index = 13;
					people6.title = "是否设置会员等级";
					if (StoreSession.getInstance().getMemberVip() == 0) {
						people6.state = 0;
						people6.score = 1;
						people6.problem = "您还未设置会员等级";
						people6.advice = "会员等级是留住会员的制胜法宝";
                        people6.handleType = 1;
						people6.targetActivity = MemberSettingActivity.class;
					}

                    checkItems.add(people6);

				} else if (cp == 14) {
					CheckItem people = new CheckItem();
					people.index = 14;
					people.title = "是否设置商品促销";

					List<GoodsInfo> goodsSalesArrays = GoodsManager.getInstance()
							.getGoods();
					int iskey = 0;
					// Any goods item with salesId > 0 counts as a promotion.
					for (int h = 0; h < goodsSalesArrays.size(); h++) {
						if (goodsSalesArrays.get(h).salesId > 0) {
							iskey++;
						}
					}

					if (iskey == 0) {
						people.score = 10;
						people.state = 0;
						people.problem = "您还未设置商品促销";
						people.advice = "适当的商品促销能提升会员积极性";
						people.detail = "您没有任何促销商品,适当的商品促销能提升会员购买积极性,建议设置商品促销";
					}else if(iskey<10){
						// Between 1 and 9 promotions, the deduction shrinks as the count grows: 4
						// promotions cost 10 - 4 = 6 points, 0 costs 10 and 10 or more cost
						// nothing.
						people.score=10-iskey;
						people.state = 0;
						people.problem = "您的商品促销数量低于同行平均值";
						people.advice = "建议增加商品促销数量";
						people.detail = "您的商品促销数量低于同行平均值（10个），建议增加促销商品的数量";

					}
					people.handleType = 2;


					checkItems.add(people);
				} else if (cp == 15) {
					CheckItem people = new CheckItem();
					people.index = 15;
					people.title = "促销商品是否合理";
					checkItems.add(people);
					Thread.sleep(700);

				} else if (cp == 16) {
					CheckItem people = new CheckItem();
					people.index = 16;
					people.title = "促销价格是否合理";
					checkItems.add(people);


				} else if (cp == 17) {
					CheckItem people = new CheckItem();
					people.index = 17;
					people.title = "是否有设置限时抢购";
					List<GoodsInfo> goodsSalesArrays = GoodsManager.getInstance()
							.getGoods();
					int iskey = 0;
					for (int h = 0; h < goodsSalesArrays.size(); h++) {
						// A flash sale is a promotion whose noTimeLimit is not 1. One such good
						// costs 3 points, none costs 6.
						if (goodsSalesArrays.get(h).salesId > 0 && goodsSalesArrays.get(h).sales.noTimeLimit != 1) {
							iskey++;
						}
					}

					if (iskey == 0) {
						people.score = 6;
						people.state = 0;
						people.problem = "您没有任何限时抢购商品";
						people.advice = "限时抢购活动可以增加用户活跃度";
						people.detail = "您没有任何限时抢购商品，限时抢购活动可以增加用户活跃度，建议设置商品限时抢购（只要在设置促销时有开启时间限制，就属于限时抢购商品）";
					}else if(iskey<2){
						people.score = 3;
						people.state = 0;
						people.problem = "您的商品限时抢购数量低于同行平均值";
						people.advice = "建议增加商品限时抢购数量";
						people.detail = "您的商品限时抢购数量低于同行平均值（2个），限时抢购活动可以增加用户活跃度，建议增加商品限时抢购数量";

					}

					people.handleType = 2;
					people.targetActivity = null;


					checkItems.add(people);
				} else if (cp == 18) {
					CheckItem people = new CheckItem();
					people.index = 18;
					people.title = "限时抢购时间是否过长";

					// endTime is compared in seconds. More than 3 * 24 * 60 * 60 = 259200 s left
					// flags the first such good and stops the loop.
					long beginTime = System.currentTimeMillis() / 1000;
					List<GoodsInfo> goodsSalesArrays = GoodsManager.getInstance()
							.getGoods();
					for (int h = 0; h < goodsSalesArrays.size(); h++) {
						if (goodsSalesArrays.get(h).salesId > 0 && goodsSalesArrays.get(h).sales.noTimeLimit != 1
                                && goodsSalesArrays.get(h).sales.endTime - beginTime > 3 * 24 * 60 * 60) {
							people.state = 0;
							people.score = 1;
							people.problem = "建议缩短限时抢购的时间";
							people.advice = "限时抢购的剩余时间越少，越是能激发用户购买欲";
							people.detail = "限时抢购的剩余时间越少，越是能激发用户购买欲，所以建议缩短"+goodsSalesArrays.get(h).name+"限时抢购的时间";
							// The name and id are copied onto the shared sales object so
							// SalesEditorActivity, given it under "salesone", knows which good it
							// edits.
							goodsSalesArrays.get(h).sales.goodsName=goodsSalesArrays.get(h).name;
							goodsSalesArrays.get(h).sales.goodsId=goodsSalesArrays.get(h).goodsId;
							Hashtable table=new Hashtable();
							table.put("salesone",goodsSalesArrays.get(h).sales);
							people.extras=table;
							people.targetActivity=SalesEditorActivity.class;
							break;
						}
					}
					checkItems.add(people);
					Thread.sleep(500);
				} else if (cp == 19) {
					CheckItem people = new CheckItem();
					people.index = 19;
					people.title = "是否有对会员消息群发";
					checkItems.add(people);
				} else if (cp == 20) {
					CheckItem people = new CheckItem();
					people.index = 20;
					people.title = "是否有对会员短信群发";
					checkItems.add(people);
					Thread.sleep(100);
				} else if (cp == 21) {
					CheckItem people = new CheckItem();
					people.index = 21;
					people.title = "是否有发布公告";

                    // Unlike the other store checks, this line reads storeType with no null check
                    // on the store info. Stores with storeType 0 skip the notice check entirely.
                    if(StoreSession.getInstance().getStoreInfo().storeType != 0){

                            // 根据多长时间公告进行检测
                            long beginTime = System.currentTimeMillis() / 1000;
                            // Element 0 is treated as the latest notice, and element 1 as the one
                            // before it.
                            List<NoticeInfo> outerArrays = NoticeManager.getInstance()
                                    .getNotices();
                            if (outerArrays.size() <= 0) {
                                people.score = 3;
                                people.state = 0;
                                people.handleType = 1;
                                people.problem = "从未发布公告";
                                people.advice = "天啦撸，您是不知道这功能吗？";
                                people.targetActivity = NewNoticeActivity.class;
                            } else if (beginTime - outerArrays.get(0).publishTime > 7 * 24 * 60 * 60) {
                                people.score = 1;
                                people.state = 0;
                                people.handleType = 1;
                                people.problem = "距离上次发公告已经超过一周了";
                                people.advice = "公告发布频率合适，可激活用户哦！";
                                people.targetActivity = NewNoticeActivity.class;
                            } else if (beginTime - outerArrays.get(0).publishTime > 5 * 24 * 60 * 60) {
                                people.score = 1;
                                people.state = 0;
                                people.handleType = 1;
                                people.problem = "距离上次发公告已经超过5天了";
                                people.advice = "公告发布频率合适，可激活用户哦！";
                                people.targetActivity = NewNoticeActivity.class;
                            } else if (beginTime - outerArrays.get(0).publishTime > 3 * 24 * 60 * 60) {
                                people.score = 1;
                                people.state = 0;
                                people.handleType = 1;
                                people.problem = "距离上次发公告已经超过3天了";
                                people.advice = "公告发布频率合适，可激活用户哦！";
                                people.targetActivity = NewNoticeActivity.class;
                            } else if (outerArrays.size() > 1) {
                                // Only reached when the latest notice is at most 3 days old. A gap
                                // under 6 * 60 * 60 = 21600 s between the two latest notices is
                                // flagged.
                                if (outerArrays.get(0).publishTime - outerArrays.get(1).publishTime < 6 * 60 * 60) {
                                    people.score = 1;
                                    people.state = 0;
                                    people.handleType = 2;
                                    people.problem = "最近两次发公告的间隔太短";
                                    people.advice = "发布公告频率太高，怕会让用户反感呢！";
                                    people.detail = "最近两次发公告的间隔不足6个小时，频率太高，用户有可能会反感！";
                                }
                            }

                    }
                    checkItems.add(people);

				} else if (cp == 22) {
					CheckItem people = new CheckItem();
					people.index = 22;
					people.title = "会员签到率相比同行";
					checkItems.add(people);
					Thread.sleep(200);
				} else if (cp == 23) {
					CheckItem people = new CheckItem();
					people.index = 23;
					people.title = "店主分享店铺次数是否达标";
					checkItems.add(people);
				} else if (cp == 24) {
					CheckItem people = new CheckItem();
					people.index = 24;
					people.title = "与用户即时沟通效率是否达标";
					checkItems.add(people);
				} else if (cp == 25) {
					CheckItem people = new CheckItem();
					people.index = 25;
					people.title = "会员数量是否达到同行均值";

					if (MemberManager.getInstance()
							.getMemberCount() < 100) {
						people.state = 0;
						people.score = 3;
						people.problem = "会员数量未达行业水平";
						people.advice = "会员数量是带来订单的关键因素";
						people.detail = "会员数量未达行业水平，会员数量是带来订单的关键因素。作为老板有必要用尽一切办法来提高店铺会员数量";
					}

                    people.handleType = 2;
                    people.targetActivity = null;
					checkItems.add(people);
				} else if (cp == 26) {
					CheckItem people = new CheckItem();
					people.index = 26;
					people.title = "会员活跃率是否到达同行均值";
					checkItems.add(people);
					Thread.sleep(800);
				} else if (cp == 27) {
					CheckItem people = new CheckItem();
					people.index = 27;
					people.title = "会员等级划分是否合理";
					checkItems.add(people);
				} else if (cp == 28) {
					CheckItem people = new CheckItem();
					people.index = 28;
					people.title = "会员折扣是否合理";
					checkItems.add(people);
					Thread.sleep(300);
				} else if (cp == 29) {
					CheckItem people7 = new CheckItem();
					people7.index = cp;
					people7.title = "新会员加入有无优惠券";
					people7.score = 2;

					// A coupon id of 0 means none is set. Otherwise the coupon is looked up, and a
					// status of 0 also counts as missing.
					if ((store != null && store.newMemberCouponId == 0)
							|| (store != null && CouponManager
							.getInstance().getCoupon(store.newMemberCouponId).status == 0)) {

						people7.state = 0;
						people7.problem = "新会员加入无优惠券";
						people7.advice = "新会员送优惠券，才会刺激其消费";
						people7.handleType = 1;
					}
					people7.targetActivity = StoreInformationEditorActivity.class;

                    checkItems.add(people7);
				} else if (cp == 30) {


					CheckItem people8 = new CheckItem();
					people8.index = cp;
					people8.title = "推荐会员加入有无优惠券";
					people8.score = 2;
					people8.handleType = 1;

					if ((store != null && store.recommendCouponId == 0)
							|| (store != null && CouponManager
							.getInstance().getCoupon(store.recommendCouponId).status == 0)) {

						people8.state = 0;
						people8.problem = "推荐会员加入无优惠券";
						people8.advice = "推荐有奖，才会让会员多多益善";
					}
					people8.targetActivity = StoreInformationEditorActivity.class;

                    checkItems.add(people8);
					Thread.sleep(600);
				} else if (cp == 31) {

					CheckItem people9 = new CheckItem();
					people9.index = cp;
					people9.title = "有无订单满多少送摇奖活动";
					people9.score = 2;

					if (store != null && store.orderLotteryAmount == 0) {

						people9.state = 0;
						people9.problem = "建议设置订单满多少送摇奖活动";
						people9.advice = "此举有助于提高客单价";
						people9.detail = "建议设置订单满多少送摇奖活动，比如满20送1次摇奖机会，这样一来有助于提高客单价喔～";
					}
					people9.targetActivity = StoreInformationEditorActivity.class;

                    checkItems.add(people9);
					Thread.sleep(500);
				} else if (cp == 32) {

					CheckItem people10 = new CheckItem();
					people10.index = cp;

					// A non-zero channel id turns checks 32 to 34 into a "其他问题" placeholder with
					// no score and no problem.
					if (StoreSession.getInstance().getChannelId() != 0) {
						people10.title = "其他问题";

					} else {
						people10.title = "是否有投放广告";
						people10.score = 2;

						if (AdManager.getInstance().getAdInfos().size() == 0) {
							people10.state = 0;
							people10.problem = "建议在周边投放广告";
							people10.advice = "这是快速引流新会员的法宝";
							people10.detail = "您还没用过投放广告这个功能吧？它能让你瞬间变成广告主，想投放在哪个区域？想投放什么内容？都由你决定。广告会依据特定规律显示在符合条件的商家首页横幅上，别家店的会员只要点击了就会进入你的店，成为你的会员";
						}
						people10.targetActivity = AdAddAndEditActivity.class;
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
                    checkItems.add(people10);
				} else if (cp == 33) {
					CheckItem people10 = new CheckItem();
					people10.index = cp;

					if (StoreSession.getInstance().getChannelId() != 0) {
						people10.title = "其他问题";

					} else {
						people10.title = "是否有结盟商家";
						// applyStatuses holds whatever the union store reply had loaded by the
						// time this runs, so an unanswered request reads as no allies.
						if (applyStatuses.size() == 0) {
							people10.state = 0;
							people10.score = 2;
							people10.problem = "您没有结盟商家";
							people10.advice = "多结盟，滚雪球。";
							people10.handleType = 1;
						}else if(applyStatuses.size()<2){
							people10.state = 0;
							people10.score = 1;
							people10.problem = "结盟商家数量低于同行均值";
							people10.advice = "多结盟，滚雪球。";
							people10.handleType = 1;
						}
						people10.targetActivity = UnionStoreListActivity.class;
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
                    checkItems.add(people10);
				}else if (cp == 34) {
					CheckItem people10 = new CheckItem();
					people10.index = cp;
					
					if (StoreSession.getInstance().getChannelId() != 0) {
						people10.title = "其他问题";
						
					} else {
						people10.title = "结盟商家对比同行是否合理";
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					checkItems.add(people10);
				}else if (cp == 35) {
					CheckItem people = new CheckItem();
					people.index = cp;
					people.title = "商品数量对比同行是否合理";

					// The goods count threshold is 50 when the channel id is non-zero and 500
					// otherwise.
					if (StoreSession.getInstance().getChannelId() != 0) {
						if(GoodsManager.getInstance().getGoods().size()<50){
							people.state = 0;
							people.score = 3;
							people.problem = "商品数量比同行少";
							people.advice = "同行均值50，这也会导致会员流失";
							people.handleType = 1;
							people.targetActivity = GoodsAddActivity.class;
						}
					} else if(GoodsManager.getInstance().getGoods().size()<500){
						people.state = 0;
						people.score = 3;
						people.problem = "商品数量比同行少";
						people.advice = "同行均值500，这也会导致会员流失";
						people.handleType = 1;
						people.targetActivity = GoodsAddActivity.class;
					}

                    checkItems.add(people);
				}else if(cp == 36){
					CheckItem people = new CheckItem();
					people.index = cp;
					people.title = "商品详情是否完善";
					checkItems.add(people);
					Thread.sleep(1000);
				}else if (cp == 37) {
					CheckItem people = new CheckItem();
					people.index = cp;
					people.title = "商品分类是否明了";
					CategoryManager catogeroy = CategoryManager
							.getInstance();
					if (catogeroy.getCategories().size() == 0) {
						people.state = 0;
						people.score = 3;
						people.problem = "建议设置商品分类";
						people.advice = "您未设置任何分类";
						people.handleType = 1;
						people.targetActivity = GoodsClassActivity.class;
					}

                    checkItems.add(people);
					Thread.sleep(100);
				}else if (cp == 38) {
					CheckItem people = new CheckItem();
					people.index = cp;
					people.title = "促销商品是否达标";
					checkItems.add(people);
					Thread.sleep(500);
				}else if (cp == 39) {
					CheckItem people = new CheckItem();
					people.index = cp;
					people.title = "热卖商品是否达标";
					List<GoodsInfo> goodsArrays = GoodsManager.getInstance().getGoods();
					int hotnum=0;
					for(int i=0;i<goodsArrays.size();i++){
						if(goodsArrays.get(i).hot==1){
							hotnum++;
						}
					}


					if(hotnum==0){
						people.state = 0;
						people.score = 3;
						people.problem = "没有热卖商品";
						people.advice = "设置几个热卖的，吊吊顾客胃口";
						people.detail = "您没有设置热卖商品，至少设置八个吧，只需八秒教你设置热卖：您只需到商品列表就可以看到每个商品左下角有个灰色的“热”字，点亮它，就算是标记为热卖成功";
						people.handleType = 2;

					}else if(hotnum<8){
						people.state = 0;
						people.score = 3;
						people.problem = "您的热卖商品太少了";
						people.advice = "设置几个热卖的，吊吊顾客胃口";
						people.detail = "热卖商品太少了，至少设置八个吧，只需八秒教你设置热卖：您只需到商品列表就可以看到每个商品左下角有个灰色的“热”字，点亮它，就算是标记为热卖成功";
						people.handleType = 2;
					}
					checkItems.add(people);
				}else if (cp == 40) {
					CheckItem people = new CheckItem();
					people.index = cp;
					people.title = "日订单量是否达到行业均值";
					checkItems.add(people);
					Thread.sleep(300);
				}else if (cp == 41) {
					CheckItem people = new CheckItem();
					people.index = cp;
					people.title = "客单价是否达到行业均值";
					checkItems.add(people);
				}else if(cp ==42){
					CheckItem people = new CheckItem();
					people.index =cp;
					people.title = "退单率是否处于行业均值";
					checkItems.add(people);
				}else if(cp == 43){
					CheckItem people = new CheckItem();
					people.index = cp;
					people.title = "广告位是否合理利用";
					// Example: 5 slots with 3 ads leaves 2 idle, so the second branch deducts 2.
					// Exactly 1 idle slot is not flagged.
					if (AdSlotManager.getInstance().getAdCount() == 0&&StoreSession.getInstance().getAdSlotCount()>0) {
						people.state = 0;
						people.score = 4;
						people.problem = "广告位全部闲置";
						people.advice = "弄个广告，展现不一样的你";
						people.handleType = 1;
						people.targetActivity = AdvertiseManageActivity.class;
					}else if(StoreSession.getInstance().getAdSlotCount()-AdSlotManager.getInstance().getAdCount()>1){
						people.state = 0;
						people.score = 2;
						people.problem = "广告位没有合理利用";
						people.advice = "广告位闲置达到2个以上";
						people.handleType = 1;
						people.targetActivity = AdvertiseManageActivity.class;
					}
					checkItems.add(people);
				}else if(cp == 44){
					CheckItem people = new CheckItem();
					people.index = cp;
					people.title = "楼层专区是否合理利用";
					List<TopicZone> topics = TopicManager.getInstance().getTopics();
					// More than 3 idle zones, i.e. 4 or more, is flagged. Zero topics with any
					// slot available costs 3 instead.
					if (topics.size() == 0&&StoreSession.getInstance().getTopicSlotCount()>0) {
						people.state = 0;
						people.score = 3;
						people.problem = "没有利用好楼层专区";
						people.advice = "专区就像店铺的货架，绕啊绕";
						people.handleType = 1;
						people.targetActivity = GoodsZhuanquAddActivity.class;
					}else if(StoreSession.getInstance().getTopicSlotCount()-topics.size()>3){
						people.state = 0;
						people.score = 2;
						people.problem = "楼层专区没有合理利用";
						people.advice = "楼层专区闲置达到3个以上";
						people.handleType = 1;
						people.targetActivity = GoodsZhuanquAddActivity.class;
					}
					checkItems.add(people);
					Thread.sleep(700);
				}else if(cp == 45){
					CheckItem people = new CheckItem();
					people.index = cp;
					people.title = "已有楼层专区标签是否合理利用";
					List<TopicZone> topics =TopicManager.getInstance().getTopics();
					for (int i = 0; i < topics.size(); i++) {
						List<String> list=null;
						try {
							list = topics.get(i).getTags();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// A topic whose tags fail to parse counts the same as one with fewer than
						// 3 tags. Only the first such topic is reported.
						if (list == null||(list!=null&&list.size()<3)) {
							people.state = 0;
							people.score = 1;
							people.problem = "货架空空、摆放不全、不行啊";
							int questionTip=i+1;
							people.advice = "建议完善"+questionTip+"楼专区的标签为至少三个";
							people.handleType = 1;
							people.targetActivity = GoodsZhuanquAddActivity.class;
							Hashtable table=new Hashtable();
							// "pos" stores the zero-based topic position, while the advice text
							// shows the one-based floor number.
							table.put("pos",(questionTip-1));
							people.extras=table;
							break;
						}
					}
					checkItems.add(people);
					Thread.sleep(500);
				}else if (cp == 46) {
					CheckItem people = new CheckItem();
					people.index = cp;
					people.title = "体检完成";
					checkItems.add(people);
				} else {
					// 所有项目已检查，返回结束标记
					return -1;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return cp;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Single re-checks started from onResume return early, so they never continue the
			// chain or change the saved score.
			if(singleCheck == 1){
				CheckItem item = null;//此次问题
				// Re-checks append a fresh item to checkItems, so the search runs backwards to
				// find the newest item for this index.
				for(int i= checkItems.size()-1;i>=0;i--){
					if(checkItems.get(i).index == result.intValue()){
						item = checkItems.get(i);
						break;
					}
				}
				if(item != null && item.state == 1){//现在问题解决了
					// This counts problem items still in state 0 after marking the re-checked one
					// as solved.
					int noproblemnum = 0;
					for(int i = 0;i < problemItems.size();i++){
						if(problemItems.get(i).index == item.index){
							problemItems.get(i).state = 1;
						}
						if(problemItems.get(i).state == 0){
							noproblemnum ++;
						}
					}
					adviseAdapter.setItems(problemItems);
					adviseAdapter.notifyDataSetChanged();
					// The score is computed as if this item's deduction were given back. It is
					// used only to pick the message; scoreText itself is left unchanged.
					int totalScore = Integer.valueOf(scoreText.getText().toString()) + item.score;//总分数
					if(totalScore == 100) {
						endToastText.setText("店铺状态极好，请继续保持");
					}else if(totalScore >= 80){
						endToastText.setText("店铺状态良好，建议优化"+noproblemnum+"个手动优化项");
					}else if(totalScore >= 60){
						endToastText.setText("店铺状态一般，建议优化"+noproblemnum+"个手动优化项");
					}else {
						endToastText.setText("店铺状态极差，建议优化"+noproblemnum+"个手动优化项");
					}
				}else if(item != null && item.state == 0 && item.targetActivity == GoodsZhuanquAddActivity.class){//楼层专区——未完善
					for(int i = 0;i < problemItems.size();i++) {
						if (problemItems.get(i).index == item.index) {
							problemItems.get(i).advice = item.advice;
							problemItems.get(i).extras = item.extras;
						}
					}
					adviseAdapter.setItems(problemItems);
					adviseAdapter.notifyDataSetChanged();
				}
				return;
			}
			// A negative result means doInBackground was given an index past the last check (47)
			// and returned -1. Stopping the dot animations and setting finished together keeps
			// either dot's onAnimationEnd from queueing another cycle.
			if (result.intValue() < 0) {// 艹，检查完了
				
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
				// setAnimation replaces the infinite rotation started in the start button's click
				// handler, so the zero-length fade stops it.
				scanImage.setAnimation(animation4);
				scanBgImage.setAnimation(animation3);

				// No task runs after index 46, so this branch reports the last item and collects
				// it if it has a problem. Earlier items are reported one step late, in the else
				// branch below.
				if (checkItems.size() > 0) {// 扫描完毕，把最后一项标记为已检查
					CheckItem item = checkItems.get(checkItems
							.size() - 1);
					TextView textView = new TextView(
							StoreExaminationActivity.this);
					textView.setTextSize(12);
					textView.setTextColor(Color.rgb(94, 94, 94));
					textView.setText(item.title + "已检查");
					scanTextLayout.addView(textView, 0);
                    if(item.state == 0 ) {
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

				showCheckResult();// 恭喜体检完成

			} else {
				if (checkItems.size() > result.intValue()) {

					CheckItem item = checkItems
							.get(result);
					countText.setText("正在检查" + item.title);

					// Each result reports the item from the previous index, because the current
					// item is only now being shown as "正在检查". Its points come off the on-screen
					// score here, so scoreText holds the running total.
					if (result.intValue() > 0) {// 不是从0开始
						CheckItem item2 = checkItems
								.get(result - 1);
						TextView textView = new TextView(
								StoreExaminationActivity.this);
						textView.setTextSize(12);
						textView.setTextColor(Color.rgb(94, 94, 94));
						textView.setText(item2.title + "已检查");
						scanTextLayout.addView(textView, 0);
						if (item2.state == 0) {
							int value = Integer.valueOf(scoreText.getText()
									.toString());
							int result2 = value - item2.score;

							scoreText.setText(String.valueOf(result2));
							scoreText.setTextSize(42);
							problemItems.add(item2);
						}
					}
					// The full scan is a chain: each task starts the next index from onPostExecute
					// on the UI thread until index 47 returns -1.
					Integer countIndex = Integer.valueOf(result.intValue() + 1);// 取出索引，加一
					new CheckTask().execute(countIndex);
				} else {
					countText.setText("初始化失败，请重新开始体检");
				}

			}
		}
	}
	
	/**
	 * Results are kept per store id. Without a saved score the default "100" is used and shown at
	 * size 37; other scores use 42.
	 */
	private void loadLastCheckResult() { // 加载上次体检结果
		SharedPreferences sharedPreferences = context.getSharedPreferences("store_check"+StoreSession.getInstance().getStoreId(), Context.MODE_PRIVATE);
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
		// A fresh adapter is made on every load, including from showReadyState. It is attached to
		// the list only in showCheckResult.
		adviseAdapter = new CheckAdviceAdapter(context);
		
	}

	private CheckAdviceAdapter adviseAdapter;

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

		// This moves the score circle back down by scanOffset while shrinking it from 1.5x,
		// undoing the move in showCheckResult.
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

		loadLastCheckResult();

	}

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

	/**
	 * Shows the problem list or the empty view, moves the score circle up, and saves this score
	 * and time for loadLastCheckResult.
	 */
	protected void showCheckResult() {
		if(problemItems.size()>0){
			adviseAdapter.setItems(problemItems);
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
		
		// The score circle rises by scanOffset and grows to 1.5x. showReadyState reverses both.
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
		SharedPreferences sharedPreferences = context.getSharedPreferences("store_check"+StoreSession.getInstance().getStoreId(), Context.MODE_PRIVATE);
		Editor edit = sharedPreferences.edit();
		String time = DateUtil.formatCurrentTime("MM-dd HH:mm");
		String fenshu = scoreText.getText().toString();
		edit.putString("last_time", "上次体检:" + time);
		edit.putString("last_fenshu", fenshu);
		edit.commit();
		
		// The end message bands are exactly 100, 80 to 99, 60 to 79, and below 60.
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
				// Cleared so the dot animations loop again. The end branch sets it when the scan
				// completes.
				finished = false;
				
				RotateAnimation animation2= new RotateAnimation(0f,350f,
	                    Animation.RELATIVE_TO_SELF,0.5f,
	                    Animation.RELATIVE_TO_SELF,0.5f);
				animation2.setDuration(2000);
				animation2.setInterpolator(new LinearInterpolator());
				// An endless 350° turn every 2000 ms, until the end branch replaces the animation.
				animation2.setRepeatCount(Animation.INFINITE);
				scanImage.startAnimation(animation2);
				
				beginScanning();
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
				// Pending dot messages are dropped so the handler does not start animations after
				// the activity finishes.
				handler.removeMessages(1);
				handler.removeMessages(2);
				finish();
			}
		});
	}

	/**
	 * The score is reset to 100 here because each deduction during the scan is subtracted from the
	 * displayed text.
	 */
	protected void beginScanning() {
		problemItems.clear();// 清空错误列表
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
		scoreText.setText("100");
		scoreText.setTextSize(37);
		lastCheckText.setText("正在体检...");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // FLAG_TRANSLUCENT_STATUS exists only from API 19.
        if (Build.VERSION.SDK_INT >= 19) {
            setTranslucentStatus(true);
            StatusBarTint tint = new StatusBarTint(this);
            tint.setStatusBarTintEnabled(true);
            tint.setStatusBarTintResource(R.color.transparent);
        }
        ScreenHelper.applyStatusBarMode(this, true);
        ScreenHelper.applyWindowStyle(this);
        ScreenHelper.applyNavigationBarMode(this, false);
		context = this;
		density = getResources().getDisplayMetrics().density;
		// Example: with a 1920 px screen height and density 3, 1920 * 5 / 16 = 600 minus 115 * 3 +
		// 0.5 = 345.5 gives 254.5, truncated to 254 px.
		scanOffset = (int) (this.getResources().getDisplayMetrics().heightPixels * 5.0f
				/ 16.0f - (115 * density + 0.5f));// 移动距离

		bindViews();
		loadLastCheckResult();
		// Without a network neither list is requested, so checks 32 and 33 see whatever AdManager
		// and applyStatuses already hold.
		if (NetworkUtil.isNetworkAvailable(context)) {
			new UnionStoreListRequest(context, handler,0).send();// 查询结盟商家
		    // The request codes 0 and 3 match the handler's msg.what cases.
		    new AdInfoListRequest(context, handler, 3).send();// 查询投放的广告
		}

	}

	/**
	 * On every resume, each problem item still in state 0 is queued for a single re-check (second
	 * parameter 1). On the first resume problemItems is empty, so nothing runs. By default
	 * AsyncTask.execute queues these on one serial executor.
	 */
	@Override
	protected void onResume() {
		// 重新检查仍有问题的项目
		for(int i = 0;i < problemItems.size();i++){
			if(problemItems.get(i).state == 0){
				new CheckTask().execute(problemItems.get(i).index,1);
			}
		}
		super.onResume();
	}

}
