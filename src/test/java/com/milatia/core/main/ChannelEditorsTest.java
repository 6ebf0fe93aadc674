/*
 * Exercises the channel editors. It checks when the edit_channels preference is enabled, reorders
 * TV channels by drag and by typed number and checks that the result reaches a TvStub TV, checks
 * the error alert when the TV refuses a change, and checks that a new satellite order persists.
 * Each test sets static app state, the communicator's TV and ChannelSourceHandler's fields, and
 * tearDown resets it. The helpers send real touch events, fill the move popup and confirm the save
 * dialog, each followed by idle so the main looper catches up.
 */
package com.milatia.core.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.bush.milatia.R;
import com.milatia.core.controller.ChannelSourceHandler;
import com.milatia.core.dslv.DragSortListView;
import com.welderia.supertvcommunicator.*;
import com.welderia.vsgracenoteparser.*;

import java.io.File;
import java.util.*;
import java.util.function.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.tv.TvStub;

@RunWith(RobolectricTestRunner.class)
public class ChannelEditorsTest {
    private TvStub stub;

    @After
    public void tearDown() {
        // This static state outlives a test, so the TV, the satellite flag and the stub are reset
        // whatever the test changed.
        VSSuperTVCommunicator.getInstance().setTV(null);
        ChannelSourceHandler.usingSatelliteChannels = false;
        if (stub != null)
            stub.stop();
    }

    @Test
    public void settingsShowVersionAndOnlyAnEditorThatApplies() {
        VSSuperTVCommunicator.getInstance().setTV(new DemoTV());
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        assertEquals("1.0", settings.findPreference("version").getSummary());
        assertFalse(settings.findPreference("edit_channels").isEnabled());

        ChannelSourceHandler.usingSatelliteChannels = true;
        settings = Robolectric.setupActivity(SettingsActivity.class);
        Preference edit = settings.findPreference("edit_channels");
        assertTrue(edit.isEnabled());
        edit.getOnPreferenceClickListener().onPreferenceClick(edit);
        assertEquals(EditChannelsActivity.class.getName(), next(settings));
    }

    @Test
    public void tvChannelsReorderedByDragAndNumberReachTheTv() throws Exception {
        // stub is assigned inline, so tearDown stops it even if a later step fails.
        TvStub.Tv tv = (stub = connect()).getTvs().get(0);
        ChannelSourceHandler.loadChannels(RuntimeEnvironment.getApplication());
        EditTVChannelsActivity editor = Robolectric.setupActivity(EditTVChannelsActivity.class);
        DragSortListView list = (DragSortListView) editor.findViewById(R.id.edit_tv_channels_dslv);

        // Dragging row 0 to row 2 gives BBC Two, ITV, BBC One in the list, while the app's own
        // array stays untouched until saved.
        drag(list, 0, 2);
        // unsaved, the edit leaves the app's channels as they were
        assertEquals("1 BBC One;2 BBC Two;3 ITV;", rows(ChannelSourceHandler.channelArray.getChannelList()::get, 3));
        // Row 3 is now Channel 4; clicking it checks it as the row that moveToNumber moves.
        list.performItemClick(list.getChildAt(3), 3, 3);
        moveToNumber(editor, "99");
        // 99 lies outside the list and is refused with the invalid_index alert.
        assertTrue(alertSays(R.string.invalid_index));
        moveToNumber(editor, "1");
        // Channel 4 moves to position 1 and the others keep their order; numbers follow positions,
        // so the rows read 1 to 5 again.
        assertEquals("1 Channel 4;2 BBC Two;3 ITV;4 BBC One;5 Channel 5;", rows(list.getAdapter()::getItem, 5));
        // the checked channel stays checked as a drag moves its row
        list.performItemClick(list.getChildAt(2), 2, 2);
        // Channel 4 is dragged from row 0 to row 2, giving BBC Two, ITV, Channel 4. The checked
        // ITV is now row 1, and number 3 then puts it after Channel 4.
        drag(list, 0, 2);
        moveToNumber(editor, "3");
        assertEquals("1 BBC Two;2 Channel 4;3 ITV;4 BBC One;5 Channel 5;", rows(list.getAdapter()::getItem, 5));

        save(editor);
        // waitFor keeps running the looper until the editor is finishing, which allows for work
        // that ends after save returns.
        waitFor(() -> editor.isFinishing());
        assertEquals(CoreMainActivity.class.getName(), next(editor));
        // The first five entries of the TV's own list must match the edited order.
        assertEquals("[BBC Two, Channel 4, ITV, BBC One, Channel 5]",
                new ArrayList<String>(tv.getChannels().values()).subList(0, 5).toString());
    }

    @Test
    public void aChangeTheTvRefusesShowsTheError() throws Exception {
        stub = connect();
        // Before the editor opens, the app's channel array is replaced by two channels of its own
        // that were not loaded from the TV.
        ChannelSourceHandler.channelArray = new VSChannelArray(Arrays.asList(new VSChannel(90, "Unknown", null, null),
                new VSChannel(91, "Other", null, null)));
        EditTVChannelsActivity editor = Robolectric.setupActivity(EditTVChannelsActivity.class);

        drag((DragSortListView) editor.findViewById(R.id.edit_tv_channels_dslv), 0, 1);
        save(editor);
        // The error alert is polled for, since it can follow the save later.
        waitFor(() -> alertSays(R.string.edit_tv_channels_error));
    }

    @Test
    public void satelliteChannelsKeepTheirNewOrder() {
        VSSuperTVCommunicator.getInstance().setTV(new DemoTV());
        ChannelSourceHandler.loadChannels(RuntimeEnvironment.getApplication());
        EditChannelsActivity editor = Robolectric.setupActivity(EditChannelsActivity.class);
        DragSortListView list = (DragSortListView) editor.findViewById(R.id.edit_tv_channels_dslv);
        String before = rows(list.getAdapter()::getItem, 3);
        drag(list, 2, 0);
        editor.onBackPressed();
        // Back asks whether to save, and the negative button discards the drag.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // "No" leaves the list as it was
        editor = Robolectric.setupActivity(EditChannelsActivity.class);
        list = (DragSortListView) editor.findViewById(R.id.edit_tv_channels_dslv);
        assertEquals(before, rows(list.getAdapter()::getItem, 3));

        drag(list, 2, 0);
        String edited = rows(list.getAdapter()::getItem, 3);

        // save takes an EditTVChannelsActivity, so EditChannelsActivity must be a subclass of it
        // and is saved the same way.
        save(editor);
        assertEquals(CoreMainActivity.class.getName(), next(editor));
        // The array is cleared so loadChannels builds it afresh; the edited order must then have
        // been kept by the save.
        ChannelSourceHandler.channelArray = null;
        ChannelSourceHandler.loadChannels(RuntimeEnvironment.getApplication());
        assertEquals(edited, rows(ChannelSourceHandler.channelArray.getChannelList()::get, 3));
    }

    public static TvStub connect() throws Exception {
        TvStub stub = new TvStub(0, new File("stubs/data"));
        TvStub.Tv tv = stub.addTv(TvStub.defaultInfo(1));
        TV appTV = VSSuperTVCommunicator.getInstance().createTVFromResponse(tv.getInfo(), "127.0.0.1");
        VSSuperTVCommunicator.getInstance().setTV(appTV);
        waitFor(() -> appTV.isOnline());
        return stub;
    }

    /** Drags a row by its handle (at its left) onto another. */
    private static void drag(DragSortListView list, int from, int to) {
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
        // Events arrive at 0, 50 and 100 ms with x = 5, on the drag handle. For the press, y is 5
        // px below the top of the from row; for move and release, 5 px below the top of the to
        // row. getChildAt counts laid-out children, so from and to must be visible rows.
        for (int i = 0; i < 3; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(0, i * 50, actions[i], 5, list.getChildAt(i == 0 ? from : to).getTop() + 5, 0));
        idle();
    }

    private static void moveToNumber(EditTVChannelsActivity editor, String number) {
        // Opens the move popup, which is then found as the application's latest popup window.
        editor.moveChannelToIndex(null);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) popup.findViewById(R.id.edit_moveEditTextView)).setText(number);
        popup.findViewById(R.id.edit_moveOkButton).performClick();
        idle();
    }

    private static void save(EditTVChannelsActivity editor) {
        editor.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String rows(IntFunction<Object> channels, int count) {
        StringBuilder text = new StringBuilder();
        // Appends "number name;" per row, for example "1 BBC One;". Works on the channel list or
        // on the adapter, and both must return VSChannel.
        for (int i = 0; i < count; i++)
            text.append(((VSChannel) channels.apply(i)).getChannelNo() + " " + ((VSChannel) channels.apply(i)).getName() + ";");
        return text.toString();
    }

    private static String next(android.app.Activity activity) {
        // getNextStartedActivity removes the intent it returns, so a second call sees the next
        // intent or null.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    public static boolean alertSays(int message) {
        // False while no alert has been shown; otherwise compares the latest alert's message with
        // the string resource.
        return ShadowAlertDialog.getLatestAlertDialog() != null && RuntimeEnvironment.getApplication().getString(message)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 20 s deadline. Each round runs the looper work due now without advancing its clock, then
        // sleeps 20 ms so worker threads progress. A condition that is already true returns at
        // once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }
}
