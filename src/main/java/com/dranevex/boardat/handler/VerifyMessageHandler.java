/*
 * Handles the single BOARD/VERIFY/FETCHCODE message. It checks that the request carries a
 * verify_code with a non-blank id, forwards the original text to the server through HttpUtil and
 * relays the parsed reply.
 */
package com.dranevex.boardat.handler;

import com.dranevex.boardat.message.MessageWrapper;
import com.dranevex.boardat.util.HttpUtil;
import com.dranevex.message.boardat.verify.UiVerifyRequest;
import com.dranevex.message.boardat.verify.UiVerifyResponse;
import com.dranevex.message.boardat.verify.VerifyCode;

public class VerifyMessageHandler implements IMessageHandler {

	/**
	 * Any other name returns null rather than an error reply.
	 */
	@Override
	public MessageWrapper handleRequest(MessageWrapper requestWrapper) {
		MessageWrapper result = null;
		
		switch (requestWrapper.mname) {
			
		case "BOARD/VERIFY/FETCHCODE":
			result = fetchVerifyCode(requestWrapper);
			break;
			
		default:
			break;
		}
		
		return result;
	}

	
	/**
	 * Local errors use two codes: -99 when the request or its verify_code id is missing or blank,
	 * and -4 when the server gives no reply or one that does not parse. For example, an id of "  "
	 * trims to empty and yields err -99 with nothing sent.
	 */
	private MessageWrapper fetchVerifyCode(MessageWrapper requestWrapper) {
		int errorCode = 0;
		UiVerifyResponse response = null;
		
		UiVerifyRequest request = UiVerifyRequest.fromJson(requestWrapper.wholeMessage);
		
		do {
			
			if (request == null) {
				
				errorCode = -99;
				break;
			
			}
			
			if(request.args.containsKey("verify_code") == false) {
					
				errorCode= -99;
				break;
					
			}
			
			VerifyCode verifyCode = (VerifyCode) request.args.get("verify_code");
			
			boolean idIsNull = false;
			
			if (verifyCode.id == null || verifyCode.id.trim().isEmpty()) {
				
				idIsNull = true;
				
			}
			
			if (idIsNull) {
				
				errorCode = -99;
				break;
				
			}
			
			String responseMsg = HttpUtil.sendMsgToServer(requestWrapper.wholeMessage);
			
			if (responseMsg == null) {
				
				errorCode = -4;
				break;
				
			}
			
			response = UiVerifyResponse.fromJson(responseMsg);
			
			if (response == null) {
				
				errorCode = -4;
				break;
				
			}			
									
		} while (false);
		
		if (response == null) {
			
			response = new UiVerifyResponse("1.0", "BOARD/VERIFY/FETCHCODE");
			response.err = errorCode;
			
		}
				
		return new MessageWrapper(response, requestWrapper.from, requestWrapper.to);	
	
	}
	
}
