package com.welderia.parser;

/**
 * One video found by the portal search: shown with its title and thumbnail, and its URL is sent to
 * the TV's browser when tapped.
 */
public class VSPortalVideoObject {
	private final String title;
	private final String thumbnailUrl;
	private final String videoUrl;

	/**
	 * Attributes missing from the search answer arrive as empty strings, not null.
	 */
	public VSPortalVideoObject(String title, String thumbnailUrl, String videoUrl) {
		this.title = title;
		this.thumbnailUrl = thumbnailUrl;
		this.videoUrl = videoUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public String getVideoUrl() {
		return videoUrl;
	}
}
