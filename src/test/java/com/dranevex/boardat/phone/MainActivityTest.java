package com.dranevex.boardat.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dranevex.boardat.Hub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Hub hub;

	@After
	public void tearDown() {
		hub.stop();
	}

	@Test
	public void navigationOpensWebPagesAndGoesBack() {
		hub = Hub.start();
		BoardWebView data = (BoardWebView) hub.open("DATA", null);
		hub.pump(200);
		assertTrue(hub.calls(data).toString(), hub.calls(data).get(0).startsWith("file:///android_asset/html/page/data.html"));
		hub.request("BOARD/PAGE/BACK", null, null);
		hub.pump(200);
		assertTrue(hub.top() instanceof LoginView);
	}

	@Test
	public void requestsAreAnsweredToTheAskingPage() {
		hub = Hub.start();
		BoardWebView page = (BoardWebView) hub.open("GROUP", null);
		hub.js(page, "BOARD/SNAPSHOT/GROUP/COUNT", null);
		Map<String, Object> res = hub.await(page, "JsResponse", "BOARD/SNAPSHOT/GROUP/COUNT", 3000);
		assertNotNull(res);
		assertEquals(1, res.get("mtype"));
	}

	@Test
	public void pagesFillTheContainerWhereverItStands() {
		hub = Hub.start();
		PageContainer container = hub.container();
		View page = hub.top();
		// The container below a 50-pixel bar, as a toolbar would put it.
		container.layout(0, 50, container.getWidth(), container.getHeight());
		assertEquals(0, page.getTop());
		assertEquals(container.getHeight(), page.getBottom());
	}
}
