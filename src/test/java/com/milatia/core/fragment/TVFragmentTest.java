/*
 * Drives the listings section through the MainScreen helpers against a WebServicesStub. Each test
 * builds a VSChannelArray from EPG ids, shows the section and inspects the GridView of airings it
 * fills. The default time zone is shifted around each test so that local time reads 10:00. The
 * tests cover loading the next page of channels when the grid stops at its end, filtering by
 * search text and by category, and the no-info view for channels without ids.
 */
package com.milatia.core.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;

import com.bush.milatia.R;
import com.milatia.core.controller.ChannelSourceHandler;
import com.milatia.core.main.CoreMainActivity;
import com.milatia.core.ui.FilteredTVGridAdapter;
import com.welderia.vsgracenoteparser.VSAiring;
import com.welderia.vsgracenoteparser.VSChannel;
import com.welderia.vsgracenoteparser.VSChannelArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import stubs.web.WebServicesStub;

@RunWith(RobolectricTestRunner.class)
public class TVFragmentTest {
    private WebServicesStub web;
    private TVFragment listings;
    private GridView grid;
    /**
     * Captured per instance so that stopServices can restore the zone that setDefault replaces.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void startServices() throws Exception {
        web = MainScreen.startServices();
        // 10:00 here, so the rest of the day holds programmes on every channel
        int minutes = (int) ((36000000L - System.currentTimeMillis() % 86400000L) % 86400000L / 60000);
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(minutes * 60)));
    }

    @After
    public void stopServices() {
        MainScreen.stopServices(web);
        TimeZone.setDefault(zone);
    }

    /** Opens the listings on channels 100.. with these EPG ids. */
    private void open(String... gnids) throws Exception {
        CoreMainActivity activity = MainScreen.open();
        ArrayList<VSChannel> channels = new ArrayList<VSChannel>();
        for (int i = 0; i < gnids.length; i++) {
            // Channel numbers run 100, 101, ... in argument order, so gnids[i] belongs to channel
            // 100 + i.
            channels.add(new VSChannel(100 + i, "Channel " + i, gnids[i], null));
        }
        // Assigned before the section is shown, so that it opens on exactly these channels.
        ChannelSourceHandler.channelArray = new VSChannelArray(channels);
        listings = (TVFragment) MainScreen.show(activity, CoreMainActivity.SECTION_LISTINGS, R.id.content_frame);
        grid = (GridView) listings.getView().findViewById(R.id.tvgridView);
    }

    private static String[] epgIds(int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            // Ids cycle from GN1001 to GN1036, so i = 36 gives GN1001 again and 40 channels share
            // 36 ids.
            ids[i] = String.format("GN%d", 1001 + i % 36);
        }
        return ids;
    }

    @Test
    public void nextPageOfChannelsLoadsWhenTheGridStopsAtItsEnd() throws Exception {
        open(epgIds(40));
        MainScreen.waitFor(() -> grid.getCount() > 0 && listings.isLoadFinished());
        int firstPage = grid.getCount();
        int later = 0;
        for (int i = 0; i < firstPage; i++) {
            // At most channels 100 to 135 appear on the first page; 136 to 139 must wait for the
            // next one.
            assertTrue(((VSAiring) grid.getAdapter().getItem(i)).getOwnerChannel().getChannelNo() < 136);
            later += ((VSAiring) grid.getAdapter().getItem(i)).getStartDate().after(new Date()) ? 1 : 0;
        }
        assertTrue("programmes after the one on air", later > 0);
        grid.setSelection(firstPage - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // With the last item selected, the scroll listener is called directly, as the grid would
        // call it on coming to rest.
        listings.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // the next page reaches the grid's list on the UI thread only
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // The main looper is not run inside this loop, so the count must stay at the first
            // page for the full 2 s.
            assertEquals(firstPage, grid.getAdapter().getCount());
        }
        MainScreen.waitFor(() -> grid.getCount() > firstPage && listings.isLoadFinished());
        VSAiring last = (VSAiring) grid.getAdapter().getItem(grid.getCount() - 1);
        // 139 is the fortieth channel, so the second page reaches the end of the list.
        assertEquals(139, last.getOwnerChannel().getChannelNo());
    }

    @Test
    public void searchBarFiltersByTextAndCategory() throws Exception {
        open(epgIds(36));
        MainScreen.waitFor(() -> grid.getCount() > 0 && listings.isLoadFinished());
        int all = grid.getCount();
        String title = ((VSAiring) grid.getAdapter().getItem(0)).getProgram().getTitle();
        ((EditText) listings.getView().findViewById(R.id.searchBarEditText)).setText(title.toUpperCase());
        assertTrue(grid.getAdapter() instanceof FilteredTVGridAdapter);
        assertTrue(grid.getCount() > 0 && grid.getCount() < all);
        for (int i = 0; i < grid.getCount(); i++) {
            // The text was typed in upper case, yet every row's title contains the original title,
            // so the filter ignores case.
            assertTrue(((VSAiring) grid.getAdapter().getItem(i)).getProgram().getTitle().contains(title));
        }
        ((EditText) listings.getView().findViewById(R.id.searchBarEditText)).setText("");
        // The text was cleared first, so only the category filters the grid.
        listings.getView().findViewById(R.id.searchSports).performClick();
        assertTrue(grid.getCount() > 0 && grid.getCount() < all);
        for (int i = 0; i < grid.getCount(); i++) {
            assertEquals("Sports", ((VSAiring) grid.getAdapter().getItem(i)).getProgram().getCategories().get(0).getIpgCategoryL1());
        }
    }

    @Test
    public void channelsWithoutEpgIdsShowTheNoInfoView() throws Exception {
        // One null EPG id and one empty EPG id.
        open(null, "");
        MainScreen.waitFor(() -> listings.getView().findViewById(R.id.tvNoEPGInfoFoundTextView).getVisibility() == View.VISIBLE);
        assertEquals(0, grid.getCount());
    }

}
