/*
 * A message fixed to the request type when built from a version and name, with a fromJson that
 * returns this subclass instead of plain UiMessage.
 */
package com.dranevex.message.base;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dranevex.message.json.JsonUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UiMessageRequest extends UiMessage {

    public UiMessageRequest() {
        super();
    }

    public UiMessageRequest(String ver, String mname) {
        super(ver, TYPE_REQUEST, mname);
    }

    public static UiMessageRequest fromJson(String json) {
        return JsonUtils.fromJson(json, UiMessageRequest.class);
    }

}
