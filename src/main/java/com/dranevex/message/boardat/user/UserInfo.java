/*
 * Plain JSON record of a user's account state, level, usage counts and contact details.
 */
package com.dranevex.message.boardat.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserInfo {
	// 用户状态
	public static final int STATUS_0 = 0; // 注册待验证
	public static final int STATUS_10 = 10; // 正常
	
	public String userid;
	/**
	 * Holds STATUS_0 or STATUS_10, and a status absent from the JSON stays 0, which is STATUS_0.
	 */
	public int status;
	public int level;
	public long level_expire;
	public long create_time;
	public int snapshot_count;
	public int live_count;
	public boolean is_tourist;
	/**
	 * Contact strings default to empty so absent keys read as empty, while userid and password
	 * default to null.
	 */
	public String username = "";
	public String realname = "";
	public String email = "";
	public String mobile = "";
	public String company = "";
	public String password;
	
}
