/*
 * Holds the fixed strings matched against status messages the TV sends on its own. There are two
 * groups: plain key:value tokens, and XML-like fragments for MB100. Some MB100 entries stop before
 * the attribute value, so they can identify a message only by its start, not by equality.
 */
package com.welderia.supertvcommunicator;

/**
 * Constants for the asynchronous status messages sent by the TV
 */
class TVConstants {

	// Asynchronous status responses
	public static final String TV_ASYNC_STATUS_RESPONSE_KEYBOARD_OPEN_1 = "keyboard_open_status:1";
	/**
	 * The three keyboard statuses differ only in the digit after the colon.
	 */
	public static final String TV_ASYNC_STATUS_RESPONSE_KEYBOARD_OPEN_2 = "keyboard_open_status:2";
	public static final String TV_ASYNC_STATUS_RESPONSE_KEYBOARD_OPEN_0 = "keyboard_open_status:0";
	public static final String TV_ASYNC_STATUS_RESPONSE_OPEN_BROWSER_OPENED = "open_browser_status:1";
	public static final String TV_ASYNC_STATUS_RESPONSE_STATUS_BROWSER_OPEN = "browser://open";
	public static final String TV_ASYNC_STATUS_RESPONSE_OPEN_BROWSER_CLOSED = "open_browser_status:0";
	/**
	 * Unlike its neighbours, this has no colon or value and names the key alone.
	 */
	public static final String TV_ASYNC_STATUS_RESPONSE_TV_STATE = "tv_state";
	public static final String TV_ASYNC_STATUS_RESPONSE_TV_SHUTDOWN = "tv_status:0";
	public static final String TV_ASYNC_STATUS_RESPONSE_PORTAL_OPENED = "tv_portal_status:1";
	public static final String TV_ASYNC_STATUS_RESPONSE_PORTAL_CLOSED = "tv_portal_status:0";
	/**
	 * Timeshift start is signalled by a trailing 0.
	 */
	public static final String TV_ASYNC_STATUS_RESPONSE_TIMESHIFT_STARTED = "timeshift_started_status:0";
	public static final String TV_ASYNC_STATUS_RESPONSE_FOLLOWTV_STOPPED = "followtv_stopped_on_tv";
    public static final String TV_ASYNC_STATUS_RESPONSE_IS_FOLLOW_TV_DEVICE_CONNECTED = "is_follow_tv_device_connected";
    // Asynchronous status responses for MB100
    public static final String MB100_TV_ASYNC_STATUS_CHANNEL_LIST_CHANGED = "<channel_list_changed/>";
    /**
     * Ends at the equals sign, and the state value follows it in the message.
     */
    public static final String MB100_TV_ASYNC_STATUS_TV_STATE_PREFIX = "<tv_state value=";
    public static final String MB100_TV_ASYNC_STATUS_OPEN_BROWSER_OPENED = "<open_browser_status value='1'/>";
    public static final String MB100_TV_ASYNC_STATUS_OPEN_BROWSER_CLOSED = "<open_browser_status value='0'/>";
    /**
     * The record and timer entries are prefixes up to the id attribute.
     */
    public static final String MB100_TV_ASYNC_STATUS_RECORD_UPDATE = "<record id=";
    public static final String MB100_TV_ASYNC_STATUS_REMINDER_UPDATE = "<timer id=";
	
	/**
	 * Private, so it can be read only within this class.
	 */
	private static final String WRITE_LOCATION = "/sdcard/channel_list.txt";
}
