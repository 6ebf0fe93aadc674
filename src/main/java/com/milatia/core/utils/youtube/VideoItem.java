/*
 * Immutable holder for one search hit: the video id, title, description and default thumbnail URL.
 * YoutubeConnector leaves the URL null when a result has no default thumbnail.
 */
package com.milatia.core.utils.youtube;

/**
 * One video of a YouTube search result, as the videos grid shows it.
 */
public class VideoItem {
    private final String id;
    private final String title;
    private final String description;
    private final String thumbnailURL;

    public VideoItem(String id, String title, String description, String thumbnailURL) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.thumbnailURL = thumbnailURL;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getThumbnailURL() {
        return thumbnailURL;
    }
}
