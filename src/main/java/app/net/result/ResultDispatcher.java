/*
 * Wraps an HttpResult in a Message for the inherited handler, using the inherited type as what and
 * storing the result under the Bundle key result.
 */
package app.net.result;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public abstract class ResultDispatcher extends RequestBase {

	public ResultDispatcher(Context ctx, Handler h, int what) {
		super(ctx, h, what);
	}

	public ResultDispatcher(Context ctx, Handler h, int what, String name) {
		super(ctx, h, what);
	}
	
	public void sendResult(Bundle data, HttpResult result) {
		// With no handler the result is dropped and the caller's Bundle is left untouched.
		if (handler != null) {
			Message msg = handler.obtainMessage();
			msg.what = type;
			data.putSerializable("result", result);
			msg.setData(data);
			handler.sendMessage(msg);
		}
	}
}
