package com.welderia.supertvcommunicator;

import android.os.Handler;
import android.os.Looper;

/**
 * Parent of every command sent to the TV. sendToTV builds the command line, lets the command
 * dispose of it, then sends it; the answer or the failure comes back on the UI thread.
 */
public abstract class BaseCommand {

	/**
	 * Why a command did not reach the TV or got no answer.
	 */
	public static enum StatusCode {
		NO_TV, DEMO_MODE, NOT_SUPPORTED, CONNECTION_FAILED, TIMEOUT;
	}

	/**
	 * The command line, set by buildCommandBody.
	 */
	String command;

	/**
	 * Always called on the UI thread, through reportFailure.
	 */
	public abstract void onFailure(StatusCode statusCode);

	/**
	 * Called with the TV's answer line; commands without an answer never get it.
	 */
	public void onResponseReady(String response) {
	}

	public void sendToTV() {
		// The line is built first, so refuses sees the finished command and sendCommand has a line
		// to send.
		buildCommandBody();
		// A dropped command has already had its failure reported, so it is not sent.
		if (!disposeMessage()) {
			sendCommand();
		}
	}

	String getCommand() {
		return command;
	}

	abstract void buildCommandBody();

	/**
	 * @return true when the command is dropped; the failure has then been reported.
	 */
	boolean disposeMessage() {
		return VSSuperTVCommunicator.commandSender.refuses(this, VSSuperTVCommunicator.getInstance().getTV());
	}

	void sendCommand() {
		VSSuperTVCommunicator.commandSender.sendCommand(this, getCommand());
	}

	void reportFailure(final StatusCode statusCode) {
		// Posted to the main looper, so the callback runs on the UI thread whichever thread
		// reports the failure.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				onFailure(statusCode);
			}
		});
	}

	void reportResponse(final String response) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				onResponseReady(response);
			}
		});
	}
}
