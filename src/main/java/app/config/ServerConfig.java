package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Where the app's servers are. Each address is looked up, first found wins:
 * <ol>
 * <li>{@link #customBizServer} (biz API only): a private server chosen at login by account prefix;</li>
 * <li>the system property {@code xunxin.server} (e.g. "http://127.0.0.1:8765"): points every
 * address at one server, as the tests and the stub server do;</li>
 * <li>the "gps" preferences that {@code UpdateChecker} saves from the server list reply
 * (server_biz_mapi, server_update, server_media, website_app, website_shop, ...);</li>
 * <li>{@link #DEFAULT_SERVER}, this machine.</li>
 * </ol>
 */
public class ServerConfig {

    /** System property that points the app at a server, e.g. -Dxunxin.server=http://127.0.0.1:8765 */
    public static final String SERVER_PROPERTY = "xunxin.server";
    /** Port of the stub server when nothing else is set. */
    public static final int DEFAULT_PORT = 8765;
    public static final String DEFAULT_SERVER = "http://127.0.0.1:" + DEFAULT_PORT;
    /** Preferences file the server list reply is saved in (see UpdateChecker). */
    public static final String PREFS = "gps";

    /** Set at login to a private server's API address for accounts of that server; "" for the normal one. */
    public static String customBizServer = "";

    /*
     * Business ids of the vendor push channels, as registered with the IM service's console for this
     * app. No ids are registered for this build, so the tokens go out under id 0.
     */
    public static long imAppIdLongAlt = 0L;
    public static int pushCodeA = 0;
    public static long pushCodeC = 0L;
    public static long pushCodeD = 0L;

    private static Context context;

    /** Called by the Application so the saved server list can be read. */
    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    private static String lookup(String prefKey, String fallback) {
        String prop = System.getProperty(SERVER_PROPERTY);
        if (!TextUtils.isEmpty(prop)) {
            return trim(prop);
        }
        if (context != null) {
            String saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(prefKey, "");
            if (!TextUtils.isEmpty(saved)) {
                return trim(saved);
            }
        }
        return fallback;
    }

    private static String trim(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** The shop API server: requests go to getBizMapiServer() + "/xxapi/index.php?act=...". */
    public static String getBizMapiServer() {
        if (!TextUtils.isEmpty(customBizServer)) {
            return trim(customBizServer);
        }
        return lookup("server_biz_mapi", DEFAULT_SERVER);
    }

    /** The update server (checkversion.php). */
    public static String getServerUrl() {
        return lookup("server_update", DEFAULT_SERVER);
    }

    /** The media server that takes uploads at "/upload.php". */
    public static String getMediaServer() {
        return lookup("server_media", DEFAULT_SERVER);
    }

    /** The app's web site (agreements, share and recharge pages). */
    public static String getAppWebsite() {
        return lookup("website_app", DEFAULT_SERVER);
    }

    /** The shop web site (goods pages). */
    public static String getShopWebsite() {
        return lookup("website_shop", DEFAULT_SERVER);
    }

    /** The global shop domain for goods share links and label QR codes. */
    public static String getGlobalShopDomain() {
        return lookup("global_shop_domain", DEFAULT_SERVER);
    }

    /** JSON object {account prefix: {"server_cnt_mapi": url, ...}} of private servers, or "". */
    public static String getPrivateServers() {
        if (context == null) {
            return "";
        }
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("private_servers", "");
    }

    /**
     * After a failed login: forgets the saved server-list version, so the next update check fetches
     * the list again (the addresses saved may be stale).
     */
    public static void reportDefaultVersion() {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        editor.remove("version");
        editor.apply();
    }
}
