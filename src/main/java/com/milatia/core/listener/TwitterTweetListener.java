package com.milatia.core.listener;

/**
 * Opens the tweet editor where the social screen does not show it as its own dialog.
 */
public interface TwitterTweetListener {
    void onSendTweetWindowOpened();
}
