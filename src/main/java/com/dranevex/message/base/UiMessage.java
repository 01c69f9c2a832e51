/*
 * A JSON message envelope carrying a version, a request-or-response type, a name, a unique
 * sequence id and a millisecond timestamp, plus a free-form args map. Serialization goes through
 * JsonUtils, and unknown fields are ignored when reading. The typed getters convert a stored value
 * through its string form and fall back to the caller's default when the key is absent or
 * conversion fails.
 */
package com.dranevex.message.base;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dranevex.message.json.JsonUtils;

import java.util.HashMap;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UiMessage {

    public static final String VERSION_1_0 = "1.0";
    public static final int TYPE_REQUEST = 0;
    public static final int TYPE_RESPONSE = 1;
    /**
     * Response error codes: zero means success, and every other code here is negative.
     */
    public static final int ERROR_SUCCESS = 0;
    public static final int ERROR_PENDING = -1;
    public static final int ERROR_BLUETOOTH = -3;
    public static final int ERROR_WIFI = -2;
    public static final int ERROR_OTHER = -99;
    public static final int ERROR_PARAMETERS = -5;
    public static final int ERROR_NETWORK = -6;
    public static final int ERROR_AUTHENTICATION = -7;
    public static final int ERROR_USER = -4;
    public static final int ERROR_PAY_CANCEL = -20;
    public static final int ERROR_PAY_ERROR = -21;
    public static final String ARGS_KEY_USERID = "userid";
    public static final String ARGS_KEY_TOKEN = "token";
    public static final String ARGS_KEY_BOARDID = "boardid";
    public static final String ARGS_KEY_AUTHCODE = "auth_code";


    public String ver = "";
    public int mtype = TYPE_REQUEST;
    public String mname = "";
    /**
     * Each new message gets a 32-character hex id from a random UUID with its hyphens removed, and
     * ts gets the creation time; refresh renews both.
     */
    public String seq = UUID.randomUUID().toString().replaceAll("-", "");

    // System.currentTimeMillis()
    public long ts = System.currentTimeMillis();

    public HashMap<String, Object> args = new HashMap<>();

    public UiMessage() {
    }

    /**
     * Sets only the header fields; seq, ts and an empty args map come from the field initializers.
     */
    public UiMessage(String ver, int mtype, String mname) {
        this.ver = ver;
        this.mtype = mtype;
        this.mname = mname;
    }


    /**
     * Gives the message a new sequence id and timestamp, as at construction, leaving its type,
     * name, version and args unchanged.
     */
    public void refresh() {
        this.seq = UUID.randomUUID().toString().replaceAll("-", "");
        this.ts = System.currentTimeMillis();
    }


    public String toJson() {
        return JsonUtils.toJson(this);
    }

    public static UiMessage fromJson(String json) {
        return JsonUtils.fromJson(json, UiMessage.class);
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public int getMtype() {
        return mtype;
    }

    public void setMtype(int mtype) {
        this.mtype = mtype;
    }

    public String getMname() {
        return mname;
    }

    public void setMname(String mname) {
        this.mname = mname;
    }

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }


    public Long getTs() {
        return ts;
    }


    public void setTs(long ts) {
        this.ts = ts;
    }

    /**
     * Returns the live map, not a copy, so changes made through it alter the message.
     */
    public HashMap<String, Object> getArgs() {
        return args;
    }

    /**
     * Replaces the map outright; with a null map, putValue throws NullPointerException while the
     * typed getters return their defaults.
     */
    public void setArgs(HashMap<String, Object> args) {
        this.args = args;
    }

    public void putValue(String key, String value) {
        args.put(key, value);
    }

    /**
     * Stores the value boxed as an Integer, which getIntValue parses back exactly through its
     * string form.
     */
    public void putValue(String key, int value) {
        args.put(key, value);
    }

    /**
     * Stored as a Float, so getDoubleValue reads it through Float's string: 0.1f becomes "0.1" and
     * then the double 0.1.
     */
    public void putValue(String key, float value) {
        args.put(key, value);
    }

    public void putValue(String key, Object value) {
        args.put(key, value);
    }

    /**
     * Returns the value's toString, so numbers come back as text, e.g. 5 gives "5"; a stored null
     * throws inside the try and yields defValue.
     */
    public String getStringValue(String key, String defValue) {
        try {
            if (args.containsKey(key)) {
                return args.get(key).toString();
            }
        } catch (Exception e) {
        }
        return defValue;
    }

    /**
     * Parses the value's string form, so an Integer 7 or the String "7" give 7, while 7.5 or "abc"
     * fail to parse and return defValue.
     */
    public int getIntValue(String key, int defValue) {
        try {
            if (args.containsKey(key)) {
                return Integer.parseInt(args.get(key).toString());
            }
        } catch (Exception e) {
        }
        return defValue;
    }

    public float getFloatValue(String key, float defValue) {
        try {
            if (args.containsKey(key)) {
                return Float.parseFloat(args.get(key).toString());
            }
        } catch (Exception e) {
        }
        return defValue;
    }

    public double getDoubleValue(String key, double defValue) {
        try {
            if (args.containsKey(key)) {
                return Double.parseDouble(args.get(key).toString());
            }
        } catch (Exception e) {
        }
        return defValue;
    }

    /**
     * Returns the stored object itself, including a stored null, because only key presence is
     * checked.
     */
    public Object getObjectValue(String key, Object defValue) {
        try {
            if (args.containsKey(key)) {
                return args.get(key);
            }
        } catch (Exception e) {
        }
        return defValue;
    }


}
