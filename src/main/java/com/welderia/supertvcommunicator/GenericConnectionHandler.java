package com.welderia.supertvcommunicator;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The command link of one TV: a TCP connection that carries command lines to the TV and brings
 * back answers and the TV's pushed status lines (stubs/PROTOCOL.md). A reader thread hands status
 * lines to the TV's response parser and queues the other lines as answers.
 */
public class GenericConnectionHandler {
	private static final String TAG = "GenericConnectionHandler";
	private static final int CONNECT_TIMEOUT_MS = 3000;
	private static final int ANSWER_TIMEOUT_MS = 5000;
	/** Queued when the link closes, so a command waiting for its answer fails at once. */
	private static final String LINK_CLOSED = new String("closed");

	private final TV tv;
	/** The TCP port of the TV's command link, from the info string. */
	int port;
	private Socket socket;
	private Writer writer;
	private final LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<String>();

	GenericConnectionHandler(TV tv) {
		this.tv = tv;
	}

	/**
	 * Opens the link unless it is open, and marks the TV online.
	 */
	synchronized void connect() throws IOException {
		// An open link is reused; every send calls this, so the first send also opens the link.
		if (socket != null) {
			return;
		}
		final Socket newSocket = new Socket();
		try {
			newSocket.connect(new InetSocketAddress(tv.getIpAddress(), port), CONNECT_TIMEOUT_MS);
		} catch (IOException e) {
			// The half-made socket is closed and the TV marked offline before the error goes on to
			// the caller.
			newSocket.close();
			tv.setOnline(false);
			throw e;
		}
		socket = newSocket;
		writer = new OutputStreamWriter(newSocket.getOutputStream(), "UTF-8");
		// Drops answers left over from an earlier link.
		answers.clear();
		tv.setOnline(true);
		// The reader gets this socket, not the field, so when it ends it closes only its own link.
		new Thread(new Runnable() {
			@Override
			public void run() {
				readLines(newSocket);
			}
		}, "tv-link").start();
	}

	/**
	 * Sends one command line, connecting first if needed.
	 * @return the TV's answer when answered, null otherwise
	 */
	String send(String line, boolean answered) throws IOException {
		synchronized (this) {
			connect();
			// Drops unread answers, so the poll below gets the answer to this line.
			answers.clear();
			try {
				writer.write(line + "\n");
				writer.flush();
			} catch (IOException e) {
				// A failed write closes the link, so the next send opens a new one.
				closed(socket);
				throw e;
			}
		}
		if (!answered) {
			return null;
		}
		// The wait happens outside the lock, so disconnect and the reader's close are not held up
		// for up to 5 s.
		String answer;
		try {
			answer = answers.poll(ANSWER_TIMEOUT_MS, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			throw new InterruptedIOException();
		}
		if (answer == null) {
			throw new SocketTimeoutException("no answer to " + line);
		}
		if (answer == LINK_CLOSED) {
			throw new IOException("TV link closed");
		}
		return answer;
	}

	synchronized void disconnect() {
		closed(socket);
	}

	private void readLines(Socket linkSocket) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(linkSocket.getInputStream(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				if (!tv.getTvResponseParser().parseStatus(line)) {
					answers.offer(line);
				}
			}
		} catch (IOException e) {
			Log.d(TAG, "link ended: " + e.getMessage());
		}
		synchronized (this) {
			closed(linkSocket);
		}
	}

	private void closed(Socket linkSocket) {
		if (linkSocket == null) {
			return;
		}
		try {
			linkSocket.close();
		} catch (IOException e) {
			Log.d(TAG, "close: " + e.getMessage());
		}
		// Only the current link resets the state; an older reader ending leaves a newer link
		// alone.
		if (linkSocket == socket) {
			socket = null;
			tv.setOnline(false);
			answers.offer(LINK_CLOSED);
		}
	}
}
