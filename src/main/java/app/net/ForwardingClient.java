package app.net;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import app.net.result.HttpResult;
import app.net.result.ResultCallback;
import app.net.result.ResultDispatcher;

import java.util.Map;

/** Base of the clients whose callers read the reply themselves: one request, the result to the handler. */
abstract class ForwardingClient extends ResultDispatcher implements ResultCallback {

    ForwardingClient(Context context, Handler handler, int what) {
        super(context, handler, what);
    }

    /** Sends action with the params (name, value, name, value, ...). */
    void send(String action, String... params) {
        ApiRequest request = new ApiRequest(action, this, null);
        for (int i = 0; i + 1 < params.length; i += 2) {
            request.addParam(params[i], params[i + 1]);
        }
        request.start();
    }

    @Override
    public void onResult(String action, Object caller, HttpResult result) {
        sendResult(new Bundle(), result);
    }
}
