/*
 * The response type for license messages. fromJson parses straight into UiLicenseResponse without
 * converting any args value, and the no-argument constructor lets Jackson create the object.
 */
package com.dranevex.message.boardat.license;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dranevex.message.base.UiMessageResponse;
import com.dranevex.message.json.JsonUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UiLicenseResponse extends UiMessageResponse {

    public UiLicenseResponse() {
    }

    public UiLicenseResponse(String ver, String mname) {
        super(ver, mname);
    }

    public static UiLicenseResponse fromJson(String jsonString) {
        return JsonUtils.fromJson(jsonString, UiLicenseResponse.class);
    }
}
