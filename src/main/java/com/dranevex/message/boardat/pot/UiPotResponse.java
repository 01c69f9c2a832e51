/*
 * Response counterpart of the POT request: it adds no fields and only binds the parent's
 * constructors and JSON parsing to this type, ignoring unknown JSON properties.
 */
package com.dranevex.message.boardat.pot;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dranevex.message.base.UiMessageResponse;
import com.dranevex.message.json.JsonUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UiPotResponse extends UiMessageResponse {
    public UiPotResponse() {
        super();
    }

    public UiPotResponse(String ver, String mname) {
        super(ver, mname);
    }

    public static UiPotResponse fromJson(String json) {
        return JsonUtils.fromJson(json, UiPotResponse.class);
    }
}
