/*
 * Drives the landing page end to end under Robolectric, against an HTTP server in the test process
 * that plays the cloud account service and counts the tourist accounts it creates. cloud() must
 * run before Hub.start so that its URL can be passed in. open() taps a landing button, then waits
 * until a BoardWebView is on top and has at least one recorded load, and returns that first load.
 * The tourists counter is shared between the server's handler thread and the test's checks.
 */
package com.dranevex.boardat.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import com.dranevex.boardat.Hub;
import com.dranevex.boardat.setting.AppSettingUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginViewTest {
	private Hub hub;
	private HttpServer cloud;
	/**
	 * Incremented on the server's handler thread and read by the test thread, which is why it is
	 * atomic; it starts at zero for each test.
	 */
	private final AtomicInteger tourists = new AtomicInteger();

	@After
	public void tearDown() {
		hub.stop();
		if (cloud != null) {
			cloud.stop(0);
		}
	}

	/** The cloud's account service on this machine: every tourist asked for is made. */
	private String cloud() throws Exception {
		// Port 0 lets the system pick a free port; the port actually used is read back from
		// getAddress when the URL is built.
		cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		cloud.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				InputStream in = exchange.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				// Reads the request body to end of stream so the command name can be searched in
				// the whole of it.
				for (int b; (b = in.read()) >= 0;) {
					body.write(b);
				}
				// Any request other than a tourist creation gets an empty JSON object.
				String reply = "{}";
				if (body.toString("UTF-8").contains("TOURIST/CREATE")) {
					// Each creation takes the next number, so the first request yields userid t1
					// and the second t2.
					int n = tourists.incrementAndGet();
					reply = "{\"args\":{\"state\":\"0\",\"userid\":\"t" + n + "\",\"email\":\"t" + n
							+ "@boardat.tourist\",\"password\":\"p\"}}";
				}
				byte[] bytes = reply.getBytes("UTF-8");
				// The fixed length must be the byte count of the UTF-8 reply, not its character
				// count.
				exchange.sendResponseHeaders(200, bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		cloud.start();
		return "http://127.0.0.1:" + cloud.getAddress().getPort() + "/app/recv";
	}

	private String label(int id) {
		return ((Button) hub.top().findViewById(id)).getText().toString();
	}

	/** Taps the landing page's button and returns the web page it opens. */
	private String open(int id) {
		// The landing view is taken before the click, because the click puts another view on top.
		final View landing = hub.top();
		landing.findViewById(id).performClick();
		hub.await(3000, new Hub.Check() {
			public boolean ok() {
				return hub.top() instanceof BoardWebView && !hub.calls((BoardWebView) hub.top()).isEmpty();
			}
		});
		// The first recorded load is the URL the page was opened with.
		return hub.calls((BoardWebView) hub.top()).get(0);
	}

	@Test
	public void tryMakesATouristAccountAndLoginAndSignUpOpenTheirPages() throws Exception {
		hub = Hub.start(cloud(), "tcp://127.0.0.1:9", null);
		assertTrue(hub.top() instanceof LoginView);
		assertEquals("Let's Get Started!", label(R.id.ibt_ksty));
		assertEquals("Login", label(R.id.bt_logOn));
		assertEquals("Sign up", label(R.id.bt_ChuangJianZhangHao));
		Screens.picture(hub, "login_view");

		// The landing page asks for one tourist as it is made and stays; Try asks for another and
		// opens MAIN, and Back from there comes back to the landing page.
		hub.await(5000, new Hub.Check() {
			public boolean ok() {
				return tourists.get() == 1;
			}
		});
		// Lets late work settle, so the check below would catch a page that opened on its own
		// after the first tourist was made.
		hub.pump(300);
		assertTrue(hub.top() instanceof LoginView);
		assertTrue(open(R.id.ibt_ksty).startsWith("file:///android_asset/html/page/main.html"));
		// The user is t2 because the landing page's own request already took t1.
		assertEquals("t2", UserSession.getCurrentUser().userid);
		// Back is sent here as the page's script would send it; further down the same command goes
		// through hub.request, so both routes are covered.
		hub.js((BoardWebView) hub.top(), "BOARD/PAGE/BACK", null);
		hub.await(3000, new Hub.Check() {
			public boolean ok() {
				return hub.top() instanceof LoginView;
			}
		});

		assertTrue(open(R.id.bt_logOn).startsWith("file:///android_asset/html/page/login.html"));
		hub.request("BOARD/PAGE/BACK", null, null);
		hub.await(3000, new Hub.Check() {
			public boolean ok() {
				return hub.top() instanceof LoginView;
			}
		});
		assertTrue(open(R.id.bt_ChuangJianZhangHao).startsWith("file:///android_asset/html/page/register.html"));
	}

	@Test
	public void labelsFollowTheLanguageSetting() {
		hub = Hub.start();
		open(R.id.bt_logOn);
		// The wait below ends only once the new language is stored in the settings.
		hub.request("LAPP/LANGUAGE/CHANGE", Hub.args("lang", "ja"), null);
		hub.await(3000, new Hub.Check() {
			public boolean ok() {
				return "ja".equals(AppSettingUtil.getStrSetting("language"));
			}
		});
		// The landing page is built again, so its labels are read under the new setting.
		assertTrue(hub.open("COVER", null) instanceof LoginView);
		assertEquals("今すぐ体験", label(R.id.ibt_ksty));
		assertEquals("ログイン", label(R.id.bt_logOn));
		assertEquals("新規登録", label(R.id.bt_ChuangJianZhangHao));
	}
}
