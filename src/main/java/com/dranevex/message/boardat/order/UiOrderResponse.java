/*
 * The response type for order messages. fromJson parses straight into UiOrderResponse with no
 * per-key conversion of args, and the no-argument constructor lets Jackson create the object.
 */
package com.dranevex.message.boardat.order;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dranevex.message.base.UiMessageResponse;
import com.dranevex.message.json.JsonUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UiOrderResponse extends UiMessageResponse {

    public UiOrderResponse() {
    }

    public UiOrderResponse(String ver, String mname) {
        super(ver, mname);
    }

    public static UiOrderResponse fromJson(String jsonString) {
        return JsonUtils.fromJson(jsonString, UiOrderResponse.class);
    }
}
