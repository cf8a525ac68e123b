/*
 * Sends goods, unit, supplier, promotion and sync requests to the server, and stores some of the
 * replies in the local goods database. Each public method builds an ApiRequest with form
 * parameters, or an ApiRequest2 with a JSON body, and names this object as the callback, so every
 * reply comes back through onResult. onResult chooses a branch by the request's action string,
 * writes synced items through GoodsDao, records sync versions through VersionDao, and sends
 * broadcasts so that screens refresh or show a failure. The two paged syncs, goods and exposure,
 * chain themselves: each saved page that has more data behind it starts the request for the next
 * page, using the version just stored. Every path except one early return in the exposure branch
 * ends in the inherited sendResult.
 */
package app.net;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.broadcast.ClassRefreshBroadcaster;
import app.broadcast.StorePrefs;
import app.db.dao.GoodsDao;
import app.db.dao.VersionDao;
import app.model2.Goods2;
import app.model2.GoodsActivity;
import app.model2.GoodsSpec2;
import app.net.result.HttpResult;
import app.net.result.ResultCallback;
import app.net.result.ResultDispatcher;

/**
 * Each request passes this instance as its callback, so the object that starts a request is also
 * the one whose onResult receives the reply.
 */
public class GoodsApi extends ResultDispatcher implements ResultCallback {

	/**
	 * ResultDispatcher keeps the context, handler and what code; the context field used below for
	 * broadcasts is the one inherited from it.
	 */
	public GoodsApi(Context context, Handler resultHandler, int what) {
		super(context, resultHandler, what);
	}

	/**
	 * Stores a server sync version under a key: "goods" for the class sync and "goodsexp" for the
	 * exposure sync. Later requests read it back through findVersion.
	 */
	private void saveCache(String keyName, String version) {
		VersionDao.getInstance().saveVersion(keyName, version);
	}

	/**
	 * Writes the "citems" array of a modify reply to the local table by calling replaceGoods and
	 * then updateGoods on the same list, and returns false as soon as either DAO call returns
	 * false. A missing or null "citems" counts as success with nothing written. A JSON error while
	 * reading the array is printed and returned as false instead of being thrown.
	 */
	private boolean saveCItems(JSONObject datasJson)
			throws JSONException {
		List<Goods2> citems = new ArrayList<Goods2>();
		try {
			if (!datasJson.isNull("citems")) {
				JSONArray newItemsArray = datasJson.getJSONArray("citems");
				JSONObject itemJson;
				for (int i = 0; i < newItemsArray.length(); i++) {
					itemJson = newItemsArray.getJSONObject(i);
					citems.add(new Goods2(itemJson));
				}
				if (!GoodsDao.getInstance().replaceGoods(citems)) {
					return false;
				}
				if (!GoodsDao.getInstance().updateGoods(citems)) {
					return false;
				}
			}
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Applies one page of a sync reply. Deletions listed in "ditems" come first, and only each
	 * entry's "goods_id" is read. Then "citems" is written through replaceGoods. A false from
	 * either DAO call returns false at once, so a failed delete leaves that page's new items
	 * unwritten. The goods refresh broadcast is sent only when hasmore is false, so a paged sync
	 * refreshes screens once, after its last page. When both arrays are absent the method still
	 * returns true, and it still broadcasts if hasmore is false.
	 */
	private boolean saveDItemsAndCItems(JSONObject datasJson, boolean hasmore) {
		List<String> ditems = new ArrayList<String>();
		List<Goods2> citems = new ArrayList<Goods2>();
		JSONObject itemJson;
		try {
			// 先删除
			if (!datasJson.isNull("ditems")) {
				JSONArray delArray = datasJson.getJSONArray("ditems");
				for (int i = 0; i < delArray.length(); i++) {
					itemJson = delArray.getJSONObject(i);
					ditems.add(itemJson.getString("goods_id"));
				}
				// The DAO receives a fresh copy of the id list, not the list built here.
				if (!GoodsDao.getInstance().deleteGoods(new ArrayList<String>(ditems))) {
					return false;
				}
			}
			if (!datasJson.isNull("citems")) {
				JSONArray newItemsArray = datasJson.getJSONArray("citems");
				for (int i = 0; i < newItemsArray.length(); i++) {
					itemJson = newItemsArray.getJSONObject(i);
					citems.add(new Goods2(itemJson));
				}
				if (!GoodsDao.getInstance().replaceGoods(citems)) {
					return false;
				}
			}
			if (!hasmore) {
				ClassRefreshBroadcaster.getInstance().sendRefreshGoods();
			}
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Saves an exposure sync page. Unlike the other two savers, it only calls updateGoods on the
	 * parsed items, with no replace and no deletions. The refresh-now broadcast goes out only when
	 * "citems" is present and hasmore is false. An absent "citems" returns true, which onResult
	 * treats as a saved page.
	 */
	private boolean saveCItemsAndBroadcast(JSONObject datasJson, boolean hasmore) {
		List<Goods2> citems = new ArrayList<Goods2>();
		JSONObject itemJson;
		try {
			if (!datasJson.isNull("citems")) {
				JSONArray newItemsArray = datasJson.getJSONArray("citems");
				for (int i = 0; i < newItemsArray.length(); i++) {
					itemJson = newItemsArray.getJSONObject(i);
					citems.add(new Goods2(itemJson));
				}
				if (!GoodsDao.getInstance().updateGoods(citems))
					return false;
				if (!hasmore) {
					Intent intent = new Intent();
					intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshNowGoods");
					context.sendBroadcast(intent);
				}
			}
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	// 获取运费模板
	public void requestFreightTemplates() {
		// Uses the same getSelectData action as requestDepotLocations and differs only in the type
		// parameter. onResult receives only the action and a null extra, so it cannot tell the two
		// replies apart; it has no branch for either and passes them straight to sendResult.
		try {
			ApiRequest request = new ApiRequest(
					"act=Common&op=getSelectData", this, null);
			request.addParam("type", "freight_tpl");
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 查询货品
	public void requestGoodsDetail(long id) {
		// The goods id is sent as a decimal string. The four is_get_* flags are all set to "1",
		// covering unit, goods options, initial stock and supplier. onResult passes the reply
		// through unchanged.
		try {
			ApiRequest request = new ApiRequest("act=Goods&op=getData",
					this, null);
			request.addParam("goods_id", "" + id);
			request.addParam("is_get_unit", "1");
			request.addParam("is_get_goods_options", "1");
			request.addParam("is_get_init_stock", "1");
			request.addParam("is_get_supplier", "1");
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 修改货品曝光数据
	public void changeExposure(long goodsId, int isHot, long browseVol,
			long salesVol) {
		// All four values are sent as decimal strings; for example, isHot 1 and browseVol 250
		// become "1" and "250". onResult has no branch for this action.
		try {
			ApiRequest request = new ApiRequest(
					"act=goods&op=changeexp", this, null);
			request.addParam("goods_id", String.valueOf(goodsId));
			request.addParam("is_hot", String.valueOf(isHot));
			request.addParam("browse_vol", String.valueOf(browseVol));
			request.addParam("sales_vol", String.valueOf(salesVol));
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 修改货品
	public void modifyGoods(Goods2 goods) {
		// Sends the whole goods record as a JSON body through ApiRequest2. The key set matches
		// addGoods except for goods_id, which only this method includes. On a successful reply,
		// onResult writes "datas" to the local table through saveCItems, and a failed local save
		// turns the result into code -1.
		try {
			JSONObject bodyJson = new JSONObject();
			bodyJson.put("goods_id", goods.goodsId);
			bodyJson.put("gc_id", goods.categoryId);
			bodyJson.put("goods_price", goods.goodsPrice);
			bodyJson.put("onshelf_time", goods.onshelfTime);
			bodyJson.put("sort", goods.sort);
			bodyJson.put("top", goods.top);
			bodyJson.put("goods_barcode", goods.goodsBarcode);
			bodyJson.put("goods_audio", goods.goodsAudio);
			bodyJson.put("goods_desc", goods.goodsDesc);
			bodyJson.put("goods_figure", goods.getFiguresJson());
			bodyJson.put("goods_image", goods.getImagesJson());
			bodyJson.put("goods_link", goods.goodsLink);
			bodyJson.put("goods_name", goods.goodsName);
			bodyJson.put("keywords", goods.keywords);
			bodyJson.put("goods_qrcode", goods.goodsQrcode);
			bodyJson.put("goods_serve", goods.goodsServe);
			bodyJson.put("goods_storage", goods.goodsStorage);
			bodyJson.put("goods_spec", goods.getPriceSpecsJson());
			bodyJson.put("goods_pv", goods.goodsPv);
			bodyJson.put("sales_base", goods.salesBase);
			bodyJson.put("goods_number", goods.goodsNumber);
			bodyJson.put("spec_open", goods.specOpen);

			bodyJson.put("qianggou_type", goods.qianggouType);
			bodyJson.put("qianggou_start_time", goods.qianggouStartTime);
			bodyJson.put("qianggou_end_time", goods.qianggouEndTime);
			bodyJson.put("start_dw", goods.startDw);
			bodyJson.put("end_dw", goods.endDw);

			// new_spec is added only when specOpen is exactly 1; any other value leaves the key
			// out instead of sending null.
			if (goods.specOpen == 1) {
				bodyJson.put("new_spec", goods.toFullJson());
			}

			bodyJson.put("goods_video_cover", goods.goodsVideoCover);
			bodyJson.put("goods_video", goods.goodsVideo);
			bodyJson.put("wx_share_figure", goods.getShareFiguresJson());
			bodyJson.put("wx_share_text", goods.wxShareText);
			bodyJson.put("base_unit_name", goods.baseUnitName);
			bodyJson.put("is_more_unit", goods.isMoreUnit);
			bodyJson.put("auxiliary_units", goods.toSpecJson());
			bodyJson.put("is_hot", goods.isHot);
			bodyJson.put("is_special", goods.isSpecial);
			bodyJson.put("is_chains", goods.isChains);
			bodyJson.put("is_abroad", goods.isAbroad);
			bodyJson.put("from_address", goods.fromAddress);
			bodyJson.put("goods_unit", goods.goodsUnit);
			bodyJson.put("weight_unit", goods.weightUnit);
			bodyJson.put("goods_weight", goods.goodsWeight);
			bodyJson.put("no_send_price", goods.noSendPrice);
			bodyJson.put("freight_type", goods.freightType);
			bodyJson.put("freight_tpl_id", goods.freightTplId);
			bodyJson.put("city_no_send_price", goods.cityNoSendPrice);
			bodyJson.put("city_freight_type", goods.cityFreightType);
			bodyJson.put("city_freight_tpl_id", goods.cityFreightTplId);
			bodyJson.put("sale_tax_rate", goods.saleTaxRate);
			bodyJson.put("purchase_tax_rate", goods.purchaseTaxRate);
			bodyJson.put("shelf_life_ctrl", goods.shelfLifeCtrl);
			bodyJson.put("shelf_life_days", goods.shelfLifeDays);
			bodyJson.put("shelf_life_warning_days",
					goods.shelfLifeWarningDays);

			bodyJson.put("goods_state", goods.goodsState);
			bodyJson.put("is_booking", goods.isBooking);
			bodyJson.put("booking_delivery_time",
					goods.bookingDeliveryTime);
			bodyJson.put("online_sale_ctrl", goods.onlineSaleCtrl);
			bodyJson.put("pickup_sale_ctrl", goods.pickupSaleCtrl);
			bodyJson.put("allow_coupon", goods.allowCoupon);
			bodyJson.put("credits_limit", goods.creditsLimit);
			bodyJson.put("credit_switch", goods.creditSwitch);
			bodyJson.put("discount_ctrl", goods.discountCtrl);
			bodyJson.put("send_credit_ctrl", goods.sendCreditCtrl);
			bodyJson.put("purchase_sale_ctrl", goods.purchaseSaleCtrl);

			bodyJson.put("purchase_sale_type", goods.purchaseSaleType);

			bodyJson.put("default_unit_id", goods.defaultUnitId);//默认计量单位
			bodyJson.put("base_unit_is_show",goods.baseUnitIsShow);//基本单位是否显示
			// Supplier data is sent only when purchaseSaleCtrl is 1. purchaseSaleType 1 sends a
			// single supplier_id. Any other type sends supplier_list, and that key is left out
			// entirely when the list is empty. supplierList is read in that case, so it must be
			// non-null. Each list entry carries only the supplier id and its default flag.
			if(goods.purchaseSaleCtrl == 1) {
				if(goods.purchaseSaleType == 1){
					bodyJson.put("supplier_id", goods.supplierId);
				}else{
					if(goods.supplierList.size() > 0){
						JSONArray supplierArray = new JSONArray();
						JSONObject supplierJson;
						for(int i=0;i<goods.supplierList.size();i++) {
							supplierJson = new JSONObject();
							supplierJson.put("supplier_id",goods.supplierList.get(i).supplierId);
							supplierJson.put("is_default", goods.supplierList.get(i).isDefault);
							supplierArray.put(supplierJson);
						}
						bodyJson.put("supplier_list", supplierArray);//设置【供应商列表】数据
					}
				}
			}
			bodyJson.put("hz_sale_ctrl", goods.hzSaleCtrl);
			bodyJson.put("depot_id", goods.depotId);//货品仓库
			// The reply comes back to onResult under this same action string, which its modify
			// branch matches.
			ApiRequest2 request = new ApiRequest2(
					"act=Goods&op=modify", this, null, bodyJson);
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 检查货品库存
	public void checkStorage(String goodsId) {
		// The id is sent exactly as given; onResult has no branch for this action.
		try {
			ApiRequest request = new ApiRequest(
					"act=goods&op=chack_storage", this, null);
			request.addParam("goods_id", goodsId);
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs for every request this class starts. A non-success result skips all save branches and
	 * reaches only the -1 check. Any branch may replace result with a new HttpResult(-1, message)
	 * to report a local failure even when the server call succeeded. The Bundle passed on is
	 * always empty. JSON and other exceptions are printed and swallowed, so sendResult still runs
	 * with whatever result held at that point.
	 */
	@Override
	public void onResult(String action, Object extra, HttpResult result) {
		Bundle data = new Bundle();
		try {
			if (result.isSuccess()) {
				JSONObject datasJson = result.getJson();
				// There are three cases, decided by the reply's version and hasmore. With no
				// version and hasmore false, nothing is left to sync, so screens refresh. With no
				// version and hasmore true, the reply is reported as a paging error. In every
				// other case the page is saved. A reply with neither version nor hasmore falls
				// into the last case: getString("version") throws there, and the exception handler
				// leaves the original result in place.
				if ("act=goods_class&op=syncgoods" == action) {
					if (datasJson.isNull("version")
							&& (!datasJson.isNull("hasmore") && !datasJson
									.getBoolean("hasmore"))) {
						ClassRefreshBroadcaster.getInstance().sendRefreshGoods();
					} else if (datasJson.isNull("version")
							&& !datasJson.isNull("hasmore")
							&& datasJson.getBoolean("hasmore")) {
						result = new HttpResult(-1, "分页同步时出错");
						Intent intent = new Intent();
						intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshGoodsFail");
						context.sendBroadcast(intent);
					} else {
						// Example: version "120" with hasmore true saves the page, stores "120"
						// under "goods", and then requests the next page with "120". With hasmore
						// false the chain stops, and saveDItemsAndCItems has already sent the
						// refresh broadcast.
						String version = datasJson.getString("version");
						JSONObject datas = datasJson.getJSONObject("datas");
						boolean hasmore = datasJson
								.getBoolean("hasmore");
						if (saveDItemsAndCItems(datas, hasmore)) {
							saveCache("goods", version);
							if (hasmore) {
								syncGoodsClass(version); // 继续同步下一页
							}
						} else {
							Intent intent = new Intent();
							intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshGoodsFail");
							context.sendBroadcast(intent);
							result = new HttpResult(-1, "同步后插入本地数据库失败");
						}
					}
				} else if ("act=goods&op=sync_agent_goods" == action) {
					// Agent goods replies are always treated as a final page, so a successful save
					// also sends the goods refresh broadcast.
					datasJson = datasJson.getJSONObject("datas");
					if (!saveDItemsAndCItems(datasJson, false)) {
						result = new HttpResult(-1, "同步后插入本地数据库失败");
					}
				} else if ("act=Goods&op=closePromotion" == action) {
					// After a promotion closes, the local copy is refreshed by restarting the
					// goods sync from the stored "goods" version. The chained pages then arrive
					// through the syncgoods branch above.
					syncGoodsClass(VersionDao.getInstance().findVersion("goods"));

				} else if ("act=Goods&op=modify" == action) {
					JSONObject datas = datasJson.getJSONObject("datas");
					if (!saveCItems(datas)) {
						result = new HttpResult(-1,
								"HTTP_METHOD_GOODS_CHANGE");
					}
				} else if ("act=goods&op=syncexp" == action) {
					// In the exposure sync, a reply without a version uses "0". The items are
					// saved before the version check below, so a page whose version is not newer
					// has already been written by the time that check runs.
					String version = "0";
					if (!datasJson.isNull("version")) {
						version = datasJson.getString("version");
					}
					JSONObject datas = datasJson.getJSONObject("datas");
					boolean hasmore = datasJson.getBoolean("hasmore");
					if (saveCItemsAndBroadcast(datas, hasmore)) {
						try {
							String curVersion = VersionDao.getInstance()
									.findVersion("goodsexp");
							// When a stored version exists and the reply's version is not greater,
							// the method returns here: no version is saved, no next page is
							// requested and sendResult is not called. For example, stored "300"
							// and reply "300" end the chain. A non-numeric version on either side
							// throws NumberFormatException, which the empty catch ignores, and
							// processing continues as if no version were stored.
							if (!TextUtils.isEmpty(curVersion)) {
								long storedVersion = Long.parseLong(curVersion);
								long replyVersion = Long.parseLong(version);
								if (replyVersion <= storedVersion) {
									return;
								}
							}
						} catch (Exception e) {

						}
						saveCache("goodsexp", version);
						if (hasmore) {
							// Pauses the thread running onResult for four seconds, then asks for
							// the next page with the version just saved.
							SystemClock.sleep(4000);
							syncExposure(version);
						}
					} else {
						result = new HttpResult(-1,
								"同步后插入本地数据库商品失败");
					}
				}
			}
			// Applies to any result with code -1, whether a branch above set it or it came that
			// way. For the goods class sync it sends the failure broadcast and then a second,
			// separate failure broadcast.
			if (result.code == -1) {
				if ("act=goods_class&op=syncgoods" == action) {
					Intent intent = new Intent();
					intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshGoodsFail");
					context.sendBroadcast(intent);
					Intent intentfailtwo = new Intent();
					intentfailtwo
							.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshGoodsfailtwo");
					context.sendBroadcast(intentfailtwo);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached on every path except the early return in the exposure branch, including after a
		// caught exception.
		sendResult(data, result);
	}

	// 添加单位
	public void addUnit(String name, String remark, String status) {
		// Name, remark and status are sent as form parameters exactly as given; onResult has no
		// branch for unit actions.
		try {
			ApiRequest request = new ApiRequest(
					"act=Units&op=add", this, null);
			request.addParam("name", name);
			request.addParam("remark", remark);
			request.addParam("status", status);
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 修改单位
	public void modifyUnit(String id, String name, String remark,
			String status) {
		// Takes the same parameters as addUnit, plus the id that selects which unit changes.
		try {
			ApiRequest request = new ApiRequest(
					"act=Units&op=modify", this, null);
			request.addParam("id", id);
			request.addParam("name", name);
			request.addParam("remark", remark);
			request.addParam("status", status);
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 批量修改货品
	public void batchEditGoods(List<Goods2> goodsList) {
		// Builds four JSON arrays in one pass and sends each as a string parameter, so an empty
		// array is sent as "[]". Any exception while building stops the whole batch before start()
		// is called. onResult passes the reply through unchanged.
		try {
			ApiRequest request = new ApiRequest(
					"act=goods&op=batcheditgoods", this, null);
			JSONArray goodsArray = new JSONArray();
			JSONArray editSalesArray = new JSONArray();
			JSONArray delSalesArray = new JSONArray();
			JSONArray addSalesArray = new JSONArray();
			JSONObject goodsJson;
			JSONObject salesJson;
			Goods2 goods;
			for (int i = 0; i < goodsList.size(); i++) {
				goods = goodsList.get(i);
				goodsJson = new JSONObject();
				salesJson = new JSONObject();
				// When the goods has price specs, the first spec must mirror the goods' own price,
				// storage and pv. If any of the three differ, that spec is overwritten in place
				// with the goods' values and the goods is sent with its updated spec JSON; if all
				// three match, the goods is left out of goodsbeans. For example, a goods price of
				// 10 with a first-spec price of 12 sets the spec to 10 and sends the item. Goods
				// without specs are always sent, without goods_spec.
				if (goods.getPriceSpecs().size() > 0) {
					if (goods.goodsPrice != ((GoodsSpec2) goods.getPriceSpecs().get(0)).price
							|| goods.goodsStorage != ((GoodsSpec2) goods.getPriceSpecs()
									.get(0)).storage
							|| goods.goodsPv != ((GoodsSpec2) goods.getPriceSpecs().get(0)).pv) {
						((GoodsSpec2) goods.getPriceSpecs().get(0)).price = goods.goodsPrice;
						((GoodsSpec2) goods.getPriceSpecs().get(0)).storage = goods.goodsStorage;
						((GoodsSpec2) goods.getPriceSpecs().get(0)).pv = goods.goodsPv;
						goodsJson.put("goods_id", goods.goodsId);
						goodsJson.put("goods_price", goods.goodsPrice);
						goodsJson.put("goods_storage", goods.goodsStorage);
						goodsJson.put("goods_pv", goods.goodsPv);
						goodsJson.put("goods_spec", goods.getPriceSpecsJson());
						goodsArray.put(goodsJson);
					}
				} else {
					goodsJson.put("goods_id", goods.goodsId);
					goodsJson.put("goods_price", goods.goodsPrice);
					goodsJson.put("goods_storage", goods.goodsStorage);
					goodsJson.put("goods_pv", goods.goodsPv);
					goodsArray.put(goodsJson);
				}
				// The promotion change depends on state and newPrice. State 1 with a price edits
				// the promotion by sales_id, state 1 with -1 deletes it, and state 4 with a price
				// adds one for the goods id. Any other combination, such as state 4 with -1, adds
				// nothing. promotion is read only when state is 1 or 4, so it must be non-null for
				// those states.
				if (goods.state == 1
						&& goods.promotion.newPrice != -1) {
					salesJson.put("sales_id", goods.promotion.salesId);
					salesJson.put("newprice", goods.promotion.newPrice);
					editSalesArray.put(salesJson);
				} else if (goods.state == 1
						&& goods.promotion.newPrice == -1) {
					salesJson.put("sales_id", goods.promotion.salesId);
					delSalesArray.put(salesJson);
				} else if (goods.state == 4
						&& goods.promotion.newPrice != -1) {
					salesJson.put("gid", goods.goodsId);
					salesJson.put("newprice", goods.promotion.newPrice);
					addSalesArray.put(salesJson);
				}
			}
			request.addParam("goodsbeans", goodsArray.toString());// 添加ＪSON格式
			request.addParam("editsalesbeans",
					editSalesArray.toString());
			request.addParam("delsalesbeans", delSalesArray.toString());
			request.addParam("addsalesbeans", addSalesArray.toString());
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 增加促销
	public void addActiveCases(List<Goods2> goodsList,
			int activeType) {
		// Builds one GoodsActivity per goods, each with channel and store ids read from
		// StorePrefs. The extra type-3 case comes first, carries the store name and has no goods
		// id. A null goodsList is allowed: type 3 then sends only the store case, and other types
		// send an empty array. For example, type 3 with two goods sends three cases.
		try {
			List<GoodsActivity> activeCases = new ArrayList<GoodsActivity>();
			GoodsActivity activeCase;
			// activeType 为 3 时多加一条门店数据
			if (activeType == 3) {
				activeCase = new GoodsActivity();
				activeCase.channelId = StorePrefs
						.getInstance().getChannelId();
				activeCase.storeId = StorePrefs.getInstance()
						.getStoreId();
				activeCase.activeType = activeType;
				activeCase.itemName = StorePrefs.getInstance()
						.getStoreName();
				activeCases.add(activeCase);
			}
			if (goodsList != null) {
				for (Goods2 goods : goodsList) {
					activeCase = new GoodsActivity();
					activeCase.channelId = StorePrefs
							.getInstance().getChannelId();
					activeCase.storeId = StorePrefs.getInstance()
							.getStoreId();
					activeCase.goodsId = goods.goodsId;
					activeCase.activeType = activeType;
					activeCase.itemName = goods.goodsName;
					// The snapshot is the goods' promotion JSON, built by a throwaway Goods2 from
					// the source goods and stored as a string.
					activeCase.goodsSnapshot = new Goods2()
							.toPromoJson(goods).toString();
					activeCases.add(activeCase);
				}
			}
			ApiRequest request = new ApiRequest(
					"act=active_case&op=create", this, null);
			request.addParam("content",
					new GoodsActivity()
							.toJsonArray(activeCases).toString());
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 从类目中删除商品
	public void removeClassGoods(List<String> goodsList,
			String classId) {
		try {
			// Ids arrive as strings but are sent as JSON integers; for example, "12" and "7"
			// become [12,7]. A non-numeric or out-of-int-range id throws NumberFormatException,
			// which the catch prints, so no request is sent.
			ApiRequest request = new ApiRequest(
					"act=goods&op=removeclasslist", this, null);
			JSONArray array = new JSONArray();
			for (int i = 0; i < goodsList.size(); i++) {
				array.put(Integer.valueOf(goodsList.get(i)).intValue());
			}
			request.addParam("remove_id_list", array.toString());
			request.addParam("gc_id", classId);
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 获取货品库位
	public void requestDepotLocations() {
		try {
			// Shares its action with requestFreightTemplates; the type parameter is the only
			// difference.
			ApiRequest request = new ApiRequest(
					"act=Common&op=getSelectData", this, null);
			request.addParam("type", "depot_location");
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 修改货品上下架状态
	public void changeGoodsState(Goods2 goods) {
		try {
			// Sends sort, top, the drop flag and the state together as one JSON string in
			// goodsbean. Inside that JSON, goods_id is a string, not a number.
			ApiRequest request = new ApiRequest(
					"act=goods&op=change_state", this, null);
			JSONObject json = new JSONObject();
			json.put("sort", goods.sort);
			json.put("top", goods.top);
			json.put("goodsdrop", goods.goodsDrop);
			json.put("goods_state", goods.goodsState);
			json.put("goods_id", String.valueOf(goods.goodsId));
			request.addParam("goodsbean", json.toString());
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 删除商品
	public void deleteGoods(String goodsId) {
		try {
			// onResult has no branch for this action, so this class does not touch the local table
			// here.
			ApiRequest request = new ApiRequest("act=goods&op=delete",
					this, null);
			request.addParam("goods_id", goodsId);
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 删除多个商品
	public void deleteGoodsList(List<String> goodsList) {
		try {
			// Converts the ids with the same string-to-integer step, and the same failure case, as
			// removeClassGoods.
			ApiRequest request = new ApiRequest(
					"act=goods&op=deletelist", this, null);
			JSONArray array = new JSONArray();
			for (int i = 0; i < goodsList.size(); i++) {
				array.put(Integer.valueOf(goodsList.get(i)).intValue());
			}
			request.addParam("goods_id_list", array.toString());// 添加ＪSON格式
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 获取indexdata
	public void requestAdminIndex() {
		try {
			ApiRequest request = new ApiRequest(
					"act=Store&op=getAdminIndexData", this, null);
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 关闭促销
	public void closePromotion(Goods2 goods) {
		try {
			// When the reply succeeds, onResult starts a fresh goods sync.
			ApiRequest request = new ApiRequest(
					"act=Goods&op=closePromotion", this, null);
			request.addParam("goods_id", "" + goods.goodsId);
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 同步代理商品（本地缺失的商品），回复在 onResult 中保存
	public void syncAgentGoods(String goodsId) {
		try {
			ApiRequest request = new ApiRequest(
					"act=goods&op=sync_agent_goods", this, null);
			request.addParam("goods_id", goodsId);
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Sends the goods' new place in the list (sort and top) after a drag. */
	public void updateGoodsSort(Goods2 goods) {
		try {
			ApiRequest request = new ApiRequest("act=goods&op=change_sort", this, null);
			request.addParam("goods_id", String.valueOf(goods.goodsId));
			request.addParam("sort", String.valueOf(goods.sort));
			request.addParam("top", String.valueOf(goods.top));
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts or continues the paged goods sync. While a reply's hasmore is true, onResult calls
	 * this again with each newly stored version.
	 */
	public void syncGoodsClass(String version) {
		try {
			ApiRequest request = new ApiRequest(
					"act=goods_class&op=syncgoods", this, null);
			request.addParam("version", version);
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 批量下架
	public void downGoodsList(List<String> goodsList) {
		try {
			// Converts the ids the same way as removeClassGoods, under the key down_id_list.
			ApiRequest request = new ApiRequest(
					"act=goods&op=downlist", this, null);
			JSONArray array = new JSONArray();
			for (int i = 0; i < goodsList.size(); i++) {
				array.put(Integer.valueOf(goodsList.get(i)).intValue());
			}
			request.addParam("down_id_list", array.toString());// 添加ＪSON格式
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void requestUnitQuery() {
		try {
			ApiRequest request = new ApiRequest(
					"act=Units&op=query", this, null);
			// is_no_page is sent as the string "1"; onResult passes the reply through unchanged.
			request.addParam("is_no_page", String.valueOf(1));
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 添加商品
	public void addGoods(Goods2 goods) {
		// Builds the same JSON body as modifyGoods but without goods_id, and posts it through
		// ApiRequest2. onResult has no branch for the add action, so the new goods is not written
		// locally here.
		try {
			JSONObject bodyJson = new JSONObject();
			bodyJson.put("gc_id", goods.categoryId);
			bodyJson.put("goods_price", goods.goodsPrice);
			bodyJson.put("onshelf_time", goods.onshelfTime);
			bodyJson.put("sort", goods.sort);
			bodyJson.put("top", goods.top);
			bodyJson.put("goods_barcode", goods.goodsBarcode);
			bodyJson.put("goods_audio", goods.goodsAudio);
			bodyJson.put("goods_desc", goods.goodsDesc);
			bodyJson.put("goods_figure", goods.getFiguresJson());
			bodyJson.put("goods_image", goods.getImagesJson());
			bodyJson.put("goods_link", goods.goodsLink);
			bodyJson.put("goods_name", goods.goodsName);
			bodyJson.put("keywords", goods.keywords);
			bodyJson.put("goods_qrcode", goods.goodsQrcode);
			bodyJson.put("goods_serve", goods.goodsServe);
			bodyJson.put("goods_storage", goods.goodsStorage);
			bodyJson.put("goods_spec", goods.getPriceSpecsJson());
			bodyJson.put("goods_pv", goods.goodsPv);
			bodyJson.put("sales_base", goods.salesBase);
			bodyJson.put("goods_number", goods.goodsNumber);
			bodyJson.put("spec_open", goods.specOpen);

			bodyJson.put("qianggou_type", goods.qianggouType);
			bodyJson.put("qianggou_start_time", goods.qianggouStartTime);
			bodyJson.put("qianggou_end_time", goods.qianggouEndTime);
			bodyJson.put("start_dw", goods.startDw);
			bodyJson.put("end_dw", goods.endDw);

			if (goods.specOpen == 1) {
				bodyJson.put("new_spec", goods.toFullJson());
			}

			bodyJson.put("goods_video_cover", goods.goodsVideoCover);
			bodyJson.put("goods_video", goods.goodsVideo);
			bodyJson.put("wx_share_figure", goods.getShareFiguresJson());
			bodyJson.put("wx_share_text", goods.wxShareText);
			bodyJson.put("base_unit_name", goods.baseUnitName);
			bodyJson.put("is_more_unit", goods.isMoreUnit);
			bodyJson.put("auxiliary_units", goods.toSpecJson());
			bodyJson.put("is_hot", goods.isHot);
			bodyJson.put("is_special", goods.isSpecial);
			bodyJson.put("is_chains", goods.isChains);
			bodyJson.put("is_abroad", goods.isAbroad);
			bodyJson.put("from_address", goods.fromAddress);
			bodyJson.put("goods_unit", goods.goodsUnit);
			bodyJson.put("weight_unit", goods.weightUnit);
			bodyJson.put("goods_weight", goods.goodsWeight);
			bodyJson.put("no_send_price", goods.noSendPrice);
			bodyJson.put("freight_type", goods.freightType);
			bodyJson.put("freight_tpl_id", goods.freightTplId);
			bodyJson.put("city_no_send_price", goods.cityNoSendPrice);
			bodyJson.put("city_freight_type", goods.cityFreightType);
			bodyJson.put("city_freight_tpl_id", goods.cityFreightTplId);
			bodyJson.put("sale_tax_rate", goods.saleTaxRate);
			bodyJson.put("purchase_tax_rate", goods.purchaseTaxRate);
			bodyJson.put("shelf_life_ctrl", goods.shelfLifeCtrl);
			bodyJson.put("shelf_life_days", goods.shelfLifeDays);
			bodyJson.put("shelf_life_warning_days",
					goods.shelfLifeWarningDays);

			bodyJson.put("goods_state", goods.goodsState);
			bodyJson.put("is_booking", goods.isBooking);
			bodyJson.put("booking_delivery_time",
					goods.bookingDeliveryTime);
			bodyJson.put("online_sale_ctrl", goods.onlineSaleCtrl);
			bodyJson.put("pickup_sale_ctrl", goods.pickupSaleCtrl);
			bodyJson.put("allow_coupon", goods.allowCoupon);
			bodyJson.put("credits_limit", goods.creditsLimit);
			bodyJson.put("credit_switch", goods.creditSwitch);
			bodyJson.put("discount_ctrl", goods.discountCtrl);
			bodyJson.put("send_credit_ctrl", goods.sendCreditCtrl);
			bodyJson.put("purchase_sale_ctrl", goods.purchaseSaleCtrl);

			bodyJson.put("purchase_sale_type", goods.purchaseSaleType);

			bodyJson.put("default_unit_id", goods.defaultUnitId);//默认计量单位
			bodyJson.put("base_unit_is_show", goods.baseUnitIsShow);//基本单位是否显示
			if(goods.purchaseSaleCtrl == 1) {
				if(goods.purchaseSaleType == 1){
					bodyJson.put("supplier_id", goods.supplierId);
				}else{
					if(goods.supplierList.size() > 0){
						JSONArray supplierArray = new JSONArray();
						JSONObject supplierJson;
						for(int i=0;i<goods.supplierList.size();i++) {
							supplierJson = new JSONObject();
							supplierJson.put("supplier_id", goods.supplierList.get(i).supplierId);
							supplierJson.put("is_default", goods.supplierList.get(i).isDefault);
							supplierArray.put(supplierJson);
						}
						bodyJson.put("supplier_list", supplierArray);//设置供应商列表
					}
				}
			}
			bodyJson.put("hz_sale_ctrl", goods.hzSaleCtrl);
			bodyJson.put("depot_id", goods.depotId);//货品仓库
			ApiRequest2 request = new ApiRequest2(
					"act=Goods&op=add", this, null, bodyJson);
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requests one exposure page after the given version. onResult saves it, stores the reply's
	 * version under "goodsexp" and, when hasmore is true, calls this again after a four-second
	 * pause.
	 */
	public void syncExposure(String version) {
		try {
			ApiRequest request = new ApiRequest(
					"act=goods&op=syncexp", this, null);
			request.addParam("version", version);
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 获取供应商列表
	public void requestSupplierList() {
		// The three supplier queries share one action and differ only in parameters. This one
		// sends supplier_type 0 and an empty hz_ctrl; requestHzSupplierList sends only hz_ctrl 1;
		// requestNormalSupplierList sends supplier_type 1 with an empty hz_ctrl. onResult treats
		// all three replies alike.
		try {
			ApiRequest request = new ApiRequest("act=Supplier&op=querySelectList", this,null);
			request.addParam("supplier_type","0");
			request.addParam("hz_ctrl","");//货站供应商
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 获取货站供应商列表
	public void requestHzSupplierList() {
		try {
			ApiRequest request = new ApiRequest("act=Supplier&op=querySelectList", this,null);
			request.addParam("hz_ctrl","1");
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 获取供应商列表（supplier_type 为 1）
	public void requestNormalSupplierList() {
		try {
			ApiRequest request = new ApiRequest("act=Supplier&op=querySelectList", this,null);
			request.addParam("supplier_type","1");
			request.addParam("hz_ctrl","");//货站供应商
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
