/*
 * Extends DrawerLayout so that the main content (child 0) receives every touch event in addition
 * to the drawer's own handling. On each release it checks where the finger lifted. If that point
 * is outside the left_drawer view it locks the drawer open; otherwise it unlocks the drawer, as
 * every other event does.
 */
package com.milatia.core.main;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.bush.milatia.R;

// Custom drawer layout to allow touch events on both the drawer and its contents
public class CustomDrawerLayout extends DrawerLayout {
    Context context;

    public CustomDrawerLayout(Context context) {
        this(context, null);
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * Scans children from last to first so the child drawn on top wins; x and y are in this
     * layout's coordinates, the right and bottom edges are exclusive, and null means no child
     * contains the point.
     */
    public View findTopChildUnder(final int x, final int y) {
        final int childCount = getChildCount();
        for (int i = childCount - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight()
                    && y >= child.getTop() && y < child.getBottom()) {
                return child;
            }
        }
        return null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The content sees the event first and its result is ignored, so the drawer still handles
        // the same event below.
        getChildAt(0).dispatchTouchEvent(ev);

        boolean setLockMode = false;

        if (ev.getAction() == MotionEvent.ACTION_UP) {

            View view = findViewById(R.id.left_drawer);
            int[] viewLocation = new int[2];
            view.getLocationOnScreen(viewLocation);
            Rect rect = new Rect(viewLocation[0], viewLocation[1],
                    viewLocation[0] + view.getWidth(), viewLocation[1]
                    + view.getHeight());
            // Raw event coordinates are compared with the drawer's screen coordinates.
            setLockMode = !rect.contains((int) ev.getRawX(), (int) ev.getRawY());
        }

        // Lock mode is reapplied on every event, so a lock set on release lasts only until the
        // next down.
        if (setLockMode)
            setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
        else
            setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        return super.dispatchTouchEvent(ev);
    }
}
