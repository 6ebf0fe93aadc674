/*
 * Tests the YouTube search client against a local HTTP stub that serves canned data from
 * stubs/data. The client is pointed at the stub through the milatia.youtube.url system property.
 * Each test gets a fresh stub on a free port (port 0), and teardown stops it and clears the
 * property so no setting leaks into the next test.
 */
package com.milatia.core.utils.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import stubs.web.WebServicesStub;

@RunWith(RobolectricTestRunner.class)
public class YoutubeConnectorTest {
    private WebServicesStub web;

    @Before
    public void startService() throws Exception {
        web = new WebServicesStub(0, new File("stubs/data"));
        System.setProperty("milatia.youtube.url", web.getBaseUrl() + "/youtube");
    }

    @After
    public void stopService() {
        web.stop();
        System.clearProperty("milatia.youtube.url");
    }

    @Test
    public void searchListsMatchingVideosBestFirst() {
        List<VideoItem> videos = new YoutubeConnector(RuntimeEnvironment.getApplication()).search("World News");
        assertEquals(2, videos.size());
        assertEquals("World News weekly review", videos.get(0).getTitle());
        assertEquals("yt0news002", videos.get(0).getId());
        // Thumbnail URLs must start with the stub's base URL, which shows they are taken from the
        // stubbed response.
        assertTrue(videos.get(0).getThumbnailURL().startsWith(web.getBaseUrl()));
    }

    @Test
    public void failedSearchGivesNull() {
        // Repoints the property for this test only, since teardown clears it. A failed search must
        // yield null, not an empty list.
        System.setProperty("milatia.youtube.url", web.getBaseUrl() + "/none");
        assertNull(new YoutubeConnector(RuntimeEnvironment.getApplication()).search("news"));
    }
}
