package com.milatia.core.ui;

import android.view.ViewConfiguration;

/**
 * How long a press lasts before it counts as a long click (DraggableGridView starts a drag then),
 * shared by the whole app.
 */
public class LongClickRepeatPeriod {
	private static LongClickRepeatPeriod instance;

	public static synchronized LongClickRepeatPeriod getInstance() {
		if (instance == null) {
			instance = new LongClickRepeatPeriod();
		}
		return instance;
	}

	public long getPeriod() {
		// Read from the system on each call, not kept.
		return ViewConfiguration.getLongPressTimeout();
	}
}
