/*
 * Request for verify commands such as BOARD/VERIFY/FETCHCODE. A code may ride in args under
 * verify_code, and fromJson rebuilds it as a typed VerifyCode.
 */
package com.dranevex.message.boardat.verify;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dranevex.message.base.UiMessageRequest;
import com.dranevex.message.json.JsonUtils;

/*
 * 验证码请求消息
 * */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UiVerifyRequest extends UiMessageRequest {
	// 指令类型定义
	public static final String NAME_BOARD_VERIFY_FETCHCODE = "BOARD/VERIFY/FETCHCODE"; //下载验证码

	// 参数Key定义
	public static final String ARGS_KEY_VERIFYCODE = "verify_code"; //VerifyCode 验证码数据
	
	public UiVerifyRequest() {
		super();
	}
	
	public UiVerifyRequest(String ver, String mname) {
		super(ver, mname);
	}
	
	public static UiVerifyRequest fromJson(String json) {
		UiVerifyRequest request = JsonUtils.fromJson(json, UiVerifyRequest.class);
		if (null != request) {
			// Unlike the touch-data request, a missing key is not added as null, so absence and a
			// null value stay distinct.
			if (request.args.containsKey(ARGS_KEY_VERIFYCODE)) {
				// The generic value is turned back into JSON text and read as a VerifyCode.
				VerifyCode vc = JsonUtils.fromJson(JsonUtils.toJson(request.args.get(ARGS_KEY_VERIFYCODE)), VerifyCode.class);
				request.args.put(ARGS_KEY_VERIFYCODE, vc);
			}
		}
		return request;
	}
}
