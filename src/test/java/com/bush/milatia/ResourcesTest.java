/*
 * Checks under Robolectric that resources hold what the code reads: the app name, the ids two
 * layouts must define with the view class each must have, and strings that are parsed as numbers
 * or used as format strings. A failed lookup names the resource entry and the expected class.
 */
package com.bush.milatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    /**
     * Inflation resolves theme attributes through this context, so layouts inflate under Holo
     * Light whatever theme the application has.
     */
    private final Context context =
            new ContextThemeWrapper(RuntimeEnvironment.getApplication(), android.R.style.Theme_Holo_Light);

    @Test
    public void appNameLoads() {
        assertEquals("Milatia", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }

    @Test
    public void searchScreenHasTheViewsSearchActivityLooksUp() {
        // A null parent returns the layout's own root, not attached to anything.
        View root = LayoutInflater.from(context).inflate(R.layout.activity_search_with_demo, null);
        view(root, R.id.refreshProgressBar, ProgressBar.class);
        view(root, R.id.tvSearchList, ListView.class);
        view(root, R.id.refreshButton, View.class);
        view(root, R.id.refreshBar, LinearLayout.class);
        // removeDemoButton removes these three from their parents.
        for (int id : new int[] {R.id.demoButton, R.id.refreshBarLeft, R.id.refreshBarRight}) {
            // A view without a ViewGroup parent could not be removed from it.
            assertTrue(view(root, id, View.class).getParent() instanceof ViewGroup);
        }
    }

    @Test
    public void tvScreenHasTheViewsTVFragmentLooksUp() {
        View root = LayoutInflater.from(context).inflate(R.layout.fragment_tv, null);
        // The root itself must be a RelativeLayout, not merely contain one.
        assertTrue(root instanceof RelativeLayout);
        view(root, R.id.tvAlphaLinearLayout, LinearLayout.class);
        view(root, R.id.tvNoEPGInfoFoundTextView, View.class);
        for (int id : new int[] {R.id.searchAll, R.id.searchSeries, R.id.searchSports, R.id.searchNews,
                R.id.searchMovies}) {
            view(root, id, TextView.class);
        }
        // toggleSearchBar only knows VISIBLE and GONE; the bar starts hidden.
        assertEquals(View.GONE, view(root, R.id.searchBarLayout, LinearLayout.class).getVisibility());
        view(root, R.id.searchBarEditText, EditText.class);
        view(root, R.id.searchBarCancelButton, Button.class);
        view(root, R.id.tvprogressbar, ProgressBar.class);
        view(root, R.id.tvGridProgressbar, FrameLayout.class);
        view(root, R.id.tvgridView, GridView.class);
    }

    @Test
    public void numbersAndFormatsReadByTheCodeParse() {
        Context app = RuntimeEnvironment.getApplication();
        for (int id : new int[] {R.string.epg_channelscroller_height_multiplier,
                R.string.epg_epgscroller_width_multiplier, R.string.epg_timescroller_height_multiplier}) {
            // Each must be an integer from 1 to 100: "35" passes, while "0", "120" and "0.5" fail,
            // the last by NumberFormatException.
            int percent = Integer.parseInt(app.getString(id));
            assertTrue(percent > 0 && percent <= 100);
        }
        for (int id : new int[] {R.string.epg_time_buttons_text_size_multiplier,
                R.string.epg_popup_channel_select_channel_text_size_multiplier,
                R.string.music_picker_popup_width_percentage}) {
            // Only positivity is required here, so "1.5" passes and "0" fails.
            assertTrue(Float.parseFloat(app.getString(id)) > 0);
        }
        // The text must contain a placeholder for one argument; String.format ignores extra
        // arguments, so a string without one would not contain the title.
        assertTrue(String.format(app.getString(R.string.facebook_page_not_found), "News at Ten").contains("News at Ten"));
        assertTrue(String.format(app.getString(R.string.no_videos_found), "News at Ten").contains("News at Ten"));
    }

    /**
     * isInstance is false for null, so a missing id and a view of the wrong class both fail; the
     * view comes back cast for further checks.
     */
    private static <T extends View> T view(View root, int id, Class<T> type) {
        View v = root.findViewById(id);
        assertTrue("id " + root.getResources().getResourceEntryName(id) + " is a " + type.getSimpleName(),
                type.isInstance(v));
        return type.cast(v);
    }
}
