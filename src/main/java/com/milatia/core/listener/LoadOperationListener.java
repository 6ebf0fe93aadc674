package com.milatia.core.listener;

/**
 * Told when a channel logo load ends.
 */
public interface LoadOperationListener {
	void logoLoadCompleted(Boolean loaded, String channelId);
}
