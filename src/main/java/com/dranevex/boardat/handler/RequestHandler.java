/*
 * Contract for turning one request envelope into one response envelope.
 */
package com.dranevex.boardat.handler;

import com.dranevex.boardat.message.MessageEnvelope;

public interface RequestHandler {
	public MessageEnvelope handle(MessageEnvelope request);

}
