/*
 * Describes a connected mobile client. The constructor sets every string to empty and connected to
 * false, so missing JSON properties keep those values.
 */
package com.dranevex.message.boardat.board;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class MobileDevice {
	public String id;
	public String name;
	public String sessionid;
	public boolean connected;
	public String userid;
	public String username;
	public String usernick;
	
	public MobileDevice() {
		id = "";
		name = "";
		sessionid = "";
		connected = false;
		userid = "";
		username = "";
		usernick = "";
	}
}
