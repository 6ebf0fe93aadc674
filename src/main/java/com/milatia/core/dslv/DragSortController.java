/*
 * Handles one touch gesture at a time for a DragSortListView. On ACTION_DOWN, a hit on a row's
 * click-remove view records that row and consumes the gesture; otherwise a hit on a drag handle
 * hands the row and finger height to listView.startDrag. On the matching ACTION_UP the row is
 * removed only if the finger is still on that same row's remove view. hitPosition maps a point to
 * a row and then to a visible child view with a given id. As float view manager it snapshots the
 * row into a bitmap.
 */
package com.milatia.core.dslv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * Touch handling for a DragSortListView: a touch down on a row's drag handle starts dragging that
 * row (drag init mode ON_DOWN); with removing on, a tap on a row's click-remove view removes the
 * row (remove mode CLICK_REMOVE). As the list's float view manager it floats a picture of the row.
 */
public class DragSortController implements View.OnTouchListener,
        DragSortListView.FloatViewManager {
    /**
     * Compared with ==, so a mode set to any other value turns that behaviour off.
     */
    public static final int ON_DOWN = 0;
    public static final int CLICK_REMOVE = 1;

    private DragSortListView listView;
    private int dragHandleId;
    private int clickRemoveId;
    /**
     * Removing starts off and sorting on.
     */
    private boolean removeEnabled;
    private boolean sortEnabled = true;
    private int dragInitMode = ON_DOWN;
    private int removeMode = CLICK_REMOVE;
    /**
     * The row a remove press began on; INVALID_POSITION when no remove gesture is pending.
     */
    private int removeDownPosition = AdapterView.INVALID_POSITION;

    public DragSortController(DragSortListView listView) {
        this.listView = listView;
    }

    public void setDragHandleId(int id) {
        dragHandleId = id;
    }

    public void setClickRemoveId(int id) {
        clickRemoveId = id;
    }

    public void setRemoveEnabled(boolean enabled) {
        removeEnabled = enabled;
    }

    public void setSortEnabled(boolean enabled) {
        sortEnabled = enabled;
    }

    public void setDragInitMode(int mode) {
        dragInitMode = mode;
    }

    public void setRemoveMode(int mode) {
        removeMode = mode;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        int action = ev.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            // Reset on every down so a gesture that ended without ACTION_UP leaves no pending
            // remove behind.
            removeDownPosition = AdapterView.INVALID_POSITION;
            // Checked before the drag handle, so a remove view lying inside a drag handle removes
            // rather than drags.
            if (removeEnabled && removeMode == CLICK_REMOVE && hitPosition(clickRemoveId, x, y) != AdapterView.INVALID_POSITION) {
                removeDownPosition = hitPosition(clickRemoveId, x, y);
                // Consuming the down keeps the list from starting its own click or scroll for this
                // gesture.
                return true;
            }
            int position = hitPosition(dragHandleId, x, y);
            // When startDrag refuses it returns false, and the touch falls through to the list.
            if (sortEnabled && dragInitMode == ON_DOWN && position != AdapterView.INVALID_POSITION)
                return listView.startDrag(position, y);
        } else if (action == MotionEvent.ACTION_UP && removeDownPosition != AdapterView.INVALID_POSITION) {
            int position = removeDownPosition;
            removeDownPosition = AdapterView.INVALID_POSITION;
            // Example: down on row 3's remove view, up on row 4's gives 4 != 3, so nothing is
            // removed, yet the up is still consumed.
            if (hitPosition(clickRemoveId, x, y) == position)
                listView.removeItem(position);
            return true;
        }
        return false;
    }

    /**
     * The position of the row whose view with the given id is under (x, y), else INVALID_POSITION.
     */
    private int hitPosition(int id, int x, int y) {
        // pointToPosition gives an adapter position, while getChildAt needs the index among
        // visible children: first visible 10 and position 12 give child 2.
        int position = listView.pointToPosition(x, y);
        if (position == AdapterView.INVALID_POSITION)
            return position;
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        View target = row == null ? null : row.findViewById(id);
        // Hidden or gone views never count as hit.
        if (target == null || target.getVisibility() != View.VISIBLE)
            return AdapterView.INVALID_POSITION;

        Rect hit = new Rect();
        // The drawing rect is in the target's own coordinates; offsetDescendantRectToMyCoords
        // brings it into the row's, and the row's left and top bring it into the list's, where x
        // and y are.
        target.getDrawingRect(hit);
        ((ViewGroup) row).offsetDescendantRectToMyCoords(target, hit);
        hit.offset(row.getLeft(), row.getTop());
        return hit.contains(x, y) ? position : AdapterView.INVALID_POSITION;
    }

    @Override
    public View onCreateFloatView(int position) {
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        // An off-screen or not-yet-laid-out row gives null, and startDrag then returns false
        // instead of floating anything.
        if (row == null || row.getWidth() == 0 || row.getHeight() == 0)
            return null;
        Bitmap picture = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        // The float view is a still picture of the row at drag start, not the live row.
        row.draw(new Canvas(picture));
        ImageView floatView = new ImageView(listView.getContext());
        floatView.setImageBitmap(picture);
        return floatView;
    }

    /**
     * Drops the image so the view no longer holds the snapshot bitmap.
     */
    @Override
    public void onDestroyFloatView(View floatView) {
        ((ImageView) floatView).setImageDrawable(null);
    }
}
