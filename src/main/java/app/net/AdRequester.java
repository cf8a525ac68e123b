/*
 * Sends advertising API requests and handles every response in onResult, because each request
 * registers this object as its callback. The flow sync is a loop: syncFlow fetches a page,
 * onResult hands its data to applyAdSync to update the local database, stores the page's version,
 * and calls syncFlow again while the server reports more pages. Ad point responses store their
 * version, copy their non-empty fields into per-store SharedPreferences and broadcast a refresh.
 * The type list replaces the stored industries inside one database transaction. Each response ends
 * in sendResult, either unchanged or replaced by an HttpResult with code -1.
 */
package app.net;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.broadcast.StorePrefs;
import app.db.dao.AdlmDao;
import app.db.dao.VersionDao;
import app.model2.AdFlow;
import app.model2.AdPointPrefs;
import app.model2.AdSpot;
import app.model2.StoreType;
import app.net.result.HttpResult;
import app.net.result.ResultCallback;
import app.net.result.ResultDispatcher;

/**
 * Serves as both the request issuer and the ResultCallback, so the context, handler and id given
 * to the constructor reach the superclass that delivers results.
 */
public class AdRequester extends ResultDispatcher implements ResultCallback {


	public AdRequester(Context context2, Handler handler, int id) {
		super(context2, handler, id);
	}

	/**
	 * Records the latest applied version under a fixed key: "adflow" for flow sync and "adpoint"
	 * for ad point settings.
	 */
	private void storeValue(final String storeKey, final String version) {
		VersionDao.getInstance().saveVersion(storeKey, version);
	}

	/**
	 * Parses every element into a StoreType before touching the database, so a malformed element
	 * stops the work before the old rows are cleared. Returns the insert result, and returns false
	 * on any exception.
	 */
	private boolean saveFlowItems(final Object param, final HttpResult result,
			final JSONArray data) throws JSONException {

		final ArrayList<StoreType> items = new ArrayList<StoreType>();


		try {

			for (int i = 0; i < data.length(); i++) {
				JSONObject obj = data.getJSONObject(i);
				StoreType item = new StoreType(obj);

				items.add(item);
			}
			
			// The clear and the inserts share one transaction, so a failed insert keeps the old rows.
			SQLiteDatabase db = AdlmDao.getInstance().getWriteDatabase();
			boolean ret;
			db.beginTransaction();
			try {
				AdlmDao.getInstance().clearIndustries();
				ret = AdlmDao.getInstance().insertAllIndustries(items);
				// Only a successful bulk insert marks the transaction successful; otherwise
				// endTransaction rolls back the clear as well.
				if (ret)
					db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			items.clear();
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * Returns true once parsing finishes, including when "citems" is missing or JSON null (isNull
	 * covers both). Returns false when any element is malformed.
	 */
	private boolean parseCaseItems(final JSONObject data)
			throws JSONException {

		final String key = "citems";

		final ArrayList<AdSpot> items = new ArrayList<AdSpot>();

		try {
			if (!data.isNull(key)) {
				JSONArray array = data.getJSONArray(key);
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					AdSpot item = new AdSpot(obj);

					items.add(item);
				}

			}

			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Applies one sync page: deletions by flow_id first, then the changed flows. A DAO failure
	 * returns false at once, which skips the later steps and the refresh broadcast.
	 */
	private boolean applyAdSync(JSONObject data, final boolean hasmore) {

		// ditems 里面每项有flow_id
		// citems 里面有数组
		final ArrayList<String> dids = new ArrayList<String>();
		final ArrayList<AdFlow> operationItems = new ArrayList<AdFlow>();

		try {

			// A missing or null "ditems" means this page deletes nothing.
			if (!data.isNull("ditems")) {
				final JSONArray ditems = data.getJSONArray("ditems");
				for (int i = 0; i < ditems.length(); i++) {
					JSONObject item = ditems.getJSONObject(i);
					String flowid = item.getString("flow_id");
					dids.add(flowid);
				}

				if (!AdlmDao.getInstance().deleteFlows(dids))
					return false;
			}

			if (!data.isNull("citems")) {
				JSONArray citems = data.getJSONArray("citems");
				for (int i = 0; i < citems.length(); i++) {
					JSONObject item = citems.getJSONObject(i);
					AdFlow adflow = new AdFlow(item);
					operationItems.add(adflow);
				}
				if (!AdlmDao.getInstance().syncFlows(operationItems))
					return false;
			}
			// The refresh broadcast goes out only on the last page, so listeners reload once per
			// sync chain. For example, a chain of three pages sends two pages with hasmore true
			// and one broadcast.
			if (!hasmore) {
				Intent in = new Intent();
				in.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshadflow");
				super.context.sendBroadcast(in);
			}
			return true;
		} catch (JSONException e) {

			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void onResult(final String url, final Object param,
			final HttpResult httpResult) {
		// Starts as the server result and is replaced only when local handling fails. Responses
		// that are not successful, and actions with no branch below, are forwarded unchanged.
		HttpResult result = null;
		Bundle b = new Bundle();

		result = httpResult;

		try {
			JSONObject data = null;
			boolean parseJson = false;

			if (httpResult.isSuccess()) {

				data = httpResult.getJson();

				if ("act=ad_flow&op=sync" == url) {

					// No version with hasmore false means nothing new, and the result passes
					// through as is. No version with hasmore true is treated as a failed page. Any
					// other case takes the last branch; if "version" is missing there too,
					// getString throws and the catch keeps the original result.
					if (data.isNull("version")
							&& (!data.isNull("hasmore") && !data
									.getBoolean("hasmore"))) {
						// 无新版本，无需同步
					} else if (data.isNull("version")
							&& (!data.isNull("hasmore") && data
									.getBoolean("hasmore"))) {

						result = new HttpResult(-1, "分页同步时出错");

						Intent in = new Intent();
						in.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshadflowfail");
						super.context.sendBroadcast(in);
					} else {
						final String version = data.getString("version");
						final JSONObject datas = data.getJSONObject("datas");
						final boolean hasmore = data.getBoolean("hasmore");

						System.out.println("保存广告流量的最大版本号  = " + version);
						// 执行广告流量的增量变更包操作
						if (!applyAdSync(datas, hasmore)) {

							Intent in = new Intent();
							in.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshadflowfail");
							super.context.sendBroadcast(in);

							result = new HttpResult(-1,
									"同步后插入本地数据库失败");
						} else {
							// 成功后更新本地最大的同步版本号
							storeValue("adflow",
									version);

							// 还需要继续同步
							if (hasmore) {

								// The next page starts from the version just stored. The result
								// for this page is still sent below, so callers get one result per
								// page.
								syncFlow(version);
							}
						}
					}

				} else if ("act=ad_case&op=change" == url) {
					// Change responses for changeAd land here; a parse failure turns the result
					// into an error.
					parseJson = parseCaseItems(data.getJSONObject("datas"));
					if (!parseJson) {
						result = new HttpResult(-1,
								"HTTP_METHOD_AD_CHANGE");
					}
				} else if ("act=common_type&op=gettype" == url) {

					JSONArray datas = data.getJSONArray("datas");
					parseJson = saveFlowItems(param, httpResult, datas);
					if (!parseJson) {
						result = new HttpResult(-1,
								"HTTP_METHOD_COMMON_TYPE");
					}
				} else if ("act=ad_case&op=getadpoint" == url) {
					final JSONObject _data = data.getJSONObject("datas");
					// With no version in the response, nothing is stored and no broadcast is sent.
					if (!_data.isNull("version")) {
						final String version = _data.getString("version");
						storeValue("adpoint", version);

						// The preference file name ends with the store id, so each store keeps its
						// own ad point settings.
						SharedPreferences prefs = super.context
								.getSharedPreferences(
										"adpoint"

										+ StorePrefs.getInstance().getStoreId(),
										Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						// Each field is written only when it is present and non-empty, so an empty
						// value leaves the previously stored value in place.
						if (!_data.isNull("my_industry")) {
							String my_industry = _data
									.getString("my_industry");
							if (!TextUtils.isEmpty(my_industry)) {
								editor.putString("my_industry", my_industry);
							}
						}
						if (!_data.isNull("industry")) {
							String industry = _data.getString("industry");
							if (!TextUtils.isEmpty(industry)) {
								editor.putString("industry", industry);
							}
						}

						if (!_data.isNull("hengfu_place")) {
							String hengfu_place = _data
									.getString("hengfu_place");
							if (!TextUtils.isEmpty(hengfu_place)) {
								editor.putString("hengfu_place", hengfu_place);
							}
						}

						if (!_data.isNull("zhuanqu_place")) {
							String zhuanqu_place = _data
									.getString("zhuanqu_place");
							if (!TextUtils.isEmpty(zhuanqu_place)) {
								editor.putString("zhuanqu_place", zhuanqu_place);
							}
						}
						
						if (!_data.isNull("show_near")) {
							String show_near = _data
									.getString("show_near");
							if (!TextUtils.isEmpty(show_near)) {
								editor.putString("show_near", show_near);
							}
						}
						if (!_data.isNull("state")) {
							String state = _data.getString("state");
							if (!TextUtils.isEmpty(state)) {
								editor.putString("state", state);
							}
						}
						if (!_data.isNull("remarks")) {
							String remarks = _data.getString("remarks");
							if (!TextUtils.isEmpty(remarks)) {
								editor.putString("remarks", remarks);
							}
						}
						
						// commit writes synchronously, so receivers of the broadcast below read
						// the new values.
						editor.commit();

						Intent in = new Intent();
						in.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshadpoint");
						super.context.sendBroadcast(in);
					}
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.sendResult(b, result);
	}

	/**
	 * There is no branch for this action in onResult, so the server result reaches the caller
	 * unchanged; the same holds for create, delete, getcommission and change_state.
	 */
	public void requestMyAds() {
		try {

			ApiRequest req = new ApiRequest("act=ad_case&op=getmyad", this, null);
			req.start();
		} catch (Exception e) {

			e.printStackTrace();
		}
	}
	
	public void requestAdTypes() {
		try {
			ApiRequest req = new ApiRequest("act=common_type&op=gettype", this, null);
			req.start();
		} catch (Exception e) {

			e.printStackTrace();
		}
	}
	
	public void createAd(final AdSpot spot) {
		try {
			ApiRequest req = new ApiRequest("act=ad_case&op=create", this, null);
			
			JSONObject obj = new JSONObject();
			
			obj.put("ad_id", spot.adId);
			obj.put("picture", spot.picture);
			obj.put("ad_desc", spot.description);
			obj.put("commission", spot.commission);
			// Wraps the store's child type id in pipe delimiters; for example, id 12 is sent as
			// "|12|".
			obj.put("my_industry", "|" + StorePrefs.getInstance().getStoreChildTypeId() + "|");
			obj.put("industry", spot.industry);
			obj.put("longitude", spot.longitude);
			obj.put("latitude", spot.latitude);
			obj.put("radius", spot.radius);
			// The bounding box comes from the spot's getters and is sent alongside the centre and
			// radius.
			obj.put("longitude_min", spot.getLongitudeMin());
			obj.put("longitude_max", spot.getLongitudeMax());
			obj.put("latitude_min", spot.getLatitudeMin());
			obj.put("latitude_max", spot.getLatitudeMax());
			obj.put("recharge", spot.margin);
			obj.put("store_id", spot.storeId);
			obj.put("store_name", spot.storeName);
			req.addParam("adbean", obj.toString());
			req.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The response runs through the ad point branch of onResult, which stores the returned version
	 * and settings.
	 */
	public void requestAdPoint(final String version) {
		try {
			ApiRequest req = new ApiRequest("act=ad_case&op=getadpoint", this, null);
			req.addParam("version", version);

			req.start();
		} catch (Exception e) {

			e.printStackTrace();
		}
	}
	
	/**
	 * Posts to the same action as requestAdPoint, so the server's answer is stored and broadcast
	 * by the same ad point branch.
	 */
	public void saveAdPoint(final AdPointPrefs prefs) {
		try {
			ApiRequest req = new ApiRequest("act=ad_case&op=getadpoint", this, null);
			
			JSONObject obj = new JSONObject();
			obj.put("my_industry", prefs.myIndustry);
			obj.put("industry", prefs.industry);
			obj.put("hengfu_place", prefs.hengfuPlace);
			obj.put("zhuanqu_place", prefs.zhuanquPlace);
			obj.put("show_near", prefs.showNear);
			
			req.addParam("adpointbean", obj.toString());
			req.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void deleteAd(final String ad_id) {
		try {
			ApiRequest req = new ApiRequest("act=ad_case&op=delete", this, null);
			req.addParam("ad_id", ad_id);
			
			req.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void requestCommission() {
		try {
			ApiRequest req = new ApiRequest("act=ad_case&op=getcommission", this, null);
			
			req.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Both ints are sent as decimal strings; for example, adId 5 becomes "5".
	 */
	public void changeState(final int adId, final int state) {
		try {
			ApiRequest req = new ApiRequest("act=ad_case&op=change_state", this, null);
			req.addParam("ad_id", "" + adId);
			req.addParam("state", "" + state);
			req.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Unlike createAd, this sends no my_industry, store_id or store_name. Its response is parsed
	 * by the change branch of onResult.
	 */
	public void changeAd(final AdSpot spot) {
		try {
			ApiRequest req = new ApiRequest("act=ad_case&op=change", this, null);
			
			JSONObject obj = new JSONObject();
			
			obj.put("ad_id", spot.adId);
			obj.put("picture", spot.picture);
			obj.put("ad_desc", spot.description);
			obj.put("commission", spot.commission);
			obj.put("industry", spot.industry);
			obj.put("longitude", spot.longitude);
			obj.put("latitude", spot.latitude);
			obj.put("radius", spot.radius);
			obj.put("longitude_min", spot.getLongitudeMin());
			obj.put("longitude_max", spot.getLongitudeMax());
			obj.put("latitude_min", spot.getLatitudeMin());
			obj.put("latitude_max", spot.getLatitudeMax());
			obj.put("recharge", spot.margin);
			
			req.addParam("adbean", obj.toString());
			req.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Starts or continues the flow sync from the given version. onResult calls it again with each
	 * newly stored version while hasmore is true.
	 */
	public void syncFlow(final String version) {
		try {
			ApiRequest req = new ApiRequest("act=ad_flow&op=sync", this, null);
			req.addParam("version", version);

			req.start();
		} catch (Exception e) {

			e.printStackTrace();
		}
	}
}
