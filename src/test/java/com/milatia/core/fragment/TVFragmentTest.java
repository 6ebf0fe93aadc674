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

import java.util.ArrayList;

import stubs.web.WebServicesStub;

@RunWith(RobolectricTestRunner.class)
public class TVFragmentTest {
    private WebServicesStub web;
    private TVFragment listings;
    private GridView grid;

    @Before
    public void startServices() throws Exception {
        web = MainScreen.startServices();
    }

    @After
    public void stopServices() {
        MainScreen.stopServices(web);
    }

    /** Opens the listings on channels 100.. with these EPG ids. */
    private void open(String... gnids) throws Exception {
        CoreMainActivity activity = MainScreen.open();
        ArrayList<VSChannel> channels = new ArrayList<VSChannel>();
        for (int i = 0; i < gnids.length; i++) {
            channels.add(new VSChannel(100 + i, "Channel " + i, gnids[i], null));
        }
        ChannelSourceHandler.channelArray = new VSChannelArray(channels);
        listings = (TVFragment) MainScreen.show(activity, CoreMainActivity.SECTION_LISTINGS, R.id.content_frame);
        grid = (GridView) listings.getView().findViewById(R.id.tvgridView);
    }

    private static String[] epgIds(int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = String.format("GN%d", 1001 + i % 36);
        }
        return ids;
    }

    @Test
    public void nextPageOfChannelsLoadsWhenTheGridStopsAtItsEnd() throws Exception {
        open(epgIds(40));
        MainScreen.waitFor(() -> grid.getCount() > 0 && listings.isLoadFinished());
        int firstPage = grid.getCount();
        for (int i = 0; i < firstPage; i++) {
            assertTrue(((VSAiring) grid.getAdapter().getItem(i)).getOwnerChannel().getChannelNo() < 136);
        }
        grid.setSelection(firstPage - 1);
        shadowOf(Looper.getMainLooper()).idle();
        listings.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        MainScreen.waitFor(() -> grid.getCount() > firstPage && listings.isLoadFinished());
        VSAiring last = (VSAiring) grid.getAdapter().getItem(grid.getCount() - 1);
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
            assertTrue(((VSAiring) grid.getAdapter().getItem(i)).getProgram().getTitle().contains(title));
        }
        ((EditText) listings.getView().findViewById(R.id.searchBarEditText)).setText("");
        listings.getView().findViewById(R.id.searchSports).performClick();
        assertTrue(grid.getCount() > 0 && grid.getCount() < all);
        for (int i = 0; i < grid.getCount(); i++) {
            assertEquals("Sports", ((VSAiring) grid.getAdapter().getItem(i)).getProgram().getCategories().get(0).getIpgCategoryL1());
        }
    }

    @Test
    public void channelsWithoutEpgIdsShowTheNoInfoView() throws Exception {
        open(null, "");
        MainScreen.waitFor(() -> listings.getView().findViewById(R.id.tvNoEPGInfoFoundTextView).getVisibility() == View.VISIBLE);
        assertEquals(0, grid.getCount());
    }

}
