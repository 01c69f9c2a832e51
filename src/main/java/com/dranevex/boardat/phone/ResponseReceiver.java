package com.dranevex.boardat.phone;

public interface ResponseReceiver {
	public void registerReceiver(String msgId, String url);
	public void unregisterReceiver(String msgId, String url);
}
