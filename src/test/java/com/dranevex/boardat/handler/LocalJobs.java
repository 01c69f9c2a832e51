package com.dranevex.boardat.handler;

import static org.junit.Assert.assertEquals;

import com.dranevex.boardat.Hub;
import com.dranevex.boardat.phone.BoardWebView;
import com.dranevex.boardat.setting.AppLoginInfo;

import org.junit.After;
import org.junit.Before;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Shared set-up for the local data jobs: the hub started with a saved login, and requests sent
 * from a web page as its JS bridge sends them.
 */
public abstract class LocalJobs {
	protected Hub hub;

	@Before
	public void startLoggedIn() {
		AppLoginInfo login = new AppLoginInfo();
		login.userid = "u1";
		login.email = "u1@example.com";
		login.password = "pw";
		hub = Hub.start(Hub.NO_SERVER, "tcp://127.0.0.1:9", login);
	}

	@After
	public void stop() {
		hub.stop();
	}

	protected BoardWebView page(String name) {
		return (BoardWebView) hub.open(name, null);
	}

	/** Sends mname from the page and returns its answer. */
	protected Map<String, Object> ask(BoardWebView page, String mname, Object... kv) {
		hub.js(page, mname, Hub.args(kv));
		return hub.await(page, "JsResponse", mname, 5000);
	}

	/** Sends mname, checks the answer has no error and returns its args. */
	protected Map<String, Object> ok(BoardWebView page, String mname, Object... kv) {
		Map<String, Object> res = ask(page, mname, kv);
		assertEquals(mname + " " + res, 0, res.get("err"));
		return args(res);
	}

	@SuppressWarnings("unchecked")
	protected static Map<String, Object> args(Map<String, Object> res) {
		return (Map<String, Object>) res.get("args");
	}

	@SuppressWarnings("unchecked")
	protected static Map<String, Object> map(Map<String, Object> m, String key) {
		return (Map<String, Object>) m.get(key);
	}

	@SuppressWarnings("unchecked")
	protected static List<Map<String, Object>> list(Map<String, Object> m, String key) {
		return (List<Map<String, Object>>) m.get(key);
	}

	protected static List<String> ids(String... ids) {
		return Arrays.asList(ids);
	}

	/** A PNG of the given size, in base64. */
	protected static String png(int w, int h) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
			return Base64.getEncoder().encodeToString(out.toByteArray());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Uploads a picture from the page; returns the saved snapshot. */
	protected Map<String, Object> upload(BoardWebView page) {
		return map(ok(page, "BOARD/SNAPSHOT/UPLOAD", "upload", Hub.args("name", "board.png", "base64", png(300, 200))), "upload");
	}

	protected String newGroup(BoardWebView page, String name) {
		return (String) map(ok(page, "BOARD/SNAPSHOT/GROUP/NEW", "group", Hub.args("name", name)), "group").get("id");
	}

	protected String newLabel(BoardWebView page, String name) {
		return (String) map(ok(page, "BOARD/SNAPSHOT/LABEL/NEW", "label", Hub.args("name", name)), "label").get("id");
	}

	/** The one group or label with this id, as LIST gives it. */
	protected Map<String, Object> group(BoardWebView page, String id) {
		return list(ok(page, "BOARD/SNAPSHOT/GROUP/LIST", "query", Hub.args("id", id)), "grouplist").get(0);
	}

	protected Map<String, Object> label(BoardWebView page, String id) {
		return list(ok(page, "BOARD/SNAPSHOT/LABEL/LIST", "query", Hub.args("id", id)), "labellist").get(0);
	}

	protected List<Map<String, Object>> snapshots(BoardWebView page, Object... query) {
		return list(ok(page, "BOARD/SNAPSHOT/LIST", "query", Hub.args(query)), "snapshot_list");
	}
}
