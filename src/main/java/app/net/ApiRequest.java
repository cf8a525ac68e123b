package app.net;

import android.content.Context;

import app.net.result.ResultCallback;

/** The main app's API request: the same request as {@link StocktakeRequest}, sent with client=android. */
public class ApiRequest extends StocktakeRequest {

	public ApiRequest(String query, ResultCallback callback, Object caller) {
		super(query, callback, caller);
		client = "android";
	}

	public ApiRequest(String query, ResultCallback callback, Object caller, Context context, int timeout) {
		super(query, callback, caller, context, timeout);
		client = "android";
	}
}
