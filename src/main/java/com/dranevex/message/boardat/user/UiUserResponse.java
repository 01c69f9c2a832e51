/*
 * Response message for user commands, which carries whatever name the caller passes in.
 */
package com.dranevex.message.boardat.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dranevex.message.base.UiMessageResponse;
import com.dranevex.message.json.JsonUtils;

/*
 * 用户响应消息
 * */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UiUserResponse extends UiMessageResponse {

	public UiUserResponse() {
		super();
	}
	
	/**
	 * mname is passed through unchecked.
	 */
	public UiUserResponse(String ver, String mname) {
		super(ver, mname);
	}
	
	/**
	 * No arg is converted after parsing, so values keep the mapper's generic form.
	 */
	public static UiUserResponse fromJson(String json) {
		return JsonUtils.fromJson(json, UiUserResponse.class);
	}

}
