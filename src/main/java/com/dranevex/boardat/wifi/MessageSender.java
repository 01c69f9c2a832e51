/*
 * Forwards a text message to the Bluetooth singleton and returns its success flag.
 */
package com.dranevex.boardat.wifi;

import com.dranevex.boardat.bluetooth.BluetoothUtil;

public class MessageSender {
	public static boolean sendMessage(String message){
		return BluetoothUtil.getInstance().sendMessage(message);
	}
}
