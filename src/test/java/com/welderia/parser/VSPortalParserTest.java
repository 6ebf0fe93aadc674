/*
 * Tests the portal parser against the local web stub, which is shared by the whole class. It is
 * started once before all tests, named through milatia.portal.url, and stopped once at the end.
 * The tests cover the app list for a MAC address, a list read from an explicit URL, the portal
 * search setting, and video search. Because stub and property are shared, a test that changes the
 * property restores it in a finally block.
 */
package com.welderia.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;

import stubs.web.WebServicesStub;

public class VSPortalParserTest {
    private static WebServicesStub web;

    @BeforeClass
    public static void startPortal() throws Exception {
        web = new WebServicesStub(0, new File("stubs/data"));
        System.setProperty("milatia.portal.url", web.getBaseUrl() + "/portal");
    }

    @AfterClass
    public static void stopPortal() {
        web.stop();
        System.clearProperty("milatia.portal.url");
    }

    @Test
    public void macListHoldsTheAppsOfThatTvWithTheirUrlsAndSearchSetting() {
        VSPortalParser parser = new VSPortalParser();
        // Indexes start at 0, so get(6) is the seventh app, which carries id 7.
        ArrayList<VSApplication> apps = parser.getApplications("00:1a:2b:3c:4d:01");
        assertEquals(7, apps.size());
        assertEquals("Radio", apps.get(6).getName());
        assertEquals(7, apps.get(6).getId());
        assertEquals("browser://open?http://www.google.com", apps.get(4).getUrl());
        // Reading the bare portal URL is expected to give 6 apps, one fewer than the list for the
        // MAC above.
        assertEquals(6, parser.getApplicationsFromUrl(web.getBaseUrl() + "/portal").size());
        assertTrue(parser.getPortalConfig("AA:AA:AA:AA:AA:AA").isPortalSearchEnable());
    }

    @Test
    public void unreadablePortalGivesNoAppsAndNoSearch() {
        VSPortalParser parser = new VSPortalParser();
        // An unreadable URL must give an empty list rather than null.
        assertTrue(parser.getApplicationsFromUrl(web.getBaseUrl() + "/portal/missing").isEmpty());
        System.setProperty("milatia.portal.url", web.getBaseUrl() + "/nothing");
        try {
            // An unreadable config must read as search disabled.
            assertFalse(parser.getPortalConfig("AA:AA:AA:AA:AA:AA").isPortalSearchEnable());
        } finally {
            // Restores the shared property so that later tests in the class still reach the
            // portal.
            System.setProperty("milatia.portal.url", web.getBaseUrl() + "/portal");
        }
    }

    @Test
    public void searchListsOnlyMatchingVideos() {
        VSPortalParser parser = new VSPortalParser();
        ArrayList<VSPortalVideoObject> videos = parser.searchVideos("football tonight");
        assertEquals(1, videos.size());
        assertEquals("http://videos.portal.example/football-goals", videos.get(0).getVideoUrl());
        // A search with no match gives an empty list, not null.
        assertTrue(parser.searchVideos("cartoons").isEmpty());
    }
}
