package com.welderia.supertvcommunicator;

/**
 * A channel as the TV lists it: its number on the TV and its name.
 */
public class VSChannelFromTV {
	/**
	 * Both fields are final; a channel never changes after it is built.
	 */
	private final int channelNo;
	private final String name;

	public VSChannelFromTV(int channelNo, String name) {
		this.channelNo = channelNo;
		this.name = name;
	}

	public int getChannelNo() {
		return channelNo;
	}

	public String getName() {
		return name;
	}
}
