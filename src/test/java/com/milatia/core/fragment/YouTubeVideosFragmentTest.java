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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Callable;

import stubs.web.WebServicesStub;

@RunWith(RobolectricTestRunner.class)
public class YouTubeVideosFragmentTest {
    private WebServicesStub web;

    @After
    public void stopYoutube() {
        web.stop();
        System.clearProperty("milatia.youtube.url");
    }

    @Test
    public void videosOfTheAiringFillTheGridAndATypedQueryWithoutVideosSaysSo() throws Exception {
        web = new WebServicesStub(0, new File("stubs/data"));
        System.setProperty("milatia.youtube.url", web.getBaseUrl() + "/youtube");
        ArrayList<VSCategory> categories = new ArrayList<VSCategory>();
        categories.add(new VSCategory("News / Info"));
        CoreMainActivity.currentAiring = new VSAiring(new VSProgram("Evening News", categories),
                new VSChannel(101, "News One", "GN1001", null), new Date(), new Date());
        CoreMainActivity activity = Robolectric.buildActivity(CoreMainActivity.class).setup().get();
        YouTubeVideosFragment videos = new YouTubeVideosFragment();
        SearchView searchView = new SearchView(activity);
        videos.setSearchView(searchView);
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, videos).commitNow();

        GridView grid = (GridView) videos.getView().findViewById(R.id.fragment_tvdetail_videos_trailers);
        waitFor(() -> grid.getAdapter() != null);
        assertEquals(2, grid.getCount());
        assertEquals("Evening News headlines", ((VideoItem) grid.getAdapter().getItem(0)).getTitle());

        searchView.setQuery("cartoons", true);
        TextView noVideos = (TextView) videos.getView().findViewById(R.id.noVideosFoundTextView);
        waitFor(() -> noVideos.getVisibility() == View.VISIBLE);
        assertEquals(String.format(activity.getString(R.string.no_videos_found), "cartoons"), noVideos.getText().toString());
        assertEquals(View.GONE, grid.getVisibility());
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
