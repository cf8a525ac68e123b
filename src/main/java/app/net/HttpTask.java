package app.net;

import android.content.Context;

import app.net.result.ResultCallback;

/** Another name the main app's clients use for {@link ApiRequest}. */
public class HttpTask extends ApiRequest {

	public HttpTask(String query, ResultCallback callback, Object caller) {
		super(query, callback, caller);
	}

	public HttpTask(String query, ResultCallback callback, Object caller, Context context, int timeout) {
		super(query, callback, caller, context, timeout);
	}
}
