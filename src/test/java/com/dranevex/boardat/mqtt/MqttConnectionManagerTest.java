/*
 * Tests MqttConnectionManager through the pages and the cloud. It covers a POT/AT answer whose
 * image is saved as a snapshot and a request the cloud never answers. It also covers switching the
 * link to a new account while the old one hangs, and a saved login the cloud refuses.
 */
package com.dranevex.boardat.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dranevex.boardat.Hub;
import com.dranevex.boardat.handler.CloudJobs;
import com.dranevex.boardat.phone.BoardWebView;
import com.dranevex.boardat.phone.UserSession;
import com.dranevex.boardat.setting.AppSettingUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MqttConnectionManagerTest extends CloudJobs {

	@Test
	public void aPotAtAnswerWithAnImageIsSavedAsASnapshot() {
		startLoggedIn();
		BoardWebView page = page("DATA");
		String meetno = newMeeting(page);
		page.JsRegisterResponseReceiver("BOARD/SNAPSHOT/UPLOAD");
		Map<String, Object> at = overMqtt(page, "BOARD/POT/AT");
		assertEquals(meetno, at.get("meetno"));
		// The page's answer leaves out imgdata; the image is instead saved and announced by a
		// later SNAPSHOT/UPLOAD broadcast whose id is the answer's imgid.
		assertTrue(!at.containsKey("imgdata"));

		Map<String, Object> saved = hub.await(page, "JsBroadcast", "BOARD/SNAPSHOT/UPLOAD", 10000);
		assertEquals(0, saved.get("err"));
		assertEquals(at.get("imgid"), map(args(saved), "upload").get("id"));
		List<?> list = (List<?>) ok(page, "BOARD/SNAPSHOT/LIST", "query", Hub.args("id", at.get("imgid"))).get("snapshot_list");
		Map<?, ?> snapshot = (Map<?, ?>) list.get(0);
		assertEquals("POT", snapshot.get("flag"));
		assertTrue(new File(String.valueOf(snapshot.get("path"))).length() > 0);
	}

	@Test
	public void noAnswerWithinFiveSecondsIsReported() {
		startLoggedIn();
		BoardWebView page = page("ACCOUNT");
		page.JsRegisterResponseReceiver("LAPP/MQTT/NORESPONSE");
		// With the cloud silent, the request is answered err -1, and a NORESPONSE broadcast must
		// follow within 10 s.
		cloud.silent = true;
		assertEquals(-1, ask(page, "BOARD/USER/INFO").get("err"));
		hub.await(page, "JsBroadcast", "LAPP/MQTT/NORESPONSE", 10000);
	}

	@Test
	public void aNewAccountLinksWhileTheOldLinkIsStillConnecting() throws Exception {
		startLoggedIn();
		MqttConnectionManager mqtt = MqttConnectionManager.getInstance();
		// A loopback socket with a backlog of 1 is accepted but never answered, so the first
		// connect stays pending. connect still returns true, and the second account must link
		// while that socket is held open.
		try (ServerSocket mute = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			mute.setSoTimeout(5000);
			mqtt.setConnectionInfo("tcp://127.0.0.1:" + mute.getLocalPort(), "mute", "mute", "secret");
			assertTrue(mqtt.connect());
			try (Socket never = mute.accept()) {
				String bob = cloud.addAccount("bob@example.com", "secret");
				mqtt.setConnectionInfo(cloud.mqttUrl(), "bob", bob, "secret");
				assertTrue(mqtt.connect());
				awaitLink(bob);
			}
		}
	}

	@Test
	public void refusedCredentialsLogOut() {
		// With the password "outdated" the cloud refuses the login, and the app is expected to
		// clear the saved login and reset the user to "-".
		startLoggedIn("outdated");
		hub.await(10000, () -> AppSettingUtil.getLoginInfo() == null);
		assertEquals("-", UserSession.getCurrentUser().userid);
	}
}
