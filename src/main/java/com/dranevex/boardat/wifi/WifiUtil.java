/*
 * Keeps one shared network helper, built by instanceInit and read through getInstance under a
 * static lock; getInstance returns null before init or after dispose, so callers must initialise
 * first. getIp scans the interfaces for an IPv4 host and broadcast address, and isWifiConnected
 * tells SynchronizeUtil's worker whether to upload or store data locally.
 */
package com.dranevex.boardat.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dranevex.boardat.phone.MyLogger;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Locale;

public class WifiUtil {
	private static Object lock = new Object();
	private static WifiUtil instance = null; // singleton object
	
	private Context context = null;
	private ConnectivityManager connectivityManager = null;

	/**
	 * Returns true only for the call that builds the instance; later calls return false and keep
	 * the existing one.
	 */
	public static boolean instanceInit(Context context){
		boolean bRet = false;
		synchronized(lock){
			if(instance == null){
				try{
					instance = new WifiUtil(context);
					bRet = true;
				}
				catch(Exception e){
					instance = null;
				}
			}
		}
		return bRet;
	}
	
	public static WifiUtil getInstance(){
		synchronized(lock){
			return instance;
		}
	}
	
	/**
	 * Only drops the shared reference, so getInstance returns null until instanceInit runs again.
	 */
	public static void dispose(){
		synchronized(lock){
			if(instance != null){
				instance = null;
			}
		}
	}
	
	private WifiUtil(Context context){
		this.context = context;
		connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	// 获取当前使用的ip地址
	public IPAddressSet getIp() {
		String ip = "";
		IPAddressSet ipAddressSet = new IPAddressSet();
		try {
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			// An ethernet address is taken only while ip is still empty, but a wlan address always
			// overwrites, so wlan wins whatever the interface order.
			while (en.hasMoreElements()) {
				NetworkInterface intf = en.nextElement();
				if (intf.isUp() && !intf.isLoopback()) {
					String name = intf.getName().toLowerCase(Locale.US);
					if(name.startsWith("eth")){	// ethernet
						Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
						while (enumIpAddr.hasMoreElements()) {
							InetAddress inetAddress = enumIpAddr.nextElement();
							if (!inetAddress.isLoopbackAddress()) {
								if (inetAddress.getAddress().length == 4 && (ip == null || ip.isEmpty()))//返回的byte长度为4时才是ipv4地址
								{
									ip = inetAddress.getHostAddress();
									ipAddressSet.hostIp = ip;
									// The broadcast comes from the last interface address that has
									// one, not from the matched host address.
									for (InterfaceAddress interfaceAddress : intf.getInterfaceAddresses()) {
										InetAddress broadcast = interfaceAddress.getBroadcast();
										if (broadcast != null) {
											ipAddressSet.broadcastIp = broadcast.getHostAddress();
										}
									}
								}
							}
						}
					}
					if(name.startsWith("wlan")){	// wlan
						Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
						while (enumIpAddr.hasMoreElements()) {
							InetAddress inetAddress = enumIpAddr.nextElement();
							if (!inetAddress.isLoopbackAddress()) {
								if (inetAddress.getAddress().length == 4)//返回的byte长度为4时才是ipv4地址
								{
									ip = inetAddress.getHostAddress();
									ipAddressSet.hostIp = ip;
									for (InterfaceAddress interfaceAddress : intf.getInterfaceAddresses()) {
										InetAddress broadcast = interfaceAddress.getBroadcast();
										if (broadcast != null) {
											ipAddressSet.broadcastIp = broadcast.getHostAddress();
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			// On failure the partly filled set is returned, with empty strings for anything not
			// found.
			MyLogger.StaticLog("", ex);
		}
		return ipAddressSet;
	}
	
	public boolean isWifiConnected(){
		// Returns false when there is no active network or the active one is not Wi-Fi, such as
		// mobile data.
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetInfo != null &&
			   activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI &&
			   activeNetInfo.isConnected();
	}
	
}
