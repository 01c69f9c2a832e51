/*
 * Response counterpart of the settings request; it adds no fields and only binds the parent's
 * constructors and JSON parsing to this type.
 */
package com.dranevex.message.boardat.setting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dranevex.message.base.UiMessageResponse;
import com.dranevex.message.json.JsonUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UiSettingResponse extends UiMessageResponse {
    public UiSettingResponse() {
        super();
    }

    public UiSettingResponse(String ver, String mname) {
        super(ver, mname);
    }

    public static UiSettingResponse fromJson(String json) {
        return JsonUtils.fromJson(json, UiSettingResponse.class);
    }
}
