package com.milatia.core.listener;

/**
 * Told on the UI thread once the Twitter sign-in has stored the user's token.
 */
public interface OnTwitterLoggedInListener {
    void onTwitterLoggedIn();
}
