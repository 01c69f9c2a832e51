/*
 * Manages one Bluetooth RFCOMM link to a board, from adapter control and discovery through
 * connection, framed reading and queued writing. All events go to the UI as UiBluetoothResponse
 * messages through the shared MessageQueue. connect stops discovery, drops any old client and
 * starts ConnectRunnable on a new thread. ConnectRunnable waits up to five seconds for a
 * BOARD/HEARTBEAT frame before it publishes the BluetoothClient as the active client and starts
 * its read loop. Writes go through a single-thread executor, so frames never interleave. Every
 * frame is four 0xFF bytes, a 4-byte big-endian length, then that many UTF-8 JSON bytes.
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
import com.dranevex.boardat.message.MessageQueue;
import com.dranevex.boardat.network.ByteUtils;
import com.dranevex.message.base.UiMessage;
import com.dranevex.message.boardat.bluetooth.BluetoothItem;
import com.dranevex.message.boardat.bluetooth.UiBluetoothResponse;
import com.dranevex.message.json.JsonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A process-wide singleton guarded by the static lock: instanceInit creates it, getInstance reads
 * it and dispose tears it down.
 */
public class BluetoothUtil {
	private final static String UiBoardNamePrefix = "BOARD@_";
	private static final UUID SPP_UUID = UUID.fromString("00001101-1979-0325-8000-00805F9B34FB");
	private static final Object lock = new Object();
	private static BluetoothUtil instance = null;
	private Context context = null;
	private BluetoothAdapter adapter = null;
	private BluetoothReceiver receiver = null;
	/**
	 * Keyed by device address, so a board that discovery reports more than once keeps only one
	 * entry and is announced to the UI once.
	 */
	private Map<String, BluetoothDevice> scanResult	= new ConcurrentHashMap<String, BluetoothDevice>();
	/**
	 * A single worker runs every WriteRunnable in submission order, so one frame's header and body
	 * are never split by another frame.
	 */
	private ExecutorService writeThreadPool = Executors.newSingleThreadExecutor();
	private BluetoothClient client = null;
	/**
	 * Set by connect and cleared only at the end of ConnectRunnable.run, so only one connection
	 * attempt runs at a time.
	 */
	private boolean isConnecting = false;
	
	/**
	 * Returns true only when this call created the instance. It returns false if an instance
	 * already exists, or if the constructor threw, in which case instance is left null.
	 */
	public static boolean instanceInit(Context context) {
		synchronized (lock) {
			if (instance == null) {
				try {
					instance = new BluetoothUtil(context);
				} catch (Exception ex) {
					instance = null;
					return false;
				}

				return true;
			}

			return false;
		}
	}

	public static BluetoothUtil getInstance() {
		synchronized (lock) {
			return instance;
		}
	}

	/**
	 * Closes the link before it unregisters the receiver and stops the writer. A single
	 * unregisterReceiver call removes the receiver from all three filters it was registered with.
	 */
	public static void dispose() {
		synchronized (lock) {
			if (instance != null) {
				instance.disconnect();
				instance.context.unregisterReceiver(instance.receiver);
				instance.writeThreadPool.shutdown();
				instance = null;
			}
		}
	}

	private BluetoothUtil(Context context) {
        this.context = context;
        
        this.adapter = BluetoothAdapter.getDefaultAdapter();

        // 注册广播接收器
        receiver = new BluetoothReceiver();
        IntentFilter discoveryfilter = new IntentFilter(BluetoothDevice.ACTION_FOUND); 
        // The same receiver object is registered under three filters, and
        // BluetoothReceiver.onReceive tells the broadcasts apart by their action.
        this.context.registerReceiver(receiver, discoveryfilter); 

        IntentFilter stateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        this.context.registerReceiver(receiver, stateFilter);
        
        IntentFilter foundfilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED); 
        this.context.registerReceiver(receiver, foundfilter); 
    }
	
	/**
	 * 打开蓝牙适配器
	 */
	public boolean enableBluetooth() {
    	return this.adapter != null ? this.adapter.enable() : false;
    }
    
    /**
     * 关闭蓝牙适配器
     */
	public boolean disableBluetooth() {
		// With no adapter, the radio counts as already off, so this reports success.
		return this.adapter != null ? this.adapter.disable() : true;
	}
	
	/**
	 * 蓝牙适配器是否打开
	 */
	public boolean isBluetoothEnabled() {
		return this.adapter != null ? this.adapter.isEnabled() : false;
	}
	
	/**
	 * 扫描蓝牙设备
	 */
	public void startScanBluetooth() {
    	// Turns the radio on if it is off, then starts discovery, unless discovery is already
    	// running.
    	if (this.adapter != null) {
    		if (!this.adapter.isEnabled()) {
    			this.adapter.enable();
    		}

    		if (!this.adapter.isDiscovering()) {
    			// A new scan forgets earlier results, but the connected board is put back right
    			// away and reported as connected, because a connected device may not show up in
    			// discovery.
    			scanResult.clear();
    			
    			if (client != null) {
    				BluetoothDevice tmp = client.btDevice;
    				if (tmp != null && tmp.getAddress() != null) {
    					scanResult.put(tmp.getAddress(), tmp);
    					UiBluetoothResponse response = new UiBluetoothResponse("1.0", "BOARD/BLUETOOTH/SCAN");
    					ArrayList<BluetoothItem> list = new ArrayList<BluetoothItem>();
    					BluetoothItem item = new BluetoothItem();
    					item.address = tmp.getAddress();
    					item.boardname = tmp.getName();
    					item.connected = true;
    					list.add(item);
    					response.putValue("btlist", list);
    					response.putValue("scan_finished", false);
    					MessageQueue.getSharedInstance().enqueue(response, null, null);
    				}
    			}
    			
    			this.adapter.startDiscovery();
    		} else {
    			// If a scan is already running, the whole list gathered so far is sent again as
    			// one message, with each entry marked connected if it matches the current client.
    			if (scanResult.size() > 0) {
    				UiBluetoothResponse response = new UiBluetoothResponse("1.0", "BOARD/BLUETOOTH/SCAN");
					ArrayList<BluetoothItem> list = new ArrayList<BluetoothItem>();
    				for (Map.Entry<String, BluetoothDevice> entry: scanResult.entrySet()) {
    					BluetoothDevice value = entry.getValue();
    					BluetoothItem item = new BluetoothItem();
    					item.address = value.getAddress();
    					item.boardname = value.getName();
    					item.connected = false;
    					
    					if (client != null) {
    	    				BluetoothDevice tmp = client.btDevice;
    	    				if (tmp != null && tmp.getAddress() != null
    	    						&& tmp.getAddress().equals(value.getAddress())) {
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
    }
	
	/**
	 * 连接到蓝牙设备
	 */
	public boolean connect(String address) {
		// Returns false only for a missing adapter, a null address or a malformed address.
		// Otherwise it returns true at once, and the real result arrives later as a
		// BOARD/BLUETOOTH/CONNECT message.
		if (this.adapter == null || address == null) {
			return false;
		}

		// 判断蓝牙地址是否合法
		if (!BluetoothAdapter.checkBluetoothAddress(address)) {
			return false;
		}
		
		// A second call during an attempt is accepted but ignored, so the earlier attempt's
		// address wins.
		if (isConnecting) {
			return true;
		}
		
		isConnecting = true;
		
		// 如在搜索设备则停止搜索
		if (this.adapter.isDiscovering()) {
			// Discovery is stopped first because a running scan keeps the adapter busy, and the
			// thread then pauses half a second before going on.
			this.adapter.cancelDiscovery();
			
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// When a link already existed, the new attempt waits 500 ms after disconnect so the old
		// socket is closed before a new one is opened.
		int delaytime = 0;
		if (client != null) {
			delaytime = 500;
		}
		
		disconnect();
		
		// The blocking socket connect and handshake run off the caller's thread.
		new Thread(new ConnectRunnable(address, delaytime)).start();

		return true;
	}
	
	/**
	 * 断开连接
	 */
	public void disconnect() {
		if (client != null) {
			client.disconnect();
			client = null;
		}
	}
	
	/**
	 * 发送消息
	 */
	public boolean sendMessage(String message) {
		if (message == null || this.adapter == null) {
			return false;
		}
		
		// Reads the field once, so a concurrent disconnect that nulls client cannot cause a null
		// dereference between the check and the write.
		BluetoothClient tmp = client;
		if (tmp != null) {
			tmp.write(message);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Doubles the buffer, but never past packlen. For packlen 3000 a 1024-byte buffer grows to
	 * 2048, then to 3000.
	 */
	private static byte[] growBuffer(byte[] buffer, int packlen) {
		return Arrays.copyOf(buffer, (int) Math.min((long) packlen, 2L * buffer.length));
	}
	
	private class BluetoothReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Only devices whose name starts with the board prefix are kept. Unnamed devices
				// and any other devices are dropped without a message.
				if (dev.getName() != null && dev.getName().startsWith(UiBoardNamePrefix)) {
					// 扫描到的设备放入map中，如已存在则不通知UI
					if (scanResult.containsKey(dev.getAddress())) {
						return;
					}
					
					scanResult.put(dev.getAddress(), dev);
				} else {
					return;
				}
				
				UiBluetoothResponse response = new UiBluetoothResponse("1.0", "BOARD/BLUETOOTH/SCAN");
				ArrayList<BluetoothItem> list = new ArrayList<BluetoothItem>();
				BluetoothItem item = new BluetoothItem();
				item.address = dev.getAddress();
				item.boardname = dev.getName();
				item.connected = false;
				
				if (client != null) {
    				BluetoothDevice tmp = client.btDevice;
    				if (tmp != null && tmp.getAddress() != null
    						&& tmp.getAddress().equals(dev.getAddress())) {
    					item.connected = true;
    				}
    			}
				
				list.add(item);
				response.putValue("btlist", list);
				response.putValue("scan_finished", false);
				MessageQueue.getSharedInstance().enqueue(response, null, null);
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				UiBluetoothResponse response = new UiBluetoothResponse("1.0", "BOARD/BLUETOOTH/SCAN");
				response.putValue("btlist", new ArrayList<BluetoothItem>());
				response.putValue("scan_finished", true);
				MessageQueue.getSharedInstance().enqueue(response, null, null);
			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// A missing extra counts as STATE_OFF. Transitional states, such as turning on,
				// send a STATUS message with no status argument.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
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
	
	private class ConnectRunnable implements Runnable {
	    private String address = null;
	    private int delayTime = 0;
	    private Timer timer = new Timer();

	    public ConnectRunnable(String address, int delaytime) {
	    	this.address = address;
	    	this.delayTime = delaytime;
	    }

		/**
		 * Reads four bytes at offset as a big-endian int. For example, 00 00 01 2C gives 300, and
		 * a first byte of 0x80 or higher gives a negative value.
		 */
		private int byteArrayToInt(byte[] b, int offset) {
			int value = 0;
	    	for (int i = 0; i < 4; i++) {
	    	    int shift = (4 - 1 - i) * 8;
	    	    value += (b[i + offset] & 0x000000FF) << shift;
	    	}
	    	return value;
		}

	    @Override
	    public void run() {
	    	boolean bConnectError = false;
	    	BluetoothClient tmpClient = null;
	    	
	    	if (delayTime > 0) {
	    		try {
					Thread.sleep(delayTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	    	}
	    	
	        // Runs on its own thread. Every exit path ends by cancelling the timer, sending one
	        // CONNECT message and clearing isConnecting.
	        BluetoothDevice tempDev = adapter.getRemoteDevice(this.address);
	        BluetoothSocket tmpSocket = null;
	        
            try {
                // Above GINGERBREAD_MR1 the insecure RFCOMM socket is used, which connects without
                // an authenticated or encrypted link. Older releases use the secure variant.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                	tmpSocket = tempDev.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                } else {
                	tmpSocket = tempDev.createRfcommSocketToServiceRecord(SPP_UUID);
                }
            } catch (IOException e) {
	        	bConnectError = true;
	        }
            
            if (tmpSocket == null) {
            	bConnectError = true;
            } else {
    			try {
    				// On failure the socket is closed, and the thread sleeps one second before the
    				// error is reported.
    				tmpSocket.connect();
    			} catch (IOException e) {
    				e.printStackTrace();
    				
    				try {
    					tmpSocket.close();
    				} catch (IOException e1) {
    					e1.printStackTrace();
    				}
    				
    				try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
    				
    				bConnectError = true;
    			}
    			
    			if (!bConnectError) {
    				tmpClient = new BluetoothClient(tmpSocket);
    		    	if (tmpClient.inputStream == null) {
    		    		bConnectError = true;
    		    	} else {
    		    		// If no valid heartbeat arrives within 5000 ms, the task disconnects
    		    		// tmpClient. Closing its streams makes the blocked read below throw
    		    		// IOException, and the attempt is then reported as an error.
    		    		final ConnectCountdownTask countdownTask = new ConnectCountdownTask(tmpClient);
		    	    	timer.schedule(countdownTask, 5000);
		    	    	
		    	    	try {
		    	    		byte[] msgbuffer = new byte[1024];
		    	    		byte[] msghead = new byte[4];
		    	    		byte[] len = new byte[4];
		    	    		int bytesRead;
		    	    		
		    	    		Array.setByte(msghead, 0, (byte) 0);
		    	    		// The first frame must start with four 0xFF bytes, which read as -1 in
		    	    		// signed bytes. Anything else fails the handshake instead of
		    	    		// resynchronising.
		    	    		bytesRead = ByteUtils.readFully(tmpClient.inputStream, msghead);
		    	    		if (bytesRead == -1 || bytesRead != 4
		    	    				|| msghead[0] != -1 || msghead[1] != -1 || msghead[2] != -1 || msghead[3] != -1) {
		    	    			bConnectError = true;
		    	    		} else {
		    	    			Array.setByte(len, 0, (byte) 0);
		    	    			bytesRead = ByteUtils.readFully(tmpClient.inputStream, len);
		    	    			if (bytesRead == -1 || bytesRead != 4) {
		    	    				bConnectError = true;
		    	    			} else {
		    	    				// A zero or negative length, such as one whose first byte has
		    	    				// its high bit set, fails the handshake.
		    	    				int packlen = byteArrayToInt(len, 0);
		    	    				if (packlen <= 0) {
		    	    					bConnectError = true;
		    	    				} else {
		    	    					int left = packlen;
		    	    					int off = 0;
		    	    					// Reads until exactly packlen bytes have arrived, and
		    	    					// grows the buffer only when it is full. End of stream
		    	    					// before that leaves left above zero, which counts as an
		    	    					// error.
		    	    					while (left > 0 && off < packlen) {
		    	    						if (off == msgbuffer.length) {
		    	    							msgbuffer = growBuffer(msgbuffer, packlen);
		    	    						}
		    	    						bytesRead = tmpClient.inputStream.read(msgbuffer, off, Math.min(left, msgbuffer.length - off));
		    	    						if (bytesRead == -1) {
		    	    							bConnectError = true;
		    	    							break;
		    	    						}
		    	    						
		    	    						off += bytesRead;
		    	    						left -= bytesRead;
		    	    					}
		    	    					
		    	    					if (left == 0) {
		    	    						// The first complete frame must be a message named
		    	    						// BOARD/HEARTBEAT, in any letter case. Any other
		    	    						// message fails the connection.
		    	    						UiMessage message = UiMessage.fromJson(new String(msgbuffer, 0, packlen, "utf-8"));
		    	    						if ("BOARD/HEARTBEAT".equalsIgnoreCase(message.mname)) {
		    	    							countdownTask.cancel();
		    	    						} else {
		    	    							bConnectError = true;
		    	    						}
		    	    					} else {
		    	    						bConnectError = true;
		    	    					}
		    	    				}
		    	    			}
		    	    		}
		    	    		
		    	    		if (!bConnectError) {
		    	    			// The client is published only after the handshake has passed, so
		    	    			// sendMessage never writes to a board that has not been verified.
		    	    			synchronized (BluetoothUtil.this) {
		    		    			client = tmpClient;
		    		    		}
		    	    			
		    	    			// From here on, tmpClient's own thread owns the input stream and
		    	    			// reports the later disconnect.
		    	    			new Thread(tmpClient).start();
		    	    		}
		    	    	} catch (IOException e) {
		    	    		e.printStackTrace();
		    	    		bConnectError = true;
		    	    	}
    		    	}
    			}
            }
            
            // Stops the timer thread whatever the outcome, so a countdown still pending cannot
            // fire after this point.
            timer.cancel();
            
            UiBluetoothResponse response = new UiBluetoothResponse("1.0", "BOARD/BLUETOOTH/CONNECT");
            // On failure the item still carries the requested address, and it carries the device
            // name if a client was built. That client is then closed, because it was never
            // published.
            if (bConnectError) {
            	response.err = UiMessage.ERROR_BLUETOOTH;
            	BluetoothItem item = new BluetoothItem();
            	item.address = this.address;
				item.boardname = "";
				item.connected = false;
				response.args.put("bt_device", item);
            	
            	if (tmpClient != null) {
            		item.boardname = tmpClient.btDevice.getName();
            		tmpClient.disconnect();
            	}
            } else {
            	BluetoothItem item = new BluetoothItem();
            	item.address = this.address;
				item.boardname = tmpClient.btDevice.getName();
				item.connected = true;
				response.args.put("bt_device", item);
            }
            
            MessageQueue.getSharedInstance().enqueue(response, null, null);
            // Cleared only after the result message is queued, so a new connect cannot start while
            // this attempt is still reporting.
            isConnecting = false;
	    }
	}

	/**
	 * One-shot watchdog used only during the handshake. ConnectRunnable cancels it as soon as a
	 * heartbeat arrives.
	 */
	private class ConnectCountdownTask extends TimerTask {
		private BluetoothClient client = null;
		
		public ConnectCountdownTask(BluetoothClient client) {
			this.client = client;
		}
		
		@Override
		public void run() {
			if (this.client != null) {
				this.client.disconnect();
			}
		}
	}
	
	/**
	 * Wraps the socket and its streams. If getting either stream fails, the stream stays null, and
	 * ConnectRunnable treats a null inputStream as a connect error.
	 */
	private class BluetoothClient implements Runnable {
		private BluetoothSocket sock = null;
		private InputStream inputStream = null;
		private OutputStream outputStream = null;
		private BluetoothDevice btDevice = null;
		
		public BluetoothClient(BluetoothSocket sock) {
			this.sock = sock;
			
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			
			if (this.sock != null) {
				try {
					tmpIn = this.sock.getInputStream();
					tmpOut = this.sock.getOutputStream();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				this.btDevice = this.sock.getRemoteDevice();
			}
			
			this.inputStream = tmpIn;
			this.outputStream = tmpOut;
		}
		
		private int byteArrayToInt(byte[] b, int offset) {
			int value = 0;
	    	for (int i = 0; i < 4; i++) {
	    	    int shift = (4 - 1 - i) * 8;
	    	    value += (b[i + offset] & 0x000000FF) << shift;
	    	}
	    	return value;
		}
		
		/**
		 * Synchronized and idempotent: each resource is closed once and then nulled, so the
		 * watchdog, the read loop and the outer class can all call it safely.
		 */
		synchronized public void disconnect() {
			if (this.outputStream != null) {
				try {
					this.outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				this.outputStream = null;
			}
			
			if (this.inputStream != null) {
				try {
					this.inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				this.inputStream = null;
			}
			
			if (this.sock != null) {
				try {
					this.sock.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				this.sock = null;
			}
		}
		
		/**
		 * Hands the current output stream to the writer thread. A null stream makes the
		 * WriteRunnable return without sending anything.
		 */
		public void write(String msg) {
			writeThreadPool.execute(new WriteRunnable(msg, this.outputStream));
		}
		
		@Override
		public void run() {
			// With no usable socket, the thread reports the disconnect at once and clears client,
			// but only if client still points to this instance.
			if (this.sock == null || this.inputStream == null) {
				UiBluetoothResponse response = new UiBluetoothResponse("1.0", "BOARD/BLUETOOTH/DISCONNECT");
            	BluetoothItem item = new BluetoothItem();
            	item.address = this.btDevice.getAddress();
				item.boardname = this.btDevice.getName();
				item.connected = false;
				response.putValue("bt_device", item);
				MessageQueue.getSharedInstance().enqueue(response, null, null);
				disconnect();
				
				synchronized (BluetoothUtil.this) {
	    			if (client == this) client = null;
	    		}
				
				return;
			}

			byte[] msgbuffer = new byte[1024];
			byte[] msghead = new byte[4];
			byte[] len = new byte[4];
			int bytesRead = 0;
			
    		// Bytes that do not start with the 0xFF marker are skipped one 4-byte block at a time.
    		// Only end of stream or an IOException ends the loop.
    		while (true) {
    			try {
    				Array.setByte(msghead, 0, (byte) 0);
    				bytesRead = ByteUtils.readFully(this.inputStream, msghead);
    				if (bytesRead == -1) {
    					break;
    				}
    				
    				
    				if (bytesRead == 4 && msghead[0] == -1 && msghead[1] == -1
    						&& msghead[2] == -1 && msghead[3] == -1) {
    		    		Array.setByte(len, 0, (byte) 0);
    		    		bytesRead = ByteUtils.readFully(this.inputStream, len);
    		    		if (bytesRead == -1) {
    		    			break;
    		    		}
    		    		
    		    		if (bytesRead == 4) {
    		    			int packlen = byteArrayToInt(len, 0);
    		    			if (packlen > 0) {
    		    				int left = packlen;
    		    				int off = 0;
    		    				while (left > 0 && off < packlen) {
    		    					if (off == msgbuffer.length) {
    		    						msgbuffer = growBuffer(msgbuffer, packlen);
    		    					}
    		    					// Each read asks for at most the bytes still missing or the
    		    					// space left in the buffer, whichever is smaller, so it never
    		    					// reads into the next frame.
    		    					bytesRead = this.inputStream.read(msgbuffer, off, Math.min(left, msgbuffer.length - off));
    		    					if (bytesRead == -1) {
		    	    					break;
		    	    				}

    		    					off += bytesRead;
    		    					left -= bytesRead;
    		    				}
    		    				
    		    				try {
    		    					String msg = new String(msgbuffer, 0, off, "utf-8");
    		    					// Each JSON message has this link's device added as bt_device
    		    					// in its args. A message without args or mtype throws, and the
    		    					// catch drops it.
    		    					Map<String, Object> map = JsonUtils.fromJson(msg, new TypeReference<HashMap<String, Object>>(){});
    		    					BluetoothItem item = new BluetoothItem();
    		    					item.address = this.btDevice.getAddress();
    		    					item.boardname = this.btDevice.getName();
    		    					item.connected = true;
    		    					((Map<String, Object>)map.get("args")).put("bt_device", item);
    		    					// mtype 0 marks a request, which goes to the default queue.
    		    					// Any other mtype marks a response and goes to the shared
    		    					// queue.
    		    					int mtype = Integer.parseInt(map.get("mtype").toString());
    		    					if (mtype == 0) { // 请求消息
    		    						MessageQueue.getDefaultInstance().enqueue(JsonUtils.toJson(map), null, null);
    		    					} else { // 响应消息
    		    						MessageQueue.getSharedInstance().enqueue(JsonUtils.toJson(map), null, null);
    		    					}
    		    				} catch (Exception e) {
    		    					e.printStackTrace();
    		    				}
    		    			}
    		    		}
    				}
    			} catch (IOException e) {
    				break;
    			}
    		}
    		
    		// Any way out of the loop sends one DISCONNECT message, closes this client's resources
    		// and then clears it.
    		UiBluetoothResponse response = new UiBluetoothResponse("1.0", "BOARD/BLUETOOTH/DISCONNECT");
        	BluetoothItem item = new BluetoothItem();
        	item.address = this.btDevice.getAddress();
			item.boardname = this.btDevice.getName();
			item.connected = false;
			response.putValue("bt_device", item);
			MessageQueue.getSharedInstance().enqueue(response, null, null);
			disconnect();
			
			// The identity check keeps a newer client, set by a later connect, from being cleared
			// by an old thread that is still exiting.
			synchronized (BluetoothUtil.this) {
    			if (client == this) client = null;
    		}
		}
	}
	
	/**
	 * Writes one frame: the marker, the length, then the body.
	 */
	private class WriteRunnable implements Runnable {
		private String msgToSend = null;
		private OutputStream outputStream = null;
		
		public WriteRunnable(String msg, OutputStream outputStream) {
			this.msgToSend = msg;
			this.outputStream = outputStream;
		}
		
		private byte[] intToByteArray(int integer) {
			// Computes how many low bytes are significant and writes them big-endian into the tail
			// of a 4-byte array. For 300, numberOfLeadingZeros is 23, so (40-23)/8 = 2 bytes,
			// giving 00 00 01 2C.
			int byte_num = (40 - Integer.numberOfLeadingZeros(integer < 0 ? ~integer : integer)) / 8;
			byte[] byte_array = new byte[4];
			
			for (int n=0; n<byte_num; n++)
				byte_array[4  - 1 - n] = (byte) (integer >>> (n * 8));
			
			return (byte_array);
		}

		@Override
		public void run() {
			if (this.outputStream == null) {
				return;
			}
			
			byte[] msghead = new byte[4];
			msghead[0] = -1;
			msghead[1] = -1;
			msghead[2] = -1;
			msghead[3] = -1;
			
			byte[] msgbuffer = null;
			int packlen = 0;
			
			try {
				msgbuffer = this.msgToSend.getBytes("utf-8");
				packlen = msgbuffer.length;
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				return;
			}
			
			try {
				this.outputStream.write(msghead);
				// The header is flushed before the body, matching the reader, which consumes the
				// marker and the length separately.
				this.outputStream.write(intToByteArray(packlen));
				this.outputStream.flush();
				
				int left = packlen;
				int sent = 0;
				int packsize = 0;
				// The body is sent in blocks of at most 512 bytes, flushing after each one. A
				// 1200-byte body goes out as 512, 512 and 176.
				while (left > 0) {
					packsize = (left > 512) ? 512 : left;
					this.outputStream.write(msgbuffer, sent, packsize);
					this.outputStream.flush();
					sent += packsize;
					left -= packsize;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
