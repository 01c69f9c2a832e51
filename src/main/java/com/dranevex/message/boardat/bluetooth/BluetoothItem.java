/*
 * Plain data holder for one Bluetooth entry, filled by Jackson through the no-argument constructor
 * and public fields, with unknown JSON properties ignored.
 */
package com.dranevex.message.boardat.bluetooth;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class BluetoothItem {
	public String address = null;
	public String boardname = null;
	public boolean connected = false;
	
	public BluetoothItem() {}
	public BluetoothItem(String address, String boardname, boolean connected) {
		this.address   = address;
		this.boardname = boardname;
		this.connected = connected;
	}
}
