/*
 * Gives the address a local server binds to: the system property milatia.local.address when it is
 * set, otherwise the Wi-Fi connection's IPv4 address.
 */
package com.welderia.http;

import java.net.InetAddress;
import java.net.UnknownHostException;

import android.net.wifi.WifiManager;

/** The phone's address on the Wi-Fi network, which the TV fetches the served media from. */
public class AndroidLocalInetAddressResolver {

	private final WifiManager wifiManager;

	public AndroidLocalInetAddressResolver(WifiManager wifiManager) {
		this.wifiManager = wifiManager;
	}

	public InetAddress getLocalInetAddress() {
		try {
			String address = System.getProperty("milatia.local.address");
			if (address != null)
				return InetAddress.getByName(address);
			int ip = wifiManager.getConnectionInfo().getIpAddress();
			return InetAddress.getByAddress(new byte[] { (byte) ip, (byte) (ip >> 8), (byte) (ip >> 16),
					(byte) (ip >> 24) });
		} catch (UnknownHostException e) {
			throw new IllegalStateException(e);
		}
	}
}
