/*
 * Runs HTTP POST requests on a background thread, retries them and delivers the outcome through a
 * callback. Subclasses implement execute(), and addParam(), postRequest() and postForm() are the
 * helpers here that build and send the request. run() calls execute() up to three times and passes
 * the final HttpResult to the ResultCallback. postRequest() sends either form-encoded parameters
 * or a JSON string and adds device headers taken from static fields that init() fills once per
 * process. It maps the HTTP status, the body checks and the caught exceptions to an HttpResult
 * rather than throwing.
 */
package app.net.result;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import app.util.DeviceUtils;
import app.util.LogUtil;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.ParseException;

public abstract class HttpRequestThread extends Thread {

    /**
     * Header values shared by every request in the process. postRequest() fills macAddress and
     * deviceId lazily on first use, and init() sets the others.
     */
    public static String macAddress;
    public static String deviceId;
    public static String cashierId = "";
    public static String serialNumber;
    public static String versionName;
    /**
     * Application context kept by init(). While it is null, postRequest() cannot look up the MAC
     * address or device id, so those headers carry whatever the static fields already hold.
     */
    private static Context appContext;
    /**
     * Form fields in insertion order. Duplicate names are kept and sent as repeated name=value
     * pairs.
     */
    private List<Pair<String, String>> params = new ArrayList();
    /**
     * Name given to the constructor. It prefixes every log line and is handed back to the callback
     * as its name argument.
     */
    private String tag = new String();
    private ResultCallback callback = null;
    /**
     * Opaque value passed back unchanged to the callback.
     */
    private Object callbackArg = null;
    /**
     * Per-instance formatter for the timestamps in the extra order-sync log entries.
     * SimpleDateFormat is not thread-safe, and each request thread holds its own copy.
     */
    SimpleDateFormat logDateFormat = new SimpleDateFormat(" MM-dd HH:mm:ss:SSS",
            Locale.getDefault());

    public HttpRequestThread(String name, ResultCallback callback, Object callbackArg) {
        tag = name;
        this.callback = callback;
        this.callbackArg = callbackArg;
    }

    /**
     * Only the application context is retained. If the package lookup fails, versionName stays
     * empty and postRequest() then leaves out the version header.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
        cashierId = DeviceUtils.getCashierId(context);
        serialNumber = DeviceUtils.getSerial();
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * One attempt at the request. run() may call it up to three times, so it must be repeatable.
     * It must not return null, because run() reads resultCode directly.
     */
    public abstract HttpResult execute();

    /**
     * An empty json selects form encoding, so this overload sends the parameters added with
     * addParam().
     */
    public HttpResult postRequest(String url, String userAgent, int timeout) {
        return postRequest(url, userAgent, timeout, "");
    }

    /**
     * Performs one blocking POST. timeout is in milliseconds and applies separately to connecting
     * and to reading. A non-empty json is sent verbatim as application/json and the params list is
     * ignored; otherwise params are form-encoded. The result is succeed only for status 200 with a
     * non-empty, non-HTML body.
     */
    public HttpResult postRequest(String url, String userAgent, int timeout, String json) {
        // The start time is appended to the tag, so the request and response log lines of one call
        // share the same key: the tag followed by this millisecond value.
        long now = System.currentTimeMillis();
        HttpURLConnection conn = null;
        URL actionUrl;
        InputStream urlStream = null;
        BufferedReader reader = null;
        HttpResult result = null;
        OutputStream out;
        try {
            actionUrl = new URL(url);
            conn = (HttpURLConnection) actionUrl
                    .openConnection();

            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            if (!TextUtils.isEmpty(json)) {
                conn.setRequestProperty("Content-Type",
                        "application/json");
            } else {
                conn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
            }
            conn.setRequestProperty("User-Agent", userAgent);

            StringBuffer strHeader = new StringBuffer();

            // The value is cached in the static field, so only a request that finds it empty
            // performs the lookup and later requests reuse it.
            if (TextUtils.isEmpty(macAddress) && appContext != null) {
                macAddress = DeviceUtils.getMacAddress2(appContext);
            }

            conn.setRequestProperty("XX-Mac-Addr", macAddress);
            // strHeader only feeds the log line below, and its entries are appended without
            // separators.
            strHeader.append("XX-Mac-Addr:" + macAddress);

            if (TextUtils.isEmpty(deviceId) && appContext != null) {
                deviceId = DeviceUtils.getDeviceId(appContext);
            }

            conn.setRequestProperty("XX-DeviceId", deviceId);
            strHeader.append("XX-DeviceId:" + deviceId);

            conn.setRequestProperty("XX-DeviceName", Build.MODEL);
            strHeader.append("XX-DeviceName:" + Build.MODEL);

            conn.setRequestProperty("XX-CashierId", cashierId);
            strHeader.append("XX-CashierId:" + cashierId);

            // The serial and version headers are sent only when known. The MAC, device id, device
            // name and cashier id headers are set unconditionally.
            if (!TextUtils.isEmpty(serialNumber)) {
                conn.setRequestProperty("XX-Serial", serialNumber);
                strHeader.append("XX-Serial:" + serialNumber);
            }
            if (!TextUtils.isEmpty(versionName)) {
                conn.setRequestProperty("android-version", versionName);
                strHeader.append("android-version:" + versionName);
            }

            String postStr = "";

            // Form body example: params ("a","1 2") and ("b","x&y") encode to a=1+2&b=x%26y.
            if (TextUtils.isEmpty(json)) {//根据json设定post参数
                StringBuffer paramBuffer = new StringBuffer();
                for (int i = 0; i < params.size(); ++i) {
                    if (i > 0) {
                        paramBuffer.append("&");
                    }
                    // Encoding can throw UnsupportedEncodingException, which the outer handler
                    // reports as param_error.
                    paramBuffer.append(URLEncoder.encode(params.get(i).first, "UTF-8"));
                    paramBuffer.append("=");
                    paramBuffer.append(URLEncoder.encode(params.get(i).second, "UTF-8"));
                }
                postStr = paramBuffer.toString();
            } else {
                postStr = json;
            }
            LogUtil.logToXlog(tag + now + " request:" + actionUrl + ", header:" + strHeader.toString() + ", post data:" + postStr, 1);
            out = conn.getOutputStream();
            // Writing the body and calling getResponseCode() is what sends the request. A
            // connection failure or timeout surfaces here as an IOException.
            out.write(postStr.getBytes());
            out.flush();
            out.close(); // flush and close
            int responseCode = conn.getResponseCode(); // To Check for 200
            // Any status other than 200, including other 2xx codes, becomes server_error, which
            // run() retries.
            if (responseCode == 200) {
                try {
                    urlStream = conn.getInputStream();
                     /* 将InputStream转换成字串符串 */

                    reader = new BufferedReader(new InputStreamReader(
                            urlStream, "UTF-8"));
                    StringBuilder str = new StringBuilder();
                    String s = "";
                    // readLine() strips line breaks, so a multi-line response is joined into a
                    // single string without them.
                    while ((s = reader.readLine()) != null) {
                        str.append(s);
                    }

                    reader.close();
                    urlStream.close();
                    conn.disconnect();
                    LogUtil.logToXlog(tag + now + " response:" + str.toString(), 1);
                    // An HTML page instead of the expected body is treated as a server error, and
                    // the HTML itself becomes the message.
                    if (("" + str.toString()).startsWith("<!DOCTYPE")) {
                        result = new HttpResult(HttpResult.ResultCode.server_error, str.toString());
                    } else {
                        // This is the only success path. The single-string constructor sets
                        // succeed with code 0 whatever the body itself says.
                        if (("" + str.toString()).length() > 0) {
                            result = new HttpResult(str.toString());
                        } else {
                            LogUtil.logToXlog(tag + now + " 读取数据错误:返回数据为空", 2);
                            result = new HttpResult(HttpResult.ResultCode.server_error, "服务错误,请稍后重试");
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                    // Requests to the order-sync endpoint also write a timestamped entry under a
                    // separate label, here and in each handler below.
                    if (url.contains("act=order&op=syncdata")) {
                        LogUtil.logToXlog("订单同步日志", logDateFormat.format(System.currentTimeMillis()) + " 读取数据错误ParseException" + e.toString());
                    }
                    LogUtil.logToXlog(tag + now + " 读取数据错误ParseException" + e.toString(), 2);
                    result = new HttpResult(HttpResult.ResultCode.read_error, "读取网络数据错误.");
                } catch (Exception e) {
                    if (url.contains("act=order&op=syncdata")) {
                        LogUtil.logToXlog("订单同步日志", logDateFormat.format(System.currentTimeMillis()) + " 读取数据错误Exception" + e.toString());
                    }
                    LogUtil.logToXlog(tag + now + " 读取数据错误Exception" + e.toString(), 2);
                    e.printStackTrace();
                    result = new HttpResult(HttpResult.ResultCode.read_error, "读取网络数据错误");
                } catch (Throwable e) {
                    if (url.contains("act=order&op=syncdata")) {
                        LogUtil.logToXlog("订单同步日志", logDateFormat.format(System.currentTimeMillis()) + " 读取数据错误Throwable" + e.toString());
                    }
                    LogUtil.logToXlog(tag + now + " 读取数据错误Throwable" + e.toString(), 2);
                    e.printStackTrace();
                    result = new HttpResult(HttpResult.ResultCode.read_error, "读取网络数据错误");
                }
            } else {
                if (url.contains("act=order&op=syncdata")) {
                    LogUtil.logToXlog("订单同步日志", logDateFormat.format(System.currentTimeMillis()) + tag + now + String.format(" 接口请求失败,responseCode:%d", responseCode));
                }
                LogUtil.logToXlog(tag + now + String.format(" 接口请求失败,responseCode:%d", responseCode), 2);
                result = new HttpResult(HttpResult.ResultCode.server_error,
                        String.format("接口请求失败,错误号:%d，可能原因:网络异常。", responseCode));
            }
        } catch (UnsupportedEncodingException e) {
            if (url.contains("act=order&op=syncdata")) {
                LogUtil.logToXlog("订单同步日志", logDateFormat.format(System.currentTimeMillis()) + " " + tag + now + " 参数错误 UnsupportedEncodingException " + e.toString());
            }
            LogUtil.logToXlog(tag + now + " 参数错误 UnsupportedEncodingException " + e.toString(), 2);
            result = new HttpResult(HttpResult.ResultCode.param_error, "参数错误");
        } catch (ParseException e) {
            if (url.contains("act=order&op=syncdata")) {
                LogUtil.logToXlog("订单同步日志", logDateFormat.format(System.currentTimeMillis()) + " " + tag + now + " 参数错误 ParseException " + e.toString());
            }
            LogUtil.logToXlog(tag + now + " 参数错误 ParseException " + e.toString(), 2);
            result = new HttpResult(HttpResult.ResultCode.param_error, "参数错误");
        } catch (IOException e) {
            if (url.contains("act=order&op=syncdata")) {
                LogUtil.logToXlog("订单同步日志", logDateFormat.format(System.currentTimeMillis()) + " " + tag + now + " 参数错误 IOException " + e.toString());
            }
            LogUtil.logToXlog(tag + now + " 参数错误 IOException " + e.toString(), 2);
            result = new HttpResult(HttpResult.ResultCode.param_error, "参数错误");
        } catch (Exception e) {
            if (url.contains("act=order&op=syncdata")) {
                LogUtil.logToXlog("订单同步日志", logDateFormat.format(System.currentTimeMillis()) + " " + tag + now + " 参数错误 Exception " + e.toString());
            }
            LogUtil.logToXlog(tag + now + " 参数错误 Exception " + e.toString(), 2);
            result = new HttpResult(HttpResult.ResultCode.param_error, "参数错误");
        } finally {
            closeQuietly(reader);
            closeQuietly(urlStream);
            if (conn != null) {
                conn.disconnect();
            }
        }

        return result;
    }

    /**
     * Swallows the IOException from close(), so cleanup in finally cannot replace the result
     * already chosen.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * A null value is stored as an empty string, because URLEncoder.encode throws on null. The
     * name is not checked.
     */
    public void addParam(String name, String value) {
        if (value == null) {
            value = "";
        }
        params.add(new Pair<>(name, value));
    }

    /** The parameters added so far, in order (a JSON-body request merges them into its body). */
    protected List<Pair<String, String>> getParams() {
        return params;
    }

    /**
     * Form POST with a fixed timeout of 20000 ms for connecting and for reading.
     */
    public HttpResult postForm(String url, String userAgent) {
        return postRequest(url, userAgent, 20000);
    }

    /**
     * Makes up to three attempts, stopping early on succeed or param_error and retrying every
     * other code. For example, server_error, server_error, succeed uses all three calls and
     * reports success, while three read_error results report the last one. The callback runs on
     * this thread, not on the caller's.
     */
    public void run() {
        HttpResult result = new HttpResult();
        for (int i = 0; i < 3; ++i) {
            result = execute();
            if (result.resultCode == HttpResult.ResultCode.param_error
                    || result.resultCode == HttpResult.ResultCode.succeed) {
                break;
            }
        }

        // Without a callback the result is discarded.
        if (callback != null) {
            callback.onResult(tag, callbackArg, result);
        }

    }

}
