/*
 * Jackson-mapped record of a registered board with its identifiers, addresses, status and audit
 * fields; status and the long times are zero when absent from JSON.
 */
package com.dranevex.message.boardat.board;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Board {
	public String id;
	public String name;
	public String name_pinyin;
	public String description;
	public String userid;
	public String ts_sn;
	public String bt_address;
	public String mac_address;
	public int status;
	public String create_by;
	public long create_time;
	public String update_by;
	public long update_time;	  
}
