/*
 * Parses a UI Bluetooth message from JSON. It then replaces the loosely typed values under the
 * btlist and bt_device keys of the inherited args map with BluetoothItem objects, so callers can
 * cast them directly. The constants name the message kinds and the args keys that
 * UiBluetoothResponse also uses.
 */
package com.dranevex.message.boardat.bluetooth;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.dranevex.message.base.UiMessageRequest;
import com.dranevex.message.json.JsonUtils;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown=true)
public class UiBluetoothRequest extends UiMessageRequest {
	public static final String NAME_BOARD_BLUETOOTH_ENABLE     = "BOARD/BLUETOOTH/ENABLE";
	public static final String NAME_BOARD_BLUETOOTH_DISABLE    = "BOARD/BLUETOOTH/DISABLE";
	public static final String NAME_BOARD_BLUETOOTH_SCAN       = "BOARD/BLUETOOTH/SCAN";
	public static final String NAME_BOARD_BLUETOOTH_CONNECT    = "BOARD/BLUETOOTH/CONNECT";
	public static final String NAME_BOARD_BLUETOOTH_DISCONNECT = "BOARD/BLUETOOTH/DISCONNECT";	
	public static final String NAME_BOARD_BLUETOOTH_STATUS     = "BOARD/BLUETOOTH/STATUS";
	
	public static final String ARGS_KEY_SCAN_FINISHED = "scan_finished";    
	public static final String ARGS_KEY_STATUS        = "status";
	public static final String ARGS_KEY_BTLIST        = "btlist";
	public static final String ARGS_KEY_BT_DEVICE     = "bt_device";
	
	
	/**
	 * Returns null when JsonUtils yields null for the message. Otherwise, for each known key that
	 * is present, it writes the generic value back to JSON, parses that text into the target type
	 * and overwrites the same key.
	 */
	@SuppressWarnings("unchecked")
	public static UiBluetoothRequest fromJson(String message) {
		UiBluetoothRequest request = JsonUtils.fromJson(message, UiBluetoothRequest.class);
		if (request != null) {
			if (request.args.containsKey(ARGS_KEY_BTLIST)) {				
				String tmp = JsonUtils.toJson(request.args.get(ARGS_KEY_BTLIST));				
				// The anonymous TypeReference keeps the element type, so the list holds
				// BluetoothItem objects rather than plain maps.
				ArrayList<BluetoothItem> btlist = JsonUtils.fromJson(tmp, new TypeReference<ArrayList<BluetoothItem>>() {});
				request.args.put(ARGS_KEY_BTLIST, btlist);
			}
			if (request.args.containsKey(ARGS_KEY_BT_DEVICE)) {				
				String tmp = JsonUtils.toJson(request.args.get(ARGS_KEY_BT_DEVICE));				
				BluetoothItem btdevice = JsonUtils.fromJson(tmp, BluetoothItem.class);
				request.args.put(ARGS_KEY_BT_DEVICE, btdevice);
			}
		}
		return request;
	}
	
	public UiBluetoothRequest() {}
	public UiBluetoothRequest(String ver, String mname) {
		super(ver, mname);
	}
}
