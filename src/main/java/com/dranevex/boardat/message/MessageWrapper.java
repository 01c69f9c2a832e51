/*
 * Holds one message's header fields (version, type, name, sequence, timestamp) with its full JSON
 * text and its from/to endpoints. It can be built from a parsed UiMessage, from explicit values,
 * or by parsing JSON text.
 */
package com.dranevex.boardat.message;

import com.dranevex.message.base.UiMessage;

/**
 * 消息封装
 */
public class MessageWrapper
{
	// 协议版本
	public String ver;
	
	// 消息类型
	public int mtype;
	
	// 消息名称
	public String mname;
	
	// 消息序号
	public String seq;
	
	// 消息创建时间戳
	public long ts;
	
	// 消息原始内容
	public String wholeMessage;
	
	// 消息来源
	public String from;
	
	// 消息发往地址
	public String to;
	
	
	public MessageWrapper(UiMessage m, String from, String to)
	{
		// Defaults let a null message yield a wrapper with empty strings and zeros, never null
		// fields; from and to are ignored in that case.
		ver = "";
		mtype = 0;
		mname = "";
		seq = "";
		ts = 0;
		wholeMessage = "";
		this.from = "";
		this.to = "";
		
		if(m != null)
		{
			ver = m.ver;
			mtype = m.mtype;
			mname = m.mname;
			seq = m.seq;
			ts = m.ts;
			// The JSON text is rebuilt from the object rather than taken from a caller.
			wholeMessage = m.toJson();
			this.from = from;
			this.to = to;
		}
	}
	
	public MessageWrapper(String ver, int mtype, String mname, String seq, long ts, String wholeMessage, String from, String to)
	{
		this.ver = ver;
		this.mtype = mtype;
		this.mname = mname;
		this.seq = seq;
		this.ts = ts;
		this.wholeMessage = wholeMessage;
		this.from = from;
		this.to = to;
	}
	
	public MessageWrapper(String msg, String from, String to) throws Exception
	{
		UiMessage m;
		
		m = UiMessage.fromJson(msg);
		// A null parse result is rejected, so every wrapper from this constructor has parsed
		// headers.
		if(m == null)
			throw new Exception("Parameter format invalid");

		this.ver = m.ver;
		this.mtype = m.mtype;
		this.mname = m.mname;
		this.seq = m.seq;
		this.ts = m.ts;
		// Keeps the caller's exact text instead of re-serializing the parsed object.
		this.wholeMessage = msg;
		this.from = from;
		this.to = to;
	}
}
