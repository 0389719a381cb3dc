/*
 * Static helpers that query device networking: the active connection, and the Wi-Fi gateway, IP
 * and SSID through WifiManager. A further helper returns the first non-loopback IPv4 address
 * across all network interfaces. The Wi-Fi IP and SSID getters switch Wi-Fi on first if it is off,
 * then read the current connection info.
 */
package com.talvefen.app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class WifiAdmin {
	public static NetworkInfo getActiveNetwork(Context context) {
		if (context == null)
			return null;
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager != null) {
			return connManager.getActiveNetworkInfo(); // 获取活动网络连接信息
		}
		return null;
	}

	// 得到网关信息
	public static String getWifiGateWay(Context context) {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo di = wifi.getDhcpInfo();
		// DhcpInfo stores the address with its first octet in the lowest byte, which long2ip
		// reverses when printing.
		return long2ip(di.gateway);
	}

	// 输入long 转字符串
	private static String long2ip(long ip) {
		int[] b = new int[4];
		b[0] = (int) ((ip >> 24) & 0xff);
		b[1] = (int) ((ip >> 16) & 0xff);
		b[2] = (int) ((ip >> 8) & 0xff);
		b[3] = (int) (ip & 0xff);
		return Integer.toString(b[3]) + "." + Integer.toString(b[2]) + "." + Integer.toString(b[1]) + "."
				+ Integer.toString(b[0]);
	}

	// 输入int转字符串
	private static String intToIp(int i) {
		// Same byte order as long2ip: the lowest byte is printed first.
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
	}

	// 获取wifi ip
	public static String getWifiIpAddress(Context context) {
		WifiManager wifi_service = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (!wifi_service.isWifiEnabled()) {
			// This changes device state as a side effect before reading the connection info.
			wifi_service.setWifiEnabled(true);
		}
		WifiInfo wifiinfo = wifi_service.getConnectionInfo();
		return intToIp(wifiinfo.getIpAddress());
	}

	// 获取wifi ssid
	public static String getWifiSSID(Context context) {
		WifiManager wifi_service = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (!wifi_service.isWifiEnabled()) {
			wifi_service.setWifiEnabled(true);
		}
		WifiInfo wifiinfo = wifi_service.getConnectionInfo();
		return wifiinfo.getSSID();
	}

	/**
	 * 获取网络信息 IPV4
	 */
	public static String getInetIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface enIntf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = enIntf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// The first non-loopback IPv4 address in enumeration order is returned; null
					// when none exists or enumeration throws.
					if (!inetAddress.isLoopbackAddress()) {
						if (inetAddress instanceof Inet4Address) {
							return inetAddress.getHostAddress();
						}
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
