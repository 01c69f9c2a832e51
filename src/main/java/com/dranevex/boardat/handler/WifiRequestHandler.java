/*
 * Routes wifi requests by message name to one of three handlers. Each handler builds a response
 * that carries a copy of the request args and turns the board_device arg into a BoardDevice. It
 * then strips that arg, forwards the rest of the request JSON to the device through DeviceSender,
 * and sets the response error from the send result. A successful send is reported as ERROR_PENDING
 * rather than as plain success. The response envelope keeps the request's sender and receiver in
 * the same order.
 */
package com.dranevex.boardat.handler;

import com.dranevex.boardat.network.DeviceSender;
import com.dranevex.boardat.message.MessageEnvelope;
import com.dranevex.message.boardat.board.BoardDevice;
import com.dranevex.message.boardat.wifi.UiWifiRequest;
import com.dranevex.message.boardat.wifi.UiWifiResponse;
import com.dranevex.message.boardat.wifi.WifiSetting;
import com.dranevex.message.json.JsonUtils;
import com.dranevex.message.base.UiMessage;

import java.util.Map;

public class WifiRequestHandler implements RequestHandler {
	public WifiRequestHandler() {

	}

	@Override
	public MessageEnvelope handle(MessageEnvelope requestEnvelope) {
		// Stays null for any name other than the three handled, so callers get null back for
		// unknown wifi commands.
		MessageEnvelope responseEnvelope = null;
		// handle by different cmd
		switch (requestEnvelope.mname) {
		case "BOARD/WIFI/GET":
			responseEnvelope = handleWifiGet(requestEnvelope);
			break;
		case "BOARD/WIFI/SET":
			responseEnvelope = handleWifiSet(requestEnvelope);
			break;
		case "BOARD/WIFI/SCAN":
			responseEnvelope = handleWifiScan(requestEnvelope);
			break;
		}

		return responseEnvelope;
	}

	private MessageEnvelope handleWifiGet(MessageEnvelope requestEnvelope) {
		// create the response
		UiWifiResponse response = new UiWifiResponse("1.0", "BOARD/WIFI/GET");
		// parse the request
		UiWifiRequest request = UiWifiRequest.fromJson(requestEnvelope.json);
		// copy args
		for (Map.Entry<String, Object> s : request.args.entrySet()) {
			// The args are copied before board_device is removed below, so the response still
			// carries the device entry while the forwarded request does not.
			response.args.put(s.getKey(), s.getValue());
		}
		// send to device
		String json = JsonUtils.toJson(request.args.get("board_device"));
		BoardDevice device = JsonUtils.fromJson(json,
				BoardDevice.class);
		// Removed before request.toJson(), so the device description is not part of what is sent
		// to the device.
		request.args.remove("board_device");

		boolean ret = DeviceSender.sendToDevice(request.toJson(), device);
		if (ret == true) {
			response.err = UiMessage.ERROR_PENDING;
		} else {
			response.err = UiMessage.ERROR_OTHER;
		}
		// wrap the response
		return new MessageEnvelope(response, requestEnvelope.sender, requestEnvelope.receiver);
	}

	private MessageEnvelope handleWifiSet(MessageEnvelope requestEnvelope) {
		// create the response
		UiWifiResponse response = new UiWifiResponse("1.0", "BOARD/WIFI/SET");
		// parse the request
		UiWifiRequest request = UiWifiRequest.fromJson(requestEnvelope.json);
		// copy args
		for (Map.Entry<String, Object> s : request.args.entrySet()) {
			response.args.put(s.getKey(), s.getValue());
		}
		// check wifi setting
		WifiSetting wifiSetting = (WifiSetting) request.args.get("setting");
		if (wifiSetting != null) {
			String json = JsonUtils.toJson(request.args.get("board_device"));
			BoardDevice device = JsonUtils.fromJson(json,
					BoardDevice.class);
			request.args.remove("board_device");

			boolean ret = DeviceSender.sendToDevice(request.toJson(), device);
			if (ret == true) {
				response.err = UiMessage.ERROR_PENDING;
			} else {
				response.err = UiMessage.ERROR_WIFI;
			}
		} else {
			response.err = UiMessage.ERROR_WIFI;
		}
		// wrap the response
		return new MessageEnvelope(response, requestEnvelope.sender, requestEnvelope.receiver);
	}

	private MessageEnvelope handleWifiScan(MessageEnvelope requestEnvelope) {
		// create the response
		UiWifiResponse response = new UiWifiResponse("1.0", "BOARD/WIFI/SCAN");
		// parse the request
		UiWifiRequest request = UiWifiRequest.fromJson(requestEnvelope.json);
		// copy args
		for (Map.Entry<String, Object> s : request.args.entrySet()) {
			response.args.put(s.getKey(), s.getValue());
		}
		// send to device
		String json = JsonUtils.toJson(request.args.get("board_device"));
		BoardDevice device = JsonUtils.fromJson(json,
				BoardDevice.class);
		request.args.remove("board_device");

		boolean ret = DeviceSender.sendToDevice(request.toJson(), device);
		if (ret == true) {
			response.err = UiMessage.ERROR_PENDING;
		} else {
			response.err = UiMessage.ERROR_OTHER;
		}
		// wrap the response
		return new MessageEnvelope(response, requestEnvelope.sender, requestEnvelope.receiver);
	}
}
