/*
 * Plain data carried under the status argument and filled by UiWifiRequest.fromJson; connected and
 * staticIp stay false unless the JSON sets them.
 */
package com.dranevex.message.boardat.wifi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WifiStatus {
	public boolean connected = false;
	public String SSID;
	public boolean staticIp = false;
	public String ip;
	public String netmask;
	public String gateway;
	public String dns;
	public String proxyUrl;
	public String proxyPort;
}
