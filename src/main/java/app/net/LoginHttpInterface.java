/*
 * Sends login, store, password and phone requests and works on their replies before passing them
 * on. A login reply stores its session key as the IM token, and the store reply saves the store id
 * and a StoreInfo record. Both login paths hold the result back until at least 251 ms after the
 * request was sent, measured from lastRequestTime. Every reply then goes to sendResult, and a JSON
 * parse error first turns it into a failure result with code -1. requestLoginWithLocation also
 * picks the business server from a username prefix before it sends.
 */
package app.net;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import app.broadcast.ImClientFacade;
import app.broadcast.StorePrefs;
import app.config.ServerConfig;
import app.model2.StoreInfo;
import app.net.result.HttpResult;
import app.net.result.ResultCallback;
import app.net.result.ResultDispatcher;
import app.util.Md5Util;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginHttpInterface extends ResultDispatcher implements ResultCallback {
    /**
     * Set right after each login request starts, and onResult measures the minimum delay from it.
     * It stays 0 until the first login call.
     */
    private long lastRequestTime = 0;
    /**
     * The same context that goes to the superclass, kept for the request constructors that take
     * one.
     */
    private Context context2;

    public LoginHttpInterface(Context context, Handler handler, int task) {
        super(context, handler, task);
        this.context2 = context;
    }

    /**
     * Writes the reply's store_id into the IM settings, then builds a StoreInfo from the same
     * object and saves it through StorePrefs. A missing store_id throws JSONException before
     * anything is saved.
     */
    private boolean handleStoreLogin(Object param, HttpResult result,
                                     JSONObject data) throws JSONException {
        com.obnovia.srv.im.settings.AppSettings pref = com.obnovia.srv.im.settings.AppSettings.getInstance();
        pref.setStoreId(data.getInt("store_id"));
        // 保存
        StoreInfo record = new StoreInfo(data);
        StorePrefs.getInstance().saveStoreInfo(record);
        return true;
    }

    private boolean handleLogin(Object param, HttpResult result, JSONObject data)
            throws JSONException {
        // A reply without key leaves the stored token as it was.
        if (data.has("key")) {
            String sessionKey = data.getString("key");
            ImClientFacade.getInstance().setToken(sessionKey);
        }
        return true;
    }

    @Override
    public void onResult(String action, Object param, HttpResult result) {
        Bundle bundle = new Bundle();
        try {
            // Unsuccessful results skip all processing and go to sendResult as they came.
            if (result.isSuccess()) {
                JSONObject json = result.getJson();
                long time;
                if ("act=login" == action) {
                    // The reply must contain a datas object; if it doesn't, the JSONException path
                    // turns the result into a failure.
                    if (!handleLogin(param, result, json.getJSONObject("datas"))) {
                        result = new HttpResult(-1, "网络错误，数据获取失败!");
                    }
                    // 结果至少在请求发出251毫秒后才返回
                    time = System.currentTimeMillis() - lastRequestTime;
                    if (time < 251L) {
                        // Example: a reply that arrives 100 ms after the request sleeps 151 ms,
                        // while a reply after 300 ms is not delayed.
                        Thread.sleep(251L - time);
                    }
                } else if ("act=login&op=getstore" == action) {
                    // Only the first element of datas is used. An empty array throws
                    // JSONException, which replaces the result with the failure result.
                    JSONArray datas = json.getJSONArray("datas");
                    if (!handleStoreLogin(param, result, datas.getJSONObject(0))) {
                        result = new HttpResult(-1, "网络错误，数据获取失败!");
                    }
                } else if ("act=spalshlogin&op=index" == action) {
                    // Splash login gets the same 251 ms floor, but its reply is not parsed.
                    time = System.currentTimeMillis() - lastRequestTime;
                    if (time < 251L) {
                        Thread.sleep(251L - time);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A reply whose data could not be read is reported to the receiver as a failure.
            result = new HttpResult(-1, "网络错误，数据获取失败!");
        } catch (Exception e) {
            // Other exceptions, such as an interrupted sleep, are only printed, and the original
            // result is still sent.
            e.printStackTrace();
        }
        sendResult(bundle, result);
    }

    public void requestLogin(String username, String password) {
        try {
            StocktakeRequest request = null;
            // The password is sent as passed, flagged with is_md5=1. No hashing happens here,
            // unlike in requestUpdateMemberPassword.
            request = new StocktakeRequest("act=login", this, null, context2, 15000);

            request.addParam("is_md5", "1");
            request.addParam("username", username);
            request.addParam("password", password);
            request.start();
            // Recorded after start(), so the 251 ms floor in onResult counts from this point.
            lastRequestTime = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Start-up auto-login with the saved account (act=spalshlogin&op=index). The password is the
     * md5 the login screen saved; the reply goes to the handler like the other requests.
     */
    public void login(String username, String password, String storeId, String memberId) {
        try {
            ApiRequest request = new ApiRequest("act=spalshlogin&op=index", this, null, context2, 15000);
            request.addParam("is_md5", "1");
            request.addParam("username", username);
            request.addParam("password", password);
            request.addParam("store_id", storeId);
            request.addParam("member_id", memberId);
            request.start();
            lastRequestTime = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestForgetPassword(String username, String tel, String code) {
        try {
            ApiRequest request = new ApiRequest("act=login&op=tel_forgetps", this, null);
            // A null username or tel throws here; the exception is printed and no request is
            // started.
            request.addParam("username", username.toString().trim());
            request.addParam("tel", tel.toString().trim());
            request.addParam("code", code);
            request.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestLoginWithLocation(String username, String password,
                                         String longitude, String latitude) {
        try {
            // Chooses the business server. If the username starts with a key of the private-server
            // JSON, that entry's server_cnt_mapi becomes customBizServer; otherwise
            // customBizServer is reset to empty.
            boolean isPrivateServer = false;
            if (!TextUtils.isEmpty(ServerConfig.getPrivateServers())) {
                try {
                    JSONObject privateServers = new JSONObject(ServerConfig.getPrivateServers());
                    Iterator iterator = privateServers.keys();
                    // Every key is checked, so when several prefixes match, the last one iterated
                    // wins. For example, keys ab and abc both match username abcd.
                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        if (username.startsWith(key)) {
                            JSONObject privateServer = privateServers.getJSONObject(key);
                            Log.e("gpsgps", privateServer.getString("server_cnt_mapi"));
                            ServerConfig.customBizServer = privateServer.getString("server_cnt_mapi");
                            isPrivateServer = true;
                        }
                    }
                } catch (Exception e) {
                }
            }
            if (!isPrivateServer) {
                ServerConfig.customBizServer = "";
            }
            // Uses the same act=login action as requestLogin, so onResult gives this reply the
            // same token handling and delay. Longitude and latitude are added as parameters.
            ApiRequest request = new ApiRequest("act=login", this, null, context2, 15000);
            request.addParam("is_md5", "1");
            request.addParam("username", username);
            request.addParam("password", password);
            request.addParam("longitude", longitude);
            request.addParam("latitude", latitude);
            request.start();
            lastRequestTime = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void requestChangePassword(String username, String tel) {
        try {
            ApiRequest request = new ApiRequest("act=sms_verification&op=change_mm", this, null);
            request.addParam("username", username);
            request.addParam("tel", tel);
            request.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestStore(String storeId, String memberId) {
        try {
            // onResult handles this reply: it saves the first store record and sets the store id.
            ApiRequest request = new ApiRequest("act=login&op=getstore", this, null);
            request.addParam("store_id", storeId);
            request.addParam("member_id", memberId);
            request.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 调用修改商家登入密码接口
     *
     * @param userId   用户id
     * @param password 密码
     */

    public void requestUpdateMemberPassword(String userId, String password) {
        try {
            ApiRequest request = new ApiRequest("act=checkmember&op=update_member", this, null);
            request.addParam("is_md5", "1");
            request.addParam("username", userId);
            // This is the only method here that hashes the password itself before sending it with
            // is_md5=1.
            request.addParam("password", Md5Util.md5(password));
            request.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 调用修改商家联系电话接口
     *
     * @param userId 用户名
     * @param tel    电话号码
     */
    public void requestUpdateMemberTel(String userId, String tel) {
        try {
            ApiRequest request = new ApiRequest("act=members&op=update_membermb", this, null);
            // Sends the trimmed user id and phone number. A null argument throws, and the
            // exception is only printed.
            request.addParam("userid", userId.toString().trim());
            request.addParam("tel", tel.toString().trim());
            request.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
