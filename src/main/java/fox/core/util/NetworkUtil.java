/*
 * Reports whether Wi-Fi is the active connection, a local IPv4 address, and a MAC address.
 * getLocalMac uses checkWifi to choose its first source: either the interface that owns
 * getLocalIP's address, or WifiManager. A null or placeholder result falls back to
 * getLocalMacFromFile, which tries a shell read and then a direct file read. Android services are
 * reached through the context held by Platform's singleton.
 */
package fox.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import fox.core.Platform;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkUtil {
	private static Logger logger = LoggerFactory.getLogger(NetworkUtil.class);
	
	/**
	 * Starts at true, so a device with no connected network reports Wi-Fi; otherwise the last
	 * connected mobile or Wi-Fi entry in the array decides, e.g. connected mobile then connected
	 * Wi-Fi gives true, and the reverse order gives false.
	 */
	public static boolean checkWifi() {
		boolean isWifiConnect = true;
		ConnectivityManager cm = (ConnectivityManager) Platform.getInstance().getContext().getApplicationContext().
				getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo[] networkInfos = cm.getAllNetworkInfo();

		for (int i = 0; i < networkInfos.length; i++) {
			if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED) {
				// MOBILE 移动数据流量
				if (networkInfos[i].getType() == ConnectivityManager.TYPE_MOBILE) {
					isWifiConnect = false;
				}
				// WIFI 无线上网
				if (networkInfos[i].getType() == ConnectivityManager.TYPE_WIFI) {
					 isWifiConnect = true;
				}
			}
		}
		return isWifiConnect;
	}

	public static String getLocalIP() throws IOException {
		String localIP = null, netIP = null;
		Enumeration<NetworkInterface> netInterfaces = NetworkInterface
				.getNetworkInterfaces();
		boolean find = false;
		while (netInterfaces.hasMoreElements() && !find) {
			NetworkInterface ni = netInterfaces.nextElement();
			Enumeration<InetAddress> address = ni.getInetAddresses();
			while (address.hasMoreElements()) {
				InetAddress ip = address.nextElement();
				if (!ip.isSiteLocalAddress()
						&& !ip.isLoopbackAddress()
						&& ip.getHostAddress().indexOf(":") == -1) {
					netIP = ip.getHostAddress();
					find = true;
					break;
				} else if (ip.isSiteLocalAddress()
						&& !ip.isLoopbackAddress()
						&& ip.getHostAddress().indexOf(":") == -1) {
					localIP = ip.getHostAddress();
				}
			}
		}

		if (netIP == null) {
			netIP = localIP;
		}
		return netIP;
	}

	public static String getLocalMac() {
		String macAddress = null;
		boolean isWifi = checkWifi();

		if (isWifi){
			macAddress = getLocalMacForWifi();
		}else{
			macAddress = getLocalMacForMobile();
		}
		
		// Only null or this exact constant trigger the file fallback; the empty string that
		// getLocalMacForWifi returns after an exception is passed through as it is.
		if ( (null == macAddress) || ("02:00:00:00:00:00".equals(macAddress))) {
			
			macAddress = getLocalMacFromFile();
		}
		return macAddress;
	}
	
	private static  String getLocalMacForMobile() {
		String macAddress = null;
		WifiManager wifiMgr = (WifiManager) Platform.getInstance().getContext().getApplicationContext()
		.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = (null == wifiMgr ? null : wifiMgr.getConnectionInfo());
		if (null != info) {
			macAddress = info.getMacAddress();
		}
		return macAddress;
	}
	
	/**
	 * Maps getLocalIP's address text back to its interface and hex-encodes that interface's
	 * hardware address; any failure, including a null IP or interface, is logged and returns the
	 * empty initial value.
	 */
	private static String getLocalMacForWifi() {
		String macAddress = "";
		try {
			String localIP = getLocalIP();
			
			NetworkInterface networkInterface = NetworkInterface
					.getByInetAddress(InetAddress.getByName(localIP));
			byte[] mac = networkInterface.getHardwareAddress();
			if (null == mac) {
				macAddress = null;
			} else {
				macAddress = ByteUtil.byte2Hex(mac);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
		}
		return macAddress;
	}

	public static String getLocalMacFromFile() {
		String macAddress = "";
		Process proc = null;
		LineNumberReader input = null;
		try {
			// Keeps the first non-empty output line, lowercased and trimmed; the finally block
			// closes the reader and destroys the process whether or not reading succeeded.
			proc = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
			input = new LineNumberReader(new InputStreamReader(proc.getInputStream()));

			// take the first non-empty line
			String lineValue = "";
			while (lineValue != null) {
				lineValue = input.readLine();
				if (lineValue != null && lineValue.length() > 0) {
					macAddress = lineValue.toLowerCase().trim();
					break;
				}
			}
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}finally{
			if(input!=null){
				try{
					input.close();
				}catch(Exception inpute){ }
			}
			if(proc!=null){
				proc.destroy();
			}
		}
		
			
		if (macAddress == null 
				|| macAddress.length() == 0) {
			
			// The second source is read only when the first gave nothing; it is cut to 17
			// characters, the length of six colon-separated hex pairs, which drops the trailing
			// newline, and shorter text throws and leaves the empty result.
			try {
				macAddress = loadFileAsString("/sys/class/net/eth0/address")
						.toUpperCase().substring(0, 17);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

		}
		
		return macAddress;

	}
	
	/**
	 * Reads the whole file in 1024-character chunks; the reader is closed even when a read throws,
	 * and the IOException still reaches the caller.
	 */
	private static String loadFileAsString(String fileName) throws java.io.IOException {
		StringBuffer dataBuffer = new StringBuffer(1000);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(fileName));
			char[] buf = new char[1024];
			int numRead = 0;
			while ((numRead = reader.read(buf)) != -1) {
				String readData = String.valueOf(buf, 0, numRead);
				dataBuffer.append(readData);
			}
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
		return dataBuffer.toString();
	}
}
