package com.milatia.core.utils.twitter;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.milatia.core.listener.OnTwitterLoggedInListener;

import stubs.signin.SignIn;

/**
 * The Twitter sign-in step. It asks the sign-in service for the user's access token, stores it in
 * the default preferences, where TwitterUtils reads it, tells the listener and closes. When the
 * user cancels the sign-in nothing is stored.
 */
public class PrepareRequestTokenActivity extends Activity {

	/**
	 * Static, so the listener must be set before the activity starts and stays set after it
	 * finishes.
	 */
	private static OnTwitterLoggedInListener onTwitterLoggedInListener;

	public static void setOnTwitterLoggedInListener(OnTwitterLoggedInListener listener) {
		onTwitterLoggedInListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String token = SignIn.twitter();
		// A null token means the sign-in was cancelled: nothing is stored and the listener is not
		// called.
		if (token != null) {
			// commit writes synchronously, so the token is stored before the listener runs and
			// TwitterUtils reads it.
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putString(TwitterUtils.PREF_ACCESS_TOKEN, token).commit();
			if (onTwitterLoggedInListener != null) {
				onTwitterLoggedInListener.onTwitterLoggedIn();
			}
		}
		finish();
	}
}
