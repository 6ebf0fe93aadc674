package com.welderia.http;

import java.io.IOException;
import java.net.ServerSocket;

public class Util {

	/** The port handed out to the callers, on which MediaServerServiceImpl serves. */
	static int mediaServerPort;

	/**
	 * A port that is free now; once handed out it stays the media server's port, so every caller
	 * builds its URLs on the port the server listens on.
	 */
	public static synchronized int getFreePortNumber() {
		// Only the first successful call picks a port; when it fails the port stays 0 and the next
		// call tries again.
		if (mediaServerPort == 0) {
			// Port 0 lets the system choose; the socket is closed before the server binds the
			// port.
			try (ServerSocket socket = new ServerSocket(0)) {
				mediaServerPort = socket.getLocalPort();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return mediaServerPort;
	}
}
