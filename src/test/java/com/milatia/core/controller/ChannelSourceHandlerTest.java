/*
 * Tests ChannelSourceHandler.loadChannels in both modes: with a TV set on the shared communicator
 * it lists the TV's channels matched to EPG ids and logos from the EPG server started here;
 * without one it loads the bundled satellite lineup, keeping edits saved by saveSatelliteChannels.
 * Handler fields and the communicator are static, so each test sets usingSatelliteChannels first.
 */
package com.milatia.core.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welderia.supertvcommunicator.VSSuperTVCommunicator;
import com.welderia.vsgracenoteparser.VSChannel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import stubs.tv.TvStub;
import stubs.web.WebServicesStub;

@RunWith(RobolectricTestRunner.class)
public class ChannelSourceHandlerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private TvStub tvStub;
    private WebServicesStub services;

    /**
     * Runs after every test, passed or failed; clearing the EPG property sends VSGNBase back to
     * its default URL for later tests.
     */
    @After
    public void stopStandIns() {
        VSSuperTVCommunicator.getInstance().setTV(null);
        if (tvStub != null) {
            tvStub.stop();
        }
        if (services != null) {
            services.stop();
        }
        System.clearProperty("milatia.epg.url");
    }

    @Test
    public void withATVTheTVsChannelsAreMappedToEPGChannels() throws Exception {
        services = new WebServicesStub(0, new File("stubs/data"));
        // VSGNBase.fetch reads this property on each call, so EPG queries made during the load go
        // to this server.
        System.setProperty("milatia.epg.url", services.getBaseUrl() + "/epg");
        tvStub = new TvStub(0, new File("stubs/data"));
        TvStub.Tv tv = tvStub.addTv(TvStub.defaultInfo(1));
        VSSuperTVCommunicator communicator = VSSuperTVCommunicator.getInstance();
        communicator.setTV(communicator.createTVFromResponse(tv.getInfo(), "127.0.0.1"));

        // Starting true shows that loadChannels itself switches away from satellite channels when
        // a TV is set.
        ChannelSourceHandler.usingSatelliteChannels = true;
        ChannelSourceHandler.loadChannels(context);

        assertFalse(ChannelSourceHandler.usingSatelliteChannels);
        List<VSChannel> channels = ChannelSourceHandler.channelArray.getChannelList();
        assertEquals(tv.getChannels().size(), channels.size());
        assertEquals(1, channels.get(0).getChannelNo());
        assertEquals("BBC One", channels.get(0).getName());
        assertEquals("GN2001", channels.get(0).getGnID());
        assertTrue(channels.get(0).getImgURL().endsWith("/epg/logo/GN2001.png"));
        VSChannel unknown = channels.get(channels.size() - 1);
        assertEquals("Dave", unknown.getName());
        // The last TV channel has no EPG match, so its id stays null rather than empty.
        assertNull(unknown.getGnID());
    }

    @Test
    public void withoutATVTheBundledLineupLoadsInTheSavedOrder() {
        // No TV is set here because teardown cleared it; starting false shows the load switches to
        // satellite channels.
        ChannelSourceHandler.usingSatelliteChannels = false;
        ChannelSourceHandler.loadChannels(context);

        assertTrue(ChannelSourceHandler.usingSatelliteChannels);
        List<VSChannel> channels = ChannelSourceHandler.channelArray.getChannelList();
        assertEquals(36, channels.size());
        assertEquals(101, channels.get(0).getChannelNo());
        assertEquals("News One", channels.get(0).getName());
        assertEquals("GN1001", channels.get(0).getGnID());

        // The satellite editor moves the first channel to the end and renumbers it; the next
        // load keeps that.
        VSChannel moved = channels.remove(0);
        moved.setChannelNo(137);
        channels.add(moved);
        // Saving writes the edited order and numbers; the reload replaces channelArray, so the
        // list must be fetched again below.
        ChannelSourceHandler.saveSatelliteChannels(context);
        ChannelSourceHandler.loadChannels(context);

        channels = ChannelSourceHandler.channelArray.getChannelList();
        assertEquals(36, channels.size());
        assertEquals("News 24", channels.get(0).getName());
        assertEquals("News One", channels.get(35).getName());
        assertEquals(137, channels.get(35).getChannelNo());
        assertEquals("GN1001", channels.get(35).getGnID());
        // The reload builds new VSChannel objects, equal in content to the moved one but not the
        // same instance.
        assertFalse(channels.get(35) == moved);
    }
}
