/*
 * Holds one Wi-Fi list entry; the four-argument constructor sets secure when capabilities contains
 * "WPA" or "WEP" (case-sensitive), so "[WPA2-PSK][ESS]" gives true and "[ESS]" or null gives
 * false, while JSON binding takes secure as sent, false if absent.
 */
package com.dranevex.message.boardat.wifi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WifiItem {
	public String SSID;
	public String capabilities;
	public int frequency;
	public int level;
	public boolean secure = false;

	public WifiItem() {

	}

	public WifiItem(String ssid, String caps, int frequency, int level) {
		this.SSID = ssid;
		this.capabilities = caps;
		this.frequency = frequency;
		this.level = level;
		if (capabilities != null)
			if (capabilities.contains("WPA") || capabilities.contains("WEP")) {
				secure = true;
			}
	}
}
