/*
 * Answers ring and heartbeat requests. A heartbeat is answered by serializing a response that
 * echoes the request args and sending it here. A ring forwards the original request text and
 * reports through err whether that send succeeded.
 */
package com.dranevex.boardat.handler;

import com.dranevex.boardat.message.MessageWrapper;
import com.dranevex.boardat.wifi.MessageSender;
import com.dranevex.message.boardat.board.UiBoardRequest;
import com.dranevex.message.boardat.board.UiBoardResponse;
import com.dranevex.message.base.UiMessage;

/**
 * Handles BOARD/RING and BOARD/HEARTBEAT by sending through MessageSender directly. handleRequest
 * returns the ring reply, and null for the heartbeat.
 */
public class BoardMessageHandler implements IMessageHandler {

	@Override
	public MessageWrapper handleRequest(MessageWrapper request) {
		MessageWrapper result = null;

		switch(request.mname) {
		case "BOARD/RING":
			result = ring(request);
			break;
			
		// heartBeat's reply goes out through MessageSender, so result stays null here.
		case "BOARD/HEARTBEAT":
			heartBeat(request);
			break;
		}

		return result;
	}

	private void heartBeat(MessageWrapper requestWrapper){
		UiBoardResponse response = new UiBoardResponse("1.0", "BOARD/HEARTBEAT");
		UiBoardRequest request = UiBoardRequest.fromJson(requestWrapper.wholeMessage);

		response.setArgs(request.args);

		String message = response.toJson();
		MessageSender.sendMessage(message);
	}

	private  MessageWrapper ring(MessageWrapper requestWrapper){
		UiBoardResponse response = new UiBoardResponse("1.0", "BOARD/RING");
		UiBoardRequest request = UiBoardRequest.fromJson(requestWrapper.wholeMessage);

		response.setArgs(request.args);

		// The original request text is what gets sent, not the response built above; err 0 marks
		// success.
		boolean ok = MessageSender.sendMessage(requestWrapper.wholeMessage);
		if(ok){
			response.err = 0;
		}
		else{
			response.err = UiMessage.ERROR_OTHER;
		}
		
		return new MessageWrapper(response, requestWrapper.from, requestWrapper.to);
	}
}
