/*
 * Holds the order message names and a plain fromJson into UiOrderRequest. No argument keys are
 * declared here, so any args an order message carries use names defined elsewhere and stay
 * unconverted after parsing.
 */
package com.dranevex.message.boardat.order;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dranevex.message.base.UiMessageRequest;
import com.dranevex.message.json.JsonUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UiOrderRequest extends UiMessageRequest {

    public static final String NAME_BOARD_ORDER_PAY = "BOARD/ORDER/PAY";
    public static final String NAME_BOARD_ORDER_NOTIFY = "BOARD/ORDER/NOTIFY";
    public static final String NAME_BOARD_ORDER_CREATE = "BOARD/ORDER/CREATE";

    public UiOrderRequest() {
    }

    public UiOrderRequest(String ver, String mname) {
        super(ver, mname);
    }

    public static UiOrderRequest fromJson(String jsonString) {
        return JsonUtils.fromJson(jsonString, UiOrderRequest.class);
    }
}
