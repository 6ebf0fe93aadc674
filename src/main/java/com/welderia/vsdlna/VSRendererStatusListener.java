package com.welderia.vsdlna;

/** Hears the renderer status: "waiting", "stopped", "playing", "paused" or "buffering". */
public interface VSRendererStatusListener {

	/**
	 * The statuses are plain strings, so compare them with equals, not ==.
	 */
	void statusChanged(String status);
}
