package com.milatia.core.ui;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.milatia.core.controller.ChannelSourceHandler;
import com.milatia.core.epg.EPGPageDrawer;
import com.milatia.core.fragment.EPGFragment;
import com.milatia.core.scroller.VSEPGScroller;
import com.welderia.vsgracenoteparser.VSChannel;

import java.util.ArrayList;

/**
 * The channels of the guide's channels popup, one row "number  name" each. Tapping a row moves
 * the guide to the page of that channel and closes the popup.
 */
public class ChannelsListAdapter extends BaseAdapter {

	private final EPGPageDrawer epgPageDrawer;
	private final ArrayList<VSChannel> channels;

	public ChannelsListAdapter(EPGPageDrawer epgPageDrawer, ArrayList<VSChannel> channels) {
		this.epgPageDrawer = epgPageDrawer;
		this.channels = channels;
	}

	@Override
	public int getCount() {
		return channels.size();
	}

	@Override
	public VSChannel getItem(int position) {
		return channels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are assumed to be TextViews made here.
		TextView row = convertView != null ? (TextView) convertView : new TextView(parent.getContext());
		final VSChannel channel = channels.get(position);
		int channelNo = channel.getChannelNo();
		// One-digit numbers get a leading zero: 7 shows as "07", 12 as "12".
		row.setText((channelNo < 10 ? "0" + channelNo : "" + channelNo) + "  " + channel.getName());
		row.setTextColor(Color.WHITE);
		row.setPadding(12, 12, 12, 12);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Guide rows follow the order of the shared channel list, not the popup's sort.
				int index = ChannelSourceHandler.channelArray.getChannelList().indexOf(channel);
				// Top of the page holding the channel. With 8 channels per page, index 17 gives
				// page 2, so y = 2 * epgScrollerHeight.
				int y = (index / EPGFragment.CHANNELS_PER_PAGE) * EPGPageDrawer.epgScrollerHeight;
				VSEPGScroller epgScroller = epgPageDrawer.getVSEPGScroller();
				// Keeps the horizontal offset, so the guide stays in the same time window.
				epgScroller.scrollTo(epgScroller.getScrollX(), y);
				// scrollTo doesn't run the snap, so the page is reported here directly.
				epgScroller.epgScrollViewListener.epgPageChanged(epgScroller.getCurrScrollMiddleX(), y);
				epgPageDrawer.getPopUpWindow().dismiss();
			}
		});
		return row;
	}
}
