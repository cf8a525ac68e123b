package com.obnovia.xunxin.biz.qqcg.activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.net.GoodsApi;
import app.broadcast.ClassRefreshBroadcaster;
import app.db.dao.GoodsDao;
import app.net.result.HttpResult;
import app.model2.Goods;
import app.model2.Goods2;
import app.model2.GoodsCategory;
import app.model2.ItemGroup;
import app.model2.KeyValuePair;
import com.obnovia.lib.view.dragsortgrid.DynamicGridView;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.srv.messaging.BroadcastBean;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.adapter.GoodsTypeAdapter;
import com.obnovia.xunxin.biz.qqcg.adapter.PhotoGridAdapter;
import com.obnovia.xunxin.biz.qqcg.adapter.SpecGridAdapter;
import com.obnovia.xunxin.biz.qqcg.adapter.SpecItemGridAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.popup.PickerPopup;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsAddActivity extends BaseActivity2 implements View.OnClickListener, View.OnFocusChangeListener{
	private int curState;

	private RelativeLayout categoryListPanel, imageLayout, tagLayout, deleteButton,
			detailDeleteLayout;
	private ImageView detailImage;

	private String recordFilePath = null;
	private MediaRecorder recorder = null;
	private MediaPlayer player = null;
	private Chronometer recordTimer;
	private LinearLayout records, primaryImageLayout, specBatchLayout, linkLayout,
			singleSpecLayout, specBatchContainer, leixingLayout;
	private RelativeLayout playButton, specBatchCloseLayout,
			guanliLayout, shelfLifeLayout;
	private View categoryMask;

	private ScrollView mainLayout;
	private ImageView toastCloseImage, coverImage, typeImage;
	private boolean switchFlag, isEditing, isSubmitPending, stockDeleteRequested;
	private TextView  addSpecText,priceText, delSpecText, addSpecItemText,
			saleRatioText2, promoteStatusText, moreText, saleAreaLabelText,
			editSpecBatchText, selectSpecNameText; 
	private EditText codeEdit,  descEdit, linkEdit,
			costEdit, costEdit2,
			nameEdit2;

	private String filterTag;
	private SharedPreferences prefs;
	private Context context = null;
	private Goods2 goodsModel = null, goodsCopy;
	private KeyValuePair selectedCategory = new KeyValuePair();
	private int pendingCount = 0;
	private ImageView expandIcon, specToggleIcon;
	private View loadingView;
	private LinearLayout selectSpecNameLayout;

	private List<GoodsCategory> categories;
	private GoodsTypeAdapter goodsTypeAdapter;
	private PhotoGridAdapter imageAdapter;
	private SpecGridAdapter specAdapter;
	private SpecItemGridAdapter specItemAdapter;
	private DynamicGridView imageGrid, specGrid, specItemGrid;
	private PickerPopup pickerPopup;
	private SimpleDateFormat dateFormat, dateTimeFormat;

	private GoodsAddHandler handler = new GoodsAddHandler(GoodsAddActivity.this);

	private List<ItemGroup> specGroups = new ArrayList<ItemGroup>();
	private List<Goods> goodsSpecs = new ArrayList<Goods>();
	private Hashtable<String, Goods> optionMap = new Hashtable<String, Goods>();
	private Hashtable<String, String> specNameMap = new Hashtable<String, String>();
	private List<Goods> allSpecPrices = new ArrayList<Goods>();
	
	/**
	 * 商品是否已经保存
	 */
	private static boolean goodsSaved = false;

	public void hideLayout() {
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.catslist_hide_st);
		animation.setAnimationListener(new Animation.AnimationListener() {
			// 当动画结束后
			@Override
			public void onAnimationEnd(Animation animation) {
				// The panel is set GONE only when the animation ends, so it stays visible while it
				// slides out.
				categoryListPanel.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {
				// The mask goes as soon as the animation starts, not after it.
				categoryMask.setVisibility(View.GONE);
			}

		});
		categoryListPanel.startAnimation(animation);
	}

	/**
	 * Handler：弱引用
	 */
	static class GoodsAddHandler extends Handler {
		/**
		 * The static class holds a weak reference so queued messages do not keep a finished
		 * activity in memory. get() returns null once it has been collected.
		 */
		WeakReference<GoodsAddActivity> activityRef;
		GoodsAddHandler(GoodsAddActivity activity) {
			activityRef = new WeakReference<GoodsAddActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			GoodsAddActivity activity = activityRef.get();

			HttpResult result;
			JSONObject json;			
			switch (msg.what) {
			
			case 1:// 普通商品编辑和上架\查看商品的商品详情\普通商品套餐的分类 完成之后
				result = (HttpResult) msg.getData().getSerializable("result");
				if (result.isSuccess()) {
					json = result.getJson();
					JSONObject jsobject = null;
					try {
						jsobject = json.getJSONObject("datas");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Only when not editing and the filter is not "all" is just the edit time
					// updated. Otherwise the server's goods_id and time become the id and the add,
					// edit and on-shelf times, and the store id is set.
					if (!activity.isEditing && (activity.filterTag == null
							|| !activity.filterTag.equalsIgnoreCase("all"))) {
						try {
							activity.goodsModel.goodsEditTime = Integer.valueOf(jsobject.getString("time"));
						} catch (NumberFormatException e1) {
							e1.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else{
						try {
							activity.goodsModel.goodsId = Integer.valueOf(jsobject.getString("goods_id"));
							activity.goodsModel.goodsAddTime = Integer.valueOf(jsobject.getString("time"));
							activity.goodsModel.goodsEditTime = Integer.valueOf(jsobject.getString("time"));
							activity.goodsModel.onshelfTime = Integer.valueOf(jsobject.getString("time"));
							activity.goodsModel.storeId = AppSettings.Holder.getInstance().getStoreId();
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (JSONException e) {							
							e.printStackTrace();
						}
					}						
					// The figure, image and price-spec lists are turned into JSON text here, so
					// the local copy saved next carries their current values.
					activity.goodsModel.goodsFigure = activity.goodsModel.getFiguresJson().toString(); // 设置图片
					activity.goodsModel.goodsImage = activity.goodsModel.getImagesJson().toString(); // 设置图片
					activity.goodsModel.goodsSpecJson = activity.goodsModel.getPriceSpecsJson().toString();// 设置商品规格
					GoodsDao.getInstance().saveGoods(activity.goodsModel);
					
					// 同步商品
					XunXinBizApplication.postSyncCommand(11);
					// Only goods with a state above 0 send the sales-data broadcast.
					if (activity.goodsModel.state > 0) {
						Intent intent = new Intent();
						intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownSalesData");
						activity.context.sendBroadcast(intent);
					}
					// A pending stock delete fetches the saved goods again through message 5
					// instead of finishing. The break keeps the activity open, so case 5 can open
					// the opening-stock screen.
					if (activity.stockDeleteRequested) {
                        GoodsApi api = new GoodsApi(activity.context,
                                activity.handler, 5);
                        api.requestGoodsDetail(activity.goodsModel.goodsId);
                        break;
                    }
					
					activity.loadingView.setVisibility(View.GONE);
					// Set before finish so the image refresh after the switch is skipped. The
					// field is static, so every instance of this screen shares it.
					goodsSaved = true;
					activity.finish();
					try {
						XunXinBizApplication.sendBroadcastBean(
						        String.valueOf(AppSettings.Holder.getInstance().getStoreId()), BroadcastBean.RoleType.all,
                                106,
                                "商品");
		                XunXinBizApplication.sendToAllConversations(11);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					activity.loadingView.setVisibility(View.GONE);
					// A duration of 0 is Toast.LENGTH_SHORT.
					Toast.makeText(activity.context, result.message, 0).show();
					// 保存失败时-在库存删除时弹出
					if (activity.stockDeleteRequested) {
						// A failed save also falls back to the opening-stock screen. The same
						// single-or-multi spec rule as in case 5 picks which one.
						activity.stockDeleteRequested = false;
						activity.isSubmitPending = true;
						if (activity.goodsSpecs.size()==1) {
							GoodsQiChuActivity.start(activity.context, activity.optionMap.values().iterator().next(),activity.goodsModel.shelfLifeCtrl);
						}else{
							GoodsQiChuDGGActivity.start(activity.context, activity.optionMap,activity.goodsModel.shelfLifeCtrl);
						}						
					}
				}
				break;
			case 2:
			case 3:
				result = (HttpResult) msg.getData().getSerializable("result");
				if (result.isSuccess()) {
					json = result.getJson();
					try {
						if (!json.isNull("datas")) {
							// Only the first element of datas is used.
							JSONObject jsobj = json.getJSONArray("datas").getJSONObject(0);
							String lostInfo = "";
							if (!jsobj.isNull("name")) {
								// The fetched name is used only when the field is empty, so typed
								// text is kept.
								if (TextUtils.isEmpty(activity.nameEdit2.getText().toString())) {
									activity.nameEdit2.setText(jsobj.getString("name"));
								}
							} else {
								lostInfo = lostInfo + "名称";
							}
							if (!jsobj.isNull("price")) {
								activity.descEdit.setText(Double.toString(jsobj.getDouble("price")));
							} else {
								// Missing fields are joined with "、". For example, missing name
								// and image gives "名称、图片".
								lostInfo = TextUtils.isEmpty(lostInfo) ? lostInfo + "价格" : lostInfo + "、价格";
							}
							if (!jsobj.isNull("img")) {
								List<String> imgs = new ArrayList<String>();
								imgs.add(jsobj.getString("img"));
								// The looked-up image is appended to the current images, not put
								// in their place.
								activity.goodsModel.goodsImageUrls.addAll(imgs);
								if (activity.goodsModel.goodsImageUrls.size() > 0) {
									activity.imageAdapter.setPhotos(activity.goodsModel.goodsImageUrls);
									adjustGridHeight(activity.imageGrid);
									activity.imageAdapter.notifyDataSetChanged();
								}
							} else {
								lostInfo = TextUtils.isEmpty(lostInfo) ? lostInfo + "图片" : lostInfo + "、图片";
							}
							if (!TextUtils.isEmpty(lostInfo)) {
								Toast.makeText(activity, "找不到商品"+lostInfo, Toast.LENGTH_SHORT).show();
							}
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(activity.context, "找不到任何商品信息，网络连接或服务器出错!", 0).show();
				}
				activity.loadingView.setVisibility(View.GONE);
				break;
			case 4: // 商品上架
				result = (HttpResult) msg.getData().getSerializable("result");
				if (result.isSuccess()) {
					// Shelving saves goodsCopy, not goodsModel.
					GoodsDao.getInstance().saveGoods(activity.goodsCopy);// 保存
					ClassRefreshBroadcaster.getInstance().sendRefreshGoods();
					Intent intent = new Intent();
					intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshDownShelf");
					activity.context.sendBroadcast(intent);
					activity.loadingView.setVisibility(View.GONE);
					Toast.makeText(activity.context, "商品上架成功", 0).show();
					goodsSaved = true;
					activity.finish();
					try {
			            XunXinBizApplication.sendBroadcastBean(
                                String.valueOf(AppSettings.Holder.getInstance().getStoreId()), BroadcastBean.RoleType.all,
                                106,
                                "商品");
			            XunXinBizApplication.sendToAllConversations(11);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					activity.loadingView.setVisibility(View.GONE);
					Toast.makeText(activity.context, "商品上架失败，网络连接或服务器出错!", 0).show();
				}
				break;
			case 5:// 根据商品id拉取商品详情
				// Loading is hidden before the result is checked, so it is gone on both paths.
				activity.loadingView.setVisibility(View.GONE);
				result = (HttpResult) msg.getData().getSerializable("result");
				if (result.isSuccess()) {
					json = result.getJson();
					try {
						JSONObject jsobject = json.getJSONObject("datas");
						Goods2 goodsTemp = new Goods2(jsobject);
						activity.goodsModel.keywords = goodsTemp.keywords;
						// An empty fetched name keeps the current one. If that is also empty, the
						// description becomes the name.
						if (!TextUtils.isEmpty(goodsTemp.goodsName)) {
							activity.goodsModel.goodsName = goodsTemp.goodsName;
						}
						activity.goodsModel.goodsDesc = goodsTemp.goodsDesc;
						if (TextUtils.isEmpty(activity.goodsModel.goodsName)) {
							activity.goodsModel.goodsName=activity.goodsModel.goodsDesc;
						}
						activity.goodsModel.wxShareFigure = goodsTemp.wxShareFigure;
						activity.goodsModel.wxShareText = goodsTemp.wxShareText;
						activity.goodsModel.goodsVideo = goodsTemp.goodsVideo;
						activity.goodsModel.goodsVideoCover = goodsTemp.goodsVideoCover;
						activity.goodsModel.baseUnitName = goodsTemp.baseUnitName;
						activity.goodsModel.isMoreUnit = goodsTemp.isMoreUnit;
						activity.goodsModel.auxiliaryUnits = goodsTemp.auxiliaryUnits;
						// Cleared so it cannot hold data derived from the previous auxiliaryUnits.
						activity.goodsModel.auxiliaryUnitCache = null;
						activity.goodsModel.purchaseSaleCtrl = goodsTemp.purchaseSaleCtrl;
						activity.goodsModel.purchaseSaleType = goodsTemp.purchaseSaleType;
						activity.goodsModel.supplierList = goodsTemp.supplierList; 
						activity.goodsModel.supplierId = goodsTemp.supplierId;
						activity.goodsModel.hzSaleCtrl = goodsTemp.hzSaleCtrl;
						activity.goodsModel.depotId = goodsTemp.depotId;
						activity.goodsModel.isSpecial = goodsTemp.isSpecial;
						activity.goodsModel.isChains = goodsTemp.isChains;
						activity.goodsModel.isAbroad = goodsTemp.isAbroad;
						activity.goodsModel.isHot = goodsTemp.isHot;
						activity.goodsModel.goodsTag = goodsTemp.goodsTag;
						activity.goodsModel.fromAddress = goodsTemp.fromAddress;
						activity.goodsModel.goodsUnit = goodsTemp.goodsUnit;
						activity.goodsModel.weightUnit = goodsTemp.weightUnit;
						activity.goodsModel.goodsWeight = goodsTemp.goodsWeight;
						activity.goodsModel.noSendPrice = goodsTemp.noSendPrice;
						activity.goodsModel.freightType = goodsTemp.freightType;
						activity.goodsModel.freightTplId = goodsTemp.freightTplId;
						activity.goodsModel.cityNoSendPrice = goodsTemp.cityNoSendPrice;
						activity.goodsModel.cityFreightType = goodsTemp.cityFreightType;
						activity.goodsModel.cityFreightTplId = goodsTemp.cityFreightTplId;
						activity.goodsModel.saleTaxRate = goodsTemp.saleTaxRate;
						activity.goodsModel.purchaseTaxRate = goodsTemp.purchaseTaxRate;
						activity.goodsModel.shelfLifeCtrl = goodsTemp.shelfLifeCtrl;
						activity.goodsModel.shelfLifeDays = goodsTemp.shelfLifeDays;
						activity.goodsModel.shelfLifeWarningDays = goodsTemp.shelfLifeWarningDays;
						activity.goodsModel.isBooking = goodsTemp.isBooking;
						activity.goodsModel.bookingDeliveryTime = goodsTemp.bookingDeliveryTime;
						activity.goodsModel.onlineSaleCtrl = goodsTemp.onlineSaleCtrl;
						activity.goodsModel.pickupSaleCtrl = goodsTemp.pickupSaleCtrl;
						activity.goodsModel.isBuyAuth = goodsTemp.isBuyAuth;
						activity.goodsModel.groupIds = goodsTemp.groupIds;
						activity.goodsModel.allowCoupon = goodsTemp.allowCoupon;
						activity.goodsModel.creditsLimit = goodsTemp.creditsLimit;
						activity.goodsModel.creditSwitch = goodsTemp.creditSwitch;
						activity.goodsModel.discountCtrl = goodsTemp.discountCtrl;
						activity.goodsModel.sendCreditCtrl = goodsTemp.sendCreditCtrl;
						activity.goodsModel.defaultUnitId = goodsTemp.defaultUnitId;
						activity.goodsModel.baseUnitIsShow = goodsTemp.baseUnitIsShow;
						// The form is filled before the spec collections are cleared and rebuilt.
						// Without specOpen 1 and a non-null new_spec, all four stay empty.
						activity.fillFormFromGoods();
						activity.specGroups.clear();
						activity.goodsSpecs.clear();
						activity.optionMap.clear();
	                    activity.allSpecPrices.clear();
						if (goodsTemp.specOpen == 1 && !jsobject.isNull("new_spec")) {
							JSONObject newSpecJson = jsobject.getJSONObject("new_spec");
							if (!newSpecJson.isNull("spec")) {
								JSONArray jsarray = newSpecJson.getJSONArray("spec");
								for (int i = 0; i < jsarray.length(); i++) {
									ItemGroup itemGroup = new ItemGroup(jsarray.getJSONObject(i));
									activity.specGroups.add(itemGroup);
								}
							}
							if (!newSpecJson.isNull("goods_options")) {
								JSONArray jsarray = newSpecJson.getJSONArray("goods_options");
								for (int i = 0; i < jsarray.length(); i++) {
									Goods option = new Goods(jsarray.getJSONObject(i));
									// Options are keyed by their specs string. A repeated key
									// replaces the earlier map entry while goodsSpecs keeps both,
									// so the map can be smaller than the list.
									activity.optionMap.put(option.specs, option);
									activity.goodsSpecs.add(option);
								}
							}
		                    // allSpecPrices starts as a copy of the options list, in the same
		                    // order.
		                    activity.allSpecPrices.addAll(activity.goodsSpecs); 
							activity.refreshSpecView();
						}
						
					} catch (Exception e) {
						Toast.makeText(activity.context, "商品数据异常：" + e.toString(), 0).show();
						e.printStackTrace();
					}
                    // 删除库存提交-弹出期初页面设置库存
                    if (activity.stockDeleteRequested) {
                        // This runs even when parsing above threw, so the opening-stock screen
                        // opens with whatever spec data remains. The flag is cleared first so a
                        // later result does not open it again.
                        activity.stockDeleteRequested = false;
                        activity.isSubmitPending = true;
                        // One option opens the single-spec screen with the only map value. Any
                        // other count, including zero, opens the multi-spec screen with the whole
                        // map.
                        if (activity.goodsSpecs.size()==1) {
                            GoodsQiChuActivity.start(activity.context, activity.optionMap.values().iterator().next(),activity.goodsModel.shelfLifeCtrl);
                        }else{
                            GoodsQiChuDGGActivity.start(activity.context, activity.optionMap,activity.goodsModel.shelfLifeCtrl);
                        }
                        
                    }
				} else {
					activity.loadingView.setVisibility(View.GONE);
					Toast.makeText(activity.context, result.message, 0).show();
					activity.finish();
				}

				break;
			case 6: // 设置详情图
				// The bitmap comes from the "msg" key of the message data.
				Bitmap bitmapDret = (Bitmap) msg.getData().getParcelable("msg");
				activity.detailImage.setImageBitmap(bitmapDret);
				activity.detailDeleteLayout.setVisibility(View.VISIBLE);
				break;
			case 7:// 删除商品提交
				result = (HttpResult) msg.getData().getSerializable("result");
				if (result.isSuccess()) {
					GoodsDao.getInstance().deleteGoodsById(String.valueOf(activity.goodsModel.goodsId)); // 删除
					ClassRefreshBroadcaster.getInstance().sendRefreshGoods();
					try {
    		            XunXinBizApplication.sendBroadcastBean(
                                String.valueOf(AppSettings.Holder.getInstance().getStoreId()), BroadcastBean.RoleType.all,
                                106,
                                "商品");
    		            XunXinBizApplication.sendToAllConversations(11);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
		        // This finishes whether or not the delete succeeded. The local row removal and the
		        // notices only follow success.
		        activity.finish();
				break;
				
			default:
				break;
			}
			// 商品未保存时刷新图片列表
			if (!goodsSaved) {
                // This runs after every message, including ones that just finished the activity,
                // unless a save or shelf result has set goodsSaved.
                if (activity.goodsModel.goodsImageUrls.size() > 0) {
                    activity.imageAdapter.setPhotos(activity.goodsModel.goodsImageUrls);
                    adjustGridHeight(activity.imageGrid);
                    activity.imageAdapter.notifyDataSetChanged();
                }
            }
		}
	}


}
