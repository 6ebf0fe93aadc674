/*
 * Sorts each line the link's reader thread receives into a pushed status or an answer. Known
 * status lines change the TV's browser, portal, TV, keyboard or online state, and a few are
 * swallowed with no effect. Any other line returns false, so the link handler queues it as the
 * answer of the waiting command.
 */
package com.welderia.supertvcommunicator;

/**
 * Reads the status lines the TV pushes (TVConstants) into the TV's state.
 */
public class GenericTVResponseParser {
	/**
	 * These status lines are matched by prefix and change nothing. They still count as status, so
	 * they never reach a waiting command as its answer.
	 */
	private static final String[] IGNORED_STATUSES = {
			TVConstants.TV_ASYNC_STATUS_RESPONSE_TIMESHIFT_STARTED,
			TVConstants.TV_ASYNC_STATUS_RESPONSE_FOLLOWTV_STOPPED,
			TVConstants.TV_ASYNC_STATUS_RESPONSE_IS_FOLLOW_TV_DEVICE_CONNECTED,
			TVConstants.MB100_TV_ASYNC_STATUS_CHANNEL_LIST_CHANGED,
			TVConstants.MB100_TV_ASYNC_STATUS_RECORD_UPDATE,
			TVConstants.MB100_TV_ASYNC_STATUS_REMINDER_UPDATE };

	private final TV tv;

	GenericTVResponseParser(TV tv) {
		this.tv = tv;
	}

	/**
	 * @return true when the line is a status line (it is then applied), false for an answer
	 */
	boolean parseStatus(String line) {
		if (line.equals(TVConstants.TV_ASYNC_STATUS_RESPONSE_OPEN_BROWSER_OPENED)
				|| line.equals(TVConstants.MB100_TV_ASYNC_STATUS_OPEN_BROWSER_OPENED)
				|| line.startsWith(TVConstants.TV_ASYNC_STATUS_RESPONSE_STATUS_BROWSER_OPEN)) {
			tv.setOpenBrowserState(TV.OpenBrowserState.OPEN);
		} else if (line.equals(TVConstants.TV_ASYNC_STATUS_RESPONSE_OPEN_BROWSER_CLOSED)
				|| line.equals(TVConstants.MB100_TV_ASYNC_STATUS_OPEN_BROWSER_CLOSED)) {
			tv.setOpenBrowserState(TV.OpenBrowserState.CLOSED);
		} else if (line.equals(TVConstants.TV_ASYNC_STATUS_RESPONSE_PORTAL_OPENED)) {
			tv.setTvState(TV.TVState.PORTAL);
		} else if (line.equals(TVConstants.TV_ASYNC_STATUS_RESPONSE_PORTAL_CLOSED)) {
			// A portal close leaves a state set by another status alone; only a TV still in portal
			// mode goes back to DEFAULT.
			if (tv.isInPortalMode()) {
				tv.setTvState(TV.TVState.DEFAULT);
			}
		} else if (line.startsWith(TVConstants.TV_ASYNC_STATUS_RESPONSE_TV_STATE)
				|| line.startsWith(TVConstants.MB100_TV_ASYNC_STATUS_TV_STATE_PREFIX)) {
			// Keeps the first run of capitals and underscores that follows a ':' or '=' and an
			// optional quote, so "...state='PORTAL'/>" gives "PORTAL". A line the pattern doesn't
			// match stays whole and then fails valueOf below.
			String value = line.replaceAll(".*?[:=]'?([A-Z_]+).*", "$1");
			try {
				tv.setTvState(TV.TVState.valueOf(value));
			} catch (IllegalArgumentException e) {
				// a state this app does not know leaves the state as it is
			}
		} else if (line.equals(TVConstants.TV_ASYNC_STATUS_RESPONSE_KEYBOARD_OPEN_1)) {
			tv.setKeyboardStatus(TV.KeyboardState.OPEN_WIDGET);
		} else if (line.equals(TVConstants.TV_ASYNC_STATUS_RESPONSE_KEYBOARD_OPEN_2)) {
			tv.setKeyboardStatus(TV.KeyboardState.OPEN_HTML);
		} else if (line.equals(TVConstants.TV_ASYNC_STATUS_RESPONSE_KEYBOARD_OPEN_0)) {
			tv.setKeyboardStatus(TV.KeyboardState.CLOSED);
		} else if (line.equals(TVConstants.TV_ASYNC_STATUS_RESPONSE_TV_SHUTDOWN)) {
			// This only marks the TV offline. The socket is closed when the reader reaches the end
			// of the stream.
			tv.setOnline(false);
		} else {
			for (String ignored : IGNORED_STATUSES) {
				if (line.startsWith(ignored)) {
					return true;
				}
			}
			// Returning false sends the line to the answer queue of the link handler.
			return false;
		}
		return true;
	}
}
