/*
 * Serves Bluetooth requests from the UI. handleRequest dispatches on the message name to one
 * method per operation. Each of these calls the shared BluetoothUtil singleton and builds a
 * version "1.0" UiBluetoothResponse. Every reply is wrapped with the request's from and to values
 * as they are. Failures are reported through the err field rather than exceptions, and connect and
 * disconnect answer with ERROR_PENDING.
 */
package com.dranevex.boardat.handler;

import com.dranevex.boardat.bluetooth.BluetoothUtil;
import com.dranevex.boardat.message.MessageWrapper;
import com.dranevex.message.boardat.bluetooth.BluetoothItem;
import com.dranevex.message.boardat.bluetooth.UiBluetoothRequest;
import com.dranevex.message.boardat.bluetooth.UiBluetoothResponse;
import com.dranevex.message.base.UiMessage;

import java.util.ArrayList;

public class BluetoothMessageHandler implements IMessageHandler {
	private BluetoothUtil btUtil = null;
	
	public BluetoothMessageHandler(){
		btUtil = BluetoothUtil.getInstance();
	}
	
	@Override
	public MessageWrapper handleRequest(MessageWrapper requestWrapper) {
		// An unrecognised message name matches no case, so null is returned.
		MessageWrapper result = null;
		
		switch(requestWrapper.mname) {
		case "BOARD/BLUETOOTH/SCAN":
			result = startScan(requestWrapper);
			break;
			
		case "BOARD/BLUETOOTH/CONNECT":
			result = connect(requestWrapper);
			break;
			
		case "BOARD/BLUETOOTH/DISCONNECT":
			result = disconnect(requestWrapper);
			break;
			
		case "BOARD/BLUETOOTH/DISABLE":
			result = disableBluetooth(requestWrapper);
			break;
			
		case "BOARD/BLUETOOTH/ENABLE":
			result = enableBluetooth(requestWrapper);
			break;
			
		case "BOARD/BLUETOOTH/STATUS":
			result = getStatus(requestWrapper);
			break;
		}
		
		return result;
	}
	
	private MessageWrapper enableBluetooth(MessageWrapper requestWrapper){
		UiBluetoothResponse response = new UiBluetoothResponse("1.0", "BOARD/BLUETOOTH/ENABLE");
		
		// A false return from BluetoothUtil maps to ERROR_BLUETOOTH; otherwise err keeps the
		// response's default.
		if(btUtil.enableBluetooth() == false) {
			response.err = UiMessage.ERROR_BLUETOOTH;
		}
		
		return new MessageWrapper(response, requestWrapper.from, requestWrapper.to);
	}
	
	private MessageWrapper disableBluetooth(MessageWrapper requestWrapper){
		UiBluetoothResponse response = new UiBluetoothResponse("1.0", "BOARD/BLUETOOTH/DISABLE");
		
		if(btUtil.disableBluetooth() == false) {
			response.err = UiMessage.ERROR_BLUETOOTH;
		}
		
		return new MessageWrapper(response, requestWrapper.from, requestWrapper.to);
	}
	
	private MessageWrapper getStatus(MessageWrapper requestWrapper) {
		UiBluetoothResponse response = new UiBluetoothResponse("1.0", "BOARD/BLUETOOTH/STATUS");
		
		// The status is reported as the string "on" or "off" under the "status" key.
		if(btUtil.isBluetoothEnabled()) {
			response.putValue("status", "on");
		}
		else {
			response.putValue("status", "off");
		}
		
		return new MessageWrapper(response, requestWrapper.from, requestWrapper.to);
	}
	
	
	
	private MessageWrapper startScan(MessageWrapper requestWrapper){
		UiBluetoothResponse response = new UiBluetoothResponse("1.0", "BOARD/BLUETOOTH/SCAN");
		
		// The reply carries an empty "btlist"; this method only starts the scan and adds no
		// devices to the list.
		ArrayList<BluetoothItem> btlist = new ArrayList<BluetoothItem>();		
		response.putValue("btlist", btlist);
		
		btUtil.startScanBluetooth();
		
		return new MessageWrapper(response, requestWrapper.from, requestWrapper.to);
	}


	private MessageWrapper connect(MessageWrapper requestWrapper) {
		UiBluetoothResponse response = new UiBluetoothResponse("1.0", "BOARD/BLUETOOTH/CONNECT");
		
		UiBluetoothRequest request = UiBluetoothRequest.fromJson(requestWrapper.wholeMessage);
		// The device arrives as a BluetoothItem under "bt_device"; it is echoed back, and its
		// address is what gets passed to connect.
		BluetoothItem item = (BluetoothItem)request.args.get("bt_device");
		if(item != null) {
			response.args.put("bt_device", item);
			// A true result marks the connect attempt as under way, so the reply is pending; a
			// false result or a missing device gives ERROR_BLUETOOTH.
			if(btUtil.connect(item.address)) {
				response.err = UiMessage.ERROR_PENDING; // connecting
			}
			else {
				response.err = UiMessage.ERROR_BLUETOOTH;
			}
			
		}
		else {
			response.err = UiMessage.ERROR_BLUETOOTH;
		}
		
		return new MessageWrapper(response, requestWrapper.from, requestWrapper.to);
	}
	
	private MessageWrapper disconnect(MessageWrapper requestWrapper) {
		UiBluetoothResponse response = new UiBluetoothResponse("1.0", "BOARD/BLUETOOTH/DISCONNECT");
		
		UiBluetoothRequest request = UiBluetoothRequest.fromJson(requestWrapper.wholeMessage);
		// The request args are passed back unchanged, and the reply is pending whatever disconnect
		// does.
		response.args = request.args;
		
		btUtil.disconnect();
		
		response.err = UiMessage.ERROR_PENDING; // disconnecting
		
		return new MessageWrapper(response, requestWrapper.from, requestWrapper.to);
	}
}
