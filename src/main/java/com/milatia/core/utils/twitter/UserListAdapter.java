/*
 * Adapts a list of TwitterUser entries to list rows and reuses row views. The list is held by
 * reference: setItems swaps it and redraws, and getItems returns that same list. In each row,
 * tapping a hashtag passes its text, '#' included, to the listener given at construction. Avatars
 * load through the shared ImageLoader, which is initialised here if nothing has done so yet.
 */
package com.milatia.core.utils.twitter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bush.milatia.R;
import com.milatia.core.listener.HashTagClickedListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rows of tweets: the author's avatar, name and screen name, and the text, whose hashtags can be
 * tapped to search them.
 */
public class UserListAdapter extends BaseAdapter {

	/**
	 * Matches '#' followed by word characters, so in "#tv!" only "#tv" becomes tappable; a lone
	 * '#' matches nothing.
	 */
	private static final Pattern HASHTAG = Pattern.compile("#\\w+");

	private ArrayList<TwitterUser> items;
	private final Context context;
	private final HashTagClickedListener hashTagClickedListener;

	public UserListAdapter(ArrayList<TwitterUser> items, Context context, HashTagClickedListener hashTagClickedListener) {
		this.items = items;
		this.context = context;
		this.hashTagClickedListener = hashTagClickedListener;
		// ImageLoader is one instance for the whole process, so it is initialised only when no
		// other code has done it; the application context is used so the loader does not keep this
		// adapter's context alive.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
	}

	public ArrayList<TwitterUser> getItems() {
		return items;
	}

	public void setItems(ArrayList<TwitterUser> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public TwitterUser getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are tweet ids, so an id stays with its tweet rather than with its position.
		return items.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			// The row is inflated against the parent but not attached, so the list can attach it
			// itself.
			row = LayoutInflater.from(context).inflate(R.layout.twitter_list_row, parent, false);
		}
		TwitterUser user = items.get(position);
		((TextView) row.findViewById(R.id.twitterRowName)).setText(user.getName());
		// For screen name "tv" with a date this gives "@tv · <date> <time>" in the device's own
		// formats; without a date it gives only "@tv".
		String screenName = "@" + user.getScreenName();
		if (user.getDate() != null) {
			screenName += " · " + DateFormat.getDateFormat(context).format(user.getDate()) + " "
					+ DateFormat.getTimeFormat(context).format(user.getDate());
		}
		((TextView) row.findViewById(R.id.twitterRowScreenName)).setText(screenName);

		SpannableString text = new SpannableString(user.getText());
		Matcher hashtag = HASHTAG.matcher(text);
		// Each match gets its own span over [start, end); query is captured per match, so each
		// span searches only its own tag.
		while (hashtag.find()) {
			final String query = hashtag.group();
			text.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					hashTagClickedListener.onHashTagClicked(query);
				}
			}, hashtag.start(), hashtag.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		TextView textView = (TextView) row.findViewById(R.id.twitterRowText);
		textView.setText(text);
		// Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpans.
		textView.setMovementMethod(LinkMovementMethod.getInstance());

		ImageView avatar = (ImageView) row.findViewById(R.id.twitterRowAvatar);
		ImageLoader.getInstance().displayImage(user.getAvatarUrl(), avatar);
		return row;
	}
}
