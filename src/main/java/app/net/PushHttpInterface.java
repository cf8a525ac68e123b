/*
 * Sends a push message request and forwards the reply to sendResult. For the push action, onResult
 * only prints the reply's datas object; the reply itself is passed on unchanged in an empty
 * Bundle.
 */
package app.net;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import app.net.result.HttpResult;
import app.net.result.ResultCallback;
import app.net.result.ResultDispatcher;

import org.json.JSONException;
import org.json.JSONObject;

public class PushHttpInterface extends ResultDispatcher implements ResultCallback {

    public PushHttpInterface(Context context, Handler handler, int task) {
        super(context, handler, task);
    }

    @Override
    public void onResult(String action, Object param, HttpResult result) {
        Bundle bundle = new Bundle();
        try {
            if (result.isSuccess()) {
                JSONObject json = result.getJson();
                // A successful reply without a datas object throws JSONException, which is
                // printed, and the result is still sent.
                JSONObject data = json.getJSONObject("datas");
                if ("act=push&op=index" == action) {
                    System.out.println(data.toString());

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        sendResult(bundle, result);
    }


    public void sendPushMessage(String message){
        try{
            ApiRequest request = new ApiRequest("act=push&op=index",this,null);
            request.addParam("pushtype","message");
            request.addParam("message", message);
            request.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
