/*
 * Android Handler tied to a MainActivity; handleMessage only defers to the base Handler, and the
 * activity is stored but not read.
 */
package com.dranevex.boardat.phone;

import android.os.Handler;
import android.os.Message;

public class MessageHandler extends Handler
{
	public MessageHandler(MainActivity activity)
	{
		this.mainActivity = activity;
	}
	
	@Override
	public void handleMessage(Message msg)
	{
		super.handleMessage(msg);
	}
	
	MainActivity mainActivity = null;
}
