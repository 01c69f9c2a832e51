/*
 * Parses board messages from JSON and turns the board_device, board_list and mobile_device entries
 * of the inherited args map into BoardDevice, a list of BoardDevice and MobileDevice objects. The
 * key constants declared here are also read by UiBoardResponse.
 */
package com.dranevex.message.boardat.board;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.dranevex.message.base.UiMessageRequest;
import com.dranevex.message.json.JsonUtils;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown=true)
public class UiBoardRequest extends UiMessageRequest {
	public static final String NAME_BOARD_SCAN       = "BOARD/SCAN";
	public static final String NAME_BOARD_CONNECT    = "BOARD/CONNECT";
	public static final String NAME_BOARD_DISCONNECT = "BOARD/DISCONNECT";
	public static final String NAME_BOARD_REGISTER   = "BOARD/REGISTER";
	public static final String NAME_BOARD_HEARTBEAT  = "BOARD/HEARTBEAT";
	public static final String NAME_BOARD_RING       = "BOARD/RING";
	
	public static final String ARGS_KEY_SCAN_FINISHED = "scan_finished";
	public static final String ARGS_KEY_BOARD_DEVICE  = "board_device";
	public static final String ARGS_KEY_BOARD_LIST    = "board_list";
	public static final String ARGS_KEY_MOBILE_DEVICE = "mobile_device";
	
	
	public UiBoardRequest() {}
	public UiBoardRequest(String ver, String mname) {
		super(ver, mname);
	}
	
	/**
	 * Each present key is round-tripped: its generic value is written back to JSON text and parsed
	 * into the concrete type, and the result replaces the entry in place. A null parse result is
	 * returned unchanged.
	 */
	@SuppressWarnings("unchecked")
	public static UiBoardRequest fromJson(String message) {
		UiBoardRequest request = JsonUtils.fromJson(message, UiBoardRequest.class);
		if (request != null) {
			if (request.args.containsKey(ARGS_KEY_BOARD_DEVICE)) {				
				String tmp = JsonUtils.toJson(request.args.get(ARGS_KEY_BOARD_DEVICE));				
				BoardDevice value = JsonUtils.fromJson(tmp, BoardDevice.class);
				request.args.put(ARGS_KEY_BOARD_DEVICE, value);
			}
			if (request.args.containsKey(ARGS_KEY_BOARD_LIST)) {				
				String tmp = JsonUtils.toJson(request.args.get(ARGS_KEY_BOARD_LIST));				
				// TypeReference preserves the element type, so list entries become BoardDevice
				// objects.
				ArrayList<BoardDevice> value = JsonUtils.fromJson(tmp, new TypeReference<ArrayList<BoardDevice>>() {});
				request.args.put(ARGS_KEY_BOARD_LIST, value);
			}
			// Only requests convert mobile_device; UiBoardResponse.fromJson leaves that key in its
			// generic form.
			if (request.args.containsKey(ARGS_KEY_MOBILE_DEVICE)) {
				String tmp = JsonUtils.toJson(request.args.get(ARGS_KEY_MOBILE_DEVICE));				
				MobileDevice value = JsonUtils.fromJson(tmp, MobileDevice.class);
				request.args.put(ARGS_KEY_MOBILE_DEVICE, value);
			}
		}
		return request;
	}
}
