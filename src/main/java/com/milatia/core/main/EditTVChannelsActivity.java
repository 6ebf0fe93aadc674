/*
 * Lets the user reorder a working list of TV channels, either by dragging a row or by typing the
 * channel number of a target row. After each move the rows are renumbered so every row index keeps
 * the number it had before. Each move also queues one ChangeChannelInfoRunnable with the moved
 * channel's old and new number. On leaving with queued moves the user is asked whether to save;
 * saving runs the runnables in order on a single-thread executor while the handler updates a
 * progress bar on the main thread. The last success restarts CoreMainActivity; any failure stops
 * the executor, clears the queue and shows an error dialog whose OK also restarts.
 */
package com.milatia.core.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bush.milatia.R;
import com.milatia.core.controller.ChannelSourceHandler;
import com.milatia.core.dslv.DragSortController;
import com.milatia.core.dslv.DragSortListView;
import com.milatia.core.ui.EditTVChannelsAdapter;
import com.welderia.supertvcommunicator.BaseCommand;
import com.welderia.supertvcommunicator.ChangeChannelInfoCommand;
import com.welderia.vsgracenoteparser.VSChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EditTVChannelsActivity extends Activity {
    /**
     * These settings are read once, when buildController runs in onCreate.
     */
    public int dragStartMode = DragSortController.ON_DOWN;
    public int removeMode = DragSortController.CLICK_REMOVE;

    public boolean sortEnabled = true;
    public boolean dragEnabled = true;
    public boolean removeEnabled = false;

    private DragSortController dslvController;
    private DragSortListView dslv;

    private EditTVChannelsAdapter editTVChannelsAdapter;

    /**
     * The adapter is built on this list, which holds new VSChannel objects made from
     * ChannelSourceHandler's channels; getItemPositionByRsn and isValidChannelNo search it.
     */
    private List<VSChannel> copyList;
    private MenuItem moveToIndexMenuItem;
    private int actionBarHeight;
    private Handler handler = new Handler();
    /**
     * Pending TV updates in the order they were made; each runnable's id is the queue size when it
     * was added, so ids equal indexes, and updateProgress and the last-command check depend on
     * that.
     */
    private List<ChangeChannelInfoRunnable> commandsQueue = new ArrayList<ChangeChannelInfoRunnable>();
    /**
     * A single worker runs the runnables in submission order; once shut down it takes no more
     * work.
     */
    private ExecutorService executorService;

    private ProgressBar changeTVChannelsProgressBar;
    private View changeTVChannelsProgressBarContainer;

    /**
     * -1 means no tracked row; checkedItemCount is only ever 0 or 1.
     */
    private int checkedItemPos = -1;
    private int checkedItemCount = 0;

    /**
     * False while commands are being sent; onBackPressed ignores back until it is true again.
     */
    private boolean loadFinished = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_tv_channels);

        getActionBar().setTitle(R.string.channel_list);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        dslv = (DragSortListView) findViewById(R.id.edit_tv_channels_dslv);
        dslvController = buildController(dslv);
        dslv.setFloatViewManager(dslvController);
        dslv.setOnTouchListener(dslvController);
        dslv.setDragEnabled(dragEnabled);
        dslv.setDropListener(onDrop);
        dslv.setRemoveListener(onRemove);

        this.changeTVChannelsProgressBar = (ProgressBar) findViewById(R.id.change_tv_channels_progress_bar);
        this.changeTVChannelsProgressBarContainer = findViewById(R.id.change_tv_channels_progress_bar_container);

        copyList = new CopyOnWriteArrayList<VSChannel>();
        for (VSChannel channel : ChannelSourceHandler.channelArray.getChannelList())
            copyList.add(new VSChannel(channel));

        editTVChannelsAdapter = new EditTVChannelsAdapter(this, R.layout.activity_edit_tv_channels_list_item, copyList);

        dslv.setAdapter(editTVChannelsAdapter);

        dslv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicking the tracked row clears tracking; clicking another row while one is
                // tracked unchecks the old one in the list and tracks the new one; otherwise the
                // clicked row becomes the tracked one.
                if (checkedItemPos == position) {
                    checkedItemCount = 0;
                    checkedItemPos = -1;
                } else if (checkedItemCount == 1) {
                    dslv.setItemChecked(checkedItemPos, false);
                    checkedItemPos = position;
                } else {
                    checkedItemPos = position;
                    checkedItemCount = 1;
                }

                setMenuItemState();
            }
        });

        // Resolves the theme's action bar size to pixels; moveChannelToIndex uses it as the
        // popup's y offset so the popup sits below the action bar.
        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());

        executorService = Executors.newSingleThreadExecutor();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_edit_tv_channels, menu);
        // Kept for setMenuItemState, which hides the move action until a row is tracked.
        moveToIndexMenuItem = menu.findItem(R.id.move_tv_channel);

        setMenuItemState();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while commands are in flight.
        if (!loadFinished)
            return;

        // The user can leave without a prompt only when no move is queued.
        if (commandsQueue.size() != 0) {
            showSaveAlertBeforeLeaving();
        } else {
            super.onBackPressed();
        }
    }

    private void showSaveAlertBeforeLeaving() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.save_changes)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked Yes button, close the dialog box and send the queued changes
                        dialog.dismiss();

                        // The activity stays open while sending; it ends through restart after the
                        // last success or through the error dialog.
                        sendUpdateCommandsInQueue();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked No button, close the dialog box and leave
                        dialog.dismiss();
                        // Finishing drops the queue without sending anything.
                        EditTVChannelsActivity.this.finish();
                    }
                })
                .setCancelable(true)
                .show();
    }

    protected void sendUpdateCommandsInQueue() {
        this.changeTVChannelsProgressBarContainer.setVisibility(View.VISIBLE);
        this.loadFinished = false;

        for (ChangeChannelInfoRunnable runnable : commandsQueue) {
            // execute on a shut-down executor throws RejectedExecutionException, so the state is
            // checked first and a stopped executor only logs.
            if (!executorService.isShutdown()) {
                executorService.execute(runnable);
            } else {
                Log.d("Error", "Not executing");
            }
        }
    }

    /**
     * One queued renumbering; id is its index in commandsQueue.
     */
    class ChangeChannelInfoRunnable implements Runnable {
        private int oldRsn;
        private String oldName;
        private int newRsn;
        private String newName;
        private int id;

        public ChangeChannelInfoRunnable(int id, int oldRsn, String oldName, int newRsn, String newName) {
            this.id = id;

            this.oldRsn = oldRsn;
            this.oldName = oldName;
            this.newRsn = newRsn;
            this.newName = newName;
        }

        @Override
        public void run() {
            new ChangeChannelInfoCommand(oldRsn, oldName, newRsn, newName) {

                @Override
                public void onFailure(BaseCommand.StatusCode statusCode) {
                    // Any failed command cancels the rest of the run and shows the error dialog.
                    EditTVChannelsActivity.this.stopSendingCommands();
                }

                @Override
                public void onResponseReady(String response) {
                    // Only this exact response string counts as success; null or any other reply
                    // stops the whole run.
                    if (response != null && response.equals("<channel_information_is_changed='2'/>")) {
                        // Progress is id * 100 / queue size, so with 4 commands the bar reads 0,
                        // 25, 50 and 75; the last command restarts instead of showing 100.
                        updateProgress(ChangeChannelInfoRunnable.this.id);

                        System.out.println(response);

                        System.out.println("Index = " + ChangeChannelInfoRunnable.this.id);

                        // Completion is detected by the id of the last queued command, so this
                        // relies on commands finishing in queue order.
                        if (ChangeChannelInfoRunnable.this.id == (commandsQueue.size() - 1)) {
                            executorService.shutdown();
                            restart();
                        }
                    } else {
                        Log.d("Error", "Failed changing tv channel");
                        EditTVChannelsActivity.this.stopSendingCommands();
                    }
                }
            }.sendToTV();
        }
    }

    /**
     * Wires the drag handle and click-remove views of the row layout and applies the public
     * settings above.
     */
    public DragSortController buildController(DragSortListView dslv) {
        DragSortController controller = new DragSortController(dslv);
        controller.setDragHandleId(R.id.edit_tv_channels_drag_handle);
        controller.setClickRemoveId(R.id.edit_tv_channels_click_remove);

        controller.setRemoveEnabled(removeEnabled);
        controller.setSortEnabled(sortEnabled);
        controller.setDragInitMode(dragStartMode);
        controller.setRemoveMode(removeMode);

        return controller;
    }

    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // Dropping a row on its own place queues nothing.
            if (from != to) {
                VSChannel fromItem = editTVChannelsAdapter.getItem(from);
                // toItem is read before the reorder, so its number is the one currently shown at
                // the target row; that number becomes the moved channel's new number on the TV.
                VSChannel toItem = editTVChannelsAdapter.getItem(to);

                // Update TV
                commandsQueue.add(new ChangeChannelInfoRunnable(commandsQueue.size(), fromItem.getChannelNo(), fromItem.getName(), toItem.getChannelNo(), fromItem.getName()));

                // Update UI
                editTVChannelsAdapter.remove(fromItem);
                editTVChannelsAdapter.insert(fromItem, to);

                // Move check state, and the checked position with it
                dslv.moveCheckState(from, to);
                // The check state follows the moved row, so the tracked position is re-read from
                // the list.
                if (checkedItemCount == 1)
                    checkedItemPos = dslv.getCheckedItemPosition();

                // All channels have to change their Rsn number
                adjustRsnNumbers(fromItem, from, to);
            }
        }
    };

    private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {
            System.out.println("onRemove");
            editTVChannelsAdapter.remove(editTVChannelsAdapter.getItem(which));
        }
    };

    /**
     * Returns the first row with that number, or -1; moveChannelToIndex calls it only after
     * isValidChannelNo has found a match.
     */
    private int getItemPositionByRsn(int channelRsn) {
        for (int i = 0; i < copyList.size(); i++) {
            if (copyList.get(i).getChannelNo() == channelRsn) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Requires moveToIndexMenuItem, which onCreateOptionsMenu sets.
     */
    private void setMenuItemState() {
        System.out.println("checkedItemCount = " + checkedItemCount);

        moveToIndexMenuItem.setVisible(checkedItemCount != 0);
    }

    private void showNeutralAlert() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.invalid_index)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button, just close the dialog box
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Hides the soft keyboard of the window that holds the given view.
     */
    public synchronized void hideKeyboard(View field) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
    }

    /**
     * Opens a popup where the user types the channel number of a target row; OK validates it,
     * queues a command and moves the tracked row to the row holding that number.
     */
    public void moveChannelToIndex(MenuItem item) {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View popupView = layoutInflater.inflate(R.layout.activity_edit_move_item, null);
        final EditText editText = (EditText) popupView.findViewById(R.id.edit_moveEditTextView);
        final Button okButton = (Button) popupView.findViewById(R.id.edit_moveOkButton);

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // We need the button to be clicked when the "Enter" key is pressed
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    okButton.performClick();
                    return true;
                }

                return false;
            }
        });

        final PopupWindow popUpWindow = new PopupWindow(this);
        popUpWindow.setContentView(popupView);
        popUpWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popUpWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable so the EditText can take keyboard input.
        popUpWindow.setFocusable(true);
        popUpWindow.setBackgroundDrawable(new BitmapDrawable());
        // Anchored at the top right, one action bar height down.
        popUpWindow.showAtLocation(dslv, Gravity.TOP | Gravity.RIGHT, 0, actionBarHeight);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup and keyboard close before validation, so an invalid entry shows the
                // alert with the popup already gone.
                popUpWindow.dismiss();
                hideKeyboard(dslv);

                int newChannelNo;

                try {
                    newChannelNo = Integer.parseInt(editText.getText().toString());

                    // Zero is rejected like non-numeric text; any other number, negatives
                    // included, is checked against the existing rows below.
                    if (newChannelNo == 0)
                        throw new NumberFormatException();
                } catch (NumberFormatException nfe) {
                    showNeutralAlert();
                    return;
                }

                // Only a different number that some row already has is accepted, so moves never
                // create new channel numbers.
                if (newChannelNo != editTVChannelsAdapter.getItem(checkedItemPos).getChannelNo() && isValidChannelNo(newChannelNo)) {
                    VSChannel fromItem = copyList.get(checkedItemPos);

                    // Update TVs
                    commandsQueue.add(new ChangeChannelInfoRunnable(commandsQueue.size(), fromItem.getChannelNo(), fromItem.getName(), newChannelNo, fromItem.getName()));

                    // Uncheck item
                    int fromPos = checkedItemPos;
                    dslv.setItemChecked(checkedItemPos, false);

                    // Update UI
                    int to = getItemPositionByRsn(newChannelNo);

                    editTVChannelsAdapter.remove(fromItem);
                    editTVChannelsAdapter.insert(fromItem, to);

                    // All channels have to change their Rsn number
                    adjustRsnNumbers(fromItem, fromPos, to);

                    // Remove the check on the item
                    checkedItemCount = 0;
                    checkedItemPos = -1;

                    setMenuItemState();
                } else {
                    showNeutralAlert();
                }
            }
        });
    }

    /**
     * After the moved channel takes a new row, the numbers in the rows it passed shift by one
     * place. Example: moving row 5 to row 2 copies the numbers up from rows 3, 4 and 5 into rows
     * 2, 3 and 4, then row 5 gets the old number saved in movedChannelNo.
     */
    private void adjustRsnNumbers(VSChannel fromItem, int from, int to) {
        System.out.println("TEST fromItem = " + fromItem.toString() + " from = " + from + " to = " + to);

        if (to < from) {
            System.out.println("from = " + from + " to = " + to);
            // Saved first because fromItem now sits in row to, the first row the loop overwrites.
            int movedChannelNo = fromItem.getChannelNo();

            while (to < from) {
                editTVChannelsAdapter.getItem(to).setChannelNo(editTVChannelsAdapter.getItem(to + 1).getChannelNo());
                to++;
            }

            editTVChannelsAdapter.getItem(from).setChannelNo(movedChannelNo);
        } else {
            System.out.println("from = " + from + " to = " + to);
            // Saved for the same reason: the loop overwrites fromItem first.
            int movedChannelNo = fromItem.getChannelNo();
            System.out.println("temp = " + movedChannelNo);

            // Moving row 0 to row 3 in rows numbered 1 to 5: rows 3, 2 and 1 take the numbers of
            // rows 2, 1 and 0, then row 0 gets the saved 1; the moved channel ends with 4, and
            // every row keeps its old number.
            while (to > from) {
                editTVChannelsAdapter.getItem(to).setChannelNo(editTVChannelsAdapter.getItem(to - 1).getChannelNo());
                to--;
            }

            editTVChannelsAdapter.getItem(from).setChannelNo(movedChannelNo);
        }

        // Redraws the rows with their new numbers.
        editTVChannelsAdapter.notifyDataSetChanged();
    }

    // Checks to see if the user requested index is valid
    private boolean isValidChannelNo(int channelNo) {
        // Linear scan; true only when some row already has this number.
        for (VSChannel channel : copyList) {
            if (channelNo == channel.getChannelNo()) {
                return true;
            }
        }

        return false;
    }

    private void restart() {
        Intent intent = new Intent(EditTVChannelsActivity.this, CoreMainActivity.class);
        // CLEAR_TOP brings an existing CoreMainActivity in this task to the front and closes the
        // activities above it; finish() closes this one as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        finish();
    }

    private void updateProgress(final int id) {
        // Posted to the handler created with the activity, so the progress bar is updated on the
        // main thread.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // The queue may already have been cleared by stopSendingCommands; returning here
                // also avoids dividing by zero.
                if (commandsQueue.size() == 0)
                    return;

                int currentProgress = (id * 100) / commandsQueue.size();

                System.out.println("Percent = " + currentProgress);
                changeTVChannelsProgressBar.setProgress(currentProgress);
            }
        });
    }

    private void stopSendingCommands() {
        // Returns early once the executor is shut down, so only the first failure in a run shows
        // the error, and failures after a completed run are ignored.
        if (executorService.isShutdown())
            return;

        // shutdownNow drops the runnables still waiting and interrupts the one running.
        executorService.shutdownNow();

        // With the queue empty and loadFinished true, back leaves without the save prompt.
        commandsQueue.clear();
        loadFinished = true;

        handler.post(new Runnable() {
            @Override
            public void run() {
                changeTVChannelsProgressBar.setProgress(0);
                changeTVChannelsProgressBarContainer.setVisibility(View.GONE);

                // No dialog is shown on an activity that is already finishing; the dialog's OK
                // restarts to CoreMainActivity.
                if (!isFinishing())
                    new AlertDialog.Builder(EditTVChannelsActivity.this).setMessage(R.string.edit_tv_channels_error).setTitle(R.string.edit_tv_channels_error_title)
                            .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    restart();
                                }
                            }).setCancelable(false).show();
            }
        });
    }
}
