/*
 * Response counterpart for the Wi-Fi messages: the two-argument constructor presets the same three
 * argument keys to null, reusing UiWifiRequest's key constants so both directions use identical
 * names.
 */
package com.dranevex.message.boardat.wifi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dranevex.message.base.UiMessageResponse;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UiWifiResponse extends UiMessageResponse {
	public UiWifiResponse() {
		super();
	}

	public UiWifiResponse(String ver, String mname) {
		super(ver, mname);
		args.put(UiWifiRequest.ARGS_KEY_WIFILIST, null);
		args.put(UiWifiRequest.ARGS_KEY_SETTING, null);
		args.put(UiWifiRequest.ARGS_KEY_STATUS, null);
	}
}
