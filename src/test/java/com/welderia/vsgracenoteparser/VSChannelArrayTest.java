/*
 * Robolectric tests for VSChannelArray's windowed guide parsing, run against a WebServicesStub
 * that serves files from stubs/data. Before each test the stub is started and the milatia.epg.url
 * system property is set to its base URL plus /epg; after each test both are undone. The tests
 * check four things: a parse fills only the asked channels with back-to-back airings covering the
 * window, and a copy parsed later leaves the original alone; an empty ID list and a stopped
 * service each give their own status code; and the two channel comparators sort correctly.
 */
package com.welderia.vsgracenoteparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import stubs.web.WebServicesStub;

@RunWith(RobolectricTestRunner.class)
public class VSChannelArrayTest {
    /**
     * One hour in milliseconds, used to size the parse windows.
     */
    private static final long HOUR = 3600000L;
    private WebServicesStub services;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServices() throws Exception {
        services = new WebServicesStub(0, new File("stubs/data"));
        System.setProperty("milatia.epg.url", services.getBaseUrl() + "/epg");
    }

    @After
    public void stopServices() {
        services.stop();
        // Clearing the property stops the stub's URL leaking into later tests that run in the same
        // JVM.
        System.clearProperty("milatia.epg.url");
    }

    /**
     * Four channels. The first test asks for the first three IDs, but it expects the third
     * (GN9999) to get no airings. The fourth is never asked.
     */
    private static VSChannelArray lineup() {
        return new VSChannelArray(Arrays.asList(new VSChannel(1, "News One", "GN1001", null),
                new VSChannel(2, "Movie Max", "GN1009", null), new VSChannel(3, "Nobody Knows", "GN9999", null),
                new VSChannel(4, "Kids TV", "GN1014", null)));
    }

    /**
     * Checks that the channel has at least two airings, each owned by that channel, overlapping
     * the window and titled. Each airing must start exactly when the one before it ends. Together
     * they must span the whole window: for a 12:00–18:00 window, 11:30–13:00, 13:00–18:30 passes,
     * but a list starting at 12:10 fails.
     */
    private static void assertAiringsCover(VSChannel channel, Date start, Date end) {
        List<VSAiring> airings = channel.getAirings();
        assertTrue(airings.size() >= 2);
        for (int i = 0; i < airings.size(); i++) {
            VSAiring airing = airings.get(i);
            assertSame(channel, airing.getOwnerChannel());
            // A strict overlap test, so an airing that ends exactly at the window start does not
            // count.
            assertTrue(airing.getStartDate().before(end) && airing.getEndDate().after(start));
            assertNotNull(airing.getProgram().getTitle());
            if (i > 0) {
                assertEquals(airings.get(i - 1).getEndDate(), airing.getStartDate());
            }
        }
        // "Not after" means the first airing starts at or before the window start; the next line
        // means the last ends at or after the window end.
        assertTrue(!airings.get(0).getStartDate().after(start));
        assertTrue(!airings.get(airings.size() - 1).getEndDate().before(end));
    }

    @Test
    public void parsingAWindowFillsExactlyTheAskedChannelsInTimeOrder() {
        VSChannelArray array = lineup();
        List<VSChannel> channels = array.getChannelList();
        Date start = new Date();
        Date end = new Date(start.getTime() + 6 * HOUR);

        // GN9999 is among the asked IDs, yet the overall status is still OK.
        assertEquals(VSGNBase.StatusCode.OK, array.parseWithGNIDs(context,
                new ArrayList<String>(Arrays.asList("GN1001", "GN1009", "GN9999")), start, end));

        assertAiringsCover(channels.get(0), start, end);
        assertAiringsCover(channels.get(1), start, end);
        assertTrue(channels.get(0).getImgURL().endsWith("/epg/logo/GN1001.png"));
        assertEquals("News / Info", channels.get(0).getAirings().get(0).getProgram().getCategories().get(0).getIpgCategoryL1());
        assertTrue(channels.get(2).getAirings().isEmpty());
        assertTrue(channels.get(3).getAirings().isEmpty());
        assertNull(channels.get(3).getImgURL());
        List<VSAiring> expected = new ArrayList<VSAiring>(channels.get(0).getAirings());
        expected.addAll(channels.get(1).getAirings());
        // Both end indexes give the same list because channel index 2 has no airings. The result
        // is channel 0's airings followed by channel 1's.
        assertEquals(expected, array.getAllAiringsBetweenIndexes(0, 2));
        assertEquals(expected, array.getAllAiringsBetweenIndexes(0, 3));

        // A later window parsed into a copy replaces the asked channel's airings there only.
        VSChannelArray copy = new VSChannelArray(array);
        // The second window starts 24 hours after the first one started (6 + 18), so the two
        // windows do not overlap.
        Date nextStart = new Date(end.getTime() + 18 * HOUR);
        Date nextEnd = new Date(nextStart.getTime() + 6 * HOUR);
        assertEquals(VSGNBase.StatusCode.OK, copy.parseWithGNIDs(context,
                new ArrayList<String>(Collections.singletonList("GN1001")), nextStart, nextEnd));
        assertAiringsCover(copy.getChannelList().get(0), nextStart, nextEnd);
        // In the copy, channel 1 is empty after this parse even though it had airings in the
        // original. The next line checks that the original's lists are unchanged.
        assertTrue(copy.getChannelList().get(1).getAirings().isEmpty());
        assertEquals(expected, array.getAllAiringsBetweenIndexes(0, 2));
    }

    @Test
    public void emptyIdListOrDeadServiceFail() {
        VSChannelArray array = lineup();
        Date start = new Date();
        Date end = new Date(start.getTime() + HOUR);
        assertEquals(VSGNBase.StatusCode.GNID_NOT_PRESENT,
                array.parseWithGNIDs(context, new ArrayList<String>(), start, end));

        // @After calls stop() again, so the stub must tolerate a second stop.
        services.stop();
        // A dead service is reported through the status code, not by throwing.
        assertEquals(VSGNBase.StatusCode.CONNECTION_ERROR, array.parseWithGNIDs(context,
                new ArrayList<String>(Collections.singletonList("GN1001")), start, end));
        // Indexes 0 to 4 span all four channels; neither failed call left any airings behind.
        assertTrue(array.getAllAiringsBetweenIndexes(0, 4).isEmpty());
    }

    @Test
    public void comparatorsOrderByNumberAndByName() {
        ArrayList<VSChannel> channels = new ArrayList<VSChannel>(Arrays.asList(new VSChannel(3, "bravo", "GN1", null),
                new VSChannel(1, "Charlie", "GN2", null), new VSChannel(2, "Alpha", "GN3", null)));
        // Channel numbers 1, 2, 3 give Charlie, Alpha, bravo.
        Collections.sort(channels, VSChannel.VSCHANNELNOCOMPARATOR);
        assertEquals(Arrays.asList("Charlie", "Alpha", "bravo"), names(channels));
        // The expected order treats "bravo" as falling between Alpha and Charlie, so the name
        // comparator ignores case. Plain String order would put the lowercase "bravo" last.
        Collections.sort(channels, VSChannel.VSCHANNELNAMECOMPARATOR);
        assertEquals(Arrays.asList("Alpha", "bravo", "Charlie"), names(channels));
    }

    private static List<String> names(List<VSChannel> channels) {
        List<String> names = new ArrayList<String>();
        for (VSChannel channel : channels) {
            names.add(channel.getName());
        }
        return names;
    }
}
