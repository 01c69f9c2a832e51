/*
 * Takes the named receivers that a page registers and unregisters; BoardWebView passes its url as
 * the page.
 */
package com.dranevex.boardat.phone;

public interface ResponseReceiver {
	public void registerReceiver(String mname, String page);
	public void unregisterReceiver(String mname, String page);
}
