/*
 * Board connection details used in board messages. Every field starts non-null, so absent JSON
 * properties keep these defaults instead of null.
 */
package com.dranevex.message.boardat.board;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class BoardDevice {
	public String id = "";
	public String boardname = "";
	public boolean connected = false;
	public String ip = ""; 
	public int port = 0;
	public String bt_address = "";
	public String service = "";
	
	public BoardDevice() {}
}
