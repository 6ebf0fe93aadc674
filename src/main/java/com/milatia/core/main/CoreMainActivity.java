package com.milatia.core.main;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.bush.milatia.R;
import com.milatia.core.controller.ChannelSourceHandler;
import com.milatia.core.fragment.EPGFragment;
import com.milatia.core.fragment.PortalFragment;
import com.milatia.core.fragment.SocialFragment;
import com.milatia.core.fragment.TVFragment;
import com.milatia.core.fragment.YouTubeVideosFragment;
import com.milatia.core.handler.MouseHandler;
import com.milatia.core.listener.ProgramViewClicked;
import com.milatia.core.listener.TwitterTweetListener;
import com.milatia.core.ui.DateUtil;
import com.welderia.parser.VSPortalConfig;
import com.welderia.parser.VSPortalParser;
import com.welderia.supertvcommunicator.TV;
import com.welderia.supertvcommunicator.VSSuperTVCommunicator;
import com.welderia.vsgracenoteparser.VSAiring;
import com.welderia.vsgracenoteparser.VSChannelArray;
import com.welderia.vsgracenoteparser.VSGNBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The main screen: a drawer lists the sections (guide, listings, portal, social, videos, music,
 * images and videos, touchpad, settings); the guide, listings and portal fill the content frame,
 * the details of the current airing (social and videos) stand side by side.
 */
public class CoreMainActivity extends Activity implements ProgramViewClicked, TwitterTweetListener {
    public static final int SECTION_GUIDE = 0;
    public static final int SECTION_LISTINGS = 1;
    public static final int SECTION_PORTAL = 2;
    public static final int SECTION_SOCIAL = 3;
    public static final int SECTION_VIDEOS = 4;
    public static final int SECTION_MUSIC = 5;
    public static final int SECTION_IMAGES_VIDEOS = 6;
    public static final int SECTION_TOUCHPAD = 7;
    public static final int SECTION_SETTINGS = 8;

    public static VSAiring currentAiring;
    public static VSPortalConfig portalConfig;
    public static int REAL_SCREEN_WIDTH;
    public static int REAL_SCREEN_HEIGHT;
    public static int HOURS_PER_PAGE = 3;
    public static boolean isPhoneLayout;
    public static Map<String, Bitmap> channelImagesCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    private CustomDrawerLayout drawerLayout;
    private View drawerList;
    private View contentFrame;
    private View detailsLayout;
    private View touchpad;
    private TextView lastUpdatedTextView;
    private SearchView portalSearchView;
    private SearchView videosSearchView;
    private MouseHandler mouseHandler;

    private EPGFragment epgFragment;
    private TVFragment tvFragment;
    private PortalFragment portalFragment;
    private SocialFragment socialFragment;
    private YouTubeVideosFragment videosFragment;
    private int currentSection = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        REAL_SCREEN_WIDTH = metrics.widthPixels;
        REAL_SCREEN_HEIGHT = metrics.heightPixels;
        isPhoneLayout = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                < Configuration.SCREENLAYOUT_SIZE_LARGE;

        setContentView(R.layout.activity_core_main);
        drawerLayout = (CustomDrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = findViewById(R.id.left_drawer);
        contentFrame = findViewById(R.id.content_frame);
        detailsLayout = findViewById(R.id.details_layout);
        touchpad = findViewById(R.id.touchpad);
        lastUpdatedTextView = (TextView) findViewById(R.id.lastUpdatedTextView);

        ListView sections = (ListView) drawerList;
        sections.setAdapter(ArrayAdapter.createFromResource(this, R.array.drawer_sections,
                android.R.layout.simple_list_item_1));
        sections.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawer(drawerList);
                showSection(position);
            }
        });

        mouseHandler = new MouseHandler();
        touchpad.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mouseHandler.onTouch(event);
                return true;
            }
        });

        portalSearchView = new SearchView(this);
        videosSearchView = new SearchView(this);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setDisplayShowCustomEnabled(true);
        }

        epgFragment = new EPGFragment();
        tvFragment = new TVFragment();
        portalFragment = new PortalFragment();
        portalFragment.setSearchView(portalSearchView);
        videosFragment = new YouTubeVideosFragment();
        videosFragment.setVideosSearchView(videosSearchView);

        // The channel list (TV's or bundled) and the current programme are loaded off the UI
        // thread before the guide is shown.
        new Thread(new Runnable() {
            @Override
            public void run() {
                TV tv = VSSuperTVCommunicator.getInstance().getTV();
                portalConfig = new VSPortalParser().getPortalConfig(tv == null ? null : tv.getMacAddress());
                ChannelSourceHandler.loadChannels(CoreMainActivity.this);
                loadAiringOnNow();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing() && currentSection < 0) {
                            showSection(SECTION_GUIDE);
                        }
                    }
                });
            }
        }).start();
    }

    /** The programme on air on the first channel with EPG data is the current airing until one is tapped. */
    private void loadAiringOnNow() {
        VSChannelArray channels = new VSChannelArray(ChannelSourceHandler.channelArray);
        for (int i = 0; i < channels.getChannelList().size() && currentAiring == null; i++) {
            String gnID = channels.getChannelList().get(i).getGnID();
            if (gnID == null || gnID.length() == 0) {
                continue;
            }
            Date now = new Date();
            if (channels.parseWithGNIDs(this, new ArrayList<String>(Arrays.asList(gnID)), DateUtil.addMinutes(now, -1), now)
                    == VSGNBase.StatusCode.OK) {
                List<VSAiring> airings = channels.getAllAiringsBetweenIndexes(i, i + 1);
                if (!airings.isEmpty()) {
                    currentAiring = airings.get(0);
                }
            }
            return;
        }
    }

    /** Shows one section of the drawer; music, images/videos and settings open their screens. */
    public void showSection(int section) {
        switch (section) {
            case SECTION_MUSIC:
            case SECTION_IMAGES_VIDEOS:
                Intent media = new Intent(this, MediaActivity.class);
                media.putExtra(MediaActivity.EXTRA_MEDIA_TYPE, section == SECTION_MUSIC
                        ? MediaActivity.MEDIA_MUSIC : MediaActivity.MEDIA_IMAGES_VIDEOS);
                startActivity(media);
                return;
            case SECTION_SETTINGS:
                startActivity(new Intent(this, SettingsActivity.class));
                return;
            default:
                break;
        }
        currentSection = section;
        contentFrame.setVisibility(section <= SECTION_PORTAL ? View.VISIBLE : View.GONE);
        detailsLayout.setVisibility(section == SECTION_SOCIAL || section == SECTION_VIDEOS ? View.VISIBLE : View.GONE);
        touchpad.setVisibility(section == SECTION_TOUCHPAD ? View.VISIBLE : View.GONE);
        if (getActionBar() != null) {
            getActionBar().setCustomView(section == SECTION_PORTAL ? portalSearchView
                    : section == SECTION_SOCIAL || section == SECTION_VIDEOS ? videosSearchView : null);
        }
        if (section <= SECTION_PORTAL) {
            Fragment fragment = section == SECTION_GUIDE ? epgFragment
                    : section == SECTION_LISTINGS ? tvFragment : portalFragment;
            getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        } else if (section != SECTION_TOUCHPAD) {
            showDetails();
        }
        invalidateOptionsMenu();
    }

    private void showDetails() {
        if (currentAiring == null) {
            return;
        }
        if (socialFragment == null) {
            socialFragment = new SocialFragment();
            socialFragment.setTwitterTweetListener(this);
            getFragmentManager().beginTransaction().add(R.id.social_frame, socialFragment)
                    .add(R.id.videos_frame, videosFragment).commit();
        }
    }

    @Override
    public void epgProgramClicked(VSAiring airing) {
        boolean changed = currentAiring != airing;
        currentAiring = airing;
        if (changed && socialFragment != null) {
            socialFragment.clearSocial();
            videosFragment.clearVideos();
            // A new view reads the new airing: detached and attached in two steps, which a
            // reordering fragment manager would otherwise merge into no change.
            getFragmentManager().beginTransaction().detach(videosFragment).commit();
            getFragmentManager().executePendingTransactions();
            getFragmentManager().beginTransaction().attach(videosFragment).commit();
        }
        showSection(SECTION_VIDEOS);
    }

    public void handleLastUpdated(String lastUpdated) {
        lastUpdatedTextView.setText(lastUpdated.length() == 0 ? ""
                : getString(R.string.last_updated, lastUpdated));
    }

    /** On a non-phone layout the tweet window is the activity's: a dialog that posts through SocialFragment. */
    @Override
    public void onSendTweetWindowOpened() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_detail_twitter_page);
        final EditText tweetText = (EditText) dialog.findViewById(R.id.tweetText);
        final TextView tweetTextCount = (TextView) dialog.findViewById(R.id.tweetTextCount);
        tweetText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tweetTextCount.setText(String.valueOf(140 - s.length()));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        tweetText.setText(getString(R.string.twitter_tweet_msg2) + " " + currentAiring.getProgram().getTitle());
        dialog.findViewById(R.id.exitTweetLayoutImageButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.sendTweetImageButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                socialFragment.sendTweet(tweetText.getText().toString());
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (currentSection == SECTION_LISTINGS) {
            menu.add(Menu.NONE, R.id.menu_search, Menu.NONE, R.string.search)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else if (currentSection == SECTION_PORTAL) {
            menu.add(Menu.NONE, R.id.menu_refresh, Menu.NONE, R.string.refresh)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (drawerLayout.isDrawerOpen(drawerList)) {
                drawerLayout.closeDrawer(drawerList);
            } else {
                drawerLayout.openDrawer(drawerList);
            }
            return true;
        } else if (item.getItemId() == R.id.menu_search) {
            tvFragment.toggleSearchBar();
            return true;
        } else if (item.getItemId() == R.id.menu_refresh) {
            portalFragment.onRefreshButtonClicked();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
