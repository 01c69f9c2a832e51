/*
 * Keeps at most one TCP link to a board. connect starts a ConnectTask thread that opens the socket
 * and waits up to five seconds for the board's heartbeat greeting. On success it publishes the
 * DeviceConnection under stateLock and starts its reader thread. Outgoing frames and heartbeats
 * run on one single-thread scheduler, so writes never interleave. When the reader loop ends, the
 * link posts BOARD/DISCONNECT, clears the shared state if it is still current and calls
 * reconnectLast, which acts only while lastDevice is set.
 */
package com.dranevex.boardat.network;

import com.fasterxml.jackson.core.type.TypeReference;
import com.dranevex.boardat.message.MessageEnvelope;
import com.dranevex.boardat.message.MessageQueue;
import com.dranevex.boardat.setting.AppSettingUtil;
import com.dranevex.boardat.util.MapUtils;
import com.dranevex.message.base.UiMessage;
import com.dranevex.message.boardat.board.BoardDevice;
import com.dranevex.message.boardat.board.MobileDevice;
import com.dranevex.message.boardat.board.UiBoardRequest;
import com.dranevex.message.boardat.board.UiBoardResponse;
import com.dranevex.message.json.JsonUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DeviceConnectionManager
{
	private static class SingletonHolder
	{
        public static final DeviceConnectionManager INSTANCE = new DeviceConnectionManager();
    }
	 
	public static DeviceConnectionManager getInstance()
	{
		return SingletonHolder.INSTANCE;
	}
	
	/**
	 * Guards connection, connectedDevice and lastDevice, which the connect thread, the reader
	 * threads and callers all touch.
	 */
	private Object stateLock = new Object();
	/**
	 * Runs every SendTask and HeartbeatTask one after another, so frames from both are written
	 * whole.
	 */
	private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	private DeviceConnection connection = null;
	private BoardDevice connectedDevice = null;
	private BoardDevice lastDevice = null;
	
	/**
	 * Set in connectInternal and cleared only at the end of ConnectTask.run, so only one connect
	 * attempt runs at a time.
	 */
	private volatile boolean connecting = false;
	
	private static byte[] growBuffer(byte[] buff, int limit)
	{
		// Doubles the buffer until it holds more than half the limit, then jumps straight to the
		// limit: with 1024 and a limit of 3000 it goes to 2048, then to 3000. The max with 1 keeps
		// an empty buffer from staying empty.
		int len = (buff.length > limit / 2) ? limit : Math.max( buff.length * 2, 1 );
		return Arrays.copyOf( buff, len );
	}
	
	/**
	 * Closing the connection from the timer thread makes a read blocked on its socket throw, which
	 * fails the handshake in ConnectTask.
	 */
	private class TimeoutTask extends TimerTask
	{
		private DeviceConnection connection = null;
		
		public TimeoutTask(DeviceConnection ref)
		{
			connection = ref;
		}
		
		@Override
		public void run()
		{
			if( connection != null )
			{
				connection.close();
			}
		}
	};
	
	/**
	 * Runs one connect attempt off the caller's thread and always ends by posting a BOARD/CONNECT
	 * response and clearing connecting.
	 */
	private class ConnectTask implements Runnable
	{
		private BoardDevice device = null;
		private boolean reconnect = false;
		/**
		 * Each attempt owns a Timer thread; timeoutTimer.cancel at the end of run stops it and
		 * discards any pending TimeoutTask.
		 */
		private Timer timeoutTimer = new Timer();
		
		public ConnectTask(BoardDevice device, boolean reconnect)
		{	
			this.device = device;
			this.reconnect = reconnect;
		}
		
		private int bytesToInt(byte[] data, int offset)
		{
			int val = 0;
			for( int n = 0; n < 4; n++ )
			{
				int a = (data[ n + offset ] & 0xFF);
				val += (a << (3 - n) * 8);
			}
				
			return val;
		}
		
		@Override
		public void run()
		{
			boolean error = false;
			DeviceConnection devCon = null;
	        
	        try
	        {
	        	Socket socket = new Socket();
	        	socket.setReuseAddress( true );
	            // Waits at most 5000 ms for the TCP connect; any failure here leaves devCon null,
	            // and that is reported as an error below.
	            socket.connect( new InetSocketAddress(InetAddress.getByName(device.ip), device.port), 5000 );
	            devCon = new DeviceConnection(socket, device);
	        } 
	        catch (Exception e1) 
	        {/* no op */}
	       
	    	if( devCon != null && devCon.input != null )
	        {
	        	// 5 second timeout on data read
	        	TimeoutTask timeTask = new TimeoutTask( devCon );
	        	// If the greeting is not fully handled within five seconds, the task closes devCon
	        	// and the blocked read throws.
	        	timeoutTimer.schedule( timeTask, 5*1000 );
	        	
	        	try 
	            {
	       		   byte[] buff = new byte[1024];
	       		   byte[] header = new byte[4];
	       		   byte[] size = new byte[4];
	       		   
        		   int toRead = 4;
        		   int bytesRead = 0;
        		   
        		   Array.setByte( header, 0, (byte)0 );
        		   bytesRead = ByteUtils.readFully( devCon.input, header );
        		   // The handshake needs a full 0xFFFFFFFF marker; a short read or any other byte
        		   // fails the attempt instead of resyncing.
        		   if( bytesRead == -1 ) error = true;
        		   else if( bytesRead != 4 || header[0] != (byte)0xFF || header[1] != (byte)0xFF || header[2] != (byte)0xFF || header[3] != (byte)0xFF  )
        		   {
        			   error = true;
        		   }
        		   else
        		   {
        			   Array.setByte( size, 0, (byte)0 );
        			   bytesRead = ByteUtils.readFully( devCon.input, size );
            		   if( bytesRead == -1 )
	            	   {
	            		   error = true;
            		   } 
            		   else if( bytesRead != 4 )
            		   {
            			   error = true;
            		   }
            		   else
            		   {
            			   int amt = bytesToInt( size, 0 );
            			   // A length of zero or less, including one with the top bit set, fails
            			   // the attempt.
            			   if( amt <= 0 )
            			   {
            				   error = true;
	            		   }
	            		   else
	            		   {
	            			   toRead = amt;
	            			   int read = 0;
	            			   while( toRead > 0 && read < amt )
	            			   {
		            			   if( read >= buff.length )
		            			   {
		            				   buff = growBuffer( buff, amt );
		            			   }
		            			   bytesRead = devCon.input.read(buff, read, Math.min( toRead, buff.length - read ));
		            			   if( bytesRead == -1 )
			            		   {
		            				   error = true;
			            			   break;
			            		   } 
		            			   else
		            			   {
		            				   toRead -= bytesRead;
		            				   read += bytesRead;
		            			   }
	            			   }
	            			   
	            			   // toRead reaches 0 only when all amt bytes arrived; after an early
	            			   // end of stream, error is already set and the frame is dropped.
	            			   if( toRead == 0 )
	            			   {
	            				   String json = new String( buff, 0, amt, "utf-8" );
	            				   UiBoardRequest boardRequest = UiBoardRequest.fromJson(json);
	            				   // Only an mtype 0 BOARD/HEARTBEAT request counts as a valid
	            				   // greeting; anything else fails the attempt.
	            				   if( boardRequest.mtype != 0 || !"BOARD/HEARTBEAT".equalsIgnoreCase( boardRequest.mname ) )
	            				   {
	            					   error = true;
	            				   }
	            				   else
	            				   {
	            					   if( boardRequest.args.containsKey( "board_device" ) )
	            					   {
	            						   BoardDevice remoteDevice = (BoardDevice)boardRequest.args.get( "board_device" );
	            						   // Copying the board's reported Bluetooth address lets
	            						   // DeviceSender match this network link against a
	            						   // Bluetooth target.
	            						   device.bt_address = remoteDevice.bt_address;
	            						   device.connected = true;
	            					   }
	            					   
	            					   devCon.setDevice( device );
	            					   // Publishing all three fields under stateLock lets
	            					   // isConnectedTo and sendMessage see the new link at once,
	            					   // and lastDevice makes it the target of reconnectLast.
	            					   synchronized(stateLock)
	            					   {
	            						   connection = devCon;
	            						   connectedDevice = device;
	            						   lastDevice = device;
		            				   }
	            					   
	            					   new Thread( devCon ).start();
	            					   
	            					   timeTask.cancel();
	            				   }
	            			   }
	            		   }
            		   }
        		   }
        		}
	            catch (Exception e) 
	            {
	            	e.printStackTrace();
	            	error = true;
				}
	        }
	    	else
	    	{
	    		error = true;
	    	}
	        
	    	timeoutTimer.cancel();
	    	
	    	UiBoardResponse res = new UiBoardResponse( "1.0", "BOARD/CONNECT" );
	    	
	    	if( error )
	    	{
	    		if( reconnect )
	    		{
	    			
	    		}
	    		
	    		if( devCon != null ) devCon.close();
	    		res.err = UiMessage.ERROR_OTHER;
	    	}
	    	
	    	res.args.put( "board_device", device );
	    	MessageQueue.getSharedInstance().enqueue( res, null, null );
	    	
	    	// Cleared last, after the response is queued, so a new connect cannot start while this
	    	// attempt is still reporting.
	    	connecting = false;
		}
	}
	
	/**
	 * Checks a live link every intervalMs. The first run only schedules the next one. Later runs
	 * close the link if no heartbeat came in for 30 s; otherwise they send a heartbeat frame and
	 * schedule themselves again.
	 */
	private class HeartbeatTask implements Runnable
	{
		private DeviceConnection connection = null;
		private boolean firstRun = true;
		private long intervalMs = 0;
		private ScheduledFuture<?> future = null;
		
		public HeartbeatTask(DeviceConnection connection, long intervalMs)
		{
			this.connection = connection;
			this.intervalMs = intervalMs;
		}
		
		public void cancel()
		{
			if( future != null )
			{
				future.cancel( false );
			}
		}
		
		@Override
		public void run()
		{
			if( firstRun )
			{
				firstRun = false;
				future = scheduler.schedule( this, intervalMs, TimeUnit.MILLISECONDS );
			}
			else
			{
				// Milliseconds from nanoTime, the same clock as lastActivity, so wall-clock
				// changes do not move the 30 s limit.
				long t = System.nanoTime() / (1000L * 1000L);
				if( (t - connection.lastActivity) > (30L * 1000L) )
				{
					// Closing ends the reader loop, which does the disconnect handling; the
					// heartbeat chain stops here because nothing is rescheduled.
					connection.close();
				}
				else
				{
					if( connection != null && connection.output != null )
		    		{
		    			final String json = new UiBoardRequest( "1.0", "BOARD/HEARTBEAT" ).toJson();
		        		
		        		final byte[] bbuf = {-1, -1, -1, -1};
		        		final byte[] js;
		        		final int length;
		        		
		        		try 
		        		{
		    				js = json.getBytes( "utf-8" );
		    				length = js.length;
		    			}
		        		catch (UnsupportedEncodingException e) 
		                {
		    				e.printStackTrace();
		    				return;
		    			}
		        		
		        		try 
		        		{
		        			connection.output.write( bbuf );
		        			connection.output.write( ByteUtils.intToBytes( length ) );
		        			connection.output.write( js );
		        			connection.output.flush();
		        			
		        			// Reschedules only after a successful write, so a failed write ends
		        			// the chain.
		        			future = scheduler.schedule( this, intervalMs, TimeUnit.MILLISECONDS );
		        		}
		        		catch (Exception e) 
		                {
		        			e.printStackTrace();
		                }
		    		}
				}
			}
		}
	}
	
	// Frame layout: 0xFFFFFFFF marker, 4-byte big-endian length, UTF-8 JSON payload
	private class SendTask implements Runnable
	{
		private String text = null;
		/**
		 * The stream is the one captured when send was called; a frame queued before close writes
		 * to a closed stream, and the exception is only printed.
		 */
		private OutputStream out = null;
		
		public SendTask(String text, OutputStream out)
		{
			this.text = text;
			this.out = out;
		}
		
		 @Override
		 public void run()
		 {
			// A null stream, because the streams were unavailable or already closed when send ran,
			// makes the task do nothing.
			if( text != null && out != null )
			{
				final byte[] bbuf = {-1, -1, -1, -1};
				final byte[] js;
				final int length;
				try 
				{
					js = text.getBytes( "utf-8" );
					length = js.length;
				}
				catch (UnsupportedEncodingException e) 
				{
					e.printStackTrace();
					return;
				}
				
				try 
				{
					out.write( bbuf );
					out.write( ByteUtils.intToBytes( length ) );
					out.write( js );
					out.flush();
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		 }
	}
	
	private class DeviceConnection implements Runnable
	{
		private BoardDevice device = null;
		private Socket socket = null;
		private InputStream input = null;
		private OutputStream output = null;
		private HeartbeatTask heartbeat = null;
		/**
		 * Milliseconds of the last incoming heartbeat; the reader thread writes it and the
		 * heartbeat task on the scheduler thread reads it.
		 */
		private long lastActivity = 0L;
		
		public DeviceConnection(Socket socket, BoardDevice device)
		{
			InputStream in = null;
			OutputStream out = null;
		
			this.socket = socket;
			this.device = device;

	        try 
	        {
				socket.setTcpNoDelay( true );
				socket.setTrafficClass( 0x10 );
			} 
	        catch (SocketException e) 
	        {
				e.printStackTrace();
			}
			
			if( socket != null )
			{
				try 
				{
					in = socket.getInputStream();
					out = socket.getOutputStream();
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
			
			input = in;
			output = out;
			heartbeat = new HeartbeatTask( this, 4*1000L );
		}
		
		public void setDevice(BoardDevice device)
		{
			this.device = device;
		}
		
		/**
		 * Synchronized, and each field is nulled after closing, so repeated calls from the
		 * timeout, heartbeat, reader and manager close each resource only once.
		 */
		public synchronized void close()
		{
			if( output != null )
			{
				try 
				{
					output.close();
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				output = null;
			}
			
			if( input != null )
			{
				try 
				{
					input.close();
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				input = null;
			}
			
			if( socket != null )
			{
				try 
				{
					socket.close();
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				
				socket = null;
			}
		}
		
		public void send(String text)
		{
			scheduler.execute( new SendTask( text, output ) );
		}
		
		@Override
	    public void run()
	    {
	        if( socket != null && input != null )
	        {
	        	UiBoardRequest req = new UiBoardRequest( "1.0", "BOARD/HEARTBEAT" );
	        	MobileDevice md = new MobileDevice();
	        	md.id = "";
	        	md.name = "";
	        	md.connected = true;
	        	md.sessionid = AppSettingUtil.getStrSetting( "sessionid" );
	        	req.args.put("mobile_device", md);
	        	send( req.toJson() );

	        	lastActivity = System.nanoTime() / (1000L * 1000L);
	        	scheduler.execute( heartbeat );
	        	
		    	try
		        {
		    		byte[] buff = new byte[ 1024 ];
		    		byte[] header = new byte[4];
		    		byte[] size = new byte[4];
		    		
		    		do
		            {
		        		int toRead = 4;
		        		int bytesRead = 0;
		        		Arrays.fill( header, (byte)0 );
	        			bytesRead = ByteUtils.readFully( input, header );
		            	if( bytesRead == -1 )
		            	{
		            		break;
		            	}
		            	else if( bytesRead != 4 || header[0] != -1 || header[1] != -1 || header[2] != -1 || header[3] != -1 )
		            	{
		            		// A bad marker drops these four bytes and tries the next four, so the
		            		// reader resyncs in four-byte steps.
		            		continue;
		            	}
		            	
		            	Arrays.fill( size, (byte)0 );
	        			bytesRead = ByteUtils.readFully( input, size );
		            	if( bytesRead == -1 )
		            	{
		            		break;
		            	}
		            	else if( bytesRead != 4 )
		            	{
		            		continue;
		            	} 
	        			
		            	int amt = ByteUtils.bytesToInt( size, 0 );
		            	
		            	// Zero and negative lengths, including a set top bit, are skipped, and the
		            	// next four bytes are read as a new marker.
		            	if( amt <= 0 )
		            		continue;
		            		
		            	int read = 0;
		            	toRead = amt;
		            	// Unlike the handshake, an early end of stream only breaks this inner
		            	// loop. The partial bytes are still decoded below, and the next header
		            	// read returns -1 and ends the outer loop.
		            	while( toRead > 0 )
		            	{
		            		if( read >= buff.length )
		            		{
		            			buff = growBuffer( buff, amt );
		            		}
		            		bytesRead = input.read( buff, read, Math.min( toRead, buff.length - read ) );
		            		if( bytesRead == -1 )
		            			break;
		            		else
		            		{
		            			toRead -= bytesRead;
		            			read += bytesRead;
		            		}
		            	}
		            	
		            	try
		            	{
			            	String json = new String( buff, 0, read, "utf-8" );
		    				
		    				Map<String, Object> props = JsonUtils.fromJson(json, new TypeReference<HashMap<String, Object>>(){});
		    				
		    				// A frame without mname or args throws here or below and is dropped by
		    				// the inner catch, which keeps the loop alive. Only incoming
		    				// heartbeats refresh lastActivity; other messages do not.
		    				if( "BOARD/HEARTBEAT".equalsIgnoreCase( props.get( "mname" ).toString() ) )
		    				{
		    					lastActivity = System.nanoTime() / (1000L * 1000L);
		    				}
		    				else
		    				{	
		    					int mtype = MapUtils.getInt( props, "mtype", 0 );
		    					Map<String, Object> args = (Map<String, Object>)props.get( "args" );
		    					args.put( "board_device", device );
		    					
		    					// mtype 0 frames are requests from the board and go to the default
		    					// queue. Any other mtype goes to the shared queue with its err and
		    					// msg copied, and err defaults to -1.
		    					if( mtype == 0 )
			    				{
		    						MessageEnvelope msg = new MessageEnvelope( 
		    								MapUtils.getString( props, "ver", "" ), mtype, MapUtils.getString( props, "mname", "" ), 
		    								MapUtils.getString( props, "seq", "" ), MapUtils.getLong( props, "ts", 0L ), 
		    								args, JsonUtils.toJson( props ), null, null );
		    						
		    						MessageQueue.getDefaultInstance().enqueue( msg );
			    				}
		    					else
		    					{
		    						MessageEnvelope msg = new MessageEnvelope( 
		    								MapUtils.getString( props, "ver", "" ), mtype, MapUtils.getString( props, "mname", "" ), 
		    								MapUtils.getString( props, "seq", "" ), MapUtils.getLong( props, "ts", 0L ), 
		    								args, JsonUtils.toJson( props ), null, null );
		    						
		    						msg.err = MapUtils.getInt( props, "err", -1 );
		    						msg.msg = MapUtils.getString( props, "msg", "" );
		    						MessageQueue.getSharedInstance().enqueue( msg );
		    					}
		    				}
		    				
		    			}
		            	catch (Exception e) 
		            	{
		            		e.printStackTrace();
		    			}
		            	
		            }while( true );
		    	}
		    	catch (Exception e) 
		        {
					e.printStackTrace();
		        }
		    	
		    	heartbeat.cancel();
	        }
		    	
		    UiBoardResponse res = new UiBoardResponse( "1.0", "BOARD/DISCONNECT" );
		    device.connected = false;
		    res.putValue( "board_device", device );
	    	
	    	MessageQueue.getSharedInstance().enqueue( res, null, null );
	    	
	    	close();
	    	
	    	synchronized(stateLock)
	    	{
	    		// Clears the shared state only if no newer connection has replaced this one, so an
	    		// old reader that ends late cannot wipe a new link.
	    		if( connection == this )
	    		{
	    			connection = null;
	    			connectedDevice = null;
	    		}
	    	}
	    	
	    	// Tries again only while lastDevice is set; disconnect clears it first. For a replaced
	    	// link, connectInternal ignores the call because the new device is already connected
	    	// or still connecting.
	    	reconnectLast();
		}
	}
	
	private DeviceConnectionManager()
	{
		
	}
	
	/**
	 * Returns false only for a null device; the outcome of the attempt arrives later as a
	 * BOARD/CONNECT response.
	 */
	public boolean connect(BoardDevice device)
	{
		return connectInternal( device, false );
	}
	
	/**
	 * Synchronized so the check of connecting and its set happen together. A call for the IP
	 * already connected, or one made while another attempt runs, does nothing but still returns
	 * true.
	 */
	private synchronized boolean connectInternal(BoardDevice device, boolean reconnect)
	{
		boolean ok = true;
		
		if( device == null )
		{
			ok = false;
		}
		else if( !isConnectedTo( device.ip ) && !connecting )
		{
			connecting = true;
			
			synchronized(stateLock)
			{
				if( !reconnect )
				{
					lastDevice = null;
				}
				
				// The old link is closed before the new attempt, so its reader thread posts
				// BOARD/DISCONNECT and finds that connection no longer points at it.
				if( connection != null )
				{
					connection.close();
					connection = null;
					connectedDevice = null;
				}
			}
	
			new Thread( new ConnectTask( device, reconnect ) ).start();
		}
		
		return ok;
	}
	
	public void disconnect()
	{
		synchronized(stateLock)
    	{
    		// Clearing lastDevice first stops the reader's cleanup from reconnecting after this
    		// close.
    		lastDevice = null;
    		
    		if( connection != null )
    		{
    			connection.close();
    			connection = null;
    			connectedDevice = null;
    		}
    	}
	}
	
	public void reconnectLast()
	{
		if( lastDevice != null )
		{
			connectInternal( lastDevice, true );
		}
	}
	
	public boolean isConnectedTo(String deviceAddr)
	{
		boolean connected = false;
		
		synchronized(stateLock)
		{
			if( connectedDevice != null )
			{
				if( connectedDevice.ip != null && connectedDevice.ip.equalsIgnoreCase( deviceAddr ) )
				{	
					connected = true;
				}
			}
		}
		
		return connected;
	}
	
	public BoardDevice getConnectedDevice()
	{
		synchronized(stateLock)
		{
			return connectedDevice;
		}
	}
	
	/**
	 * true means the text was queued on the scheduler for the current link, not that it reached
	 * the board; null or empty text is never sent.
	 */
	public boolean sendMessage(String stringMessage)
	{
		boolean sent = false;
		
		if( stringMessage != null && !stringMessage.isEmpty() )
		{
			synchronized( stateLock )
			{
				if( connection != null )
				{
		        	connection.send( stringMessage );
		        	sent = true;
				}
			}
		}
		
		return sent;
	}
}
