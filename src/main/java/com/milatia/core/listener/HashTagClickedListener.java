package com.milatia.core.listener;

/**
 * Told when a hashtag inside a tweet is tapped; the query is the hashtag with its '#'.
 */
public interface HashTagClickedListener {
    void onHashTagClicked(String query);
}
