/*
 * Plain data carried under the setting argument and filled by UiWifiRequest.fromJson; staticIp is
 * false unless the JSON sets it, and proxyPort is held as a string.
 */
package com.dranevex.message.boardat.wifi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WifiSetting {
	public String SSID;
	public String passwd;
	public String capabilities;
	public boolean staticIp = false;
	public String ip;
	public String netmask;
	public String gateway;
	public String dns;
	public String proxyUrl;
	public String proxyPort;
}
