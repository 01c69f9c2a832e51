/*
 * Response for verify commands, parsed like UiVerifyRequest so that a returned code arrives as a
 * VerifyCode.
 */
package com.dranevex.message.boardat.verify;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dranevex.message.base.UiMessageResponse;
import com.dranevex.message.json.JsonUtils;

/*
 * 验证码响应消息
 * */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UiVerifyResponse extends UiMessageResponse {

	public UiVerifyResponse() {
		super();
	}
	
	public UiVerifyResponse(String ver, String mname) {
		super(ver, mname);
	}
	
	public static UiVerifyResponse fromJson(String json) {
		UiVerifyResponse response = JsonUtils.fromJson(json, UiVerifyResponse.class);
		if (null != response) {
			// Uses the request's key constant, so both directions keep the code under verify_code,
			// and an absent key stays absent.
			if (response.args.containsKey(UiVerifyRequest.ARGS_KEY_VERIFYCODE)) {
				VerifyCode vc = JsonUtils.fromJson(JsonUtils.toJson(response.args.get(UiVerifyRequest.ARGS_KEY_VERIFYCODE)), VerifyCode.class);
				response.args.put(UiVerifyRequest.ARGS_KEY_VERIFYCODE, vc);
			}
		}
		return response;
	}
}
