package com.welderia.supertvcommunicator;

import android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends command lines over the current TV's link, one at a time and in order, off the UI thread.
 */
public class GenericCommandSender {
	private static final String TAG = "GenericCommandSender";

	/**
	 * One thread runs every task in the order it was queued, so a connect queued by setTV runs
	 * before the sends queued after it.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Reports the failure and returns true when there is no real TV to send to.
	 */
	boolean refuses(BaseCommand command, TV tv) {
		if (tv == null) {
			command.reportFailure(BaseCommand.StatusCode.NO_TV);
			return true;
		}
		if (tv.isInDemoMode()) {
			command.reportFailure(BaseCommand.StatusCode.DEMO_MODE);
			return true;
		}
		return false;
	}

	/**
	 * Sends a command the TV does not answer.
	 */
	void sendRemoteCommand(UnresponsiveCommand command, String line) {
		send(command, line, false);
	}

	/**
	 * Sends a command and hands the TV's answer to its onResponseReady.
	 */
	void sendCommand(BaseCommand command, String line) {
		send(command, line, true);
	}

	/**
	 * The TV is read and checked on the caller's thread; a refused command is reported at once and
	 * never queued.
	 */
	private void send(final BaseCommand command, final String line, final boolean answered) {
		final TV tv = VSSuperTVCommunicator.getInstance().getTV();
		if (refuses(command, tv)) {
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// The answer is null when answered is false.
					String answer = tv.getConnectionHandler().send(line, answered);
					if (answered) {
						command.reportResponse(answer);
					}
				} catch (SocketTimeoutException e) {
					command.reportFailure(BaseCommand.StatusCode.TIMEOUT);
				} catch (IOException e) {
					Log.d(TAG, "send failed: " + e.getMessage());
					command.reportFailure(BaseCommand.StatusCode.CONNECTION_FAILED);
				}
			}
		});
	}

	/**
	 * Opens the TV's link in the background, before any command sent after this call.
	 */
	void connect(final TV tv) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					tv.getConnectionHandler().connect();
				} catch (IOException e) {
					Log.d(TAG, "connect failed: " + e.getMessage());
				}
			}
		});
	}

	/**
	 * Sends a command and waits for the TV's answer (call off the UI thread).
	 */
	String request(final TV tv, final String line) throws IOException {
		// Skips refuses, so the caller must pass a TV with a connection handler. Waits on the same
		// single thread, so it must not be called from a task of this executor, or it waits
		// forever.
		try {
			return executor.submit(new Callable<String>() {
				@Override
				public String call() throws IOException {
					return tv.getConnectionHandler().send(line, true);
				}
			}).get();
		} catch (InterruptedException e) {
			throw new InterruptedIOException();
		} catch (ExecutionException e) {
			// An IOException from the link is rethrown as it is; any other failure is wrapped in
			// one.
			throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
		}
	}
}
