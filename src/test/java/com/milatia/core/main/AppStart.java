/*
 * Holds one Robolectric test that launches the app and walks its screens. start sets the system
 * properties, builds the first activity from the launch intent, then loops over whatever each
 * screen starts, four screens at most. launch turns an intent into a set-up activity. pump
 * alternates looper steps with real sleeps so the app's worker threads can answer. show and
 * printTexts report each screen. Both servers are stopped in a finally block even when a step
 * throws.
 */
package com.milatia.core.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.signin.SignIn;
import stubs.tv.TvStub;
import stubs.web.WebServicesStub;

/**
 * The start command (README), not a test: starts the stand-in TV and web services on 127.0.0.1,
 * points the app at them, runs the manifest's launcher activity in Robolectric, lets the splash run,
 * follows the screens a user would take (on the search screen: the first TV, saved for
 * auto-connection) and prints each screen reached with its visible texts, saving a PNG of it under
 * target/screens/. -Dmilatia.start.tv=false starts no TV (demo mode).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-xlarge-land-mdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        WebServicesStub web = new WebServicesStub(0, new File("stubs/data"));
        for (String service : new String[] {"epg", "portal", "youtube", "twitter", "facebook"}) {
            // One property per service, for example milatia.epg.url set to the base URL plus /epg.
            System.setProperty("milatia." + service + ".url", web.getBaseUrl() + "/" + service);
        }
        TvStub tvStub = new TvStub(0, new File("stubs/data"));
        System.setProperty("milatia.tv.discovery", "127.0.0.1:" + tvStub.getDiscoveryPort());
        System.setProperty("milatia.local.address", "127.0.0.1");
        SignIn.setUser("viewer");
        // Boolean.parseBoolean returns true only for "true", in any letter case, so any other
        // value such as "yes" starts no TV.
        if (Boolean.parseBoolean(System.getProperty("milatia.start.tv", "true"))) {
            tvStub.addTv(TvStub.defaultInfo(1));
        }
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = launch(intent);
            // 30 steps of 100 ms: 3 s of looper time, against about 0.75 s of real sleeps plus the
            // work done.
            pump(3000);
            // Capped at four screens so a chain of activities cannot keep the loop going; it also
            // ends as soon as a screen starts nothing.
            for (int screens = 0; screens < 4; screens++) {
                show(activity);
                if (activity instanceof SearchActivity) {
                    ListView list = (ListView) activity.findViewById(com.bush.milatia.R.id.tvSearchList);
                    // An empty list leaves the screen as it is, and with no activity started the
                    // loop then ends.
                    if (list.getCount() > 0) {
                        list.performItemClick(list.getChildAt(0), 0, 0);
                        pump(200);
                        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                        // The dialog may be absent or already closed, so its positive button is
                        // pressed only while one is showing.
                        if (dialog != null && dialog.isShowing()) {
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                            pump(200);
                        }
                    }
                }
                // getNextStartedActivity removes the intent it returns, so each started intent is
                // launched once.
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next == null) {
                    break;
                }
                activity = launch(next);
                pump(4000);
            }
        } finally {
            tvStub.stop();
            web.stop();
        }
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // The intent's component names the activity class, so an intent without a component would
        // fail here. setup drives the activity through create, start and resume so its views are
        // laid out and can be drawn.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper for the given time while the app's worker threads do their work. */
    private static void pump(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // idleFor advances only the looper's simulated clock; the real 25 ms sleep gives
            // background threads time to deliver their results.
            Thread.sleep(25);
        }
    }

    private static void show(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        System.out.println("== reached " + activity.getClass().getSimpleName());
        printTexts(decor);
        // The bitmap is sized to the decor view as setup laid it out.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The file is named after the activity's simple class name, so reaching the same activity
        // twice overwrites its PNG.
        File out = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("   screen saved to " + out);
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any of its ancestors is not visible, so a hidden group
        // cuts off its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are skipped; a view that is both a TextView and a ViewGroup still has its
        // children walked below.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
