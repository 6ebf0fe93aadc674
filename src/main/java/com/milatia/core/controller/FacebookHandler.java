package com.milatia.core.controller;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.milatia.core.main.CoreMainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import stubs.signin.SignIn;

/**
 * Facebook for the social screen: signs the user in and looks up, through the Graph API, the page of
 * the programme now on (CoreMainActivity.currentAiring). The user's access token is kept in the
 * default preferences. Every listener call arrives on the UI thread.
 */
public class FacebookHandler {

	/** The preference key of the signed-in user's access token. */
	private static final String PREF_ACCESS_TOKEN = "facebook_access_token";

	public interface FacebookListener {
		void onFacebookLoggedIn();

		void onSessionValid();

		/** Whether a page was found for the programme. */
		void onFacebookPageObtained(boolean has_account);

		/** The found page's address, ready to be shown. */
		void onPageCanBeLoaded(String url);
	}

	private final Activity activity;
	private final FacebookListener listener;
	private final SharedPreferences prefs;
	private String pageLikeLink;

	public FacebookHandler(Activity activity, FacebookListener listener) {
		this.activity = activity;
		this.listener = listener;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(activity);
	}

	/** Runs the sign-in step; once the sign-in service hands back a token the listener is told. */
	public void openFacebook() {
		// A null token means no sign-in. Nothing is stored and the listener is not called.
		String token = SignIn.facebook();
		if (token != null) {
			// commit writes synchronously, so searchInFacebook finds the token once the listener
			// has run.
			this.prefs.edit().putString(PREF_ACCESS_TOKEN, token).commit();
			this.listener.onFacebookLoggedIn();
		}
	}

	/** Looks up the current programme's page when the user is signed in; does nothing otherwise. */
	public void searchInFacebook() {
		final String token = this.prefs.getString(PREF_ACCESS_TOKEN, null);
		if (token == null) {
			return;
		}
		// The listener hears this before the search. The outcome follows later through
		// onFacebookPageObtained.
		this.listener.onSessionValid();
		// The title is read on the calling thread before the worker starts, so currentAiring must
		// be set by then.
		final String title = CoreMainActivity.currentAiring.getProgram().getTitle();
		new Thread() {
			public void run() {
				final String link = findPage(title, token);
				FacebookHandler.this.activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// This is set on the UI thread every time, and becomes null when no page
						// was found.
						FacebookHandler.this.pageLikeLink = link;
						FacebookHandler.this.listener.onFacebookPageObtained(link != null);
						if (link != null) {
							FacebookHandler.this.listener.onPageCanBeLoaded(link);
						}
					}
				});
			}
		}.start();
	}

	/** The link of the first page the Graph API's page search finds for title, or null. */
	private static String findPage(String title, String token) {
		// A system property can replace the Graph API base address; the default is the public
		// Graph API host.
		String graphUrl = System.getProperty("milatia.facebook.url", "https://graph.facebook.com");
		HttpURLConnection connection = null;
		try {
			// Title and token are URL-encoded, so spaces or '&' in a title do not break the query.
			connection = (HttpURLConnection) new URL(graphUrl + "/search?type=page&fields=id,name,link&q="
					+ URLEncoder.encode(title, "UTF-8") + "&access_token=" + URLEncoder.encode(token, "UTF-8")).openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w("FacebookHandler", "page search answered " + connection.getResponseCode());
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read returns -1 at the end of the stream. The loop also stops on a zero-length read.
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			// A missing "data" array or a malformed body throws, which is caught below and gives
			// null.
			JSONArray pages = new JSONObject(body.toString("UTF-8")).getJSONArray("data");
			return pages.length() == 0 ? null : pages.getJSONObject(0).getString("link");
		} catch (Exception e) {
			Log.w("FacebookHandler", "page search failed: " + e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	public String getPageLikeLink() {
		return this.pageLikeLink;
	}

	public void setPageLikeLink(String pageLikeLink) {
		this.pageLikeLink = pageLikeLink;
	}
}
