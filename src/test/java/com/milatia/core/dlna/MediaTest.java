/*
 * Drives the media screens end to end under Robolectric: an in-memory SQLite content provider
 * answers media store queries, a UPnP service and media server run in the test process, and a
 * renderer and a TV run locally. Tests pick songs, photos and videos through the activities and
 * fragments, then poll the renderer until it has fetched the expected file and is playing. They
 * also cover shuffle order, quoted names, losing and finding the renderer, and refusals for demo
 * mode, unsupported formats and no network. selectedDevice and rendererController are statics
 * shared across tests.
 */
package com.milatia.core.dlna;

import static com.milatia.core.main.ChannelEditorsTest.*;
import static com.milatia.core.main.MediaActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.*;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.*;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.bush.milatia.R;
import com.milatia.core.main.MediaActivity;
import com.welderia.entity.VSMediaItem;
import com.welderia.http.MediaServerServiceImpl;
import com.welderia.supertvcommunicator.*;
import com.welderia.vsdlna.VSRendererController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.support.model.TransportState;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubs.renderer.StandInRenderer;
import stubs.tv.TvStub;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * Each test gets a fresh directory for its media files, deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AndroidUpnpServiceImpl> upnp;
    private ServiceController<MediaServerServiceImpl> mediaServer;
    private TvStub stub;
    private StandInRenderer renderer;

    @Before
    public void setUp() {
        // Media store URIs the app queries resolve to MediaStoreProvider and its SQLite tables.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        System.setProperty("milatia.upnp.loopback", "true");
        System.setProperty("milatia.local.address", "127.0.0.1");
        upnp = Robolectric.buildService(AndroidUpnpServiceImpl.class).create();
        // A bindService for AndroidUpnpServiceImpl is answered with this created service's binder,
        // so the app binds to the in-process UPnP service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AndroidUpnpServiceImpl.class), upnp.get().onBind(null));
        // Wi-Fi reads as connected; the last test swaps this for a disconnected state to get the
        // no-network message.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED));
        // The playlist and selected device are static and survive between tests, so they are
        // cleared here.
        MusicPlayerFragment.selectedPlayList.clear();
        selectedDevice = null;
    }

    @After
    public void tearDown() {
        upnp.destroy();
        // The media server, renderer and TV exist only in tests that called startStandIns, which
        // also sets stub.
        if (stub != null) {
            mediaServer.destroy();
            renderer.stop();
            stub.stop();
        }
        // Leaves the communicator singleton without a TV for the next test.
        VSSuperTVCommunicator.getInstance().setTV(null);
    }

    @Test
    public void songsPickedOnTheTabsPlayOnTheTvInTurn() throws Exception {
        startStandIns();
        // Alpha is in genre Rock, Beta in playlist Mix, and Gamma in neither.
        insert(Audio.Genres.EXTERNAL_CONTENT_URI, "_id", 1, "name", "Rock");
        insert(Audio.Playlists.EXTERNAL_CONTENT_URI, "_id", 1, "name", "Mix");
        song("Alpha", 1, 0);
        long beta = song("Beta", 0, 1), gamma = song("Gamma", 0, 0);
        MediaActivity media = media(MEDIA_MUSIC).get();
        View play = media.findViewById(R.id.btnPlay);
        // Opening the music screen starts the picker; that intent is taken from the shadow and
        // built into a running activity.
        ActivityController<MusicPickerFragmentActivity> controller = Robolectric.buildActivity(
                MusicPickerFragmentActivity.class, shadowOf(media).getNextStartedActivity()).setup();
        MusicPickerFragmentActivity picker = controller.get();

        pick(picker, 1, R.id.fragment_music_picker_albums_listView);
        pick(picker, 2, R.id.fragment_music_picker_songs_listView);
        pick(picker, 3, R.id.fragment_music_picker_playlists_listView);
        pick(picker, 2, R.id.fragment_music_picker_songs_listView);
        pick(picker, 4, R.id.fragment_music_picker_genres_listView);
        pick(picker, 2, R.id.fragment_music_picker_songs_listView);
        picker.actionBar.setSelectedNavigationItem(5);
        idle();
        ((EditText) picker.findViewById(R.id.fragment_music_picker_search_text)).setText("gam");
        pick(picker, 5, R.id.fragment_music_picker_search_listView);
        // After picking on the albums, playlists, genres and search tabs, the selection holds two
        // songs, played below as Beta then Gamma.
        assertEquals(2, MusicPlayerFragment.selectedPlayList.size());
        // The picker is paused before media is served; the second test calls onPickerPaused
        // directly instead.
        controller.pause();
        // Starts the media server the app requested, from which the renderer fetches the files.
        serveMedia();

        waitFor(() -> selectedDevice != null);
        play.performClick();
        // Each song counts as played once all 5 bytes of its file are fetched and the renderer is
        // playing.
        waitFor(() -> played(beta + ".mp3", 5));
        waitFor(() -> played(gamma + ".mp3", 5));
        // The fraction is dropped: 1*3600 + 2*60 + 3 = 3723 seconds.
        assertEquals(3723, MusicPlayerFragment.fromTimeString("1:02:03.500"));

        // The renderer is lost after the last song and found again: Play starts over on it.
        waitFor(() -> "STOPPED".equals(renderer.getState()));
        selectedDevice = null;
        // With no device selected, the first Play does not play; once a renderer is selected
        // again, a second Play starts over at Beta.
        play.performClick();
        waitFor(() -> selectedDevice != null);
        play.performClick();
        waitFor(() -> played(beta + ".mp3", 5));
    }

    @Test
    public void aShuffledOrderKeepsEverySongOnceWhenASongIsPlayedByPlayOrByDoubleTap() throws Exception {
        startStandIns();
        for (String title : "Alpha Beta Gamma".split(" "))
            song(title, 0, 0);
        // All three songs go straight into the playlist, skipping the picker.
        MusicPlayerFragment.selectedPlayList.addAll(
                SongsFragment.getSongs(app, Audio.Media.EXTERNAL_CONTENT_URI, Audio.Media._ID, null, null));
        MediaActivity media = media(MEDIA_MUSIC).get();
        // The player fragment is the one in android.R.id.content.
        MusicPlayerFragment player = (MusicPlayerFragment) media.getFragmentManager().findFragmentById(android.R.id.content);
        player.onPickerPaused();
        serveMedia();
        waitFor(() -> selectedDevice != null);
        media.findViewById(R.id.btnShuffle).performClick();

        // A shuffle that moves every song: Play plays the first song and keeps the other two.
        ReflectionHelpers.setField(player, "playIndexList", new Integer[] { 1, 2, 0 });
        media.findViewById(R.id.btnPlay).performClick();
        // Play starts at playlist index 0: [1,2,0] becomes [0,2,1], the 0 and the 1 trading
        // places, so each index still appears once.
        assertArrayEquals(new Integer[] { 0, 2, 1 }, ReflectionHelpers.getField(player, "playIndexList"));

        ReflectionHelpers.setField(player, "playIndexList", new Integer[] { 1, 2, 0 });
        View third = ((ViewGroup) media.findViewById(R.id.container)).getChildAt(2);
        // Two clicks on the third song make a double tap on it.
        third.performClick();
        third.performClick();
        // Advancing the main looper 100 ms lets work posted by the taps run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The entries 2 and 0 trade places, giving [1,0,2]; again each index appears once.
        assertArrayEquals(new Integer[] { 1, 0, 2 }, ReflectionHelpers.getField(player, "playIndexList"));
        waitFor(() -> played(MusicPlayerFragment.selectedPlayList.get(2).getMediaId() + ".mp3", 5));
    }

    @Test
    public void aQuotedArtistAndAlbumListTheirSongsAlsoAfterThePickerIsRecreated() throws Exception {
        // Names containing double quotes must still select exactly their own song, not the Other
        // row.
        insert(Audio.Media.EXTERNAL_CONTENT_URI, "title", "Hey", "album", "Say \"Hi\"", "artist", "The \"Band\"");
        insert(Audio.Media.EXTERNAL_CONTENT_URI, "title", "Other", "album", "Other", "artist", "Other");
        // A DemoTV is enough here, since nothing is played.
        VSSuperTVCommunicator.getInstance().setTV(new DemoTV());
        MediaActivity media = media(MEDIA_MUSIC).get();
        ActivityController<MusicPickerFragmentActivity> controller = Robolectric.buildActivity(
                MusicPickerFragmentActivity.class, shadowOf(media).getNextStartedActivity()).setup().recreate();
        idle();
        MusicPickerFragmentActivity picker = controller.get();
        for (int list : new int[] { R.id.fragment_music_picker_artists_listView, R.id.fragment_music_picker_albums_listView }) {
            // Tab 0 is artists and tab 1 albums; after tapping the first row, the song list must
            // hold only Hey.
            pick(picker, list == R.id.fragment_music_picker_artists_listView ? 0 : 1, list);
            ListView songs = (ListView) picker.findViewById(R.id.fragment_music_picker_songs_listView);
            assertEquals(1, songs.getCount());
            assertEquals("Hey", ((VSMediaItem) songs.getItemAtPosition(0)).getTitle());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoSwipedUpShowsOnTheTvAndSwipeDownRecallsIt() throws Exception {
        showOnTvAndRecall("sea.jpg", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    @Test
    public void aVideoSwipedUpPlaysOnTheTvWithProgressAndVolumeAndSwipeDownRecallsIt() throws Exception {
        showOnTvAndRecall("clip.mp4", MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }

    /** The picked item's gallery lists the two files of its kind in its folder. */
    private void showOnTvAndRecall(String picked, Uri table) throws Exception {
        startStandIns();
        // Two images, two videos and a text file; the gallery for a pick lists only the two of its
        // kind.
        for (String name : "sea.jpg sky.png clip.mp4 trip.mkv notes.txt".split(" "))
            file(name);
        // A 60000 ms duration gives the 60-second progress maximum checked below.
        MediaActivity media = pick(insert(table, "_data", folder.getRoot() + "/" + picked, "duration", 60000)).get();
        ImageVideoFragment gallery = (ImageVideoFragment) media.getFragmentManager().findFragmentById(android.R.id.content);
        serveMedia();
        Gallery strip = (Gallery) media.findViewById(R.id.gallery);
        waitFor(() -> strip.getAdapter() != null && strip.getAdapter().getCount() == 2
                && selectedDevice != null);

        // A fling from y 500 to 100 is a swipe up, which sends the item to the TV.
        fling(gallery, 500, 100);
        // played compares against the file's full length, so the whole file must have been
        // fetched.
        waitFor(() -> played(picked, new File(folder.getRoot(), picked).length()) && TransportState.PLAYING.equals(rendererController.getRendererState()));
        View controls = media.findViewById(R.id.video_item_progress_layout);
        // Playback controls show only for the video.
        assertEquals(picked.endsWith(".mp4"), controls.isShown());
        if (controls.isShown()) {
            SeekBar progress = (SeekBar) media.findViewById(R.id.video_item_progress);
            SeekBar volume = (SeekBar) media.findViewById(R.id.volumeseekBar);
            // Progress counts seconds, so its maximum is 60000 ms / 1000 = 60; the volume bar must
            // first show 50.
            waitFor(() -> progress.getMax() == 60 && progress.getProgress() > 0 && volume.getProgress() == 50);
            volume.setProgress(30);
            // setProgress does not call onStopTrackingTouch, so it is called by hand to send the
            // new volume.
            shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
            waitFor(() -> renderer.getVolume() == 30);
            VSRendererController playing = rendererController;
            // For one transitioningState call the fragment sees a fresh controller with no
            // position, which it must cope with; the playing controller is then put back.
            rendererController = new VSRendererController(media); // no position yet
            gallery.transitioningState();
            rendererController = playing;
        }
        // A swipe down from 100 to 500 recalls the item, seen as the TV receiving BUTTON_EXIT.
        fling(gallery, 100, 500);
        waitFor(() -> stub.getTvs().get(0).getKeys().contains("BUTTON_EXIT"));
        // After the recall the preview is back and the playback controls are hidden.
        assertTrue(media.findViewById(R.id.preview).isShown());
        assertFalse(controls.isShown());

        // The renderer is lost and found again: the next item swiped up goes to it.
        selectedDevice = null;
        fling(gallery, 500, 100);
        waitFor(() -> selectedDevice != null);
        // A horizontal fling from x 400 to 100 moves the gallery to the other item before the next
        // swipe up.
        gallery.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 300, 0),
                MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 100, 300, 0), 3000, 0);
        fling(gallery, 500, 100);
        String other = picked.endsWith(".mp4") ? "trip.mkv" : "sky.png";
        // The video case then plays trip.mkv and the photo case sky.png.
        waitFor(() -> played(other, new File(folder.getRoot(), other).length()));
    }

    @Test
    public void demoTvAndUnsupportedPicksAreRefused() throws Exception {
        // The picker opened afresh without a TV falls back to the demo TV.
        VSSuperTVCommunicator.getInstance().setTV(null);
        Robolectric.buildActivity(MusicPickerFragmentActivity.class).setup();
        assertTrue(VSSuperTVCommunicator.getInstance().getTV().isInDemoMode());
        // Play with the demo TV is refused with the demo-mode alert.
        media(MEDIA_MUSIC).get().findViewById(R.id.btnPlay).performClick();
        idle();
        assertTrue(alertSays(R.string.not_start_dlna_demo_mode));
        // A GIF is refused as an unsupported format.
        pick(insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data", file("clip.gif").getPath()));
        assertTrue(alertSays(R.string.not_suppport_dlna_format));
        // With Wi-Fi disconnected, even a supported JPEG gets the no-network alert.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, 1, 0, false, NetworkInfo.State.DISCONNECTED));
        pick(insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data", file("sea.jpg").getPath()));
        assertEquals("There is no connection to any local network.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private void startStandIns() throws Exception {
        renderer = new StandInRenderer("00:1a:2b:3c:4d:01");
        // This system property hands the app this renderer's description URL; connect() then sets
        // up the TV and returns its TvStub.
        System.setProperty("milatia.upnp.renderer", renderer.getDescriptionUrl());
        stub = connect();
    }

    private ActivityController<MediaActivity> media(String type) {
        // setup() creates, starts and resumes the activity; idling then runs the work it posted.
        ActivityController<MediaActivity> controller = Robolectric.buildActivity(MediaActivity.class,
                new Intent(app, MediaActivity.class).putExtra(EXTRA_MEDIA_TYPE, type)).setup();
        idle();
        return controller;
    }

    /**
     * Opens the images and videos screen, checks it asked for ACTION_PICK, and answers that
     * request with the given item as if it had been chosen.
     */
    private ActivityController<MediaActivity> pick(Uri item) {
        ActivityController<MediaActivity> controller = media(MEDIA_IMAGES_VIDEOS);
        Intent pick = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(controller.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(item));
        idle();
        return controller;
    }

    private void serveMedia() {
        // Drains every service start the app requested, building and starting only the
        // MediaServerServiceImpl one; others are dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            if (intent.getComponent().getClassName().equals(MediaServerServiceImpl.class.getName()))
                mediaServer = Robolectric.buildService(MediaServerServiceImpl.class, intent).create().startCommand(0, 1);
    }

    /**
     * Selects the tab and idles so its list fills, then clicks the list's first row.
     */
    private static void pick(MusicPickerFragmentActivity picker, int tab, int listId) {
        picker.actionBar.setSelectedNavigationItem(tab);
        idle();
        ListView list = (ListView) picker.findViewById(listId);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        idle();
    }

    /**
     * Inserts a 2000 ms audio/mpeg row backed by a 5-byte file and returns the new row's _id,
     * parsed from the returned URI.
     */
    private long song(String title, int genre, int playlist) throws Exception {
        return ContentUris.parseId(insert(Audio.Media.EXTERNAL_CONTENT_URI, "title", title, "album", title,
                "duration", 2000, "mime_type", "audio/mpeg", "_data", file(title + ".mp3").getPath(), "genre", genre,
                "playlist", playlist));
    }

    /**
     * Arguments alternate column and value, and each value is stored as a string, so insert(t,
     * "_id", 1) stores "1".
     */
    private Uri insert(Uri table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2)
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        return app.getContentResolver().insert(table, values);
    }

    private File file(String name) throws Exception {
        File file = new File(folder.getRoot(), name);
        // jpg and png names get a 16x12 image whose format is taken from the last three letters;
        // any other name, gif included, gets the 5 bytes "12345".
        if (name.matches(".*\\.(jpg|png)"))
            ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), name.substring(name.length() - 3), file);
        else
            Files.write(file.toPath(), "12345".getBytes());
        return file;
    }

    /**
     * True only when the renderer's last URI ends with /file, it has fetched exactly size bytes
     * and it reports PLAYING.
     */
    private boolean played(String file, long size) {
        return String.valueOf(renderer.getLastUri()).endsWith("/" + file) && renderer.getBytesFetched() == size
                && "PLAYING".equals(renderer.getState());
    }

    private static void fling(ImageVideoFragment gallery, float fromY, float toY) {
        // A vertical fling at x 200 with velocity 3000 along y.
        gallery.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, fromY, 0),
                MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 200, toY, 0), 0, 3000);
        idle();
    }

    /** The device's media store as the platform has it. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * create(null) opens an in-memory database, so each provider instance starts empty.
         */
        private final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            // Table names are the content URI's second and third path segments joined by an
            // underscore, so external/audio/media gives audio_media.
            db.execSQL("CREATE TABLE audio_media (_id INTEGER PRIMARY KEY, title, artist, album, duration INTEGER, "
                    + "_data, mime_type, genre INTEGER, playlist INTEGER)");
            // Albums and artists are views over the songs, each name serving as its own key, one
            // row per song.
            db.execSQL("CREATE VIEW audio_albums AS SELECT _id, album, artist, album AS album_key FROM audio_media");
            db.execSQL("CREATE VIEW audio_artists AS SELECT _id, artist, artist AS artist_key FROM audio_media");
            for (String table : "audio_genres audio_playlists images_media video_media".split(" "))
                db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, name, _data, duration)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Members URIs have five segments: external/audio/genres/1/members selects songs with
            // genre=1, "genres" losing its trailing s; four segments, as in
            // external/audio/media/7, select _id=7.
            List<String> path = uri.getPathSegments();
            String table = path.get(1) + "_" + path.get(2), condition = "1";
            if (path.size() == 5) {
                table = "(SELECT _id AS audio_id, * FROM audio_media)";
                condition = path.get(2).replaceAll("s$", "") + "=" + Long.parseLong(path.get(3));
            } else if (path.size() == 4) {
                condition = "_id=" + Long.parseLong(path.get(3));
            }
            // The caller's selection is wrapped in parentheses and ANDed with the path condition;
            // a null selection becomes 1, which matches every row.
            return db.query(table, projection, "(" + (selection == null ? "1" : selection) + ") AND " + condition,
                    args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            List<String> path = uri.getPathSegments();
            // The new row id is appended to the table URI it was inserted through.
            return ContentUris.withAppendedId(uri, db.insert(path.get(1) + "_" + path.get(2), null, values));
        }

        /**
         * Update and delete change nothing and report zero rows.
         */
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        public int delete(Uri uri, String selection, String[] args) { return 0; }

        public String getType(Uri uri) { return null; }
    }
}
