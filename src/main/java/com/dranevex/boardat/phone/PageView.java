/*
 * Contract for a page that the app can slide in and out, check for load, and send page data,
 * responses and broadcasts to. BoardWebView implements it and gets onResume, onPause and destroy
 * from WebView.
 */
package com.dranevex.boardat.phone;

import android.view.animation.Animation;

import com.dranevex.boardat.message.MessageEnvelope;

public interface PageView {
	public void slideIn(Animation animation);
	public void slideOut(Animation animation);
	
	public boolean isLoaded();
	public void showPage(MessageEnvelope env);
	public void sendResponse(MessageEnvelope env);
	public void broadcast(MessageEnvelope env);
	
	public void onResume();
	public void onPause();
	public void destroy();
}
