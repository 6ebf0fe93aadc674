package com.welderia.supertvcommunicator;

import android.content.Context;

/**
 * The TV of the demo mode: always offline, it has no link, so every command fails with
 * StatusCode.DEMO_MODE and nothing is sent.
 */
public class DemoTV extends TV {

	public DemoTV() {
		setName("Demo TV");
	}

	@Override
	public String getVersion() {
		return version;
	}

	/**
	 * The demo TV is never kept for the auto connection.
	 */
	@Override
	public void saveTV(Context context) {
	}

	/**
	 * Always true, unlike SmartTV, which compares the software version code.
	 */
	@Override
	public boolean isMilaTiaCompatible() {
		return true;
	}

	@Override
	public boolean supportsMultipleConnections() {
		// With no link there is no connection to share.
		return false;
	}
}
