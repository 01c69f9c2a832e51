/*
 * JSON record for one verification code: its purpose (TYPE_*), its delivery channel (RECV_TYPE_*),
 * its expiry and the code itself.
 */
package com.dranevex.message.boardat.verify;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VerifyCode {
	// 验证码类型
	public static final int TYPE_USER_ACTIVATE = 0; // 用户激活
	public static final int TYPE_USER_CHANGE_PASSWORD = 1; // 用户修改密码
	public static final int TYPE_USER_RESET_PASSWORD = 2; // 用户重置密码
	// 接收类型
	public static final int RECV_TYPE_EMAIL = 0;//邮箱
	public static final int RECV_TYPE_MOBILE = 1;//手机
	
	public String id;
	/**
	 * Both int fields start at 0, so an absent value reads as TYPE_USER_ACTIVATE or
	 * RECV_TYPE_EMAIL.
	 */
	public int type;
	public int recv_type;
	public long expire_time;
	public String verify_code;
}
