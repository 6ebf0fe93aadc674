package com.welderia.supertvcommunicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.tv.TvStub;

@RunWith(RobolectricTestRunner.class)
public class TvLinkTest {
    /**
     * The same instance serves every test, which is why setup re-inits it and teardown resets it.
     */
    private final VSSuperTVCommunicator communicator = VSSuperTVCommunicator.getInstance();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write, because callbacks add entries from other threads while the test thread reads
     * and clears the list.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();
    private TvStub stub;

    @Before
    public void startStandInTV() throws IOException {
        stub = new TvStub(0, new File("stubs/data"));
        System.setProperty("milatia.tv.discovery", "127.0.0.1:" + stub.getDiscoveryPort());
        communicator.init(context);
    }

    @After
    public void stopAll() {
        // Detection is ended and the chosen TV dropped before the stub that serves them is
        // stopped.
        communicator.stopDetectTvs(false);
        communicator.setTV(null);
        stub.stop();
        System.clearProperty("milatia.tv.discovery");
    }

    @Test
    public void detectionReportsEachTVOnTheUiThreadThenStops() throws Exception {
        stub.addTv(TvStub.defaultInfo(1));
        // A second TV given as a raw info string of semicolon-separated key=value pairs; unlike
        // the first, it must not report MilaTia compatibility.
        stub.addTv("name=Other TV;mac=00:1a:2b:3c:4d:99;version=100;dial=1.0");
        communicator.setTVDetectionListener(new Recorder());
        communicator.startDetectTVs();
        waitFor(() -> events.contains("stopped:false"));

        // Four events are expected: started, one found per TV, and stopped:false because TVs were
        // found.
        assertEquals("started", events.get(0));
        assertEquals(4, events.size());
        assertEquals(2, communicator.getFoundTVList().size());
        TV bush = find("BUSH 43 Smart TV 1");
        assertEquals("00:1a:2b:3c:4d:01", bush.getMacAddress());
        assertEquals("127.0.0.1", bush.getIpAddress());
        assertEquals(1347097, bush.getSoftwareVersionCode());
        assertTrue(bush.isDial2Compatible());
        assertTrue(bush.isAppEnabled("Netflix"));
        assertFalse(bush.isAppEnabled("Skype"));
        assertTrue(bush.isMilaTiaCompatible());
        assertFalse(find("Other TV").isMilaTiaCompatible());

        // a stopped detection reports stopped once and drops later answers
        events.clear();
        // Starting and then stopping at once must record exactly started and one stopped:false.
        // The looper is idled, 300 ms pass for late answers, and it is idled again, so any answer
        // after the stop would show up as an extra event.
        communicator.startDetectTVs();
        communicator.stopDetectTvs(false);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[started, stopped:false]", events.toString());

        // no TV answers: stopped with noTVFound
        stub.stop();
        // A new stub with no TVs gets a new free port, so the property must be updated before the
        // next detection.
        stub = new TvStub(0, new File("stubs/data"));
        System.setProperty("milatia.tv.discovery", "127.0.0.1:" + stub.getDiscoveryPort());
        events.clear();
        communicator.startDetectTVs();
        waitFor(() -> events.contains("stopped:true"));
        assertEquals("[started, stopped:true]", events.toString());
        assertEquals(0, communicator.getFoundTVList().size());
    }

    @Test
    public void infoStringRules() throws Exception {
        // Version "V1.2.3" on platform MB100 must give code 2000123, and the raw string must be
        // kept unchanged.
        TV mb100 = communicator.createTVFromResponse("name=BUSH MB;mac=aa:bb;version=V1.2.3;platform=MB100;port=5", "127.0.0.1");
        assertEquals(2000123, mb100.getSoftwareVersionCode());
        assertEquals("name=BUSH MB;mac=aa:bb;version=V1.2.3;platform=MB100;port=5", mb100.getRawStringResponse());
        // Each of these strings must make createTVFromResponse throw IOException instead of
        // returning a TV.
        for (String bad : new String[] { "name=BUSH old;version=347a", "name=BUSH;version=1;port=5", "hello" }) {
            try {
                communicator.createTVFromResponse(bad, "127.0.0.1");
                fail(bad);
            } catch (IOException expected) {
                // an old TV without a port, a bad version or no TV info at all
            }
        }
        // Reachability is true with Robolectric's default active network and false once the
        // shadow's active network info is null.
        assertTrue(communicator.checkReachability());
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(communicator.checkReachability());
    }

    @Test
    public void setTVConnectsAndPushedStatusChangesTheTVState() throws Exception {
        TvStub.Tv standIn = stub.addTv(TvStub.defaultInfo(1));
        TV tv = connect(standIn);
        standIn.press("BUTTON_HOME");
        waitFor(() -> tv.isInPortalMode());
        standIn.press("BUTTON_EXIT");
        waitFor(() -> tv.getTvState() == TV.TVState.DEFAULT);
        standIn.stop();
        waitFor(() -> !tv.isOnline());
    }

    @Test
    public void eachCommandReachesTheTVAndChangesItsState() throws Exception {
        TvStub.Tv standIn = stub.addTv(TvStub.defaultInfo(1));
        TV tv = connect(standIn);

        // Each command records "failure" on error. Any failure would then break the later checks
        // on events.size() and events.get(0).
        new RemoteCommand(RemoteCommand.BUTTON_HOME) {
            @Override
            public void onFailure(StatusCode statusCode) {
                events.add("failure");
            }
        }.sendToTV();
        new SetChannelCommand("3") {
            @Override
            public void onFailure(StatusCode statusCode) {
                events.add("failure");
            }
        }.sendToTV();
        new TouchCommand(100, -50, 0) {
            @Override
            public void onFailure(StatusCode statusCode) {
                events.add("failure");
            }
        }.sendToTV();
        new TouchOKCommand() {
            @Override
            public void onFailure(StatusCode statusCode) {
                events.add("failure");
            }
        }.sendToTV();
        // The click comes from the last command sent. Once it is seen, the log must show all four
        // commands in send order as tab-separated lines, with TOUCH_OK carrying 1.
        waitFor(() -> standIn.getClicks() == 1);
        assertEquals("[KEY\tBUTTON_HOME, SET_CHANNEL\t3, TOUCH\t100\t-50\t0, TOUCH_OK\t1]", standIn.getLog().toString());
        assertEquals(3, standIn.getCurrentChannel());
        assertEquals(1060, standIn.getPointerX());
        assertEquals(490, standIn.getPointerY());
        assertEquals("DEFAULT", standIn.getState());

        // The second URL is sent only after the TV reports the browser open, and its expected
        // response differs from the first.
        browser("http://127.0.0.1/app");
        waitFor(() -> events.size() == 1);
        assertEquals("9876549", events.get(0));
        assertTrue(standIn.isBrowserOpen());
        waitFor(() -> tv.getOpenBrowserState() == TV.OpenBrowserState.OPEN);
        browser("http://127.0.0.1/other");
        waitFor(() -> events.size() == 2);
        assertEquals("9876543", events.get(1));

        // Moving channel 1 to 3 as "BBC One" is expected to answer '2', and the request for 42 to
        // answer '0'.
        changeChannel(1, "BBC One", 3);
        changeChannel(42, "None", 1);
        waitFor(() -> events.size() == 4);
        assertEquals("<channel_information_is_changed='2'/>", events.get(2));
        assertEquals("<channel_information_is_changed='0'/>", events.get(3));
        // After the move, the list of 12 has BBC Two first and BBC One at index 2 with number 3.
        ArrayList<VSChannelFromTV> channels = communicator.getChannelList();
        assertEquals(12, channels.size());
        assertEquals("BBC Two", channels.get(0).getName());
        assertEquals("BBC One", channels.get(2).getName());
        assertEquals(3, channels.get(2).getChannelNo());
    }

    @Test
    public void aDeadTVGivesFailure() throws Exception {
        TvStub.Tv standIn = stub.addTv(TvStub.defaultInfo(1));
        TV tv = communicator.createTVFromResponse(standIn.getInfo(), "127.0.0.1");
        standIn.stop();
        communicator.setTV(tv);
        new SetChannelCommand("2") {
            @Override
            public void onFailure(StatusCode statusCode) {
                events.add(statusCode.name());
            }
        }.sendToTV();
        browser("http://127.0.0.1/app");
        waitFor(() -> events.size() == 2);
        assertEquals("[CONNECTION_FAILED, CONNECTION_FAILED]", events.toString());
        assertNull(communicator.getChannelList());
        assertFalse(tv.isOnline());
    }

    @Test
    public void savedTVComesBackAndReconnects() throws Exception {
        TvStub.Tv standIn = stub.addTv(TvStub.defaultInfo(1));
        // Nothing is saved yet, so getSavedTV must give null.
        assertNull(VSSuperTVCommunicator.getSavedTV(context));
        TV tv = communicator.createTVFromResponse(standIn.getInfo(), "127.0.0.1");
        tv.saveTV(context);

        // The saved TV is keyed in default preferences under "tvAddress" by its MAC address.
        assertEquals("00:1a:2b:3c:4d:01", PreferenceManager.getDefaultSharedPreferences(context).getString("tvAddress", "empty"));
        TV saved = VSSuperTVCommunicator.getSavedTV(context);
        assertEquals(tv.getName(), saved.getName());
        assertEquals(tv.getIpAddress(), saved.getIpAddress());
        assertEquals(tv.getVersion(), saved.getVersion());
        assertEquals(tv.getDialVersion(), saved.getDialVersion());
        assertEquals(tv.getModelName(), saved.getModelName());
        assertEquals(tv.getSoftwareVersionCode(), saved.getSoftwareVersionCode());
        // A restored TV starts offline and comes online only after setTV links it.
        assertFalse(saved.isOnline());
        communicator.setTV(saved);
        waitFor(() -> saved.isOnline());
    }

    @Test
    public void demoTVSendsNothing() throws Exception {
        TvStub.Tv standIn = stub.addTv(TvStub.defaultInfo(1));
        communicator.setTV(new DemoTV());
        new RemoteCommand(RemoteCommand.BUTTON_EXIT) {
            @Override
            public void onFailure(StatusCode statusCode) {
                events.add(statusCode.name());
            }
        }.sendToTV();
        browser("http://127.0.0.1/app");
        waitFor(() -> events.size() == 2);
        assertEquals("[DEMO_MODE, DEMO_MODE]", events.toString());
        assertNull(communicator.getChannelList());
        assertTrue(standIn.getLog().isEmpty());
    }

    private TV connect(TvStub.Tv standIn) throws Exception {
        TV tv = communicator.createTVFromResponse(standIn.getInfo(), "127.0.0.1");
        communicator.setTV(tv);
        waitFor(() -> tv.isOnline());
        return tv;
    }

    /**
     * Records the browser command's response or failure name into the shared event list.
     */
    private void browser(String url) {
        new SetBrowserURLCommand(url) {
            @Override
            public void onResponseReady(String response) {
                events.add(response);
            }

            @Override
            public void onFailure(StatusCode statusCode) {
                events.add(statusCode.name());
            }
        }.sendToTV();
    }

    /**
     * Sends a channel change that uses the same text as both names and records the response or
     * failure name.
     */
    private void changeChannel(int oldRsn, String name, int newRsn) {
        new ChangeChannelInfoCommand(oldRsn, name, newRsn, name) {
            @Override
            public void onResponseReady(String response) {
                events.add(response);
            }

            @Override
            public void onFailure(StatusCode statusCode) {
                events.add(statusCode.name());
            }
        }.sendToTV();
    }

    /**
     * Throws AssertionError with the missing name, so an absent TV fails the test with that name.
     */
    private TV find(String name) {
        for (TV tv : communicator.getFoundTVList()) {
            if (tv.getName().equals(name)) {
                return tv;
            }
        }
        throw new AssertionError(name);
    }

    /**
     * Polls every 20 ms for up to 10 s. Each round first idles the main looper so callbacks posted
     * to it run before the condition is checked.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        fail("condition not met in 10 s");
    }

    /**
     * The started and found callbacks assert they run on the main looper thread; stopped records
     * without that check. onTVFound always returns 0.
     */
    private class Recorder implements TVDetectionListener {
        @Override
        public void onTvDetectionStarted() {
            assertTrue(Looper.getMainLooper().isCurrentThread());
            events.add("started");
        }

        @Override
        public int onTVFound(TV tv) {
            assertTrue(Looper.getMainLooper().isCurrentThread());
            events.add("found:" + tv.getName());
            return 0;
        }

        @Override
        public void onTvDetectionStopped(boolean noTVFound) {
            events.add("stopped:" + noTVFound);
        }
    }
}
