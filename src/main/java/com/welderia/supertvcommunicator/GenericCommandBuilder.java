/*
 * Joins a command name and its fields into one tab-separated line, the form the command classes
 * and the channel list request hand to the sender.
 */
package com.welderia.supertvcommunicator;

/**
 * Builds the command lines of stubs/PROTOCOL.md: the command name and its fields separated by tabs.
 */
public class GenericCommandBuilder {
	static final String KEY = "KEY";
	static final String SET_CHANNEL = "SET_CHANNEL";
	static final String TOUCH = "TOUCH";
	static final String TOUCH_OK = "TOUCH_OK";
	static final String SET_BROWSER_URL = "SET_BROWSER_URL";
	static final String CHANGE_CHANNEL_INFO = "CHANGE_CHANNEL_INFO";
	static final String GET_CHANNEL_LIST = "GET_CHANNEL_LIST";

	String buildRemoteCommandBody(String buttonName) {
		return build(KEY, buttonName);
	}

	String build(String commandName, Object... fields) {
		StringBuilder line = new StringBuilder(commandName);
		for (Object field : fields) {
			// Each field goes through String.valueOf, so null becomes "null". Tabs and line breaks
			// become spaces, so a field can neither split into two fields nor end the line early:
			// "a\tb" is sent as "a b".
			line.append('\t').append(String.valueOf(field).replaceAll("[\t\r\n]", " "));
		}
		return line.toString();
	}
}
