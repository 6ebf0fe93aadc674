package com.milatia.core.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.bush.milatia.R;
import com.milatia.core.controller.ChannelSourceHandler;
import com.milatia.core.dslv.DragSortListView;
import com.welderia.supertvcommunicator.DemoTV;
import com.welderia.supertvcommunicator.TV;
import com.welderia.supertvcommunicator.VSSuperTVCommunicator;
import com.welderia.vsgracenoteparser.VSChannel;
import com.welderia.vsgracenoteparser.VSChannelArray;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.tv.TvStub;

@RunWith(RobolectricTestRunner.class)
public class ChannelEditorsTest {
    private TvStub stub;

    @After
    public void tearDown() {
        VSSuperTVCommunicator.getInstance().setTV(null);
        ChannelSourceHandler.usingSatelliteChannels = false;
        if (stub != null)
            stub.stop();
    }

    @Test
    public void settingsShowTheVersionAndOfferOnlyAnEditorThatApplies() {
        VSSuperTVCommunicator.getInstance().setTV(new DemoTV());
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        assertEquals("1.0", settings.findPreference("version").getSummary());
        assertFalse(settings.findPreference("edit_channels").isEnabled());

        ChannelSourceHandler.usingSatelliteChannels = true;
        settings = Robolectric.setupActivity(SettingsActivity.class);
        Preference edit = settings.findPreference("edit_channels");
        assertTrue(edit.isEnabled());
        edit.getOnPreferenceClickListener().onPreferenceClick(edit);
        assertEquals(EditChannelsActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tvChannelsReorderedByDragAndNumberAreSentToTheTvInOrder() throws Exception {
        TvStub.Tv tv = connectTV();
        List<VSChannel> channels = new ArrayList<VSChannel>();
        for (Map.Entry<Integer, String> channel : tv.getChannels().entrySet())
            channels.add(new VSChannel(channel.getKey(), channel.getValue(), null, null));
        ChannelSourceHandler.channelArray = new VSChannelArray(channels);
        EditTVChannelsActivity editor = Robolectric.setupActivity(EditTVChannelsActivity.class);
        DragSortListView list = (DragSortListView) editor.findViewById(R.id.edit_tv_channels_dslv);

        drag(list, 0, 2);
        list.performItemClick(list.getChildAt(3), 3, 3);
        moveToNumber(editor, "99");
        assertEquals(app().getString(R.string.invalid_index), message());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        moveToNumber(editor, "1");
        assertEquals("[1 Channel 4, 2 BBC Two, 3 ITV, 4 BBC One, 5 Channel 5]", rows(list, 5));

        save(editor);
        waitFor(() -> editor.isFinishing());
        assertEquals(CoreMainActivity.class.getName(),
                shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        assertEquals("[CHANGE_CHANNEL_INFO\t1\tBBC One\t3\tBBC One, CHANGE_CHANNEL_INFO\t4\tChannel 4\t1\tChannel 4]",
                tv.getLog().subList(tv.getLog().size() - 2, tv.getLog().size()).toString());
        assertEquals("[Channel 4, BBC Two, ITV, BBC One, Channel 5]",
                new ArrayList<String>(tv.getChannels().values()).subList(0, 5).toString());
    }

    @Test
    public void aChangeTheTvRefusesShowsTheError() throws Exception {
        connectTV();
        List<VSChannel> channels = new ArrayList<VSChannel>();
        channels.add(new VSChannel(90, "Unknown", null, null));
        channels.add(new VSChannel(91, "Other", null, null));
        ChannelSourceHandler.channelArray = new VSChannelArray(channels);
        EditTVChannelsActivity editor = Robolectric.setupActivity(EditTVChannelsActivity.class);

        drag((DragSortListView) editor.findViewById(R.id.edit_tv_channels_dslv), 0, 1);
        save(editor);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && app().getString(R.string.edit_tv_channels_error).equals(message()));
    }

    @Test
    public void satelliteChannelsKeepTheirNewOrder() {
        VSSuperTVCommunicator.getInstance().setTV(new DemoTV());
        ChannelSourceHandler.loadChannels(app());
        ChannelSourceHandler.usingSatelliteChannels = true;
        EditChannelsActivity editor = Robolectric.setupActivity(EditChannelsActivity.class);
        DragSortListView list = (DragSortListView) editor.findViewById(R.id.edit_tv_channels_dslv);
        drag(list, 2, 0);
        String edited = rows(list, 3);

        save(editor);
        assertTrue(editor.isFinishing());
        assertEquals(CoreMainActivity.class.getName(),
                shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        ChannelSourceHandler.channelArray = null;
        ChannelSourceHandler.loadChannels(app());
        assertEquals(edited, channels(ChannelSourceHandler.channelArray.getChannelList(), 3));
    }

    private TvStub.Tv connectTV() throws Exception {
        stub = new TvStub(0, new File("stubs/data"));
        TvStub.Tv tv = stub.addTv(TvStub.defaultInfo(1));
        TV appTV = VSSuperTVCommunicator.getInstance().createTVFromResponse(tv.getInfo(), "127.0.0.1");
        VSSuperTVCommunicator.getInstance().setTV(appTV);
        waitFor(() -> appTV.isOnline());
        return tv;
    }

    /** Drags a row by its handle onto another row, as a finger would. */
    private static void drag(DragSortListView list, int from, int to) {
        View row = list.getChildAt(from);
        View handle = row.findViewById(R.id.edit_tv_channels_drag_handle);
        float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = list.getChildAt(to).getTop() + list.getChildAt(to).getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, row.getTop() + row.getHeight() / 2f, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static void moveToNumber(EditTVChannelsActivity editor, String number) {
        editor.moveChannelToIndex(null);
        View popup = shadowOf(app()).getLatestPopupWindow().getContentView();
        ((EditText) popup.findViewById(R.id.edit_moveEditTextView)).setText(number);
        popup.findViewById(R.id.edit_moveOkButton).performClick();
        idle();
    }

    /** Leaves the editor and answers yes to saving. */
    private static void save(EditTVChannelsActivity editor) {
        editor.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String rows(DragSortListView list, int count) {
        List<VSChannel> channels = new ArrayList<VSChannel>();
        for (int i = 0; i < count; i++)
            channels.add((VSChannel) list.getAdapter().getItem(i));
        return channels(channels, count);
    }

    private static String channels(List<VSChannel> channels, int count) {
        List<String> texts = new ArrayList<String>();
        for (VSChannel channel : channels.subList(0, count))
            texts.add(channel.getChannelNo() + " " + channel.getName());
        return texts.toString();
    }

    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    private static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }
}
