/*
 * Builds and parses the BOARD/TOUCHDATA/UPLOAD message that sends one board's touch data. Args
 * carry the board ID under boardid and a TouchDataPackage under data. After fromJson both keys are
 * present and data holds a typed package.
 */
package com.dranevex.message.boardat.touchdata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dranevex.message.base.UiMessageRequest;
import com.dranevex.message.json.JsonUtils;

/*
 * 触控白板数据请求消息
 * */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UiTouchDataRequest extends UiMessageRequest {
	// 指令类型定义
	public static final String NAME_BOARD_TOUCHDATA_UPLOAD = "BOARD/TOUCHDATA/UPLOAD"; //触控数据上传

	// 参数Key定义
	public static final String ARGS_KEY_BOARDID = "boardid"; //String 触控白板ID
	public static final String ARGS_KEY_DATA = "data"; //TouchDataPackage 触控数据包
	
	public UiTouchDataRequest() {
		super();
	}
	
	/**
	 * Only the board ID is stored here, and the package is put under ARGS_KEY_DATA separately.
	 */
	public UiTouchDataRequest(String ver, String boardid) {
		super(ver, NAME_BOARD_TOUCHDATA_UPLOAD);
		this.args.put(ARGS_KEY_BOARDID, boardid);
	}
	
	public static UiTouchDataRequest fromJson(String json) {
		UiTouchDataRequest request = JsonUtils.fromJson(json, UiTouchDataRequest.class);
		if (null != request) {
			// Absent keys are added with null values, so a later get returns null rather than
			// depending on containsKey.
			if (!request.args.containsKey(ARGS_KEY_BOARDID)) {
				request.args.put(ARGS_KEY_BOARDID, null);
			}
			if (!request.args.containsKey(ARGS_KEY_DATA)) {
				request.args.put(ARGS_KEY_DATA, null);
			} else {
				// The parsed value is turned back into JSON text and read by
				// TouchDataPackage.fromJson, which also types its frames.
				TouchDataPackage tdp = TouchDataPackage.fromJson(JsonUtils.toJson(request.args.get(ARGS_KEY_DATA)));
				request.args.put(ARGS_KEY_DATA, tdp);
			}
		}
		return request;
	}

}
