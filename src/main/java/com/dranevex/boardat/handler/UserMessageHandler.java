/*
 * Handles the user and board-binding messages of the BOARD/USER family. handleRequest picks a
 * private method by the message name, and each of those methods returns a MessageWrapper addressed
 * with the request's own from and to. The account actions (register, login, activate, password
 * change and reset) check the parsed userinfo locally, forward the request text as received to the
 * server through HttpUtil, and relay its reply. Register, login and activate also store the
 * returned user in userDao. The board actions read that stored user back from userDao and add its
 * userid before forwarding, so they fail with -99 when no user is stored; logout removes the
 * stored user.
 */
package com.dranevex.boardat.handler;

import com.dranevex.boardat.database.UserDao;
import com.dranevex.boardat.message.MessageWrapper;
import com.dranevex.boardat.util.HttpUtil;
import com.dranevex.message.boardat.user.UiUserRequest;
import com.dranevex.message.boardat.user.UiUserResponse;
import com.dranevex.message.boardat.user.UserInfo;
import com.dranevex.message.base.UiMessage;

import java.util.ArrayList;

public class UserMessageHandler implements IMessageHandler {
	
	/**
	 * Local store for the current user, created once in the constructor and shared by every
	 * request this handler serves.
	 */
	private UserDao userDao = null;
	
	public UserMessageHandler() {
		
		userDao = new UserDao();
		
	}

	/**
	 * Dispatches on the exact message name. An unknown name falls to default and the method
	 * returns null, so the caller must handle a missing reply; a null mname throws
	 * NullPointerException in the string switch.
	 */
	@Override
	public MessageWrapper handleRequest(MessageWrapper requestWrapper) {
		
		MessageWrapper result = null;
		
		switch (requestWrapper.mname) {
		
		case "BOARD/USER/BIND_BOARD":
			result = bindBoard(requestWrapper);
			break;

		case "BOARD/USER/UNBIND_BOARD":
			result = unbindBoard(requestWrapper);
			break;
			
		case "BOARD/USER/BOARDLIST":
			result = boardList(requestWrapper);
			break;

		case "BOARD/USER/ACTIVATE":
			result = userActivate(requestWrapper);
			break;
			
		case "BOARD/USER/REGISTER":
			result = userRegister(requestWrapper);
			break;
			
		case "BOARD/USER/PASSWORD/CHANGE":
			result = userChangePassword(requestWrapper);
			break;
			
		case "BOARD/USER/LOGOUT":
			result = userLogout(requestWrapper);
			break;
			
		case "BOARD/USER/LOGIN":
			result = userLogin(requestWrapper);
			break;
			
		case "BOARD/USER/PASSWORD/RESET":
			result = userResetPassword(requestWrapper);
			break;
			
		default:
			break;
		}
		
		return result;
		
	}
	

	/**
	 * Registers an account. The request is rejected locally unless userinfo has a non-blank
	 * username, email or mobile and a non-blank password; if it passes, the raw request text goes
	 * to the server. A server reply with a nonzero err is returned unchanged, and on success the
	 * returned userinfo is stored only when its status equals UserInfo.STATUS_10.
	 */
	private MessageWrapper userRegister(MessageWrapper requestWrapper) {
		
		// Used only when no server reply was parsed; it covers both bad input and transport
		// failure, so callers cannot tell them apart.
		int errorCode = -4;
		UiUserResponse response = null;
		
		UiUserRequest request = UiUserRequest.fromJson(requestWrapper.wholeMessage);
		
		// The do/while(false) runs once and lets each failed check break out to the shared
		// fallback below.
		do {
			
			if (request == null) {
				
				break;

			}
			
			if(request.args.containsKey("userinfo") == false) {
				
				break;
				
			}
			
			UserInfo userinfo = (UserInfo) request.args.get("userinfo");
			
			boolean usernameIsNull = false;
			
			// Blank counts as missing: trim() turns a value of only spaces into an empty string.
			if (userinfo.username == null || userinfo.username.trim().isEmpty()) {
				
				usernameIsNull = true;
				
			}
			
			boolean emailIsNull = false;
			
			if (userinfo.email == null || userinfo.email.trim().isEmpty()) {
				
				emailIsNull = true;
				
			}
			
			boolean mobileIsNull = false;
			
			if (userinfo.mobile == null || userinfo.mobile.trim().isEmpty()) {
				
				mobileIsNull = true;
				
			}
			
			
			
			// One identifier is enough; for example, username blank, email blank and mobile "123"
			// passes this check.
			if (usernameIsNull == true && emailIsNull == true && mobileIsNull) {
			
				break;
			
			}
			
			
			boolean passwdIsNull = false;
			
			if (userinfo.password == null || userinfo.password.trim().isEmpty()) {
				
				passwdIsNull = true;
				
			}

			if (passwdIsNull) {
			
				break;
			
			}
			
			
			// The JSON is forwarded exactly as received, not re-serialized from request.
			String responseMsg = HttpUtil.sendMsgToServer(requestWrapper.wholeMessage);
			
			if (responseMsg == null) {
				
				break;
				
			}
			
			response = UiUserResponse.fromJson(responseMsg);
			
			if (response == null) {
				
				break;
				
			}
			
			// Server-side errors reach the caller as they are, and nothing is stored.
			if (response.err != 0) {
				
				break;
				
			}
			
			if (userDao == null) {
				
				break;
				
			}
			
			UserInfo registerUser = (UserInfo) response.args.get("userinfo");
			
			// A successful reply without userinfo is turned into an ERROR_USER response.
			if (registerUser == null) {
				
				response.err = UiMessage.ERROR_USER;
				break;
				
			}
			
			// Any other status leaves the local store untouched while the reply still reports
			// success.
			if (registerUser.status == UserInfo.STATUS_10) {
				
				userDao.saveOrUpdateCurrentUser(registerUser);
				
			}
			
						
		} while (false);
		
		// Reached only when a local check failed before the call, or the server gave no reply that
		// could be parsed.
		if (response == null) {
			
			response = new UiUserResponse("1.0", "BOARD/USER/REGISTER");
			response.err = errorCode;
			
		}
		
		
		return new MessageWrapper(response, requestWrapper.from, requestWrapper.to);	
	
	}
	
	
	/**
	 * Logs in with the same local checks as userRegister: a non-blank username, email or mobile
	 * plus a non-blank password. On err 0 the returned userinfo is stored when its status is
	 * UserInfo.STATUS_10, and err becomes ERROR_USER if userinfo is missing.
	 */
	private MessageWrapper userLogin(MessageWrapper requestWrapper) {
		
		int errorCode = -4;
		UiUserResponse response = null;
		
		UiUserRequest request = UiUserRequest.fromJson(requestWrapper.wholeMessage);
		
		do {
			
			if (request == null) {
				
				break;
				
			}
			
			if(request.args.containsKey("userinfo") == false) {
				
				break;
				
			}
			
			UserInfo userinfo = (UserInfo) request.args.get("userinfo");
			
			boolean usernameIsNull = false;
			
			if (userinfo.username == null || userinfo.username.trim().isEmpty()) {
				
				usernameIsNull = true;
				
			}
			
			boolean emailIsNull = false;
			
			if (userinfo.email == null || userinfo.email.trim().isEmpty()) {
				
				emailIsNull = true;
				
			}
			
			boolean mobileIsNull = false;
			
			if (userinfo.mobile == null || userinfo.mobile.trim().isEmpty()) {
				
				mobileIsNull = true;
				
			}
			
			if (usernameIsNull == true && emailIsNull == true && mobileIsNull) {
			
				break;
				
			}
		
			boolean passwdIsNull = false;
			
			if (userinfo.password == null || userinfo.password.trim().isEmpty()) {
				
				passwdIsNull = true;
				
			}

			if (passwdIsNull) {
				
				break;
				
			}
			
			// Nothing is sent when the local checks fail, so the -4 fallback below covers those
			// cases.
			String responseMsg = HttpUtil.sendMsgToServer(requestWrapper.wholeMessage);
			
			if (responseMsg == null) {
				
				break;
				
			}

			response = UiUserResponse.fromJson(responseMsg);
			
			if (response == null) {
				
				break;
				
			}
			
			if (response.err != 0) {
				
				break;
				
			}
						
			if (userDao == null) {
				
				break;
				
			}
			
			UserInfo loginUser = (UserInfo) response.args.get("userinfo");
			
			if (loginUser == null) {
				
				response.err = UiMessage.ERROR_USER;
				break;
				
			}
			
			if (loginUser.status == UserInfo.STATUS_10) {
				
				userDao.saveOrUpdateCurrentUser(loginUser);
				
			}
			
						
		} while (false);
		
		if (response == null) {
			
			response = new UiUserResponse("1.0", "BOARD/USER/LOGIN");
			response.err = errorCode;
			
		}
		
		
		return new MessageWrapper(response, requestWrapper.from, requestWrapper.to);	
	
	}
	
	
	/**
	 * Clears the stored user without contacting the server. The reply keeps the constructor's
	 * default err unless deleteCurrentUser returns false, in which case it gets ERROR_OTHER.
	 */
	private MessageWrapper userLogout(MessageWrapper requestWrapper) {
		
		UiUserResponse response = new UiUserResponse("1.0", "BOARD/USER/LOGOUT");
		
		if (!userDao.deleteCurrentUser()) {
			
			response.err = UiMessage.ERROR_OTHER;
			
		}
				
		return new MessageWrapper(response, requestWrapper.from, requestWrapper.to);
		
	}
	
	
	/**
	 * Activation needs a non-blank username, email or mobile but, unlike login, no password. The
	 * rest matches userLogin, including storing the returned user when its status is
	 * UserInfo.STATUS_10.
	 */
	private MessageWrapper userActivate(MessageWrapper requestWrapper) {
		
		int errorCode = -4;
		UiUserResponse response = null;
		
		UiUserRequest request = UiUserRequest.fromJson(requestWrapper.wholeMessage);
		
		do {
			
			if (request == null) {
				
				break;

			}
			
			if(request.args.containsKey("userinfo") == false) {
				
				break;
				
			}
			
			UserInfo userinfo = (UserInfo) request.args.get("userinfo");
			
			boolean usernameIsNull = false;
			
			if (userinfo.username == null || userinfo.username.trim().isEmpty()) {
				
				usernameIsNull = true;
				
			}
			
			boolean emailIsNull = false;
			
			if (userinfo.email == null || userinfo.email.trim().isEmpty()) {
				
				emailIsNull = true;
				
			}
			
			boolean mobileIsNull = false;
			
			if (userinfo.mobile == null || userinfo.mobile.trim().isEmpty()) {
				
				mobileIsNull = true;
				
			}
			
			if (usernameIsNull == true && emailIsNull == true && mobileIsNull) {
			
				break;
			
			}
			
			String responseMsg = HttpUtil.sendMsgToServer(requestWrapper.wholeMessage);
			
			if (responseMsg == null) {
				
				break;
				
			}
			
			response = UiUserResponse.fromJson(responseMsg);
			
			if (response == null) {
				
				break;
				
			}
			
			if (response.err != 0) {
				
				break;
				
			}
			
			if (userDao == null) {
				
				break;
				
			}
			
			UserInfo activateUser = (UserInfo) response.args.get("userinfo");
			
			if (activateUser == null) {
				
				response.err = UiMessage.ERROR_USER;
				break;
				
			}
			
			if (activateUser.status == UserInfo.STATUS_10) {
				
				userDao.saveOrUpdateCurrentUser(activateUser);
				
			}
			
						
		} while (false);
		
		if (response == null) {
			
			response = new UiUserResponse("1.0", "BOARD/USER/ACTIVATE");
			response.err = errorCode;
			
		}
		
		
		return new MessageWrapper(response, requestWrapper.from, requestWrapper.to);	
	
	}
	
	
	/**
	 * Checks identity and password like userLogin, then relays the server reply whatever its err
	 * value; nothing is written to userDao.
	 */
	private MessageWrapper userChangePassword(MessageWrapper requestWrapper) {
		
		int errorCode = -4;
		UiUserResponse response = null;

		UiUserRequest request = UiUserRequest.fromJson(requestWrapper.wholeMessage);
		
		do {
			
			if (request == null) {
				
				break;

			}
			
			if(request.args.containsKey("userinfo") == false) {
				
				break;
				
			}
			
			UserInfo userinfo = (UserInfo) request.args.get("userinfo");
			
			boolean usernameIsNull = false;
			
			if (userinfo.username == null || userinfo.username.trim().isEmpty()) {
				
				usernameIsNull = true;
				
			}
			
			boolean emailIsNull = false;
			
			if (userinfo.email == null || userinfo.email.trim().isEmpty()) {
				
				emailIsNull = true;
				
			}
						
			boolean mobileIsNull = false;
			
			if (userinfo.mobile == null || userinfo.mobile.trim().isEmpty()) {
				
				mobileIsNull = true;
				
			}
			
			
			if (usernameIsNull == true && emailIsNull == true && mobileIsNull) {
			
				break;
			
			}
						
			
			boolean passwdIsNull = false;
			
			if (userinfo.password == null || userinfo.password.trim().isEmpty()) {
				
				passwdIsNull = true;
				
			}
						
			if (passwdIsNull) {
				
				break;
				
			}
			
			String responseMsg = HttpUtil.sendMsgToServer(requestWrapper.wholeMessage);
			
			if (responseMsg == null) {
				
				break;
				
			}
			
			// Any parsed reply, including one that reports an error, becomes the result.
			response = UiUserResponse.fromJson(responseMsg);
			
			if (response == null) {
				
				break;
				
			}
									
		} while (false);
		
		if (response == null) {
			
			response = new UiUserResponse("1.0", "BOARD/USER/PASSWORD/CHANGE");
			response.err = errorCode;
			
		}
		
		
		return new MessageWrapper(response, requestWrapper.from, requestWrapper.to);	
	
	}
	
	/**
	 * Same flow as userChangePassword under the reset message name: local checks, then forward,
	 * then relay any parsed reply.
	 */
	private MessageWrapper userResetPassword(MessageWrapper requestWrapper) {
	
		int errorCode = -4;
		UiUserResponse response = null;

		UiUserRequest request = UiUserRequest.fromJson(requestWrapper.wholeMessage);
		
		do {
			
			if (request == null) {
				
				break;

			}
			
			if(request.args.containsKey("userinfo") == false) {
				
				break;
				
			}
			
			UserInfo userinfo = (UserInfo) request.args.get("userinfo");
			
			boolean usernameIsNull = false;
			
			if (userinfo.username == null || userinfo.username.trim().isEmpty()) {
				
				usernameIsNull = true;
				
			}
			
			boolean emailIsNull = false;
			
			if (userinfo.email == null || userinfo.email.trim().isEmpty()) {
				
				emailIsNull = true;
				
			}
			
			boolean mobileIsNull = false;
			
			if (userinfo.mobile == null || userinfo.mobile.trim().isEmpty()) {
				
				mobileIsNull = true;
				
			}
			
			
			if (usernameIsNull == true && emailIsNull == true && mobileIsNull) {
			
				break;
				
			}
						
			boolean passwdIsNull = false;
			
			if (userinfo.password == null || userinfo.password.trim().isEmpty()) {
				
				passwdIsNull = true;
				
			}
						
			if (passwdIsNull) {
				
				break;
				
			}
			
			String responseMsg = HttpUtil.sendMsgToServer(requestWrapper.wholeMessage);
			
			if (responseMsg == null) {
				
				break;
				
			}
			
			response = UiUserResponse.fromJson(responseMsg);
			
			if (response == null) {
				
				break;
				
			}
									
		} while (false);
		
		if (response == null) {
			
			response = new UiUserResponse("1.0", "BOARD/USER/PASSWORD/RESET");
			response.err = errorCode;
			
		}
		
		
		return new MessageWrapper(response, requestWrapper.from, requestWrapper.to);	
	
	}
	
	
	/**
	 * Lists boards for the stored user. The request is re-serialized with the stored userid added,
	 * so when no user is stored it fails locally with -99. Every failure path here uses -99,
	 * unlike the -4 of the account methods.
	 */
	private MessageWrapper boardList(MessageWrapper requestWrapper) {
		
		
		int errorCode = 0;
		UiUserResponse response = null;

		
		UiUserRequest request = UiUserRequest.fromJson(requestWrapper.wholeMessage);
		
		do {
						
			if (request == null) {
				
				errorCode = -99;
				break;
				
			}
			
			UserInfo userinfo = userDao.getCurrentUser();
			
			if (userinfo == null) {
				
				errorCode = -99;
				break;
				
			}
			
			// Set before toJson so the outgoing text carries the userid; it overwrites any userid
			// the caller sent.
			request.args.put("userid", userinfo.userid);
			
			String responseMsg = HttpUtil.sendMsgToServer(request.toJson());
			
			
			if (responseMsg == null) {
				
				errorCode = -99;
				break;
				
			}
			
			response = UiUserResponse.fromJson(responseMsg);
			
			if (response == null) {
				
				errorCode = -99;
				break;
				
			}
						
		} while (false);
		
		if (response == null) {
		
			// Echoes the incoming message name rather than a fixed literal.
			response = new UiUserResponse("1.0", requestWrapper.mname);
			response.err = errorCode;
			
		}
		
		// Guarantees the reply always has a boardlist key, set to an empty list on errors or when
		// the server omitted it, so readers need no presence check.
		if (response.args.containsKey("boardlist") == false) {
			
			response.args.put("boardlist", new ArrayList<>());
			
		}
		
		return new MessageWrapper(response, requestWrapper.from, requestWrapper.to);		
		
	}
	
	
	/**
	 * Binds a board to the stored user. It requires a board entry in the request and a stored
	 * user, adds the userid and forwards the re-serialized request.
	 */
	private MessageWrapper bindBoard(MessageWrapper requestWrapper) {
		
		
		int errorCode = 0;
		UiUserResponse response = null;

		
		UiUserRequest request = UiUserRequest.fromJson(requestWrapper.wholeMessage);
		
		do {
						
			if (request == null) {
				
				errorCode = -99;
				break;
				
			}
			
			if (!request.args.containsKey("board")) {
				errorCode = -99;
				break;

			}
			
			UserInfo userinfo = userDao.getCurrentUser();
			
			if (userinfo == null) {
				
				errorCode = -99;
				break;
				
			}
			
			request.args.put("userid", userinfo.userid);
			
			String responseMsg = HttpUtil.sendMsgToServer(request.toJson());
			
			
			if (responseMsg == null) {
				
				errorCode = -99;
				break;
				
			}
			
			response = UiUserResponse.fromJson(responseMsg);
			
			if (response == null) {
				
				errorCode = -99;
				break;

			}
			
			// If the server reply lacks board, the requested one is copied in so the caller can
			// match the reply to its request.
			if (!response.args.containsKey("board")) {
			
				response.args.put("board",  request.args.get("board"));
				
			}
						
		} while (false);
		
		if (response == null) {
		
			response = new UiUserResponse("1.0", requestWrapper.mname);
			response.err = errorCode;
			
		}
		
		return new MessageWrapper(response, requestWrapper.from, requestWrapper.to);		
		
	}
	
	
	
	
	/**
	 * Works like bindBoard but for unbinding: same checks, same userid injection, and the same
	 * echo of the requested board when the reply omits it.
	 */
	private MessageWrapper unbindBoard(MessageWrapper requestWrapper) {
		
		int errorCode = 0;
		UiUserResponse response = null;

		
		UiUserRequest request = UiUserRequest.fromJson(requestWrapper.wholeMessage);
		
		do {
						
			if (request == null) {
				
				errorCode = -99;
				break;
				
			}
			
			if (!request.args.containsKey("board")) {
				errorCode = -99;
				break;

			}
			
			UserInfo userinfo = userDao.getCurrentUser();
			
			if (userinfo == null) {
				
				errorCode = -99;
				break;
				
			}
			
			request.args.put("userid", userinfo.userid);
			
			String responseMsg = HttpUtil.sendMsgToServer(request.toJson());
			
			
			if (responseMsg == null) {
				
				errorCode = -99;
				break;
				
			}
			
			response = UiUserResponse.fromJson(responseMsg);
			
			if (response == null) {
				
				errorCode = -99;
				break;
				
			}
			
			if (!response.args.containsKey("board")) {
			
				response.args.put("board",  request.args.get("board"));
				
			}
						
		} while (false);
		
		// As in bindBoard, this locally built error reply gets no board echo.
		if (response == null) {
		
			response = new UiUserResponse("1.0", requestWrapper.mname);
			response.err = errorCode;
			
		}
		
		return new MessageWrapper(response, requestWrapper.from, requestWrapper.to);		
		
	}
	

}
