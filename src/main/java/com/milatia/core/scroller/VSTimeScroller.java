/*
 * Shows the EPG time bar as a row of hour labels that the user cannot scroll. Both touch handlers
 * return false, so its position changes only when other code scrolls it. When the view is built,
 * 72 hourly labels are laid out from the page-aligned start hour. The start hour is 0 unless a
 * start index is passed to the constructor.
 */
package com.milatia.core.scroller;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milatia.core.epg.EPGPageDrawer;
import com.milatia.core.main.CoreMainActivity;

public class VSTimeScroller extends HorizontalScrollView {

	private LinearLayout mBase;
	private int currentTime;

	public VSTimeScroller(Context context) {
		super(context);
		init();
	}

	public VSTimeScroller(Context context, int startIndex) {
		super(context);
		// The start hour is set before init runs, because init reads it to place the first label.
		currentTime = startIndex;
		init();
	}

	public VSTimeScroller(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();

	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}

	@SuppressWarnings("deprecation")
	private void init() {
		
		setHorizontalScrollBarEnabled(false);

		mBase = new LinearLayout(this.getContext());
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Integer division can leave a few pixels over; the last hour of each page absorbs them.
		int timePanelWidth = EPGPageDrawer.timeScrollerWidth / CoreMainActivity.HOURS_PER_PAGE;
		int timePanelHeight = EPGPageDrawer.timeScrollerHeight;
		// One label per hour over 72 hours, starting at the page aligned hour
		for (int i = currentTime - currentTime % CoreMainActivity.HOURS_PER_PAGE; i < currentTime - currentTime % CoreMainActivity.HOURS_PER_PAGE + 72; ++i) {
			// The loop starts at the hour that begins the page. For example, with 3 hours per
			// page, a start of 14 gives labels for hours 12 to 83.
			TextView tv = new TextView(this.getContext());
			tv.setTextColor(Color.WHITE);
			
			// view width equal to time scroller width divided by hours per page
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(timePanelWidth, timePanelHeight);
			
			// The last hour of each page takes the leftover width, so each page fills the bar
			// exactly. For example, a width of 1000 over 3 hours gives 333, 333 and 334.
			if (i % CoreMainActivity.HOURS_PER_PAGE != CoreMainActivity.HOURS_PER_PAGE - 1)
				llp = new LinearLayout.LayoutParams(timePanelWidth, timePanelHeight);
			else
				llp = new LinearLayout.LayoutParams(EPGPageDrawer.timeScrollerWidth - (CoreMainActivity.HOURS_PER_PAGE - 1) * (timePanelWidth), timePanelHeight);

			// The index runs past 24 over three days, so the modulo turns it into a clock hour; 30
			// shows 06:00.
			int hour = i % 24;

			tv.setText(hour < 10 ? "0" + hour + ":00" : hour + ":00");
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (timePanelHeight / 1.9));
			tv.setGravity(Gravity.LEFT | Gravity.TOP);
			tv.setIncludeFontPadding(false);

			mBase.addView(tv, llp);
		}
		addView(mBase, lp);
	}
}
