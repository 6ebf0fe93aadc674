package com.milatia.core.utils.twitter;

import java.util.Date;

/**
 * One tweet with its author, as a row of the social screen shows it.
 */
public class TwitterUser {

	private final long id;
	private final String name;
	private final String screenName;
	private final String text;
	private final String avatarUrl;
	private final Date date;

	/**
	 * date may be null; UserListAdapter then shows the screen name alone.
	 */
	public TwitterUser(long id, String name, String screenName, String text, String avatarUrl, Date date) {
		this.id = id;
		this.name = name;
		this.screenName = screenName;
		this.text = text;
		this.avatarUrl = avatarUrl;
		this.date = date;
	}

	/** The tweet's id, used as the paging cursor. */
	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getScreenName() {
		return screenName;
	}

	public String getText() {
		return text;
	}

	/**
	 * The author's https profile image URL, as toUsers fills it.
	 */
	public String getAvatarUrl() {
		return avatarUrl;
	}

	public Date getDate() {
		return date;
	}
}
