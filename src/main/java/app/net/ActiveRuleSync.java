/*
 * Asks the server to sync active rules for the channel and union channel stored in StorePrefs,
 * with this object as the callback. onResult puts nothing from the reply into the bundle, so
 * receivers get only the HttpResult itself.
 */
package app.net;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import app.broadcast.StorePrefs;
import app.net.result.HttpResult;
import app.net.result.ResultCallback;
import app.net.result.ResultDispatcher;

public class ActiveRuleSync extends ResultDispatcher implements ResultCallback {

	public ActiveRuleSync(Context context, Handler handler, int what) {
		super(context, handler, what);
	}

	@Override
	public void onResult(String flag, Object data, HttpResult result) {
		Bundle bundle = new Bundle();
		if (result.isSuccess()) {
			result.getJson();
		}
		sendResult(bundle, result);
	}

	/**
	 * Failures while building or starting the request are only printed, and the caller is not
	 * told.
	 */
	public void requestActiveRules() {
		try {
			ApiRequest request = new ApiRequest("act=active_rule&op=sync_activerule", this, null);
			request.addParam("channel_id", String.valueOf(StorePrefs.getInstance().getChannelId()));
			request.addParam("union_channel_id", String.valueOf(StorePrefs.getInstance().getUnionChannelId()));
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
