/*
 * Contract for handlers that turn one wrapped request message into a wrapped response.
 */
package com.dranevex.boardat.handler;

import com.dranevex.boardat.message.MessageWrapper;

public interface IMessageHandler {
    public MessageWrapper handleRequest(MessageWrapper requestWrapper);
}
