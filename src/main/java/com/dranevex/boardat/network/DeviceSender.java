/*
 * Picks which link, network or Bluetooth, a message goes out on and sends it there; the result is
 * true when at least one link accepted it.
 */
package com.dranevex.boardat.network;

import com.dranevex.boardat.bluetooth.BluetoothManager;
import com.dranevex.message.boardat.board.BoardDevice;

public class DeviceSender
{
	public static boolean sendToDevice(String stringMessage, BoardDevice targetDevice)
    {
    	boolean sent = false;
    	
    	BoardDevice nsdDevice = DeviceConnectionManager.getInstance().getConnectedDevice();
    	BoardDevice btDevice = BluetoothManager.getInstance().getConnectedBoard();
    	
    	boolean doBT = false;
    	boolean doNSD = false;
    	
    	// With a target, the network link wins if its IP or Bluetooth address matches; otherwise
    	// Bluetooth is used, including when nothing matches.
    	if( targetDevice != null )
    	{
    		if( nsdDevice != null && nsdDevice.ip != null &&
    			nsdDevice.ip.equalsIgnoreCase( targetDevice.ip ) )
    		{	
    			doNSD = true;
    		}
    		else if( nsdDevice != null && nsdDevice.bt_address != null &&
    				nsdDevice.bt_address.equalsIgnoreCase( targetDevice.bt_address ) )
    		{
    			doNSD = true;
    		}
    		else if( btDevice != null && btDevice.bt_address != null &&
    				btDevice.bt_address.equalsIgnoreCase( targetDevice.bt_address ) )
    		{
    			doBT = true;
    		}
    		else if( btDevice != null && btDevice.ip != null &&
    				btDevice.ip.equalsIgnoreCase( targetDevice.ip ) )
    		{
    			doBT = true;
    		}
    		else
    		{
    			doBT = true;
    		}
    	}
    	else
    	{
    		if( nsdDevice != null && btDevice != null )
    		{
    			// With no target, a network board whose Bluetooth address equals the Bluetooth
    			// board's is the same board, so it gets the message once; otherwise both links are
    			// tried.
    			if( nsdDevice.bt_address != null &&
    				nsdDevice.bt_address.equalsIgnoreCase( btDevice.bt_address ) )
    			{
    				doNSD = true;
    			}
    			else
    			{	
    				doBT = true;
    				doNSD = true;
    			}
    		}
    		else
    		{
    			doBT = true;
    			doNSD = true;
    		}
    	}
    	
    	if( doBT ) sent |= BluetoothManager.getInstance().sendMessage( stringMessage );
    	if( doNSD ) sent |= DeviceConnectionManager.getInstance().sendMessage( stringMessage );
    	
    	return sent;
    }
}
