/*
 * Runs the board jobs end to end over a loopback socket: a page sends a request through the hub,
 * the handler answers it at once, and the board's reply comes back to the page as a broadcast.
 * BoardStandIn is started on a free port before each test, and each test starts its own Hub,
 * logged in or not. tearDown closes the shared DeviceConnectionManager link before the hub and the
 * board, so no connection outlives the test. Some tests instead frame messages by hand on a
 * ServerSocket, or play the NSD host through Robolectric's shadow.
 */
package com.dranevex.boardat.network;

import static com.dranevex.boardat.Hub.args;
import static com.dranevex.boardat.Hub.argsOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.dranevex.boardat.Hub;
import com.dranevex.boardat.handler.SettingHandler;
import com.dranevex.boardat.message.MessageEnvelope;
import com.dranevex.boardat.phone.BoardWebView;
import com.dranevex.message.boardat.setting.UiSettingRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNsdManager;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.BoardStandIn;

/** The board jobs over the LAN, from a web page through the hub to the board stand-in and back. */
@RunWith(RobolectricTestRunner.class)
public class BoardJobsTest {
	private Hub hub;
	private BoardStandIn board;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; device() reads it back through board.port().
		board = BoardStandIn.start(0);
	}

	@After
	public void tearDown() {
		// DeviceConnectionManager is a singleton shared by all tests, so its link is closed first;
		// hub stays null in tests that never start one.
		DeviceConnectionManager.getInstance().disconnect();
		if (hub != null) {
			hub.stop();
		}
		board.stop();
	}

	private Map<String, Object> device() {
		// Builds a new map on each call, so a test may change its copy, as the port-9 case does,
		// without touching later calls.
		return args("id", board.boardId(), "boardname", board.serviceName(), "ip", "127.0.0.1", "port", board.port());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void connectHandshakeReconnectAndDisconnect() {
		hub = Hub.start();
		BoardWebView page = hub.page("BOARD_SETTING", null, "BOARD/CONNECT", "BOARD/DISCONNECT");
		hub.js(page, "BOARD/CONNECT", args("board_device", device()));
		// The request itself is answered err -1; the outcome of the connect arrives later as a
		// broadcast with err 0 and the board's own board_device.
		assertEquals(-1, hub.await(page, "JsResponse", "BOARD/CONNECT", 3000).get("err"));
		Map<String, Object> connected = hub.await(page, "JsBroadcast", "BOARD/CONNECT", 8000);
		assertEquals(0, connected.get("err"));
		assertEquals(board.port(), ((Map<String, Object>) argsOf(connected).get("board_device")).get("port"));
		// The app answers the board's HEARTBEAT with its own, carrying its mobile_device.
		hub.await(3000, () -> board.received().stream().anyMatch(s -> s.contains("BOARD/HEARTBEAT") && s.contains("mobile_device")));

		// After the board drops the link, a DISCONNECT broadcast shows connected false, and a
		// second CONNECT broadcast with err 0 follows without the page asking.
		board.dropLink();
		assertEquals(false, ((Map<String, Object>) argsOf(hub.await(page, "JsBroadcast", "BOARD/DISCONNECT", 5000)).get("board_device")).get("connected"));
		assertEquals(0, hub.await(page, "JsBroadcast", "BOARD/CONNECT", 8000).get("err"));

		hub.js(page, "BOARD/DISCONNECT", null);
		assertEquals(-1, hub.await(page, "JsResponse", "BOARD/DISCONNECT", 3000).get("err"));
		hub.await(page, "JsBroadcast", "BOARD/DISCONNECT", 5000);
		// After 300 ms of pumping there must be no connected device, and no call to the page may
		// name BOARD/CONNECT. So an explicit disconnect, unlike a dropped link, brings no
		// reconnect.
		hub.pump(300);
		assertNull(DeviceConnectionManager.getInstance().getConnectedDevice());
		assertTrue(hub.calls(page).stream().noneMatch(c -> c.contains("BOARD/CONNECT")));
	}

	/**
	 * Robolectric's ShadowNsdManager records NsdScanner's discovery and resolve listeners; the test
	 * plays the host's part through them: the stand-in's service is found, then resolved to its
	 * address. NsdScanner ends the scan after its own 10 s timer. (The shadow's records are static:
	 * this activity's NsdManager shows the listeners of the one NsdScanner.init kept.)
	 */
	@Test
	@SuppressWarnings("unchecked")
	public void scanFindsTheBoardThroughNsdAndFinishes() throws Exception {
		hub = Hub.start();
		BoardWebView page = hub.page("BOARD_SETTING", null, "BOARD/SCAN");
		hub.js(page, "BOARD/SCAN", null);
		assertEquals(0, hub.await(page, "JsResponse", "BOARD/SCAN", 3000).get("err"));
		ShadowNsdManager nsd = shadowOf((NsdManager) hub.activity.getSystemService(Context.NSD_SERVICE));
		// NsdScanner must have started exactly one discovery for its service type by the time SCAN
		// has been answered err 0.
		List<NsdManager.DiscoveryListener> discovery = nsd.getDiscoveryListeners(NsdScanner.SERVICE_TYPE);
		assertEquals(1, discovery.size());

		NsdServiceInfo found = new NsdServiceInfo();
		found.setServiceName(board.serviceName());
		found.setServiceType(BoardStandIn.SERVICE_TYPE);
		// Reporting the service as found makes NsdScanner ask to resolve it; that resolve listener
		// is then fed the loopback host and the board's port.
		discovery.get(0).onServiceFound(found);
		NsdServiceInfo resolved = new NsdServiceInfo();
		resolved.setServiceName(board.serviceName());
		resolved.setServiceType(BoardStandIn.SERVICE_TYPE);
		resolved.setHost(InetAddress.getByName("127.0.0.1"));
		resolved.setPort(board.port());
		nsd.getResolveListeners(found).get(0).onServiceResolved(resolved);

		// The first SCAN broadcast lists the resolved board with its id, ip and port; a later one
		// within 15 s must report scan_finished true.
		Map<String, Object> dev = ((List<Map<String, Object>>) argsOf(hub.await(page, "JsBroadcast", "BOARD/SCAN", 3000)).get("board_list")).get(0);
		assertEquals(board.boardId(), dev.get("id"));
		assertEquals("127.0.0.1", dev.get("ip"));
		assertEquals(board.port(), dev.get("port"));
		assertEquals(true, argsOf(hub.await(page, "JsBroadcast", "BOARD/SCAN", 15000)).get("scan_finished"));
		// and then stops the discovery
		hub.await(2000, () -> nsd.getDiscoveryListenerServiceType(discovery.get(0)) == null);
	}

	@Test
	public void handlersAnswerTheirErrorCodesWithoutADeviceOrAConnectedBoard() {
		hub = Hub.start();
		BoardWebView page = hub.page("BOARD_SETTING", null);
		// With no board_device at all, CONNECT and BLUETOOTH/CONNECT are answered -3.
		hub.js(page, "BOARD/CONNECT", null);
		assertEquals(-3, hub.await(page, "JsResponse", "BOARD/CONNECT", 3000).get("err"));
		hub.js(page, "BOARD/BLUETOOTH/CONNECT", null);
		assertEquals(-3, hub.await(page, "JsResponse", "BOARD/BLUETOOTH/CONNECT", 3000).get("err"));
		// These four have a device but no connected board, and each is answered -99.
		for (String mname : new String[] {"BOARD/RING", "BOARD/SETTING/GET", "BOARD/WIFI/GET", "BOARD/MEETING/JOIN"}) {
			hub.js(page, mname, args("board_device", device()));
			assertEquals(mname, -99, hub.await(page, "JsResponse", mname, 3000).get("err"));
		}
		// WIFI/SET with a device but no setting is answered -2.
		hub.js(page, "BOARD/WIFI/SET", args("board_device", device()));
		assertEquals(-2, hub.await(page, "JsResponse", "BOARD/WIFI/SET", 3000).get("err"));
		// A board where nothing listens (port 9, as Hub.NO_SERVER): the connect is tried and fails.
		page.JsRegisterResponseReceiver("BOARD/CONNECT");
		Map<String, Object> nowhere = device();
		nowhere.put("port", 9);
		hub.js(page, "BOARD/CONNECT", args("board_device", nowhere));
		// The attempt is answered -1 like a real connect, and its failure is broadcast with -99
		// within 8 s.
		assertEquals(-1, hub.await(page, "JsResponse", "BOARD/CONNECT", 3000).get("err"));
		assertEquals(-99, hub.await(page, "JsBroadcast", "BOARD/CONNECT", 8000).get("err"));
	}

	@Test
	public void boardSettingsThatDoNotParseGetTheErrorAnswer() {
		for (String mname : new String[] {"BOARD/SETTING/GET", "BOARD/SETTING/SET"}) {
			// The handler is called directly, with no hub or board: an envelope carrying the text
			// "not json" must come back with err -99 for both GET and SET.
			MessageEnvelope env = new MessageEnvelope("1.0", 0, mname, "s1", 0, new HashMap<String, Object>(), "not json", "p", null);
			assertEquals(mname, -99, new SettingHandler().handle(env).err);
		}
	}

	/**
	 * A board on a socket of the test's own writes its HEARTBEAT and then a MEETING/NOTIFY, each
	 * framed as the board frames them but in three parts (two bytes of the marker; the rest of it
	 * and two bytes of the length; the rest) with a pause between: both reach the page whole.
	 */
	@Test
	public void framesSplitAcrossWritesAreReadWhole() throws Exception {
		hub = Hub.start();
		BoardWebView page = hub.page("BOARD_SETTING", null, "BOARD/CONNECT", "BOARD/MEETING/NOTIFY");
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			server.setSoTimeout(5000);
			hub.js(page, "BOARD/CONNECT", args("board_device", args("id", "B1", "boardname", "BOARD@_B1", "ip", "127.0.0.1", "port", server.getLocalPort())));
			try (Socket link = server.accept()) {
				// No-delay keeps the OS from holding the small parts back and merging them, so
				// each part goes out as its own write.
				link.setTcpNoDelay(true);
				// The CONNECT broadcast is awaited only after the HEARTBEAT frame is written; then
				// the NOTIFY frame must reach the page with its args intact.
				writeSplit(link.getOutputStream(), "{\"ver\":\"1.0\",\"mtype\":0,\"mname\":\"BOARD/HEARTBEAT\",\"seq\":\"1\",\"ts\":0,\"args\":{}}");
				assertEquals(0, hub.await(page, "JsBroadcast", "BOARD/CONNECT", 8000).get("err"));
				writeSplit(link.getOutputStream(), "{\"ver\":\"1.0\",\"mtype\":0,\"mname\":\"BOARD/MEETING/NOTIFY\",\"seq\":\"2\",\"ts\":0,\"args\":{\"meeting_status\":\"closed\"}}");
				assertEquals("closed", argsOf(hub.await(page, "JsBroadcast", "BOARD/MEETING/NOTIFY", 5000)).get("meeting_status"));
				DeviceConnectionManager.getInstance().disconnect();
			}
		}
	}

	private static void writeSplit(OutputStream out, String json) throws Exception {
		// The frame is an int -1, then the body length as an int, then the UTF-8 body; ByteBuffer
		// writes both ints big-endian by default.
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		byte[] frame = ByteBuffer.allocate(8 + body.length).putInt(-1).putInt(body.length).put(body).array();
		// The cuts give three writes: for a 100-byte body, the 108-byte frame goes out as bytes 0
		// to 2, 2 to 6 and 6 to 108, that is 2, 4 and 102 bytes.
		int[] cuts = {0, 2, 6, frame.length};
		for (int i = 0; i < 3; i++) {
			out.write(frame, cuts[i], cuts[i + 1] - cuts[i]);
			out.flush();
			// The 300 ms pause after each part, 900 ms per frame, lets the reader see the frame
			// arrive in pieces.
			Thread.sleep(300);
		}
	}

	@Test
	public void aNegativeIntSurvivesIntToBytesAndBack() {
		// A negative int must come back with its sign; for -1 all four bytes have the top bit set.
		assertEquals(-1, ByteUtils.bytesToInt(ByteUtils.intToBytes(-1), 0));
	}

	/** Connects the page's board and returns the board_device of the board's handshake. */
	@SuppressWarnings("unchecked")
	private Map<String, Object> connect(BoardWebView page) {
		page.JsRegisterResponseReceiver("BOARD/CONNECT");
		hub.js(page, "BOARD/CONNECT", args("board_device", device()));
		Map<String, Object> connected = hub.await(page, "JsBroadcast", "BOARD/CONNECT", 8000);
		assertEquals(0, connected.get("err"));
		return (Map<String, Object>) argsOf(connected).get("board_device");
	}

	/**
	 * Sends mname from the page: the handler answers the page that it was sent (err -1; RING's handler
	 * answers 0), and the board's answer is broadcast to the page.
	 */
	private Map<String, Object> ask(BoardWebView page, String mname, Map<String, Object> args) {
		page.JsRegisterResponseReceiver(mname);
		hub.js(page, mname, args);
		assertEquals(mname.equals("BOARD/RING") ? 0 : -1, hub.await(page, "JsResponse", mname, 3000).get("err"));
		// The board's own answer must then arrive within 5 s with err 0; only its args are
		// returned.
		Map<String, Object> answer = hub.await(page, "JsBroadcast", mname, 5000);
		assertEquals(0, answer.get("err"));
		return argsOf(answer);
	}

	@Test
	public void ringAndBoardSettingsReachTheBoardAndItsAnswersThePage() {
		hub = Hub.start();
		BoardWebView page = hub.page("BOARD_SETTING", null);
		Map<String, Object> dev = connect(page);
		ask(page, "BOARD/RING", args("board_device", dev));
		assertTrue(board.received().stream().anyMatch(s -> s.contains("BOARD/RING")));
		ask(page, "BOARD/SETTING/SET", args("board_device", dev, "BoardName", "Room 7"));
		assertEquals("Room 7", ask(page, "BOARD/SETTING/GET", args("board_device", dev)).get("BoardName"));
		// A read built with the request's own constructor stays a read.
		UiSettingRequest get = new UiSettingRequest("1.0", UiSettingRequest.NAME_BOARD_SETTING_GET);
		get.putValue("board_device", dev);
		// Sent as raw JSON straight through page.JsRequest, bypassing hub.js, and still answered
		// with the name set above.
		page.JsRequest(get.toJson());
		assertEquals("Room 7", argsOf(hub.await(page, "JsBroadcast", "BOARD/SETTING/GET", 5000)).get("BoardName"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void wifiSetGetAndScanGoThroughTheBoard() {
		hub = Hub.start();
		Map<String, Object> dev = connect(hub.page("BOARD_SETTING", null));
		BoardWebView wlan = hub.page("WLAN", args("board_device", dev));
		ask(wlan, "BOARD/WIFI/SET", args("board_device", dev, "setting", args("SSID", "Office", "passwd", "secret")));
		Map<String, Object> got = ask(wlan, "BOARD/WIFI/GET", args("board_device", dev));
		assertEquals("Office", ((Map<String, Object>) got.get("setting")).get("SSID"));
		// The scan's first entry is expected to be the network just set.
		List<Map<String, Object>> list = (List<Map<String, Object>>) ask(wlan, "BOARD/WIFI/SCAN", args("board_device", dev)).get("wifilist");
		assertEquals("Office", list.get(0).get("SSID"));
	}

	@Test
	public void meetingReserveJoinExitCloseAndTheBoardsNotify() throws Exception {
		hub = Hub.startLoggedIn();
		BoardWebView page = hub.page("BOARD_SETTING", null, "BOARD/MEETING/NOTIFY");
		Map<String, Object> dev = connect(page);
		// The reserve answer's meeting_number and meetingid name the meeting for the join, exit
		// and close that follow.
		Map<String, Object> meeting = ask(page, "BOARD/MEETING/RESERVE", args("board_device", dev, "meeting_host", "u1"));
		Map<String, Object> which = args("board_device", dev, "meeting_number", meeting.get("meeting_number"), "meetingid", meeting.get("meetingid"));
		assertEquals("ongoing", ask(page, "BOARD/MEETING/JOIN", which).get("meeting_status"));
		ask(page, "BOARD/MEETING/EXIT", which);
		assertEquals("closed", ask(page, "BOARD/MEETING/CLOSE", which).get("meeting_status"));
		// A notify the board sends on its own must reach the page carrying the reserved meetingid
		// and the closed status.
		board.sendMeetingNotify();
		Map<String, Object> notify = argsOf(hub.await(page, "JsBroadcast", "BOARD/MEETING/NOTIFY", 5000));
		assertEquals(meeting.get("meetingid"), notify.get("meetingid"));
		assertEquals("closed", notify.get("meeting_status"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void shootSavesTheBoardsUploadForTheUserAndInTheMeetingsGroup() {
		hub = Hub.startLoggedIn();
		BoardWebView main = (BoardWebView) hub.top();
		connect(hub.page("BOARD_SETTING", null));
		// The board is connected from BOARD_SETTING, then Back returns to main, from which the
		// shots are taken.
		hub.request("BOARD/PAGE/BACK", null, null);
		hub.await(1000, () -> hub.top() == main);
		main.JsRegisterResponseReceiver("BOARD/SNAPSHOT/UPLOAD");

		ask(main, "BOARD/SNAPSHOT/SHOOT", null);
		Map<String, Object> snap = (Map<String, Object>) argsOf(hub.await(main, "JsBroadcast", "BOARD/SNAPSHOT/UPLOAD", 5000)).get("upload");
		// The shot is stored for u1 under a snapshot/u1 folder, with both the image and its
		// thumbnail on disk, and SNAPSHOT/LIST returns it.
		assertEquals("u1", snap.get("userid"));
		assertTrue(((String) snap.get("path")).contains("/snapshot/u1/"));
		assertTrue(new File((String) snap.get("path")).isFile());
		assertTrue(new File((String) snap.get("thumb_path")).isFile());
		hub.js(main, "BOARD/SNAPSHOT/LIST", args("query", args()));
		List<Map<String, Object>> list = (List<Map<String, Object>>) argsOf(hub.await(main, "JsResponse", "BOARD/SNAPSHOT/LIST", 3000)).get("snapshot_list");
		assertEquals(snap.get("id"), list.get(0).get("id"));

		// With a meeting number and id, the shot also goes into a group named after the number.
		// Exactly one group exists, so the first shot, taken outside a meeting, made none.
		ask(main, "BOARD/SNAPSHOT/SHOOT", args("meeting_number", "424242", "meetingid", "m-1"));
		Map<String, Object> inMeeting = (Map<String, Object>) argsOf(hub.await(main, "JsBroadcast", "BOARD/SNAPSHOT/UPLOAD", 5000)).get("upload");
		hub.js(main, "BOARD/SNAPSHOT/GROUP/LIST", args("query", args()));
		List<Map<String, Object>> groups = (List<Map<String, Object>>) argsOf(hub.await(main, "JsResponse", "BOARD/SNAPSHOT/GROUP/LIST", 3000)).get("grouplist");
		assertEquals(1, groups.size());
		assertEquals("424242", groups.get(0).get("name"));
		assertEquals("m-1", groups.get(0).get("meetingid"));
		hub.js(main, "BOARD/SNAPSHOT/LIST", args("query", args("groupid", groups.get(0).get("id"))));
		list = (List<Map<String, Object>>) argsOf(hub.await(main, "JsResponse", "BOARD/SNAPSHOT/LIST", 3000)).get("snapshot_list");
		// That group holds only the second shot.
		assertEquals(1, list.size());
		assertEquals(inMeeting.get("id"), list.get(0).get("id"));
	}
}
