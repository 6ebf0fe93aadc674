/*
 * Drives the program guide inside a Robolectric-built main screen whose service URLs point at a
 * stub web server, then checks the guide's pages, jump buttons, channel popup, programme and
 * channel taps, grid dragging and page time windows. setUp starts the server and sets one system
 * property per service before any test builds the activity, and tearDown clears the TV, stops the
 * servers and removes the properties. Most tests start with openGuide, which polls the static
 * EPGController.epgPage until a page appears and reports itself drawn. Later steps read that same
 * static page after each action, and every wait fails once a wall-clock deadline passes.
 */
package com.milatia.core.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bush.milatia.R;
import com.milatia.core.controller.ChannelSourceHandler;
import com.milatia.core.fragment.EPGFragment;
import com.milatia.core.main.CoreMainActivity;
import com.milatia.core.scroller.VSChannelScroller;
import com.milatia.core.scroller.VSEPGScroller;
import com.milatia.core.scroller.VSTimeScroller;
import com.milatia.core.ui.CustomProgramView;
import com.milatia.core.ui.DateUtil;
import com.milatia.core.ui.EPGPageIdentifierUtil;
import com.welderia.supertvcommunicator.TV;
import com.welderia.supertvcommunicator.VSSuperTVCommunicator;
import com.welderia.vsgracenoteparser.VSAiring;
import com.welderia.vsgracenoteparser.VSChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Comparator;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import stubs.tv.TvStub;
import stubs.web.WebServicesStub;

/** The TV guide, hosted in the main screen and filled from the stand-in EPG service. */
@RunWith(RobolectricTestRunner.class)
public class EPGGuideTest {

	/**
	 * Stub web server built over the files in stubs/data; its base URL feeds every service
	 * property and it is stopped after each test.
	 */
	private WebServicesStub web;
	/**
	 * Only channelDoubleTapSwitchesTheTV sets this, which is why tearDown checks it for null.
	 */
	private TvStub tvStub;
	private CoreMainActivity activity;
	private View guide;

	/**
	 * Each name becomes the property milatia.<name>.url with the value <baseUrl>/<name>, e.g.
	 * milatia.epg.url set to the server's base URL followed by /epg.
	 */
	private static final String[] SERVICES = {"epg", "portal", "youtube", "twitter", "facebook"};

	@Before
	public void setUp() throws Exception {
		// Runs before each test, so every service URL is already in place when a test builds the
		// activity.
		web = new WebServicesStub(0, new File("stubs/data"));
		for (String service : SERVICES) {
			System.setProperty("milatia." + service + ".url", web.getBaseUrl() + "/" + service);
		}
	}

	@After
	public void tearDown() {
		// The communicator is a shared singleton, so its TV is cleared here to keep one test's TV
		// out of the next test.
		VSSuperTVCommunicator.getInstance().setTV(null);
		if (tvStub != null) {
			tvStub.stop();
		}
		web.stop();
		// Removing the properties keeps this test's server URL out of later tests.
		for (String service : SERVICES) {
			System.clearProperty("milatia." + service + ".url");
		}
	}

	/** The main screen loads the channels and opens the guide on its own. */
	private void openGuide() {
		// Both statics are reset before the activity is built, because epgPage is the signal
		// polled below and a page left over from an earlier test would end the wait at once.
		EPGFragment.CURRENT_CHANNEL = 1;
		EPGController.epgPage = null;
		activity = Robolectric.buildActivity(CoreMainActivity.class).setup().get();
		// The deadline is 15 wall-clock seconds, and each pass idles the main looper to run posted
		// work, then sleeps to give background loading time.
		long end = System.currentTimeMillis() + 15000;
		while (EPGController.epgPage == null) {
			assertTrue("guide not shown", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			sleep();
		}
		// A page object existing is not enough, because tests read its views, so it must also
		// report that it is drawn.
		waitDrawn(EPGController.epgPage);
		// The content frame is the root that the other helpers and tests search for views.
		guide = activity.findViewById(R.id.content_frame);
	}

	private static void waitDrawn(EPGPage page) {
		long end = System.currentTimeMillis() + 15000;
		while (!page.isDrawn()) {
			assertTrue("page not drawn in time", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			sleep();
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Depth-first pre-order search that returns the first view in the tree that is an instance of
	 * type, checking the root itself first, or null if none matches.
	 */
	private static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Formats today plus the given number of days as yyyy-MM-dd, with Calendar.add rolling over
	 * month and year ends; day(0) is today.
	 */
	private static String day(int daysFromToday) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, daysFromToday);
		return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(calendar.getTime());
	}

	/**
	 * Clicks a jump label, advances the main looper by 300 ms of virtual time so the click's
	 * posted work runs, then waits for the new page to draw and returns its identifier.
	 */
	private EPGPageIdentifier jump(int labelId) {
		guide.findViewById(labelId).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		waitDrawn(EPGController.epgPage);
		return EPGController.epgPage.getEPGPageIdentifier();
	}

	@Test
	public void pageFillsWithTheAiringsOfItsChannelsAndHours() {
		openGuide();
		EPGPage page = EPGController.epgPage;
		EPGPageIdentifier id = page.getEPGPageIdentifier();
		// The opening page covers the current time and holds one row of airings for each channel
		// on the page.
		assertTrue(EPGPageIdentifierUtil.containsTimeLine(id));
		assertEquals(EPGFragment.CHANNELS_PER_PAGE, page.getAiringList().size());
		// These are the page window bounds, and an airing counts if it overlaps the window at all,
		// starting before its end and ending after its start, so a programme running across either
		// edge is included.
		Date start = DateUtil.generateEPGPageIdentifierDate(id, true);
		Date end = DateUtil.generateEPGPageIdentifierDate(id, false);
		int airings = 0;
		// Rows are matched against the channel list from its start, so the opening page is
		// expected to show the first channels in list order.
		for (int row = 0; row < page.getAiringList().size(); row++) {
			VSChannel channel = ChannelSourceHandler.channelArray.getChannelList().get(row);
			for (VSAiring airing : page.getAiringList().get(row)) {
				assertEquals(channel.getGnID(), airing.getOwnerChannel().getGnID());
				assertTrue(airing.getStartDate().before(end) && airing.getEndDate().after(start));
				airings++;
			}
		}
		assertTrue(airings > 0);
		// There is one program view for each airing across all rows.
		assertEquals(airings, page.getProgramViewList().size());
		CustomProgramView view = page.getProgramViewList().get(0);
		assertTrue(view.getText().toString().contains(view.getAiring().getProgram().getTitle()));
		// the "now on TV" bar fetches the current channel's logo into the shared cache
		String gnid = ChannelSourceHandler.channelArray.getChannelList().get(0).getGnID();
		// This wait only sleeps for up to 10 seconds and does not idle the looper.
		long until = System.currentTimeMillis() + 10000;
		while (!CoreMainActivity.channelImagesCache.containsKey(gnid)) {
			assertTrue("logo not fetched", System.currentTimeMillis() < until);
			sleep();
		}
	}

	@Test
	public void jumpButtonsShowNowPrimeTimeTodayTomorrowAndTheThirdDay() {
		openGuide();
		String firstStart = EPGController.epgPage.getEPGPageIdentifier().getStartTime();

		EPGPageIdentifier tomorrow = jump(R.id.tomorrowLabel);
		assertEquals(day(1), tomorrow.getDate());
		// Tomorrow keeps the first page's start hour and changes only the date.
		assertEquals(firstStart, tomorrow.getStartTime());

		EPGPageIdentifier thirdDay = jump(R.id.thirdDayLabel);
		assertEquals(day(2), thirdDay.getDate());
		// The third-day label shows the weekday name of that page's date in the default locale, so
		// a page two days after a Monday is labelled Wednesday.
		assertEquals(new SimpleDateFormat("EEEE", Locale.getDefault()).format(
				DateUtil.generateEPGPageIdentifierDate(thirdDay, true)),
				((TextView) guide.findViewById(R.id.thirdDayLabel)).getText().toString());

		EPGPageIdentifier now = jump(R.id.nowLabel);
		assertTrue(EPGPageIdentifierUtil.containsTimeLine(now));

		EPGPageIdentifier primeTime = jump(R.id.primetimeLabel);
		assertEquals("18", primeTime.getStartTime());
		// Either date is accepted, so the check holds whatever the current hour is.
		assertTrue(primeTime.getDate().equals(day(0)) || primeTime.getDate().equals(day(1)));

		jump(R.id.todayLabel);
		// Today brings the guide back to horizontal page 0.
		assertEquals(0, EPGController.epgPage.getPageNumberX());
	}

	@Test
	public void channelsPopupSortsByNumberAndByName() {
		openGuide();
		// Clicks each text view whose text equals the channels string, which opens the channels
		// popup.
		for (View bar : allTextViews(guide)) {
			if (activity.getString(R.string.channels).contentEquals(((TextView) bar).getText())) {
				bar.performClick();
			}
		}
		// Robolectric records the most recently shown popup window, which is the one just opened.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View content = popup.getContentView();
		ListView list = content.findViewById(R.id.channelsListView);
		// The popup opens sorted by channel number, and after the alphabetical sort the
		// alphabetical button ends up selected.
		assertSorted(list.getAdapter(), VSChannel.VSCHANNELNOCOMPARATOR);
		content.findViewById(R.id.sortAlphabeticallyButton).performClick();
		assertSorted(list.getAdapter(), VSChannel.VSCHANNELNAMECOMPARATOR);
		assertTrue(content.findViewById(R.id.sortAlphabeticallyButton).isSelected());
		content.findViewById(R.id.sortNumericallyButton).performClick();
		assertSorted(list.getAdapter(), VSChannel.VSCHANNELNOCOMPARATOR);
		// a tap on the last channel shows its page of the guide
		int last = list.getAdapter().getCount() - 1;
		list.getAdapter().getView(last, null, list).performClick();
		// The popup's order can differ from the channel list, so the row is taken from the item's
		// index in that list; if a page held 3 channels, index 7 would give vertical page 7 / 3 =
		// 2.
		int row = ChannelSourceHandler.channelArray.getChannelList().indexOf(list.getAdapter().getItem(last));
		assertEquals(row / EPGFragment.CHANNELS_PER_PAGE, EPGController.epgPage.getPageNumberY());
		// Choosing a channel also closes the popup.
		assertFalse(popup.isShowing());
		waitDrawn(EPGController.epgPage);
	}

	/**
	 * Collects every TextView in the tree in pre-order, including the root if it is one.
	 */
	private static List<View> allTextViews(View view) {
		List<View> found = new ArrayList<View>();
		if (view instanceof TextView) {
			found.add(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			found.addAll(allTextViews(((ViewGroup) view).getChildAt(i)));
		}
		return found;
	}

	private static void assertSorted(ListAdapter adapter, Comparator<VSChannel> order) {
		// The adapter must hold every channel, and each neighbouring pair must be in
		// non-decreasing order for the comparator, so equal keys pass.
		assertEquals(ChannelSourceHandler.channelArray.getChannelList().size(), adapter.getCount());
		for (int i = 1; i < adapter.getCount(); i++) {
			assertFalse(order.compare((VSChannel) adapter.getItem(i - 1), (VSChannel) adapter.getItem(i)) > 0);
		}
	}

	@Test
	public void programmeTapSelectsItsAiring() {
		openGuide();
		CustomProgramView view = EPGController.epgPage.getProgramViewList().get(0);
		// A tap makes this view's airing the activity's current airing and shows the details
		// panel.
		view.performClick();
		assertSame(view.getAiring(), CoreMainActivity.currentAiring);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.details_layout).getVisibility());
	}

	@Test
	public void channelDoubleTapSwitchesTheTV() throws Exception {
		// A stub TV is made the communicator's TV before the guide opens, and the test waits for
		// it to report online so that channel switches reach it.
		tvStub = new TvStub(0, new File("stubs/data"));
		TvStub.Tv stubTv = tvStub.addTv(TvStub.defaultInfo(1));
		VSSuperTVCommunicator communicator = VSSuperTVCommunicator.getInstance();
		communicator.init(RuntimeEnvironment.getApplication());
		TV tv = communicator.createTVFromResponse(stubTv.getInfo(), "127.0.0.1");
		communicator.setTV(tv);
		// The same deadline is reused by both later waits, extended by 10 and 20 seconds, so each
		// wait has time beyond the online wait.
		long end = System.currentTimeMillis() + 10000;
		while (!tv.isOnline()) {
			assertTrue("TV not online", System.currentTimeMillis() < end);
			sleep();
		}
		openGuide();
		VSChannelScroller channels = find(guide, VSChannelScroller.class);
		// This is the third row of the first channel group, and two clicks in a row act as a
		// double tap.
		View thirdRow = ((ViewGroup) channels.getChildAt(0)).getChildAt(2);
		int channelNo = ChannelSourceHandler.channelArray.getChannelList().get(2).getChannelNo();
		thirdRow.performClick();
		thirdRow.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// CURRENT_CHANNEL counts from one, so the row at index 2 sets it to 3.
		assertEquals(3, EPGFragment.CURRENT_CHANNEL);
		// The switch reaches the stub TV asynchronously, so the test polls the channel the TV
		// reports.
		while (stubTv.getCurrentChannel() != channelNo) {
			assertTrue("TV channel not switched", System.currentTimeMillis() < end + 10000);
			sleep();
		}
		// a channel list inflated from a layout takes touches and double taps too
		channels = new VSChannelScroller(activity, Robolectric.buildAttributeSet().build());
		channels.loadChannelNames(0, 3);
		((ViewGroup) guide).addView(channels);
		long now = SystemClock.uptimeMillis();
		// An ACTION_DOWN goes through the intercept path first, as a real touch would, before the
		// row clicks.
		channels.onInterceptTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		View firstRow = ((ViewGroup) channels.getChildAt(0)).getChildAt(0);
		firstRow.performClick();
		firstRow.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The first row sets channel 1, and the TV must then report the first listed channel's
		// number.
		assertEquals(1, EPGFragment.CURRENT_CHANNEL);
		while (stubTv.getCurrentChannel() != ChannelSourceHandler.channelArray.getChannelList().get(0).getChannelNo()) {
			assertTrue("TV channel not switched", System.currentTimeMillis() < end + 20000);
			sleep();
		}
	}

	@Test
	public void gridDragSnapsToTheNearestPageAndLoadsIt() {
		openGuide();
		// Idling first lets the layout settle so the grid has a width.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		VSEPGScroller grid = find(guide, VSEPGScroller.class);
		int width = grid.getWidth();
		assertTrue(width > 0);
		// Drags left from 10 px short of the right edge to 30% of the width minus 10, travelling
		// more than half a page; with a width of 1000 the path is 990, then 700, then 290, so the
		// release should snap to the next page.
		drag(grid, MotionEvent.ACTION_DOWN, width - 10);
		drag(grid, MotionEvent.ACTION_MOVE, width * 7 / 10);
		drag(grid, MotionEvent.ACTION_MOVE, width * 3 / 10 - 10);
		drag(grid, MotionEvent.ACTION_UP, width * 3 / 10 - 10);
		// The snap is animated, so it is unfinished right after release, and 700 ms of looper time
		// lets it complete.
		assertFalse(grid.scrollDone);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		assertTrue(grid.scrollDone);
		// The grid rests one full page width to the right, the time header scrolls with it, and
		// the guide's horizontal page becomes 1.
		assertEquals(width, grid.getScrollX());
		assertEquals(width, find(guide, VSTimeScroller.class).getScrollX());
		assertEquals(1, EPGController.epgPage.getPageNumberX());
		waitDrawn(EPGController.epgPage);
		// a category highlight on this page passes over the first airings clipped at its start
		EPGPage page = EPGController.epgPage;
		// The program view list holds null entries, and the drawer call below is given the first
		// airing of row 0; the test passes only if that call runs without throwing.
		assertTrue(page.getProgramViewList().contains(null));
		new EPGPageDrawer(activity, page, EPGFragment.CURRENT_TIME, 1, ChannelSourceHandler.channelArray.getChannelList().size(), 3)
				.findProgramViewByCategory(page, page.getAiringList().get(0).get(0), 0);
	}

	/**
	 * Sends one touch at y = 20 straight to dispatchTouchEvent, with the same down time and event
	 * time.
	 */
	private static void drag(View view, int action, int x) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 20, 0));
	}

	@Test
	public void pageWindowEndingAtMidnightEndsAtTheNextDay() {
		Calendar start = Calendar.getInstance();
		// The start hour is 24 minus HOURS_PER_PAGE so the window ends exactly at midnight; with 3
		// hours per page it starts at 21:00.
		start.set(2026, Calendar.JUNE, 30, 24 - CoreMainActivity.HOURS_PER_PAGE, 0, 0);
		start.set(Calendar.MILLISECOND, 0);
		EPGPageIdentifier id = new EPGPageIdentifier(start.getTime());
		assertEquals("2026-06-30", id.getDate());
		// The end hour is written as 24, not 00, while the date stays on the start day.
		assertEquals("24", id.getEndTime());
		assertEquals(start.getTime(), DateUtil.generateEPGPageIdentifierDate(id, true));
		// Converted back to a date, the end falls at 00:00 on the next day, so the window is
		// exactly HOURS_PER_PAGE * 60 minutes long, which is 180 for 3 hours.
		Date end = DateUtil.generateEPGPageIdentifierDate(id, false);
		assertEquals("00:00", DateUtil.getTimeFromDate(end));
		assertEquals(CoreMainActivity.HOURS_PER_PAGE * 60, DateUtil.getDifferenceInMinutes(start.getTime(), end));
	}
}
