package com.milatia.core.epg;

import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.milatia.core.controller.ChannelSourceHandler;
import com.milatia.core.fragment.EPGFragment;
import com.milatia.core.listener.EPGScrollViewListener;
import com.milatia.core.main.CoreMainActivity;
import com.milatia.core.scroller.VSChannelScroller;
import com.milatia.core.scroller.VSEPGScroller;
import com.milatia.core.ui.DateUtil;
import com.milatia.core.ui.EPGPageIdentifierUtil;
import com.welderia.vsgracenoteparser.VSAiring;
import com.welderia.vsgracenoteparser.VSChannel;
import com.welderia.vsgracenoteparser.VSChannelArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Fills the guide page by page. Page x is the x-th window of CoreMainActivity.HOURS_PER_PAGE hours
 * from the window holding EPGFragment.CURRENT_TIME today; page y the y-th group of
 * EPGFragment.CHANNELS_PER_PAGE channels of ChannelSourceHandler.channelArray. The page shown is
 * epgPage; a page shown for the first time gets its airings from the EPG service on a worker
 * thread and is then drawn on the UI thread. Pages load one after another, so they are drawn in
 * the order they were shown and the first page, which holds the time line, comes first.
 */
public class EPGController implements EPGScrollViewListener {

	/**
	 * This is static so other classes can read the page now shown. Only the constructor and
	 * showPage set it.
	 */
	public static EPGPage epgPage;

	private final CoreMainActivity activity;
	private final Calendar firstPageStart = Calendar.getInstance();
	private final HashMap<String, EPGPage> pages = new HashMap<String, EPGPage>();
	/**
	 * A single thread with an unbounded queue loads pages one at a time in the order shown. The
	 * thread ends after 10 s idle because core timeout is allowed.
	 */
	private final ThreadPoolExecutor loader =
			new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	private EPGPageDrawer epgPageDrawer;

	/** Makes the first page, epgPage, for the EPGPageDrawer to be built with. */
	public EPGController(CoreMainActivity activity) {
		this.activity = activity;
		loader.allowCoreThreadTimeOut(true);
		// Minutes and smaller fields are zeroed, so every page window starts on the hour, today.
		firstPageStart.set(Calendar.HOUR_OF_DAY, EPGPageIdentifierUtil.getStartTime(
				EPGFragment.CURRENT_TIME, CoreMainActivity.HOURS_PER_PAGE));
		firstPageStart.set(Calendar.MINUTE, 0);
		firstPageStart.set(Calendar.SECOND, 0);
		firstPageStart.set(Calendar.MILLISECOND, 0);
		// No drawer exists yet, so showing this page waits for setEPGPageDrawer.
		epgPage = newPage(0, 0);
	}

	/** Listens to the drawer's scrollers and loads the page it was built with. */
	public void setEPGPageDrawer(EPGPageDrawer epgPageDrawer) {
		this.epgPageDrawer = epgPageDrawer;
		epgPageDrawer.getVSEPGScroller().epgScrollViewListener = this;
		epgPageDrawer.getChannelScroller().setEPGScrollViewPageListener(this);
		showPage(epgPage);
	}

	@Override
	public void epgPageChanged(int x, int y) {
		// The scroll offset in pixels is divided by the page size. With a width of 1200, x 2500 is
		// page 2.
		int pageX = x / EPGPageDrawer.epgScrollerWidth;
		int pageY = y / EPGPageDrawer.epgScrollerHeight;
		// The key uses the same "x,y" form as showPage.
		EPGPage page = pages.get(pageX + "," + pageY);
		showPage(page != null ? page : newPage(pageX, pageY));
	}

	/** The grid follows the channel list when that is scrolled. */
	@Override
	public void onChannelScrollerChanged(VSChannelScroller channelScroller, int l, int t, int oldl, int oldt) {
		VSEPGScroller epgScroller = epgPageDrawer.getVSEPGScroller();
		// Only the vertical offset follows; the grid keeps its horizontal scroll.
		epgScroller.scrollTo(epgScroller.getScrollX(), t);
	}

	private EPGPage newPage(int pageX, int pageY) {
		Calendar pageStart = (Calendar) firstPageStart.clone();
		// Calendar carries hours past midnight into the next day. With 3 hours per page, page 2
		// starts 6 hours after the first page.
		pageStart.add(Calendar.HOUR_OF_DAY, pageX * CoreMainActivity.HOURS_PER_PAGE);
		return new EPGPage(pageX, pageY, new EPGPageIdentifier(pageStart.getTime()));
	}

	private void showPage(final EPGPage page) {
		epgPage = page;
		epgPageDrawer.setCurrentPageX(page.getPageNumberX());
		epgPageDrawer.setCurrentPageY(page.getPageNumberY());
		final String key = page.getPageNumberX() + "," + page.getPageNumberY();
		// A page already in the map is only made current, so each key loads once.
		if (pages.put(key, page) != null) {
			return;
		}
		// The progress bar goes near the centre of the page's area in the grid.
		final ProgressBar progressBar = epgPageDrawer.createProgressBarAtCoord(
				page.getPageNumberX() * EPGPageDrawer.epgScrollerWidth + EPGPageDrawer.epgScrollerWidth / 2 - 20,
				page.getPageNumberY() * EPGPageDrawer.epgScrollerHeight + EPGPageDrawer.epgScrollerHeight / 2 - 20);
		loader.execute(new Runnable() {
			@Override
			public void run() {
				// The airings are filled on the loader thread, before drawing is posted to the UI
				// thread.
				loadAirings(page);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((ViewGroup) progressBar.getParent()).removeView(progressBar);
						// Because loads are serial, the page to the left, if ever shown, has
						// already been handled. An unshown left page counts as not drawn.
						EPGPage previousPage = pages.get((page.getPageNumberX() - 1) + "," + page.getPageNumberY());
						epgPageDrawer.calculateProgramViews(page, page.getPageNumberX(), page.getPageNumberY(),
								previousPage != null && previousPage.isDrawn());
					}
				});
			}
		});
	}

	/** One list per channel row of the page: its airings overlapping the page's window. */
	private void loadAirings(EPGPage page) {
		// The copy is filled with airings, not the shared lineup.
		VSChannelArray channelArray = new VSChannelArray(ChannelSourceHandler.channelArray);
		List<VSChannel> channels = channelArray.getChannelList();
		int first = page.getPageNumberY() * EPGFragment.CHANNELS_PER_PAGE;
		// The last page may hold fewer channels. A page below the lineup's end gets no rows.
		int last = Math.min(first + EPGFragment.CHANNELS_PER_PAGE, channels.size());
		Date start = DateUtil.generateEPGPageIdentifierDate(page.getEPGPageIdentifier(), true);
		Date end = DateUtil.generateEPGPageIdentifierDate(page.getEPGPageIdentifier(), false);
		ArrayList<String> gnids = new ArrayList<String>();
		for (int i = first; i < last; i++) {
			String gnid = channels.get(i).getGnID();
			// Channels with no EPG id are not queried but still get an empty row.
			if (gnid != null && !"".equals(gnid)) {
				gnids.add(gnid);
			}
		}
		// The copy's channels start without airings, so a row the service gives nothing for, or
		// a failed query, stays empty and shows the no-info view.
		channelArray.parseWithGNIDs(activity, gnids, start, end);
		for (int i = first; i < last; i++) {
			// Rows are added in channel order, so the page's row r belongs to channel first + r.
			page.getAiringList().add(new ArrayList<VSAiring>(channelArray.getAllAiringsBetweenIndexes(i, i + 1)));
		}
	}
}
