package com.milatia.core.scroller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.TextView;

import com.milatia.core.controller.ChannelSourceHandler;
import com.milatia.core.epg.EPGController;
import com.milatia.core.epg.EPGPageDrawer;
import com.milatia.core.fragment.EPGFragment;
import com.milatia.core.listener.EPGScrollViewListener;
import com.milatia.core.listener.LoadOperationListener;
import com.welderia.supertvcommunicator.BaseCommand;
import com.welderia.supertvcommunicator.Mapper;
import com.welderia.supertvcommunicator.SetChannelCommand;
import com.welderia.supertvcommunicator.VSChannelFromTV;
import com.welderia.supertvcommunicator.VSSuperTVCommunicator;
import com.welderia.vsgracenoteparser.VSChannelArray;

import java.util.HashMap;

/**
 * Vertical channel list of the EPG that snaps a page at a time on release and highlights the
 * current channel row.
 */
@SuppressLint("ClickableViewAccessibility")
public class VSChannelScroller extends ScrollView implements LoadOperationListener {

	public boolean isClicked = false;
	private RelativeLayout mBase;
	/**
	 * Static, so all instances share the last row's top margin; empty rows are stacked below it.
	 */
	private static int topMargin;
	/**
	 * Read once at construction, so a later replacement of the shared array is not seen here.
	 */
	private VSChannelArray channelArray = ChannelSourceHandler.channelArray;
	protected VSSuperTVCommunicator tvCommunicator = VSSuperTVCommunicator.getInstance();
	protected Mapper mapper = Mapper.getInstance();
	private EPGScrollViewListener epgScrollViewPageListener;
	private long lastTouchTime = -1;
	private LinearLayout lastClickedChannelLayout = null;
	/**
	 * Pixels cut from each row height to leave a gap between rows.
	 */
	private int channelSeparatorLength = 2;
	private LinearLayout channelContainer;
	private TextView channelNoTextView;
	private TextView channelNameTextView;
	private int currentChannelColor;
	private int previousChannelColor;
	private TextView previousChannelNoTextView;
	private TextView previousChannelNameTextView;
	private LinearLayout previousChannelView;
	private boolean disableTouch;
	private boolean emptyChannelsDrawn;
	private VSEPGScroller vsEPGScroller;
	private EPGPageDrawer epgPageDrawer;
	private VSChannelFromTV currentChannelFromTV;
	public int CURRENT_CHANNEL;

	/**
	 * Keyed by channel number, used to find a row for highlighting; equal channel numbers
	 * overwrite each other.
	 */
	private HashMap<Integer, LinearLayout> channelViewHashMap = new HashMap<Integer, LinearLayout>();
	/**
	 * Keyed by row number as a string, so each row is drawn only once.
	 */
	private HashMap<String, Boolean> channelsHashMap = new HashMap<String, Boolean>();

	public VSChannelScroller(Context context, AttributeSet attrs) {
		super(context, attrs);

		currentChannelColor = Color.rgb(20, 10, 20);
		previousChannelColor = 0;
		emptyChannelsDrawn = false;
		disableTouch = false;

		init();
	}

	public VSChannelScroller(Context context, EPGPageDrawer epgPageDrawer) {
		super(context);

		this.epgPageDrawer = epgPageDrawer;

		this.vsEPGScroller = epgPageDrawer.getVSEPGScroller();

		currentChannelColor = Color.rgb(20, 10, 20);
		previousChannelColor = 0;
		emptyChannelsDrawn = false;
		disableTouch = false;

		init();
	}

	public void setClicked(boolean clicked) {

		this.isClicked = clicked;
	}

	/*
	 * When set, touch events on this scroller are consumed without scrolling.
	 * */
	public void setDisableTouch(boolean disabled) {
		disableTouch = disabled;
	}

	public boolean getDisableTouch() {
		return disableTouch;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void init() {

		setVerticalScrollBarEnabled(false);

		mBase = new RelativeLayout(this.getContext());

		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, EPGPageDrawer.totalContentsHeight);

		mBase.setBackgroundColor(Color.rgb(155, 155, 155));

		addView(mBase, lp);

		setOnTouchListener(new ScrollPager(this, mBase));

		CURRENT_CHANNEL = 1;
		Log.d("CustomChannels", "CURRENT_CHANNEL in scroller = " + CURRENT_CHANNEL);

		// Posted so the initial scroll runs after layout, when the content height is known.
		this.post(new Runnable() {

			@Override
			public void run() {

				VSChannelScroller.this.scrollTo(0, EPGPageDrawer.startYCoord);
			}
		});
	}

	/**
	 * Snaps the list to whole pages of height h when the finger lifts, then reports the page
	 * reached.
	 */
	private class ScrollPager implements OnTouchListener {

		private Scroller scroller;
		private ScrollView mScrollView;
		private ViewGroup mContentView;
		private Runnable task;
		private int currScrollMiddleY;

		public ScrollPager(ScrollView scrollView, ViewGroup contentView) {

			mScrollView = scrollView;
			mContentView = contentView;
			scroller = new Scroller(mScrollView.getContext(), null);
			task = new Runnable() {

				@Override
				public void run() {

					// Steps the animation one frame and reposts itself until the scroller
					// finishes.
					scroller.computeScrollOffset();
					mScrollView.scrollTo(0, scroller.getCurrY());
					if (!scroller.isFinished())
						mScrollView.post(this);
					else {

						isClicked = false;
						// Needs the page listener to be set before the first snap ends, or this
						// throws; a list inflated from a layout has no grid and reports no page.
						if (vsEPGScroller != null)
							epgScrollViewPageListener.epgPageChanged(vsEPGScroller.getCurrScrollMiddleX(), currScrollMiddleY);
					}
				}
			};
		}

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// Any new touch stops a running snap so it does not fight the finger.
			scroller.forceFinished(true);
			mScrollView.removeCallbacks(task);
			isClicked = true;

			// Multi-touch is left to the normal handling.
			if (event.getPointerCount() > 1)
				return false;

			if (event.getAction() == MotionEvent.ACTION_UP) {

				int h = mScrollView.getHeight();

				int desiredPaddingTop = mContentView.getPaddingTop();

				int desiredPaddingBottom = mContentView.getHeight() - mContentView.getPaddingBottom();

				int maxY = desiredPaddingBottom - h;

				// A release 37% of a page past the middle is enough to move to the next page, e.g.
				// h = 1000 gives a 370 px threshold.
				int threshold = h * 37 / 100;

				int currScrollY = mScrollView.getScrollY();
				float y = event.getY();

				int currScrollMiddle = currScrollY + h / 2 - desiredPaddingTop;

				// Touching in the lower half pulls the snap target up, touching in the upper half
				// pushes it down, giving the snap a bias toward the touch side.
				if (y > h / 2)
					currScrollMiddle -= threshold;
				else
					currScrollMiddle += threshold;

				currScrollMiddleY = currScrollMiddle;
				// Rounds down to a page start; e.g. h = 1000, middle 1870 gives 1000.
				int desiredScrollMiddle = (currScrollMiddle / h) * h + desiredPaddingTop;

				// Clamped into the scrollable range so the snap never overshoots either end.
				int fixY = Math.min(maxY, desiredScrollMiddle);
				fixY = Math.max(fixY, desiredPaddingTop);

				int heightScrolled = fixY - currScrollY;

				// The snap animation takes 500 ms.
				scroller.startScroll(0, currScrollY, 0, heightScrolled, 500);
				mScrollView.post(task);

				return true;
			}
			else
				return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {

		if (disableTouch)
			return true;

		return super.onTouchEvent(e);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		// While the EPG grid is being touched, this list does not steal the gesture. A list
		// inflated from a layout has no grid.
		if(vsEPGScroller != null && vsEPGScroller.isClicked)
			return false;
		else
			return super.onInterceptTouchEvent(e);
	}

	/*
	 * Function named loadChannelNames draws the channel rows in the given
	 * index range to the epg page, and fills the last page with empty rows.
	 * */
	public void loadChannelNames(int minIndex, int maxIndex) {

		// maxIndex is exclusive and clipped to the channel count; minIndex is raised to 0.
		int numberOfSourceChannels = channelArray.getChannelList().size();

		// Limiting maximum index for creating content by maximum
		// number of channels.
		if (numberOfSourceChannels <= maxIndex)
			maxIndex = numberOfSourceChannels;

		// If minimum index is less then 0, then reassign it to 0
		if (minIndex < 0)
			minIndex = 0;

		// Doing all job in this loop
		for (int i = minIndex; i < maxIndex; ++i) {

			if (channelArray != null)
				// Calling drawChannels to draw channels to epg page above mBase.
				// First parameter is channel index, which is trivial. Because
				// in array of channels, index starts from 0, and actual is i + 1
				drawChannelName(i + 1, channelArray.getChannelList().get(i).getName(), i, channelArray.getChannelList().get(i).getChannelNo());

			// After the last channel, the rest of the last page
			// is filled with empty rows once
			if (i == channelArray.getChannelList().size() - 1 && !emptyChannelsDrawn) {

				// E.g. 8 per page and 21 channels gives 8 - 5 = 3 empty rows; an exact multiple
				// gives 8, which means no rows are needed.
				int emptyChannelsToDraw = EPGFragment.CHANNELS_PER_PAGE - channelArray.getChannelList().size() % EPGFragment.CHANNELS_PER_PAGE;

				if (emptyChannelsToDraw != EPGFragment.CHANNELS_PER_PAGE) {
					// If its true, we will draw empty channels
					drawEmptyChannels(emptyChannelsToDraw);
				}

				// Set even when no rows are drawn so the filler is never added twice.
				emptyChannelsDrawn = true;
			}
		}
	}

	// This method draws the channel name rows from top to bottom

	/*
	 * It draws a channel row with channel number and channel name, and
	 * the background color for the row.
	 * 
	 * channelName is string which contains channel name.
	 * 
	 * rowIndex is index of row for coloring every second row with a
	 * different gray shade as background color.
	 * */
	@SuppressWarnings("deprecation")
	@SuppressLint("ClickableViewAccessibility")
	public void drawChannelName(int rowNo, String channelName, int rowIndex, int channelNo) {

		// A row already drawn is skipped, so repeated page loads add no duplicates.
		if(channelsHashMap.containsKey(generateKey(rowNo)))
			return;

		// Calculating width of channel container (which consists from 
		// channel number and name)
		
		int channelContainerWidth = EPGPageDrawer.channelScrollerWidth;
		
		// Calculating height of each channel row
		int channelRowHeight = EPGPageDrawer.channelScrollerHeight / EPGFragment.CHANNELS_PER_PAGE;
		
		// Setting top margin of channel row which changes with each channel calling
		topMargin = EPGPageDrawer.channelScrollerHeight / EPGFragment.CHANNELS_PER_PAGE;
		
		// Gives topMargin = row height × (rowNo - 1); a rowNo beyond the list leaves one row
		// height.
		for (int j = 0; j < channelArray.getChannelList().size(); j++)
			if (j == rowNo - 1)
				topMargin *= j;

		// This is Linear Layout to stack channel number
		// and name contents vertically
		channelContainer = new LinearLayout(this.getContext());
		channelContainer.setOrientation(LinearLayout.VERTICAL);
		channelContainer.setPadding(9, 4, 10, 4);
		
		// Setting ChannelContainerView (linear layout) top
		// position using parameters
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(channelContainerWidth, channelRowHeight - channelSeparatorLength);
		layoutParams.topMargin = topMargin;
		channelContainer.setLayoutParams(layoutParams);

		// Channel number text view
		channelNoTextView = new TextView(this.getContext());
		LinearLayout.LayoutParams channelNoTextViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		channelNoTextView.setLayoutParams(channelNoTextViewParams);
		channelNoTextView.setBackgroundColor(Color.TRANSPARENT);
		channelNoTextView.setTextColor(Color.rgb(60, 60, 60));
		channelNoTextView.setGravity(Gravity.LEFT);

		// Setting text size as ratio to its total height
		String channelNoText = channelNo < 10 ? "0" + channelNo : "" + channelNo;
		SpannableString ss1 = new SpannableString(channelNoText);
		ss1.setSpan(new StyleSpan(Typeface.BOLD), 0, ss1.length(), 0);
		// Number text is about a fifth of the row height, e.g. 96 px rows give 20 px text.
		channelNoTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(channelRowHeight / 4.8));
		channelNoTextView.setText(ss1);

		// Channel name text view
		channelNameTextView = new TextView(this.getContext());
		LinearLayout.LayoutParams channelNameTextViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		channelNameTextView.setLayoutParams(channelNameTextViewParams);
		channelNameTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
		channelNameTextView.setTextColor(Color.rgb(60, 60, 60));
		channelNameTextView.setBackgroundColor(Color.TRANSPARENT);
		channelNameTextView.setSingleLine();
		channelNameTextView.setEllipsize(TextUtils.TruncateAt.END);
		// Setting text view contents as bold
		SpannableString ss = new SpannableString(channelName);
		ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length(), 0);
		// Name text is larger, e.g. 96 px rows give 27 px text.
		channelNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(channelRowHeight / 3.5));
		channelNameTextView.setText(ss);



		// Adding number and name to ChannelContainerView (linear layout)
		channelContainer.addView(channelNoTextView);
		channelContainer.addView(channelNameTextView);



		// Alternating the row background between a darker
		// and a lighter gray shade
		int color = rowIndex % 2 == 0 ? 218 : 246;
		int rowColor = Color.rgb(color,color,color);
		if (rowNo == CURRENT_CHANNEL) {

			Log.d("CustomChannels", "CURRENT_CHANNEL equals index so painting index = " + CURRENT_CHANNEL);
			// Remembers the normal shade so the row can be restored when another channel becomes
			// current.
			previousChannelColor = rowColor;

			// Runs before this row is put in the channel map, so it restores the old highlight but
			// cannot find this row yet; the lines below highlight it directly.
			paintCurrentChannel(ChannelSourceHandler.channelArray.getChannelList().get(CURRENT_CHANNEL - 1).getChannelNo());

			channelContainer.setBackgroundColor(currentChannelColor);

			previousChannelView = channelContainer;
			previousChannelNameTextView = channelNameTextView;
			previousChannelNoTextView = channelNoTextView;

			previousChannelNoTextView.setTextColor(Color.WHITE);
			previousChannelNameTextView.setTextColor(Color.WHITE);
		}
		else
			channelContainer.setBackgroundColor(rowColor);

		final String channelNoString = "" + channelNo;

		// Setting on click listener on the channel row container
		// as double tap listener, which selects the channel and
		// switches the TV to it
		channelContainer.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Two clicks on the same row within 250 ms count as a double tap
				
				long clickTime = System.currentTimeMillis();
				// A second click on the same row within 250 ms is a double tap; any other click
				// only arms the next one.
				if (clickTime - lastTouchTime < 250 && v == lastClickedChannelLayout)
				{

					final int index = rowNo;

					// Delayed 100 ms before updating the highlight, current program and time line.
					v.postDelayed(new Runnable() {

						@Override
						public void run() {

							Log.d("Paint", "Painting index " + index + " Old CURRENT_CHANNEL = " + CURRENT_CHANNEL);

							CURRENT_CHANNEL = index;

							Log.d("CustomChannels", "CURRENT_CHANNEL in scroller set to = " + CURRENT_CHANNEL);

							EPGFragment.setCURRENT_CHANNEL(CURRENT_CHANNEL);

							// A list inflated from a layout has no page drawer to repaint.
							if (epgPageDrawer != null)
								epgPageDrawer.setBackAiring(null);

							paintCurrentChannel(ChannelSourceHandler.channelArray.getChannelList().get(index - 1).getChannelNo());

							if (epgPageDrawer != null) {
								epgPageDrawer.paintCurrentProgram(EPGController.epgPage);

								epgPageDrawer.drawTimeLine(EPGController.epgPage);
							}
						}
					}, 100);

					// The TV is switched only for non-satellite channels, on a worker thread since
					// sending the command blocks.
					if (!ChannelSourceHandler.usingSatelliteChannels) {

						new Thread(new Runnable() {
							
							@Override
							public void run() {
								
								// This is to play the channel on TV...
								new SetChannelCommand(channelNoString) {

									@Override
									public void onFailure(BaseCommand.StatusCode statusCode) {

										// Just in case if the command does
										// not work, this code will execute
									}
								}.sendToTV();
							};
						}).start();
					}

					// Resetting last clicked view
					lastTouchTime = -1;
					lastClickedChannelLayout = null;
				}
				else {
					
					lastTouchTime = clickTime;
					lastClickedChannelLayout = (LinearLayout) v;
				}
			}
		});

		// The map and the drawn flag are set only after the row is built, so a thrown error leaves
		// the row drawable again.
		channelViewHashMap.put(channelNo, channelContainer);
		mBase.addView(channelContainer);

		channelsHashMap.put(generateKey(rowNo), true);

	}

	private String generateKey(int number) {

		return "" + number;
	}

	/**
	 * Restores the previously highlighted row to its saved shade and text color, then highlights
	 * the row for channelNo if it has been drawn.
	 */
	public void paintCurrentChannel(int channelNo) {

		if (previousChannelView != null)
			previousChannelView.setBackgroundColor(previousChannelColor);
		if (previousChannelNoTextView != null)
			previousChannelNoTextView.setTextColor(Color.rgb(60, 60, 60));
		if (previousChannelNameTextView != null)
			previousChannelNameTextView.setTextColor(Color.rgb(60, 60, 60));


		if (channelViewHashMap.containsKey(channelNo)) {

			Log.d("Paint", "Actually painting");

			previousChannelView = channelViewHashMap.get(channelNo);
			// Assumes the row background is a plain color, as set when drawn.
			ColorDrawable colorDrawable = (ColorDrawable) previousChannelView.getBackground();
			previousChannelColor = colorDrawable.getColor();

			previousChannelNoTextView = (TextView) channelViewHashMap.get(channelNo).getChildAt(0);
			previousChannelNameTextView = (TextView) channelViewHashMap.get(channelNo).getChildAt(1);

			previousChannelNoTextView.setTextColor(Color.WHITE);
			previousChannelNameTextView.setTextColor(Color.WHITE);
			previousChannelView.setBackgroundColor(currentChannelColor);
		}
		else
			Log.d("Paint", "Not painting");
	}

	/*
	 * This method draws the empty channel rows after the channel names in the bottom rows, in case if there is not enough channels to fill rows
	 */

	private void drawEmptyChannels(int count) {

		int channelContainerWidth = EPGPageDrawer.channelScrollerWidth;
		int channelRowHeight = EPGPageDrawer.channelScrollerHeight / EPGFragment.CHANNELS_PER_PAGE;

		for (int i = 0; i < count; i++) {

			// The topMargin should be updated with the specific height of the cell
			topMargin += channelRowHeight;

			RelativeLayout emptyRow = new RelativeLayout(this.getContext());
			RelativeLayout.LayoutParams emptyRowParams = new RelativeLayout.LayoutParams(channelContainerWidth, channelRowHeight);
			emptyRowParams.topMargin = topMargin;
			emptyRow.setBackgroundColor(Color.GRAY);
			// An empty click listener makes the filler rows consume taps.
			emptyRow.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			});
			mBase.addView(emptyRow, emptyRowParams);
		}
	}

	public void setEPGScrollViewPageListener(EPGScrollViewListener listener) {
		epgScrollViewPageListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (epgScrollViewPageListener != null)
			epgScrollViewPageListener.onChannelScrollerChanged(this, l, t, oldl, oldt);
	}

	/*
	 * Logo load callback of LoadOperationListener; nothing is done here.
	 */
	@Override
	public void logoLoadCompleted(Boolean loaded, String channelId) {

	}

	public void sortChannelListAlphabetically() {


	}
}
