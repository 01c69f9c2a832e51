/*
 * Holds one message's header fields, args, error info, raw JSON and routing endpoints, so queues
 * and handlers can pass requests and responses around in one shape. An envelope can be built from
 * a request object, a response object, explicit field values or raw JSON text.
 */
package com.dranevex.boardat.message;

import com.dranevex.message.base.UiMessageRequest;
import com.dranevex.message.base.UiMessageResponse;

import java.util.HashMap;
import java.util.Map;

public class MessageEnvelope {
	public String ver;

	public int mtype;

	public String mname;

	public String seq;

	public long ts;

	public Map<String, Object> args;
	// for response
	public int err;

	// for response
	public String msg;

	public String json;

	public String sender;

	public String receiver;

	/**
	 * Every field starts at an empty or zero value. A null request leaves them all that way,
	 * including sender and receiver, which are then ignored. args refers to the request's own map,
	 * not a copy.
	 */
	public MessageEnvelope(UiMessageRequest request, String sender,
			String receiver) {
		this.ver = "";
		this.mtype = 0;
		this.mname = "";
		this.seq = "";
		this.ts = 0;
		this.args = new HashMap<String, Object>();
		this.err = 0;
		this.msg = "";
		this.json = "";
		this.sender = "";
		this.receiver = "";

		if (request != null) {
			this.ver = request.ver;
			this.mtype = request.mtype;
			this.mname = request.mname;
			this.seq = request.seq;
			this.ts = request.ts;
			this.args = request.args;
			this.json = request.toJson();

			this.sender = sender;
			this.receiver = receiver;
		}
	}

	/**
	 * Works like the request form, but also takes err and msg from the response.
	 */
	public MessageEnvelope(UiMessageResponse response, String sender,
			String receiver) {
		this.ver = "";
		this.mtype = 0;
		this.mname = "";
		this.seq = "";
		this.ts = 0;
		this.args = new HashMap<String, Object>();
		this.err = 0;
		this.msg = "";
		this.json = "";
		this.sender = "";
		this.receiver = "";

		if (response != null) {
			this.ver = response.ver;
			this.mtype = response.mtype;
			this.mname = response.mname;
			this.seq = response.seq;
			this.ts = response.ts;
			this.args = response.args;
			this.err = response.err;
			this.msg = response.msg;
			this.json = response.toJson();

			this.sender = sender;
			this.receiver = receiver;
		}
	}

	/**
	 * err and msg are reset to 0 and empty, since this form carries no response data.
	 */
	public MessageEnvelope(String ver, int mtype, String mname, String seq,
			long ts, Map<String, Object> args, String json, String sender,
			String receiver) {
		this.ver = ver;
		this.mtype = mtype;
		this.mname = mname;
		this.seq = seq;
		this.ts = ts;
		this.args = args;
		this.err = 0;
		this.msg = "";
		this.json = json;

		this.sender = sender;
		this.receiver = receiver;
	}

	/**
	 * Raw JSON is always parsed as a UiMessageResponse. A null parse result throws rather than
	 * leaving default values.
	 */
	public MessageEnvelope(String json, String sender, String receiver)
			throws Exception {
		UiMessageResponse response = UiMessageResponse.fromJson(json);
		if (response == null) {
			throw new Exception("Parameter format invalid");
		}

		this.ver = response.ver;
		this.mtype = response.mtype;
		this.mname = response.mname;
		this.seq = response.seq;
		this.ts = response.ts;
		this.args = response.args;
		// When mtype is 0, any err and msg in the JSON are discarded.
		if (mtype == 0) {
			this.err = 0;
			this.msg = "";
		} else {
			this.err = response.err;
			this.msg = response.msg;
		}
		// Keeps the caller's original text rather than serializing the parsed object again.
		this.json = json;

		this.sender = sender;
		this.receiver = receiver;
	}
}
