/*
 * Declares the license set and get message names and two argument keys. Its fromJson only parses
 * into UiLicenseRequest, so args values stay as the base deserialization leaves them and callers
 * must convert them themselves.
 */
package com.dranevex.message.boardat.license;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dranevex.message.base.UiMessageRequest;
import com.dranevex.message.json.JsonUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UiLicenseRequest extends UiMessageRequest {

    public static final String NAME_BOARD_LICENSE_SET = "BOARD/LICENSE/SET";
    public static final String NAME_BOARD_LICENSE_GET = "BOARD/LICENSE/GET";

    public static final String ARGS_KEY_LICENSE_BASE64 = "license_base64";
    public static final String ARGS_KEY_LICENSE_VALID = "license_valid";

    public UiLicenseRequest() {
    }

    public UiLicenseRequest(String ver, String mname) {
        super(ver, mname);
    }

    public static UiLicenseRequest fromJson(String jsonString) {
        return JsonUtils.fromJson(jsonString, UiLicenseRequest.class);
    }
}
