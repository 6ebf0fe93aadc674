/*
 * STAND-IN for the support library's DrawerLayout, which support-v4 r7 (the revision Maven
 * Central serves) does not have. A plain replacement with the members the app calls: the first
 * child is the content and fills the layout; the child with layout_gravity start (or left) is the
 * drawer, which slides in from the left edge. A tap outside an open, unlocked drawer closes it.
 * Locked open, an open drawer stays open on a tap outside (the main screen locks it on each
 * release outside the drawer, so it never opens by itself); locked closed, it closes. The open and
 * close calls work whatever the lock.
 */
package android.support.v4.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class DrawerLayout extends ViewGroup {
    public static final int LOCK_MODE_UNLOCKED = 0;
    public static final int LOCK_MODE_LOCKED_CLOSED = 1;
    public static final int LOCK_MODE_LOCKED_OPEN = 2;

    private static final int SLIDE_MILLIS = 250;

    private int lockMode = LOCK_MODE_UNLOCKED;
    private boolean drawerOpen;
    private boolean tapOutsideDrawer;

    public DrawerLayout(Context context) {
        this(context, null);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void openDrawer(View drawer) {
        slide(drawer, true);
    }

    public void openDrawer(int gravity) {
        slide(findDrawer(gravity), true);
    }

    public void closeDrawer(View drawer) {
        slide(drawer, false);
    }

    public void closeDrawer(int gravity) {
        slide(findDrawer(gravity), false);
    }

    /**
     * One shared flag stands for every drawer, whereas the support library tracks open state per
     * drawer.
     */
    public boolean isDrawerOpen(View drawer) {
        return drawerOpen && drawer != null && isDrawer(drawer);
    }

    public boolean isDrawerOpen(int gravity) {
        return drawerOpen && findDrawer(gravity) != null;
    }

    /**
     * LOCK_MODE_LOCKED_OPEN only stores the mode here; the support library's setDrawerLockMode
     * also opens the drawer for that mode.
     */
    public void setDrawerLockMode(int lockMode) {
        this.lockMode = lockMode;
        if (lockMode == LOCK_MODE_LOCKED_CLOSED) {
            closeDrawer(Gravity.START);
        }
    }

    private void slide(View drawer, boolean open) {
        if (drawer == null || open == drawerOpen) {
            return;
        }
        drawerOpen = open;
        drawer.animate().translationX(open ? 0 : -drawer.getWidth()).setDuration(SLIDE_MILLIS);
    }

    private boolean isDrawer(View child) {
        int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
        return (Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK)
                == Gravity.LEFT;
    }

    /**
     * Only a left-edge (start in left-to-right layouts) drawer is ever found; the support library
     * also handles right or end drawers.
     */
    private View findDrawer(int gravity) {
        if ((Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK)
                != Gravity.LEFT) {
            return null;
        }
        for (int i = 0; i < getChildCount(); i++) {
            if (isDrawer(getChildAt(i))) {
                return getChildAt(i);
            }
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // No edge swipe or drag is handled, unlike the support library; the drawer moves only
        // through the open and close calls or a tap outside.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            View drawer = findDrawer(Gravity.START);
            tapOutsideDrawer = drawerOpen && drawer != null
                    && ev.getX() >= drawer.getRight() + drawer.getTranslationX();
        }
        return tapOutsideDrawer;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (tapOutsideDrawer && ev.getActionMasked() == MotionEvent.ACTION_UP
                && lockMode == LOCK_MODE_UNLOCKED) {
            closeDrawer(Gravity.START);
        }
        return tapOutsideDrawer;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int exactWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int exactHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int childWidth = isDrawer(child)
                    ? getChildMeasureSpec(exactWidth, 0, child.getLayoutParams().width) : exactWidth;
            child.measure(childWidth, exactHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
            if (changed && isDrawer(child)) {
                child.setTranslationX(drawerOpen ? 0 : -child.getMeasuredWidth());
            }
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public int gravity = Gravity.NO_GRAVITY;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            TypedArray a = c.obtainStyledAttributes(attrs, new int[] {android.R.attr.layout_gravity});
            gravity = a.getInt(0, Gravity.NO_GRAVITY);
            a.recycle();
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            if (source instanceof LayoutParams) {
                gravity = ((LayoutParams) source).gravity;
            }
        }
    }
}
