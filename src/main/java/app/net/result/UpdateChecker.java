/*
 * Starts an update check on a GpsRequest thread and acts as its ResultCallback. When the reply's
 * update field is 1, it stores version and server settings in the private gps SharedPreferences,
 * then dispatches the result. The constructor passes a null Handler and what 0 to the base.
 */
package app.net.result;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker extends ResultDispatcher implements ResultCallback {

	public UpdateChecker(Context ctx) {
		super(ctx, null, 0, "");
	}

	@Override
	public void onResult(String tag, Object object, HttpResult result){
		Bundle data = new Bundle();
		try {
			// A failed request skips storage but is still dispatched below.
			if (result.isSuccess()) {
				JSONObject json = result.getJson();
				// A missing update field defaults to 0, which leaves the stored settings
				// untouched.
				String update = "0";
				if (!json.isNull("update")) {
					update = json.getString("update");
				}
				// Only the text 1 turns on storage; values such as 2 or true do not.
				if (update != null && update.equalsIgnoreCase("1")) {
					SharedPreferences settings = context.getSharedPreferences("gps", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					// Each key below is copied only when present and non-empty, so an omitted or
					// blank field keeps the previously stored value.
					if (!json.isNull("version")) {
						String version = json.getString("version");
						if(!TextUtils.isEmpty(version)){
							editor.putString("version", version);
						}
					}
					if (!json.isNull("server_cnt_mapi")) {
						String ServerUrl = json.getString("server_cnt_mapi");
						if(!TextUtils.isEmpty(ServerUrl)){
							editor.putString("server_cnt_mapi", ServerUrl);
						}						
					}
					if (!json.isNull("server_biz_mapi")) {
						String ServerUrl = json.getString("server_biz_mapi");
						if(!TextUtils.isEmpty(ServerUrl)){
							editor.putString("server_biz_mapi", ServerUrl);
						}						
					}
					if (!json.isNull("server_im")) {
						String ServerUrl = json.getString("server_im");
						if(!TextUtils.isEmpty(ServerUrl)){
							editor.putString("server_im", ServerUrl);
						}						
					}
					if (!json.isNull("server_update")) {
						String ServerUrl = json.getString("server_update");
						if(!TextUtils.isEmpty(ServerUrl)){
							editor.putString("server_update", ServerUrl);
						}						
					}
					if (!json.isNull("server_scan")) {
						String ServerUrl = json.getString("server_scan");
						if(!TextUtils.isEmpty(ServerUrl)){
							editor.putString("server_scan", ServerUrl);
						}						
					}
					if (!json.isNull("server_media")) {
						String ServerUrl = json.getString("server_media");
						if(!TextUtils.isEmpty(ServerUrl)){
							editor.putString("server_media", ServerUrl);
						}						
					}
					if (!json.isNull("website_app")) {
						String ServerUrl = json.getString("website_app");
						if(!TextUtils.isEmpty(ServerUrl)){
							editor.putString("website_app", ServerUrl);
						}						
					}					
					if (!json.isNull("website_shop")) {
						String ServerUrl = json.getString("website_shop");
						if(!TextUtils.isEmpty(ServerUrl)){
							editor.putString("website_shop", ServerUrl);
						}						
					}					
					if (!json.isNull("global_shop_domain")) {
						String ServerUrl = json.getString("global_shop_domain");
						if(!TextUtils.isEmpty(ServerUrl)){
							editor.putString("global_shop_domain", ServerUrl);
						}						
					}					
					if (!json.isNull("private_servers")) {
						String ServerUrl = json.getString("private_servers");
						if(!TextUtils.isEmpty(ServerUrl)){
							editor.putString("private_servers", ServerUrl);
						}						
					}					
					// commit writes every changed key in one synchronous step.
					editor.commit();
				}
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.sendResult(data, result);
	}	
	
	/**
	 * Builds the query from the device id, the installed versionName (1.0 if the package lookup
	 * fails), the channel and a fixed app type; values are joined without URL encoding.
	 */
	public void checkUpdate(String deviceId, String appChannel) {
		try {
			String app_version = "1.0";
			try {
				app_version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			String params = "version=" + deviceId
			+ "&app_version=" + app_version
			+ "&app_channel=" + appChannel
			+ "&app_type=android";

			// This object serves as the callback, and the context argument is null.
			GpsRequest thread = new GpsRequest(params, this, null);
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
