/*
 * Declares the preference keys and default values for the app settings, and each instance starts
 * every field at its default, so a freshly built object describes an unconfigured app.
 */
package com.dranevex.boardat.setting;

public class AppSetting {

    public static final boolean DEBUG = false;
    public static final String KEY_SERVER_URL = "server_url";
    public static final String KEY_LANGUAGE = "language";
    public static final String KEY_SESSIONID = "sessionid";
    public static final String KEY_MQTT_URL = "mqtt_url";

    public static final String KEY_LI = "li";
    public static final String KEY_PPT_AUTO_SAVE = "ppt_auto_save";

    public static final boolean DEFAULT_PPT_AUTO_SAVE = false;
    public static String DEFAULT_SERVER_DOMAIN = "api.service.example";
    /**
     * Built from the domain when the class loads, so assigning DEFAULT_SERVER_DOMAIN later does
     * not change this URL or DEFAULT_MQTT_URL.
     */
    public static String DEFAULT_SERVER_URL = "https://" + DEFAULT_SERVER_DOMAIN + "/app/recv";

    public static final String DEFAULT_LANGUAGE = "en";
    /**
     * A null session id is what makes AppSettingUtil.loadSetting generate and store a new one.
     */
    public static final String DEFAULT_SESSIONID = null;
    public static String DEFAULT_MQTT_URL = "ssl://" + DEFAULT_SERVER_DOMAIN + ":8883";

    static {
        DEFAULT_SERVER_DOMAIN = "api.service.example";
        DEFAULT_SERVER_URL = "https://"+DEFAULT_SERVER_DOMAIN+"/app/recv";
        DEFAULT_MQTT_URL =  "ssl://" + DEFAULT_SERVER_DOMAIN + ":8883";
    }

    /**
     * Instance fields copy the static defaults at construction, so reassigning a non-final default
     * later only affects objects created afterwards.
     */
    public String serverUrl = DEFAULT_SERVER_URL;
    public String language = DEFAULT_LANGUAGE;
    public String sessionId = DEFAULT_SESSIONID;
    public String mqttUrl = DEFAULT_MQTT_URL;
    public boolean pptAutoSave = DEFAULT_PPT_AUTO_SAVE;
}
