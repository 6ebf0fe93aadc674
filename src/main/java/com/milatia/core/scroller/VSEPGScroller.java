package com.milatia.core.scroller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.Scroller;

import com.milatia.core.listener.EPGScrollViewListener;

/**
 * The programme grid of the guide. It scrolls its one child, the whole grid, in both directions,
 * snaps to the nearest page when the finger lifts and then reports the page to
 * epgScrollViewListener. The channel list and the hour labels follow its scroll position.
 */
public class VSEPGScroller extends HorizontalScrollView {

	/** True while a finger is on the grid. */
	public boolean isClicked = false;
	/** False from the first drag until the snap to a page has ended. */
	public boolean scrollDone = true;
	public EPGScrollViewListener epgScrollViewListener;

	private VSChannelScroller channelScroller;
	private final Scroller pager;
	private final int touchSlop;
	private float downX, downY, lastX, lastY;
	private final Runnable snapTask = new Runnable() {
		@Override
		public void run() {
			// Returns false once the snap has run its 500 ms. The final position is still applied
			// below before the page is reported.
			boolean moving = pager.computeScrollOffset();
			scrollTo(pager.getCurrX(), pager.getCurrY());
			if (moving) {
				// One step per frame until the Scroller is done.
				postOnAnimation(this);
			} else {
				scrollDone = true;
				// The page is reported by the middle point of the visible area, not by its
				// top-left corner.
				epgScrollViewListener.epgPageChanged(getCurrScrollMiddleX(), getScrollY() + getHeight() / 2);
			}
		}
	};

	public VSEPGScroller(Context context) {
		super(context);
		pager = new Scroller(context);
		// Movements within this many pixels of the down point still count as a tap.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setHorizontalScrollBarEnabled(false);
	}

	public void setChannelScroller(VSChannelScroller channelScroller) {
		this.channelScroller = channelScroller;
	}

	public int getCurrScrollMiddleX() {
		return getScrollX() + getWidth() / 2;
	}

	/** The grid keeps the size its layout params give, not only the size of the pages drawn so far. */
	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
			int parentHeightMeasureSpec, int heightUsed) {
		ViewGroup.LayoutParams params = child.getLayoutParams();
		// Layout params must hold pixel sizes. The grid is measured at exactly those, whatever
		// size this view has.
		child.measure(MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (channelScroller != null) {
			// The channel list follows only the vertical offset, and the hour labels only the
			// horizontal one.
			channelScroller.scrollTo(0, t);
		}
		ViewGroup parent = (ViewGroup) getParent();
		// Every VSTimeScroller among the siblings follows, not only the first.
		for (int i = 0; parent != null && i < parent.getChildCount(); i++) {
			if (parent.getChildAt(i) instanceof VSTimeScroller) {
				parent.getChildAt(i).scrollTo(l, 0);
			}
		}
	}

	/** Taps go to the programme views; a drag past the touch slop is taken by the grid. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startTouch(ev);
			return false;
		case MotionEvent.ACTION_MOVE:
			// Once this returns true, the rest of the gesture comes to onTouchEvent. Because
			// startTouch ran at the down event, the first move scrolls by the whole distance from
			// the down point, slop included.
			return Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			isClicked = false;
			return false;
		default:
			return false;
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startTouch(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			scrollDone = false;
			// The content moves against the finger: a finger moving 10 px left scrolls 10 px
			// right.
			scrollTo(getScrollX() + (int) (lastX - ev.getX()), getScrollY() + (int) (lastY - ev.getY()));
			lastX = ev.getX();
			lastY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			isClicked = false;
			scrollDone = false;
			int width = getWidth(), height = getHeight();
			// Rounds to the nearest page. With width 1000, scrollX 1499 snaps to 1000 and 1500
			// snaps to 2000.
			int x = ((getScrollX() + width / 2) / width) * width;
			int y = ((getScrollY() + height / 2) / height) * height;
			pager.startScroll(getScrollX(), getScrollY(), x - getScrollX(), y - getScrollY(), 500);
			postOnAnimation(snapTask);
			break;
		}
		return true;
	}

	private void startTouch(MotionEvent ev) {
		// A new touch stops a running snap, so it doesn't fight the finger. The interrupted snap
		// never reports its page.
		pager.forceFinished(true);
		removeCallbacks(snapTask);
		isClicked = true;
		downX = lastX = ev.getX();
		downY = lastY = ev.getY();
	}
}
