/*
 * The app's single activity. onCreate readies storage, settings, logging, MQTT, Bluetooth and NSD,
 * then fills the handler chain and the page container, and only then starts the three queue
 * consumers. Page requests either navigate, change the language or go down the handler chain.
 * Board and server requests not answered by a handler go to the live view or to the registered
 * pages. Notifications may update the current user and are then broadcast. A reply reaches the
 * page named as its sender, or else every page registered for its name. All page work is posted to
 * the UI thread, and pages and receivers are concurrent maps because consumer threads read them.
 */
package com.dranevex.boardat.phone;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.dranevex.boardat.bluetooth.BluetoothManager;
import com.dranevex.boardat.database.DatabaseHelper;
import com.dranevex.boardat.handler.BluetoothRequestHandler;
import com.dranevex.boardat.handler.BoardRequestHandler;
import com.dranevex.boardat.handler.BoardSnapshotHandler;
import com.dranevex.boardat.handler.MeetingHandler;
import com.dranevex.boardat.handler.OrderHandler;
import com.dranevex.boardat.handler.PotHandler;
import com.dranevex.boardat.handler.RequestHandler;
import com.dranevex.boardat.handler.SearchHandler;
import com.dranevex.boardat.handler.SettingHandler;
import com.dranevex.boardat.handler.ShareHandler;
import com.dranevex.boardat.handler.SnapshotGroupHandler;
import com.dranevex.boardat.handler.SnapshotLabelHandler;
import com.dranevex.boardat.handler.UserHandler;
import com.dranevex.boardat.handler.VerifyHandler;
import com.dranevex.boardat.handler.WifiRequestHandler;
import com.dranevex.boardat.message.MessageEnvelope;
import com.dranevex.boardat.message.MessageQueue;
import com.dranevex.boardat.mqtt.MqttConnectionManager;
import com.dranevex.boardat.network.NsdScanner;
import com.dranevex.boardat.setting.AppLoginInfo;
import com.dranevex.boardat.setting.AppSetting;
import com.dranevex.boardat.setting.AppSettingUtil;
import com.dranevex.message.base.UiMessage;
import com.dranevex.message.base.UiMessageRequest;
import com.dranevex.message.base.UiMessageResponse;
import com.dranevex.message.boardat.user.UserInfo;
import com.dranevex.message.json.JsonUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The hub: starts the program's parts, owns the pages, and carries every message between the
 * pages, the request handlers and the outside. Page requests come on MessageQueue.getInstance(),
 * requests from the board, MQTT and the handlers on getDefaultInstance(), responses and
 * notifications on getSharedInstance(); each queue has one consumer thread.
 */
public class MainActivity extends Activity implements ResponseReceiver {
	/**
	 * Prefix for pages that are not native views: pageKey appends the lower-cased page name and
	 * ".html", and the result is both the page's key and the URL its web view loads.
	 */
	private static final String PAGE_BASE = "file:///android_asset/html/page/";

	/**
	 * Holds every page made so far; pages are added once and shown or hidden by slideIn and
	 * slideOut rather than removed.
	 */
	private PageContainer container;
	/**
	 * Written by getPage on the UI thread and read by consumer threads in deliver, broadcast and
	 * onRequest, hence the concurrent map.
	 */
	private final Map<String, PageView> pages = new ConcurrentHashMap<String, PageView>();
	// Page keys from the bottom page to the shown one.
	private final List<String> history = new ArrayList<String>();
	// Message name -> keys of the pages that get its broadcasts.
	private final Map<String, Set<String>> receivers = new ConcurrentHashMap<String, Set<String>>();
	/**
	 * Asked in this order by handle, which stops at the first reply, so the order decides which
	 * handler answers a name that several accept. It is filled only in onCreate, before the
	 * consumers start.
	 */
	private final List<RequestHandler> handlers = new ArrayList<RequestHandler>();
	/**
	 * Kept so onDestroy can interrupt each consumer out of waitForMessage.
	 */
	private final List<Thread> consumers = new ArrayList<Thread>();
	/**
	 * Volatile so the consumer threads see onDestroy's false; each consumer checks it only at the
	 * top of its loop.
	 */
	private volatile boolean running = false;
	// Held while notifications are taken off the shared queue and posted to the pages.
	private final Object notifying = new Object();
	/**
	 * Kept apart from the chain so rotateAndSaveImage can call it directly.
	 */
	private BoardSnapshotHandler snapshotHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Log files and snapshots live under the app's external files directory.
		String home = getExternalFilesDir(null).getAbsolutePath();
		String snapshotDir = home + "/snapshot";

		DatabaseHelper.initialize(this);
		// Settings are loaded before anything below reads them: the server base, the MQTT address,
		// the session id and the saved login.
		AppSettingUtil.loadSetting();
		Logger.init(home + "/log");
		BoardWebView.setUrl(serverBase(AppSettingUtil.getStrSetting(AppSetting.KEY_SERVER_URL)));
		MqttConnectionManager.init(this, snapshotDir);
		AppLoginInfo loginInfo = AppSettingUtil.getLoginInfo();
		// Only a saved login restores the session and connects MQTT; without one nothing connects
		// here and the COVER page opens instead.
		if (loginInfo != null) {
			UserSession.updateFromLogin(loginInfo);
			MqttConnectionManager mqtt = MqttConnectionManager.getInstance();
			// Null when init made no instance; MQTT is then skipped.
			if (mqtt != null) {
				mqtt.setConnectionInfo(AppSettingUtil.getStrSetting(AppSetting.KEY_MQTT_URL),
						AppSettingUtil.getStrSetting(AppSetting.KEY_SESSIONID), loginInfo.userid, loginInfo.password);
				mqtt.connect();
			}
		}
		BluetoothManager.init(this);
		NsdScanner.init(this);

		// UserHandler reaches back to this activity through a field rather than a constructor
		// argument.
		UserHandler userHandler = new UserHandler();
		userHandler.activity = this;
		snapshotHandler = new BoardSnapshotHandler(snapshotDir);
		handlers.add(userHandler);
		handlers.add(new VerifyHandler());
		handlers.add(snapshotHandler);
		handlers.add(new SnapshotGroupHandler());
		handlers.add(new SnapshotLabelHandler());
		handlers.add(new SearchHandler());
		handlers.add(new ShareHandler(this));
		handlers.add(new BoardRequestHandler());
		handlers.add(new SettingHandler());
		handlers.add(new WifiRequestHandler());
		handlers.add(new MeetingHandler());
		handlers.add(new BluetoothRequestHandler());
		handlers.add(new PotHandler());
		handlers.add(new OrderHandler(this));

		// The chain and the container are complete before the consumers start, so Thread.start
		// makes those writes visible to the consumer threads, which read handlers without a lock.
		container = new PageContainer(this);
		setContentView(container);

		// Set before the threads start so their loops do not end at once.
		running = true;
		startConsumer(MessageQueue.getInstance(), "page");
		startConsumer(MessageQueue.getDefaultInstance(), "default");
		startConsumer(MessageQueue.getSharedInstance(), "shared");

		// onCreate runs on the UI thread, so the first page opens directly; its envelope has no
		// sender.
		String first = loginInfo != null ? "BOARD/PAGE/MAIN" : "BOARD/PAGE/COVER";
		openPage(new MessageEnvelope(new UiMessageRequest("1.0", first), null, null));
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (PageView page : pages.values()) {
			page.onResume();
		}
	}

	@Override
	protected void onPause() {
		// Pages are paused before the activity itself.
		for (PageView page : pages.values()) {
			page.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Consumers blocked in waitForMessage leave run through the InterruptedException; one busy
		// draining a queue first finishes that drain and then stops at the loop check.
		running = false;
		for (Thread consumer : consumers) {
			consumer.interrupt();
		}
		for (PageView page : pages.values()) {
			page.destroy();
		}
		// Services are torn down roughly in the reverse of their start order, with the database
		// released last.
		MqttConnectionManager.destroy();
		BluetoothManager.destroy();
		Logger.shutdown();
		DatabaseHelper.release();
		super.onDestroy();
	}

	/** The server's scheme and authority, the base of the level-up and shop pages. */
	private static String serverBase(String serverUrl) {
		// An address that URL cannot parse, such as null or one without a scheme, is returned
		// unchanged.
		try {
			URL url = new URL(serverUrl);
			return url.getProtocol() + "://" + url.getAuthority();
		} catch (Exception e) {
			return serverUrl;
		}
	}

	public static String getAppVersionName(Context context) {
		// The manifest's version name, or "" if the package manager lookup throws.
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public void subscribe(String mname, String page) {
		// Same as registerReceiver under the name pages use.
		registerReceiver(mname, page);
	}

	@Override
	public void registerReceiver(String mname, String page) {
		// putIfAbsent followed by get makes two threads registering one name at once share a
		// single set. The copy-on-write set lets broadcast iterate while pages register, and
		// adding a page twice has no effect.
		Set<String> keys = receivers.get(mname);
		if (keys == null) {
			receivers.putIfAbsent(mname, new CopyOnWriteArraySet<String>());
			keys = receivers.get(mname);
		}
		keys.add(page);
	}

	@Override
	public void unregisterReceiver(String mname, String page) {
		// An unknown name is ignored, and an emptied set stays in the map.
		Set<String> keys = receivers.get(mname);
		if (keys != null) {
			keys.remove(page);
		}
	}

	public void sendPageRequest(String mname, String senderPage) {
		// The page is the sender, so deliver answers it directly; the request carries no args.
		MessageQueue.getInstance().enqueue(new UiMessageRequest("1.0", mname), senderPage, null);
	}

	public void showToast(final String text, String page, final boolean longTime) {
		// Posted to the UI thread because callers include the consumer threads.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(MainActivity.this, text, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** Saves a copy of the bitmap turned by degrees as a snapshot of the meeting. */
	public void rotateAndSaveImage(final Bitmap bitmap, final String meetingNumber, final String meetingId,
			final float degrees, final String text, String page) {
		// Rotation and saving run on a new thread so the caller is not held up. The rotated copy
		// takes the bounding box of the turned picture, e.g. 1920×1080 at 90 degrees becomes
		// 1080×1920. The input bitmap is not recycled here.
		new Thread(new Runnable() {
			public void run() {
				Matrix matrix = new Matrix();
				matrix.postRotate(degrees);
				Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				snapshotHandler.saveBitmapSnapshot(rotated, meetingNumber, meetingId, UserSession.getCurrentUser(), text);
			}
		}).start();
	}

	private void startConsumer(final MessageQueue queue, final String name) {
		Thread consumer = new Thread(new Runnable() {
			public void run() {
				// Each round drains its queue, then waits for more; a message that throws is
				// logged and the drain goes on with the next one.
				while (running) {
					MessageEnvelope env;
					// Queue identity picks the work: shared means notifications, the page queue
					// means onPageRequest, and the default queue means onRequest.
					if (queue == MessageQueue.getSharedInstance()) {
						notifyPending();
					} else {
						while ((env = queue.takeMessage()) != null) {
							try {
								if (queue == MessageQueue.getInstance()) {
									onPageRequest(env);
								} else {
									onRequest(env);
								}
							} catch (Exception e) {
								Logger.error("MainActivity", e);
							}
						}
					}
					try {
						queue.waitForMessage();
					} catch (InterruptedException e) {
						// The interrupt from onDestroy ends the thread.
						return;
					}
				}
			}
		}, "queue-" + name);
		consumers.add(consumer);
		consumer.start();
	}

	/** Hands on every notification waiting on the shared queue. */
	private void notifyPending() {
		// Both the shared consumer and the page consumer, through onPageRequest, drain this queue.
		// The lock lets only one drain at a time, so notifications are handed on in queue order.
		synchronized (notifying) {
			MessageEnvelope env;
			while ((env = MessageQueue.getSharedInstance().takeMessage()) != null) {
				try {
					onNotification(env);
				} catch (Exception e) {
					Logger.error("MainActivity", e);
				}
			}
		}
	}

	private void onPageRequest(final MessageEnvelope env) {
		if (env.mname.startsWith("BOARD/PAGE/") || env.mname.equals("LAPP/IMAGE/SHOW")) {
			// A page opens after the notifications sent before the request that opens it.
			notifyPending();
			// openPage touches views and history, so it runs on the UI thread; history is touched
			// nowhere else.
			runOnUiThread(new Runnable() {
				public void run() {
					openPage(env);
				}
			});
		} else if (env.mname.equals("LAPP/LANGUAGE/CHANGE")) {
			// The response echoes every request arg. A missing lang or a rejected setting gives
			// ERROR_PARAMETERS. On success the sender gets the response, and every page registered
			// for the name gets it too, including the sender if it registered.
			String lang = (String) env.args.get("lang");
			UiMessageResponse response = new UiMessageResponse("1.0", env.mname);
			response.args.putAll(env.args);
			if (lang == null || !AppSettingUtil.setStrSetting(AppSetting.KEY_LANGUAGE, lang)) {
				response.err = UiMessage.ERROR_PARAMETERS;
			}
			deliver(new MessageEnvelope(response, env.sender, env.receiver));
			if (response.err == 0) {
				broadcast(new MessageEnvelope(response, null, null));
			}
		} else {
			handle(env);
		}
	}

	private void onRequest(final MessageEnvelope env) {
		// The handler chain comes first; only names no handler answers are pushed on.
		if (handle(env)) {
			return;
		}
		// Pushes no handler answers: live-room data goes to the live view, board and server
		// notifications to the pages that registered for them.
		if (env.mname.startsWith("BOARD/POT/LIVEROOM/")) {
			// Dropped when the live view has not been made; the cast holds because getPage makes a
			// LiveView for this key.
			LiveView liveView = (LiveView) pages.get("PAGE_LIVEVIEW");
			if (liveView != null) {
				liveView.dispatchMessage(env);
			}
		} else {
			broadcast(env);
		}
	}

	private void onNotification(MessageEnvelope env) {
		// The generic args map is turned into a UserInfo by a round trip through JSON text. The
		// session changes only when that gives a user with both userid and email, yet the
		// notification is broadcast in every case.
		if (env.mname.equals("BOARD/USER/INFO") && env.err == 0 && env.args.get("userinfo") != null) {
			UserInfo user = JsonUtils.fromJson(JsonUtils.toJson(env.args.get("userinfo")), UserInfo.class);
			if (user != null && user.userid != null && user.email != null) {
				UserSession.setCurrentUser(user);
			}
		}
		broadcast(env);
	}

	/** Gives the request to each handler in turn; the first reply answers it. */
	private boolean handle(MessageEnvelope env) {
		// A handler that throws is logged and counts as no reply, so the next handler is still
		// asked; false means nobody replied.
		for (RequestHandler handler : handlers) {
			MessageEnvelope reply = null;
			try {
				reply = handler.handle(env);
			} catch (Exception e) {
				Logger.error("MainActivity", e);
			}
			if (reply != null) {
				deliver(reply);
				return true;
			}
		}
		return false;
	}

	/** A reply goes to the page that sent the request, or to the registered pages. */
	private void deliver(final MessageEnvelope reply) {
		// A null sender, or one with no page made, falls back to the pages registered for the
		// name.
		final PageView page = reply.sender != null ? pages.get(reply.sender) : null;
		if (page == null) {
			broadcast(reply);
			return;
		}
		runOnUiThread(new Runnable() {
			public void run() {
				page.sendResponse(reply);
			}
		});
	}

	private void broadcast(final MessageEnvelope env) {
		// A name nobody registered for is dropped, and keys whose page was never made are skipped;
		// each page gets its own UI-thread post.
		Set<String> keys = receivers.get(env.mname);
		if (keys == null) {
			return;
		}
		for (String key : keys) {
			final PageView page = pages.get(key);
			if (page != null) {
				runOnUiThread(new Runnable() {
					public void run() {
						page.broadcast(env);
					}
				});
			}
		}
	}

	private static String pageKey(String mname) {
		// The names listed here map to native page keys or to the server's web pages. Every other
		// name becomes an asset path, e.g. "BOARD/PAGE/MAIN" gives ".../html/page/main.html".
		// Locale.US keeps the lower-casing the same on every device locale.
		switch (mname) {
			case "BOARD/PAGE/COVER":
				return "PAGE_TOURPREVIEW";
			case "BOARD/PAGE/DETAIL":
				return "PAGE_PictureDetails";
			case "BOARD/PAGE/IMAGEEDIT":
				return "PAGE_IMAGEEDIT";
			case "LAPP/IMAGE/SHOW":
				return "PAGE_IMAGESHOW";
			case "BOARD/PAGE/JOIN_MEETING":
				return "PAGE_LIVEVIEW";
			case "BOARD/PAGE/PASSWORD_FORGET":
				return BrowserView.PAGE_RESET_PASSWORD;
			case "BOARD/PAGE/PASSWORD_CHANGE":
				return BrowserView.PAGE_CHANGE_PASSWORD;
			case "BOARD/PAGE/LEVEL_INFO":
				return BoardWebView.levelUpUrl;
			case "BOARD/PAGE/CARDUPGRADE":
				return BoardWebView.shopUrl;
		}
		return PAGE_BASE + mname.substring("BOARD/PAGE/".length()).toLowerCase(Locale.US) + ".html";
	}

	/** The page for a key, created on first use; a new web page gets env as its pending load. */
	private PageView getPage(String key, MessageEnvelope env) {
		// The key decides the view: the native pages get their own classes, and any other key is a
		// URL for a BoardWebView. A view handed the container may already have a parent, and
		// addView would throw for it.
		PageView page = pages.get(key);
		if (page != null) {
			return page;
		}
		View view;
		switch (key) {
			case "PAGE_TOURPREVIEW":
				view = new LoginView(this, this);
				break;
			case "PAGE_PictureDetails":
				view = new PictureDetailsView(this, this);
				break;
			case "PAGE_IMAGEEDIT":
				view = new PictureEditView(this, this);
				break;
			case "PAGE_IMAGESHOW":
				view = new ImagePreviewView(this, this);
				break;
			case "PAGE_LIVEVIEW":
				view = new LiveView(this, this);
				break;
			default:
				view = new BoardWebView(this, key, container, this, true, env.json);
				break;
		}
		if (view.getParent() == null) {
			container.addView(view);
		}
		pages.put(key, (PageView) view);
		return (PageView) view;
	}

	/** Runs on the UI thread: opens the page a navigation request names, or goes back. */
	private void openPage(MessageEnvelope env) {
		// With only one page in history, BACK does nothing.
		if (env.mname.equals("BOARD/PAGE/BACK")) {
			// Only the page shown (or a request with no sender) goes back.
			if (history.size() > 1 && (env.sender == null || env.sender.equals(history.get(history.size() - 1)))) {
				PageView current = pages.get(history.remove(history.size() - 1));
				PageView below = pages.get(history.get(history.size() - 1));
				current.slideOut(AnimationUtils.loadAnimation(this, R.anim.right_slide_out));
				below.slideIn(AnimationUtils.loadAnimation(this, R.anim.right_slide_in));
			}
			return;
		}
		String key = pageKey(env.mname);
		// Tested before getPage, which puts a new page into the map.
		boolean created = !pages.containsKey(key);
		PageView page = getPage(key, env);
		PageView below = history.isEmpty() ? null : pages.get(history.get(history.size() - 1));
		// Reopening a page moves it to the top instead of stacking it twice, e.g. [MAIN, DETAIL,
		// X] opening DETAIL gives [MAIN, X, DETAIL] with X sliding out.
		history.remove(key);
		history.add(key);
		// A new web page already got env as its pending load in getPage, so only reused pages and
		// native pages are given showPage.
		if (!created || !(page instanceof BoardWebView)) {
			page.showPage(env);
		}
		page.slideIn(AnimationUtils.loadAnimation(this, R.anim.right_slide_in));
		// Reopening the page already on top slides it in without sliding it out.
		if (below != null && below != page) {
			below.slideOut(AnimationUtils.loadAnimation(this, R.anim.right_slide_out));
		}
	}
}
