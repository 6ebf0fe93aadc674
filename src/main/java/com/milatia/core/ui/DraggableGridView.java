/*
 * Lays out inflated application boxes in a grid of equal cells whose column count fits the width,
 * and handles all touches itself. A quick tap reports the box under the finger to the click
 * listener, and a vertical drag past the touch slop scrolls the content. A press held for the
 * long-press period starts a drag. The dragged box is drawn on top and follows the finger, and on
 * release it is reinserted at the target cell and the rearrange listener is told.
 */
package com.milatia.core.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bush.milatia.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welderia.parser.VSApplication;

import java.util.ArrayList;

/**
 * Grid of portal application boxes (icon and name) that scrolls vertically. A tap reports the box's
 * position to the OnItemClickListener; a long press picks the box up, dragging moves it, and
 * letting go puts it at the position under the finger and tells the OnRearrangeListener.
 */
public class DraggableGridView extends ViewGroup {
	private OnRearrangeListener onRearrangeListener;
	private AdapterView.OnItemClickListener onItemClickListener;
	private final int touchSlop;
	/**
	 * Column count and cell size are set in onMeasure and then read by onLayout and indexAt;
	 * starting them at 1 keeps indexAt from dividing by zero before the first measure.
	 */
	private int columns = 1;
	private int cellWidth = 1;
	private int cellHeight = 1;
	private int contentHeight;
	/** Position of the box being dragged and of the place it would drop to; -1 when none. */
	private int dragged = -1;
	private int target = -1;
	private float downX, downY, lastY;
	private boolean moved;

	/**
	 * Runs only if the finger stays within the slop for the long-press period. downY is in view
	 * coordinates, so adding the scroll offset maps it into the content grid.
	 */
	private final Runnable startDrag = new Runnable() {
		@Override
		public void run() {
			dragged = indexAt(downX, downY + getScrollY());
			target = dragged;
			if (dragged >= 0) {
				getChildAt(dragged).setAlpha(0.6f);
				invalidate();
			}
		}
	};

	public DraggableGridView(Context context) {
		this(context, null);
	}

	public DraggableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setChildrenDrawingOrderEnabled(true);
	}

	public void setOnRearrangeListener(OnRearrangeListener onRearrangeListener) {
		this.onRearrangeListener = onRearrangeListener;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	/** Replaces the boxes with one per application, in the list's order. */
	public void createApplicationBoxes(ArrayList<VSApplication> applications, Activity activity) {
		removeAllViews();
		scrollTo(0, 0);
		LayoutInflater inflater = LayoutInflater.from(activity);
		for (VSApplication application : applications) {
			View box = inflater.inflate(R.layout.portal_app_box, this, false);
			((TextView) box.findViewById(R.id.portalAppName)).setText(application.getName());
			ImageLoader.getInstance().displayImage(application.getIconUrl(), (ImageView) box.findViewById(R.id.portalAppIcon));
			addView(box);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int boxWidth = 1;
		int boxHeight = 1;
		for (int i = 0; i < getChildCount(); i++) {
			measureChild(getChildAt(i), widthMeasureSpec, heightMeasureSpec);
			boxWidth = Math.max(boxWidth, getChildAt(i).getMeasuredWidth());
			boxHeight = Math.max(boxHeight, getChildAt(i).getMeasuredHeight());
		}
		// Example: a width of 1000 with boxes 300 wide gives 3 columns and cells 333 wide; 7 boxes
		// round up to 3 rows, so contentHeight is 3 * cellHeight.
		columns = Math.max(1, width / boxWidth);
		cellWidth = Math.max(boxWidth, width / columns);
		cellHeight = boxHeight;
		contentHeight = (getChildCount() + columns - 1) / columns * cellHeight;
		setMeasuredDimension(width, resolveSize(contentHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Each box is centred in its cell horizontally, for example (333 - 300) / 2 = 16 px
			// from the cell's left edge.
			int left = (i % columns) * cellWidth + (cellWidth - child.getMeasuredWidth()) / 2;
			int top = (i / columns) * cellHeight;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
	}

	/** The dragged box is drawn last, above the others. */
	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		if (dragged < 0 || dragged >= childCount) {
			return i;
		}
		// Moves the dragged child to the last drawing slot and shifts the ones after it down by
		// one; with 4 children and dragged 1, the order is 0, 2, 3, 1.
		return i == childCount - 1 ? dragged : i < dragged ? i : i + 1;
	}

	/** The position of the cell at these content coordinates, -1 past the last box. */
	private int indexAt(float x, float y) {
		// The column is clamped to the last one, so a touch right of the final column still picks
		// that column. A row past the last box gives -1.
		int index = (int) (y / cellHeight) * columns + Math.min(columns - 1, (int) (x / cellWidth));
		return x < 0 || y < 0 || index >= getChildCount() ? -1 : index;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Intercepting every event keeps all touches away from the boxes, so taps, scrolls and
		// drags are all decided in onTouchEvent.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			downY = y;
			lastY = y;
			moved = false;
			// Arms the long-press drag; a move past the slop, a release or a cancel removes it
			// before it fires.
			postDelayed(startDrag, LongClickRepeatPeriod.getInstance().getPeriod());
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragged >= 0) {
				getChildAt(dragged).setTranslationX(x - downX);
				getChildAt(dragged).setTranslationY(y - downY);
				int index = indexAt(x, y + getScrollY());
				// Dragging beyond the last box targets the last position, so a drop below the
				// boxes moves the box to the end.
				target = index >= 0 ? index : getChildCount() - 1;
			} else {
				if (!moved && (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop)) {
					moved = true;
					removeCallbacks(startDrag);
				}
				if (moved) {
					// The scroll is clamped between 0 and the part of the content that overflows
					// the view, so short content never scrolls.
					int maxScroll = Math.max(0, contentHeight - getHeight());
					scrollTo(0, Math.max(0, Math.min(maxScroll, getScrollY() + (int) (lastY - y))));
				}
			}
			lastY = y;
			break;
		case MotionEvent.ACTION_UP:
			removeCallbacks(startDrag);
			// If a drag started but the finger never left its cell, the drop leaves the order
			// alone and no click is reported.
			if (dragged >= 0) {
				drop(true);
			} else if (!moved) {
				int index = indexAt(x, y + getScrollY());
				if (index >= 0 && onItemClickListener != null) {
					// There is no AdapterView here, so the parent argument is null and the
					// position doubles as the id.
					onItemClickListener.onItemClick(null, getChildAt(index), index, index);
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(startDrag);
			if (dragged >= 0) {
				drop(false);
			}
			break;
		}
		return true;
	}

	/** Puts the dragged box down, at the target position when moving. */
	private void drop(boolean move) {
		View box = getChildAt(dragged);
		box.setTranslationX(0);
		box.setTranslationY(0);
		box.setAlpha(1f);
		int from = dragged;
		dragged = -1;
		// The target is an index in the list after removal. Example: with 6 boxes, moving 1 to 4
		// removes index 1 and then inserts at 4, so the box ends up at position 4.
		if (move && target != from) {
			removeViewAt(from);
			addView(box, target);
			if (onRearrangeListener != null) {
				onRearrangeListener.onRearrange(from, target);
			}
		}
	}
}
