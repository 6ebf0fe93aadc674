/*
 * Shared helpers for the fragment tests: they start and stop a stub web server with every service
 * URL held in system properties, build the main activity and wait until its content frame holds a
 * fragment, switch sections, and poll a condition while driving the main looper. controller is
 * static and each open replaces it, so it always refers to the screen opened last.
 */
package com.milatia.core.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;

import com.bush.milatia.R;
import com.milatia.core.main.CoreMainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.web.WebServicesStub;

/** Test helper: the web-service stand-in for every service, and the main screen once its guide shows. */
class MainScreen {
    /**
     * Each name becomes the property milatia.<name>.url pointing at <baseUrl>/<name>, and
     * stopServices removes the same set.
     */
    private static final String[] SERVICES = {"epg", "portal", "youtube", "twitter", "facebook"};

    static WebServicesStub startServices() throws Exception {
        WebServicesStub web = new WebServicesStub(0, new File("stubs/data"));
        for (String service : SERVICES) {
            System.setProperty("milatia." + service + ".url", web.getBaseUrl() + "/" + service);
        }
        return web;
    }

    static void stopServices(WebServicesStub web) {
        web.stop();
        for (String service : SERVICES) {
            System.clearProperty("milatia." + service + ".url");
        }
    }

    /** The main screen opened last, to pause and resume it. */
    static ActivityController<CoreMainActivity> controller;

    static CoreMainActivity open() throws Exception {
        controller = Robolectric.buildActivity(CoreMainActivity.class).setup();
        CoreMainActivity activity = controller.get();
        // open returns only once a fragment sits in the content frame, and fails after 10 seconds
        // otherwise.
        waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.content_frame) != null);
        return activity;
    }

    static Fragment show(CoreMainActivity activity, int section, int frame) {
        activity.showSection(section);
        // Idling the main looper first lets queued work from showSection run before the fragment
        // lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(frame);
    }

    /**
     * Checks the condition, then alternates 100 ms of looper time with 20 ms of real sleep, and
     * fails with "timed out" after 10 wall-clock seconds; if the condition throws, the wait ends
     * with that exception.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
