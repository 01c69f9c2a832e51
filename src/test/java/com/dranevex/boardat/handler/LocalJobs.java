/*
 * Shared base for the local snapshot tests: before each test it starts the hub with a saved login,
 * and after each it stops it. It also gives helpers that send page jobs through PageJobs' ok(),
 * map() and list() and pick the wanted part of the answer: the saved snapshot, a new group's or
 * label's id, one group or label, or the snapshot list for a query. Uploads use a PNG drawn with
 * the JVM's ImageIO, so no Android image code is needed to make one.
 */
package com.dranevex.boardat.handler;

import com.dranevex.boardat.Hub;
import com.dranevex.boardat.phone.BoardWebView;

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
 * Shared set-up for the local data jobs: the hub started with a saved login.
 */
public abstract class LocalJobs extends PageJobs {

	@Before
	public void startLoggedIn() {
		hub = Hub.startLoggedIn();
	}

	@After
	public void stop() {
		hub.stop();
	}

	protected static List<String> ids(String... ids) {
		return Arrays.asList(ids);
	}

	/** A PNG of the given size, in base64. */
	protected static String png(int w, int h) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// A blank image of type TYPE_INT_RGB; only its size matters to the tests.
			ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
			return Base64.getEncoder().encodeToString(out.toByteArray());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Uploads a picture from the page; returns the saved snapshot. */
	protected Map<String, Object> upload(BoardWebView page) {
		// Every upload is a 300 by 200 picture named board.png.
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
		// The query is by id, so the list should hold just that one group, and get(0) takes it.
		return list(ok(page, "BOARD/SNAPSHOT/GROUP/LIST", "query", Hub.args("id", id)), "grouplist").get(0);
	}

	protected Map<String, Object> label(BoardWebView page, String id) {
		return list(ok(page, "BOARD/SNAPSHOT/LABEL/LIST", "query", Hub.args("id", id)), "labellist").get(0);
	}

	protected List<Map<String, Object>> snapshots(BoardWebView page, Object... query) {
		return list(ok(page, "BOARD/SNAPSHOT/LIST", "query", Hub.args(query)), "snapshot_list");
	}
}
