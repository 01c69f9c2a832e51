/*
 * Parses board responses from JSON, converting the board_device and board_list args entries into
 * BoardDevice and an ArrayList of BoardDevice, using key constants from UiBoardRequest.
 */
package com.dranevex.message.boardat.board;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.dranevex.message.base.UiMessageResponse;
import com.dranevex.message.json.JsonUtils;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown=true)
public class UiBoardResponse extends UiMessageResponse {
	public UiBoardResponse() {}
	public UiBoardResponse(String ver, String mname) {
		super(ver, mname);
	}
	
	/**
	 * Returns null if JsonUtils gives null. Otherwise each present key is serialized back to JSON
	 * and re-parsed into its typed form, overwriting the same entry, while mobile_device and other
	 * keys stay as first parsed.
	 */
	@SuppressWarnings("unchecked")
	public static UiBoardResponse fromJson(String message) {
		UiBoardResponse response = JsonUtils.fromJson(message, UiBoardResponse.class);
		if (response != null) {
			if (response.args.containsKey(UiBoardRequest.ARGS_KEY_BOARD_DEVICE)) {				
				String tmp = JsonUtils.toJson(response.args.get(UiBoardRequest.ARGS_KEY_BOARD_DEVICE));				
				BoardDevice device = JsonUtils.fromJson(tmp, BoardDevice.class);
				response.args.put(UiBoardRequest.ARGS_KEY_BOARD_DEVICE, device);
			}
			if (response.args.containsKey(UiBoardRequest.ARGS_KEY_BOARD_LIST)) {				
				String tmp = JsonUtils.toJson(response.args.get(UiBoardRequest.ARGS_KEY_BOARD_LIST));				
				ArrayList<BoardDevice> devices = JsonUtils.fromJson(tmp, new TypeReference<ArrayList<BoardDevice>>() {});
				response.args.put(UiBoardRequest.ARGS_KEY_BOARD_LIST, devices);
			}
		}
		return response;
	}
}
