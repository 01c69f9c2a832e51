/*
 * Plain holder for one host IPv4 address and its broadcast address, both empty by default.
 */
package com.dranevex.boardat.wifi;

public class IPAddressSet {
	public String hostIp = "";
	public String broadcastIp = "";
	
	public IPAddressSet(){}
	public IPAddressSet(String hostIp, String broadcastIp){
		this.hostIp = hostIp;
		this.broadcastIp = broadcastIp;
	}
}
