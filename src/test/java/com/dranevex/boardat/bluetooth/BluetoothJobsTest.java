/*
 * Drives the app's Bluetooth page jobs (enable, disable, status, scan, connect, disconnect)
 * against Robolectric's Bluetooth shadows and plays the board on the far end of the shadow socket.
 * Each test opens a page through Hub, sends a job as the page's JavaScript would, and awaits first
 * the JsResponse and then, for long jobs, the JsBroadcast. ShadowInsecureRfcomm keeps the socket
 * the app opens in a static field, so the test thread can reach its piped streams. Through those
 * pipes either BoardStandIn serves the link or the test writes framed messages itself. setUp
 * clears that static field and starts a fresh board and hub for every test, and tearDown stops
 * both.
 */
package com.dranevex.boardat.bluetooth;

import static com.dranevex.boardat.Hub.args;
import static com.dranevex.boardat.Hub.argsOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.dranevex.boardat.Hub;
import com.dranevex.boardat.phone.BoardWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.BoardStandIn;

/**
 * The Bluetooth jobs from the Bluetooth page through BluetoothManager on Robolectric's Bluetooth
 * shadows (ShadowBluetoothAdapter, ShadowBluetoothDevice, ShadowBluetoothSocket); the board is the
 * stand-in serving the shadow socket's streams.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothJobsTest.ShadowInsecureRfcomm.class)
public class BluetoothJobsTest {
	/**
	 * The board's Bluetooth address. Scan finds it, connect dials it, and the settings job names
	 * it.
	 */
	private static final String ADDRESS = "02:00:00:00:B0:A7";

	/**
	 * Robolectric 4.18.1 shadows BluetoothDevice.createRfcommSocketToServiceRecord but not
	 * createInsecureRfcommSocketToServiceRecord, which BluetoothManager calls. Without this shadow
	 * the framework's own method still runs and gives a BluetoothSocket whose connect and streams are
	 * ShadowBluetoothSocket's, but the host keeps no handle on it: nothing can feed it, and the app's
	 * ConnectTask waits for ever in its read of the board's first HEARTBEAT (its 5 s timeout closes
	 * the piped stream, which does not wake a blocked read), so no CONNECT answer comes. This shadow
	 * runs that same framework method and only keeps the socket, so the test can be the board on
	 * its feeder and sink.
	 */
	@Implements(BluetoothDevice.class)
	public static class ShadowInsecureRfcomm extends ShadowBluetoothDevice {
		/**
		 * Written on the app's connecting thread and polled by the test thread, hence volatile;
		 * setUp sets it to null so a socket from an earlier test is never awaited.
		 */
		static volatile BluetoothSocket socket;
		@RealObject
		private BluetoothDevice device;

		@Implementation
		protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			// The @Direct reflector calls the framework's own method on the real device, not this
			// shadow again, so the socket gets ShadowBluetoothSocket's streams as before.
			socket = reflector(DeviceReflector.class, device).createInsecureRfcommSocketToServiceRecord(uuid);
			return socket;
		}
	}

	@ForType(BluetoothDevice.class)
	interface DeviceReflector {
		@Direct
		BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException;
	}

	private Hub hub;
	private BoardStandIn board;

	@Before
	public void setUp() throws Exception {
		// Cleared before the hub starts, so only a socket this test's connect creates can end the
		// waits on it.
		ShadowInsecureRfcomm.socket = null;
		board = BoardStandIn.start(0);
		hub = Hub.start();
	}

	@After
	public void tearDown() {
		hub.stop();
		board.stop();
	}

	/**
	 * Sends the job with no args and returns the page's first JsResponse for that mname, waiting
	 * up to 3 s.
	 */
	private Map<String, Object> answer(BoardWebView page, String mname) {
		hub.js(page, mname, null);
		return hub.await(page, "JsResponse", mname, 3000);
	}

	@Test
	public void enableDisableAndStatusWorkTheAdapter() {
		// DISABLE runs first, so STATUS proves the adapter switched off before ENABLE turns it
		// back on.
		BoardWebView page = hub.page("BLUETOOTH", null);
		assertEquals(0, answer(page, "BOARD/BLUETOOTH/DISABLE").get("err"));
		assertEquals("off", argsOf(answer(page, "BOARD/BLUETOOTH/STATUS")).get("status"));
		assertEquals(0, answer(page, "BOARD/BLUETOOTH/ENABLE").get("err"));
		assertEquals("on", argsOf(answer(page, "BOARD/BLUETOOTH/STATUS")).get("status"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void scanListsTheBoardsTheAdapterFinds() {
		// The extra mname is passed so the page is set to take SCAN's broadcasts as well as the
		// direct answer.
		BoardWebView page = hub.page("BLUETOOTH", null, "BOARD/BLUETOOTH/SCAN");
		assertEquals(0, answer(page, "BOARD/BLUETOOTH/SCAN").get("err"));
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// isDiscovering reads the shadow adapter's state, so it shows the SCAN job really started
		// discovery.
		assertTrue(adapter.isDiscovering());
		// The host's part: the adapter finds a phone and a board, then ends discovery.
		hub.activity.sendBroadcast(found(adapter, "02:00:00:00:00:01", "Phone"));
		hub.activity.sendBroadcast(found(adapter, ADDRESS, "BOARD@_B0A7"));
		hub.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

		// Two devices were found, but only the one with the board-style name is listed; the phone
		// is dropped.
		List<Map<String, Object>> list = (List<Map<String, Object>>) argsOf(hub.await(page, "JsBroadcast", "BOARD/BLUETOOTH/SCAN", 3000)).get("btlist");
		assertEquals(1, list.size());
		assertEquals(ADDRESS, list.get(0).get("address"));
		assertEquals("BOARD@_B0A7", list.get(0).get("boardname"));
		// The list and the end of discovery come in two separate broadcasts, in that order.
		assertEquals(true, argsOf(hub.await(page, "JsBroadcast", "BOARD/BLUETOOTH/SCAN", 3000)).get("scan_finished"));
	}

	/**
	 * Builds the ACTION_FOUND intent the adapter would send: the shadow device with the name set,
	 * and an RSSI extra given as a short, the type that extra carries.
	 */
	private static Intent found(BluetoothAdapter adapter, String address, String name) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		return new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra(BluetoothDevice.EXTRA_RSSI, (short) -40);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void connectTalksToTheBoardThroughTheShadowSocketAndSendsGoThere() throws Exception {
		BoardWebView page = hub.page("BLUETOOTH", null, "BOARD/BLUETOOTH/CONNECT", "BOARD/BLUETOOTH/DISCONNECT");
		assertEquals(0, answer(page, "BOARD/BLUETOOTH/ENABLE").get("err"));
		hub.js(page, "BOARD/BLUETOOTH/CONNECT", args("bt_device", args("address", ADDRESS, "boardname", "BOARD@_B0A7")));
		// The -1 answer comes at once; the real result is the CONNECT broadcast that follows once
		// the board has answered.
		assertEquals(-1, hub.await(page, "JsResponse", "BOARD/BLUETOOTH/CONNECT", 3000).get("err"));
		// The socket exists only after the app's connect thread has called the shadowed factory,
		// so the board can't be wired up before this.
		hub.await(3000, () -> ShadowInsecureRfcomm.socket != null);
		ShadowBluetoothSocket link = shadowOf(ShadowInsecureRfcomm.socket);
		// The board serves the socket: it reads the sink (what the app writes) and writes the
		// feeder (what the app reads). When the app closes its end the test closes the feeder, as
		// the link going down would: ShadowBluetoothSocket.close() leaves its pipes open.
		Thread serving = new Thread(() -> {
			try {
				board.serve(link.getOutputStreamSink(), link.getInputStreamFeeder());
				link.getInputStreamFeeder().close();
			} catch (IOException e) {
				// link gone
			}
		});
		// A daemon thread, so a board still blocked on the pipes never keeps the test JVM alive.
		serving.setDaemon(true);
		serving.start();
		// The 8 s wait leaves room for the app's handshake: it reads the board's first HEARTBEAT
		// before it broadcasts the connection.
		Map<String, Object> connected = hub.await(page, "JsBroadcast", "BOARD/BLUETOOTH/CONNECT", 8000);
		assertEquals(0, connected.get("err"));
		assertEquals(true, ((Map<String, Object>) argsOf(connected).get("bt_device")).get("connected"));
		// Connected is not enough: the board must also have got the app's own HEARTBEAT, which
		// names the mobile device.
		hub.await(3000, () -> board.received().stream().anyMatch(s -> s.contains("BOARD/HEARTBEAT") && s.contains("mobile_device")));

		// A board command goes to the Bluetooth board through DeviceSender; its answer comes back.
		BoardWebView settings = hub.page("BOARD_SETTING", null, "BOARD/SETTING/GET");
		hub.js(settings, "BOARD/SETTING/GET", args("board_device", args("bt_address", ADDRESS)));
		assertEquals(-1, hub.await(settings, "JsResponse", "BOARD/SETTING/GET", 3000).get("err"));
		Map<String, Object> got = hub.await(settings, "JsBroadcast", "BOARD/SETTING/GET", 5000);
		assertEquals(0, got.get("err"));
		assertEquals(board.serviceName(), argsOf(got).get("BoardName"));

		// BACK leaves the settings page, so the Bluetooth page is in front again for DISCONNECT.
		hub.request("BOARD/PAGE/BACK", null, null);
		hub.js(page, "BOARD/BLUETOOTH/DISCONNECT", null);
		assertEquals(-1, hub.await(page, "JsResponse", "BOARD/BLUETOOTH/DISCONNECT", 3000).get("err"));
		Map<String, Object> gone = hub.await(page, "JsBroadcast", "BOARD/BLUETOOTH/DISCONNECT", 8000);
		assertEquals(ADDRESS, ((Map<String, Object>) argsOf(gone).get("bt_device")).get("address"));
		// The broadcast can come before the manager forgets the board, so this waits until
		// getConnectedBoard is null.
		hub.await(3000, () -> BluetoothManager.getInstance().getConnectedBoard() == null);
	}

	/**
	 * The board's HEARTBEAT and then a MEETING/NOTIFY, framed as the board frames them but written
	 * in parts that end within a marker or a length: both reach the app whole.
	 */
	@Test
	public void framesSplitAcrossWritesAreReadWhole() throws Exception {
		BoardWebView page = hub.page("BLUETOOTH", null, "BOARD/BLUETOOTH/CONNECT", "BOARD/MEETING/NOTIFY");
		assertEquals(0, answer(page, "BOARD/BLUETOOTH/ENABLE").get("err"));
		hub.js(page, "BOARD/BLUETOOTH/CONNECT", args("bt_device", args("address", ADDRESS, "boardname", "BOARD@_B0A7")));
		boardSendsSplitFrames(page);
	}

	/** The same through BluetoothUtil, the older Bluetooth link. */
	@Test
	public void framesSplitAcrossWritesAreReadWholeByBluetoothUtil() throws Exception {
		BoardWebView page = hub.page("BLUETOOTH", null, "BOARD/BLUETOOTH/CONNECT", "BOARD/MEETING/NOTIFY");
		assertEquals(0, answer(page, "BOARD/BLUETOOTH/ENABLE").get("err"));
		// BluetoothUtil is set up on the hub's activity and connects directly; dispose in finally
		// releases it even when an assertion fails.
		BluetoothUtil.instanceInit(hub.activity);
		try {
			assertTrue(BluetoothUtil.getInstance().connect(ADDRESS));
			boardSendsSplitFrames(page);
		} finally {
			BluetoothUtil.dispose();
		}
	}

	/**
	 * Feeds the app two frames in five parts through the socket's feeder and checks that both are
	 * read whole. Before each next part it waits until available() on the app's input stream is 0,
	 * that is, until the app has read the part before. An IOException there means the pipe is gone
	 * and ends the wait.
	 */
	private void boardSendsSplitFrames(BoardWebView page) throws Exception {
		hub.await(3000, () -> ShadowInsecureRfcomm.socket != null);
		PipedOutputStream feeder = shadowOf(ShadowInsecureRfcomm.socket).getInputStreamFeeder();
		InputStream in = ShadowInsecureRfcomm.socket.getInputStream();
		byte[] heartbeat = frame("{\"ver\":\"1.0\",\"mtype\":0,\"mname\":\"BOARD/HEARTBEAT\",\"seq\":\"1\",\"ts\":0,\"args\":{}}");
		byte[] notify = frame("{\"ver\":\"1.0\",\"mtype\":0,\"mname\":\"BOARD/MEETING/NOTIFY\",\"seq\":\"2\",\"ts\":0,\"args\":{\"meeting_status\":\"closed\"}}");
		byte[] both = ByteBuffer.allocate(heartbeat.length + notify.length).put(heartbeat).put(notify).array();
		// Each part once the app has read the one before. The third ends the HEARTBEAT the app
		// connects with and starts the NOTIFY, so the pipe's reader is never a thread that has ended.
		int[] cuts = {0, 2, 6, heartbeat.length + 2, heartbeat.length + 6, both.length};
		for (int i = 0; i + 1 < cuts.length; i++) {
			feeder.write(both, cuts[i], cuts[i + 1] - cuts[i]);
			feeder.flush();
			hub.await(3000, () -> {
				try {
					return in.available() == 0;
				} catch (IOException e) {
					return true;
				}
			});
		}
		assertEquals(0, hub.await(page, "JsBroadcast", "BOARD/BLUETOOTH/CONNECT", 8000).get("err"));
		assertEquals("closed", argsOf(hub.await(page, "JsBroadcast", "BOARD/MEETING/NOTIFY", 5000)).get("meeting_status"));
		// Closing the feeder ends the app's reads, as the link going down would.
		feeder.close();
	}

	/**
	 * A frame is the 4-byte marker -1, the body's length as a 4-byte big-endian int, and then the
	 * UTF-8 body; for a 60-byte body that is 68 bytes.
	 */
	private static byte[] frame(String json) {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(8 + body.length).putInt(-1).putInt(body.length).put(body).array();
	}
}
