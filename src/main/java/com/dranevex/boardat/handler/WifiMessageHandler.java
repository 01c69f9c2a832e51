/*
 * Handles BOARD/WIFI scan, get and set messages by passing the original request text to
 * MessageSender and answering straight away with a locally built reply. A send that MessageSender
 * accepts gives ERROR_PENDING. A refused send gives ERROR_OTHER for scan and get, and ERROR_WIFI
 * for set.
 */
package com.dranevex.boardat.handler;

import com.dranevex.boardat.message.MessageWrapper;
import com.dranevex.boardat.wifi.MessageSender;
import com.dranevex.message.boardat.wifi.UiWifiRequest;
import com.dranevex.message.boardat.wifi.UiWifiResponse;
import com.dranevex.message.boardat.wifi.WifiSetting;
import com.dranevex.message.base.UiMessage;

public class WifiMessageHandler implements IMessageHandler {

	/**
	 * Returns null for any name other than the three handled ones.
	 */
	@Override
	public MessageWrapper handleRequest(MessageWrapper requestWrapper) {
		
		MessageWrapper result = null;
		
		switch(requestWrapper.mname) {
		
		case "BOARD/WIFI/SCAN":
			result = wifiScan(requestWrapper);
			break;
			
		
		case "BOARD/WIFI/GET":
			result = wifiGet(requestWrapper);
			break;
			
			
		case "BOARD/WIFI/SET":
			result = wifiSet(requestWrapper);
			break;
		
		default:
			break;
		
		}
				
		return result;		
	}

	
	private MessageWrapper wifiGet(MessageWrapper requestWrapper) {
		
		UiWifiResponse response = new UiWifiResponse("1.0", "BOARD/WIFI/GET");
		
		UiWifiRequest request = UiWifiRequest.fromJson(requestWrapper.wholeMessage);
		
		// Assigns the request's args map itself, so the reply echoes every request argument and
		// shares that same map object.
		response.args = request.args;
		
		if (MessageSender.sendMessage(requestWrapper.wholeMessage)) {
			
			response.err = UiMessage.ERROR_PENDING;
			
		} else {
			
			response.err = UiMessage.ERROR_OTHER;
			
		}
		
		return new MessageWrapper(response, requestWrapper.from, requestWrapper.to);
		
	}

	/**
	 * Echoes only bt_device and setting from the request. Without a setting nothing is sent and
	 * err is ERROR_WIFI; a refused send also gives ERROR_WIFI.
	 */
	private MessageWrapper wifiSet(MessageWrapper requestWrapper) {
		
		UiWifiResponse response = new UiWifiResponse("1.0", "BOARD/WIFI/SET");
		
		UiWifiRequest request = UiWifiRequest.fromJson(requestWrapper.wholeMessage);
		
		Object btitem = request.args.get("bt_device");
		
		if (btitem != null) {
			
			response.args.put("bt_device", btitem);
		}
		
		WifiSetting setting = (WifiSetting)request.args.get("setting");
		
		if (setting != null) {
			
			response.args.put("setting", setting);
			
			if (MessageSender.sendMessage(requestWrapper.wholeMessage)) {
				
				response.err = UiMessage.ERROR_PENDING;
				
			} else {
				
				response.err = UiMessage.ERROR_WIFI;
				
			}
			
		} else {
			
			response.err = UiMessage.ERROR_WIFI;
		}
		
		return new MessageWrapper(response, requestWrapper.from, requestWrapper.to);
		
	}

	private MessageWrapper wifiScan(MessageWrapper requestWrapper) {
		
		UiWifiResponse response = new UiWifiResponse("1.0", "BOARD/WIFI/SCAN");
		
		UiWifiRequest request = UiWifiRequest.fromJson(requestWrapper.wholeMessage);
				
		// Shares the request's args map in the same way as wifiGet.
		response.args = request.args;
		
		if (MessageSender.sendMessage(requestWrapper.wholeMessage)) {
		
			response.err = UiMessage.ERROR_PENDING;
		
		} else {
		
			response.err = UiMessage.ERROR_OTHER;
		
		}
		
		return new MessageWrapper(response, requestWrapper.from, requestWrapper.to);
		
	}
	
}
