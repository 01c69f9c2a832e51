/*
 * Response to a touch-data upload that reuses the request's upload name as its message name.
 */
package com.dranevex.message.boardat.touchdata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dranevex.message.base.UiMessageResponse;
import com.dranevex.message.json.JsonUtils;

/*
 * 触控白板数据响应消息
 * */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UiTouchDataResponse extends UiMessageResponse {

	public UiTouchDataResponse() {
		super();
	}
	
	public UiTouchDataResponse(String ver) {
		super(ver, UiTouchDataRequest.NAME_BOARD_TOUCHDATA_UPLOAD);
	}
	
	/**
	 * No arg is converted, so args values stay in the mapper's generic parsed form.
	 */
	public static UiTouchDataResponse fromJson(String json) {
		return JsonUtils.fromJson(json, UiTouchDataResponse.class);
	}

}
