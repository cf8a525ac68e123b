/*
 * Posts a caller-built query string to a fixed endpoint with the device user agent and checks the
 * reply. A successful response that is not JSON, or that lacks a non-null update field, is
 * replaced by a parse_error result. A failed request is returned unchanged.
 */
package app.net.result;

import app.util.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GpsRequest extends HttpRequestThread {

	private String query = "";
	
	public GpsRequest(String param, ResultCallback cb, Object context) {
		super(param, cb, context);
		query = param;
	}

	@Override
	public HttpResult execute() {
		String url = "http://api.example/gps.php?" + query;
		String user_agent = DeviceUtils.getUserAgent();
		HttpResult result = postForm(url, user_agent);
		
		if (result.isSuccess()) {
			JSONObject json;
			try {
				json = new JSONObject(result.getRawJson());
				// isNull is true both for a missing key and for a JSON null value, so either case
				// counts as a failure.
				if (json.isNull("update")) {
					System.out.println("解析参数update失败");
					result = new HttpResult(HttpResult.ResultCode.parse_error, "服务异常" + json.toString());
				}
			} catch (JSONException e) {
				e.printStackTrace();
				System.out.println("解析包错误参数");
				result = new HttpResult(HttpResult.ResultCode.parse_error, result.getRawJson());
			}
			
		} else {
			System.out.println("接口请求失败");
		}
		
		return result;
	}

}
