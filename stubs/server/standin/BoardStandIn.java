/*
 * Stand-in for the interactive whiteboard (the board: a device, not rebuilt here). A TCP server on
 * 127.0.0.1 speaking the app's framing as DeviceConnectionManager reads and writes it: FF FF FF FF,
 * a 4-byte big-endian length, then UTF-8 JSON. On each link it sends its BOARD/HEARTBEAT (args
 * board_device) first and then every 4 s, and answers the board commands the app's handlers
 * forward (RING, SETTING/GET|SET, WIFI/GET|SET|SCAN, MEETING/RESERVE|JOIN|EXIT|CLOSE,
 * SNAPSHOT/SHOOT) with the same mname and seq, computed from what it was sent and what it holds
 * in memory (a reserved meeting is the one JOIN joins and CLOSE closes; EXIT needs a JOIN; a
 * wrong meeting gives err -5). After SNAPSHOT/SHOOT it sends BOARD/SNAPSHOT/UPLOAD with a small
 * generated PNG in base64 (with the SHOOT's meeting_number/meetingid, else the ongoing meeting's).
 * serve(in, out) runs the same board over any pair of streams (e.g. Bluetooth shadows).
 */
package standin;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public class BoardStandIn {
	public static final String SERVICE_TYPE = "_board-boardat._tcp";
	private static final ObjectMapper JSON = new ObjectMapper();
	private static final long HEARTBEAT_MS = 4000L;

	private final ServerSocket server;
	private final String boardId = UUID.randomUUID().toString().substring(0, 8).toUpperCase();
	private final List<String> received = new CopyOnWriteArrayList<>();
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "board-standin-heartbeat");
		t.setDaemon(true);
		return t;
	});
	private volatile Socket current;
	private volatile OutputStream currentOut;

	// What the board holds
	private final Map<String, Object> settings = new LinkedHashMap<>();
	private Map<String, Object> wifi = new LinkedHashMap<>();
	private Map<String, Object> meeting;
	private boolean joined;

	private BoardStandIn(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		settings.putAll(Map.of("ServerAddress", "127.0.0.1", "WorkingMode", 2, "PackageVersion", "1.0.0",
				"WidthMM", 1200, "HeightMM", 900, "Orientation", 0, "BoardName", serviceName(),
				"EraserThreshold", 30, "SampleInterval", 10));
		wifi.putAll(Map.of("SSID", "StandInNet", "passwd", "", "capabilities", "[WPA2-PSK-CCMP][ESS]", "staticIp", false));
	}

	public static BoardStandIn start(int port) throws IOException {
		BoardStandIn board = new BoardStandIn(port);
		Thread t = new Thread(board::acceptLoop, "board-standin-accept");
		t.setDaemon(true);
		t.start();
		return board;
	}

	public int port() { return server.getLocalPort(); }

	public String boardId() { return boardId; }

	/** The service name the board announces (NsdScanner takes the id after "BOARD@_"). */
	public String serviceName() { return "BOARD@_" + boardId; }

	public List<String> received() { return new ArrayList<>(received); }

	/** Closes the current link; the server keeps listening for the app's reconnect. */
	public void dropLink() {
		Socket s = current;
		if (s != null) {
			try { s.close(); } catch (IOException e) { /* closing */ }
		}
	}

	public void stop() {
		try { server.close(); } catch (IOException e) { /* closing */ }
		dropLink();
		timer.shutdownNow();
	}

	/** Frames json and writes it on the current link. */
	public void send(String json) throws IOException {
		OutputStream out = currentOut;
		if (out == null) throw new IOException("no link");
		write(out, json);
	}

	/** Sends BOARD/MEETING/NOTIFY (a request from the board) with the meeting it holds. */
	public void sendMeetingNotify() throws IOException {
		Map<String, Object> args = new LinkedHashMap<>();
		synchronized (this) {
			if (meeting != null) args.putAll(meeting);
			else args.put("meeting_status", "closed");
		}
		send(toJson(message(0, "BOARD/MEETING/NOTIFY", newSeq(), args)));
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				s.setTcpNoDelay(true);
				current = s;
				Thread t = new Thread(() -> {
					try { serve(s.getInputStream(), s.getOutputStream()); }
					catch (IOException e) { /* link gone */ }
					finally { try { s.close(); } catch (IOException e) { /* closing */ } }
				}, "board-standin-link");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// server closed
			}
		}
	}

	/** Runs one link: HEARTBEAT first, heartbeats every 4 s, answers until in ends. */
	public void serve(InputStream in, OutputStream out) throws IOException {
		currentOut = out;
		write(out, heartbeat());
		ScheduledFuture<?> beat = timer.scheduleAtFixedRate(() -> {
			try { write(out, heartbeat()); } catch (IOException e) { /* link gone */ }
		}, HEARTBEAT_MS, HEARTBEAT_MS, TimeUnit.MILLISECONDS);
		try {
			DataInputStream din = new DataInputStream(in);
			while (true) {
				String json = readFrame(din);
				if (json == null) break;
				received.add(json);
				Map<String, Object> req = JSON.readValue(json, new TypeReference<LinkedHashMap<String, Object>>() {});
				if (intOf(req.get("mtype")) != 0) continue;
				Map<String, Object> res = answer(req);
				if (res != null) write(out, toJson(res));
				if ("BOARD/SNAPSHOT/SHOOT".equals(req.get("mname"))) write(out, toJson(upload(args(req))));
			}
		} finally {
			beat.cancel(false);
			if (currentOut == out) currentOut = null;
		}
	}

	private static String readFrame(DataInputStream in) throws IOException {
		try {
			while (in.readInt() != -1) { /* resync on the marker */ }
			byte[] body = new byte[in.readInt()];
			in.readFully(body);
			return new String(body, StandardCharsets.UTF_8);
		} catch (EOFException e) {
			return null;
		}
	}

	private static void write(OutputStream out, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		byte[] frame = ByteBuffer.allocate(8 + body.length).putInt(-1).putInt(body.length).put(body).array();
		synchronized (out) {
			out.write(frame);
			out.flush();
		}
	}

	private String heartbeat() {
		Map<String, Object> device = new LinkedHashMap<>();
		device.put("id", boardId);
		device.put("boardname", serviceName());
		device.put("connected", true);
		device.put("ip", "127.0.0.1");
		device.put("port", port());
		device.put("bt_address", "02:00:" + boardId.replaceAll("(..)(?!$)", "$1:"));
		device.put("service", SERVICE_TYPE);
		Map<String, Object> args = new LinkedHashMap<>();
		args.put("board_device", device);
		return toJson(message(0, "BOARD/HEARTBEAT", newSeq(), args));
	}

	@SuppressWarnings("unchecked")
	private synchronized Map<String, Object> answer(Map<String, Object> req) {
		String mname = String.valueOf(req.get("mname"));
		Map<String, Object> in = args(req);
		Map<String, Object> out = new LinkedHashMap<>(in);
		int err = 0;
		switch (mname) {
		case "BOARD/RING":
		case "BOARD/SNAPSHOT/SHOOT":
			break;
		case "BOARD/SETTING/SET":
			in.forEach((k, v) -> { if (!k.equals("board_device") && !k.equals("bt_device")) settings.put(k, v); });
			out.putAll(settings);
			break;
		case "BOARD/SETTING/GET":
			out.putAll(settings);
			break;
		case "BOARD/WIFI/SET":
			if (in.get("setting") instanceof Map) wifi = new LinkedHashMap<>((Map<String, Object>) in.get("setting"));
			else err = -2;
			putWifi(out);
			break;
		case "BOARD/WIFI/GET":
			putWifi(out);
			break;
		case "BOARD/WIFI/SCAN":
			List<Map<String, Object>> list = new ArrayList<>();
			list.add(wifiItem(String.valueOf(wifi.get("SSID")), "[WPA2-PSK-CCMP][ESS]", 2437, -40));
			list.add(wifiItem("StandInNet-5G", "[WPA2-PSK-CCMP][ESS]", 5180, -55));
			list.add(wifiItem("StandInGuest", "[ESS]", 2412, -70));
			out.put("wifilist", list);
			break;
		case "BOARD/MEETING/RESERVE":
			meeting = new LinkedHashMap<>();
			meeting.put("meetingid", newSeq());
			meeting.put("meeting_number", String.valueOf(100000 + (int) (Math.random() * 900000)));
			meeting.put("meeting_status", "ongoing");
			meeting.put("meeting_host", in.containsKey("meeting_host") ? in.get("meeting_host") : "");
			joined = false;
			out.putAll(meeting);
			break;
		case "BOARD/MEETING/JOIN":
		case "BOARD/MEETING/CLOSE":
			if (!isHeldMeeting(in)) { err = -5; break; }
			if (mname.endsWith("JOIN")) joined = true;
			else { meeting.put("meeting_status", "closed"); joined = false; }
			out.putAll(meeting);
			break;
		case "BOARD/MEETING/EXIT":
			if (!joined) { err = -5; break; }
			joined = false;
			out.putAll(meeting);
			break;
		default:
			return null;
		}
		Map<String, Object> res = message(1, mname, String.valueOf(req.get("seq")), out);
		res.put("err", err);
		res.put("msg", err == 0 ? "" : "rejected by board");
		return res;
	}

	private boolean isHeldMeeting(Map<String, Object> in) {
		if (meeting == null || !"ongoing".equals(meeting.get("meeting_status"))) return false;
		String number = in.get("meeting_number") == null ? "" : String.valueOf(in.get("meeting_number"));
		String id = in.get("meetingid") == null ? "" : String.valueOf(in.get("meetingid"));
		return (number.isEmpty() || number.equals(meeting.get("meeting_number")))
				&& (id.isEmpty() || id.equals(meeting.get("meetingid")));
	}

	private void putWifi(Map<String, Object> out) {
		Map<String, Object> status = new LinkedHashMap<>(wifi);
		status.remove("passwd");
		status.remove("capabilities");
		status.put("connected", true);
		if (status.get("ip") == null) status.put("ip", "127.0.0.1");
		out.put("setting", new LinkedHashMap<>(wifi));
		out.put("status", status);
	}

	private static Map<String, Object> wifiItem(String ssid, String caps, int frequency, int level) {
		Map<String, Object> item = new LinkedHashMap<>();
		item.put("SSID", ssid);
		item.put("capabilities", caps);
		item.put("frequency", frequency);
		item.put("level", level);
		item.put("secure", caps.contains("WPA") || caps.contains("WEP"));
		return item;
	}

	/** BOARD/SNAPSHOT/UPLOAD as BoardSnapshotHandler reads it: upload, meeting_number, meetingid. */
	private synchronized Map<String, Object> upload(Map<String, Object> shoot) throws IOException {
		Map<String, Object> snap = new LinkedHashMap<>();
		snap.put("name", "snapshot.png");
		snap.put("boardid", boardId);
		snap.put("remark", "");
		snap.put("base64", Base64.getEncoder().encodeToString(png()));
		Map<String, Object> args = new LinkedHashMap<>();
		args.put("upload", snap);
		Object number = shoot.get("meeting_number"), id = shoot.get("meetingid");
		if ((number == null || id == null) && meeting != null && "ongoing".equals(meeting.get("meeting_status"))) {
			number = meeting.get("meeting_number");
			id = meeting.get("meetingid");
		}
		if (number != null && id != null) {
			args.put("meeting_number", String.valueOf(number));
			args.put("meetingid", String.valueOf(id));
		}
		return message(0, "BOARD/SNAPSHOT/UPLOAD", newSeq(), args);
	}

	private static byte[] png() throws IOException {
		System.setProperty("java.awt.headless", "true");
		BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 64; x++) img.setRGB(x, y, (y > 20 && y < 26) ? 0x1E3A8A : 0xFFFFFF - (x * 2 << 8));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bytes);
		return bytes.toByteArray();
	}

	private static Map<String, Object> message(int mtype, String mname, String seq, Map<String, Object> args) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("ver", "1.0");
		m.put("mtype", mtype);
		m.put("mname", mname);
		m.put("seq", seq);
		m.put("ts", System.currentTimeMillis());
		m.put("args", args);
		return m;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> args(Map<String, Object> req) {
		Object a = req.get("args");
		return a instanceof Map ? (Map<String, Object>) a : new LinkedHashMap<>();
	}

	private static int intOf(Object o) {
		return o instanceof Number ? ((Number) o).intValue() : 0;
	}

	private static String newSeq() {
		return UUID.randomUUID().toString().replaceAll("-", "");
	}

	private static String toJson(Object o) {
		try {
			return JSON.writeValueAsString(o);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws Exception {
		BoardStandIn board = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("board stand-in " + board.serviceName() + " on 127.0.0.1:" + board.port());
		Thread.currentThread().join();
	}
}
