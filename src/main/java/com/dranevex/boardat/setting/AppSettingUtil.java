/*
 * Keeps one in-memory AppSetting, filled from the persistent AppSettings store by loadSetting, and
 * exposes static getters and setters over it; each string setter updates the in-memory value and
 * then writes it to the store. Until loadSetting runs, the getters return the AppSetting defaults.
 * Login details are turned into JSON, AES/CBC encrypted with a key and IV taken from the session
 * id bytes, Base64 encoded and stored under the li key, so getLoginInfo can only read them back
 * while the session id matches the one saveLoginInfo used. Per-user first-login flags are kept as
 * separate boolean entries.
 */
package com.dranevex.boardat.setting;

import android.annotation.SuppressLint;
import android.util.Base64;

import com.dranevex.boardat.database.AppSettings;
import com.dranevex.message.json.JsonUtils;

import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AppSettingUtil {

    /**
     * The holder class is initialized only on the first getInstance call, so the single instance
     * is created lazily and exactly once under the JVM's class initialization rules.
     */
    private static class AppSettingSingletonHolder {
        public static final AppSettingUtil settingUtil = new AppSettingUtil();
    }

    private static AppSettingUtil getInstance() {
        return AppSettingSingletonHolder.settingUtil;
    }

    /**
     * Reads each setting from the store, falling back to defaults; when nothing is stored, the
     * language comes from the device locale, and a missing or unusable session id is replaced by a
     * new random one that is also persisted.
     */
    public static void loadSetting() {
        AppSettings appSetting = new AppSettings();
        getInstance().setting.serverUrl = appSetting.getString(AppSetting.KEY_SERVER_URL, AppSetting.DEFAULT_SERVER_URL);

        String strLanguage = AppSetting.DEFAULT_LANGUAGE;
        Locale curLocale = Locale.getDefault();
        String curLanguage = curLocale.getLanguage();
        Locale zh = new Locale("zh");
        Locale ja = new Locale("ja");
        // Maps the device locale to a language tag: zh with country CN gives zh-Hans, any other zh
        // gives zh-Hant, ja gives ja, and anything else gives en. For example, a zh_TW locale
        // yields zh-Hant.
        if (curLanguage.equalsIgnoreCase(zh.getLanguage())) {
            if (Locale.getDefault().getCountry().equalsIgnoreCase("CN")) { // 目前只支持简繁体，这里先对大陆内使用简体中文
                strLanguage = "zh-Hans";
            } else {
                strLanguage = "zh-Hant";
            }
        } else if (curLanguage.equalsIgnoreCase(ja.getLanguage())) {
            strLanguage = "ja";
        } else {
            strLanguage = "en";
        }


        getInstance().setting.language = appSetting.getString(AppSetting.KEY_LANGUAGE, strLanguage);
        // A stored language starting with http is treated as unusable and replaced by the
        // locale-derived tag; this replacement is only kept in memory, not written back.
        if (getInstance().setting.language.startsWith("http")) {
            getInstance().setting.language = strLanguage;
        }

        getInstance().setting.sessionId = appSetting.getString(AppSetting.KEY_SESSIONID, AppSetting.DEFAULT_SESSIONID);
        // setStrSetting both assigns the in-memory field and persists it, so the checks below see
        // the new id.
        if (getInstance().setting.sessionId == null) {
            // Removing the four hyphens from a 36-character UUID string leaves 32 hex characters,
            // upper-cased with a fixed locale.
            setStrSetting(AppSetting.KEY_SESSIONID, UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US));
        }
        // An id equal to the language tag or starting with http is regenerated too; this check
        // relies on the null case being handled above, or equalsIgnoreCase would throw.
        if (getInstance().setting.sessionId.equalsIgnoreCase(getInstance().setting.language)
                || getInstance().setting.sessionId.startsWith("http")) {
            setStrSetting(AppSetting.KEY_SESSIONID, UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US));
        }
        getInstance().setting.mqttUrl = appSetting.getString(AppSetting.KEY_MQTT_URL, AppSetting.DEFAULT_MQTT_URL);

        getInstance().setting.pptAutoSave = appSetting.getBoolean(AppSetting.KEY_PPT_AUTO_SAVE, AppSetting.DEFAULT_PPT_AUTO_SAVE);
    }

    /**
     * Returns the in-memory value for one of the four string keys; any other key, including li and
     * ppt_auto_save, yields null. A null key throws NullPointerException from the string switch.
     */
    public static String getStrSetting(String key) {
        switch (key) {
            case AppSetting.KEY_LANGUAGE:
                return getInstance().setting.language;
            case AppSetting.KEY_MQTT_URL:
                return getInstance().setting.mqttUrl;
            case AppSetting.KEY_SESSIONID:
                return getInstance().setting.sessionId;
            case AppSetting.KEY_SERVER_URL:
                return getInstance().setting.serverUrl;
        }
        return null;
    }

    // Boolean settings are always reported as false
    public static boolean getBoolSetting(String key) {
        switch (key) {
            case AppSetting.KEY_PPT_AUTO_SAVE:
                return false;
        }
        return false;
    }

    /**
     * Sets the in-memory field before writing to the store, so getters see the new value even when
     * the store reports failure; an unknown key changes nothing and returns false.
     */
    public static boolean setStrSetting(String key, String value) {
        boolean success = false;
        switch (key) {
            case AppSetting.KEY_LANGUAGE:
                getInstance().setting.language = value;
                success = new AppSettings().putString(AppSetting.KEY_LANGUAGE, getInstance().setting.language);
                break;
            case AppSetting.KEY_MQTT_URL:
                getInstance().setting.mqttUrl = value;
                success = new AppSettings().putString(AppSetting.KEY_MQTT_URL, getInstance().setting.mqttUrl);
                break;
            case AppSetting.KEY_SESSIONID:
                getInstance().setting.sessionId = value;
                success = new AppSettings().putString(AppSetting.KEY_SESSIONID, getInstance().setting.sessionId);
                break;
            case AppSetting.KEY_SERVER_URL:
                getInstance().setting.serverUrl = value;
                success = new AppSettings().putString(AppSetting.KEY_SERVER_URL, getInstance().setting.serverUrl);
                break;
        }
        return success;
    }

    // Boolean settings are not stored
    public static boolean setBoolSetting(String key, boolean value) {
        switch (key) {
            case AppSetting.KEY_PPT_AUTO_SAVE:
                return false;
        }
        return false;
    }

    /**
     * Returns a separate AppSetting holding the current values, so callers can change it without
     * touching the shared instance.
     */
    public static AppSetting getAllSetting() {
        AppSetting all = new AppSetting();
        all.pptAutoSave = getInstance().setting.pptAutoSave;
        all.language = getInstance().setting.language;
        all.mqttUrl = getInstance().setting.mqttUrl;
        all.serverUrl = getInstance().setting.serverUrl;
        all.sessionId = getInstance().setting.sessionId;
        return all;
    }


    /**
     * The shared settings object that every static accessor reads and writes; it is assigned once,
     * in the private constructor.
     */
    private AppSetting setting = null;

    private AppSettingUtil() {
        setting = new AppSetting();
    }

    /**
     * Builds the 32-byte AES-256 key from the session id's bytes in the platform default charset:
     * Arrays.copyOf truncates longer input and pads shorter input with zero bytes, so a
     * 32-character ASCII id fills it exactly. If the session id is null, the stack trace is
     * printed and null is returned.
     */
    private static byte[] getKey() {
        byte[] key = null;
        try {
            key = Arrays.copyOf(getInstance().setting.sessionId.getBytes(), 32);//256 bit
        } catch (Exception e) {
            e.printStackTrace();
        }
        return key;
    }

    /**
     * Uses the first 16 bytes of the same session id bytes as the CBC IV, so the IV is the first
     * half of the key.
     */
    private static byte[] getIV() {
        byte[] iv = null;
        try {
            iv = Arrays.copyOf(getInstance().setting.sessionId.getBytes(), 16);//128 bit
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iv;
    }


    /**
     * Reverses saveLoginInfo by Base64-decoding the stored li string, decrypting it with the
     * session-derived key and IV, and parsing the JSON. Returns null when nothing is stored, and
     * also when any step throws, with the stack trace printed.
     */
    @SuppressLint("TrulyRandom")
    public static AppLoginInfo getLoginInfo() {
        AppLoginInfo loginInfo = null;
        try {
            AppSettings settings = new AppSettings();
            String li = settings.getString(AppSetting.KEY_LI, null);
            if (li == null) {
                return null;
            }
            SecretKeySpec skeySpec = new SecretKeySpec(getKey(), "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(getIV());
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParameterSpec);

            // NO_WRAP must match the flag saveLoginInfo uses when encoding.
            byte[] encrypted = Base64.decode(li, Base64.NO_WRAP);
            byte[] decrypted = cipher.doFinal(encrypted);
            String json = new String(decrypted, "utf-8");
            loginInfo = JsonUtils.fromJson(json, AppLoginInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return loginInfo;
    }

    /**
     * Returns false for null input or when any step throws; it returns true once the Base64 text
     * has been handed to the store, without checking the store's own result.
     */
    @SuppressLint("TrulyRandom")
    public static boolean saveLoginInfo(AppLoginInfo loginInfo) {
        boolean success = false;
        if (loginInfo == null) {
            return success;
        }
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(getKey(), "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(getIV());
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec);
            String json = JsonUtils.toJson(loginInfo);
            byte[] encrypted = cipher.doFinal(json.getBytes("utf-8"));
            String li = Base64.encodeToString(encrypted, Base64.NO_WRAP);
            AppSettings settings = new AppSettings();
            settings.putString(AppSetting.KEY_LI, li);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    public static void clearLoginInfo() {
        AppSettings settings = new AppSettings();
        settings.putString(AppSetting.KEY_LI, null);
    }

    /**
     * Records that the user id has logged in, under a key made of the logined_ prefix plus the id;
     * isFirstLogin reads the same key.
     */
    public static void storeLoginedUser(String userId) {
        AppSettings settings = new AppSettings();
        settings.putBoolean("logined_" + userId, true);
    }

    /**
     * Stays true until storeLoginedUser has run for this id, because a missing flag reads as false
     * and is then negated.
     */
    public static boolean isFirstLogin(String userId) {
        AppSettings settings = new AppSettings();
        return !settings.getBoolean("logined_" + userId, false);
    }
}
