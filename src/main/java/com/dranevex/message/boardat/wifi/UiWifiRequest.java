package com.dranevex.message.boardat.wifi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.dranevex.message.base.UiMessageRequest;
import com.dranevex.message.json.JsonUtils;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UiWifiRequest extends UiMessageRequest {
	// 请求名称:WIFI,扫描
	public static final String NAME_BOARD_WIFI_SCAN = "BOARD/WIFI/SCAN";
	// 请求名称:WIFI,获取
	public static final String NAME_BOARD_WIFI_GET = "BOARD/WIFI/GET";
	// 请求名称:WIFI,设置
	public static final String NAME_BOARD_WIFI_SET = "BOARD/WIFI/SET";

	// 参数：WIFI列表
	public static final String ARGS_KEY_WIFILIST = "wifilist";
	// 参数：设置的WIFI信息
	public static final String ARGS_KEY_SETTING = "setting";
	// 参数：状态信息
	public static final String ARGS_KEY_STATUS = "status";

	/**
	 * Used for JSON binding, and adds none of the three Wi-Fi keys itself.
	 */
	public UiWifiRequest() {
		super();
	}

	public UiWifiRequest(String ver, String mname) {
		super(ver, mname);
		args.put(ARGS_KEY_WIFILIST, null);
		args.put(ARGS_KEY_SETTING, null);
		args.put(ARGS_KEY_STATUS, null);
	}

	/**
	 * Each present argument is converted by writing the value the base parse stored back to JSON
	 * and reading that into its Wi-Fi class. For example, a message carrying only setting ends
	 * with a WifiSetting there and null under wifilist and status. A null result from the first
	 * parse is returned unchanged.
	 */
	public static UiWifiRequest fromJson(String json) {
		UiWifiRequest wifiRequest = JsonUtils.fromJson(json, UiWifiRequest.class);
		if (wifiRequest != null) {
			if (!wifiRequest.args.containsKey(ARGS_KEY_WIFILIST)) {
				wifiRequest.args.put(ARGS_KEY_WIFILIST, null);
			} else {
				ArrayList<WifiItem> list = JsonUtils.fromJson(
						JsonUtils.toJson(wifiRequest.args.get(ARGS_KEY_WIFILIST)),
						new TypeReference<ArrayList<WifiItem>>() {
						});
				wifiRequest.args.put(ARGS_KEY_WIFILIST, list);
			}
			if (!wifiRequest.args.containsKey(ARGS_KEY_SETTING)) {
				wifiRequest.args.put(ARGS_KEY_SETTING, null);
			} else {
				WifiSetting setting = JsonUtils.fromJson(
						JsonUtils.toJson(wifiRequest.args.get(ARGS_KEY_SETTING)), WifiSetting.class);
				wifiRequest.args.put(ARGS_KEY_SETTING, setting);
			}
			if (!wifiRequest.args.containsKey(ARGS_KEY_STATUS)) {
				wifiRequest.args.put(ARGS_KEY_STATUS, null);
			} else {
				WifiStatus status = JsonUtils.fromJson(JsonUtils.toJson(wifiRequest.args.get(ARGS_KEY_STATUS)),
						WifiStatus.class);
				wifiRequest.args.put(ARGS_KEY_STATUS, status);
			}
		}
		return wifiRequest;
	}
}
