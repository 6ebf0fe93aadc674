package com.milatia.core.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;

import com.bush.milatia.R;
import com.milatia.core.main.MediaActivity;
import com.welderia.entity.VSMediaItem;
import com.welderia.http.MediaServerServiceImpl;
import com.welderia.supertvcommunicator.DemoTV;
import com.welderia.supertvcommunicator.TV;
import com.welderia.supertvcommunicator.VSSuperTVCommunicator;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.support.model.TransportState;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.renderer.StandInRenderer;
import stubs.tv.TvStub;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AndroidUpnpServiceImpl> upnp;
    private ServiceController<MediaServerServiceImpl> mediaServer;
    private TvStub stub;
    private TvStub.Tv tv;
    private StandInRenderer renderer;

    /** The platform's part: the media store, the UPnP service binding and Wi-Fi. */
    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        System.setProperty("milatia.upnp.loopback", "true");
        System.setProperty("milatia.local.address", "127.0.0.1");
        System.clearProperty("milatia.upnp.renderer");
        upnp = Robolectric.buildService(AndroidUpnpServiceImpl.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AndroidUpnpServiceImpl.class), upnp.get().onBind(null));
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        MusicPlayerFragment.selectedPlayList.clear();
        MediaActivity.selectedDevice = null;
    }

    @After
    public void tearDown() {
        if (mediaServer != null)
            mediaServer.destroy();
        upnp.destroy();
        if (renderer != null)
            renderer.stop();
        if (stub != null)
            stub.stop();
        VSSuperTVCommunicator.getInstance().setTV(null);
    }

    @Test
    public void songsPickedOnTheTabsPlayOnTheTvOneAfterTheOther() throws Exception {
        startStandIns();
        song("Alpha", "First", 1, 0);
        long beta = song("Beta", "Second", 0, 1);
        long gamma = song("Gamma", "Third", 0, 0);
        MediaActivity media = media("music").get();
        MusicPlayerFragment player = (MusicPlayerFragment) media.getFragmentManager().findFragmentById(android.R.id.content);
        Intent pickerIntent = shadowOf(media).getNextStartedActivity();
        ActivityController<MusicPickerFragmentActivity> controller =
                Robolectric.buildActivity(MusicPickerFragmentActivity.class, pickerIntent).setup();
        MusicPickerFragmentActivity picker = controller.get();

        pick(picker, 1, picker.albumsFragment, R.id.fragment_music_picker_albums_listView); // album First
        pick(picker, 2, picker.songsFragment, R.id.fragment_music_picker_songs_listView); // + Alpha
        pick(picker, 3, picker.playlistsFragment, R.id.fragment_music_picker_playlists_listView);
        pick(picker, 2, picker.songsFragment, R.id.fragment_music_picker_songs_listView); // + Beta
        pick(picker, 4, picker.genresFragment, R.id.fragment_music_picker_genres_listView);
        pick(picker, 2, picker.songsFragment, R.id.fragment_music_picker_songs_listView); // - Alpha
        picker.actionBar.setSelectedNavigationItem(5);
        idle();
        ((EditText) picker.searchFragment.getView().findViewById(R.id.fragment_music_picker_search_text)).setText("gam");
        pick(picker, 5, picker.searchFragment, R.id.fragment_music_picker_search_listView); // + Gamma
        List<String> titles = new ArrayList<String>();
        for (VSMediaItem item : MusicPlayerFragment.selectedPlayList)
            titles.add(item.getTitle());
        assertEquals("[Beta, Gamma]", titles.toString());
        controller.pause();
        serveMedia();

        waitFor(() -> MediaActivity.selectedDevice != null);
        player.getView().findViewById(R.id.btnPlay).performClick();
        waitFor(() -> String.valueOf(renderer.getLastUri()).endsWith("/" + beta + ".mp3")
                && renderer.getBytesFetched() == 5 && "PLAYING".equals(renderer.getState()));
        // the stand-in renderer ends the 2 s track itself
        waitFor(() -> String.valueOf(renderer.getLastUri()).endsWith("/" + gamma + ".mp3")
                && "PLAYING".equals(renderer.getState()));
    }

    @Test
    public void theDemoTvRefusesToPlay() {
        VSSuperTVCommunicator.getInstance().setTV(new DemoTV());
        MediaActivity media = media("music").get();
        media.getFragmentManager().findFragmentById(android.R.id.content).getView()
                .findViewById(R.id.btnPlay).performClick();
        idle();
        assertEquals(app.getString(R.string.not_start_dlna_demo_mode), alertMessage());
    }

    @Test
    public void aPhotoSwipedUpShowsOnTheTvAndSwipeDownRecallsIt() throws Exception {
        startStandIns();
        File photo = file("sea.jpg", "photo");
        file("sky.png", "other");
        file("notes.txt", "text");
        MediaActivity media = pick("image", photo).get();
        ImageVideoFragment gallery = (ImageVideoFragment) media.getFragmentManager().findFragmentById(android.R.id.content);
        serveMedia();
        Gallery strip = (Gallery) gallery.getView().findViewById(R.id.gallery);
        waitFor(() -> strip.getAdapter() != null && strip.getAdapter().getCount() == 2
                && MediaActivity.selectedDevice != null);

        fling(gallery, 500, 100);
        waitFor(() -> String.valueOf(renderer.getLastUri()).endsWith("/sea.jpg") && renderer.getBytesFetched() == 5
                && TransportState.PLAYING.equals(MediaActivity.rendererController.getRendererState()));
        fling(gallery, 100, 500);
        waitFor(() -> tv.getKeys().contains("BUTTON_EXIT"));
        assertEquals(View.VISIBLE, gallery.getView().findViewById(R.id.preview).getVisibility());
    }

    @Test
    public void anUnsupportedPickIsRefused() throws Exception {
        VSSuperTVCommunicator.getInstance().setTV(new DemoTV());
        ActivityController<MediaActivity> media = pick("image", file("clip.gif", "gif"));
        assertEquals(app.getString(R.string.not_suppport_dlna_format), alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(media.get().isFinishing());
    }

    private void startStandIns() throws Exception {
        stub = new TvStub(0, new File("stubs/data"));
        tv = stub.addTv(TvStub.defaultInfo(1));
        TV appTV = VSSuperTVCommunicator.getInstance().createTVFromResponse(tv.getInfo(), "127.0.0.1");
        VSSuperTVCommunicator.getInstance().setTV(appTV);
        renderer = new StandInRenderer("00:1a:2b:3c:4d:01");
        System.setProperty("milatia.upnp.renderer", renderer.getDescriptionUrl());
        waitFor(() -> appTV.isOnline());
    }

    private ActivityController<MediaActivity> media(String type) {
        ActivityController<MediaActivity> controller = Robolectric.buildActivity(MediaActivity.class,
                new Intent(app, MediaActivity.class).putExtra(MediaActivity.MEDIA_TYPE, type)).setup();
        idle();
        return controller;
    }

    /** Opens the gallery and picks the file's media store item in the picker. */
    private ActivityController<MediaActivity> pick(String type, File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        Uri item = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        ActivityController<MediaActivity> controller = media(type);
        Intent pick = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(controller.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(item));
        idle();
        return controller;
    }

    /** The platform starts the media server the app asked for. */
    private void serveMedia() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (mediaServer == null)
                mediaServer = Robolectric.buildService(MediaServerServiceImpl.class, intent).create();
            mediaServer.withIntent(intent).startCommand(0, 1);
        }
    }

    private void pick(MusicPickerFragmentActivity picker, int tab, android.support.v4.app.Fragment fragment, int listId) {
        picker.actionBar.setSelectedNavigationItem(tab);
        idle();
        ListView list = (ListView) fragment.getView().findViewById(listId);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        idle();
    }

    private long song(String title, String album, int genre, int playlist) throws Exception {
        ContentValues values = new ContentValues();
        values.put(Audio.Media.TITLE, title);
        values.put(Audio.Media.ALBUM, album);
        values.put(Audio.Media.ARTIST, "Artist " + title);
        values.put(Audio.Media.DURATION, 2000);
        values.put(Audio.Media.MIME_TYPE, "audio/mpeg");
        values.put(Audio.Media.DATA, file(title + ".mp3", "audio").getPath());
        values.put("genre", genre);
        values.put("playlist", playlist);
        if (genre != 0)
            app.getContentResolver().insert(Audio.Genres.EXTERNAL_CONTENT_URI, name(genre, "Rock"));
        if (playlist != 0)
            app.getContentResolver().insert(Audio.Playlists.EXTERNAL_CONTENT_URI, name(playlist, "Mix"));
        return ContentUris.parseId(app.getContentResolver().insert(Audio.Media.EXTERNAL_CONTENT_URI, values));
    }

    private static ContentValues name(long id, String name) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("name", name);
        return values;
    }

    private File file(String name, String content) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), content.substring(0, Math.min(5, content.length())).getBytes());
        return file;
    }

    private static void fling(ImageVideoFragment gallery, float fromY, float toY) {
        gallery.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, fromY, 0),
                MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 200, toY, 0), 0, 3000);
        idle();
    }

    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(50);
        }
    }

    /**
     * The device's media store as the platform provides it, for the rows a test inserts: audio
     * with their albums, artists, genre and playlist members, images and videos; an item Uri
     * selects its row.
     */
    public static class MediaStoreProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE audio_media (_id INTEGER PRIMARY KEY, title, artist, album, duration INTEGER, "
                    + "_data, mime_type, genre INTEGER, playlist INTEGER)");
            db.execSQL("CREATE VIEW audio_albums AS SELECT MIN(_id) AS _id, album, artist, album AS album_key "
                    + "FROM audio_media GROUP BY album");
            db.execSQL("CREATE VIEW audio_artists AS SELECT MIN(_id) AS _id, artist, artist AS artist_key "
                    + "FROM audio_media GROUP BY artist");
            db.execSQL("CREATE VIEW audio_members AS SELECT _id AS audio_id, * FROM audio_media");
            for (String table : new String[] { "audio_genres", "audio_playlists" })
                db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, name)");
            for (String table : new String[] { "images_media", "video_media" })
                db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _data, duration INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            List<String> path = uri.getPathSegments(); // external, kind, table[, id[, members]]
            String table = path.get(1) + "_" + path.get(2);
            String condition = null;
            if (path.size() == 5) {
                table = "audio_members";
                condition = path.get(2).replaceAll("s$", "") + "=" + Long.parseLong(path.get(3));
            } else if (path.size() == 4) {
                condition = "_id=" + Long.parseLong(path.get(3));
            }
            if (condition != null)
                selection = selection == null ? condition : "(" + selection + ") AND " + condition;
            return db.query(table, projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            List<String> path = uri.getPathSegments();
            return ContentUris.withAppendedId(uri, db.insert(path.get(1) + "_" + path.get(2), null, values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
