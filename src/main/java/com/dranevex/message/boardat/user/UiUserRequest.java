/*
 * Names the user commands and wraps them in a request message. The commands are info,
 * registration, login, logout, password, mobile and company updates, service notices, level cost
 * cards, tourist creation and password recovery. Unlike the touch-data and verify requests, it
 * defines no arg keys and does no typed conversion when parsing.
 */
package com.dranevex.message.boardat.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dranevex.message.base.UiMessageRequest;
import com.dranevex.message.json.JsonUtils;

/*
 * 用户请求消息
 * */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UiUserRequest extends UiMessageRequest {
	// 指令类型定义
	public static final String NAME_BOARD_USER_INFO = "BOARD/USER/INFO"; //获取用户信息
	public static final String NAME_BOARD_USER_REGISTER = "BOARD/USER/REGISTER"; //用户注册
	public static final String NAME_BOARD_USER_LOGIN = "BOARD/USER/LOGIN"; //用户登录
	public static final String NAME_BOARD_USER_LOGOUT = "BOARD/USER/LOGOUT"; //用户注销
	public static final String NAME_BOARD_USER_UPDATE_PASSWORD = "BOARD/USER/PASSWORD/UPDATE"; //修改用户密码
	public static final String NAME_BOARD_USER_UPDATE_MOBILE = "BOARD/USER/MOBILE/UPDATE"; //修改用户手机号
	public static final String NAME_BOARD_USER_UPDATE_COMPANY = "BOARD/USER/COMPANY/UPDATE"; //修改用户公司信息
	public static final String NAME_BOARD_USER_SERVER_NOTIFY = "BOARD/USER/SERVER/NOTIFY"; //用户服务通知
	public static final String NAME_BOARD_USER_LEVEL_COSTCARD = "BOARD/USER/LEVEL/COSTCARD"; //用户级别消费卡处理
	public static final String NAME_BOARD_TOURIST_CREATE = "BOARD/USER/TOURIST/CREATE"; //创建游客
	public static final String NAME_BOARD_USER_GET_PASSWORD = "BOARD/USER/PASSWORD/GET"; //找回用户密码
	
	/**
	 * The no-arg form lets the JSON mapper create an empty instance before filling its fields.
	 */
	public UiUserRequest() {
		super();
	}
	
	/**
	 * mname should be one of the NAME_BOARD_* constants above, but it is passed through unchecked.
	 */
	public UiUserRequest(String ver, String mname) {
		super(ver, mname);
	}
	
	/**
	 * Args values keep the form the mapper gives them, and a null parse result is returned
	 * unchanged.
	 */
	public static UiUserRequest fromJson(String json) {
		return JsonUtils.fromJson(json, UiUserRequest.class);
	}
}
