/*
 * Performs one stocktake API call on a request thread. execute builds the URL with a timestamp and
 * adds the fixed client, store and token parameters. It then posts either the form parameters or a
 * JSON body with those parameters merged in, and checks the reply envelope. A reply must carry
 * result, and with it datas. A non-zero result becomes an error HttpResult; otherwise the result
 * is returned with tag2 set as its info.
 */
package app.net;

import android.content.Context;

import app.broadcast.ImClientFacade;
import app.config.ServerConfig;
import app.net.result.HttpRequestThread;
import app.net.result.HttpResult;
import app.net.result.ResultCallback;
import app.util.DeviceUtils;
import app.util.LogUtil;
import com.obnovia.srv.im.settings.AppSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class StocktakeRequest extends HttpRequestThread {
	private String query = new String();
	/**
	 * 20000 ms is the default for constructors that take no timeout.
	 */
	private int timeout = 20000;
	/**
	 * Attached to the returned result through setInfo. It stays empty unless the constructor
	 * taking a tag is used.
	 */
	private String tag2 = "";
	/** The "client" field sent with every request; the main-app request classes send "android". */
	protected String client = "stocktake";
	/** When set (ApiRequest2), the request goes out as this JSON body with the fixed fields merged in. */
	private JSONObject body;

	public StocktakeRequest(String query, ResultCallback callback, Object caller) {
		super(query, callback, caller);
		this.query = query;
	}

	public StocktakeRequest(String query, ResultCallback callback, Object caller, Context context, int timeout) {
		super(query, callback, caller);
		this.query = query;
		this.timeout = timeout;
	}
	
	public StocktakeRequest(String query, ResultCallback callback, Object caller, Context context, int timeout, String tag) {
		super(query, callback, caller);
		this.query = query;
		this.timeout = timeout;
		tag2 = tag;
	}
	
	public StocktakeRequest(String query, ResultCallback callback, Object caller, JSONObject body) {
		super(query, callback, caller);
		this.query = query;
		this.body = body;
	}

	@Override
	public HttpResult execute() {
		// The t parameter carries the current time in milliseconds, so each URL is distinct.
		String url = ServerConfig.getBizMapiServer() + "/xxapi/index.php?" + query + "&t=" + System.currentTimeMillis();
		String userAgent = "xunxinbiz_qqcg/" + DeviceUtils.getUserAgent();
		// Every stocktake request carries these fixed client fields along with the current store
		// id and the session token (key).
		addParam("user_type", "seller");
		AppSettings appSettings = AppSettings.getInstance();
		addParam("store_id", String.valueOf(appSettings.getStoreId()));
		ImClientFacade imfacade = ImClientFacade.getInstance();
		addParam("key", imfacade.getToken());
		addParam("client", client);
		addParam("comchannel_id", "0");
		addParam("app_name", "qqcgbiz");
		addParam("platform_type", "2");
		HttpResult  result;
		// Body mode copies the body through its string form, so merging leaves the caller's object
		// unchanged. Each pair from getParams is then put into the copy, replacing any body key
		// with the same name.
		if (body != null) {
			JSONObject json;
			try {
				json = new JSONObject(body.toString());
				for (android.util.Pair<String, String> p : getParams()) {
					json.put(p.first, p.second);
				}
			} catch (JSONException e) {
				// If the copy or merge fails, a param_error result is returned and nothing is
				// sent.
				return new HttpResult(HttpResult.ResultCode.param_error, "参数错误");
			}
			result = postRequest(url, userAgent, timeout, json.toString());
		} else {
			result = postRequest(url, userAgent, timeout);
		}
		if(result.isSuccess()){
			try {
				JSONObject jsonObject = new JSONObject(result.getRawJson());
				// Envelope check: for example, {"result":0} without datas, or a reply with no
				// result, both become parse_error with the reply text in the message.
				if(!jsonObject.isNull("result")){
					if(jsonObject.isNull("datas")){
						System.out.println("解析参数datas失败");
						return new HttpResult(HttpResult.ResultCode.parse_error, "服务异常"+jsonObject.toString());
					}
				}
				else{
					System.out.println("解析参数result失败");
					return new HttpResult(HttpResult.ResultCode.parse_error, "服务异常"+jsonObject.toString());
				}
				int errCode = jsonObject.getInt("result");
				// A non-zero result such as {"result":3,"datas":"d","error":"x"} returns an
				// HttpResult built from d, code 3 and message x; error defaults to "". These early
				// returns skip setInfo, so only results that reach the end carry tag2.
				if(errCode!=0){
					String errMsg = "";
					if(!jsonObject.isNull("error"))
						errMsg = jsonObject.getString("error");
					return new HttpResult(jsonObject.getString("datas"), errCode, errMsg);
				}else{
					// On success, a debug field is logged as an error message if present, and the
					// original result is returned.
					if(!jsonObject.isNull("debug")){
						LogUtil.errorMessage(jsonObject.getString("debug"));
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				System.out.println("解析包错误参数");
				// Reply text that cannot be parsed becomes parse_error carrying the raw text.
				return new HttpResult(HttpResult.ResultCode.parse_error, result.getRawJson());
			}
		}
		result.setInfo(tag2);
		return result;
	}
	
}
