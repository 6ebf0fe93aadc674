/*
 * Plays a user-picked list of music items on a DLNA renderer and keeps a scrolling list, a seek
 * bar, a volume bar and a countdown of the remaining time in step with it. The picker reports
 * additions and removals through MusicItemListener; when it pauses, the play order is rebuilt and
 * the local media server service is restarted with a map of file names to local paths. Starting a
 * track goes through setMusicToTV, which subscribes to the shared renderer controller and sets the
 * media; setAVTransportActionPerformed then calls play. A "playing" status starts a one-second
 * polling task, and a "stopped" status after that task has flagged the end advances through
 * changeMusicItem and playNextItem. The static selectedPlayList, playIndexList, playingItemIndex,
 * playedList and timerTask are shared by all these paths, and failures or timeouts end in an alert
 * whose OK button sends an exit key to the TV.
 */
package com.milatia.core.dlna;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bush.milatia.R;
import com.milatia.core.main.MediaActivity;
import com.welderia.entity.VSMediaItem;
import com.welderia.http.AndroidLocalInetAddressResolver;
import com.welderia.http.MediaServerServiceImpl;
import com.welderia.http.Util;
import com.welderia.supertvcommunicator.BaseCommand;
import com.welderia.supertvcommunicator.Mapper;
import com.welderia.supertvcommunicator.RemoteCommand;
import com.welderia.supertvcommunicator.TV;
import com.welderia.supertvcommunicator.VSSuperTVCommunicator;
import com.welderia.vsdlna.VSDevice;
import com.welderia.vsdlna.VSRendererController;
import com.welderia.vsdlna.VSRendererControllerListener;
import com.welderia.vsdlna.VSRendererStatusListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.fourthline.cling.model.ModelUtil;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.support.model.PositionInfo;
import org.fourthline.cling.support.model.TransportState;

public class MusicPlayerFragment extends Fragment implements
		View.OnClickListener, MusicItemListener, VSRendererControllerListener,
		VSRendererStatusListener {

	/**
	 * Static, so it outlives any one fragment instance; its positions are the item numbers that
	 * playIndexList holds and the order in which rows are added to mContainerView.
	 */
	public static ArrayList<VSMediaItem> selectedPlayList = new ArrayList<VSMediaItem>();

	private View rootView;
	private ViewGroup mContainerView;
	private SeekBar musicSeekBar, volumeSeekBar;
	private ScrollView mContainerScrollView;

	private View emptyView, nowPlayingPlaceHolder;
	private TextView playingItemDurationView, playingItemTitleView;

	/**
	 * Maps "<mediaId>.mp3" to the item's local path; onPickerPaused passes it to the media server
	 * service as "serveListMusics".
	 */
	private HashMap<String, String> mediaAddressMap;
	/**
	 * Row view for each mediaId, so onMusicItemRemove can find the row to drop.
	 */
	private HashMap<String, View> mediaViewMap = new HashMap<String, View>();

	/**
	 * Set once the renderer is configured and this fragment is its listener; refresh and
	 * onDestroyView clear it so the next onConnected subscribes again.
	 */
	private boolean subscriptionOK = false;

	/**
	 * previousSelectedItemIndex -1 means no row is highlighted. trackElapsedTime comes from
	 * renderer position info, while trackElapsedTimeWithoutPosInfo is a fallback clock counted in
	 * timer ticks. playingItemIndex is a slot in playIndexList, not a position in
	 * selectedPlayList. MUSIC_DIALOG_TIME_OUT is the progress dialog's countdown in milliseconds
	 * (50 s).
	 */
	private int previousSelectedItemIndex = -1, trackElapsedTime = 0,
			trackDurationTime = 0, trackElapsedTimeWithoutPosInfo = 1,
			playingItemIndex = 0, MUSIC_DIALOG_TIME_OUT = 50000;

	private Dialog alphaViewAndDialog;

	/**
	 * Item numbers that have finished at least once; when its size reaches the list size with
	 * repeat on, playNextItem starts over from slot 0.
	 */
	public ArrayList<Integer> playedList;
	private boolean PLAYER_MODE_SHUFFLE = false;
	private boolean PLAYER_MODE_REPEAT = false;

	/**
	 * Consecutive polls in which the renderer reported zero elapsed seconds; reaching
	 * ZERO_ELAPSED_TIME_LIMIT stops polling and shows the failure alert.
	 */
	private int zeroElapsedTimeCount = 0;
	private final int ZERO_ELAPSED_TIME_LIMIT = 10;
	private Activity activity;

	private CountDownTimer countDownTimer;
	private TimerTask timerTask;
	private VSSuperTVCommunicator tvCommunicator = VSSuperTVCommunicator
			.getInstance();
	private Mapper mapper = Mapper.getInstance();
	/**
	 * One timer thread runs each polling task; it is cancelled only in onDestroy.
	 */
	private Timer timer = new Timer();
	private int portNumber;
	private String baseLocalPath;

	private AndroidLocalInetAddressResolver ipResolver;
	/**
	 * When true, Play sends a remote play key to resume instead of setting the media again.
	 */
	private boolean musicPaused = false;
	/**
	 * Time and row of the last single tap, used to detect a double tap.
	 */
	private long lastTouchTime = -1;
	private LinearLayout lastClickedItemLayout = null;
	/**
	 * Allows one retry of play after an "Internal..." failure; playActionPerformed re-arms it.
	 */
	private boolean internalServerErrorControl = true;
	/**
	 * Play order: slot k holds the selectedPlayList position played k-th, which is the identity
	 * unless shuffled.
	 */
	private Integer playIndexList[];
	private View pauseButton, playButton, stopButton, shuffleButton,
			repeatButton;

	/**
	 * Set by the polling task near the end of a track and consumed by statusChanged on "stopped".
	 */
	private boolean musicIsFinished = false;
	private boolean seekPositionChangedByUser = false;
	/**
	 * Number of polls skipped after a user seek before position info is trusted again.
	 */
	private final int WAIT_TICKS_COUNT = 3;
	private int waitCounter = 0;
	private boolean musicPickerActivityStarted = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("MusicPlayerFragment", "onCreate");

		// Registers this fragment with the picker so the item add and remove callbacks and
		// onPickerPaused arrive here.
		activity = getActivity();
		MusicPickerFragmentActivity.musicItemListener = this;
		
		mediaAddressMap = new HashMap<String, String>();
		// One free port per fragment; the same port makes up every item URI built in addItem.
		portNumber = Util.getFreePortNumber();
		ipResolver = new AndroidLocalInetAddressResolver(
				(WifiManager) (activity.getApplicationContext()).getSystemService(Context.WIFI_SERVICE));
		// Keeps the text after the first "/" in the address's string form, which is the numeric
		// address part.
		baseLocalPath = ipResolver.getLocalInetAddress().toString().split("/")[1];
		baseLocalPath = "http://" + baseLocalPath + ":" + portNumber + "/";
		// Builds the play order before any view exists, so playIndexList matches the current list
		// size.
		fillIndexList(false);
	}

	/**
	 * Rebuilds the order as 0..n-1 and restarts from slot 0 with no finished items. Arrays.asList
	 * writes through to the array, so shuffling the list shuffles playIndexList in place; with 3
	 * items, [0,1,2] may become [2,0,1].
	 */
	public void fillIndexList(boolean shuffle) {
		if (playedList != null)
			playedList.clear();
		playingItemIndex = 0;
		playIndexList = new Integer[selectedPlayList.size()];
		for (int x = 0, j = selectedPlayList.size(); x < j; x++)
			playIndexList[x] = x;
		if (shuffle) {
			List<Integer> integerList = Arrays.asList(playIndexList);
			Collections.shuffle(integerList);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("MusicPlayerFragment", "onCreateView");
		rootView = inflater.inflate(R.layout.fragment_music_player, container,
				false);

		mContainerView = (ViewGroup) rootView.findViewById(R.id.container);
		mContainerScrollView = (ScrollView) rootView
				.findViewById(R.id.container_scroll_view);
		emptyView = rootView.findViewById(R.id.empty);
		volumeSeekBar = (SeekBar) rootView
				.findViewById(R.id.volume_bar_music_player);
		volumeSeekBar.setOnSeekBarChangeListener(volumeSeekListener);
		playButton = rootView.findViewById(R.id.btnPlay);
		playButton.setOnClickListener(this);
		pauseButton = rootView.findViewById(R.id.btnPause);
		pauseButton.setOnClickListener(this);
		stopButton = rootView.findViewById(R.id.btnStop);
		stopButton.setOnClickListener(this);
		shuffleButton = rootView.findViewById(R.id.btnShuffle);
		shuffleButton.setOnClickListener(this);
		repeatButton = rootView.findViewById(R.id.btnRepeat);
		repeatButton.setOnClickListener(this);
		rootView.findViewById(R.id.btnAdd).setOnClickListener(this);

		musicSeekBar = (SeekBar) rootView
				.findViewById(R.id.progress_bar_music_player);
		musicSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The bar's max is the track duration, so progress is in seconds. The flag makes
				// the poll skip WAIT_TICKS_COUNT ticks, and the fallback clock jumps to the chosen
				// second so the display continues from there.
				seekPositionChangedByUser = true;
				MediaActivity.rendererController.setSeekPosition(seekBar
						.getProgress());
				seekBar.setProgress(seekBar.getProgress());
				trackElapsedTimeWithoutPosInfo = seekBar.getProgress();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		});

		playingItemDurationView = (TextView) rootView
				.findViewById(R.id.now_playing_duration);
		playingItemTitleView = (TextView) rootView
				.findViewById(R.id.now_playing_title);

		nowPlayingPlaceHolder = rootView.findViewById(R.id.now_playing_holder);

		// A fresh empty finished list for each created view.
		playedList = new ArrayList<Integer>();

		emptyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						MusicPickerFragmentActivity.class);
				startActivity(intent);
			}
		});

		// Rows are rebuilt from the static list, so a recreated view shows the same items in the
		// same order.
		if (selectedPlayList != null) {
			for (VSMediaItem mediaItem : selectedPlayList) {
				addItem(mediaItem);
			}
		}

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Opens the music picker as soon as the host activity is created, unless
		// musicPickerActivityStarted is set.
		if(!musicPickerActivityStarted) {
			Intent intentPicker = new Intent(getActivity(), MusicPickerFragmentActivity.class);
			startActivity(intentPicker);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d("MUSICS", "ondestroyview called");
		// Detaches from the shared controller so renderer callbacks no longer touch this view.
		// Clearing subscriptionOK makes the next onConnected attach again, and clearing
		// internalServerErrorControl turns off the play retry.
		MediaActivity.rendererController.setEventListener(null);
		MediaActivity.rendererController.setStatusListener(null);
		subscriptionOK = false;
		musicPaused = false;
		internalServerErrorControl = false;
		hideProgressBar();
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}

		if (playedList != null)
			playedList.clear();

		playingItemIndex = 0;

		// The local media server is stopped together with the view; onPickerPaused starts it
		// again.
		getActivity().stopService(
				new Intent(getActivity(), MediaServerServiceImpl.class));

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The timer lives as long as this fragment, so its thread ends with it.
		timer.cancel();
	}

	/**
	 * Builds the dialog only when none exists; it is transparent, untitled and cannot be cancelled
	 * by the user, so only hideProgressBar or the countdown closes it. The countdown ticks each
	 * second, and onFinish acts only if the dialog is still up.
	 */
	public void showProgressBar() {
		Log.d("MUSIC PLAYER", "showProgressBar");
		if (alphaViewAndDialog == null)
			activity.runOnUiThread(new Runnable() {
				public void run() {
					LayoutInflater factory = (LayoutInflater) getActivity()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					final View alphaView = factory.inflate(
							R.layout.fragment_music_player_progres_layout, null);
					alphaViewAndDialog = new Dialog(activity);
					alphaViewAndDialog.getWindow().setBackgroundDrawable(
							new ColorDrawable(Color.TRANSPARENT));
					alphaViewAndDialog.setCanceledOnTouchOutside(false);
					alphaViewAndDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					alphaViewAndDialog.setContentView(alphaView);
					alphaViewAndDialog.setCancelable(false);
					alphaViewAndDialog.show();

					// Gives up with an alert if playback hasn't started before the timeout
					countDownTimer = new CountDownTimer(MUSIC_DIALOG_TIME_OUT,
							1000) {

						public void onTick(long millisUntilFinished) {
						}

						public void onFinish() {
							if (alphaViewAndDialog != null) {
								if (timerTask != null) {
									timerTask.cancel();
									timerTask = null;
								}
								musicPaused = false;
								hideProgressBar();
								Log.d("MUSIC PLAYER", "TIMEOUT ALERT ");
								// Resets both clocks so a later track starts counting from zero.
								zeroElapsedTimeCount = trackElapsedTimeWithoutPosInfo = 0;
								showAlertDialog(
										R.string.portal_not_set_url_title,
										R.string.dlna_music_not_setted);
							}
						}
					};

					countDownTimer.start();
				}
			});

	}

	/**
	 * Dismisses and forgets the dialog and its countdown so a later showProgressBar builds new
	 * ones; it does nothing when no dialog is shown.
	 */
	public void hideProgressBar() {
		Log.d("MUSICS", "hideProgressBar");
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (alphaViewAndDialog == null) {
					Log.d("MUSICS", "alphaViewAndDialog is null");
				}
				if (alphaViewAndDialog != null) {
					Log.d("MUSICS", "alphaViewAndDialog is not null");
					alphaViewAndDialog.dismiss();
					alphaViewAndDialog = null;
					if (countDownTimer != null) {
						countDownTimer.cancel();
						countDownTimer = null;
					}
				}
			}
		});

	}

	/**
	 * Replaces the shared controller. The new one reports to the activity, which must implement
	 * both listener interfaces or the casts throw. Clearing subscriptionOK makes the next
	 * onConnected configure it and attach this fragment.
	 */
	public void refresh() {
		System.out.println("REFRESH MUSIC FRAGMENT");
		MediaActivity.rendererController.destroy();
		subscriptionOK = false;
		MediaActivity.rendererController = new VSRendererController(activity);
		MediaActivity.rendererController
				.setEventListener((VSRendererControllerListener) activity);
		MediaActivity.rendererController
				.setStatusListener((VSRendererStatusListener) activity);
		MediaActivity.rendererController.start();
	}

	/**
	 * index is a selectedPlayList position that callers have already mapped through playIndexList.
	 * In demo mode, or with the TV browser or portal open, an alert is shown and nothing is sent.
	 * When the TV is offline the call does nothing.
	 */
	public void setMusicToTV(int index) {

		if (tvCommunicator.getTV().isInDemoMode()) {
			showAlertDialog(R.string.demo_mode,
					R.string.not_start_dlna_demo_mode);
			return;
		}
		if (tvCommunicator.getTV().getOpenBrowserState() == TV.OpenBrowserState.OPEN
				|| tvCommunicator.getTV().getTvState() == TV.TVState.PORTAL) {
			showAlertDialog(R.string.not_start_dlna_title,
					R.string.start_follow_tv_error_web);
			return;
		}

		if (tvCommunicator.getTV().isOnline()) {
			showProgressBar();
			// Without a selected device, onConnected is false and only a reconnect happens, so the
			// dialog shown above stays until its countdown ends or a status arrives.
			if (onConnected()) {

				zeroElapsedTimeCount = 0;
				trackElapsedTimeWithoutPosInfo = 0;
				Log.d("MUSICS", "Playing Item  :"
						+ selectedPlayList.get(index).getTitle());
				Log.d("setMusicToTV", "playingItemIndex  : " + playingItemIndex);
				TransportState rendererState = MediaActivity.rendererController
						.getRendererState();

				// Stops a playing renderer before new media is set; when the controller reports
				// setAVTransportActionPerformed, that method calls play.
				if (TransportState.PLAYING.equals(rendererState)) {
					MediaActivity.rendererController.stop();
				}

				MediaActivity.rendererController
						.setMedia(selectedPlayList.get(index));
			} else {
				Log.d("REFRESH", "RECONNECTION");
				refresh();
			}

		}
	}

	/**
	 * Runs at the natural end of a track. The seek bar goes back to 0 and the full duration of the
	 * just-finished item is shown, that item is recorded once in playedList, and then the next
	 * slot plays. With an empty list only polling stops.
	 */
	protected void changeMusicItem() {
		if (selectedPlayList.size() == 0) {
			if (timerTask != null) {
				timerTask.cancel();
				timerTask = null;
			}
			return;
		}

		final VSMediaItem timerMediaItem = selectedPlayList
				.get(playIndexList[playingItemIndex]);

		if (musicSeekBar != null) {
			musicSeekBar.setProgress(0);
			trackElapsedTimeWithoutPosInfo = 0;
			if (getActivity() != null)
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						playingItemDurationView.setText(timerMediaItem
								.getDuration());
					}
				});
		}
		if (playedList != null) {
			if (!playedList.contains(playIndexList[playingItemIndex]))
				playedList.add(playIndexList[playingItemIndex]);
			playNextItem();
		}
	}

	/**
	 * Starts on each "playing" status, replacing any earlier task. The duration comes from the
	 * item's own string ("0:03:25" gives 205) and becomes the seek bar's max, and the row for the
	 * current slot is highlighted.
	 */
	protected void setTimerTask() {
		Log.d("TIMER TASK", "setted");
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		hideProgressBar();
		final VSMediaItem timerMediaItem = selectedPlayList
				.get(playIndexList[playingItemIndex]);
		trackDurationTime = (int) fromTimeString(timerMediaItem.getDuration());
		musicSeekBar.setMax(trackDurationTime);
		if (getActivity() != null)
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					playingItemTitleView.setText(timerMediaItem.getTitle());
					nowPlayingPlaceHolder.setVisibility(View.VISIBLE);
					setItemActivated(playIndexList[playingItemIndex]);
				}
			});

		timerTask = new TimerTask() {
			@Override
			public void run() {
				// The fallback clock counts every tick, even when the renderer returns no
				// position.
				trackElapsedTimeWithoutPosInfo++;
				// The track counts as finished once within 6 seconds of its end, judged by
				// renderer time if known and by ticks otherwise; with 205 s, 199 elapsed sets the
				// flag. Advancing waits for the "stopped" status.
				if (trackElapsedTime != 0) {
					if (trackElapsedTime >= trackDurationTime - 6) {

						Log.d("MUSIC PLAYER", "trackElapsedTime");
						musicIsFinished = true;
					}
				} else {
					if (trackElapsedTimeWithoutPosInfo >= trackDurationTime - 6) {
						Log.d("MUSIC PLAYER", "trackElapsedTimeWithoutPosInfo");
						musicIsFinished = true;
					}
				}

				final PositionInfo position = MediaActivity.rendererController
						.getPosition();

				// After a user seek, skip a few ticks so the renderer can catch up
				if (seekPositionChangedByUser){
					if (waitCounter++ < WAIT_TICKS_COUNT)
						return;
				}
				
				// Reached only after the wait, so the next seek starts a fresh count.
				seekPositionChangedByUser = false;
				waitCounter = 0;
				Log.d("FENWICK", "");
				// Renderer time is shown only if the duration is known, elapsed time has not
				// passed it, a position came back and renderer time is less than 10 s ahead of the
				// tick count. With 30 ticks and 45 s reported, the gap of 15 makes the fallback
				// branch show 30.
				if (trackDurationTime != 0 && trackDurationTime >= trackElapsedTime && position != null
						&& trackElapsedTime - trackElapsedTimeWithoutPosInfo < 10) {
					Log.d("MUSICS", "IF : " + trackElapsedTime
							+ " WithoutPosInfo :  " + trackElapsedTimeWithoutPosInfo
							+ " trackDurationTime : " + trackDurationTime);

					// Only consecutive zero readings count; any nonzero reading resets the count.
					if (trackElapsedTime == 0)
						zeroElapsedTimeCount++;
					else
						zeroElapsedTimeCount = 0;

					if (zeroElapsedTimeCount == ZERO_ELAPSED_TIME_LIMIT) {
						cancel();
						zeroElapsedTimeCount = 0;
						musicPaused = false;
						hideProgressBar();
						Log.d("MUSIC PLAYER", "ZERO ELAPSED");
						showAlertDialog(R.string.portal_not_set_url_title,
								R.string.dlna_music_not_setted);
					}

					// Sets the bar from the previous poll's reading before taking the new one, so
					// the bar trails the renderer by one tick.
					musicSeekBar.setProgress(trackElapsedTime);
					// The renderer's duration is used only when the item's own string gave 0.
					if (trackDurationTime == 0)
						trackDurationTime = (int) position
								.getTrackDurationSeconds();
					trackElapsedTime = (int) position.getTrackElapsedSeconds();
					if (getActivity() != null)
						getActivity().runOnUiThread(new Runnable() {
							public void run() {

								// Remaining time: with 205 s total and 60 elapsed, 145 seconds is
								// shown as a time string.
								playingItemDurationView.setText(ModelUtil
										.toTimeString(trackDurationTime
												- trackElapsedTime));
							}
						});
				} else {
					// Stays silent before the first tick has been counted.
					if (trackElapsedTimeWithoutPosInfo != 0) {
						Log.d("MUSICS", "ELSE : "
								+ trackElapsedTimeWithoutPosInfo);
						musicSeekBar.setProgress(trackElapsedTimeWithoutPosInfo);
						if (getActivity() != null)
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									playingItemDurationView
											.setText(ModelUtil
													.toTimeString(trackDurationTime
															- trackElapsedTimeWithoutPosInfo));
								}
							});
					}
				}
			}
		};
		// First run is immediate, then every 1000 ms on the timer thread, which is why view text
		// is posted to the UI thread.
		timer.schedule(timerTask, 0, 1000);
	}

	/**
	 * Moves to the next slot. With 3 items and repeat off, the slot reaches 3 after the third
	 * track, so the finished list is cleared and playback ends. With repeat on, 3 finished items
	 * out of 3 restart at slot 0.
	 */
	private void playNextItem() {

		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		playingItemIndex++;

		Log.d("NEXT", "selectedPlayList.size() : " + selectedPlayList.size()
				+ " playedList.size() : " + playedList.size()
				+ " playingItemIndex : " + playingItemIndex);

		if (selectedPlayList.size() == playedList.size() && PLAYER_MODE_REPEAT) {
			playedList = null;
			playedList = new ArrayList<Integer>();
			playingItemIndex = 0;
		} else if (selectedPlayList.size() == playingItemIndex) {
			Log.d("MUSIC PLAYER", "Listenin son elemani calindi");

			playedList = null;
			playedList = new ArrayList<Integer>();

			return;
		}
		// The length check keeps playIndexList in bounds when the list has changed size since the
		// order was last rebuilt.
		if (selectedPlayList.size() >= 1 && playingItemIndex < playIndexList.length) {

			setMusicToTV(playIndexList[playingItemIndex]);
			Log.d("playNextItem", "setMusicToTV");
		}
	}

	/**
	 * Restripes rows after a removal: even positions dark, odd positions light.
	 */
	private void changeLayoutBackGroundView() {
		for (int i = 0; i < mContainerView.getChildCount(); i++) {
			View view = mContainerView.getChildAt(i);
			view.setBackgroundColor((i % 2 == 0) ? getResources().getColor(
					R.color.music_picker_row_dark) : getResources().getColor(
					R.color.music_picker_row_light));
		}
	}

	/**
	 * Stripes the new row by its position, before it is added.
	 */
	private void addItem(final VSMediaItem mediaItem) {

		ViewGroup container = (ViewGroup) LayoutInflater.from(
				getActivity().getBaseContext()).inflate(
				R.layout.fragment_music_player_item, mContainerView, false);

		Log.d("ADD ITEM", "child : " + mContainerView.getChildCount());

		container
				.setBackgroundColor((mContainerView.getChildCount() % 2 == 0) ? getResources()
						.getColor(R.color.music_picker_row_dark)
						: getResources().getColor(R.color.music_picker_row_light));

		// The renderer fetches "<baseLocalPath><mediaId>.mp3"; the same file name is the key in
		// mediaAddressMap handed to the media server service.
		mediaItem.setURI(baseLocalPath.concat(mediaItem.getMediaId() + ".mp3"));
		container.setOnClickListener(itemClickListener);

		final TextView titleView = (TextView) container
				.findViewById(R.id.music_item_title);
		titleView.setText(mediaItem.getTitle());
		final TextView durationView = (TextView) container
				.findViewById(R.id.music_item_duration);
		durationView.setText(mediaItem.getDuration());

		mContainerView.addView(container, mContainerView.getChildCount());
		mediaAddressMap.put(mediaItem.getMediaId() + ".mp3",
				mediaItem.getLocalPath());
		mediaViewMap.put(mediaItem.getMediaId(), container);

		// Hides the "pick music" placeholder once a row exists.
		if (mContainerView.getChildCount() != 0)
			emptyView.setVisibility(View.INVISIBLE);

	}

	@Override
	public void onMusicItemAdd(VSMediaItem addedItem) {
		addItem(addedItem);
	}

	@Override
	public void onMusicItemRemove(VSMediaItem removedItem) {
		// Only the row is removed here; the play order is rebuilt when the picker pauses.
		mContainerView.removeView(mediaViewMap.get(removedItem.getMediaId()));
		changeLayoutBackGroundView();
		// With no rows left, the placeholder comes back and the now-playing area is hidden.
		if (mContainerView.getChildCount() == 0) {
			emptyView.setVisibility(View.VISIBLE);
			nowPlayingPlaceHolder.setVisibility(View.GONE);
		}
	}

	/**
	 * Rebuilds the order in the current shuffle mode and restarts the server service so it is
	 * started with the current file map.
	 */
	@Override
	public void onPickerPaused() {
		Log.d("MUSIC PLAYER", "onPickerPaused");

		fillIndexList(PLAYER_MODE_SHUFFLE);
		Intent intent = new Intent(activity, MediaServerServiceImpl.class);
		activity.stopService(intent);
		intent.putExtra("serveListMusics", mediaAddressMap);
		activity.startService(intent);
	}

	@Override
	public void actionFailed(ActionInvocation invocation, UpnpResponse response,
			String message) {
		// Failures without a response are ignored.
		if (response == null)
			return;
		// A failed seek clears the seek flag so polling stops skipping ticks, and shows a short
		// toast.
		if (invocation.toString().contains("Seek")) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					seekPositionChangedByUser = false;
					Toast.makeText(activity,
							getString(R.string.not_start_dlna_title),
							Toast.LENGTH_SHORT).show();
				}
			});

		} else if (response.getStatusMessage().startsWith("Internal")
				&& internalServerErrorControl) {
			Log.d("MUSIC PLAYER", "ACTION FAILED IGNORE ");
			internalServerErrorControl = false;
			MediaActivity.rendererController.play();
		} else {
			// Any other failure stops polling, clears the paused state and shows the alert that
			// leads to exit.
			if (timerTask != null) {
				timerTask.cancel();
				timerTask = null;
			}
			musicPaused = false;
			hideProgressBar();
			Log.d("MUSIC PLAYER", "ACTION FAILED " + " ARG 0 : " + invocation
					+ " ARG 1 : " + response + " ARG 2 : " + message);
			showAlertDialog(R.string.portal_not_set_url_title,
					R.string.dlna_music_not_setted);
		}
	}

	@Override
	public void statusChanged(String status) {
		Log.d("MUSICS", "statusChanged : " + status);
		// A stop counts as the natural end of a track only if the timer already flagged it
		// finished, and only once; otherwise the position timer is just stopped.
		if (status.equalsIgnoreCase("stopped")) {
			if (musicIsFinished) {
				musicIsFinished = false;
				changeMusicItem();
			} else if (timerTask != null) {
				trackElapsedTimeWithoutPosInfo = 0;
				timerTask.cancel();
				timerTask = null;
			}
		}
		if (status.equalsIgnoreCase("playing")) {
			Log.d("MUSICS", "status is playing");
			hideProgressBar();
			setTimerTask();
		}
	}

	@Override
	public void deviceAdded(VSDevice device) {
	}

	@Override
	public void deviceRemoved(VSDevice device) {
	}

	@Override
	public void muteActionPerformed() {
	}

	@Override
	public void pauseActionPerformed() {
		Log.d("MUSICS", "pauseActionPerformed");
		// musicPaused is set only when a polling task was running.
		if (timerTask != null) {
			timerTask.cancel();
			musicPaused = true;
		}
	}

	@Override
	public void playActionPerformed() {
		// A successful play re-arms the one-time retry in actionFailed.
		internalServerErrorControl = true;
		Log.d("MUSICS", "playActionPerformed");
	}

	@Override
	public void seekActionPerformed() {

	}

	@Override
	public void transitioningState() {
		Log.d("MUSICS", "transitioningState");
		// Buffering stops polling and keeps the renderer's last elapsed time and duration; the
		// next "playing" status starts a new task.
		if (timerTask != null) {

			System.out.println("Buffering, TimerTask cancel edildi!");
			boolean cancelled = timerTask.cancel();
			timerTask = null;
			System.out.println("///transitioningState-->" + cancelled);

			PositionInfo position = MediaActivity.rendererController
					.getPosition();

			if (position != null) {
				trackElapsedTime = (int) position.getTrackElapsedSeconds();
				trackDurationTime = (int) position.getTrackDurationSeconds();
			}
		}
	}

	@Override
	public void getPositionInfoActionPerformed() {
		// Copies the elapsed time from the controller's last position info.
		trackElapsedTime = (int) MediaActivity.rendererController.mediaInfo.trackPosition
				.getTrackElapsedSeconds();
	}

	@Override
	public void setAVTransportActionPerformed() {
		Log.d("MUSICS", "setAVTransportActionPerformed");
		// New media is on the renderer, so the old task and any end-of-track flag are dropped
		// before play, and a stop from the previous track does not advance the list.
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		musicIsFinished = false;
		MediaActivity.rendererController.play();
	}

	@Override
	public void stopActionPerformed() {

		Log.d("MUSICS", "stopActionPerformed");
	}

	@Override
	public void currentVolumeReceived(final int currentVolume) {
		// Volume callbacks may come off the UI thread, so the bar is set there.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Log.d("MUSIC_PLAYER", "currentVolume : " + currentVolume);
				volumeSeekBar.setProgress(currentVolume);

			}
		});

	}

	@Override
	public void volumeChanged() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				volumeSeekBar.setProgress(MediaActivity.rendererController
						.getVolume());
			}
		});

	}

	/**
	 * The volume is sent only when the drag ends, so one command goes out per drag.
	 */
	private SeekBar.OnSeekBarChangeListener volumeSeekListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			Log.d("MUSIC_PLAYER", "volume : " + seekBar.getProgress());

			MediaActivity.rendererController.setVolume(seekBar.getProgress());

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}
	};

	/**
	 * The alert cannot be dismissed except through OK, which closes it and sends the exit key to
	 * the TV.
	 */
	private void showAlertDialog(final int title, final int message) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
						.setCancelable(false)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
								exitDLNA();
							}
						}).show();
			}
		});
		return;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();

		// Checks run in order: demo mode shows an alert, an offline TV ignores the tap, and a
		// missing device shows an alert and rebuilds the controller.
		if (tvCommunicator.getTV().isInDemoMode()) {
			showAlertDialog(R.string.demo_mode,
					R.string.not_start_dlna_demo_mode);
			return;
		}
		if (!tvCommunicator.getTV().isOnline()) {
			return;
		}

		if (MediaActivity.selectedDevice == null) {
			Log.d("MUSIC FRAGMENT", "selectedDevice is null");
			showAlertDialog(R.string.not_start_dlna_title,
					R.string.not_start_dlna_mode);
			refresh();
			return;
		}

		if (id == R.id.btnAdd) {
			Intent intent = new Intent(getActivity(),
					MusicPickerFragmentActivity.class);
			startActivity(intent);
		} else if (id == R.id.btnPlay) {
			// Resumes a paused track on the TV instead of setting the media again.
			if (musicPaused) {
				new RemoteCommand("BUTTON_PLAY") {
					@Override
					public void onFailure(BaseCommand.StatusCode code) {
					}
				}.sendToTV();

				musicPaused = false;
			} else {

				// After the list has ended, Play starts again from the first slot.
				if (selectedPlayList.size() == playingItemIndex)
					playingItemIndex = 0;

				if (selectedPlayList != null) {
					if (PLAYER_MODE_SHUFFLE) {
						int temp;
						// Puts the tapped item back at its own slot in the shuffled order. The
						// value that held that slot goes to the slot the tapped item came from,
						// so the order still holds every item once.
						temp = playIndexList[playingItemIndex];
						// With order [2,0,1] and slot 0: temp is 2, value 0 sits at slot 1, which
						// takes 2, and slot 0 takes 0, giving [0,2,1].
						playIndexList[Arrays.asList(playIndexList).indexOf(playingItemIndex)] = temp;
						playIndexList[playingItemIndex] = playingItemIndex;
					}
					if (selectedPlayList.size() > 0)
						setMusicToTV(playIndexList[playingItemIndex]);
				}
			}
		} else if (id == R.id.btnPause) {
			// Pause is sent as a TV key; the renderer's pause callback then stops polling.
			if (!musicPaused) {
				Log.d("PAUSE", "music is paused");
				new RemoteCommand("BUTTON_PAUSE") {
					@Override
					public void onFailure(BaseCommand.StatusCode code) {
					}
				}.sendToTV();
				musicPaused = true;
			}
		} else if (id == R.id.btnRepeat) {
			// Repeat only changes what playNextItem does once all items have been played.
			PLAYER_MODE_REPEAT = !PLAYER_MODE_REPEAT;
			if (PLAYER_MODE_REPEAT) {
				Log.d("MUSIC PLAYER", "PLAYER_MODE_REPEAT : ON");
				repeatButton.setSelected(true);
			} else {
				Log.d("MUSIC PLAYER", "PLAYER_MODE_REPEAT : OFF");
				repeatButton.setSelected(false);
			}
		} else if (id == R.id.btnShuffle) {
			// Either way the order is rebuilt and playback restarts from slot 0.
			PLAYER_MODE_SHUFFLE = !PLAYER_MODE_SHUFFLE;
			if (PLAYER_MODE_SHUFFLE) {
				Log.d("MUSIC PLAYER", "PLAYER_MODE_SHUFFLE : ON");
				fillIndexList(true);
				shuffleButton.setSelected(true);
			} else {
				Log.d("MUSIC PLAYER", "PLAYER_MODE_SHUFFLE : OFF");
				fillIndexList(false);
				shuffleButton.setSelected(false);
			}
		} else if (id == R.id.btnStop) {
			// Stop sends the exit key rather than a renderer stop.
			if(tvCommunicator != null){
				exitDLNA();
				System.out.println("EXIT DLNA - btnStop");
				musicPaused = false;
			}			
		}
	}

	/**
	 * Parses "H:MM:SS" into seconds: "0:03:25" gives 0*3600 + 3*60 + 25 = 205. Fractional seconds
	 * are cut first, so "0:03:25.000" becomes "0:03:25". Fewer than three colon-separated fields or
	 * non-digit text throws.
	 */
	public static long fromTimeString(String timeString) {
		System.out.println("string length : " + timeString.length());
		System.out.println("fromTimeString : " + timeString);
		if (timeString.contains("."))
			timeString = timeString.substring(0, timeString.indexOf('.'));

		System.out.println("modified string : " + timeString);
		String[] fields = timeString.split(":");
		return Long.parseLong(fields[0]) * 60 * 60 + Long.parseLong(fields[1]) * 60
				+ Long.parseLong(fields[2]);
	}

	/**
	 * index is a row position, and a repeat of the current row is ignored. The row is scrolled so
	 * that it sits near the middle: with top 600, view height 400 and first row 60, the target is
	 * 600 - (200 - 30) = 430. The old row gets its stripe color back.
	 */
	public void setItemActivated(final int index) {

		if (previousSelectedItemIndex == index)
			return;

		if (activity != null)
			activity.runOnUiThread(new Runnable() {
				public void run() {

					mContainerView.getChildAt(index)
							.setBackgroundColor(getResources().getColor(
									R.color.color_row_activated_on));
					mContainerScrollView.smoothScrollTo(0,
							mContainerView.getChildAt(index).getTop()
									- ((mContainerScrollView.getHeight() / 2) - mContainerView
											.getChildAt(0).getHeight() / 2));

					if (previousSelectedItemIndex != -1
							&& mContainerView
									.getChildAt(previousSelectedItemIndex) != null)
						mContainerView
								.getChildAt(previousSelectedItemIndex)
								.setBackgroundColor(previousSelectedItemIndex % 2 == 0 ? getResources()
										.getColor(
												R.color.music_picker_row_dark)
										: getResources()
												.getColor(
														R.color.music_picker_row_light));

					previousSelectedItemIndex = index;
				}
			});
	}

	/**
	 * Configures the renderer and attaches this fragment only once per subscription; it returns
	 * false only when no device is selected.
	 */
	public boolean onConnected() {
		Log.d("MUSICS", "onConnected");
		if (MediaActivity.selectedDevice != null && !subscriptionOK) {

			MediaActivity.rendererController
					.configureSelectedRenderer(MediaActivity.selectedDevice);
			MediaActivity.rendererController.setEventListener(this);
			MediaActivity.rendererController.setStatusListener(this);
			subscriptionOK = true;
		}

		return subscriptionOK;
	}

	// A double tap on a row (within 250 ms) starts playing that item
	public View.OnClickListener itemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {

			long clickTime = System.currentTimeMillis();
			// A second tap on the same row within 250 ms plays it 100 ms later, and the reset
			// makes a third tap start a new pair.
			if (clickTime - lastTouchTime < 250 && v == lastClickedItemLayout) {
				v.postDelayed(new Runnable() {
					public void run() {
						// The row position becomes the slot; in shuffle mode the same swap as the
						// Play button puts that row's item in that slot, so the row's own item
						// plays.
						playingItemIndex = mContainerView.indexOfChild(v);
						if (PLAYER_MODE_SHUFFLE) {
							int temp;
							temp = playIndexList[playingItemIndex];

							playIndexList[Arrays.asList(playIndexList).indexOf(playingItemIndex)] = temp;
							playIndexList[playingItemIndex] = playingItemIndex;
						}
						setItemActivated(mContainerView.indexOfChild(v));
						Log.d("MUSIC PLAYER", "playingItemIndex : "
								+ playingItemIndex);

						setMusicToTV(playIndexList[playingItemIndex]);

					}
				}, 100);

				lastTouchTime = -1;
				lastClickedItemLayout = null;
			} else {
				lastClickedItemLayout = (LinearLayout) v;
				lastTouchTime = clickTime;
			}

		}

	};

	/**
	 * Sends the TV's exit key; a failure is ignored.
	 */
	public void exitDLNA() {
		new RemoteCommand("BUTTON_EXIT") {
			@Override
			public void onFailure(BaseCommand.StatusCode code) {}
		}.sendToTV();
	}

}
