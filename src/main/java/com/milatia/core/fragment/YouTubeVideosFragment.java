/*
 * Searches YouTube for videos about the selected airing and shows them in a grid, or a not-found
 * message naming the query. onCreate inflates the layout once; onCreateView builds the query from
 * the current airing's program title and channel name and searches unless a result is already
 * showing. A search view handed in by the host runs new searches on submit. loadContent runs the
 * search on a background thread and installs a new DetailVideosAdapter on the UI thread;
 * loadFinished drops calls made while a search runs, and newVideosLoaded, cleared by clearVideos,
 * decides whether onCreateView searches again.
 */
package com.milatia.core.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.bush.milatia.R;
import com.milatia.core.main.CoreMainActivity;
import com.milatia.core.ui.DetailVideosAdapter;
import com.milatia.core.utils.youtube.VideoItem;
import com.milatia.core.utils.youtube.YoutubeConnector;
import com.welderia.vsgracenoteparser.VSAiring;

import java.util.List;

public class YouTubeVideosFragment extends BaseFragment {
    private LinearLayout youtubeLinearLayout;
    private GridView trailersGridView;
    private TextView noVideosFoundTextView;
    private VSAiring currentAiring;
    private SearchView videosSearchView;
    private InputMethodManager inputMethodManager;
    /**
     * Query for the automatic load; reset in onDestroyView, and left empty when no airing with a
     * title is selected, in which case the empty string is searched.
     */
    private String searchText = "";
    private boolean loadFinished = true;
    private boolean newVideosLoaded = false;
    private SearchView.OnQueryTextListener videosSearchOnQueryTextListener
            = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Empty or null submissions are ignored.
            if (query != null && !query.equalsIgnoreCase("")) {
                searchVideos(query, videosSearchView);
            }
            // Returning false leaves the SearchView's default submit handling in place.
            return false;
        }

        @Override
        public boolean onQueryTextChange(final String newText) {
            // Typing alone never starts a search.
            return false;
        }
    };

    /**
     * Create the you tube videos fragment and all of its views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("YoutubeVideosFragment onCreate");
        // Inflate the videos layout, also when recreated from a saved state
        final LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        youtubeLinearLayout = (LinearLayout) layoutInflater.inflate(R.layout.fragment_videos, null);
        trailersGridView = (GridView) youtubeLinearLayout.findViewById(R.id.fragment_tvdetail_videos_trailers);
        noVideosFoundTextView = (TextView) youtubeLinearLayout.findViewById(R.id.noVideosFoundTextView);
    }

    /**
     * Load video details.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        System.out.println("YoutubeVideosFragment onCreateView");
        View rootView = activity.getWindow().getDecorView();
        rootView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LOW_PROFILE
        );
        // Read from the activity's static field on every view creation, so a newly selected airing
        // is used the next time the view is built.
        currentAiring = CoreMainActivity.currentAiring;
        currFragment = this;
        if (videosSearchView != null) {
            videosSearchView.setQuery("", false);
            videosSearchView.setVisibility(View.VISIBLE);
            // The hint names the airing only when one is selected.
            if (currentAiring != null) {
                // The hint has the same title-and-channel form as searchText.
                videosSearchView.setQueryHint(CoreMainActivity.currentAiring.getProgram().getTitle() + " " +
                        CoreMainActivity.currentAiring.getOwnerChannel().getName());
            }
        }
        if (currentAiring != null &&
                currentAiring.getProgram().getTitle() != null) {
            searchText = currentAiring.getProgram().getTitle() + " " +
                    currentAiring.getOwnerChannel().getName();
        }
        // Skips the search while the last result still stands; clearVideos makes the next view
        // creation search again.
        if (!newVideosLoaded) {
            loadContent(searchText);
        }
        return youtubeLinearLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        System.out.println("YoutubeVideosFragment onActivityCreated");
        // The only place inputMethodManager is set, so searchVideos relies on this having run.
        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void onResume() {
        super.onResume();
        System.out.println("YoutubeVideosFragment onResume");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        System.out.println("YoutubeVideosFragment onDestroyView");
        if (videosSearchView != null) {
            // Hides rather than removes the host's search view; onCreateView shows it again and
            // clears its query.
            videosSearchView.setVisibility(View.INVISIBLE);
        }
        searchText = "";
        if (inputMethodManager != null && trailersGridView != null)
            inputMethodManager.hideSoftInputFromWindow(trailersGridView.getWindowToken(), 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.out.println("YoutubeVideosFragment onDestroy");
    }

    public void setVideosSearchView(SearchView videosSearchView) {
        this.videosSearchView = videosSearchView;
        this.videosSearchView.setOnQueryTextListener(videosSearchOnQueryTextListener);
    }

    public void loadContent(final String searchText) {
        System.out.println("Search: " + searchText);
        // A call made while a search is running is dropped, not queued.
        if (!loadFinished) {
            return;
        }
        loadFinished = false;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                final List<VideoItem> videos = searchOnYoutube(searchText);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (videos != null && videos.size() > 0) {
                            // A new adapter per result replaces the previous grid contents.
                            DetailVideosAdapter adapter = new DetailVideosAdapter(activity, videos);
                            adapter.notifyDataSetChanged();
                            if (trailersGridView != null && noVideosFoundTextView != null) {
                                trailersGridView.setAdapter(adapter);
                                trailersGridView.setVisibility(View.VISIBLE);
                                noVideosFoundTextView.setVisibility(View.GONE);
                            }
                        } else {
                            if (trailersGridView != null && noVideosFoundTextView != null) {
                                trailersGridView.setVisibility(View.GONE);
                                noVideosFoundTextView.setVisibility(View.VISIBLE);
                                // Set format of text with correct string
                                            String formatted = String.format(
                                                    activity.getResources().getString(R.string.no_videos_found),
                                                    searchText);
                                            noVideosFoundTextView.setText(formatted);
                            }
                        }
                        // Marks that a result is showing, so the next onCreateView does not search
                        // again.
                        newVideosLoaded = true;
                        loadFinished = true;
                    }
                });
            }
        });
        t.start();
    }

    /**
     * Does the same as setVideosSearchView.
     */
    public void setSearchView(SearchView videosSearchView) {
        this.videosSearchView = videosSearchView;
        this.videosSearchView.setOnQueryTextListener(videosSearchOnQueryTextListener);

    }

    public void clearVideos() {
        newVideosLoaded = false;
        if (trailersGridView != null) {
            // With no adapter the grid is empty until the next search fills it.
            trailersGridView.setAdapter(null);
        }
    }

    public void searchVideos(String searchText, View searchView) {
        loadContent(searchText);
        // The keyboard is hidden right after the search thread starts, using the submitting view's
        // window token.
        inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
    }

    private List<VideoItem> searchOnYoutube(final String keywords) {
        System.out.println("searchOnYoutube");
        // Runs on the loader thread; a null or empty list leads to the not-found message.
        return new YoutubeConnector(getActivity()).search(keywords);

    }



}
