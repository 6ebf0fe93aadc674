package com.milatia.core.listener;

import com.milatia.core.scroller.VSChannelScroller;

/**
 * Told when the guide settles on a page, and when the channel list scrolls.
 */
public interface EPGScrollViewListener {

	/** x and y are content coordinates inside the page that is now shown. */
	void epgPageChanged(int x, int y);

	void onChannelScrollerChanged(VSChannelScroller channelScroller, int l, int t, int oldl, int oldt);
}
