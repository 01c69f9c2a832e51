/*
 * Parses a Bluetooth response from JSON and rewrites the btlist and bt_device entries of its args
 * map as BluetoothItem values, reusing the key constants defined on UiBluetoothRequest.
 */
package com.dranevex.message.boardat.bluetooth;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.dranevex.message.base.UiMessageResponse;
import com.dranevex.message.json.JsonUtils;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown=true)
public class UiBluetoothResponse extends UiMessageResponse {
	/**
	 * Mirrors UiBluetoothRequest.fromJson. A null parse result is returned as is, and keys absent
	 * from args are left untouched, so callers must check each key before casting.
	 */
	@SuppressWarnings("unchecked")
	public static UiBluetoothResponse fromJson(String message) {
		UiBluetoothResponse response = JsonUtils.fromJson(message, UiBluetoothResponse.class);
		if (response != null) {
			if (response.args.containsKey(UiBluetoothRequest.ARGS_KEY_BTLIST)) {				
				String tmp = JsonUtils.toJson(response.args.get(UiBluetoothRequest.ARGS_KEY_BTLIST));				
				ArrayList<BluetoothItem> btlist = JsonUtils.fromJson(tmp, new TypeReference<ArrayList<BluetoothItem>>() {});
				response.args.put(UiBluetoothRequest.ARGS_KEY_BTLIST, btlist);
			}
			if (response.args.containsKey(UiBluetoothRequest.ARGS_KEY_BT_DEVICE)) {				
				String tmp = JsonUtils.toJson(response.args.get(UiBluetoothRequest.ARGS_KEY_BT_DEVICE));				
				BluetoothItem btdevice = JsonUtils.fromJson(tmp, BluetoothItem.class);
				response.args.put(UiBluetoothRequest.ARGS_KEY_BT_DEVICE, btdevice);
			}
		}
		return response;
	}
	
    public UiBluetoothResponse() {}
    public UiBluetoothResponse(String ver, String mname) {
    	super(ver, mname);
    }
}
