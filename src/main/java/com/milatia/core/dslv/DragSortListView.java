package com.milatia.core.dslv;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to a new place. A drag starts through startDrag (the
 * controller calls it when a row's drag handle is touched): the float view manager supplies a
 * picture of the row, which follows the finger while the row itself is hidden; on release the
 * drop listener gets the row's old and new positions.
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    /**
     * Makes the view that floats while a row is dragged.
     */
    public interface FloatViewManager {
        View onCreateFloatView(int position);

        void onDestroyFloatView(View floatView);
    }

    private FloatViewManager floatViewManager;
    private DropListener dropListener;
    private RemoveListener removeListener;
    private boolean dragEnabled = true;

    private View floatView;
    private View hiddenRow;
    /**
     * A value of -1 means no drag. Otherwise this holds the adapter position of the dragged row.
     */
    private int dragFrom = -1;
    private int floatY;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFloatViewManager(FloatViewManager manager) {
        floatViewManager = manager;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        removeListener = listener;
    }

    /**
     * Floats the row at position at height y; false when dragging is off or nothing floats.
     */
    public boolean startDrag(int position, int y) {
        // Only one drag runs at a time.
        if (!dragEnabled || floatViewManager == null || dragFrom != -1)
            return false;
        floatView = floatViewManager.onCreateFloatView(position);
        if (floatView == null)
            return false;
        // The float view is measured to the list's exact width and its own height, then laid out
        // at the origin. dispatchDraw moves it into place.
        floatView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        floatView.layout(0, 0, floatView.getMeasuredWidth(), floatView.getMeasuredHeight());
        dragFrom = position;
        floatY = y;
        // This is null when the row has no child view on screen; then nothing is hidden.
        hiddenRow = getChildAt(position - getFirstVisiblePosition());
        if (hiddenRow != null)
            hiddenRow.setVisibility(View.INVISIBLE);
        invalidate();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Without a drag, touches get normal ListView handling such as scrolling and clicks.
        if (dragFrom == -1)
            return super.onTouchEvent(ev);

        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_MOVE:
            floatY = (int) ev.getY();
            invalidate();
            break;
        case MotionEvent.ACTION_UP:
            endDrag(dropPosition((int) ev.getY()));
            break;
        case MotionEvent.ACTION_CANCEL:
            // A cancel ends the drag without telling the drop listener.
            endDrag(-1);
            break;
        }
        // Every event is consumed during a drag, so the list does not scroll under it.
        return true;
    }

    /**
     * The row under y; above the first row is 0 and below the last row the last position.
     */
    private int dropPosition(int y) {
        // The centre x is used so only the height decides the row.
        int position = pointToPosition(getWidth() / 2, y);
        if (position != INVALID_POSITION)
            return position;
        // With an empty adapter this gives -1, which endDrag treats as no drop.
        return y < 0 ? 0 : getCount() - 1;
    }

    private void endDrag(int to) {
        int from = dragFrom;
        // The drag state is cleared before the listener runs, so a new drag can start from within
        // it.
        dragFrom = -1;
        if (hiddenRow != null)
            hiddenRow.setVisibility(View.VISIBLE);
        hiddenRow = null;
        floatViewManager.onDestroyFloatView(floatView);
        floatView = null;
        invalidate();
        // The drop listener is called even when from equals to.
        if (to != -1 && dropListener != null)
            dropListener.drop(from, to);
    }

    /**
     * Tells the remove listener to take the row out.
     */
    public void removeItem(int which) {
        if (removeListener != null)
            removeListener.remove(which);
    }

    /**
     * After a row moved from one position to another, the rows between shift by one, and so do
     * their checked states.
     */
    public void moveCheckState(int from, int to) {
        // For example, moving from 1 to 3 shifts the states of 2 and 3 up to 1 and 2, and the old
        // state of 1 goes to 3.
        boolean fromChecked = isItemChecked(from);
        int step = from < to ? 1 : -1;
        for (int i = from; i != to; i += step)
            setItemChecked(i, isItemChecked(i + step));
        setItemChecked(to, fromChecked);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The float view is drawn after the children so it sits on top.
        super.dispatchDraw(canvas);
        if (floatView != null) {
            canvas.save();
            // The float view is centred on the finger. With floatY 300 and a height of 80, its top
            // is at 260.
            canvas.translate(0, floatY - floatView.getHeight() / 2);
            floatView.draw(canvas);
            canvas.restore();
        }
    }
}
