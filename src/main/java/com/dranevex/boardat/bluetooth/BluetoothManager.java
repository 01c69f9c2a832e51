/*
 * Manages a single Bluetooth RFCOMM link from the phone to a board: it discovers devices whose
 * names start with "BOARD@_", connects to one, and exchanges UTF-8 JSON messages framed with a
 * header and a length. A singleton created by init and removed by destroy owns the broadcast
 * receiver, a single-thread executor used for writes, and the current connection. connect starts
 * ConnectTask on a new thread. That task opens the socket, requires a heartbeat frame within 5
 * seconds, then publishes the connection and starts its reader thread. Incoming frames become
 * MessageEnvelope objects on a message queue, and scan, connect, disconnect and adapter-state
 * results go to the shared MessageQueue as UiBluetoothResponse messages.
 */
package com.dranevex.boardat.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.fasterxml.jackson.core.type.TypeReference;
import com.dranevex.boardat.message.MessageEnvelope;
import com.dranevex.boardat.message.MessageQueue;
import com.dranevex.boardat.network.ByteUtils;
import com.dranevex.boardat.setting.AppSettingUtil;
import com.dranevex.boardat.util.MapUtils;
import com.dranevex.message.base.UiMessage;
import com.dranevex.message.boardat.bluetooth.BluetoothItem;
import com.dranevex.message.boardat.bluetooth.UiBluetoothResponse;
import com.dranevex.message.boardat.board.BoardDevice;
import com.dranevex.message.boardat.board.MobileDevice;
import com.dranevex.message.boardat.board.UiBoardRequest;
import com.dranevex.message.json.JsonUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BluetoothManager { 
	/**
	 * Guards creation and teardown of instance; getInstance reads the field without taking this
	 * lock.
	 */
	private final static Object instanceLock = new Object();
	private static BluetoothManager instance = null;
	
	/**
	 * Service record UUID used by ConnectTask when it creates the RFCOMM socket.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-1979-0325-8000-00805F9B34FB");
	
	private static Pattern BOARD_NAME_PATTERN = Pattern.compile("^BOARD@_(.*)$");
	/**
	 * Returns null or empty input unchanged. The match runs on an upper-cased copy, so
	 * "board@_abc" yields "ABC": a matched name comes back upper-cased, while a name without the
	 * prefix keeps its original case.
	 */
	private static String stripBoardPrefix(String name) {
		if (name == null || name.isEmpty()) {
			return (name);
		}
		Matcher matcher = BOARD_NAME_PATTERN.matcher(name.toUpperCase(Locale.US));
		if (matcher.find()) {
			name = matcher.group(1);
		}
		return name;
	}
	
	private Context context = null;
	private BluetoothAdapter adapter = null;
	
	/**
	 * Registered in the constructor for three actions and unregistered in destroy.
	 */
	private DiscoveryReceiver receiver = null;	
	/**
	 * Keyed by Bluetooth address. scan clears it when a discovery starts and DiscoveryReceiver
	 * fills it, so each board is reported at most once per discovery.
	 */
	private Map<String, BluetoothDevice> foundDevices = new ConcurrentHashMap<String, BluetoothDevice>();
	
	/**
	 * One thread only, so FrameWriter tasks run in submission order and the bytes of two frames
	 * never interleave on the output stream.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Set by ConnectTask only after a valid heartbeat; cleared by disconnect or by the reader
	 * thread when it ends.
	 */
	private BluetoothConnection connection = null;
	private BoardDevice connectedBoard = null;
	/**
	 * Set by connect and reset at the end of ConnectTask, so a connect call made while an attempt
	 * is running starts nothing new.
	 */
	private boolean connecting = false;
	
	/** Returns true only when a new instance was created by this call. */
	public static boolean init(final Context context) {
		// Only the call that finds instance null creates one; later calls return false and ignore
		// their context. If the constructor throws, instance stays null and false is returned.
		synchronized (instanceLock) {
			boolean ok = false;
			if (instance == null) {
				try {
					instance = new BluetoothManager(context);
					ok = true;
				} catch (Exception e) {
					instance = null;
					ok = false;
				}
			}
			return ok;
		}
	}
	
	public static BluetoothManager getInstance() {
		return (instance);
	}
	
	/**
	 * Closes the link, unregisters the receiver and shuts the executor down, so queued writes
	 * still run but new ones are rejected. getInstance returns null until init is called again.
	 */
	public static void destroy() {
		synchronized (instanceLock) {
			if (instance != null) {
				instance.disconnect();
				instance.context.unregisterReceiver(instance.receiver);
				instance.executor.shutdown();
				instance = null;
			}
		}
	}
	
	/**
	 * adapter can be null on hardware without Bluetooth, and every public method checks for that.
	 * The same receiver object is registered under three filters, so onReceive tells the events
	 * apart by action.
	 */
	private BluetoothManager(Context context) {
		this.context = context;
		this.adapter = BluetoothAdapter.getDefaultAdapter();
		
		this.receiver = new DiscoveryReceiver();
		this.context.registerReceiver(this.receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		this.context.registerReceiver(this.receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		this.context.registerReceiver(this.receiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
	}
	
	/**
	 * 블루투스를 활성화 한다. 
	 * 
	 * @return
	 * 			true			블루투스 활성화 성공. 
	 * 			false			블루투스 디바이스 없음 또는 활성화 실패. 
	 */
	public boolean enableAdapter() {
		// On Android, enable() only reports that switching on has begun; completion arrives later
		// as ACTION_STATE_CHANGED and is forwarded by DiscoveryReceiver as BOARD/BLUETOOTH/STATUS.
		return (this.adapter == null ? false : this.adapter.enable());
	}
	
	/**
	 * 블루투스를 비활성화 한다. 
	 * 
	 * @return
	 * 			true			블루투스 디바이스 없음 또는 비활성화 성공. 
	 * 			false			블루투스 비활성화 실패. 
	 */
	public boolean disableAdapter() {
		// A missing adapter counts as success here, the opposite of enableAdapter.
		return (this.adapter == null ? true : this.adapter.disable());
	}
	
	/**
	 * 블루투스 활성화 여부를 알려 준다. 
	 * 
	 * @return
	 * 			true			블루투스 활성화 된 상태. 
	 * 			false			블루투스 디바이스 없음 또는 비활성화 상태. 
	 */
	public boolean isBluetoothEnabled() {
		return (this.adapter == null ? false : this.adapter.isEnabled());
		
	}
	
	public BoardDevice getConnectedBoard() {
		return (this.connectedBoard);
	}
	
	/**
	 * When no discovery is running, this starts one and results arrive through DiscoveryReceiver.
	 * When one is already running, it re-sends every device found so far in a single message.
	 * Nothing happens without an adapter.
	 */
	public void scan() {
		if (this.adapter != null) {
			if (! this.adapter.isEnabled()) {
				this.adapter.enable();
			}
			if (! this.adapter.isDiscovering()) {
				// The connected device is put into foundDevices first, so DiscoveryReceiver skips
				// it during this discovery and it is reported only once, as connected.
				this.foundDevices.clear();
				if (this.connection != null) {
					BluetoothDevice remoteDevice = this.connection.remoteDevice;
					if (remoteDevice != null && remoteDevice.getAddress() != null) {
						this.foundDevices.put(remoteDevice.getAddress(), remoteDevice);
						List<BluetoothItem> list = new ArrayList<BluetoothItem>();
						UiBluetoothResponse response = new UiBluetoothResponse("1.0", "BOARD/BLUETOOTH/SCAN");
						BluetoothItem item = new BluetoothItem();
						item.address = remoteDevice.getAddress();
						item.boardname = remoteDevice.getName();
						item.connected = true;
						list.add(item);
						response.putValue("btlist", list);
						// Always false here; only the ACTION_DISCOVERY_FINISHED broadcast sends
						// true.
						response.putValue("scan_finished", false);
						MessageQueue.getSharedInstance().enqueue(response, null, null);
					}
				}
				this.adapter.startDiscovery();
			} else if (this.foundDevices.size() > 0) {
				List<BluetoothItem> list = new ArrayList<BluetoothItem>();
				UiBluetoothResponse response = new UiBluetoothResponse("1.0", "BOARD/BLUETOOTH/SCAN");
				for (Map.Entry<String,BluetoothDevice> entry : this.foundDevices.entrySet()) {
					BluetoothDevice device = entry.getValue();
					BluetoothItem item = new BluetoothItem();
					item.address = device.getAddress();
					item.boardname = device.getName();
					item.connected = false;
					// An entry is marked connected when its address equals that of the current
					// connection's remote device.
					if (this.connection != null) {
						BluetoothDevice remoteDevice = this.connection.remoteDevice;
						if (remoteDevice != null && remoteDevice.getAddress() != null &&
							remoteDevice.getAddress().equals(device.getAddress())) {
							item.connected = true;
						}
					}
					list.add(item);
				}
				response.putValue("btlist", list);
				response.putValue("scan_finished", false);
				MessageQueue.getSharedInstance().enqueue(response, null, null);
			}
		}
	}
	
	/**
	 * Returns false only when there is no adapter or the address is invalid. Otherwise it returns
	 * true, even when an attempt is already running; the real outcome comes later as a
	 * BOARD/BLUETOOTH/CONNECT message. The 500 ms pause after cancelling discovery blocks the
	 * calling thread.
	 */
	public boolean connect(String address) {
		boolean ok = true;
		
		if (this.adapter == null || address == null || ! BluetoothAdapter.checkBluetoothAddress(address)) {
			ok = false;
		} else if (this.connecting) {
			ok = true;
		} else {
			this.connecting = true;
			
			int delay = 0;
			if (this.adapter.isDiscovering()) { 
				this.adapter.cancelDiscovery();
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// When an old link exists, ConnectTask waits 500 ms after the close below before it
			// opens the new socket.
			if (this.connection != null) {
				delay = 500;
			}
			
			// Closing the old link makes its reader thread fail and send DISCONNECT. That thread
			// clears the field only if it is null or still points to itself, so a newer connection
			// set later is kept.
			this.disconnect();
			
			Thread thread = new Thread(new ConnectTask(address, delay));
			thread.start();
		}
		
		return (ok);
	}
	
	/**
	 * Clears connection but not connectedBoard; the reader thread clears connectedBoard once its
	 * blocked read fails because of this close.
	 */
	public void disconnect() { 
		if (this.connection != null) {
			this.connection.close();
			this.connection = null;
		}
	}
	
	/**
	 * True means a frame was queued on the executor, not that it was written, since write errors
	 * are only printed. The local copy keeps a concurrent disconnect from nulling the reference
	 * between the check and the call.
	 */
	public boolean sendMessage(String text) { 
		boolean ok = true;
		BluetoothConnection conn = this.connection;
		if (text == null || this.adapter == null || conn == null) {
			ok = false;
		} else {
			if (this.adapter.isDiscovering()) {
				this.adapter.cancelDiscovery();
			}
			conn.sendText(text);
		}
		return (ok);
	}
	
	/** Bluetooth connection that sends and receives framed messages */
	private class BluetoothConnection implements Runnable {
		private BluetoothSocket socket = null;
		private InputStream input = null;
		private OutputStream output = null;
		private BluetoothDevice remoteDevice = null;
		private BoardDevice boardDevice = null;
		
		/**
		 * If getting the streams fails, input stays null, and ConnectTask treats that as a failed
		 * connection.
		 */
		public BluetoothConnection(BluetoothSocket socket) {
			this.socket = socket;
			
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			if (this.socket != null) {
				try {
					tmpIn = socket.getInputStream();
					tmpOut = socket.getOutputStream();
				} catch (Exception e) {
					e.printStackTrace();
				}
				this.remoteDevice = socket.getRemoteDevice();
			}

			this.input = tmpIn;
			this.output = tmpOut;
		}
		
		/**
		 * The resulting BoardDevice is attached as "board_device" to the args of every incoming
		 * message. A null argument builds one from the remote device's name and address.
		 */
		public void setBoardDevice(BoardDevice boardDevice) {
			if (boardDevice == null) {
				this.boardDevice = new BoardDevice();
				this.boardDevice.id = stripBoardPrefix(this.remoteDevice.getName());
				this.boardDevice.boardname = this.remoteDevice.getName();
				this.boardDevice.connected = true;
				this.boardDevice.bt_address = this.remoteDevice.getAddress();
			} else {
				this.boardDevice = boardDevice;
			}
		}
		
		// big-endian 4-byte integer
		private int readInt(byte[] data, int offset) {
			// Example: bytes 00 00 01 02 give 258. A first byte of 0x80 or higher gives a negative
			// value, which both read loops reject as a length.
			int result = 0;
			for (int i = 0; i < 4; i++) {
				result += (data[i + offset] & 0x000000FF) << ((3 - i) * 8); 
			}
			return (result);
		}
		
		/**
		 * synchronized because disconnect, ConnectionTimeout and the reader thread can all call
		 * it. Each field is nulled, so a second call does nothing. A blocked read on another
		 * thread ends with an exception rather than being stopped directly.
		 */
		public synchronized void close() {
			if (this.output != null) {
				try {
					this.output.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				this.output = null;
			}
			if (this.input != null) {
				try {
					this.input.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				this.input = null;
			}
			if (this.socket != null) {
				try {
					this.socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				this.socket = null;
			}
		}
		
		/**
		 * Takes the output stream at the moment sendText is called; if that stream is already
		 * null, run returns without writing.
		 */
		private class FrameWriter implements Runnable {
			private String text = null;
			private OutputStream out = null;
			
			// big-endian 4-byte length; only the significant bytes are filled in
			private byte[] encodeLength(int length) {
				// Example: for 300 (0x12C) numberOfLeadingZeros is 23, (40-23)/8 = 2, so bytes[3]
				// = 0x2C and bytes[2] = 0x01, giving 00 00 01 2C. For 0, (40-32)/8 = 1 writes a
				// single zero byte; the unfilled leading bytes stay zero.
				int numberOfByte = (40 - Integer.numberOfLeadingZeros(length < 0 ? ~length : length)) / 8;
				byte[] bytes = new byte[4];
				for (int i = 0; i < numberOfByte; i++) {
					bytes[3 - i] = (byte) (length >>> (i * 8));
				}
				return bytes;
			}
			
			public FrameWriter(String text, OutputStream out) {
				this.text = text;
				this.out = out;
			}
			
			@Override
			public void run() {
				if (this.out == null) {
					return;
				}
				
				// Four 0xFF bytes, the marker the reader loops look for before each length.
				byte[] header = new byte[] {-1, -1, -1, -1};
				
				byte[] bytes = null;
				try {
					bytes = this.text.getBytes("utf-8");
				} catch (UnsupportedEncodingException e) { 
					e.printStackTrace();
					return;
				}
				// The length counts UTF-8 bytes, not characters: two characters of three bytes
				// each give 6.
				int length = bytes.length;
				
				// A failed write is printed and that frame is dropped with no retry.
				try {
					this.out.write(header);
					this.out.write(this.encodeLength(length));
					this.out.write(bytes);
					this.out.flush();
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}
		}
		
		public void sendText(String text) {
			executor.execute(new FrameWriter(text, this.output));
		}
		
		/**
		 * Sends a heartbeat carrying the stored session id first, then reads frames until the
		 * stream ends or a read throws.
		 */
		public void run() {
			/*
			 * read messages from board
			 * <----------header---------->|<-body length->|<-- body -->
			 * [0xFF][0xFF][0xFF][0xFF]    |[][][][]       |          ...
			 * */
			if (this.socket != null && this.input != null) {
				UiBoardRequest heartbeat = new UiBoardRequest("1.0", "BOARD/HEARTBEAT");
				MobileDevice mobileDevice = new MobileDevice();
				mobileDevice.id = "";
				mobileDevice.name = "";
				mobileDevice.connected = true;
				mobileDevice.sessionid = AppSettingUtil.getStrSetting("sessionid");
				heartbeat.args.put("mobile_device", mobileDevice);
				this.sendText(heartbeat.toJson());
				
				byte[] buffer = new byte[1024];
				int bodyLength = 0;
				int bytesToRead = 0;
				int bytesRead = 0;
				int bytesCount = 0;
				int buffOffs = 0;
				byte[] header = new byte[4];
				byte[] bodyLen = new byte[4];
				while (true) {
					try {
						// Only the first header byte is zeroed before each read.
						java.lang.reflect.Array.setByte(header, 0, (byte) 0);
						bytesRead = ByteUtils.readFully(this.input, header);
						if (bytesRead == -1) {
							break;
						}
						// A short read or a header that is not all 0xFF is skipped, and the next
						// four bytes are tried as a header, so resynchronising happens in 4-byte
						// steps.
						if (bytesRead != 4) {
							continue;
						}
						if (header[0] != (byte) 0xFF || 
							header[1] != (byte) 0xFF || 
							header[2] != (byte) 0xFF || 
							header[3] != (byte) 0xFF) {
							continue;
						}
						
						java.lang.reflect.Array.setByte(bodyLen, 0, (byte) 0);
						bytesRead = ByteUtils.readFully(this.input, bodyLen);
						if (bytesRead == -1) {
							break;
						}
						if (bytesRead != 4) {
							continue;
						}
						bodyLength = this.readInt(bodyLen, 0);
						// A zero or negative length is skipped without reading a body.
						if (bodyLength <= 0) {
							continue;
						}
						
						// The initial capacity is capped at the 1024-byte buffer size; the stream
						// grows as the body is appended.
						ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(bodyLength, buffer.length));
						bytesToRead = bodyLength;
						bytesCount = 0;
						buffOffs = 0;
						// Reads in chunks of at most 1024: a 2500-byte body takes at least three
						// reads (1024, 1024, 452). End of stream inside a body stops the loop, and
						// the partial body still goes to the parser below.
						while (bytesToRead > 0 && buffOffs < bodyLength) {
							bytesCount = this.input.read(buffer, 0, Math.min(bytesToRead, buffer.length));
							if (bytesCount == -1) {
								break;
							}
							body.write(buffer, 0, bytesCount);
							bytesToRead -= bytesCount;
							buffOffs += bytesCount;							
						}
						
						// a message that cannot be parsed is skipped; the connection stays open
						try {
							String content = body.toString("utf-8");
							
							// mtype defaults to 0 when the key is absent.
							Map<String,Object> map = JsonUtils.fromJson(content, new TypeReference<HashMap<String,Object>>(){});
							int mtype = MapUtils.getInt(map, "mtype", 0);
							
							// Without an "args" object, put throws; the inner catch prints it and
							// the message is skipped.
							Map<String,Object> args = (Map<String,Object>) map.get("args");
							args.put("board_device", this.boardDevice);
							
							MessageEnvelope envelope = null;
							// Frames with mtype 0 go to the default queue. Any other mtype also
							// carries err (default -1) and msg (default "") and goes to the shared
							// queue.
							if (mtype == 0) {
								envelope = new MessageEnvelope(
										MapUtils.getString(map, "ver", ""), 
										mtype, 
										MapUtils.getString(map, "mname", ""), 
										MapUtils.getString(map, "seq", ""), 
										MapUtils.getLong(map, "ts", 0L), 
										args,
										JsonUtils.toJson(map),
										null, 
										null);
								MessageQueue.getDefaultInstance().enqueue(envelope);
							} else {
								envelope = new MessageEnvelope(
										MapUtils.getString(map, "ver", ""), 
										mtype, 
										MapUtils.getString(map, "mname", ""), 
										MapUtils.getString(map, "seq", ""), 
										MapUtils.getLong(map, "ts", 0L), 
										args,
										JsonUtils.toJson(map),
										null, 
										null);
								envelope.err = MapUtils.getInt(map, "err", -1);
								envelope.msg = MapUtils.getString(map, "msg", "");
								MessageQueue.getSharedInstance().enqueue(envelope);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}catch (Exception e) {
						e.printStackTrace();
						break;
					}
				} // while (true)
			}
			
			// Every exit from the loop, including one caused by disconnect, reports the device as
			// disconnected.
			UiBluetoothResponse response = new UiBluetoothResponse("1.0", "BOARD/BLUETOOTH/DISCONNECT");
			BluetoothItem item = new BluetoothItem();
			item.address = this.remoteDevice.getAddress();
			item.boardname = this.remoteDevice.getName();
			item.connected = false;
			response.putValue("bt_device", item);
			MessageQueue.getSharedInstance().enqueue(response, null, null);
			
			this.close();
			// Same lock ConnectTask holds when it publishes a connection. Fields are cleared only
			// when this link is still current or none is set.
			synchronized (BluetoothManager.this) {
				if (connection == null || connection == this) {
					connection = null;
					connectedBoard = null;
				}
			}
		}
	}
	
	/**
	 * Closing the connection from the timer thread makes ConnectTask's blocked heartbeat read
	 * throw, which turns into a failed connect.
	 */
	private class ConnectionTimeout extends TimerTask {
		private BluetoothConnection connection = null;
		public ConnectionTimeout(BluetoothConnection connection) {
			this.connection = connection;
		}
		@Override
		public void run() {
			if (this.connection != null) {
				this.connection.close();
			}
		}
	}
	
	/** Connect to remote bluetooth socket */
	private class ConnectTask implements Runnable {
		private String address = null;
		private int delayMs = 0;
		/**
		 * One timer per task; it is cancelled in the finally block so its thread ends whatever the
		 * outcome.
		 */
		private Timer timer = new Timer();
		public ConnectTask(String address, int delayMs) {
			this.address = address;
			this.delayMs = delayMs;
		}
		// big-endian 4-byte integer
		private int readInt(byte[] data, int offset) {
			int result = 0;
			for (int i = 0; i < 4; i++) {
				result += (data[i + offset] & 0x000000FF) << ((3 - i) * 8); 
			}
			return (result);
		}
		public void run() {
			boolean err = false;
			if (this.delayMs > 0) {
				try {
					Thread.sleep(this.delayMs);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			BluetoothSocket socket = null;
			BluetoothConnection conn = null;
			// The address was already checked with checkBluetoothAddress in connect.
			BluetoothDevice device = adapter.getRemoteDevice(this.address);
			
			try {
				// Above API level GINGERBREAD_MR1 an insecure RFCOMM socket is created; on older
				// levels a secure one.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
					socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
				} else {
					socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
				}
				if (socket == null) {
					err = true;
				} else {
					try {
						socket.connect();
					} catch (Exception e) {
						e.printStackTrace();
						try {
							socket.close();
						} catch (Exception ee) { 
							ee.printStackTrace();
						}
						socket = null;
						err = true;
					}					
				}
				if (! err) {
					conn = new BluetoothConnection(socket);
					// Null input means getting the streams failed in the BluetoothConnection
					// constructor.
					if (conn.input == null) {
						err = true;
					}
				}
				if (! err) {
					ConnectionTimeout ctimeout = new ConnectionTimeout(conn);
					// The heartbeat frame must arrive within 5000 ms, or ConnectionTimeout closes
					// the connection.
					timer.schedule(ctimeout, 5000);
					
					/*
					 * read heartbeat message from board
					 * <----------header---------->|<-body length->|<-- body -->
					 * [0xFF][0xFF][0xFF][0xFF]    |[][][][]       |          ...
					 * */
					try {
						byte[] buffer = new byte[1024];
						int bodyLength = 0;
						int bytesToRead = 0;
						int bytesRead = 0;
						int bytesCount = 0;
						int buffOffs = 0;
						byte[] header = new byte[4];
						byte[] bodyLen = new byte[4];
						java.lang.reflect.Array.setByte(header, 0, (byte) 0);
						// Same framing as the reader loop, except that any deviation here fails
						// the connect instead of being skipped.
						bytesRead = ByteUtils.readFully(conn.input, header);
						if (bytesRead == -1) {
							err = true;
						} else if (bytesRead != 4) {
							err = true;
						} else if (header[0] != (byte) 0xFF || 
								   header[1] != (byte) 0xFF || 
								   header[2] != (byte) 0xFF || 
								   header[3] != (byte) 0xFF) {
							err = true;
						} else {
							java.lang.reflect.Array.setByte(bodyLen, 0, (byte) 0);
							bytesRead = ByteUtils.readFully(conn.input, bodyLen);
							if (bytesRead == -1) {
								err = true;
							} else if (bytesRead != 4) {
								err = true;
							} else {
								bodyLength = this.readInt(bodyLen, 0);
								if (bodyLength <= 0) {
									err = true;
								} else {
									ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(bodyLength, buffer.length));
									bytesToRead = bodyLength;
									bytesCount = 0;
									buffOffs = 0;
									while (bytesToRead > 0 && buffOffs < bodyLength) {
										bytesCount = conn.input.read(buffer, 0, Math.min(bytesToRead, buffer.length));
										if (bytesCount == -1) {
											err = true;
											break;
										}
										body.write(buffer, 0, bytesCount);
										bytesToRead -= bytesCount;
										buffOffs += bytesCount;							
									}
									// The body counts only when exactly bodyLength bytes arrived.
									if (! err && bytesToRead == 0) {
										String content = body.toString("utf-8");
										UiBoardRequest heartbeat = UiBoardRequest.fromJson(content);
										// The first frame must have mtype 0 and mname
										// BOARD/HEARTBEAT, compared without regard to case.
										if (heartbeat.mtype != 0 || ! "BOARD/HEARTBEAT".equalsIgnoreCase(heartbeat.mname)) {
											err = true;
										} else {
											BoardDevice boardDevice = null;
											// The board's own description is used, with its
											// address overwritten by the dialled address.
											if (heartbeat.args.containsKey("board_device")) {
												boardDevice = (BoardDevice) heartbeat.args.get("board_device");
												boardDevice.bt_address = this.address;
												boardDevice.connected = true;
											} else {
												// Built the same way as setBoardDevice(null), from
												// the remote device's name and address.
												boardDevice = new BoardDevice();
												boardDevice.id = stripBoardPrefix(socket.getRemoteDevice().getName());
												boardDevice.boardname = socket.getRemoteDevice().getName();
												boardDevice.connected = true;
												boardDevice.bt_address = socket.getRemoteDevice().getAddress();
											}
											conn.setBoardDevice(boardDevice);
											// Published under the manager lock before the reader
											// starts, so sendMessage and getConnectedBoard see the
											// new link.
											synchronized (BluetoothManager.this) {
												connection = conn;
												connectedBoard = boardDevice;
											}
											new Thread(conn).start();
											ctimeout.cancel();
										}
									} else {
										err = true;
									}
								}
							}
						}
					}catch (Exception e) {
						e.printStackTrace();
						err = true;
					}
				}
			} catch (Exception e) {
				// Failures here, such as socket creation throwing, are not printed; they only set
				// err.
				err = true;
			} finally {
				timer.cancel();
			}
			
			UiBluetoothResponse response = new UiBluetoothResponse("1.0", "BOARD/BLUETOOTH/CONNECT");
			if (err) {
				// On failure the item carries the remote name when a connection object was
				// created, and that connection is closed.
				response.err = UiMessage.ERROR_BLUETOOTH;
				BluetoothItem item = new BluetoothItem();
				item.address = this.address;
				item.boardname = "";
				item.connected = false;
				response.args.put("bt_device", item);
				if (conn != null) { 
					item.boardname = conn.remoteDevice.getName();
					conn.close();
				}
			} else {
				BluetoothItem item = new BluetoothItem();
				item.address = this.address;
				item.boardname = conn.remoteDevice.getName();
				item.connected = true;
				response.args.put("bt_device", item);
			}
			MessageQueue.getSharedInstance().enqueue(response, null, null);
			// Reset only after the result is queued, so a new connect is accepted only once this
			// attempt has reported.
			connecting = false;
		}
	}
	
	/** BroadcastReceiver handles Bluetooth device discovery result and adapter state changes */
	private class DiscoveryReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// The prefix check here is case-sensitive, unlike stripBoardPrefix. Each new board
				// is sent on its own as a one-item btlist.
				if (device.getName() != null && device.getName().startsWith("BOARD@_") && ! foundDevices.containsKey(device.getAddress())) {
					foundDevices.put(device.getAddress(), device);
					List<BluetoothItem> list = new ArrayList<BluetoothItem>();
					UiBluetoothResponse response = new UiBluetoothResponse("1.0", "BOARD/BLUETOOTH/SCAN");
					BluetoothItem item = new BluetoothItem();
					item.address = device.getAddress();
					item.boardname = device.getName();
					item.connected = false;
					if (connection != null) {
						BluetoothDevice remoteDevice = connection.remoteDevice;
						if (remoteDevice != null && remoteDevice.getAddress() != null &&
							remoteDevice.getAddress().equals(device.getAddress())) {
							item.connected = true;
						}
					}
					list.add(item);
					response.putValue("btlist", list);
					response.putValue("scan_finished", false);
					MessageQueue.getSharedInstance().enqueue(response, null, null);
				}
				// RSSI is printed for every found device, including ones that are not boards.
				short rssi = intent.getExtras().getShort(BluetoothDevice.EXTRA_RSSI);
				System.out.println(device.getName() + ":" + rssi);
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// An empty list with scan_finished true marks the end of discovery.
				List<BluetoothItem> list = new ArrayList<BluetoothItem>();
				UiBluetoothResponse response = new UiBluetoothResponse("1.0", "BOARD/BLUETOOTH/SCAN");
				response.putValue("btlist", list);
				response.putValue("scan_finished", true);
				MessageQueue.getSharedInstance().enqueue(response, null, null);
			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// Intermediate states such as TURNING_ON still send a STATUS message, but it has
				// no "status" argument.
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
				UiBluetoothResponse response = new UiBluetoothResponse("1.0", "BOARD/BLUETOOTH/STATUS"); 
				if (state == BluetoothAdapter.STATE_ON) {
					response.args.put("status", "on");
				} else if (state == BluetoothAdapter.STATE_OFF) {
					response.args.put("status", "off");
				}
				MessageQueue.getSharedInstance().enqueue(response, null, null);
			}
		}
	}
}
