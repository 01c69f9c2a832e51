/*
 * Checks the main activity through the Hub harness. Opening a named page puts a BoardWebView on
 * top, and Back returns to the landing page. A page's request is answered to that same page, and
 * pages keep filling their container when it moves. The last test runs a MessageQueue with its own
 * consumer thread and no hub.
 */
package com.dranevex.boardat.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dranevex.boardat.Hub;
import com.dranevex.boardat.message.MessageQueue;
import com.dranevex.message.base.UiMessageRequest;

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
		// hub is still null here if Hub.start threw.
		if (hub != null) {
			hub.stop();
		}
	}

	@Test
	public void navigationOpensWebPagesAndGoesBack() {
		hub = Hub.start();
		BoardWebView data = (BoardWebView) hub.open("DATA", null);
		hub.pump(200);
		// The failure message lists every recorded load, so a wrong page shows what was loaded
		// instead.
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
		// Waits up to 3000 ms for a JsResponse to this command addressed to this page; null means
		// none came.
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
		// A child's top is relative to its container, so moving the container down 50 px leaves
		// the page at 0, with its bottom at the container's new height.
		assertEquals(0, page.getTop());
		assertEquals(container.getHeight(), page.getBottom());
	}

	@Test
	public void theHubsConsumerDoesNotWaitForWhatWasQueuedWhileNoneWaited() throws Exception {
		// The hub's consumer: a message enqueued after its last empty take, before it waits.
		final MessageQueue queue = new MessageQueue();
		// The message is enqueued before any consumer waits, so waitForMessage has to return at
		// once rather than block until a later one.
		assertTrue(queue.enqueue(new UiMessageRequest("1.0", "BOARD/RING"), null, null));
		Thread consumer = new Thread(() -> {
			try {
				queue.waitForMessage();
			} catch (InterruptedException e) {
			}
		});
		consumer.start();
		// A thread still alive after 3000 ms has blocked; it is interrupted in either case so that
		// it does not outlive the test.
		consumer.join(3000);
		boolean waiting = consumer.isAlive();
		consumer.interrupt();
		assertFalse(waiting);
		// The message is still there after the wait, so waiting does not take it off the queue.
		assertNotNull(queue.takeMessage());
	}
}
