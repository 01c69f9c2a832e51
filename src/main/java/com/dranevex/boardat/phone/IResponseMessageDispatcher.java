package com.dranevex.boardat.phone;

/**
 * BrowserView passes its urlToShown as pageUrl, so a page is identified by its URL for each
 * message name.
 */
public interface IResponseMessageDispatcher
{
	/**
	 * register response message receiver to message manager, so message dispatch can dispatch message to target page
	 * 
	 * @param messageName is the name of message
	 * @param pageUrl     is url of page which receive broadcasting message
	 */
	public void registerResponseReceiverPage(String messageName, String pageUrl);
	
	/**
	 * unregister response message receiver from message manager
	 * 
	 * @param messageName is the name of message
	 * @param pageUrl     is url of page which receive broadcasting message
	 */
	public void unregisterResponseReceiverPage(String messageName, String pageUrl);
}
