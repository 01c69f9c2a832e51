/*
 * A response message that adds an error code, defaulting to success, a text message and a list of
 * extra values. Its fromJson parses into this class so those extra fields are filled from the
 * JSON.
 */
package com.dranevex.message.base;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dranevex.message.json.JsonUtils;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UiMessageResponse extends UiMessage {

    public int err = ERROR_SUCCESS;
    public String msg = "";

    public ArrayList<Object> addition = new ArrayList<>();

    /**
     * Leaves mtype at the inherited request value until JSON or setMtype changes it; only the
     * two-argument constructor sets the response type.
     */
    public UiMessageResponse() {
        super();
    }

    public UiMessageResponse(String ver, String mname) {
        super(ver, TYPE_RESPONSE, mname);
    }

    public int getErr() {
        return err;
    }

    public void setErr(int err) {
        this.err = err;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public ArrayList<Object> getAddition() {
        return addition;
    }


    public void setAddition(ArrayList<Object> addition) {
        this.addition = addition;
    }

    public static UiMessageResponse fromJson(String json) {
        return JsonUtils.fromJson(json, UiMessageResponse.class);
    }
}
