package com.welderia.supertvcommunicator;

/**
 * Receives the results of a TV detection, on the UI thread.
 */
public interface TVDetectionListener {

	/**
	 * Called before any onTVFound of the same detection.
	 */
	void onTvDetectionStarted();

	/**
	 * Called once for every TV that answered.
	 */
	int onTVFound(TV tv);

	/**
	 * noTVFound is true when the detection time runs out with no TV found; stopDetectTvs passes
	 * its own flag.
	 */
	void onTvDetectionStopped(boolean noTVFound);
}
