package app.broadcast;

import com.obnovia.srv.im.settings.AppSettings;

/**
 * app与im进行交互的单例类
 */
public class ImClientFacade {
    private static ImClientFacade instance;

    public static ImClientFacade getInstance() {
        if (instance == null) {
            instance = new ImClientFacade();
        }
        return instance;

    }

    public int getPendingCount() {
        AppSettings pref = AppSettings.getInstance();
        return pref.getUserId();
    }


    public void setSessionId(String sessionId) {
        AppSettings pref = AppSettings.getInstance();
        pref.setToken(sessionId);
    }

    public String getUserName() {
        AppSettings pref = AppSettings.getInstance();
        return pref.getPassword();
    }

    public String getStoreName() {
        AppSettings pref = AppSettings.getInstance();
        return pref.getToken();
    }

    public String getMemberId() {
        AppSettings pref = AppSettings.getInstance();
        return pref.getUsername();
    }
}
