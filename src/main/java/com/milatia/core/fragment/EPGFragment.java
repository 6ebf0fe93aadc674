package com.milatia.core.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.milatia.core.controller.ChannelSourceHandler;
import com.milatia.core.epg.EPGController;
import com.milatia.core.epg.EPGPageDrawer;
import com.milatia.core.main.CoreMainActivity;
import com.milatia.core.ui.EPGPageIdentifierUtil;

/**
 * The TV guide: a grid of the channels of ChannelSourceHandler.channelArray over three days,
 * opened at the current hour and the page of the current channel.
 */
public class EPGFragment extends BaseFragment {

	/** 1-based row of the current channel in ChannelSourceHandler.channelArray. */
	public static int CURRENT_CHANNEL = 1;
	public static int CHANNELS_PER_PAGE = 6;
	/** Hour of the day the guide opens at. */
	public static int CURRENT_TIME;
	/** Height of the guide in pixels; when 0, the height of the view holding the fragment. */
	public static int epgFragmentHeight;
	private static final int DAY_COUNT = 3;

	public static void setCURRENT_CHANNEL(int currentChannel) {
		CURRENT_CHANNEL = currentChannel;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		currFragment = this;
		currMainTabFragment = this;
		if (epgFragmentHeight == 0) {
			epgFragmentHeight = container != null && container.getHeight() > 0
					? container.getHeight() : CoreMainActivity.REAL_SCREEN_HEIGHT;
		}
		CURRENT_TIME = EPGPageIdentifierUtil.getCurrentTimeHour();
		int channelCount = ChannelSourceHandler.channelArray.getChannelList().size();
		EPGController epgController = new EPGController(activity);
		EPGPageDrawer epgPageDrawer = new EPGPageDrawer(activity, EPGController.epgPage, CURRENT_TIME,
				CURRENT_CHANNEL, channelCount, DAY_COUNT);
		epgPageDrawer.getChannelScroller().CURRENT_CHANNEL = CURRENT_CHANNEL;
		epgPageDrawer.getChannelScroller().loadChannelNames(0, channelCount);
		epgController.setEPGPageDrawer(epgPageDrawer);
		FrameLayout root = new FrameLayout(activity);
		root.addView(epgPageDrawer.getContainer());
		return root;
	}
}
