/*
 * Drives a page's JS bridge for the handler tests. ask sends a request through hub.js and blocks
 * on the matching JsResponse, and ok builds on ask to demand err 0 and unwrap the answer's args.
 * map and list cast nested answer values to the shapes the tests read. Every helper goes through
 * hub, so none may run before a subclass has set it.
 */
package com.dranevex.boardat.handler;

import static org.junit.Assert.assertEquals;

import com.dranevex.boardat.Hub;
import com.dranevex.boardat.phone.BoardWebView;

import java.util.List;
import java.util.Map;

/**
 * Requests sent from a web page as its JS bridge sends them, and the answers read back; the
 * subclasses start the hub.
 */
public abstract class PageJobs {
	protected Hub hub;
	/** How long an answer may take. */
	protected long answerMs = 5000;

	protected BoardWebView page(String name) {
		return hub.page(name, null);
	}

	/** Sends mname from the page and returns its answer. */
	protected Map<String, Object> ask(BoardWebView page, String mname, Object... kv) {
		hub.js(page, mname, Hub.args(kv));
		return hub.await(page, "JsResponse", mname, answerMs);
	}

	/** Sends mname, checks the answer has no error and returns its args. */
	protected Map<String, Object> ok(BoardWebView page, String mname, Object... kv) {
		Map<String, Object> res = ask(page, mname, kv);
		// The failure message carries the request name and the whole answer, so a refused request
		// shows its err in the test report.
		assertEquals(mname + " " + res, 0, res.get("err"));
		return args(res);
	}

	protected static Map<String, Object> args(Map<String, Object> res) {
		return Hub.argsOf(res);
	}

	@SuppressWarnings("unchecked")
	protected static Map<String, Object> map(Map<String, Object> m, String key) {
		return (Map<String, Object>) m.get(key);
	}

	@SuppressWarnings("unchecked")
	protected static List<Map<String, Object>> list(Map<String, Object> m, String key) {
		return (List<Map<String, Object>>) m.get(key);
	}
}
