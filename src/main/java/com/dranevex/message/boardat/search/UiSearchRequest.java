/*
 * Request message for a board-wide search, naming one message and two args keys. Construction and
 * JSON parsing come from the parent and from JsonUtils.
 */
package com.dranevex.message.boardat.search;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dranevex.message.base.UiMessageRequest;
import com.dranevex.message.json.JsonUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UiSearchRequest extends UiMessageRequest {

    public static final String NAME_BOARD_SEARCH_ALL = "BOARD/SEARCH/ALL";

    /**
     * Keys into the inherited args map; values stored under them are not converted to any typed
     * form after fromJson.
     */
    public static final String ARGS_KEY_KEYWORD = "keyword";
    public static final String ARGS_KEY_RESULT = "result";

    public UiSearchRequest() {
        super();
    }

    public UiSearchRequest(String ver, String mname) {
        super(ver, mname);
    }

    public static UiSearchRequest fromJson(String json) {
        return JsonUtils.fromJson(json, UiSearchRequest.class);
    }
}
