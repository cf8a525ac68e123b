/*
 * Gives one shared entry point for reading and updating the IM login values: user id, username,
 * password and token. It keeps no state of its own, and each method fetches the AppSettings
 * instance and reads or writes through it.
 */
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

    public int getUserId() {
        AppSettings pref = AppSettings.getInstance();
        return pref.getUserId();
    }


    public void setToken(String token) {
        AppSettings pref = AppSettings.getInstance();
        pref.setToken(token);
    }

    public String getPassword() {
        AppSettings pref = AppSettings.getInstance();
        return pref.getPassword();
    }

    public String getToken() {
        AppSettings pref = AppSettings.getInstance();
        return pref.getToken();
    }

    public String getUsername() {
        AppSettings pref = AppSettings.getInstance();
        return pref.getUsername();
    }
}
