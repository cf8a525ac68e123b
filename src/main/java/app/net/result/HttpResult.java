/*
 * Holds the outcome of one request: a ResultCode category, a numeric code, a message, and either a
 * raw JSON body or a payload string. The constructors delegate to setError, setSuccess or
 * setSuccessWithPayload, or store the body directly. isSuccess() requires both the succeed
 * category and code 0.
 */
package app.net.result;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResult implements Serializable {

    private static final long serialVersionUID = -3466757157639779277L;
    /**
     * The defaults unkonw and -1 mean isSuccess() stays false until both the category and the code
     * are set.
     */
    public ResultCode resultCode = ResultCode.unkonw;
    public int code = -1;
    public String message = "";
    /**
     * Raw response body, set only by the single-string constructor.
     */
    private String json = "";
    public String payload = "";
    private String info = "";

    public HttpResult() {

    }

    public HttpResult(ResultCode code, String message) {
        setError(code, message);
    }

    public HttpResult(int code, String message) {
        setSuccess(code, message);
    }

    public HttpResult(String jsonString, int code, String message) {
        setSuccessWithPayload(jsonString, code, message);
    }

    /**
     * Used for a 200 response body. It sets succeed with code 0 and leaves the message empty.
     */
    public HttpResult(String jsonString) {
        json = jsonString;
        resultCode = ResultCode.succeed;
        code = 0;
    }

    public String getMessage() {
        return message;
    }

    public void setSuccess(int code, String message) {
        resultCode = ResultCode.succeed;
        this.code = code;

        this.message = message;
    }

    public void setError(ResultCode resultCode, String message) {
        this.resultCode = resultCode;
        // A host-resolution failure message is replaced with a hint to check the network
        // connection. Other messages, and null, are stored unchanged.
        if (message != null && message.startsWith("Unable to resolve host")) {
            message = "网络请求失败，请确认网络连接正常后再重试";
        }
        this.message = message;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setSuccessWithPayload(String payload, int code, String message) {
        this.payload = payload;
        resultCode = ResultCode.succeed;
        this.code = code;

        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getInfo() {
        return info;
    }

    /**
     * Parses on every call. An empty or malformed body yields an empty JSONObject instead of an
     * exception.
     */
    public JSONObject getJson() {
        JSONObject json;
        try {
            json = new JSONObject(this.json);
        } catch (JSONException e) {
            e.printStackTrace();
            json = new JSONObject();
        }
        return json;
    }

    public String getRawJson() {
        return json;
    }

    /**
     * For example, new HttpResult(5, "m") is succeed but has code 5, so it is not a success.
     */
    public boolean isSuccess()
    {
        return (resultCode == ResultCode.succeed && code == 0);
    }

    public enum ResultCode {
        unkonw,
        succeed,
        param_error,
        cancel,
        net_error,
        read_error,
        server_error,
        parse_error
    }

}
