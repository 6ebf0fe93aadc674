/*
 * Covers the app's start and main screen against a WebServicesStub and a TvStub. It checks where
 * the splash goes with a saved TV, with none and without network, which TVs the search lists and
 * what tapping them does, and demo mode. It also covers the drawer and its sections, fragments
 * restored from saved state, and the touchpad's effect on the TV pointer. Each test starts fresh
 * servers, writes their addresses into system properties and clears
 * CoreMainActivity.currentAiring. @After stops TV detection and clears the communicator before
 * stopping the servers and removing the properties.
 */
package com.milatia.core.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.bush.milatia.R;
import com.milatia.core.controller.ChannelSourceHandler;
import com.milatia.core.fragment.EPGFragment;
import com.milatia.core.fragment.PortalFragment;
import com.milatia.core.fragment.SocialFragment;
import com.milatia.core.fragment.TVFragment;
import com.milatia.core.fragment.YouTubeVideosFragment;
import com.welderia.supertvcommunicator.DemoTV;
import com.welderia.supertvcommunicator.TV;
import com.welderia.supertvcommunicator.VSSuperTVCommunicator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.tv.TvStub;
import stubs.web.WebServicesStub;

/** Launch, search, drawer, touchpad and demo mode, against the stand-in TV and web services. */
@RunWith(RobolectricTestRunner.class)
public class StartAndMainScreenTest {
    private static final String[] SERVICES = {"epg", "portal", "youtube", "twitter", "facebook"};
    private final Context app = RuntimeEnvironment.getApplication();
    private final VSSuperTVCommunicator communicator = VSSuperTVCommunicator.getInstance();
    private WebServicesStub web;
    private TvStub tvStub;

    @Before
    public void startStandIns() throws Exception {
        web = new WebServicesStub(0, new File("stubs/data"));
        for (String service : SERVICES) {
            System.setProperty("milatia." + service + ".url", web.getBaseUrl() + "/" + service);
        }
        tvStub = new TvStub(0, new File("stubs/data"));
        System.setProperty("milatia.tv.discovery", "127.0.0.1:" + tvStub.getDiscoveryPort());
        // Static, so it is cleared before every test; the drawer test asserts that the main screen
        // has set it again.
        CoreMainActivity.currentAiring = null;
    }

    @After
    public void stopStandIns() {
        communicator.stopDetectTvs(false);
        communicator.setTVDetectionListener(null);
        communicator.setTV(null);
        tvStub.stop();
        web.stop();
        for (String service : SERVICES) {
            System.clearProperty("milatia." + service + ".url");
        }
        System.clearProperty("milatia.tv.discovery");
    }

    @Test
    public void savedTvWithAutoConnectionOpensTheMainScreenConnected() throws Exception {
        TvStub.Tv stubTv = tvStub.addTv(TvStub.defaultInfo(1));
        // Building the app's TV from the stub's info and saving it makes it the saved TV the
        // splash looks for.
        communicator.createTVFromResponse(stubTv.getInfo(), "127.0.0.1").saveTV(app);
        Intent next = afterSplash();
        assertEquals(CoreMainActivity.class.getName(), next.getComponent().getClassName());
        TV tv = communicator.getTV();
        // The MAC comes from TvStub.defaultInfo(1).
        assertEquals("00:1a:2b:3c:4d:01", tv.getMacAddress());
        waitFor(tv::isOnline);
        openMain(next);
        // The channel list came from the TV, whose stub logs the request, rather than from the
        // bundled satellite channels.
        assertTrue(stubTv.getLog().contains("GET_CHANNEL_LIST"));
        assertFalse(ChannelSourceHandler.usingSatelliteChannels);
    }

    @Test
    public void splashGoesToSearchWhenNoTvIsSavedOrWithoutNetwork() throws Exception {
        TvStub.Tv stubTv = tvStub.addTv(TvStub.defaultInfo(1));
        // The TV answers discovery but none is saved, so the splash still goes to search.
        assertEquals(SearchActivity.class.getName(), afterSplash().getComponent().getClassName());

        communicator.createTVFromResponse(stubTv.getInfo(), "127.0.0.1").saveTV(app);
        noNetwork();
        assertEquals(SearchActivity.class.getName(), afterSplash().getComponent().getClassName());
        // Without network, the saved TV is not even set on the communicator.
        assertNull(communicator.getTV());
    }

    @Test
    public void searchListsOnlyBushTvsWithAMacAndConnectsTheTappedOne() throws Exception {
        tvStub.addTv(TvStub.defaultInfo(1));
        // Besides default TV 1 there are a non-BUSH name with a MAC, a BUSH without a MAC and a
        // BUSH at version 100. All four are found, but only the two BUSH TVs with a MAC are
        // listed.
        tvStub.addTv("name=Other TV;mac=00:1a:2b:3c:4d:20;version=347a");
        tvStub.addTv("name=BUSH without MAC;version=347a");
        tvStub.addTv("name=BUSH Old;mac=00:1a:2b:3c:4d:21;version=100");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        waitFor(() -> communicator.getFoundTVList().size() == 4);
        idle(0);
        ListView list = search.findViewById(R.id.tvSearchList);
        assertEquals(2, list.getCount());
        // The list order is not fixed, so old is the row of BUSH Old, 0 or 1, and 1 - old is the
        // other row.
        int old = ((TV) list.getItemAtPosition(0)).getName().equals("BUSH Old") ? 0 : 1;
        assertEquals("BUSH 43 Smart TV 1", ((TV) list.getItemAtPosition(1 - old)).getName());

        // A null view and the row index used as both position and id, as a tap would report them.
        list.performItemClick(null, old, old);
        assertAlert(R.string.select_not_compatible_tv);
        assertNull(shadowOf(search).getNextStartedActivity());
        // The incompatible TV is refused before any activity starts and before any TV is set.
        assertNull(communicator.getTV());

        list.performItemClick(null, 1 - old, 1 - old);
        // The tap asks for confirmation; the positive button saves and connects the TV.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals("00:1a:2b:3c:4d:01", VSSuperTVCommunicator.getSavedTV(app).getMacAddress());
        TV tv = communicator.getTV();
        // The communicator holds the very object from the list, not an equal one.
        assertSame(list.getItemAtPosition(1 - old), tv);
        waitFor(tv::isOnline);
        assertEquals(CoreMainActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchWithoutNetworkOrTvsShowsItsAlerts() throws Exception {
        noNetwork();
        Robolectric.buildActivity(SearchActivity.class).setup();
        idle(0);
        // The Wi-Fi error alert shows at once; the no_tv alert appears later and is polled for.
        assertAlert(R.string.message_wifiError);
        waitFor(() -> latestDialog() != null && latestDialog().isShowing()
                && app.getString(R.string.no_tv).equals(shadowOf(latestDialog()).getMessage().toString()));
    }

    @Test
    public void withoutAnyTvTheAppRunsInDemoModeOnTheBundledChannels() throws Exception {
        // No TV is added before the splash, so detection finds nothing and the app falls back to a
        // DemoTV.
        Intent next = afterSplash();
        assertEquals(CoreMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(communicator.getTV() instanceof DemoTV);
        // a TV that appears later gets nothing from the demo mode's touchpad
        TvStub.Tv stubTv = tvStub.addTv(TvStub.defaultInfo(1));
        CoreMainActivity main = openMain(next);
        assertTrue(ChannelSourceHandler.usingSatelliteChannels);
        assertFalse(ChannelSourceHandler.channelArray.getChannelList().isEmpty());
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof EPGFragment);
        openSection(main, CoreMainActivity.SECTION_TOUCHPAD);
        touch(main, MotionEvent.ACTION_DOWN, 100, 100);
        touch(main, MotionEvent.ACTION_MOVE, 160, 130);
        touch(main, MotionEvent.ACTION_UP, 160, 130);
        touch(main, MotionEvent.ACTION_DOWN, 100, 100);
        touch(main, MotionEvent.ACTION_UP, 100, 100);
        idle(400);
        Thread.sleep(300);
        // The looper idle and the real sleep give any sending thread time to act. An empty log,
        // and a pointer X still at 960 (the start value the touchpad test adds its drag to), show
        // that the TV received nothing.
        assertTrue(stubTv.getLog().isEmpty());
        assertEquals(960, stubTv.getPointerX());
    }

    @Test
    public void drawerTogglesAndOpensEverySection() throws Exception {
        communicator.setTV(new DemoTV());
        CoreMainActivity main = openMain(new Intent(app, CoreMainActivity.class));
        CustomDrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        View sections = main.findViewById(R.id.left_drawer);
        // The home item toggles the drawer; 1000 ms of looper time lets it finish opening or
        // closing.
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        idle(1000);
        assertTrue(drawer.isDrawerOpen(sections));
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        idle(1000);
        assertFalse(drawer.isDrawerOpen(sections));

        assertNotNull("programme on air", CoreMainActivity.currentAiring);
        // Indexed by drawer row: opens[section] is what clicking that row shows, with null meaning
        // the touchpad, so this order must match the drawer's.
        Class<?>[] opens = {EPGFragment.class, TVFragment.class, PortalFragment.class, SocialFragment.class,
                YouTubeVideosFragment.class, MediaActivity.class, MediaActivity.class, null, SettingsActivity.class};
        // The first five sections are fragments, each in its own frame; the later rows are the
        // touchpad or started activities.
        int[] frames = {R.id.content_frame, R.id.content_frame, R.id.content_frame, R.id.social_frame, R.id.videos_frame};
        for (int section = 0; section < opens.length; section++) {
            openSection(main, section);
            // Read in every round, which also removes any started intent so it cannot be taken for
            // a later section's.
            Intent started = shadowOf(main).getNextStartedActivity();
            if (section < frames.length) {
                Fragment fragment = main.getFragmentManager().findFragmentById(frames[section]);
                // The fragment must be of the expected class and its view must be shown, not
                // merely attached.
                assertTrue("section " + section, opens[section].isInstance(fragment) && fragment.getView().isShown());
            } else if (opens[section] == null) {
                assertTrue(main.findViewById(R.id.touchpad).isShown());
                assertFalse(main.findViewById(R.id.content_frame).isShown());
            } else {
                assertEquals("section " + section, opens[section].getName(), started.getComponent().getClassName());
                // Music and images/videos both start MediaActivity and are told apart by the media
                // type extra; settings carries none, hence null.
                assertEquals(section == CoreMainActivity.SECTION_MUSIC ? MediaActivity.MEDIA_MUSIC
                        : section == CoreMainActivity.SECTION_IMAGES_VIDEOS ? MediaActivity.MEDIA_IMAGES_VIDEOS : null,
                        started.getStringExtra(MediaActivity.EXTRA_MEDIA_TYPE));
            }
        }
    }

    @Test
    public void sectionsRecreatedFromTheirSavedStateShowTheirViews() throws Exception {
        communicator.setTV(new DemoTV());
        ActivityController<CoreMainActivity> controller = Robolectric.buildActivity(CoreMainActivity.class).setup();
        CoreMainActivity main = controller.get();
        waitFor(() -> main.getFragmentManager().findFragmentById(R.id.content_frame) != null);
        int[][] sectionsAndFrames = {{CoreMainActivity.SECTION_LISTINGS, R.id.content_frame},
                {CoreMainActivity.SECTION_SOCIAL, R.id.social_frame}, {CoreMainActivity.SECTION_VIDEOS, R.id.videos_frame},
                {CoreMainActivity.SECTION_PORTAL, R.id.content_frame}};
        for (int[] shown : sectionsAndFrames) {
            openSection(main, shown[0]);
            FragmentManager fragments = main.getFragmentManager();
            Fragment old = fragments.findFragmentById(shown[1]);
            // newInstance needs the fragment's public no-argument constructor, as the framework
            // does when restoring.
            Fragment again = old.getClass().newInstance();
            again.setInitialSavedState(fragments.saveFragmentInstanceState(old));
            fragments.beginTransaction().replace(shown[1], again).commit();
            // Runs the replace at once so the new fragment's view can be checked straight away.
            fragments.executePendingTransactions();
            assertTrue(old.getClass().getSimpleName(), again.getView() != null && again.getView().isShown());
        }
        // the recreated portal pauses and resumes
        controller.pause().resume();
    }

    @Test
    public void touchpadDragMovesTheTvPointerAndTapSendsOk() throws Exception {
        TvStub.Tv stubTv = tvStub.addTv(TvStub.defaultInfo(1));
        TV tv = communicator.createTVFromResponse(stubTv.getInfo(), "127.0.0.1");
        communicator.setTV(tv);
        waitFor(tv::isOnline);
        CoreMainActivity main = openMain(new Intent(app, CoreMainActivity.class));
        openSection(main, CoreMainActivity.SECTION_TOUCHPAD);
        touch(main, MotionEvent.ACTION_DOWN, 100, 100);
        // Six moves of (10, 5) take the finger from (100, 100) to (160, 130).
        for (int step = 1; step <= 6; step++) {
            touch(main, MotionEvent.ACTION_MOVE, 100 + 10 * step, 100 + 5 * step);
        }
        touch(main, MotionEvent.ACTION_UP, 160, 130);
        // The pointer moves by the finger's distance, 60 across and 30 down, from its start at 960
        // and 540.
        waitFor(() -> stubTv.getPointerX() == 960 + 60 && stubTv.getPointerY() == 540 + 30);
        assertEquals(0, stubTv.getClicks());

        touch(main, MotionEvent.ACTION_DOWN, 200, 200);
        // A tap that drifts by 1 px in x.
        touch(main, MotionEvent.ACTION_UP, 201, 200);
        idle(100);
        Thread.sleep(200);
        assertEquals("OK waits for a second press", 0, stubTv.getClicks());
        idle(200);
        // A further 200 ms of looper time, 300 ms in all, lets the click through.
        waitFor(() -> stubTv.getClicks() == 1);
        // The tap's 1 px drift moved the pointer as well: 960 + 60 + 1.
        assertEquals(960 + 61, stubTv.getPointerX());
    }

    /** Runs the splash past its detection window (TVs answer first) and returns where it goes. */
    private Intent afterSplash() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Waits until every stub TV has been found; with none added, 0 == 0 holds at once.
        waitFor(() -> communicator.getFoundTVList().size() == tvStub.getTvs().size());
        // peekNextStartedActivity leaves the intent queued for the getNextStartedActivity call
        // below.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    /** Opens the main screen and waits until it has shown its guide. */
    private static CoreMainActivity openMain(Intent intent) throws Exception {
        CoreMainActivity main = Robolectric.buildActivity(CoreMainActivity.class, intent).setup().get();
        // The guide counts as shown once a fragment sits in content_frame; 100 ms more lets it
        // settle.
        waitFor(() -> main.getFragmentManager().findFragmentById(R.id.content_frame) != null);
        idle(100);
        return main;
    }

    private static void openSection(CoreMainActivity main, int section) {
        ListView sections = main.findViewById(R.id.left_drawer);
        // A null view as the clicked row, with the section index used as both position and id.
        sections.performItemClick(null, section, section);
        idle(100);
    }

    /** A touch as the window delivers it: through the drawer layout to the visible section. */
    private static void touch(CoreMainActivity main, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, which is enough for single events; dispatching
        // through the drawer layout lets it intercept touches first.
        main.findViewById(R.id.drawer_layout).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void noNetwork() {
        // With no active network info the app sees no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void assertAlert(int message) {
        assertTrue(latestDialog().isShowing());
        assertEquals(app.getString(message), shadowOf(latestDialog()).getMessage().toString());
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs whatever falls due; 0 runs only what
        // is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper (50 ms a step) while the app's worker threads work; 15 s at most. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The clock advances on every round, unlike ChannelEditorsTest.waitFor, so work posted
        // with a delay falls due while polling; the condition is checked before each step.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(50);
            Thread.sleep(20);
        }
    }
}
