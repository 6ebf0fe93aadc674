package com.milatia.core.utils.twitter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import twitter4j.Paging;
import twitter4j.Query;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.OAuth2Authorization;
import twitter4j.auth.OAuth2Token;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Twitter's REST API through twitter4j, as the signed-in user. The user's access token, which
 * PrepareRequestTokenActivity stores in the default preferences, is sent as a bearer token. Every
 * call blocks: run them off the UI thread. A failed call gives an empty list.
 */
public class TwitterUtils {

	/** The preference key of the signed-in user's access token. */
	static final String PREF_ACCESS_TOKEN = "twitter_access_token";

	private static final String TAG = "TwitterUtils";

	private TwitterUtils() {
	}

	/** A client for the user whose token prefs holds, or null when no user has signed in. */
	private static Twitter getTwitter(SharedPreferences prefs) {
		String token = prefs.getString(PREF_ACCESS_TOKEN, null);
		// No token stored means no user has signed in; every public call then returns false or an
		// empty list.
		if (token == null) {
			return null;
		}
		String restUrl = System.getProperty("milatia.twitter.url", "https://api.twitter.com/1.1/");
		Configuration conf = new ConfigurationBuilder()
				.setRestBaseURL(restUrl.endsWith("/") ? restUrl : restUrl + "/")
				.build();
		OAuth2Authorization authorization = new OAuth2Authorization(conf);
		authorization.setOAuth2Token(new OAuth2Token("bearer", token));
		// A new client on every call, so a token stored after sign-in is used on the next call.
		return new TwitterFactory(conf).getInstance(authorization);
	}

	/** True when a token is stored and Twitter accepts it. */
	public static boolean isAuthenticated(SharedPreferences prefs) {
		Twitter twitter = getTwitter(prefs);
		if (twitter == null) {
			return false;
		}
		try {
			// twitter4j reports network errors as TwitterException too, so an unreachable server
			// also gives false.
			twitter.verifyCredentials();
			return true;
		} catch (TwitterException e) {
			Log.w(TAG, "stored token refused: " + e.getMessage());
			return false;
		}
	}

	/** Tweets matching query, newest first, with ids up to maxId (0 = the newest page). */
	public static ArrayList<TwitterUser> searchOnTwitter(Context context, SharedPreferences prefs, String query, long maxId, int count) {
		Twitter twitter = getTwitter(prefs);
		if (twitter == null) {
			return new ArrayList<TwitterUser>();
		}
		Query search = new Query(query);
		search.setCount(count);
		// A maxId of 0 or less sets no upper bound and gives the newest page. max_id is inclusive,
		// so the next page starts with the last tweet again unless the caller passes its id minus
		// 1.
		if (maxId > 0) {
			search.setMaxId(maxId);
		}
		try {
			return toUsers(twitter.search(search).getTweets());
		} catch (TwitterException e) {
			Log.w(TAG, "search failed: " + e.getMessage());
			return new ArrayList<TwitterUser>();
		}
	}

	/** The signed-in user's own tweets, newest first, with ids up to maxId (0 = the newest page). */
	public static ArrayList<TwitterUser> getUserTimeline(Context context, SharedPreferences prefs, long maxId, int count) {
		Twitter twitter = getTwitter(prefs);
		if (twitter == null) {
			return new ArrayList<TwitterUser>();
		}
		try {
			return toUsers(twitter.getUserTimeline(paging(maxId, count)));
		} catch (TwitterException e) {
			Log.w(TAG, "user timeline failed: " + e.getMessage());
			return new ArrayList<TwitterUser>();
		}
	}

	/** The tweets of the user and of those the user follows, newest first, ids up to maxId. */
	public static ArrayList<TwitterUser> getHomeTimeLine(Context context, SharedPreferences prefs, long maxId, int count) {
		Twitter twitter = getTwitter(prefs);
		if (twitter == null) {
			return new ArrayList<TwitterUser>();
		}
		try {
			return toUsers(twitter.getHomeTimeline(paging(maxId, count)));
		} catch (TwitterException e) {
			Log.w(TAG, "home timeline failed: " + e.getMessage());
			return new ArrayList<TwitterUser>();
		}
	}

	/** Posts text as a tweet of the signed-in user; false when it was not posted. */
	public static boolean sendTweet(SharedPreferences prefs, String text) {
		Twitter twitter = getTwitter(prefs);
		if (twitter == null) {
			return false;
		}
		try {
			// Any refusal by Twitter, or a network failure, gives false.
			twitter.updateStatus(text);
			return true;
		} catch (TwitterException e) {
			Log.w(TAG, "tweet failed: " + e.getMessage());
			return false;
		}
	}

	private static Paging paging(long maxId, int count) {
		Paging paging = new Paging();
		paging.setCount(count);
		// Same maxId rule as searchOnTwitter: 0 or less gives the newest page.
		if (maxId > 0) {
			paging.setMaxId(maxId);
		}
		return paging;
	}

	private static ArrayList<TwitterUser> toUsers(List<Status> statuses) {
		ArrayList<TwitterUser> users = new ArrayList<TwitterUser>();
		for (Status status : statuses) {
			// Name, screen name and avatar come from the tweet's author, not from the signed-in
			// user.
			users.add(new TwitterUser(status.getId(), status.getUser().getName(), status.getUser().getScreenName(),
					status.getText(), status.getUser().getProfileImageURLHttps(), status.getCreatedAt()));
		}
		return users;
	}
}
