/*
 * Drives BoardWebView pages opened through the Hub test harness and checks what each bridge method
 * hands back to the page, as a javascript: call or a page URL. page() opens a named page, lets its
 * first load run, then clears the page's recorded calls, so later checks see only what the test
 * itself triggers. call() polls those recorded calls for a prefix and removes the one it matches,
 * so each expected callback is taken once. Dialog-based bridge methods are answered by clicking
 * buttons on Robolectric's latest dialog. Every test starts its own Hub, and tearDown stops it,
 * clears the session user and stops any local HTTP server.
 */
package com.dranevex.boardat.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;

import com.dranevex.boardat.Hub;
import com.dranevex.boardat.database.BoardSnapshotDao;
import com.dranevex.boardat.setting.AppLoginInfo;
import com.dranevex.boardat.setting.AppSetting;
import com.dranevex.boardat.setting.AppSettingUtil;
import com.dranevex.message.boardat.snapshot.BoardSnapshot;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The JS bridge (BoardWebView's "native" object) and the web pages, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class BoardWebViewTest {
	/**
	 * Base of the bundled pages' URLs; the tests expect a page's file under it, followed by a
	 * ?lang= query naming the app language.
	 */
	private static final String PAGES = "file:///android_asset/html/page/";
	/**
	 * Each test sets this itself, since tests use different Hub.start variants; tearDown calls
	 * stop() on it.
	 */
	private Hub hub;
	/**
	 * Only the server-page test creates it; tearDown stops it with no delay when it is set.
	 */
	private HttpServer server;

	@After
	public void tearDown() {
		hub.stop();
		// The current user is static session state, so it is cleared to keep one test's login out
		// of the next.
		UserSession.setCurrentUser(null);
		if (server != null) {
			server.stop(0);
		}
	}

	private BoardWebView page(String name) {
		// The top view is cast to BoardWebView, so this helper only suits names that open web
		// pages, not native views.
		BoardWebView page = (BoardWebView) hub.open(name, null);
		// Lets the page's initial load run before the recorded calls are cleared; otherwise its
		// first URL could be matched by a later call() on a prefix such as "file:".
		hub.pump(50);
		hub.calls(page).clear();
		return page;
	}

	/** Waits for a javascript: call on the page and takes it. */
	private String call(final BoardWebView page, final String prefix) {
		// Array holder so the anonymous Check can hand the match out; it stays null if nothing
		// matches.
		final String[] found = new String[1];
		// Re-checks the recorded calls until one starts with the prefix, for up to 2000 ms.
		hub.await(2000, new Hub.Check() {
			public boolean ok() {
				for (String c : hub.calls(page)) {
					if (c.startsWith(prefix)) {
						found[0] = c;
						// Removing the match lets the same prefix be awaited again for the next
						// callback, as the prompt and confirm tests do; returning at once stops
						// the loop from going on over the changed list.
						hub.calls(page).remove(c);
						return true;
					}
				}
				return false;
			}
		});
		return found[0];
	}

	private void click(Dialog dialog, int id) {
		// Each button must both deliver its answer and dismiss the dialog, so the helper asserts
		// it is closed after the click.
		dialog.findViewById(id).performClick();
		assertFalse(dialog.isShowing());
	}

	private String asset(String path) throws Exception {
		InputStream in = hub.activity.getAssets().open(path);
		// The \A delimiter matches only at the start of input, so next() returns the whole asset
		// as one token; an empty asset would throw NoSuchElementException.
		try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return s.next();
		}
	}

	@Test
	public void promptGivesTheTextOrNullToTheCallback() {
		hub = Hub.start();
		BoardWebView page = page("GROUP");
		// The third argument pre-fills the field, as the next assertion checks; the callback name
		// comes last.
		page.prompt("New", "Name", "x", null, "cb");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("x", ((EditText) dialog.findViewById(R.id.promptContent)).getText().toString());
		((EditText) dialog.findViewById(R.id.promptContent)).setText("it's");
		click(dialog, R.id.promptConfirm);
		// The apostrophe is backslash-escaped inside the single-quoted JS string: it's becomes
		// 'it\'s'.
		assertEquals("javascript:cb('it\\'s');", call(page, "javascript:cb("));
		page.prompt("New", "Name", "", null, "cb");
		click(ShadowDialog.getLatestDialog(), R.id.promptCancel);
		// Cancel passes a JS null, not an empty string.
		assertEquals("javascript:cb(null);", call(page, "javascript:cb("));
	}

	@Test
	public void confirmGivesTheChoiceToTheCallback() {
		hub = Hub.start();
		BoardWebView page = page("GROUP");
		page.confirm("Delete", "g1", null, "ok");
		click(ShadowDialog.getLatestDialog(), R.id.confirmConfirm);
		// Confirm maps to true, and cancel below to false.
		assertEquals("javascript:ok(true);", call(page, "javascript:ok("));
		page.confirm("Delete", "g1", null, "ok");
		click(ShadowDialog.getLatestDialog(), R.id.confirmCancel);
		assertEquals("javascript:ok(false);", call(page, "javascript:ok("));
	}

	@Test
	public void alertCallsItsCallbackAndAnEmptyNameCallsNothing() {
		hub = Hub.start();
		BoardWebView page = page("ABOUT");
		page.alert("Note", "text", null, "done");
		click(ShadowDialog.getLatestDialog(), R.id.alertConfirm);
		assertEquals("javascript:done();", call(page, "javascript:done("));
		// Neither an empty name nor the blank " " below produces any javascript: call; the pump
		// gives a stray call time to be recorded before the list is checked empty.
		page.alert("Note", "text", null, "");
		click(ShadowDialog.getLatestDialog(), R.id.alertConfirm);
		page.confirm("Sure", "text", null, " ");
		click(ShadowDialog.getLatestDialog(), R.id.confirmConfirm);
		hub.pump(200);
		assertEquals(new ArrayList<String>(), hub.calls(page));
	}

	@Test
	public void listSelectGivesTheIndexAndValue() {
		hub = Hub.start();
		BoardWebView page = page("SETTING");
		page.listSelect("Language", new String[] {"en", "ja"}, null, "pick");
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = (ListView) dialog.findViewById(R.id.listDialogListView);
		assertEquals(2, list.getAdapter().getCount());
		// Position 1 is the second item, so the callback gets the index 1 and that item's string
		// 'ja'.
		list.performItemClick(null, 1, 1);
		assertEquals("javascript:pick(1, 'ja');", call(page, "javascript:pick("));
	}

	@Test
	public void jsRequestIsAnsweredToTheAskingPageOnly() {
		hub = Hub.start();
		BoardWebView tag = page("TAG");
		BoardWebView group = page("GROUP");
		// The request as bridge.js builds it, from the page below the shown one.
		tag.JsRequest("{\"ver\":\"1.0\",\"mtype\":0,\"mname\":\"BOARD/SNAPSHOT/LABEL/COUNT\",\"seq\":\"s42\","
				+ "\"ts\":1700000000000,\"args\":{\"query\":{}}}");
		// The answer must come back on tag as a JsResponse with the request's mname, err 0, and a
		// count of 0 because this test stored no labels.
		Map<String, Object> res = hub.await(tag, "JsResponse", "BOARD/SNAPSHOT/LABEL/COUNT", 3000);
		assertEquals(0, res.get("err"));
		assertEquals(0, Hub.argsOf(res).get("count"));
		hub.pump(100);
		// The group page is on top yet gets nothing, so a response goes to the view that asked,
		// not to the visible one.
		assertEquals(new ArrayList<String>(), hub.calls(group));
	}

	@Test
	public void registeredPagesGetBroadcastsUntilTheyUnregister() {
		hub = Hub.start();
		String count = "BOARD/SNAPSHOT/GROUP/COUNT";
		BoardWebView group = page("GROUP");
		// Registration is per view and per mname; hub.request then sends that message from the
		// native side.
		group.JsRegisterResponseReceiver(count);
		hub.request(count, null, null);
		// The broadcast carries mtype 1, where the page's own request above used mtype 0.
		assertEquals(1, hub.await(group, "JsBroadcast", count, 3000).get("mtype"));

		group.JsUnregisterResponseReceiver(count);
		BoardWebView tag = page("TAG");
		tag.JsRegisterResponseReceiver(count);
		hub.request(count, null, null);
		assertNotNull(hub.await(tag, "JsBroadcast", count, 3000));
		// After unregistering, group must see no JsBroadcast, even though tag, registered for the
		// same mname, got one.
		hub.pump(200);
		for (String c : hub.calls(group)) {
			assertFalse(c, c.startsWith("javascript:JsBroadcast("));
		}
	}

	@Test
	public void getCurrentUserGivesNullThenTheLoggedInUser() {
		// Cleared before the Hub starts, so the page's first answer is a JS null.
		UserSession.setCurrentUser(null);
		hub = Hub.start();
		BoardWebView page = page("FEEDBACK");
		page.GetCurrentUser("me");
		assertEquals("javascript:me(null);", call(page, "javascript:me("));

		AppLoginInfo login = new AppLoginInfo();
		login.userid = "u7";
		login.email = "u7@example.com";
		UserSession.updateFromLogin(login); // what a LOGIN success does
		page.GetCurrentUser("me");
		// The user arrives as a JS object argument, which the harness parses back into a map.
		Map<String, Object> user = Hub.parseCall(call(page, "javascript:me("), "me");
		assertEquals("u7", user.get("userid"));
		assertEquals("u7@example.com", user.get("email"));
		// An empty callback name gives no call at all.
		page.GetCurrentUser("");
		hub.pump(100);
		assertEquals(new ArrayList<String>(), hub.calls(page));
	}

	@Test
	public void softInputShowsAndHides() {
		hub = Hub.start();
		BoardWebView page = page("SEARCH");
		// Robolectric's shadow of this manager records whether the soft keyboard is shown.
		final InputMethodManager imm = (InputMethodManager) hub.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		page.ShowSoftInput();
		// Polled rather than checked at once, allowing the change to land after the bridge call
		// returns.
		hub.await(1000, new Hub.Check() {
			public boolean ok() {
				return shadowOf(imm).isSoftInputVisible();
			}
		});
		page.HideSoftInput();
		hub.await(1000, new Hub.Check() {
			public boolean ok() {
				return !shadowOf(imm).isSoftInputVisible();
			}
		});
	}

	/** Every page name in the code opens: a native view, or a web page whose file is in the assets. */
	@Test
	public void everyPageNameOpensItsPage() throws Exception {
		// The TreeSet drops names that appear in several files and opens them in a fixed, sorted
		// order.
		TreeSet<String> names = new TreeSet<String>();
		// Only quoted literals of the exact form "BOARD/PAGE/NAME" count; names built at run time
		// are not found.
		Pattern p = Pattern.compile("\"BOARD/PAGE/([A-Z_]+)\"");
		List<File> dirs = new ArrayList<File>();
		// A relative path, so the test must run with the module directory as its working
		// directory; listFiles returns null for a missing directory.
		dirs.add(new File("src/main/java"));
		// Breadth-first walk that uses the list as a queue.
		while (!dirs.isEmpty()) {
			File[] files = dirs.remove(0).listFiles();
			for (File f : files) {
				if (f.isDirectory()) {
					dirs.add(f);
				} else if (f.getName().endsWith(".java")) {
					Matcher m = p.matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
					while (m.find()) {
						names.add(m.group(1));
					}
				}
			}
		}
		// BACK is a navigation message, not a page, as the error-page test shows.
		names.remove("BACK");
		// A floor of 30 keeps a broken scan, such as a wrong directory or pattern, from passing
		// with an almost empty set.
		assertTrue(names.toString(), names.size() >= 30);

		// Names that open native views, mapped to the class each must open.
		Map<String, Class<?>> nativePages = new HashMap<String, Class<?>>();
		nativePages.put("COVER", LoginView.class);
		nativePages.put("DETAIL", PictureDetailsView.class);
		nativePages.put("IMAGEEDIT", PictureEditView.class);
		nativePages.put("JOIN_MEETING", LiveView.class);
		// Pages whose HTML file name differs from the lower-cased page name.
		Map<String, String> files = new HashMap<String, String>();
		files.put("PASSWORD_FORGET", "resetpwd");
		files.put("PASSWORD_CHANGE", "changepwd");

		hub = Hub.start();
		// DETAIL shows the snapshots of the user; it needs one.
		BoardSnapshot shot = new BoardSnapshot();
		shot.id = "s1";
		shot.name = "s1";
		// The snapshot belongs to the session's current user, whose snapshots the detail view
		// lists.
		shot.userid = UserSession.getCurrentUser().userid;
		assertTrue(new BoardSnapshotDao().saveSnapshot(shot));
		for (String name : names) {
			View top = hub.open(name, null);
			if (nativePages.containsKey(name)) {
				assertEquals(name, nativePages.get(name), top.getClass());
				continue;
			}
			BoardWebView page = (BoardWebView) top;
			if (name.equals("LEVEL_INFO") || name.equals("CARDUPGRADE")) {
				continue; // server pages: levelOpensTheServersPages
			}
			// For example, ABOUT maps to about and PASSWORD_FORGET maps to resetpwd.
			String file = files.containsKey(name) ? files.get(name) : name.toLowerCase();
			String url = call(page, "file:");
			// The load must be the asset page with lang=en as its first query parameter; more
			// parameters may follow.
			assertTrue(name + " " + url, url.startsWith(PAGES + file + ".html?lang=en"));
			// Each page's HTML must reference the shared bridge script relative to its folder.
			assertTrue(name, asset("html/page/" + file + ".html").contains("../js/bridge.js"));
		}
	}

	@Test
	public void levelAndCardUpgradeOpenTheServersPages() throws Exception {
		// Opening each server page sends one HEAD request to this server; its path is recorded
		// here in order.
		final List<String> heads = new ArrayList<String>();
		// Port 0 lets the system pick a free port, which is read back into base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				if (ex.getRequestMethod().equals("HEAD")) {
					heads.add(ex.getRequestURI().getPath());
				}
				// A length of -1 means no response body; every request gets 200.
				ex.sendResponseHeaders(200, -1);
				ex.close();
			}
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		// The first address is built on base; the page URLs follow from it, so base plus /app/recv
		// gives base plus /app/page/2.0/levelup.html and shop.html.
		hub = Hub.start(base + "/app/recv", "tcp://127.0.0.1:9", null);

		assertEquals(base + "/app/page/2.0/levelup.html", BoardWebView.levelUpUrl);
		assertEquals(base + "/app/page/2.0/shop.html", BoardWebView.shopUrl);
		BoardWebView level = (BoardWebView) hub.open("LEVEL_INFO", null);
		// The loaded URL gains a countryCode query parameter.
		assertTrue(call(level, "http").startsWith(BoardWebView.levelUpUrl + "?countryCode="));
		BoardWebView shop = (BoardWebView) hub.open("CARDUPGRADE", null);
		assertTrue(call(shop, "http").startsWith(BoardWebView.shopUrl + "?countryCode="));
		// Exactly one HEAD per page, in the order the pages were opened.
		assertEquals("[/app/page/2.0/levelup.html, /app/page/2.0/shop.html]", heads.toString());
	}

	@Test
	public void unreachableOrTimedOutPagesShowErrorOrTimeoutWithAWayBack() throws Exception {
		hub = Hub.start();
		// Remembered to check that Back returns to this view.
		View below = hub.top();
		BoardWebView level = (BoardWebView) hub.open("LEVEL_INFO", null);
		// With the default hub the server page is not reached, and the view loads the bundled
		// error page instead.
		assertEquals(PAGES + "error.html?lang=en", call(level, PAGES));
		// A timeout reported through the WebViewClient switches the view to the timeout page.
		shadowOf(level).getWebViewClient().onReceivedError(level, WebViewClient.ERROR_TIMEOUT, "timeout", BoardWebView.levelUpUrl);
		assertEquals(PAGES + "timeout.html?lang=en", call(level, PAGES));
		assertTrue(asset("html/page/error.html").contains("onclick=\"B.back()\""));
		assertTrue(asset("html/page/timeout.html").contains("onclick=\"B.back()\""));

		// Their Back button: B.back() sends BOARD/PAGE/BACK through the bridge.
		hub.js(level, "BOARD/PAGE/BACK", null);
		// Lets the queued BACK be handled before the top is compared.
		hub.pump(200);
		assertEquals(below, hub.top());
	}

	@Test
	public void aCertificateErrorIsShownAndItsLoadCancelled() {
		hub = Hub.start();
		BoardWebView page = page("ABOUT");
		final boolean[] cancelled = new boolean[1];
		// Only cancel() is overridden, so the flag shows whether the load was cancelled; the
		// SslError itself is passed as null.
		shadowOf(page).getWebViewClient().onReceivedSslError(page, new SslErrorHandler() {
			@Override
			public void cancel() {
				cancelled[0] = true;
			}
		}, null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Back does not dismiss this dialog; only its confirm button does, and that click cancels
		// the load.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		click(dialog, R.id.alertConfirm);
		assertTrue(cancelled[0]);
	}

	@Test
	public void theOlderBrowserViewKeepsPercentSignsInWhatItHandsThePage() {
		hub = Hub.start();
		// Built directly rather than through the hub, with PAGE_DATA as its page.
		BrowserView view = new BrowserView(hub.activity, BrowserView.PAGE_DATA, hub.container(), null);
		// The page must count as finished before the JsResponse below is loaded as a javascript:
		// URL.
		shadowOf(view).getWebViewClient().onPageFinished(view, BrowserView.PAGE_DATA);
		// "%41" would turn into another character when the WebView percent-decodes the URL, so the
		// view must escape the percent sign as \x25.
		view.JsResponse("{\"remark\":\"50%41\"}");
		// The WebView percent-decodes a javascript: URL before it runs the script.
		assertEquals("javascript:JsResponse('{\"remark\":\"50\\x2541\"}');", Uri.decode(shadowOf(view).getLastLoadedUrl()));
	}

	@Test
	public void languageChangeIsStoredAndReachesSubscribedPages() {
		hub = Hub.start();
		BoardWebView setting = page("SETTING");
		// SETTING subscribes before LANGUAGE opens over it, so it lies below the asking page when
		// the broadcast goes out.
		setting.JsRegisterResponseReceiver("LAPP/LANGUAGE/CHANGE");
		BoardWebView language = page("LANGUAGE");
		hub.js(language, "LAPP/LANGUAGE/CHANGE", Hub.args("lang", "ja"));
		// The asking page gets a JsResponse, while the subscriber gets a JsBroadcast of the same
		// mname carrying the new lang.
		assertEquals(0, hub.await(language, "JsResponse", "LAPP/LANGUAGE/CHANGE", 3000).get("err"));
		Map<String, Object> b = hub.await(setting, "JsBroadcast", "LAPP/LANGUAGE/CHANGE", 3000);
		assertEquals("ja", Hub.argsOf(b).get("lang"));
		// The choice is also stored in the app settings.
		assertEquals("ja", AppSettingUtil.getStrSetting(AppSetting.KEY_LANGUAGE));
		BoardWebView about = (BoardWebView) hub.open("ABOUT", null);
		// Pages opened afterwards carry lang=ja in their URL.
		assertEquals(PAGES + "about.html?lang=ja", call(about, PAGES));
	}
}
