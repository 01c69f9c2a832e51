/*
 * start writes the settings where MainActivity reads them, empties the static queues and builds
 * the activity through Robolectric. The app's consumer threads are real, but UI tasks run only
 * when step runs one. await and pump call step in a loop, and step records each new URL a web page
 * loaded into calls. await(page, kind, mname) parses those javascript: calls back into message
 * maps and takes out the one it returns.
 */
package com.dranevex.boardat;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.dranevex.boardat.database.AppSettings;
import com.dranevex.boardat.database.DatabaseHelper;
import com.dranevex.boardat.message.MessageQueue;
import com.dranevex.boardat.phone.BoardWebView;
import com.dranevex.boardat.phone.MainActivity;
import com.dranevex.boardat.phone.PageContainer;
import com.dranevex.boardat.phone.UserSession;
import com.dranevex.boardat.setting.AppLoginInfo;
import com.dranevex.boardat.setting.AppSetting;
import com.dranevex.boardat.setting.AppSettingUtil;
import com.dranevex.message.base.UiMessageRequest;
import com.dranevex.message.json.JsonUtils;
import com.fasterxml.jackson.core.type.TypeReference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper: starts MainActivity pointed at this machine and plays a page's part through the
 * real pages: web pages get requests through BoardWebView.JsRequest and their answers are read from
 * the JsResponse / JsBroadcast calls the hub makes on them.
 */
public class Hub {
	/** A server address on this machine where nothing listens. */
	public static final String NO_SERVER = "http://127.0.0.1:9/app/recv";

	/**
	 * Drives the activity's lifecycle; stop runs it to destroy.
	 */
	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;
	/**
	 * Keyed by identity, so each page instance keeps its own list whatever its equals does; calls
	 * appear in the order step saw them.
	 */
	private final Map<BoardWebView, List<String>> calls = new IdentityHashMap<BoardWebView, List<String>>();
	/**
	 * Only a page's last loaded URL is visible, so step records it when it differs from the one it
	 * recorded before.
	 */
	private final Map<BoardWebView, String> lastUrl = new IdentityHashMap<BoardWebView, String>();

	private Hub(ActivityController<MainActivity> controller) {
		this.controller = controller;
		this.activity = controller.get();
	}

	public static Hub start() {
		// No login is given, so the app opens COVER, and both addresses point at a port on this
		// machine.
		return start(NO_SERVER, "tcp://127.0.0.1:9", null);
	}

	/** Saves the settings (and a login, when given) where the app reads them, then starts it. */
	public static Hub start(String serverUrl, String mqttUrl, AppLoginInfo login) {
		// The app context readies the database before any setting is written.
		DatabaseHelper.initialize(RuntimeEnvironment.getApplication());
		AppSettings settings = new AppSettings();
		settings.putString(AppSetting.KEY_SERVER_URL, serverUrl);
		settings.putString(AppSetting.KEY_MQTT_URL, mqttUrl);
		settings.putString(AppSetting.KEY_LANGUAGE, "en");
		if (login != null) {
			// The login is sealed with a key the loaded settings give.
			AppSettingUtil.loadSetting();
			AppSettingUtil.saveLoginInfo(login);
		}
		// Messages an earlier test left in the (static) queues are not this app's.
		for (MessageQueue queue : new MessageQueue[] {MessageQueue.getInstance(), MessageQueue.getDefaultInstance(), MessageQueue.getSharedInstance()}) {
			while (queue.takeMessage() != null) {
			}
		}
		// setup runs the activity through onCreate and onResume, which start the consumers and
		// open the first page; pump then lets the early UI tasks run.
		Hub hub = new Hub(Robolectric.buildActivity(MainActivity.class).setup());
		hub.pump(100);
		return hub;
	}

	/** Starts the app with u1's saved login and no server (it then opens MAIN). */
	public static Hub startLoggedIn() {
		AppLoginInfo login = new AppLoginInfo();
		login.userid = "u1";
		login.email = "u1@example.com";
		login.password = "pw";
		// With a login saved, onCreate restores the session, tries MQTT and opens MAIN.
		return start(NO_SERVER, "tcp://127.0.0.1:9", login);
	}

	public void stop() {
		// destroy runs onDestroy, which interrupts the consumers. UserSession is static, so it is
		// reset for the next test.
		controller.pause().stop().destroy();
		UserSession.setCurrentUser(null);
	}

	public PageContainer container() {
		// setContentView put the PageContainer as the only child of the content view.
		return (PageContainer) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The page drawn on top. */
	public View top() {
		// The last visible child in drawing order; null if none is visible.
		PageContainer c = container();
		for (int i = c.getChildCount() - 1; i >= 0; i--) {
			if (c.getChildAt(i).getVisibility() == View.VISIBLE) {
				return c.getChildAt(i);
			}
		}
		return null;
	}

	/** Sends a request as a page (sender) would, through the page queue. */
	public void request(String mname, Map<String, Object> args, String sender) {
		UiMessageRequest req = new UiMessageRequest("1.0", mname);
		if (args != null) {
			req.args.putAll(args);
		}
		// A null sender makes the reply go to the pages registered for the name, not to one page.
		MessageQueue.getInstance().enqueue(req, sender, null);
	}

	/** Opens a page by its name (BOARD/PAGE/NAME) and returns the page then on top. */
	public View open(String name, Map<String, Object> args) {
		request("BOARD/PAGE/" + name, args, null);
		// Taken after the request is queued yet before any change, since openPage runs only when
		// step runs UI tasks. Opening the page already on top leaves top unchanged, so the wait
		// fails after 5 s.
		final View before = top();
		await(5000, new Check() {
			public boolean ok() {
				return top() != before;
			}
		});
		return top();
	}

	/** Opens a web page and registers the names it listens for, as its script's B.listen does. */
	public BoardWebView page(String name, Map<String, Object> args, String... listens) {
		BoardWebView page = (BoardWebView) open(name, args);
		for (String mname : listens) {
			// Registered straight from the test thread once the page is on top.
			page.JsRegisterResponseReceiver(mname);
		}
		return page;
	}

	/** Sends a request from a web page through its JS bridge; returns the request's seq. */
	public String js(BoardWebView page, String mname, Map<String, Object> args) {
		UiMessageRequest req = new UiMessageRequest("1.0", mname);
		if (args != null) {
			req.args.putAll(args);
		}
		// The bridge takes the JSON text; the returned seq lets a caller match the answer.
		page.JsRequest(req.toJson());
		return req.seq;
	}

	/** Waits for the page's JsResponse (kind "JsResponse") or JsBroadcast with that name. */
	public Map<String, Object> await(final BoardWebView page, final String kind, final String mname, long ms) {
		// A one-slot array lets the anonymous check hand its result out.
		final Map<String, Object>[] found = new Map[1];
		await(ms, new Check() {
			public boolean ok() {
				for (String call : calls(page)) {
					Map<String, Object> msg = parseCall(call, kind);
					if (msg != null && mname.equals(msg.get("mname"))) {
						found[0] = msg;
						// The match is removed, so a later await for the same name finds the next
						// call; the first match in order wins.
						calls(page).remove(call);
						return true;
					}
				}
				return false;
			}
		});
		return found[0];
	}

	/** The javascript: calls the hub made on the page so far (in order, not yet taken). */
	public List<String> calls(BoardWebView page) {
		// Made on first use, so a page the hub never called gets an empty list.
		List<String> list = calls.get(page);
		if (list == null) {
			list = new ArrayList<String>();
			calls.put(page, list);
		}
		return list;
	}

	public interface Check {
		boolean ok();
	}

	/** Runs the UI thread's tasks one at a time until the check holds; fails after ms. */
	public void await(long ms, Check check) {
		// The check runs before each step; fail throws once ms has passed. Sleeping when no task
		// ran gives the consumer threads time to post.
		long end = System.currentTimeMillis() + ms;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			if (!step()) {
				sleep(10);
			}
		}
	}

	/** Runs UI tasks for about ms milliseconds. */
	public void pump(long ms) {
		// Runs for the whole time, whether or not work remains.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (!step()) {
				sleep(10);
			}
		}
	}

	private boolean step() {
		boolean ran = false;
		// At most one UI task per step, then every web page's last URL is read.
		if (!shadowOf(Looper.getMainLooper()).isIdle()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			ran = true;
		}
		PageContainer c = container();
		for (int i = 0; i < c.getChildCount(); i++) {
			if (c.getChildAt(i) instanceof BoardWebView) {
				BoardWebView page = (BoardWebView) c.getChildAt(i);
				String url = shadowOf(page).getLastLoadedUrl();
				if (url != null && !url.equals(lastUrl.get(page))) {
					lastUrl.put(page, url);
					calls(page).add(url);
				}
			}
		}
		return ran;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Parses "javascript:KIND('json');" back into the message's map. */
	public static Map<String, Object> parseCall(String call, String kind) {
		String head = "javascript:" + kind + "('";
		if (!call.startsWith(head)) {
			return null;
		}
		String body = call.substring(head.length(), call.length() - "');".length());
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < body.length(); i++) {
			char c = body.charAt(i);
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			char n = body.charAt(++i);
			switch (n) {
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 'x': sb.append((char) Integer.parseInt(body.substring(i + 1, i + 3), 16)); i += 2; break;
				case 'u': sb.append((char) Integer.parseInt(body.substring(i + 1, i + 5), 16)); i += 4; break;
				default: sb.append(n);
			}
		}
		return JsonUtils.fromJson(sb.toString(), new TypeReference<HashMap<String, Object>>() {});
	}

	/** The args of a message the page got. */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> argsOf(Map<String, Object> msg) {
		// The message's args map, read without a check.
		return (Map<String, Object>) msg.get("args");
	}

	public static Map<String, Object> args(Object... kv) {
		// Pairs key and value, e.g. args("lang", "en") gives {lang=en}; an odd count throws on the
		// last key.
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			map.put((String) kv[i], kv[i + 1]);
		}
		return map;
	}
}
