/*
 * Builds one YouTube client per instance, and the system property milatia.youtube.url can redirect
 * its root URL. search asks for the id and snippet parts of video results only, at most 25 per
 * call. It maps each result to a VideoItem.
 */
package com.milatia.core.utils.youtube;

import android.content.Context;
import android.util.Log;

import com.bush.milatia.R;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Thumbnail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Searches YouTube's videos through the YouTube Data API v3 client, with the API key of the app's
 * resources. Blocking: call it off the UI thread.
 */
public class YoutubeConnector {
    /** One page of results. */
    private static final long MAX_RESULTS = 25;
    private final YouTube youtube;
    private final String key;

    public YoutubeConnector(Context context) {
        key = context.getString(R.string.youtube_api_key);
        // No request initializer is passed, so each request carries only the API key that search
        // sets on its query.
        youtube = new YouTube.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), null)
                .setRootUrl(System.getProperty("milatia.youtube.url", YouTube.DEFAULT_ROOT_URL))
                .setApplicationName(context.getString(R.string.app_name))
                .build();
    }

    /**
     * Videos found for the keywords, best first; null when the search fails.
     */
    public List<VideoItem> search(String keywords) {
        try {
            YouTube.Search.List query = youtube.search().list(Arrays.asList("id", "snippet"));
            query.setKey(key);
            query.setQ(keywords);
            query.setType(Arrays.asList("video"));
            query.setMaxResults(MAX_RESULTS);
            List<VideoItem> items = new ArrayList<VideoItem>();
            for (SearchResult result : query.execute().getItems()) {
                // getDefault can be null, and the item then gets a null thumbnail URL instead of
                // failing.
                Thumbnail thumbnail = result.getSnippet().getThumbnails().getDefault();
                items.add(new VideoItem(result.getId().getVideoId(), result.getSnippet().getTitle(),
                        result.getSnippet().getDescription(), thumbnail == null ? null : thumbnail.getUrl()));
            }
            return items;
        } catch (IOException e) {
            Log.d("YoutubeConnector", "Could not search: " + e.getMessage());
            // A network or API error gives null, which is distinct from a search with no hits,
            // since that gives an empty list.
            return null;
        }
    }
}
