/*
 * Checks the portal section's app grid against a stub TV and the stub web server: the listed apps,
 * opening an app on the TV, reordering by press and drag, a refresh interrupted by pause and
 * resume, demo mode refusing to open apps, and video search. Before each test a stub TV becomes
 * the communicator's TV and must be online, then the main screen opens, the portal section is
 * shown, and setup waits until loading has finished and the grid has boxes. Touches are built at a
 * box's centre and dispatched to the grid, so they depend on the grid's current layout.
 */
package com.milatia.core.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.bush.milatia.R;
import com.milatia.core.main.CoreMainActivity;
import com.milatia.core.ui.DraggableGridView;
import com.welderia.supertvcommunicator.DemoTV;
import com.welderia.supertvcommunicator.VSSuperTVCommunicator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import stubs.tv.TvStub;
import stubs.web.WebServicesStub;

@RunWith(RobolectricTestRunner.class)
public class PortalFragmentTest {
    private WebServicesStub web;
    private TvStub tvStub;
    private TvStub.Tv tv;
    private CoreMainActivity activity;
    private PortalFragment portal;
    private SearchView searchView;

    @Before
    public void openPortal() throws Exception {
        web = MainScreen.startServices();
        tvStub = new TvStub(0, new File("stubs/data"));
        tv = tvStub.addTv(TvStub.defaultInfo(1));
        VSSuperTVCommunicator communicator = VSSuperTVCommunicator.getInstance();
        // The TV is created from the stub's info at the loopback address.
        communicator.setTV(communicator.createTVFromResponse(tv.getInfo(), "127.0.0.1"));
        MainScreen.waitFor(() -> communicator.getTV().isOnline());
        activity = MainScreen.open();
        portal = (PortalFragment) MainScreen.show(activity, CoreMainActivity.SECTION_PORTAL, R.id.content_frame);
        searchView = (SearchView) activity.getActionBar().getCustomView();
        MainScreen.waitFor(() -> portal.isLoadFinished() && grid().getChildCount() > 0);
    }

    @After
    public void closePortal() {
        VSSuperTVCommunicator.getInstance().setTV(null);
        tvStub.stop();
        MainScreen.stopServices(web);
    }

    @Test
    public void appsOfTheTvsPortalWithoutDisabledOnesOpenOnTheTvWhenTapped() throws Exception {
        assertEquals("YouTube,Weather,News,Netflix,Browser", names());
        // Box 3 is the fourth app in the list, and tapping it makes the TV load that app's URL.
        tap(3);
        MainScreen.waitFor(() -> "http://apps.portal.example/netflix".equals(tv.getBrowserUrl()));
    }

    @Test
    public void rearrangedOrderIsKeptAfterReload() throws Exception {
        // Holding the touch for 1000 ms of looper time starts a drag, and releasing over box 2
        // moves the first app to third place while the next two each move up one.
        touch(MotionEvent.ACTION_DOWN, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        touch(MotionEvent.ACTION_MOVE, 2);
        touch(MotionEvent.ACTION_UP, 2);
        assertEquals("Weather,News,YouTube,Netflix,Browser", names());
        portal.onRefreshButtonClicked();
        MainScreen.waitFor(() -> portal.isLoadFinished() && grid().getChildCount() > 0);
        // The same order after a refresh shows that the arrangement is kept rather than rebuilt
        // from the service's order.
        assertEquals("Weather,News,YouTube,Netflix,Browser", names());
    }

    @Test
    public void aLoadPausedBeforeItsEndEndsAfterResuming() throws Exception {
        portal.onRefreshButtonClicked();
        // Pausing and resuming right after the refresh starts happens before the load can end, and
        // the wait then needs both the finished flag and the hidden overlay.
        MainScreen.controller.pause().resume();
        MainScreen.waitFor(() -> portal.isLoadFinished()
                && portal.getView().findViewById(R.id.portalAlphaLinearLayout).getVisibility() == View.INVISIBLE);
        assertEquals("YouTube,Weather,News,Netflix,Browser", names());
    }

    @Test
    public void demoModeRefusesToOpenApps() {
        // Swapping in a DemoTV after setup makes the tap show the Wi-Fi error toast instead of
        // opening the app.
        VSSuperTVCommunicator.getInstance().setTV(new DemoTV());
        tap(0);
        assertEquals(activity.getString(R.string.message_wifiError), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchedVideoIsSentToTheTv() throws Exception {
        assertEquals(View.VISIBLE, searchView.getVisibility());
        // Passing true submits the query, and the server answers with a single result.
        searchView.setQuery("football", true);
        ListView results = (ListView) portal.getView().findViewById(R.id.portalSearchList);
        MainScreen.waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
        // Clicking position 0 with a null view sends the result's video URL to the TV.
        results.performItemClick(null, 0, 0);
        MainScreen.waitFor(() -> "http://videos.portal.example/football-goals".equals(tv.getBrowserUrl()));
    }

    private DraggableGridView grid() {
        return (DraggableGridView) portal.getView().findViewById(R.id.portalgrid);
    }

    /**
     * Joins the app names with commas in child order, e.g. "A,B,C".
     */
    private String names() {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < grid().getChildCount(); i++) {
            names.append(i > 0 ? "," : "").append(((TextView) grid().getChildAt(i).findViewById(R.id.portalAppName)).getText());
        }
        return names.toString();
    }

    private void tap(int box) {
        touch(MotionEvent.ACTION_DOWN, box);
        touch(MotionEvent.ACTION_UP, box);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A touch at the centre of the box at that position. */
    private void touch(int action, int box) {
        View child = grid().getChildAt(box);
        // A box spanning left 0 to right 200 gives x = 100, and y is worked out the same way.
        float x = (child.getLeft() + child.getRight()) / 2f;
        float y = (child.getTop() + child.getBottom()) / 2f;
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        grid().dispatchTouchEvent(event);
        // The event came from obtain, so it is recycled once dispatched.
        event.recycle();
    }

}
