/*
 * Finds boards on the local network with Android's NsdManager and reports each one as a BOARD/SCAN
 * response. startScan clears the caches, starts discovery and arms a 10 s timer that posts
 * scan_finished and stops discovery. Found services go into pendingServices and are resolved one
 * at a time. Each resolve callback, success or failure, calls drainResolveQueue to start the next.
 * init must run once with a Context before getInstance returns anything but null.
 */
package com.dranevex.boardat.network;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import com.dranevex.boardat.message.MessageQueue;
import com.dranevex.message.boardat.board.BoardDevice;
import com.dranevex.message.boardat.board.UiBoardResponse;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NsdScanner
{
	public static String SERVICE_TYPE = "_board-boardat._tcp.";
	
	private static final Object LOCK = new Object();
	private static NsdScanner instance = null;
		
	private static Pattern NAME_PATTERN = Pattern.compile( "^BOARD@_(.*)$" );
	
	/**
	 * Matching is done on the upper-cased name, so "board@_Kitchen" gives "KITCHEN"; a name
	 * without the prefix, or a null or empty one, is returned unchanged.
	 */
	private static String extractBoardName(String serviceName)
	{
		String name = serviceName;
		if( serviceName != null && !serviceName.isEmpty() )
		{
			Matcher matcher = NAME_PATTERN.matcher( serviceName.toUpperCase( Locale.US ) );
			if( matcher.find() )
			{
				name = matcher.group( 1 );
			}
		}
		
		return name;
	}
	
    private NsdManager nsdManager = null;
    private NsdManager.DiscoveryListener discoveryListener = null;
    /**
     * Keyed by service name; a name in here is not resolved again until the next startScan clears
     * it.
     */
    private Map<String, NsdServiceInfo> resolvedServices = new ConcurrentHashMap<String, NsdServiceInfo>();
    private Queue<NsdServiceInfo> pendingServices = new ConcurrentLinkedQueue<NsdServiceInfo>();
    /**
     * Holds the one service being resolved; while it is non-empty no other resolve starts.
     */
    private Queue<NsdServiceInfo> resolvingServices = new ConcurrentLinkedQueue<NsdServiceInfo>();
    /**
     * Serialises enqueueService and drainResolveQueue, which run from the discovery and resolve
     * callbacks.
     */
    private Object queueLock = new Object();
    
    private boolean scanning = false;
    private Timer scanTimer = null;
    
    public static boolean init(Context context)
    {
    	boolean ok = false;
    	
    	// Only the first successful call creates the instance; later calls, or a constructor
    	// failure, return false.
    	synchronized( LOCK )
    	{
    		if( instance == null )
    		{
    			try 
    			{
    				instance = new NsdScanner(context);
    				ok = true;
    			} 
    			catch (Exception e) 
    			{
    				instance = null;
				}
    		}
    	}
    	
    	return ok;
    }
    
    public static NsdScanner getInstance()
    {
    	return instance;
    }

    private NsdScanner(Context context)
    {
    	nsdManager = (NsdManager) context.getSystemService( Context.NSD_SERVICE );
    }
    
    private NsdManager.DiscoveryListener createDiscoveryListener()
    {
    	return new NsdManager.DiscoveryListener() 
    	{
            @Override
            public void onDiscoveryStarted(String regType) 
            {
                Log.i("", "Service discovery started");
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) 
            {
                // A service was found!  Do something with it.
                Log.i("", "Service discovery success. " + service);
                // Skips names already resolved in this scan; names that are still pending are
                // checked again when dequeued.
                if( !resolvedServices.containsKey( service.getServiceName() ) )
                {
                	enqueueService( service );
	            }
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) 
            {
                // When the network service is no longer available.
                Log.i("", "service lost. " + service);
            }

            @Override
            public void onDiscoveryStopped(String serviceType) 
            {
                Log.i("", "Discovery stopped. " + serviceType);
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) 
            {
                Log.i("", "Discovery failed: Error code:" + errorCode);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) 
            {
                Log.i("", "Discovery failed: Error code:" + errorCode);
            }
        };
    }

    private NsdManager.ResolveListener createResolveListener()
    {
    	return new NsdManager.ResolveListener() 
    	{
            @Override
            public void onResolveFailed(NsdServiceInfo service, int errorCode) 
            {
                // Called when the resolve fails.
                Log.i("", "Resolve failed: " + errorCode + ". " + service);
                // A failed service is not marked resolved, so it is queued again if discovery
                // reports it again; draining keeps the queue moving.
                drainResolveQueue();
            }

            @Override
            public void onServiceResolved(NsdServiceInfo service) 
            {
                Log.i("", "Resolve Succeeded. " + service);
                resolvedServices.put( service.getServiceName(), service );
                
                UiBoardResponse res = new UiBoardResponse( "1.0", "BOARD/SCAN" );
                BoardDevice device = new BoardDevice();
                device.id = extractBoardName( service.getServiceName() );
                device.boardname = service.getServiceName();
                device.ip = service.getHost().getHostAddress();
                device.port = service.getPort();
                device.bt_address = null;
                device.service = service.getServiceType();
                // connected is true when the manager already holds a link to this IP.
                device.connected = DeviceConnectionManager.getInstance().isConnectedTo( device.ip );
                // Each resolved board is reported alone in a one-element board_list.
                ArrayList<BoardDevice> list = new ArrayList<BoardDevice>();
                list.add( device );
                res.args.put( "board_list", list );
                
                MessageQueue.getSharedInstance().enqueue( res, null, null );
                
                drainResolveQueue();
            }
        };
    }
    
    private void drainResolveQueue()
    {
    	synchronized( queueLock )
    	{
    		// Empties the in-flight slot and calls enqueueService with null, which only starts the
    		// next pending resolve; the same thread re-enters queueLock there.
    		resolvingServices.clear();
    		enqueueService( null );
    	}
    }
    
    // Services are resolved one at a time; the others wait in pendingServices.
    private void enqueueService(NsdServiceInfo service)
    {
    	synchronized( queueLock )
    	{
	    	if( service != null )
	    	{
	    		pendingServices.add( service );
	    	}
			
	    	// Polls until it finds a service not yet resolved, starts resolving it and stops; with
	    	// a resolve already running or nothing pending, it does nothing.
	    	while( resolvingServices.size() <= 0 )
			{
				service = pendingServices.poll();
				if( service != null )
				{
	    			if( !resolvedServices.containsKey( service.getServiceName() ) )
	        		{
	        			resolvingServices.add( service );
	        			nsdManager.resolveService( service, createResolveListener() );
	        			break;
	        		}
	    			else
	    			{
	    				continue;
	    			}
				}
				else
				{
					break;
				}
			}
    	}
    }
    
    public boolean startScan()
    {
    	synchronized(this)
    	{
	    	if( !scanning )
	    	{
	    		// Clearing the caches makes every scan report all boards again, even ones seen
	    		// before.
	    		resolvedServices.clear();
	    		pendingServices.clear();
	    		resolvingServices.clear();
	    		
	    		discoveryListener = createDiscoveryListener(); 
	    		nsdManager.discoverServices( SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener );
	    		
	    		scanning = true;
	    		scanTimer = new Timer();
	    		// The 10 s timer runs on its own thread and calls stopScan, which cancels that
	    		// timer.
	    		scanTimer.schedule( new TimerTask()
				{
					@Override
					public void run()
					{
	    				UiBoardResponse res = new UiBoardResponse( "1.0", "BOARD/SCAN" );
	    				res.args.put( "scan_finished", true );
	    				MessageQueue.getSharedInstance().enqueue( res, null, null );
	    				stopScan();
					}
				}, 10*1000L );
	    	}
	
	    	// Returns true even when a scan was already running, in which case nothing changes.
	    	return true;
    	}
    }
    
    private void stopScan()
    {
    	synchronized(this)
    	{
    		// Uses the listener created by startScan, so stopScan must only follow a started scan.
    		nsdManager.stopServiceDiscovery( discoveryListener );
    		scanning = false;
    		
    		if( scanTimer != null )
    		{
    			scanTimer.cancel();
    			scanTimer = null;
    		}
    	}
    }
}
