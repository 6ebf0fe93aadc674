/*
 * Checks the videos section against a WebServicesStub. Tapping an airing in the guide opens
 * YouTubeVideosFragment, whose grid fills with the videos found for that airing. A submitted query
 * with no results hides the grid behind a message that names the query. Tapping another airing
 * searches again for that programme.
 */
package com.milatia.core.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.TextView;

import com.bush.milatia.R;
import com.milatia.core.main.CoreMainActivity;
import com.milatia.core.utils.youtube.VideoItem;
import com.welderia.vsgracenoteparser.VSAiring;
import com.welderia.vsgracenoteparser.VSCategory;
import com.welderia.vsgracenoteparser.VSChannel;
import com.welderia.vsgracenoteparser.VSProgram;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;

import stubs.web.WebServicesStub;

@RunWith(RobolectricTestRunner.class)
public class YouTubeVideosFragmentTest {
    /**
     * Started inside the test and stopped after it in stopYoutube.
     */
    private WebServicesStub web;

    @After
    public void stopYoutube() {
        MainScreen.stopServices(web);
    }

    @Test
    public void videosOfTheAiringFillTheGridAndATypedQueryWithoutVideosSaysSo() throws Exception {
        web = MainScreen.startServices();
        ArrayList<VSCategory> categories = new ArrayList<VSCategory>();
        categories.add(new VSCategory("News / Info"));
        CoreMainActivity activity = MainScreen.open();
        activity.epgProgramClicked(new VSAiring(new VSProgram("Evening News", categories),
                new VSChannel(101, "News One", "GN1001", null), new Date(), new Date()));
        // Runs pending main-thread work so the fragment change caused by the click is done before
        // the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        YouTubeVideosFragment videos = (YouTubeVideosFragment) activity.getFragmentManager().findFragmentById(R.id.videos_frame);
        // The search box lives in the action bar's custom view, not in the fragment's layout.
        SearchView searchView = (SearchView) activity.getActionBar().getCustomView();

        GridView grid = (GridView) videos.getView().findViewById(R.id.fragment_tvdetail_videos_trailers);
        MainScreen.waitFor(() -> grid.getAdapter() != null);
        assertEquals(2, grid.getCount());
        assertEquals("Evening News headlines", ((VideoItem) grid.getAdapter().getItem(0)).getTitle());

        // Passing true submits the query as well as setting its text.
        searchView.setQuery("cartoons", true);
        TextView noVideos = (TextView) videos.getView().findViewById(R.id.noVideosFoundTextView);
        MainScreen.waitFor(() -> noVideos.getVisibility() == View.VISIBLE);
        // The expected message is the no_videos_found string with the query inserted into its
        // format slot.
        assertEquals(String.format(activity.getString(R.string.no_videos_found), "cartoons"), noVideos.getText().toString());
        assertEquals(View.GONE, grid.getVisibility());

        // another programme tapped searches again for its own title and channel
        activity.epgProgramClicked(new VSAiring(new VSProgram("Tennis Final", categories),
                new VSChannel(102, "Sport Two", "GN1002", null), new Date(), new Date()));
        MainScreen.waitFor(() -> grid.getAdapter() != null && grid.getVisibility() == View.VISIBLE);
        // The hint joins the programme title and the channel name with a space.
        assertEquals("Tennis Final Sport Two", searchView.getQueryHint().toString());
        assertEquals(1, grid.getCount());
        assertEquals("Tennis final highlights", ((VideoItem) grid.getAdapter().getItem(0)).getTitle());
    }

}
