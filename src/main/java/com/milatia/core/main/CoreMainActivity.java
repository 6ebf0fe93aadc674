package com.milatia.core.main;

import android.app.Activity;
import android.graphics.Bitmap;

import com.milatia.core.listener.ProgramViewClicked;
import com.welderia.parser.VSPortalConfig;
import com.welderia.vsgracenoteparser.VSAiring;

import java.util.HashMap;
import java.util.Map;

/**
 * The main screen. SKELETON (issue 12 completes it): the statics the fragments read.
 */
public class CoreMainActivity extends Activity implements ProgramViewClicked {
    public static VSAiring currentAiring;
    public static VSPortalConfig portalConfig;
    public static int REAL_SCREEN_WIDTH;
    public static int REAL_SCREEN_HEIGHT;
    public static int HOURS_PER_PAGE = 3;
    public static boolean isPhoneLayout;
    public static Map<String, Bitmap> channelImagesCache = new HashMap<String, Bitmap>();

    @Override
    public void epgProgramClicked(VSAiring airing) {
        currentAiring = airing;
    }

    public void handleLastUpdated(String lastUpdated) {
    }
}
