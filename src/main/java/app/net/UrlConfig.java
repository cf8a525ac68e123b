package app.net;

import app.config.ServerConfig;

/** Update-check address; taken from ServerConfig when this class is first used. */
public class UrlConfig {

    /** Format: %1$s = app versionName, %2$s = channel id. */
    public static String checkVersionUrl = ServerConfig.getServerUrl()
            + "/update/checkversion.php?app=qqcg&version=%1$s&channelid=%2$s";
}
