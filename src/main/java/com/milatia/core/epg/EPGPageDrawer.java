/*
 * Builds a TV schedule grid: a frame of channel column, time ruler, shortcut bar and on-air header
 * around a scroll view whose single content layout spans every time page across and every channel
 * page down. The constructor derives the frame sizes from the fragment height and screen width,
 * rounded so rows and minutes map to whole pixels, and stores them in public static fields.
 * calculateProgramViews adds one view-list entry per airing in row order, then updates the time
 * line and highlights the current channel's on-air programme through that list. Shortcut labels
 * and the channel popup drive scrolling.
 */
package com.milatia.core.epg;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bush.milatia.R;
import com.milatia.core.controller.ChannelSourceHandler;
import com.milatia.core.fragment.EPGFragment;
import com.milatia.core.listener.ProgramViewClicked;
import com.milatia.core.main.CoreMainActivity;
import com.milatia.core.operation.DownloadGracenoteImagesTask;
import com.milatia.core.operation.ImageThreadPoolExecutor;
import com.milatia.core.scroller.VSChannelScroller;
import com.milatia.core.scroller.VSEPGScroller;
import com.milatia.core.scroller.VSTimeScroller;
import com.milatia.core.ui.ChannelsListAdapter;
import com.milatia.core.ui.CustomProgramView;
import com.milatia.core.ui.DateUtil;
import com.milatia.core.ui.EPGPageIdentifierUtil;
import com.milatia.core.ui.NoInfoView;
import com.welderia.vsgracenoteparser.VSAiring;
import com.welderia.vsgracenoteparser.VSChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

public class EPGPageDrawer extends FrameLayout {
	
	/**
	 * All values are pixels. They are static, so they are read without an instance, and each
	 * construction recomputes them from the current screen and fragment size, overwriting what an
	 * earlier drawer set.
	 */
	public static int channelScrollerHeight, channelScrollerWidth,
					  channelScrollerTopMargin, epgScrollerWidth,
					  epgScrollerHeight, epgScrollerTopMargin,
					  epgScrollerLeftMargin, timeScrollerWidth,
					  timeScrollerHeight, timeScrollerLeftMargin,
					  timeScrollerTopMargin, channelsBarWidth,
					  channelsBarHeight, channelsBarTopMargin,
					  timeBarWidth,
					  timeBarHeight, timeBarTopMargin,
					  titleBarWidth,
					  titleBarHeight, titleBarTopMargin,
					  nowLabelWidth, nowLabelHeight,
					  primeTimeLabelWidth, primeTimeLabelHeight,
					  invisibleLabelWidth, invisibleLabelHeight,
					  todayLabelWidth, todayLabelHeight,
					  tomorrowLabelWidth, tomorrowLabelHeight,
					  thirdDayLabelWidth, thirdDayLabelHeight;
	
	/** Variables used for painting the currently airing program */
	private CustomProgramView previousProgramView;
	/**
	 * Airing last highlighted by paintCurrentProgram; while it is still on air, later calls return
	 * without repainting, and setting it to null lets the next call repaint.
	 */
	private VSAiring backAiring = null;
	/**
	 * 1-based global number of the channel last highlighted; its parity chooses the stripe color
	 * restored onto previousProgramView.
	 */
	private int previousChannelNumber = EPGFragment.CURRENT_CHANNEL;
	
	/** Text color of program views */
	private int programViewTextColor = Color.rgb(60, 60, 60);
	
	
	/** Variables used for representing program bar views */
	private final static int minLengthNeededForDraw = 60;
	/**
	 * Width in pixels of the vertical line drawn at the right edge of the channel column.
	 */
	private final static int programSeparatorLength = 2;
	
	
	/** Variables for scrolling to center days from menu bar buttons */
	private int todayCoord, tomorrowCoord, thirdDayCoord, primeTimeCoord, nowCoord;
	/**
	 * Integer division, e.g. 24 / 3 = 8 pages per day when HOURS_PER_PAGE is 3.
	 */
	private final int TIME_PAGE_COUNT_PER_DAY = 24 / CoreMainActivity.HOURS_PER_PAGE;
	private final Activity activity;
	/**
	 * Hour of the first horizontal page, rounded down in the constructor to a multiple of
	 * HOURS_PER_PAGE; initializeDayCoords uses it to place prime time.
	 */
	private int initialPageStartTime;
	
	/** Indices of the currently shown page */
	private int currentPageX, currentPageY;
	
	/**
	 * Time pages across (days times pages per day) and channel pages down for the whole grid.
	 */
	private final int totalPageCountX, totalPageCountY;
	/**
	 * Static: total grid height and the initial scroll offset in pixels, set by the constructor.
	 */
	public static int totalContentsHeight, startXCoord, startYCoord;
	private final int totalContentsWidth;
	private final RelativeLayout container;
	/**
	 * Content layout inside epgScroller sized to the whole grid; program views, fillers, the time
	 * line and progress bars are all positioned on it by absolute margins.
	 */
	private final RelativeLayout contents;
	private final VSEPGScroller epgScroller;
	private VSChannelScroller channelScroller;
	private final View channelScrollerEndLine;
	private final VSTimeScroller timeScroller;
	private final TextView channelsBar;
	private final ViewGroup timeBar;
	private final TextView nowLabel;
	private final TextView primeTimeLabel;
    private final TextView todayLabel;
	private final TextView tomorrowLabel;
	private final TextView thirdDayLabel;
	
	/**
	 * Header for the current channel's on-air programme; updateTitleBar fills or clears its text
	 * and logo views.
	 */
	private final RelativeLayout nowOnTVBar;
	private final TextView nowOnTVTextView;
	private final TextView nowOnTVHourTextView;
	private final TextView nowOnTVTitleTextView;
	private final ImageView nowOnTVImageView;
	
	/**
	 * Recreated on every showChannelPopUp call; getPopUpWindow returns the latest one, or null
	 * before the first call.
	 */
	private PopupWindow popUpWindow;
	
	/** Line marking the current time and the shade over the past part of the schedule */
	private final static int timelineWidth = 3 ;
	/**
	 * Created by drawTimeLine on its first full run and only repositioned afterwards, as is the
	 * shade.
	 */
	private View timeLine ;
	private View timeLineShade ;
	/**
	 * drawTimeLine redraws at most once per 180000 ms (three minutes); the starting value of 0
	 * lets the first call through.
	 */
	private long timelineLastDrawn = 0 ;
	private final long timelineRefreshInterval = 180000 ;
	
	/** Channels popup variables */
	private View channelsPopupLayout;
	private ListView channelsListView;
	private TextView selectChannelTextView;                                                             
	private Button sortNumericallyButton;
	private Button sortAlphabeticallyButton;

	/**
	 * Order matters: the two scroller sizes are computed and rounded before
	 * initializeViewDimension derives the other frame sizes from them, and the start hour is
	 * rounded before initializeDayCoords places prime time. currentPage receives the vertical page
	 * index computed here.
	 */
	public EPGPageDrawer(Context context, EPGPage currentPage,
			int initialPageStartTime, int currentChannelNumber,
			int totalChannelCount, int totalDayCount) {
		super(context);
		
		// Seeds both shortcut coordinates from the static startXCoord as it stands on entry;
		// nowCoord is replaced whenever drawTimeLine moves the line.
		nowCoord = todayCoord = startXCoord;
		
		// Kept because program clicks are forwarded to the activity as a ProgramViewClicked.
		activity = (CoreMainActivity) context;
		
		// A percentage read from a string resource, e.g. a 600 px fragment at 80 gives 480; the
		// width below is the same kind of percentage of the screen width.
		channelScrollerHeight = (EPGFragment.epgFragmentHeight
				* Integer.parseInt(getResources().getString(R.string.epg_channelscroller_height_multiplier)))
				/ 100;
		epgScrollerWidth = (CoreMainActivity.REAL_SCREEN_WIDTH 
				* Integer.parseInt(getResources().getString(R.string.epg_epgscroller_width_multiplier)))
				/ 100;
		
		/** Round channelScrollerHeight and epgScrollerWidth to be divisible by
		 * EPGFragment.CHANNELS_PER_PAGE and HOURS_PER_PAGE*60 respectively.*/	
		roundChannelScrollerHeight();
		// Both roundings must precede initializeViewDimension because every other frame size is
		// derived from these two values.
		roundEPGScrollerWidth();
		initializeViewDimension();
		// Rounds the start hour down to a page boundary, e.g. 14 becomes 12 when HOURS_PER_PAGE is
		// 3.
		this.initialPageStartTime = initialPageStartTime - (initialPageStartTime % CoreMainActivity.HOURS_PER_PAGE);
		initializeDayCoords();
		
		printInfo();
		
		this.currentPageX = 0;
		// Maps the 1-based channel number to a 0-based page index: with 8 channels per page,
		// channel 16 gives 1 and 17 gives 2, the same as (n - 1) / 8. A channel number of 0 gives
		// -1.
		this.currentPageY = 
			currentChannelNumber % EPGFragment.CHANNELS_PER_PAGE == 0 ?
					currentChannelNumber / EPGFragment.CHANNELS_PER_PAGE - 1 
					: currentChannelNumber / EPGFragment.CHANNELS_PER_PAGE;
		// The drawer starts on the first time page, so startXCoord is 0 here; startYCoord is the
		// top of the current channel's page.
		startXCoord = currentPageX * epgScrollerWidth;
		startYCoord = currentPageY * epgScrollerHeight;
		
		this.totalPageCountX = totalDayCount * TIME_PAGE_COUNT_PER_DAY;
		// Ceiling division: 20 channels at 8 per page need 3 pages; a count of 0 gives 0.
		this.totalPageCountY = 
				totalChannelCount % EPGFragment.CHANNELS_PER_PAGE == 0 ?
						totalChannelCount / EPGFragment.CHANNELS_PER_PAGE
						: totalChannelCount / EPGFragment.CHANNELS_PER_PAGE + 1 ; 

		// The content spans every page, so scrolling epgScroller to a page's pixel origin shows
		// that page.
		this.totalContentsWidth = totalPageCountX * epgScrollerWidth;
		totalContentsHeight = totalPageCountY * epgScrollerHeight;
				
		/** Initialize main container/container for all '*EPGScroller' layouts */
		container = new RelativeLayout(context);
		container.setWillNotDraw(true);
		ViewGroup.LayoutParams containerParams = 
				new ViewGroup.LayoutParams(CoreMainActivity.REAL_SCREEN_WIDTH, EPGFragment.epgFragmentHeight);
		container.setLayoutParams(containerParams);
		container.setBackgroundColor(Color.GRAY);
		
		/** Initialize schedule table contents */
		contents = new RelativeLayout(context);	
		contents.setBackgroundColor( Color.rgb(155, 155, 155) );
		
		FrameLayout.LayoutParams contentsParams = 
				new FrameLayout.LayoutParams(totalContentsWidth, totalContentsHeight);
		
		contents.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				/** Do not pass the click event to other views */
			}
		});
		
		/** Set contents' parameters */
		contents.setLayoutParams(contentsParams);
		
		epgScroller = new VSEPGScroller(context);
		epgScroller.setWillNotDraw(true);
		epgScroller.setBackgroundColor(Color.WHITE);
		epgScroller.setVerticalScrollBarEnabled(false);
		
		/** Set epgScroller's parameters */
		RelativeLayout.LayoutParams epgScrollerParams = 
				new RelativeLayout.LayoutParams(epgScrollerWidth, epgScrollerHeight);
		// The schedule area sits to the right of the channel column, at the bottom of the
		// fragment.
		epgScrollerParams.leftMargin = epgScrollerLeftMargin;
		epgScrollerParams.topMargin = epgScrollerTopMargin;
		
		channelScroller = new VSChannelScroller(context, this);
		
		/** Set channelScroller's parameters */
		RelativeLayout.LayoutParams channelScrollerParams = 
				new RelativeLayout.LayoutParams(channelScrollerWidth, channelScrollerHeight);
		channelScrollerParams.topMargin = channelScrollerTopMargin;
		
		/** Initialize the line signifying end of channels list */
		channelScrollerEndLine = new View(context);

		/** Set channelScrollerEndLine's parameters */
		RelativeLayout.LayoutParams channelScrollerEndLineParams =
					new RelativeLayout.LayoutParams(programSeparatorLength,
							channelScrollerHeight + channelsBarHeight);
		channelScrollerEndLineParams.topMargin = channelsBarTopMargin;
		// Placed at the right edge of the channel column, spanning the channels bar and the
		// channel list below it.
		channelScrollerEndLineParams.leftMargin = channelScrollerWidth 
				- programSeparatorLength;
		
		channelScrollerEndLine.setBackgroundColor(Color.rgb(87, 87, 87));
		
		timeScroller = new VSTimeScroller(context, EPGFragment.CURRENT_TIME);
		RelativeLayout.LayoutParams timeScrollerParams = 
				new RelativeLayout.LayoutParams(timeScrollerWidth, timeScrollerHeight);
		timeScroller.setBackgroundResource(R.drawable.ios_epg_time_bg_v3);
		timeScrollerParams.leftMargin = timeScrollerLeftMargin;
		timeScrollerParams.topMargin = timeScrollerTopMargin;
		
		/** Initialize channels bar */
		channelsBar = new TextView(context);
		channelsBar.setText(R.string.channels);
		// Font size in pixels scales with the bar height, e.g. a 57 px bar gives 30 px text; the
		// other header texts follow the same scheme.
		channelsBar.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (channelsBarHeight/1.9));
		channelsBar.setGravity(Gravity.CENTER);
		channelsBar.setBackgroundColor(Color.DKGRAY);
		channelsBar.setTextColor(getResources().getColorStateList(R.color.epg_channels_color));
		channelsBar.setTypeface(null, Typeface.BOLD);
		RelativeLayout.LayoutParams channelsBarParams =
				new RelativeLayout.LayoutParams(channelsBarWidth, channelsBarHeight);
		channelsBarParams.topMargin = channelsBarTopMargin;
		
		/** Set channelsBar's OnClick listener */
		channelsBar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showChannelPopUp();
			}
		});
		
		/** Time bar creation */
		LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so it has no layout params until container.addView supplies
		// default RelativeLayout ones, which are adjusted further down.
		timeBar = (ViewGroup) layoutInflater.inflate(R.layout.fragment_epg_timebar, null);
		float epgButtonsTextResizeFactor = 
				Float.parseFloat(getResources().getString(R.string.epg_time_buttons_text_size_multiplier));
		
		nowLabel = (TextView) timeBar.findViewById(R.id.nowLabel);
		nowLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
				(int)(nowLabelHeight/epgButtonsTextResizeFactor));
		nowLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shortcuts act only once the scroller reports its previous scroll as finished, so
				// taps during scrolling are ignored; the vertical position stays on the current
				// channel page.
				if ( epgScroller.scrollDone ) {
					epgScroller.smoothScrollTo(nowCoord, currentPageY * epgScrollerHeight);
					Handler handlerNow = new Handler();
					// The page-changed notification runs 300 ms after the smooth scroll starts;
					// the prime time, tomorrow and third day labels notify immediately instead.
					handlerNow.postDelayed(new Runnable() {
						@Override
						public void run() {
							epgScroller.epgScrollViewListener.epgPageChanged(nowCoord, 
									(currentPageY * epgScrollerHeight));
						}
					}, 300);
					
				}
			}
		});
		primeTimeLabel = (TextView) timeBar.findViewById(R.id.primetimeLabel);
		primeTimeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
				(int)(primeTimeLabelHeight/epgButtonsTextResizeFactor));
		primeTimeLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (epgScroller.scrollDone) {
					epgScroller.smoothScrollTo(primeTimeCoord, 
												currentPageY * epgScrollerHeight );
					epgScroller.epgScrollViewListener.epgPageChanged(primeTimeCoord, 
							currentPageY * epgScrollerHeight );
				}
			}
		});
		todayLabel = (TextView) timeBar.findViewById(R.id.todayLabel);
		todayLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
				(int)(todayLabelHeight/epgButtonsTextResizeFactor));
		todayLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (epgScroller.scrollDone) {
					epgScroller.smoothScrollTo(todayCoord, 
										currentPageY * epgScrollerHeight );
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							epgScroller.epgScrollViewListener.epgPageChanged(todayCoord, 
									currentPageY * epgScrollerHeight );
						}
					}, 300);
				}
			}
		});
		tomorrowLabel = (TextView) timeBar.findViewById(R.id.tomorrowLabel);
		tomorrowLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
				(int)(tomorrowLabelHeight/epgButtonsTextResizeFactor));
		tomorrowLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (epgScroller.scrollDone) {
					epgScroller.smoothScrollTo(tomorrowCoord, 
							currentPageY * epgScrollerHeight );
					epgScroller.epgScrollViewListener.epgPageChanged(tomorrowCoord, 
							currentPageY * epgScrollerHeight );
				}
			}
		});
		thirdDayLabel = (TextView) timeBar.findViewById(R.id.thirdDayLabel);
		// Only the third day's text is set in code, from DateUtil; the other labels keep the text
		// from the layout.
		thirdDayLabel.setText(DateUtil.getThirdDay(context));
		thirdDayLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
				(int)(thirdDayLabelHeight/epgButtonsTextResizeFactor));
		thirdDayLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( epgScroller.scrollDone ) {
					epgScroller.smoothScrollTo(thirdDayCoord, 
							currentPageY * epgScrollerHeight );
					epgScroller.epgScrollViewListener.epgPageChanged(thirdDayCoord, 
								currentPageY * epgScrollerHeight );
				}
			}
		});
		
		/** Header creation */
		nowOnTVBar = (RelativeLayout) layoutInflater.inflate(R.layout.fragment_epg_now_on_tv,
				null);
		nowOnTVTextView = (TextView) nowOnTVBar.findViewById(R.id.epgNowOnTVTextView);
		// Header texts are sized to a little under half the title bar height.
		nowOnTVTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
				(int)(titleBarHeight/2.1));
		nowOnTVHourTextView = (TextView) nowOnTVBar.findViewById(R.id.nowOnTVHourTextView);
		nowOnTVHourTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
				(int)(titleBarHeight/2.1));
		nowOnTVTitleTextView = (TextView) nowOnTVBar.findViewById(R.id.nowOnTVTitleTextView);
		nowOnTVTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
				(int)(titleBarHeight/2.1));
		nowOnTVImageView = (ImageView) nowOnTVBar.findViewById(R.id.nowOnTVIconImageView);
		
		/** Popup creation */
		channelsPopupLayout = layoutInflater.inflate(R.layout.fragment_epg_channels_popup,
				null);
		channelsListView = (ListView) channelsPopupLayout.findViewById(R.id.channelsListView);
		selectChannelTextView = (TextView) channelsPopupLayout.findViewById(R.id.selectChannelTextView);
		float selectChannelTextResizeFactor = 
				Float.parseFloat(getResources().getString(R.string.epg_popup_channel_select_channel_text_size_multiplier));
		// Popup text sizes come from the screen height, e.g. 720 / 37 = 19 px for the sort
		// buttons.
		selectChannelTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
				(int)(CoreMainActivity.REAL_SCREEN_HEIGHT/selectChannelTextResizeFactor));
		sortNumericallyButton = (Button) channelsPopupLayout.findViewById(R.id.sortNumericallyButton);
		sortNumericallyButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, CoreMainActivity.REAL_SCREEN_HEIGHT / 37);
		sortAlphabeticallyButton = (Button) channelsPopupLayout.findViewById(R.id.sortAlphabeticallyButton);
		sortAlphabeticallyButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, CoreMainActivity.REAL_SCREEN_HEIGHT / 37);
		
		
		/** Add views to main container and other infrastructure */
		epgScroller.addView(contents);
		
		// Later children draw above earlier ones, so the header bars cover the scrollers and the
		// end line is drawn on top of the channel column.
		container.addView(epgScroller, epgScrollerParams);
		container.addView(channelScroller, channelScrollerParams);
		container.addView(timeScroller, timeScrollerParams);
		container.addView(channelsBar, channelsBarParams);
		container.addView(timeBar);
		container.addView(nowOnTVBar);
		container.addView(channelScrollerEndLine, channelScrollerEndLineParams);
		
		
		// addView gave the header and time bar default RelativeLayout params; they are edited in
		// place, and since nothing has been laid out yet the new sizes and margins apply at the
		// first layout pass.
		RelativeLayout.LayoutParams nowOnTVBarParams = (RelativeLayout.LayoutParams) 
													   nowOnTVBar.getLayoutParams();
		if (nowOnTVBarParams == null)
			System.out.println("Params is null");
		
		nowOnTVBarParams.width = titleBarWidth;
		nowOnTVBarParams.height = titleBarHeight;
		nowOnTVBarParams.topMargin = titleBarTopMargin;
		
		RelativeLayout.LayoutParams timeBarParams = (RelativeLayout.LayoutParams)
													timeBar.getLayoutParams();
		timeBarParams.width = timeBarWidth;
		timeBarParams.height = timeBarHeight;
		timeBarParams.topMargin = timeBarTopMargin;
		
		// Stores the computed vertical index on the page passed in so it matches this drawer's
		// currentPageY.
		currentPage.setPageNumberY(currentPageY);
		
		/** Bidirectional referencing of objects */
		epgScroller.setChannelScroller(channelScroller);

		
		// Posted rather than called directly so the scroll runs from the UI message queue once the
		// scroller is attached, instead of against a view that has not been measured.
		epgScroller.post(new Runnable() {
			@Override
			public void run() {
				epgScroller.scrollTo(startXCoord, startYCoord);
			}
		});
		
		
	}
	
	public TextView getTomorrowLabel() {
		return tomorrowLabel;
	}

	public VSEPGScroller getVSEPGScroller() {
		return epgScroller;
	}

	/** GETTERS AND SETTERS **/
	public RelativeLayout getContainer() {
		return container;
	}

	public VSChannelScroller getChannelScroller() {
		return channelScroller;
	}
	
	public VSTimeScroller getTimeScroller() {
		return timeScroller;
	}
	
	/**
	 * Replaces only this field; the view added to container and the link handed to epgScroller in
	 * the constructor stay as they were.
	 */
	public void setChannelScroller(VSChannelScroller channelScroller) {
		this.channelScroller = channelScroller;
	}

	/**
	 * Stores the hour as given; rounding to HOURS_PER_PAGE and the day-coordinate setup happen
	 * only in the constructor.
	 */
	public void setInitialPageStartTime(int initialPageStartTime) {
		this.initialPageStartTime = initialPageStartTime;
	}
	
	/**
	 * Only records the index and does not scroll; isCurrentPage compares pages against it.
	 */
	public void setCurrentPageX(int currentPageX) {
		this.currentPageX = currentPageX;
	}

	public int getCurrentPageX() {
		return currentPageX;
	}
	

	/**
	 * Besides isCurrentPage, the shortcut labels use it for their vertical scroll target.
	 */
	public void setCurrentPageY(int currentPageY) {
		this.currentPageY = currentPageY;
	}
	
	public int getCurrentPageY() {
		return currentPageY;
	}

	
	/**
	 * Method that creates a CoustomProgramView that represents the program bars.
	 * @param layout parent layout where program bars are added to
	 * @param startTime program start time
	 * @param text program text
	 * @param width custom program view width
	 * @param height custom program view height
	 * @param backgroundColor
	 * @param leftMargin
	 * @param topMargin
	 * @param currentPage
	 * @param currentAiring
	 */
	public void putNewView(final RelativeLayout layout, 
			String startTime, 
			String text,
			int width, 
			int height, 
			int backgroundColor, 
			int leftMargin,
			int topMargin, 
			EPGPage currentPage, 
			final VSAiring currentAiring) {

		// Each airing's view is placed by margins on the given layout and appended to the page's
		// view list in airing order, which paintCurrentProgram relies on for its index arithmetic.
		CustomProgramView view = 
				new CustomProgramView(layout.getContext(), 
									  startTime, 
									  text, 
									  width, 
									  height, 
									  backgroundColor, 
									  programViewTextColor,
									  leftMargin, 
									  topMargin, 
									  minLengthNeededForDraw, 
									  currentAiring);
		view.setWillNotDraw(true);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks are forwarded only when scrolling has settled, so taps made while the
				// grid moves do nothing.
				if (epgScroller.scrollDone) {
					((ProgramViewClicked) activity).epgProgramClicked(currentAiring);
				}				
			}
		});
		layout.addView(view);
		currentPage.getProgramViewList().add(view);
	}
	
	
	/**
	 * Filler for a channel row with no airings on the page. It is not added to the page's view
	 * list, so it takes no slot in the flat index paintCurrentProgram computes. Its empty click
	 * listener makes it consume taps.
	 */
	private void putNoInfoView(final RelativeLayout layout,
								   int width, 
								   int height,
								   int leftMargin,
								   int topMargin,
								   int backgroundColor ) {

		NoInfoView view = new NoInfoView(layout.getContext(), width, height, leftMargin,
				topMargin, backgroundColor);

		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});

		layout.addView(view);
	}
	
	/**
	 * Finds program views that belong to given category.
	 */

	public void findProgramViewByCategory(EPGPage page, 
			final VSAiring airing, 
			int defaultColorBoolean) {
		// The category is the level-1 name of the airing's first category, falling back to "other"
		// when the list is empty or that entry or its name is null. Matching is case-insensitive,
		// and a name outside the list below keeps the default gray; for example "movie" gives
		// rgb(163, 188, 225).
		String currentCategory;
		int programColor = Color.rgb(157,157,157);
		
			if (airing.getProgram().getCategories().size() != 0 ) {
				if(airing.getProgram().getCategories().get(0) != null)
					currentCategory = (airing.getProgram().getCategories().get(0).getIpgCategoryL1() != null ?
							airing.getProgram().getCategories().get(0).getIpgCategoryL1() : "other"); 
		        else
		        	currentCategory = "other";
			}
			else {
				currentCategory = "other";
			}
			if (currentCategory.equalsIgnoreCase("News / Info")) {
				programColor = Color.rgb(254,220,158);
			}
			else if (currentCategory.equalsIgnoreCase("TV Series")) {
				programColor = Color.rgb(200,231,239);
			}
			else if (currentCategory.equalsIgnoreCase("Entertainment")) {
				programColor = Color.rgb(248, 190, 149);
			}
			else if (currentCategory.equalsIgnoreCase("Movie")) {
				programColor = Color.rgb(163, 188, 225);
			}
			else if (currentCategory.equalsIgnoreCase("Kids")) {
				programColor = Color.rgb(247,197,208);
			}
			else if (currentCategory.equalsIgnoreCase("Sports")) {
				programColor = Color.rgb(196,191,155);
			}
			else if (currentCategory.equalsIgnoreCase("Topics / Documentary")) {
				programColor = Color.rgb(193, 153, 197);
			}
			else if (currentCategory.equalsIgnoreCase("Music")) {
				programColor = Color.rgb(226, 156, 151);
			}
			else if (currentCategory.equalsIgnoreCase("other")) {
				programColor = Color.rgb(157,157,157);
			}

		// Every view on the page whose first-category name matches is recolored. When
		// defaultColorBoolean is 1, those views are also reset to their default color right after.
		// The null placeholders of clipped first airings are passed over.
		if (currentCategory != null) {
			for (int i=0; i < page.getProgramViewList().size(); i++) {
					if (page.getProgramViewList().get(i) == null)
						continue;
					String otherCategory = "other";
					// Each view's category is derived with the same fallback rule as the given
					// airing's.
					if (page.getProgramViewList().get(i).getAiring().getProgram().getCategories().size() != 0 ) {
					  if( page.getProgramViewList().get(i).getAiring().getProgram().getCategories().get(0) != null
							  && page.getProgramViewList().get(i).getAiring().getProgram().getCategories().get(0).getIpgCategoryL1() != null )
	   					  otherCategory = page.getProgramViewList().get(i).getAiring().getProgram().getCategories().get(0).getIpgCategoryL1(); 
					}
					else {
						otherCategory = "other";	
					}
					
					if (currentCategory.equalsIgnoreCase( otherCategory )) {
						page.getProgramViewList().get(i).changeBackgroundColor(programColor);
						if (defaultColorBoolean == 1)
							page.getProgramViewList().get(i).setBackgroundDefaultColor();
					}
			}
		}
	}
	
	
	
	
	/**************************************************************************************
	 ********** CURRENT PROGRAM PAINTING METHODS ****************************************** 
	 * 							   									   						
	 **************************************************************************************/
	
	/**
	 * isCurrentAiring 
	 * @param airing
	 * @return
	 */
	private boolean isCurrentAiring(VSAiring airing) {
		
		if ( airing == null ) {
			return false ;
		}
		
		// Both comparisons are strict, so an airing whose start or end equals the current instant
		// does not count as current.
		Date currentTime = new Date();
		return ( airing.getStartDate().before(currentTime) && 
				 airing.getEndDate().after(currentTime) ? true : false );
	}
	
	/**
	 * setBackAiring	Sets the given airing into backAiring
	 * @param airing
	 */
	public void setBackAiring(VSAiring airing) {
		backAiring = airing ;
	}
	
	/**
	 * isCurrentPage	Check if given EPGPage is the one that will be given as a parameter to paintCurrentProgram
	 * @param page
	 * @return
	 */
	public boolean isCurrentPage(EPGPage page) {
		// Compares the page's own indices with currentPageX and currentPageY, which callers keep
		// up to date through the setters.
		return (page.getPageNumberX() == getCurrentPageX() && page.getPageNumberY() == getCurrentPageY() );
	}
	
	
	/** DRAWING VIEW CALCULATIONS **/
	public void calculateProgramViews(EPGPage page, int pageProgramNumber, int pageNumberY, 
			boolean shouldClipStart) {
		
		// Create references for airingList and its size
		ArrayList<ArrayList<VSAiring>> airingList = page.getAiringList();
		// pageProgramNumber is the horizontal page index and pageNumberY the vertical one,
		// together giving the page's pixel origin in the content layout. Within a row, x grows by
		// each airing's minutes scaled to pixels, and one entry per airing, a view or null, is
		// appended to the view list in row order.
		int listSize = airingList.size();
		
		// iterate through channel count
		for (int i=0; i < listSize; i++) {
			int backgroundColor ;
			// With an even rows-per-page count the row index alone keeps stripes alternating
			// across pages; with an odd count the pattern flips on odd pages, e.g. at 5 per page,
			// row 0 of page 1 is global row 5 and gets the light color like row 1 of page 0.
			if (EPGFragment.CHANNELS_PER_PAGE % 2 == 0) {
				backgroundColor = (i % 2 == 0 ? Color.rgb(218, 218, 218) : 
												Color.rgb(246, 246, 246));
			}
			else {
				if (page.getPageNumberY() % 2 == 0) {
					backgroundColor = (i % 2 == 0 ? Color.rgb(218, 218, 218) : 
                                                    Color.rgb(246, 246, 246));
				}
				else {
					backgroundColor = (i % 2 == 0 ? Color.rgb(246, 246, 246) : 
													Color.rgb(218, 218, 218));
				}
			}
			
			
			// Reset for every row, so each channel starts at the page's left edge.
			int accumulatedLengthX = 0 , accumulatedLengthY = 0;
			int programLength, programHeight;

			if ( pageProgramNumber != 0 ) {
				accumulatedLengthX = pageProgramNumber * epgScrollerWidth;
			}
			accumulatedLengthY = pageNumberY * epgScrollerHeight;
		
			ArrayList<VSAiring> programList = airingList.get(i);
			
			// A row without airings gets one filler spanning the full page width at that row's
			// height.
			if ( programList.isEmpty() ) {
				// There is no program on this channel in this EPG Page
				putNoInfoView ( contents, epgScrollerWidth, epgScrollerHeight/EPGFragment.CHANNELS_PER_PAGE, accumulatedLengthX, 
						accumulatedLengthY + ( (epgScrollerHeight/EPGFragment.CHANNELS_PER_PAGE) * i), backgroundColor) ;
			}
 			
			for (int j = 0; j < programList.size(); j++) {
				VSAiring currentAiring = programList.get(j);
				VSAiring previousAiring = ( j > 0 ? programList.get(j-1) : null) ;
				
				String shownStartDate = DateUtil.getTimeFromDate(currentAiring.getStartDate());
				String shownText = currentAiring.getProgram().getTitle();
				String startDate = DateUtil.getTimeFromDate(currentAiring.getStartDate());
				
				// The page start hour is zero-padded to "HH:00", e.g. "9" becomes "09:00", so it
				// can be compared as text with the airing's formatted start time.
				String editedStartDateCheck = page.getEPGPageIdentifier().getStartTime();	
				String convertedTime;
				if (Integer.parseInt(editedStartDateCheck) < 10) {
					convertedTime = "0" + editedStartDateCheck+":00";
				}
				else {
					convertedTime = editedStartDateCheck+":00";
				}
				// When an airing does not start where the previous one ended, x skips the gap. A
				// minute is epgScrollerWidth / (HOURS_PER_PAGE * 60) pixels, a whole number after
				// roundEPGScrollerWidth, e.g. 1080 px over 3 hours is 6 px per minute, so a
				// 10-minute gap moves x by 60 px.
				if ( previousAiring  != null ) {
					String previousAiringEndTime = DateUtil.getTimeFromDate(previousAiring.getEndDate()); 
					if ( !previousAiringEndTime.equalsIgnoreCase(startDate) ) {
						int missingMinutes = DateUtil.getDifferenceInMinutes(previousAiring.getEndDate(), currentAiring.getStartDate());
						accumulatedLengthX += ( epgScrollerWidth * missingMinutes) / (CoreMainActivity.HOURS_PER_PAGE * 60 ) ;
					}
				}
				
				
				
				/** Length calculation for the first view */
				if ( shouldClipStart && j == 0 && !startDate.equalsIgnoreCase(convertedTime) ) {
					// With clipping on, a first airing that does not begin at the page start is
					// not drawn: x advances by the minutes from the page start to its end, and the
					// null appended below keeps the view list aligned with the airing list.
					Date edittedStartDate = 
							DateUtil.generateEPGPageIdentifierDate(page.getEPGPageIdentifier(), true);
					int numDifferenceInMinutes = 
							DateUtil.getDifferenceInMinutes(edittedStartDate, currentAiring.getEndDate());
					
					programLength = (epgScrollerWidth * numDifferenceInMinutes) / (60 * CoreMainActivity.HOURS_PER_PAGE);
					
					accumulatedLengthX += programLength;
					page.getProgramViewList().add(null);
				}
				else {
					
					/** Length calculation for a drawn program view */
					int noOfMinutes;
					// Without clipping, such a first airing is drawn from the page's left edge to
					// its end, e.g. one ending 40 minutes into the page is 240 px wide at 6 px per
					// minute; other airings use their full duration.
					if (j == 0 && !startDate.equalsIgnoreCase(convertedTime)) {
						Date edittedStartDate = 
								DateUtil.generateEPGPageIdentifierDate(page.getEPGPageIdentifier(), true);
						noOfMinutes = 
								DateUtil.getDifferenceInMinutes(edittedStartDate, currentAiring.getEndDate());
					}
					else {
						noOfMinutes = 
								DateUtil.getDifferenceInMinutes(currentAiring.getStartDate(), currentAiring.getEndDate());
					}
					programLength = (epgScrollerWidth * noOfMinutes) / (CoreMainActivity.HOURS_PER_PAGE * 60);
					// Row height is a whole number because roundChannelScrollerHeight made the
					// scroller height divisible by CHANNELS_PER_PAGE.
					programHeight = epgScrollerHeight / EPGFragment.CHANNELS_PER_PAGE;
					putNewView(
							contents, 
							shownStartDate, 
							shownText, 
							programLength, 
							programHeight, 
							backgroundColor, 
							accumulatedLengthX,
							accumulatedLengthY + ( programHeight * i),
							page,
							currentAiring);
					accumulatedLengthX += programLength;
				}
			}		
		}
		
		/** Timeline calculation and drawing */
		drawTimeLine(page);
		
		/** Paint the current program */
		paintCurrentProgram(page);
		
		/** Keep the timeline and its shade above the program views */
		timeLine.bringToFront();
		// Raising the shade after the line leaves it drawn above the line.
		timeLineShade.bringToFront();
		
		/** Set page as drawn */
		page.setDrawn(true);
	}
	
	/**
	 * With null the header is emptied. Otherwise title and start time are shown, and the channel
	 * logo comes from the shared cache keyed by getGnID, or is downloaded on the shared image pool
	 * straight into the header image view. A channel without an image URL leaves the image view as
	 * it was.
	 */
	private void updateTitleBar(VSAiring on_air_airing) {

		if (on_air_airing == null) {
			nowOnTVTextView.setVisibility(View.INVISIBLE);
			nowOnTVTitleTextView.setText("");
			nowOnTVHourTextView.setText("");
			nowOnTVImageView.setImageDrawable(null);
		} else {
			nowOnTVTextView.setVisibility(View.VISIBLE);
			nowOnTVTitleTextView.setText(on_air_airing.getProgram().getTitle());
			nowOnTVHourTextView.setText(DateUtil.getTimeFromDate(on_air_airing.getStartDate()));
			

			
			if (on_air_airing.getOwnerChannel().getImgURL() != null ) {
				Bitmap channelImage = CoreMainActivity.channelImagesCache.get(on_air_airing.getOwnerChannel().getGnID());
				if (channelImage != null) {
					nowOnTVImageView.setImageBitmap(channelImage);
				}
				else {
					ImageThreadPoolExecutor imageThreadPool = ImageThreadPoolExecutor.getInstance();
					DownloadGracenoteImagesTask downloadChannelImages = new DownloadGracenoteImagesTask(on_air_airing.getOwnerChannel(), nowOnTVImageView);
					imageThreadPool.getThreadPool().execute(downloadChannelImages);
				}
			}
		}
	}
	
	/**
	 * Highlights the current channel's on-air airing on a page that holds the current time, after
	 * restoring the previously highlighted view's stripe and text colors. Locating the view
	 * depends on the page's view list having one entry per airing in row order, as
	 * calculateProgramViews builds it.
	 */
	public void paintCurrentProgram(EPGPage page) {
		
		/** If epgPage does not contain time line no need to paint. */
		 if (!EPGPageIdentifierUtil.containsTimeLine(page.getEPGPageIdentifier())) {
			 return ;
		 }
		
		/** backColor is the original background color of programs in epgPage. 
		 * We will paste them to their previous position when user scrolls 
		 * to another program. 
		 * 
		 * colorNow is the color of paint currently airing program.
		 * 
		 * colorNowText is the color of paint currently airing program's text.
		 * 
		 * previousChannelNumber is the global channel number of previously painted 
		 * EPGPage.
		*/
		
		int backColor = 0 ;
		int colorNow = Color.rgb(20, 10, 20);
		int colorNowText = Color.WHITE;
		
		 
		/** If the painted airing is still on air it is already painted. */
		 if ( this.isCurrentAiring(backAiring) ) {
			 return ;
		 }
		 
		/** totalProgram keep total number of program in EPG Page */
		 int totalProgram = 0;
		 boolean painted = false;
		 
		 for (int channelNumber = 0 ; channelNumber < page.getAiringList().size() ; channelNumber++) {
	
			 ArrayList<VSAiring> programList = page.getAiringList().get(channelNumber);
			 totalProgram += page.getAiringList().get(channelNumber).size(); // totalProgram keep total number of program in EPG Page
			 
			 if (previousProgramView != null) {
				 
				 /** Paint them back to originalColor */
				 if ( page.getAiringList().get(channelNumber).size() != 0 ) {
					 // The restore color follows the 1-based channel number's parity: channel 1
					 // gives rgb(218, 218, 218), channel 2 rgb(246, 246, 246). For an empty row
					 // backColor keeps its previous value, 0 at first; the restore repeats at the
					 // start of each row scanned until a match is painted.
					 backColor = ( (previousChannelNumber-1) % 2 == 0 ? Color.rgb(218,218,218) : Color.rgb(246,246,246) ) ;
				 }
				 
				 previousProgramView.changeBackgroundColor(backColor) ;
				 previousProgramView.setDefaultColor(backColor) ;
				 
				 previousProgramView.setTextColor( programViewTextColor ) ;
				 previousProgramView.setDefaultTextColor( programViewTextColor ) ;
			 }
			 
			 for (int i = 0; i < programList.size(); i++) {
				 
				 VSAiring air = programList.get(i);
				 
				/** Detect current paintable program according to given Channel, EPG Page and current global time */
				 if ((EPGFragment.CURRENT_CHANNEL-1) / (EPGFragment.CHANNELS_PER_PAGE) != page.getPageNumberY() || 
						 channelNumber != (EPGFragment.CURRENT_CHANNEL-1) % EPGFragment.CHANNELS_PER_PAGE ||
						 !isCurrentAiring(air)) {
					 updateTitleBar(null) ;
					 continue ;
				 }
					 
				/** Given program is current time and channel match the correct ones 
				 * so paint them to given specifications 
				*/ 
				 if (page.getProgramViewList().get(i+totalProgram-page.getAiringList().get(channelNumber).size()) != null) {
					
					 // Paint the view to the current airing color
					 page.getProgramViewList().get(i + totalProgram - page.getAiringList().get(channelNumber).size()).changeBackgroundColor(colorNow);
					 page.getProgramViewList().get(i + totalProgram - page.getAiringList().get(channelNumber).size()).setDefaultColor(colorNow) ;
					
					 // Paint the text to white
					 page.getProgramViewList().get(i + totalProgram - page.getAiringList().get(channelNumber).size()).setTextColor(colorNowText) ;
					 page.getProgramViewList().get(i + totalProgram - page.getAiringList().get(channelNumber).size()).setDefaultTextColor(colorNowText) ;
					 
					 previousProgramView = page.getProgramViewList().get(i + totalProgram - page.getAiringList().get(channelNumber).size());
					 backAiring = air ;
					 updateTitleBar(air) ;
					 previousChannelNumber = EPGFragment.CURRENT_CHANNEL ;
					 painted = true ;
				 }
				 // Scanning a row stops at the first match, whether or not that match had a view
				 // to paint.
				 break ;
			 }
			 if ( painted ) {
				 return ;
			 }
		 }
	}
	
	/**
	 * Moves the current-time line and the shade over the past, and sets nowCoord to the start of
	 * the page holding the line. The timestamp is written only at the end, so early returns do not
	 * delay the next attempt.
	 */
	public void drawTimeLine(EPGPage page) {
		
		if ( System.currentTimeMillis() - timelineLastDrawn < timelineRefreshInterval ) {
			return ;
		}
		
		/** If epgPage does not contain time line no need to paint. */
		 if (!EPGPageIdentifierUtil.containsTimeLine(page.getEPGPageIdentifier())) {
			 return ;
		 }
	
		// Minutes from the page start to now become pixels, plus the page's origin, e.g. 45
		// minutes at 6 px per minute on page 2 of width 1080 gives 270 + 2160 = 2430.
		int leftMarginMinute = EPGPageIdentifierUtil.timeLineLeftMarginMinute(
				Integer.parseInt(page.getEPGPageIdentifier().getStartTime()));
		
		int leftMargin = (epgScrollerWidth * leftMarginMinute) / (CoreMainActivity.HOURS_PER_PAGE * 60);
		leftMargin += (page.getPageNumberX() * epgScrollerWidth) ; 
		
		// nowCoord is the left edge of the page containing the line, e.g. 1080 * (2430 / 1080) =
		// 2160; on the first page it is todayCoord.
		if ( leftMargin < epgScrollerWidth ) {
			nowCoord = todayCoord ;
		}
		else {
			nowCoord = epgScrollerWidth * (leftMargin / epgScrollerWidth); 
		}
		
		// The 3 px line spans the full content height, across every channel page.
		if ( timeLine == null ) {
			 timeLine = new View(contents.getContext()) ;
			 timeLine.setBackgroundColor(Color.rgb(227, 6, 19)) ;
			 RelativeLayout.LayoutParams timeLineParams = 
					 new RelativeLayout.LayoutParams(timelineWidth, totalContentsHeight);
			 timeLineParams.leftMargin = leftMargin	;
			 timeLineParams.topMargin = 0 ;
			 contents.addView(timeLine, timeLineParams) ;
		}
		else {
			 RelativeLayout.LayoutParams timeLineParams = (RelativeLayout.LayoutParams) timeLine.getLayoutParams() ;
			 timeLineParams.leftMargin = leftMargin	;
			 timeLine.setLayoutParams(timeLineParams);
			 timeLine.bringToFront();
		}
		
		if ( timeLineShade == null ) {
			 timeLineShade = new View(contents.getContext()) ;
			 timeLineShade.setBackgroundColor(Color.argb(127, 178, 178, 178)) ;
			 // The shade starts at the content's left edge and ends at the line, so it also covers
			 // every earlier time page.
			 RelativeLayout.LayoutParams timeLineShadeParams = new RelativeLayout.LayoutParams(leftMargin , totalContentsHeight);
			 contents.addView(timeLineShade, timeLineShadeParams) ;
		}
		else {
			 RelativeLayout.LayoutParams timeLineShadeParams = (RelativeLayout.LayoutParams) timeLineShade.getLayoutParams() ;
			 timeLineShadeParams.width = leftMargin	;
			 timeLineShade.setLayoutParams(timeLineShadeParams);
			 timeLineShade.bringToFront();
		}
		
		timelineLastDrawn = System.currentTimeMillis() ;
	}
	
	/**
	 * Shows a focusable channel list under the channels bar, sorted by number and scrolled to the
	 * first channel of the current vertical page. Each call builds a new window and replaces the
	 * sort buttons' listeners, so they act on this call's lists.
	 */
	public void showChannelPopUp() {
		// Prepare channelsListView
		final CopyOnWriteArrayList<VSChannel> sourceChannels = ChannelSourceHandler.channelArray.getChannelList();
		final ArrayList<VSChannel> channelList = new ArrayList<VSChannel>();
		channelList.addAll(sourceChannels);
		Collections.sort(channelList, VSChannel.VSCHANNELNOCOMPARATOR);
		channelsListView.setAdapter(new ChannelsListAdapter(this, channelList));
		// The selection is an index into the number-sorted list, e.g. page 2 at 8 per page selects
		// item 16.
		channelsListView.setSelection(EPGController.epgPage.getPageNumberY() * EPGFragment.CHANNELS_PER_PAGE);
		
		// Setup buttons
		sortNumericallyButton.setSelected(true);
		sortNumericallyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Numeric sort rebuilds a fresh copy from the source, while the alphabetical
				// button below sorts the captured list in place.
				final ArrayList<VSChannel> channelList = new ArrayList<VSChannel>();
				channelList.addAll(sourceChannels);
				Collections.sort(channelList, VSChannel.VSCHANNELNOCOMPARATOR);
				channelsListView.setAdapter(new ChannelsListAdapter(EPGPageDrawer.this, channelList));
				sortAlphabeticallyButton.setSelected(false);
				sortNumericallyButton.setSelected(true);
			}
		});
		sortAlphabeticallyButton.setSelected(false);
		sortAlphabeticallyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Collections.sort(channelList, VSChannel.VSCHANNELNAMECOMPARATOR);
				channelsListView.setAdapter(new ChannelsListAdapter(EPGPageDrawer.this, channelList));
				sortAlphabeticallyButton.setSelected(true);
				sortNumericallyButton.setSelected(false);
			}
		});
		
		popUpWindow = new PopupWindow(this);
		popUpWindow.setContentView(channelsPopupLayout);
		popUpWindow.setWidth((int)(channelsBarWidth * 2.15));
		popUpWindow.setHeight(channelScrollerHeight);
		popUpWindow.setFocusable(true);
		// A non-null background lets the focusable popup be dismissed by touches outside it.
		popUpWindow.setBackgroundDrawable(new BitmapDrawable());

		// showAtLocation takes screen coordinates, so the bar's on-screen position is read; the
		// popup appears at x 0, 5 px below the bar's bottom edge.
		int[] location = new int[2];

		// Get the channels bar's location on screen
		channelsBar.getLocationOnScreen(location);

		// Using location, the PopupWindow will be displayed right under the channels bar
		popUpWindow.showAtLocation(channelsBar, Gravity.NO_GRAVITY, 0, location[1] + channelsBarHeight + 5);
	}
	
	/**
	 * Adds a 40 x 40 px spinner to the content layout at once, at content coordinates;
	 * prepareProgressBarAtCoord builds the same spinner without adding it.
	 */
	public ProgressBar createProgressBarAtCoord(int leftMargin, int topMargin) {
		ProgressBar progressBar = new ProgressBar(activity);
		
		RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(40, 40);
		progressBarParams.leftMargin = leftMargin;
		progressBarParams.topMargin = topMargin;
		contents.addView(progressBar, progressBarParams);
		
		return progressBar;
	}
	
	public ProgressBar prepareProgressBarAtCoord(int leftMargin, int topMargin) {
		ProgressBar progressBar = new ProgressBar(activity);
		
		RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(40, 40);
		progressBarParams.leftMargin = leftMargin;
		progressBarParams.topMargin = topMargin;
		progressBar.setLayoutParams(progressBarParams);
		
		return progressBar;
	}
	
	/**
	 * Placement comes from the params already set on the bar, e.g. by prepareProgressBarAtCoord.
	 */
	public void addProgressBar(ProgressBar progressBar) {
		contents.addView(progressBar);
	}

	public PopupWindow getPopUpWindow() {
		return popUpWindow;
	}

	/**
	 * Writes the screen size and the main frame sizes to standard output.
	 */
	public void printInfo() {
		System.out.println("Screen Width: " + CoreMainActivity.REAL_SCREEN_WIDTH +
				"\nScreen Height: " + CoreMainActivity.REAL_SCREEN_HEIGHT +
				"\nchannelScrollerWidth: " + channelScrollerWidth +
				"\nchannelScrollerHeight: " + channelScrollerHeight +
				"\nchannelScrollerTopMargin: " + channelScrollerTopMargin +
				"\nepgScrollerWidth: " + epgScrollerWidth +
				"\nepgScrollerHeight: " + epgScrollerHeight +
				"\nepgScrollerTopMargin: " + epgScrollerTopMargin +
				"\nepgScrollerLeftMargin: " + epgScrollerLeftMargin +
				"\ntimeScrollerWidth: " + timeScrollerWidth +
				"\ntimeScrollerHeight: " + timeScrollerHeight +
				"\ntimeScrollerLeftMargin: " + timeScrollerLeftMargin +
				"\ntimeScrollerTopMargin: " + timeScrollerTopMargin
				);
	}
	
	/** Round channelScrollerHeight to be divisible by EPGFragment.CHANNELS_PER_PAGE */
	private void roundChannelScrollerHeight() {
			// Rounds down so every row gets the same whole-pixel height, e.g. 487 at 8 per page
			// becomes 480, 60 px per row.
			EPGPageDrawer.channelScrollerHeight -= 
			(EPGPageDrawer.channelScrollerHeight % EPGFragment.CHANNELS_PER_PAGE);
	}
	
	/** Round epgScrollerWidth to be divisible by CoreMainActivity.HOURS_PER_PAGE * 60 */
	private void roundEPGScrollerWidth() {
		// Rounds to the nearest multiple of HOURS_PER_PAGE * 60, with a remainder of half or more
		// rounding up, so each minute is a whole number of pixels: with 3-hour pages, 1000 becomes
		// 1080 and 950 becomes 900.
		if ((EPGPageDrawer.epgScrollerWidth % (CoreMainActivity.HOURS_PER_PAGE * 60)) >= (CoreMainActivity.HOURS_PER_PAGE * 30) ) { // Round up operation
			EPGPageDrawer.epgScrollerWidth += (60 * CoreMainActivity.HOURS_PER_PAGE) 
					- (EPGPageDrawer.epgScrollerWidth % (60 * CoreMainActivity.HOURS_PER_PAGE));
		}
		else { // Round down operation
			EPGPageDrawer.epgScrollerWidth -= (EPGPageDrawer.epgScrollerWidth % (60 * CoreMainActivity.HOURS_PER_PAGE));
		}	
	}
	
	/** Initialize dimensions and margins of the frame views and time bar labels */
	private void initializeViewDimension() {
		// Frames stack upward from the fragment bottom: schedule and channel list, then the time
		// ruler and channels bar, then the shortcut bar, and the title bar takes the remaining
		// height at the top, so its top margin works out to 0. The channel column gets the screen
		// width the schedule leaves.
		EPGPageDrawer.channelScrollerTopMargin = 
				EPGFragment.epgFragmentHeight - channelScrollerHeight;
		channelScrollerWidth = CoreMainActivity.REAL_SCREEN_WIDTH - epgScrollerWidth;
		epgScrollerHeight = channelScrollerHeight;
		epgScrollerTopMargin = channelScrollerTopMargin;
		epgScrollerLeftMargin = channelScrollerWidth;
		timeScrollerWidth = epgScrollerWidth;
		timeScrollerHeight = 
				(epgScrollerHeight * Integer.parseInt(getResources().getString(R.string.epg_timescroller_height_multiplier))) / 100;
		timeScrollerLeftMargin = epgScrollerLeftMargin;
		timeScrollerTopMargin = EPGFragment.epgFragmentHeight
				- timeScrollerHeight - epgScrollerHeight;
		channelsBarWidth = channelScrollerWidth;
		channelsBarHeight = timeScrollerHeight;
		channelsBarTopMargin = timeScrollerTopMargin;
		timeBarWidth = CoreMainActivity.REAL_SCREEN_WIDTH;
		timeBarHeight = timeScrollerHeight;
		timeBarTopMargin = EPGFragment.epgFragmentHeight
							- timeBarHeight - timeScrollerHeight - epgScrollerHeight;
		titleBarWidth = timeBarWidth;
		titleBarHeight = timeBarTopMargin;
		titleBarTopMargin = EPGFragment.epgFragmentHeight
							- titleBarHeight - timeBarHeight - timeScrollerHeight - epgScrollerHeight;
		
		// The label widths are fractions of 1024 that sum to 1024, so together they span the time
		// bar, apart from integer truncation.
		nowLabelWidth       = (timeBarWidth * 105) / 1024;
		nowLabelHeight      = timeBarHeight;
		primeTimeLabelWidth = (timeBarWidth * 97)	  / 1024;
		primeTimeLabelHeight = timeBarHeight;
		invisibleLabelWidth = (timeBarWidth * 553) / 1024;
		invisibleLabelHeight = timeBarHeight;
		todayLabelWidth     = (timeBarWidth * 75 ) / 1024;
		todayLabelHeight    = timeBarHeight;
		tomorrowLabelWidth  = (timeBarWidth * 100) / 1024;
		tomorrowLabelHeight = timeBarHeight;
		thirdDayLabelWidth	= (timeBarWidth * 94 ) / 1024;
		thirdDayLabelHeight = timeBarHeight;
	}
	
	/** Initialize coords of Today, Tomorrow, Third Day and Prime Time. */
	private void initializeDayCoords() {
		// Tomorrow and the third day lie one and two days' worth of pages to the right of today.
		todayCoord = startXCoord;
		tomorrowCoord = todayCoord + (epgScrollerWidth * TIME_PAGE_COUNT_PER_DAY);
		thirdDayCoord = todayCoord + (epgScrollerWidth * TIME_PAGE_COUNT_PER_DAY * 2);
		
		// Initialization of Prime Time coordinate (prime time starts at 18:00)
		int primeTimeOffset;
		// Counts pages from the first page to the one containing 18:00, wrapping to the next day
		// when the start is later: with 3-hour pages, start 9 gives 3 and start 21 gives 8 - 1 = 7
		// pages, 21 hours on. If 18 is not a page boundary the division lands on the page
		// containing it, e.g. 4-hour pages from 8 give page 2, starting at 16:00.
		if ( initialPageStartTime <= 18 ) {
			primeTimeOffset = (18 - initialPageStartTime) / CoreMainActivity.HOURS_PER_PAGE;
		}
		else {
			primeTimeOffset = TIME_PAGE_COUNT_PER_DAY
					- (initialPageStartTime - 18) / CoreMainActivity.HOURS_PER_PAGE;
		}
		primeTimeCoord = startXCoord + (epgScrollerWidth * primeTimeOffset);
	}

}
