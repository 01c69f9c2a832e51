package com.dranevex.message.boardat.pot;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dranevex.message.base.UiMessageResponse;
import com.dranevex.message.json.JsonUtils;

/**
 * Reply for POT requests. Unknown JSON fields are skipped rather than failing the parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UiPotResponse extends UiMessageResponse {
    public UiPotResponse() {
        super();
    }

    public UiPotResponse(String id, String name) {
        super(id, name);
    }

    public static UiPotResponse fromJson(String json) {
        return JsonUtils.fromJson(json, UiPotResponse.class);
    }
}
