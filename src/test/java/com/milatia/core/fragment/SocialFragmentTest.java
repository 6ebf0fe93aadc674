/*
 * Exercises the social section against the stub server's social services: the sign-in prompt and
 * sign-in, the search, user and home timelines, paging on scroll, hashtag taps, the tweet window
 * and its character count on phone and tablet, and the page web view or its not-found text. setUp
 * points four service properties at the server, sets the stub sign-in user, clears the login
 * listener and sets a current airing titled Big Match, which the searches and prefilled tweet text
 * use. show builds the activity, switches to the social section and runs pending fragment
 * transactions so the fragment can be read right away. Most waits poll the list's items while
 * idling the main looper.
 */
package com.milatia.core.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bush.milatia.R;
import com.milatia.core.main.CoreMainActivity;
import com.milatia.core.utils.twitter.PrepareRequestTokenActivity;
import com.milatia.core.utils.twitter.TwitterUser;
import com.milatia.core.utils.twitter.UserListAdapter;
import com.welderia.vsgracenoteparser.VSAiring;
import com.welderia.vsgracenoteparser.VSCategory;
import com.welderia.vsgracenoteparser.VSChannel;
import com.welderia.vsgracenoteparser.VSProgram;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.function.BooleanSupplier;

import stubs.signin.SignIn;
import stubs.web.WebServicesStub;

/** The social screen against the Twitter and Facebook stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SocialFragmentTest {
    private WebServicesStub stub;
    private CoreMainActivity activity;
    private SocialFragment fragment;

    @Before
    public void setUp() throws Exception {
        stub = new WebServicesStub(0, new File("stubs/data"));
        System.setProperty("milatia.twitter.url", stub.getBaseUrl() + "/twitter");
        System.setProperty("milatia.facebook.url", stub.getBaseUrl() + "/facebook");
        System.setProperty("milatia.epg.url", stub.getBaseUrl() + "/epg");
        System.setProperty("milatia.youtube.url", stub.getBaseUrl() + "/youtube");
        // The user timeline tweets are expected to carry this screen name.
        SignIn.setUser("viewer");
        // Cleared so that no listener set by an earlier test stays in place.
        PrepareRequestTokenActivity.setOnTwitterLoggedInListener(null);
        airing("Big Match");
    }

    @After
    public void tearDown() {
        SignIn.setUser(null);
        stub.stop();
    }

    private static void airing(String title) {
        CoreMainActivity.currentAiring = new VSAiring(new VSProgram(title, new ArrayList<VSCategory>()),
                new VSChannel(1, "BBC One", null, null), new Date(), new Date());
    }

    private void show() {
        activity = Robolectric.buildActivity(CoreMainActivity.class).setup().get();
        activity.showSection(CoreMainActivity.SECTION_SOCIAL);
        // Running the pending transactions makes the social fragment findable at once, without
        // idling the looper.
        activity.getFragmentManager().executePendingTransactions();
        fragment = (SocialFragment) activity.getFragmentManager().findFragmentById(R.id.social_frame);
    }

    private void signInToTwitter() {
        // Creating the token activity is enough to finish sign-in against the stub, so tests can
        // skip the prompt.
        Robolectric.buildActivity(PrepareRequestTokenActivity.class).create();
    }

    /**
     * Idles the looper and checks every 20 ms for up to 10 seconds, and a miss fails with the name
     * of the step.
     */
    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
        }
        fail("timed out waiting for " + what);
    }

    private <T extends View> T view(int id) {
        return fragment.getView().findViewById(id);
    }

    /**
     * Returns an empty list while no adapter is set, so waits can poll before the first load.
     */
    private ArrayList<TwitterUser> shown() {
        ListView list = view(R.id.tweetsListView);
        UserListAdapter adapter = (UserListAdapter) list.getAdapter();
        return adapter == null ? new ArrayList<TwitterUser>() : adapter.getItems();
    }

    @Test
    public void signedOutShowsTheLoginPromptAndSigningInLoadsTheThreeTimelines() throws Exception {
        show();
        // One second of looper time lets the signed-out screen settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, view(R.id.twitterLoginLayout).getVisibility());

        view(R.id.twitterLoginLayout).performClick();
        // Tapping the prompt starts the sign-in activity, and its intent is taken and used to
        // create that activity, which hides the prompt.
        waitFor("the sign-in step", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrepareRequestTokenActivity.class.getName(), signIn.getComponent().getClassName());
        Robolectric.buildActivity(PrepareRequestTokenActivity.class, signIn).create();
        assertEquals(View.GONE, view(R.id.twitterLoginLayout).getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The search for the airing's title returns 12 tweets, and each of them contains the
        // title.
        waitFor("the search", () -> shown().size() == 12);
        for (TwitterUser tweet : shown()) {
            assertTrue(tweet.getText(), tweet.getText().contains("Big Match"));
        }
        view(R.id.twitterTimeLineTab).performClick();
        waitFor("the user timeline", () -> shown().size() == 4);
        for (TwitterUser tweet : shown()) {
            assertEquals("viewer", tweet.getScreenName());
        }
        view(R.id.twitterHomeTab).performClick();
        // The search also holds 12 tweets, so the wait further requires that the first author is
        // not chef.
        waitFor("the home timeline", () -> shown().size() == 12 && !shown().get(0).getScreenName().equals("chef"));
    }

    @Test
    public void scrollingToTheEndAppendsTheNextPageBelowTheLastTweet() throws Exception {
        signInToTwitter();
        show();
        waitFor("the search", () -> shown().size() == 12);
        ListView list = view(R.id.tweetsListView);
        // Selecting the last row and reporting an idle scroll loads the next page, adding 3 tweets
        // for 15 in all.
        list.setSelection(11);
        shadowOf(Looper.getMainLooper()).idle();
        fragment.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor("the next page", () -> shown().size() == 15);
        // Ids strictly decrease down the list, so the added tweets follow the last one with no
        // repeats or reordering.
        for (int i = 1; i < 15; i++) {
            assertTrue(shown().get(i).getId() < shown().get(i - 1).getId());
        }
        // another programme empties the list at once
        airing("Quiet Film");
        // clearSocial empties the list synchronously, so the count is checked with no wait.
        fragment.clearSocial();
        assertEquals(0, list.getCount());
    }

    @Test
    public void tappingAHashtagSearchesIt() throws Exception {
        signInToTwitter();
        show();
        waitFor("the search", () -> shown().size() == 12);
        ListView list = view(R.id.tweetsListView);
        int row = 0;
        while (!shown().get(row).getText().contains("#NightKitchen")) {
            row++;
        }
        TextView text = list.getAdapter().getView(row, null, list).findViewById(R.id.twitterRowText);
        // The row's text carries exactly one clickable span, the hashtag, and clicking it starts a
        // search that returns 3 tweets.
        ClickableSpan[] tags = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, tags.length);
        tags[0].onClick(text);
        waitFor("the hashtag search", () -> shown().size() == 3);
        for (TwitterUser tweet : shown()) {
            assertTrue(tweet.getText().contains("#NightKitchen"));
        }
    }

    /** Signed in, the tweet tab opens the tweet window (the fragment's on a phone, the activity's on a tablet). */
    private Dialog openTweetWindow() {
        signInToTwitter();
        show();
        view(R.id.twitterTweetTab).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The window opens prefilled with "Watching" and the title, and the counter shows the
        // characters left: "Watching Big Match" has 18 characters and 122 remain, so the limit is
        // 140.
        assertEquals("Watching Big Match", ((EditText) dialog.findViewById(R.id.tweetText)).getText().toString());
        assertEquals("122", ((TextView) dialog.findViewById(R.id.tweetTextCount)).getText().toString());
        return dialog;
    }

    @Test
    public void theTweetDialogCountsAndPostsToTheUserTimeline() throws Exception {
        Dialog dialog = openTweetWindow();
        ((EditText) dialog.findViewById(R.id.tweetText)).setText("Watching Big Match with friends");
        // setText replaces the whole text, and the 31 characters leave 140 - 31 = 109.
        assertEquals("109", ((TextView) dialog.findViewById(R.id.tweetTextCount)).getText().toString());

        dialog.findViewById(R.id.sendTweetImageButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Sending closes the dialog.
        assertTrue(!dialog.isShowing());
        view(R.id.twitterTimeLineTab).performClick();
        // The posted tweet may be missing from the first reload, so each miss clicks the tab again
        // until the tweet heads the list.
        waitFor("the posted tweet", () -> {
            if (!shown().isEmpty() && shown().get(0).getText().equals("Watching Big Match with friends")) {
                return true;
            }
            view(R.id.twitterTimeLineTab).performClick();
            return false;
        });
        // The user timeline grows from 4 tweets to 5.
        assertEquals(5, shown().size());
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-xlarge-land")
    public void onATabletTheTweetWindowCountsAsTheUserTypes() throws Exception {
        Dialog dialog = openTweetWindow();
        ((EditText) dialog.findViewById(R.id.tweetText)).append(" with friends");
        assertEquals("109", ((TextView) dialog.findViewById(R.id.tweetTextCount)).getText().toString());
    }

    @Test
    public void facebookShowsTheProgrammesPageOrSaysThereIsNone() throws Exception {
        show();
        assertEquals(View.VISIBLE, view(R.id.facebookLoginLayout).getVisibility());
        view(R.id.facebookButton).performClick();
        // The page button comes first, then the login prompt; once tapped, the prompt hides and
        // the web view loads the programme's page, which for Big Match is page 2001 on the server.
        view(R.id.facebookLoginLayout).performClick();
        assertEquals(View.GONE, view(R.id.facebookLoginLayout).getVisibility());
        WebView page = view(R.id.facebookWebView);
        waitFor("the page", () -> String.valueOf(shadowOf(page).getLastLoadedUrl()).endsWith("/facebook/pages/2001"));
        assertEquals(View.INVISIBLE, view(R.id.facebookNotFoundTextView).getVisibility());

        airing("Quiet Film");
        // With a programme the server has no page for, clearing shows the not-found text naming
        // the title and loads about:blank into the web view.
        fragment.clearSocial();
        TextView notFound = view(R.id.facebookNotFoundTextView);
        waitFor("the not-found text", () -> notFound.getVisibility() == View.VISIBLE);
        assertEquals("No Facebook page was found for Quiet Film.", notFound.getText().toString());
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
    }
}
