package app.net;

import android.content.Context;

import app.net.result.ResultCallback;

/** The name ErpApi uses for {@link StocktakeRequest}; reqTime travels back as the result's info. */
public class ResultReceiver extends StocktakeRequest {

	public ResultReceiver(String query, ResultCallback callback, Object caller) {
		super(query, callback, caller);
	}

	public ResultReceiver(String query, ResultCallback callback, Object caller, Context context, int timeout) {
		super(query, callback, caller, context, timeout);
	}

	public ResultReceiver(String query, ResultCallback callback, Object caller, Context context, int timeout, String reqTime) {
		super(query, callback, caller, context, timeout, reqTime);
	}
}
