/*
 * Response counterpart of the search request; it only binds the parent's constructors and JSON
 * parsing to this type and ignores unknown JSON properties.
 */
package com.dranevex.message.boardat.search;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dranevex.message.base.UiMessageResponse;
import com.dranevex.message.json.JsonUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UiSearchResponse extends UiMessageResponse {

    public UiSearchResponse() {
        super();
    }

    public UiSearchResponse(String ver, String mname) {
        super(ver, mname);
    }

    public static UiSearchResponse fromJson(String json) {
        return JsonUtils.fromJson(json, UiSearchResponse.class);
    }
}
