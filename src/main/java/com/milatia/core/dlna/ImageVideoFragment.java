/*
 * Shows an image or video picked through the host's intent, fills a gallery with same-kind files
 * from its folder, and sends the chosen item to a DLNA renderer through
 * MediaActivity.rendererController. onCreate fills the extension tables that getMediaType needs
 * before onCreateView loads the folder in a background task and starts MediaServerServiceImpl with
 * its paths. Swipes step through the gallery, send the item up to the TV or pull it back. Renderer
 * callbacks then start play, record the on-TV item, run a one-second progress TimerTask or report
 * failures. galleryPosition, selectedItem and the flags are shared by UI code, renderer callbacks
 * and the timer thread.
 */
package com.milatia.core.dlna;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.bush.milatia.R;
import com.milatia.core.main.MediaActivity;
import com.milatia.core.ui.BitmapUtil;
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

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.fourthline.cling.model.ModelUtil;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.support.model.PositionInfo;
import org.fourthline.cling.support.model.TransportState;

/**
 * Acts as its own renderer event and status listener (attached in onConnected, detached in
 * onDestroyView) and as the touch and gesture listener of the gesture overlay, so swipes, taps and
 * renderer replies arrive at methods of this class.
 */
public class ImageVideoFragment extends Fragment implements VSRendererControllerListener, VSRendererStatusListener, OnTouchListener,
        OnGestureListener {

    private RelativeLayout imageVideoFragmentRelativeLayout;
    private Activity activity;
    private RelativeLayout galleryItemLayout;
    private Gallery gallery;
    private ImageView preview;
    private ProgressBar progressBarInGallery;
    private ProgressBar progressBar;
    private TextView videoItemDurationTextview;
    private SeekBar volumeSeekBar;
    private Bitmap selectedMediaItemBitmap;
    private PicAdapter galleryAdapter;
    private GestureOverlayView galleryGesture;
    private GestureDetector swipeDetector;
    private ConnectivityManager conManager;
    private NetworkInfo wifiState;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar videoItemProgress;
    private ImageView imageVideoInfoImage;
    private LinearLayout volumelayout;
    private LinearLayout videoItemProgressLayout;
    private Builder builder = null;
    private Animation rightAnim;
    private Animation leftAnim;
    private Animation downAnim;
    private Animation slideImageDownAnim;
    private Animation slideImageUpAnim;

    private Animation upAnim;
    private ImageView rightAnimImage;
    private ImageView leftAnimImage;
    private ImageView upAnimImage;
    private ImageView downAnimImage;
    private ImageView upInfoImage;
    private ImageView downInfoImage;
    /**
     * Items shown in the gallery, in folder-listing order; loadGalleryImages replaces the list
     * object and fills it on a background thread, so positions in it are meaningful only after
     * that task's onPostExecute has run.
     */
    private ArrayList<VSMediaItem> galleryMediaItems = new ArrayList<VSMediaItem>();
    /**
     * Singleton read in onFling for the TV's demo, browser, portal and online state before
     * anything is sent.
     */
    private VSSuperTVCommunicator tvCommunicator = VSSuperTVCommunicator.getInstance();
    protected Mapper mapper = Mapper.getInstance();

    /**
     * Index into galleryMediaItems of the item in the preview; onItemClick and swipes move it, and
     * setAVTransportActionPerformed copies it into onTVPosition.
     */
    private int galleryPosition;
    /**
     * Gallery index of the item last set on the renderer, or -1 until one has been; the downward
     * swipe restores galleryPosition from it.
     */
    private int onTVPosition = -1;
    private VSMediaItem onTVItem;
    private VSMediaItem selectedItem;
    /**
     * Thread running the start-up hint animations; cancelAllAnimations interrupts it, so it must
     * be assigned before that method's posted runnable runs.
     */
    private Thread beginningAnimationThread;
    /**
     * Set true in onPostExecute once the gallery list is loaded, not when the hint animation ends;
     * until then onFling only stops the hint animation and onSingleTapUp does nothing.
     */
    private boolean beginningAnimationFinished = false;
    /**
     * One timer for the fragment's lifetime that runs each progress TimerTask on its own thread;
     * onDestroy cancels it, after which scheduling on it throws IllegalStateException.
     */
    private Timer timer = new Timer();

    public static final String TAG = "AddViewInner";
    /**
     * True only between setAVTransportActionPerformed and the next send or pull-back; the downward
     * swipe restores the preview only while this is true and the renderer reports PLAYING.
     */
    private boolean ismediaItemToTVAnimationEnded = false;
    /**
     * Allows one automatic play retry when a failure's status message starts with "Internal";
     * actionFailed clears it on use, playActionPerformed sets it again, and onDestroyView clears
     * it.
     */
    private boolean internalServerErrorControl = true;
    /**
     * False while slideImageDownAnim is running (its listener sets it), so an upward swipe during
     * the slide-down does not send.
     */
    private boolean slideDownAnimEnd = true;
    /**
     * Play button state: with videoPaused set, play sends a resume remote command; videoFinished,
     * set when the renderer reports a video stopped, makes play resend selectedItem instead.
     */
    private boolean videoPaused = false;
    private boolean videoFinished = false;
    /**
     * Consecutive timer ticks in which trackElapsedTime was 0; reset whenever a tick sees a
     * non-zero value.
     */
    private int zeroElapsedTimeCount = 0;
    /**
     * With ticks 1000 ms apart, 10 zero readings in a row mean about ten seconds without progress,
     * after which the task cancels itself and shows the "video not set" alert.
     */
    private final int ZERO_ELAPSED_TIME_LIMIT = 10;

    private AndroidLocalInetAddressResolver ipResolver;
    private String baseLocalPath;
    /**
     * Kind of media this screen handles, compared case-insensitively with "image" and "video";
     * onCreateView returns no view while it is null, and many methods call equalsIgnoreCase on it,
     * so it must be set before onCreateView runs.
     */
    public static String galleryMimeType;
    private int portNumber;
    /**
     * Milliseconds the progress bar may stay up before showProgressBar's countdown gives up and
     * alerts: 50 seconds.
     */
    private int IMAGEVIDEO_DIALOG_TIME_OUT = 50000;
    private CountDownTimer countDownTimer;
    /**
     * Absolute path of the file picked through the intent; the type checks in
     * setSelectedMediaItemToTV and the downward swipe use this path, not the selected gallery
     * item's path.
     */
    private String selectedMediaItemPath;
    /**
     * File name part of that path, matched case-insensitively against item titles in onPostExecute
     * to select the picked file in the gallery.
     */
    private String selectedmediaItemName;


    /**
     * Fills the two extension tables before any view exists, because onCreateView and getMediaType
     * depend on them, and caches the host activity for later calls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("ImageVideoFragment onCreate");

        // Keys are lower case and getMediaType matches them case-sensitively, so "photo.JPG" has
        // the extension "JPG" and is treated as unsupported.
        supportedFileFormat.put("jpeg", "image");
        supportedFileFormat.put("jpg", "image");
        supportedFileFormat.put("png", "image");

        supportedFileFormat.put("mp4", "video");
        supportedFileFormat.put("mkv", "video");
        supportedFileFormat.put("ts", "video");
        supportedFileFormat.put("avi", "video");
        supportedFileFormat.put("mpeg", "video");
        supportedFileFormat.put("mov", "video");
        supportedFileFormat.put("m4v", "video");
        supportedFileFormat.put("3gp", "video");

        // Only extensions whose MIME subtype differs from the extension itself need an entry here;
        // "png" yields "image/png" directly, while "jpg" is mapped to "image/jpeg".
        mimeSubtypes.put("jpg", "jpeg");
        mimeSubtypes.put("mkv", "x-matroska");
        mimeSubtypes.put("ts", "mp2t");
        mimeSubtypes.put("mov", "quicktime");
        mimeSubtypes.put("3gp", "3gpp");

        // Kept for later calls; helpers such as showAlertDialog and setPreviewVisible post to the
        // UI thread through it.
        activity = getActivity();

    }

    /**
     * getMediaType returns IMAGE, VIDEO or null; no extension in supportedFileFormat maps to
     * AUDIO.
     */
    private enum MediaType {
        IMAGE, VIDEO, AUDIO
    }

    /**
     * Returns the preview bitmap for a local file and caches it in selectedMediaItemBitmap: null
     * for unsupported extensions, a decoded bitmap for images, and a full-screen thumbnail or the
     * bundled video drawable for videos. If an image fails to decode, the bitmap cached by the
     * previous call is returned.
     */
    public Bitmap getSelectedItemBitmap(final String selectedFile) {
        if (getMediaType(selectedFile) == null) {
            return null;
        }

        if (MediaType.IMAGE == getMediaType(selectedFile)) {
            Log.d("BITMAP", "IMAGE");
            // The default display's width and height are passed as the requested size for the
            // decode.
            int height = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
            Bitmap bitMap = BitmapUtil.decodeSampledBitmapFromFile(selectedFile,
                    ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth(), height);
            if (bitMap != null) {
                selectedMediaItemBitmap = bitMap;
            }
        } else if (MediaType.VIDEO == getMediaType(selectedFile)) {
            Log.d("BITMAP", "VIDEO");
            selectedMediaItemBitmap = ThumbnailUtils.createVideoThumbnail(selectedFile, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);

            /*
             * VIDEO THUMBNAIL when createVideoThumbnail() return null mean that video_thumbnail is not available use default thumbnail
             */
            if (selectedMediaItemBitmap == null) {

                selectedMediaItemBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.video_thumbnail);
            }
        }

        return selectedMediaItemBitmap;
    }

    /**
     * Builds the screen and starts loading, returning null instead of a view when the host has no
     * intent, when Wi-Fi is not connected, or when the picked file is missing or unsupported. On
     * success the order matters: the preview shows the picked file at once, the gallery stays
     * hidden while loadGalleryImages runs, and the hint animation starts last.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        System.out.println("ImageVideoFragment onCreateView");
        Log.d(TAG, "ImageVideoFragment onCreateView");
        /**
         * setSystemUiVisibility method for when this fragment is activated.
         */
        activity.getWindow().getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

        // The host must be a MediaActivity, since the cast fails otherwise; the intent's data is
        // the content URI of the picked file.
        Intent intent = ((MediaActivity) activity).getData();

        if (intent == null) {
            return null;
        }

        imageVideoFragmentRelativeLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_image_video, container, false);

        activity.getWindow().getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

        galleryItemLayout = (RelativeLayout) imageVideoFragmentRelativeLayout.findViewById(R.id.galleryItem);
        gallery = (Gallery) imageVideoFragmentRelativeLayout.findViewById(R.id.gallery);
        preview = (ImageView) imageVideoFragmentRelativeLayout.findViewById(R.id.preview);
        progressBarInGallery = (ProgressBar) imageVideoFragmentRelativeLayout.findViewById(R.id.progressBar);
        progressBar = (ProgressBar) imageVideoFragmentRelativeLayout.findViewById(R.id.galleryprogressbar);

        galleryGesture = (GestureOverlayView) imageVideoFragmentRelativeLayout.findViewById(R.id.gallerygestureview);
        // Touches on the overlay reach onTouch, which feeds swipeDetector; the detector then calls
        // this fragment's onFling and onSingleTapUp.
        galleryGesture.setOnTouchListener(this);
        swipeDetector = new GestureDetector(activity.getBaseContext(), this);

        imageVideoInfoImage = (ImageView) imageVideoFragmentRelativeLayout.findViewById(R.id.imageVideoInfoImage);
        volumelayout = (LinearLayout) imageVideoFragmentRelativeLayout.findViewById(R.id.volumelayout);

        volumeSeekBar = (SeekBar) imageVideoFragmentRelativeLayout.findViewById(R.id.volumeseekBar);
        // Volume is sent to the renderer only when the user lets go of the bar, not on each
        // progress change.
        volumeSeekBar.setOnSeekBarChangeListener(volumeSeekListener);

        videoItemProgress = (SeekBar) imageVideoFragmentRelativeLayout.findViewById(R.id.video_item_progress);
        videoItemDurationTextview = (TextView) imageVideoFragmentRelativeLayout.findViewById(R.id.video_item_duration);
        videoItemProgressLayout = (LinearLayout) imageVideoFragmentRelativeLayout.findViewById(R.id.video_item_progress_layout);

        playButton = (ImageButton) imageVideoFragmentRelativeLayout.findViewById(R.id.imageVideoPlayButton);
        playButton.setOnClickListener(playerButtonClickListener);
        pauseButton = (ImageButton) imageVideoFragmentRelativeLayout.findViewById(R.id.imageVideoPauseButton);
        pauseButton.setOnClickListener(playerButtonClickListener);
        stopButton = (ImageButton) imageVideoFragmentRelativeLayout.findViewById(R.id.imageVideoStopButton);
        stopButton.setOnClickListener(playerButtonClickListener);

        rightAnimImage = (ImageView) imageVideoFragmentRelativeLayout.findViewById(R.id.rightimage);
        leftAnimImage = (ImageView) imageVideoFragmentRelativeLayout.findViewById(R.id.leftimage);
        upAnimImage = (ImageView) imageVideoFragmentRelativeLayout.findViewById(R.id.upimage);
        downAnimImage = (ImageView) imageVideoFragmentRelativeLayout.findViewById(R.id.downimage);

        upInfoImage = (ImageView) imageVideoFragmentRelativeLayout.findViewById(R.id.upinfoimage);
        downInfoImage = (ImageView) imageVideoFragmentRelativeLayout.findViewById(R.id.downinfoimage);

        rightAnim = AnimationUtils.loadAnimation(activity, R.anim.swiperight);
        leftAnim = AnimationUtils.loadAnimation(activity, R.anim.swipelft);
        downAnim = AnimationUtils.loadAnimation(activity, R.anim.swipedown);
        upAnim = AnimationUtils.loadAnimation(activity, R.anim.swipeup);

        // The listener keeps slideDownAnimEnd false for the animation's whole run so onFling can
        // ignore upward swipes until the preview has slid back.
        slideImageDownAnim = AnimationUtils.loadAnimation(activity, R.anim.slideimagedown);
        slideImageDownAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                slideDownAnimEnd = false;
                Log.d("DOWN ANIM", "START  : " + slideDownAnimEnd);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                slideDownAnimEnd = true;
                Log.d("DOWN ANIM", "END  : " + slideDownAnimEnd);
            }
        });
        slideImageUpAnim = AnimationUtils.loadAnimation(activity, R.anim.slideimageup);


        // get free port number
        portNumber = Util.getFreePortNumber();

        // get local address
        ipResolver = new AndroidLocalInetAddressResolver(
                (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        baseLocalPath = ipResolver.getLocalInetAddress().toString().split("/")[1];
        baseLocalPath = "http://" + baseLocalPath + ":" + portNumber + "/";
        System.out.println("base local : " + baseLocalPath);

        // if is not reachable return
        if (!checkReachability()) {
            // Reached after checkReachability has shown its dialog; neither of the dialog's
            // buttons changes this result, so the fragment shows no view.
            System.out.println("NOT REACHABLE");
            return null;
        }

        System.out.println("created activity");

        // Bound first to the empty list; onPostExecute in loadGalleryImages replaces this adapter
        // with one over the loaded items.
        galleryAdapter = new PicAdapter(activity, com.welderia.milatia.R.styleable.PicGallery, com.welderia.milatia.R.styleable.PicGallery_android_galleryItemBackground, galleryMediaItems);
        gallery.setAdapter(galleryAdapter);

        // Picking a gallery item stops the hint animation, hides the video controls and progress
        // bar, and puts the item in the preview; nothing is sent to the renderer here.
        gallery.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                System.out.println("ONITEMCLICKLISTENER");
                setPreviewVisible(true);
                showVideoLayout(false);
                hideProgressBar();
                cancelAllAnimations();

                // store the selected item from local folder
                selectedItem = galleryMediaItems.get(position);
                galleryPosition = position;

                preview.setImageBitmap(getSelectedItemBitmap(selectedItem.getLocalPath()));

            }
        });

        // The seek bar counts seconds, because setTimerTask sets its maximum to the duration
        // divided by 1000.
        videoItemProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Raising this flag makes the next WAIT_TICKS_COUNT timer ticks return early, so a
                // position read before the renderer has finished seeking does not pull the bar
                // back.
                seekPositionChangedByUser = true;
                MediaActivity.rendererController.setSeekPosition(seekBar.getProgress());
                seekBar.setProgress(seekBar.getProgress());
                // Seeds the fallback counter with the chosen second so progress shown without
                // renderer position info continues from the seek target.
                trackElapsedTimeWithoutPosInfo = seekBar.getProgress();

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }
        });

        // Returning true marks every touch on the progress layout as consumed by this listener.
        videoItemProgressLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Both MediaStore DATA columns are requested; the one read below is chosen by
        // galleryMimeType.
        Uri selectedContentUri = intent.getData();
        String[] dataColumn = {MediaStore.Images.Media.DATA, MediaStore.Video.Media.DATA};

        Log.d("CURSOR", "selectedContentUri : " + selectedContentUri);
        Cursor cursor = activity.getContentResolver().query(selectedContentUri, dataColumn, null, null, null);

        // Needs both a cursor for the URI and a set galleryMimeType; otherwise the else branch
        // shows a "format not supported" toast and returns no view.
        if (cursor != null && galleryMimeType != null) {

            cursor.moveToFirst();

            // Stays 0 if galleryMimeType is neither "image" nor "video", so the row's first column
            // is read then.
            int column_index = 0;
            if (galleryMimeType.equalsIgnoreCase("image")) {
                column_index = cursor.getColumnIndex(dataColumn[0]);
            } else if (galleryMimeType.equalsIgnoreCase("video")) {
                column_index = cursor.getColumnIndex(dataColumn[1]);
            }

            selectedMediaItemPath = cursor.getString(column_index);

            // An unreadable path or an extension outside supportedFileFormat opens a dialog whose
            // OK button calls onBackPressed, and the cursor is closed before returning.
            if (selectedMediaItemPath == null || getMediaType(selectedMediaItemPath) == null) {
                showAlertDialogWithReturn(R.string.not_suppport_dlna_format_title, R.string.not_suppport_dlna_format);
                cursor.close();
                return null;
            }

            // The duration read here is only logged; gallery items get their durations in
            // loadGalleryImages.
            if (MediaType.VIDEO == getMediaType(selectedMediaItemPath)) {
                Log.d("SELECTED URI", "seleced uri : " + selectedContentUri);
                String[] videoDatacolumn = {MediaStore.Video.Media.DURATION};
                Cursor videoCursor = activity.getContentResolver().query(selectedContentUri, videoDatacolumn, null, null, null);
                videoCursor.moveToFirst();
                String duration = videoCursor.getString(videoCursor.getColumnIndex(videoDatacolumn[0]) / 1000);
                Log.d("MEDIA", "DURATION : " + duration);
                videoCursor.close();
            }
            System.out.println("Pathhh : " + selectedMediaItemPath);


            // Splits at the last '/': "/sdcard/DCIM/a.jpg" gives the folder "/sdcard/DCIM" and the
            // name "a.jpg".
            String dirPath = selectedMediaItemPath.substring(0, selectedMediaItemPath.lastIndexOf("/"));

            selectedmediaItemName = selectedMediaItemPath.substring(selectedMediaItemPath.lastIndexOf("/") + 1, selectedMediaItemPath.length());
            System.out.println("SELECTED MEDIA ITEM NAME :" + selectedmediaItemName);

            System.out.println("Dirrr : " + dirPath);
            cursor.close();

            // show the selected item first, then load the rest of its folder into the gallery
            preview.setImageBitmap(getSelectedItemBitmap(selectedMediaItemPath));
            // Kept invisible until loadGalleryImages' onPostExecute has bound the loaded items, so
            // the user cannot pick from the empty adapter.
            gallery.setVisibility(View.INVISIBLE);
            loadGalleryImages(dirPath);
            beginningAnimation();

        } else {

            Toast.makeText(getActivity(), getString(R.string.not_suppport_dlna_format), Toast.LENGTH_SHORT).show();
            return null;
        }

        return imageVideoFragmentRelativeLayout;
    }

    /**
     * Posts to the UI thread so renderer callbacks and timer code may call it; showing sets the
     * "videos on TV" badge, while hiding leaves the badge as it is.
     */
    public void showVideoLayout(final boolean show) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    imageVideoInfoImage.setBackgroundResource(R.drawable.videos_on_tv);
                    volumelayout.setVisibility(View.VISIBLE);
                    videoItemProgressLayout.setVisibility(View.VISIBLE);
                } else {
                    volumelayout.setVisibility(View.INVISIBLE);
                    videoItemProgressLayout.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Posts to the UI thread and changes only the info badge, leaving the volume and progress
     * controls as they are.
     */
    public void showImageLayout() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imageVideoInfoImage.setBackgroundResource(R.drawable.images_on_tv);
            }
        });
    }

    /**
     * Last elapsed position in seconds reported by the renderer; the timer task,
     * transitioningState and getPositionInfoActionPerformed write it.
     */
    private int trackElapsedTime = 0;
    /**
     * Duration of selectedItem in whole seconds, 0 when unknown; a 0 here disables the renderer
     * branch of the timer task and the remaining-time label.
     */
    private int trackDurationTime = 0;
    /**
     * Local seconds counter that the timer task increments each tick and shows when the renderer
     * gives no usable position; setSelectedMediaItemToTV resets it to 0 and a user seek sets it to
     * the chosen second.
     */
    private int trackElapsedTimeWithoutPosInfo = 1;
    /**
     * True once onConnected has configured the renderer and attached this fragment's listeners;
     * onDestroyView and refresh clear it.
     */
    private boolean subscriptionOK = false;

    private TimerTask timerTask;

    /**
     * Starts the one-second progress task for the current video after cancelling any earlier task;
     * statusChanged calls it when the renderer reports playing. selectedItem must be set, and its
     * duration, when present, is treated as a decimal string of milliseconds, since Long.parseLong
     * throws on anything else.
     */
    protected void setTimerTask() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        // For example a duration "125000" sets the bar's maximum and trackDurationTime to 125
        // seconds.
        if (selectedItem.getDuration() != null) {
            videoItemProgress.setMax((int) (Long.parseLong(selectedItem.getDuration()) / 1000));
            trackDurationTime = (int) (Long.parseLong(selectedItem.getDuration()) / 1000);
        }

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (trackDurationTime != 0 && selectedItem.getDuration() != null)
                        videoItemDurationTextview.setText(ModelUtil.toTimeString(Long.parseLong(selectedItem.getDuration()) / 1000));
                }
            });
        }


        // Each tick runs on the timer thread: it counts the fallback second, polls the renderer's
        // position, watches for stalled playback, waits out a recent user seek, and then updates
        // the bar and the remaining-time label from the renderer or from the fallback counter.
        timerTask = new TimerTask() {

            @Override
            public void run() {
                // Counted before any early return, so the fallback keeps advancing during the
                // post-seek wait.
                trackElapsedTimeWithoutPosInfo++;
                PositionInfo positionInfo = MediaActivity.rendererController.getPosition();

                // Tests the value stored by earlier ticks or callbacks, not the positionInfo just
                // polled, since trackElapsedTime is updated further down.
                if (trackElapsedTime == 0) {
                    zeroElapsedTimeCount++;

                } else {
                    zeroElapsedTimeCount = 0;
                }
                // Cancelling does not end the current run, so the rest of this tick still
                // executes; only a new setTimerTask call resumes updates.
                if (zeroElapsedTimeCount == ZERO_ELAPSED_TIME_LIMIT) {
                    this.cancel();
                    showAlertDialog(R.string.portal_not_set_url_title, R.string.dlna_video_not_setted);
                    zeroElapsedTimeCount = 0;
                }

                // The post-increment lets ticks with waitCounter 0, 1 and 2 return, so with
                // WAIT_TICKS_COUNT 3 the fourth tick after a seek is the first to update again,
                // about three seconds later.
                if (seekPositionChangedByUser && waitCounter++ < WAIT_TICKS_COUNT) {
                    return;
                }

                seekPositionChangedByUser = false;
                waitCounter = 0;
                // The renderer branch needs a known duration, an elapsed time not past it and a
                // non-null position; otherwise the local counter is shown.
                if (trackDurationTime != 0 && trackDurationTime >= trackElapsedTime && positionInfo != null) {
                    Log.d("IMAGEVIDEO", "IF : " + trackElapsedTime + " trackElapsedTimeWithoutPosInfo      :  " + trackElapsedTimeWithoutPosInfo);
                    // The bar receives the value stored on the previous tick before
                    // trackElapsedTime is refreshed, so it trails the renderer by one tick.
                    videoItemProgress.setProgress(trackElapsedTime);
                    trackElapsedTime = (int) positionInfo.getTrackElapsedSeconds();

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                if (trackDurationTime != 0)
                                    videoItemDurationTextview.setText(ModelUtil
                                            .toTimeString(trackDurationTime - trackElapsedTime));
                            }
                        });
                    }

                } else if (trackElapsedTimeWithoutPosInfo != 0) {
                    // Reached when position info is missing or unusable; for example with a
                    // 125-second duration and the counter at 5, the label shows 120 seconds
                    // remaining.
                    Log.d("IMAGEVIDEO", "ELSE : " + trackElapsedTimeWithoutPosInfo);
                    videoItemProgress.setProgress(trackElapsedTimeWithoutPosInfo);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                if (trackDurationTime != 0)
                                    videoItemDurationTextview.setText(ModelUtil.toTimeString(trackDurationTime - trackElapsedTimeWithoutPosInfo));
                            }
                        });
                    }
                }

            }
        };
        // No initial delay, then one run every 1000 ms on the fragment's shared Timer thread.
        timer.schedule(timerTask, 0, 1000);

    }

    /**
     * Posts the visibility change so callers off the UI thread, such as renderer callbacks, can
     * use it.
     */
    public void setPreviewVisible(boolean visible) {

        if (visible) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    preview.setVisibility(View.VISIBLE);
                }
            });
        } else {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    preview.setVisibility(View.INVISIBLE);
                }
            });
        }

    }

    /**
     * Interrupting the hint thread makes its pending sleep throw, so the remaining hint steps are
     * skipped; the two info images are hidden here because the thread's own hiding step may not
     * run. beginningAnimationThread must be non-null, which holds once onCreateView has called
     * beginningAnimation.
     */
    public void cancelAllAnimations() {
        Log.d("IMAGEVIDEO", "cancel animations");
        activity.runOnUiThread(new Runnable() {
            public void run() {
                beginningAnimationThread.interrupt();
                upInfoImage.setVisibility(View.INVISIBLE);
                downInfoImage.setVisibility(View.INVISIBLE);
            }
        });

    }

    /**
     * Plays the up, down, right and left swipe hints about 750 ms apart on a background thread,
     * posting each step to the UI thread, then hides the up and down info images after roughly
     * three seconds in all.
     */
    public void beginningAnimation() {
        beginningAnimationThread = new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    Log.d("ANIMATION", "START");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            upAnimImage.startAnimation(upAnim);
                            upInfoImage.setVisibility(View.VISIBLE);
                        }
                    });

                    // Sleeping on this worker thread keeps the UI thread free; an interrupt during
                    // any sleep jumps to the catch and ends the sequence.
                    Thread.sleep(750);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            downAnimImage.startAnimation(downAnim);
                            downInfoImage.setVisibility(View.VISIBLE);

                        }
                    });
                    Thread.sleep(750);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            rightAnimImage.startAnimation(rightAnim);
                        }
                    });
                    Thread.sleep(750);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            leftAnimImage.startAnimation(leftAnim);
                        }
                    });
                    Thread.sleep(750);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            upInfoImage.setVisibility(View.INVISIBLE);
                            downInfoImage.setVisibility(View.INVISIBLE);
                        }
                    });

                    Log.d("ANIMATION", "END");

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        });
        beginningAnimationThread.start();
    }

    /**
     * Detaches this fragment from the renderer controller so its callbacks stop reaching a view
     * that is gone, clears subscriptionOK so the next view's onConnected attaches again, disables
     * the one-time play retry, stops the progress task and countdown, and stops the media server
     * service.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("IMAGEVIDEO", "ondestroyview called");
        MediaActivity.rendererController.setEventListener(null);
        MediaActivity.rendererController.setStatusListener(null);

        subscriptionOK = false;
        internalServerErrorControl = false;
        hideProgressBar();

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }

        getActivity().stopService(new Intent(getActivity(), MediaServerServiceImpl.class));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer lives as long as this fragment, so its thread ends with it.
        timer.cancel();
    }

    /**
     * Any configuration change delivered to this fragment requests sensor landscape on the host,
     * keeping the screen landscape in either direction.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        System.out.println("onConfigurationChanged");
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

    }

    /**
     * Shows the progress bar and starts a 50-second countdown whose finish hides the bar and shows
     * the "not set" alert for the current media kind; a "playing" status, or a failure that ends
     * in an alert, calls hideProgressBar and cancels it first. Only the latest countdown is held
     * in countDownTimer, so hideProgressBar can cancel just that one.
     */
    public void showProgressBar() {
        activity.runOnUiThread(new Runnable() {
            public void run() {

                progressBar.setVisibility(View.VISIBLE);

                countDownTimer = new CountDownTimer(IMAGEVIDEO_DIALOG_TIME_OUT, 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {

                        hideProgressBar();
                        Log.d("IMAGE VIDEO", "TIMEOUT ALERT ");
                        // galleryMimeType picks between the video and the image wording of the
                        // timeout alert.
                        if (galleryMimeType.equalsIgnoreCase("video"))
                            showAlertDialog(R.string.portal_not_set_url_title, R.string.dlna_video_not_setted);
                        else
                            showAlertDialog(R.string.portal_not_set_url_title, R.string.dlna_image_not_setted);
                    }
                };
                countDownTimer.start();
            }
        });


    }

    /**
     * Can be called from any thread; it hides the bar when it is showing and cancels and drops the
     * current timeout countdown, if any.
     */
    public void hideProgressBar() {

        activity.runOnUiThread(new Runnable() {
            public void run() {

                // isShown() is false when the bar or an ancestor is hidden, so the bar is changed
                // only when it is actually on screen.
                if (progressBar != null && progressBar.isShown()) {
                    progressBar.setVisibility(View.GONE);
                }
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }

            }
        });
    }

    /**
     * Replaces the shared renderer controller with a new one whose listeners are the host
     * activity, not this fragment, and starts it; this fragment is attached again only by a later
     * successful onConnected, which the cleared subscriptionOK allows. The activity must implement
     * both listener interfaces, since the casts fail otherwise.
     */
    public void refresh() {
        System.out.println("REFRESH IMAGEVIDEO FRAGMENT");

        MediaActivity.rendererController.destroy();
        subscriptionOK = false;

        MediaActivity.rendererController = new VSRendererController(activity);
        MediaActivity.rendererController.setEventListener((VSRendererControllerListener) activity);
        MediaActivity.rendererController.setStatusListener((VSRendererStatusListener) activity);

        MediaActivity.rendererController.start();
    }

    /**
     * Classifies a path by the text after its last '.': "/x/clip.mp4" gives "mp4" and VIDEO. A
     * path with no '.' uses the whole path as the extension, which matches no key, so null is
     * returned.
     */
    private MediaType getMediaType(String filePath) {
        String contentExtension = filePath.substring((filePath.lastIndexOf(".") + 1), filePath.length());
        Log.d("FILEFORMAT", "IMAGEVIDEO  : " + supportedFileFormat.containsKey(contentExtension) + " extension : " + contentExtension);
        if (supportedFileFormat.containsKey(contentExtension)) {
            Log.d("HASHMAP", "CONTAIN VALUE : " + contentExtension);
            if (supportedFileFormat.get(contentExtension).equalsIgnoreCase("image")) {
                return MediaType.IMAGE;
            }
            if (supportedFileFormat.get(contentExtension).equalsIgnoreCase("video")) {
                return MediaType.VIDEO;
            }
        }
        return null;
    }

    /**
     * Builds the item's MIME type from its extension, mapped through mimeSubtypes first:
     * "clip.mkv" becomes "video/x-matroska" and "photo.png" becomes "image/png". Paths that
     * getMediaType does not recognise leave the item's MIME type and media type unset.
     */
    private void setMimeType(VSMediaItem vsMediaItem, String filePath) {
        String contentExtension = filePath.substring((filePath.lastIndexOf(".") + 1), filePath.length());
        if (mimeSubtypes.containsKey(contentExtension))
            contentExtension = mimeSubtypes.get(contentExtension);
        if (getMediaType(filePath) == MediaType.VIDEO) {
            vsMediaItem.setMimeType("video/" + contentExtension);
            vsMediaItem.setMediatype("video");
        } else if (getMediaType(filePath) == MediaType.IMAGE) {
            vsMediaItem.setMimeType("image/" + contentExtension);
            vsMediaItem.setMediatype("image");
        }
    }

    /**
     * Lists the folder's files of the current kind, starts MediaServerServiceImpl with their paths
     * under the "serveList" extra, then builds one VSMediaItem per file in an AsyncTask and shows
     * them in the gallery. It must be called on the UI thread, since the AsyncTask is executed
     * here and onPreExecute touches views.
     */
    public void loadGalleryImages(final String dirFilePath) {
        // A new list object, not the one passed to the earlier adapter; onPostExecute binds a
        // fresh adapter to this list once it is filled.
        galleryMediaItems = new ArrayList<VSMediaItem>();

        System.gc();

        final List<File> listFiles = getListFiles(new File(dirFilePath));
        String[] filePath = new String[listFiles.size()];

        int i = 0;
        for (File file : listFiles) {
            filePath[i] = file.getPath();
            i++;
        }

        Log.d("FILE PATH SIZE ", "size : " + filePath.length);

        // The service receives every listed path of the current kind, the same files whose URIs
        // are built in doInBackground.
        Intent intent = new Intent(activity, MediaServerServiceImpl.class);
        intent.putExtra("serveList", filePath);
        activity.startService(intent);


        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressBarInGallery.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                Log.d("ANIMATION", "LOAD END");
                progressBarInGallery.setVisibility(View.INVISIBLE);

                // Runs on the UI thread after doInBackground has finished, so the adapter is built
                // over the complete list.
                galleryAdapter = new PicAdapter(activity, com.welderia.milatia.R.styleable.PicGallery, com.welderia.milatia.R.styleable.PicGallery_android_galleryItemBackground, galleryMediaItems);
                gallery.setAdapter(galleryAdapter);
                gallery.setVisibility(View.VISIBLE);
                galleryAdapter.notifyDataSetChanged();

                // get the position of selected item from galleryMediaItems and set to galleryPosition
                for (int i = 0; i < galleryMediaItems.size(); i++) {
                    // A case-insensitive title match selects the picked file; the else branch sets
                    // 0 on each miss, so with no match the first item is selected, and with an
                    // empty list galleryPosition keeps its earlier value.
                    if (galleryMediaItems.get(i).getTitle().equalsIgnoreCase(selectedmediaItemName)) {
                        System.out.println("GALLERY SELECTED POSITION : " + i);
                        galleryPosition = i;
                        break;
                    } else {
                        galleryPosition = 0;
                    }
                }
                gallery.setSelection(galleryPosition);

                // With no items selectedItem keeps its earlier value.
                if (galleryMediaItems.size() > 0)
                    selectedItem = galleryMediaItems.get(galleryPosition);

                // Swipes and taps are accepted from here on, whether or not the hint animation is
                // still running.
                beginningAnimationFinished = true;
            }

            @Override
            protected Void doInBackground(Void... none) {
                Log.d("ANIMATION", "LOAD START");


                // Counts only kept files, so each item's id equals its index in galleryMediaItems.
                int count = 0;
                for (File file : listFiles) {

                    // Files of the other kind or of no supported kind are skipped below;
                    // getListFiles applies the same kind filter first.
                    String absolutePath = file.getPath();

                    // if its not supported file format, do nothing
                    if (getMediaType(absolutePath) == MediaType.VIDEO && galleryMimeType.equalsIgnoreCase("image")

                            || getMediaType(absolutePath) == MediaType.IMAGE && galleryMimeType.equalsIgnoreCase("video")

                            || getMediaType(absolutePath) == null) {
                        continue;
                    }

                    // Text after the last '/', used as the title, as the source of the MIME type
                    // and, URL-encoded, as the last URI segment.
                    String mediaItemName = file.getPath().substring(file.getPath().lastIndexOf("/") + 1, file.getPath().length());

                    VSMediaItem vsMediaItem = new VSMediaItem();

                    vsMediaItem.setTitle(mediaItemName);
                    setMimeType(vsMediaItem, mediaItemName);
                    vsMediaItem.setLocalPath(file.getPath());

                    vsMediaItem.setId(count);

                    // URLEncoder uses form encoding, so "my clip.mp4" becomes "my+clip.mp4" and
                    // the URI ends in "/my+clip.mp4".
                    String encodedFileName = null;
                    try {
                        encodedFileName = URLEncoder.encode(mediaItemName, "UTF-8");
                    } catch (UnsupportedEncodingException e) {

                        e.printStackTrace();
                    }
                    vsMediaItem.setURI(baseLocalPath.concat(encodedFileName));

                    Cursor mediaCursor;

                    Log.d("CURSOR", "media duration : " + vsMediaItem.getDuration());
                    if (getMediaType(absolutePath) == MediaType.VIDEO) {
                        // Durations are looked up only for videos, by matching the DATA column
                        // against the file's path; no matching row gives "0", and images get no
                        // duration set here.
                        String[] projection = {MediaStore.Video.Media.DURATION};

                        String selection = MediaStore.Video.Media.DATA + "=?";

                        mediaCursor = activity.getContentResolver().query(
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, new String[]{absolutePath}, null);

                        mediaCursor.moveToFirst();

                        if (mediaCursor.getCount() == 0)
                            vsMediaItem.setDuration("0");
                        else
                            vsMediaItem.setDuration(
                                    mediaCursor.getString(mediaCursor.getColumnIndex(projection[0]) / 1000));

                        mediaCursor.close();
                    }

                    count++;

                    /*
                     * insert galleryparameters to list<VSMediaItem>
                     */
                    galleryMediaItems.add(vsMediaItem);

                }
                return null;
            }
        }.execute();

    }

    /**
     * Returns the direct children of parentDir whose kind matches galleryMimeType, without
     * descending into subfolders; the order is that of File.listFiles(), which is not sorted.
     * parentDir must be a readable directory, since listFiles() returns null otherwise.
     */
    private List<File> getListFiles(File parentDir) {

        ArrayList<File> filePathList = new ArrayList<File>();

        File[] filePaths = parentDir.listFiles();

        for (File file : filePaths) {


            Log.d("FILE PATH", "filePath : " + file.getAbsolutePath());
            if (galleryMimeType.equalsIgnoreCase("image")) {
                if (getMediaType(file.getAbsolutePath()) == MediaType.IMAGE) {
                    filePathList.add(file);
                }
            } else if (galleryMimeType.equalsIgnoreCase("video")) {
                if (getMediaType(file.getAbsolutePath()) == MediaType.VIDEO) {
                    filePathList.add(file);
                }
            }
        }

        return filePathList;
    }

    /**
     * Shows a non-cancelable alert on the UI thread after hiding the progress bar and its
     * countdown; OK only dismisses it, so the screen stays open.
     */
    private void showAlertDialog(final int alertTitle, final int alertExplanation) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                hideProgressBar();
                new Builder(activity).setTitle(alertTitle).setMessage(alertExplanation).setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).show();
            }
        });
    }

    /**
     * Like showAlertDialog, but OK calls onBackPressed on the host and leaves this screen;
     * onCreateView uses it when the picked file cannot be shown at all. The hint animation is
     * stopped first only when its thread exists, since cancelAllAnimations needs that thread.
     */
    private void showAlertDialogWithReturn(final int alertTitle, final int alertExplanation) {

        if (beginningAnimationThread != null) {
            cancelAllAnimations();
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {

                new Builder(activity).setTitle(alertTitle).setMessage(alertExplanation).setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                activity.onBackPressed();
                            }
                        }).show();
            }
        });
    }

    /**
     * Looks up the Wi-Fi network info and, when it is not connected, shows a dialog offering the
     * Wi-Fi settings and returns false at once, without waiting for the user's choice.
     */
    public boolean checkReachability() {


        conManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiState = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Only Wi-Fi is checked, so a device connected over another network type still counts as
        // unreachable.
        if (!wifiState.isConnected()) { // If not connected to wifi.
            builder = new AlertDialog.Builder(activity);
            builder.setTitle("Connection Problem")
                    .setMessage("There is no connection to any local network.")
                    .setPositiveButton("Continue Anyway", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .setNegativeButton("Open Wifi Settings", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        }
                    }).show();
            return false;
        }
        return true;
    }

    /**
     * Compares the Wi-Fi state's enum name with "connected" ignoring case, so CONNECTED returns
     * true and states such as CONNECTING or DISCONNECTED return false.
     */
    public boolean isConnectedToWirelessLocalNetwork() {

        ConnectivityManager conMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Checks the Wi-Fi state by name.
        String state = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState().toString();
        if (!state.equalsIgnoreCase("connected")) {
            return false;

        }
        return true;
    }

    /**
     * Set when the user releases the video seek bar, and cleared once the timer task has waited
     * WAIT_TICKS_COUNT ticks or a seek action fails.
     */
    private boolean seekPositionChangedByUser = false;
    /**
     * Number of one-second ticks skipped after a user seek.
     */
    private final int WAIT_TICKS_COUNT = 3;
    private int waitCounter = 0;

    /**
     * Maps each supported lower-case extension to "image" or "video"; filled in onCreate and read
     * by getMediaType.
     */
    private HashMap<String, String> supportedFileFormat = new HashMap<String, String>();
    /**
     * MIME subtypes of the extensions whose subtype is not the extension itself.
     */
    private HashMap<String, String> mimeSubtypes = new HashMap<String, String>();

    /**
     * Handles the play, pause and stop buttons. Play sends a remote BUTTON_PLAY when paused, or
     * sends selectedItem again when the renderer reported the video stopped; with neither flag set
     * it does nothing. Remote command failures are ignored.
     */
    public View.OnClickListener playerButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Log.d("VIDEO", "videoFinished : " + videoFinished + " videoPaused  : " + videoPaused);

            if (v.getId() == R.id.imageVideoPlayButton) {

                // videoPaused is checked first and the play button does not clear it, so after a
                // pause each play tap sends BUTTON_PLAY until statusChanged clears it on a video's
                // "stopped" status.
                if (videoPaused) {
                    new RemoteCommand("BUTTON_PLAY") {

                        @Override
                        public void onFailure(BaseCommand.StatusCode statusCode) {

                        }
                    }.sendToTV();

                } else if (videoFinished) {
                    showProgressBar();
                    setAnimationImageToTV();
                    sendMediaItemToTV();

                }
            } else if (v.getId() == R.id.imageVideoPauseButton) {

                // Pause goes to the TV as a remote button press, not through the renderer
                // controller, and the flag is set without waiting for the command's result.
                new RemoteCommand("BUTTON_PAUSE") {

                    @Override
                    public void onFailure(BaseCommand.StatusCode statusCode) {

                    }
                }.sendToTV();

                videoPaused = true;
            } else if (v.getId() == R.id.imageVideoStopButton) {
                // Stop sends the TV's exit button rather than a renderer stop.
                exitDLNA();
            }

        }
    };

    /**
     * Sends the chosen volume to the renderer when the user releases the volume bar; renderer
     * volume reports move the bar in volumeChanged, playActionPerformed and currentVolumeReceived.
     */
    private OnSeekBarChangeListener volumeSeekListener = new OnSeekBarChangeListener() {

        public void onStopTrackingTouch(SeekBar seekBar) {

            MediaActivity.rendererController.setVolume(seekBar.getProgress());

        }

        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }
    };

    /**
     * Renderer failure handler: failures without a UPnP response are ignored, failed seeks only
     * show a toast, the first "Internal" failure after a play is retried once, and any other
     * failure hides the progress bar and shows the "not set" alert for the current media kind.
     */
    @Override
    public void actionFailed(ActionInvocation action, UpnpResponse operation, String defaultMsg) {
        if (operation == null)
            return;

        System.out.println("Action Failed: internalServerErrorControl : " + internalServerErrorControl);
        Log.d("IVF-actionFailed", "ARG-0 : " + action.toString());
        Log.d("IVF-actionFailed", "ARG-1 :" + operation.getStatusMessage());
        Log.d("IVF-actionFailed", "ARG-2 :" + defaultMsg);

        // Seek failures are recognised by the action's string form containing "Seek"; clearing
        // seekPositionChangedByUser lets the next timer tick update the bar at once.
        if (action.toString().contains("Seek")) {
            Log.d("SEEK", "Cannot seek");
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    seekPositionChangedByUser = false;
                    Toast.makeText(activity,
                            getString(R.string.not_start_dlna_title), Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }

        // the first Internal Server Error is ignored and play is retried
        if (operation.getStatusMessage().startsWith("Internal") && internalServerErrorControl) {
            // Clearing the flag before retrying makes a second internal error in a row fall
            // through to the alert; playActionPerformed sets it again.
            Log.d("IMAGE VIDEO", "ACTION FAILED IGNORE ");
            internalServerErrorControl = false;
            MediaActivity.rendererController.play();
            return;
        }

        activity.runOnUiThread(new Runnable() {
            public void run() {

                if (galleryMimeType.equalsIgnoreCase("video"))
                    showAlertDialog(R.string.portal_not_set_url_title, R.string.dlna_video_not_setted);
                else
                    showAlertDialog(R.string.portal_not_set_url_title, R.string.dlna_image_not_setted);

                hideProgressBar();
                System.out.println("An error occured!!");

            }
        });

    }

    /**
     * Reacts to renderer status strings, compared case-insensitively. "stopped" for a video stops
     * progress updates and marks it finished so the play button resends it; "playing" cancels the
     * send timeout and, for videos, starts a fresh progress task.
     */
    @Override
    public void statusChanged(String status) {

        if (status.equalsIgnoreCase("stopped") && galleryMimeType.equalsIgnoreCase("video")) {
            if (timerTask != null)
                timerTask.cancel();
            videoFinished = true;
            videoPaused = false;

        }
        if (status.equalsIgnoreCase("playing")) {
            Log.d("IMAGEVIDEO", "status is playing");

            hideProgressBar();
            if (galleryMimeType.equalsIgnoreCase("video"))
                setTimerTask();
        }
    }

    /**
     * Called when the renderer has performed play: sets the one-time internal-error retry again
     * and copies the renderer's volume into the volume bar on the UI thread.
     */
    @Override
    public void playActionPerformed() {
        internalServerErrorControl = true;
        activity.runOnUiThread(new Runnable() {
            public void run() {

                Log.d("VOLUME", "PLAY ACTION PERFORMED" + MediaActivity.rendererController.getVolume());
                volumeSeekBar.setProgress(MediaActivity.rendererController.getVolume());

            }
        });
    }

    @Override
    public void stopActionPerformed() {
        System.out.println("stopActionPerformed");
    }

    /**
     * For videos, stops progress updates; videoPaused is set here only when timerTask is non-null.
     */
    @Override
    public void pauseActionPerformed() {
        Log.d("IMAGEVIDEO", "pauseActionPerformed");

        if (galleryMimeType.equalsIgnoreCase("video")) {
            if (timerTask != null) {
                // stops the elapsed time updates
                timerTask.cancel();
                videoPaused = true;
            }
        }
    }

    /**
     * While the renderer is buffering a video, progress updates stop and trackElapsedTime keeps
     * the renderer's last position; the next "playing" status starts a new task through
     * statusChanged.
     */
    @Override
    public void transitioningState() {
        if (galleryMimeType.equalsIgnoreCase("video")) {
            if (timerTask != null) {
                System.out.println("Buffering, TimerTask cancel edildi!");
                timerTask.cancel();
                // The logged call cancels the task a second time, which returns false because the
                // first call already cancelled it.
                System.out.println("///transitioningState-->" + timerTask.cancel());
                // While buffering, the last renderer position, if any, is kept so the next task
                // continues from it.
                PositionInfo position = MediaActivity.rendererController.getPosition();
                if (position != null)
                    trackElapsedTime = (int) position.getTrackElapsedSeconds();
            }
        }
    }

    @Override
    public void muteActionPerformed() {

    }

    /**
     * Mirrors a renderer volume change into the volume bar on the UI thread.
     */
    @Override
    public void volumeChanged() {
        activity.runOnUiThread(new Runnable() {
            public void run() {

                volumeSeekBar.setProgress(MediaActivity.rendererController.getVolume());
            }
        });

    }

    @Override
    public void deviceAdded(VSDevice device) {

    }

    @Override
    public void deviceRemoved(VSDevice device) {

    }

    /**
     * Copies the elapsed seconds from the controller's media info into trackElapsedTime for
     * videos; the timer task uses it on its next tick.
     */
    @Override
    public void getPositionInfoActionPerformed() {
        if (galleryMimeType.equalsIgnoreCase("video")) {
            trackElapsedTime = (int) MediaActivity.rendererController.mediaInfo.trackPosition.getTrackElapsedSeconds();
        }

    }

    /**
     * Enables the volume bar on a reported volume, if it was disabled, and shows the value.
     */
    @Override
    public void currentVolumeReceived(final int currentVolume) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (!volumeSeekBar.isEnabled()) {
                    volumeSeekBar.setEnabled(true);
                }
                volumeSeekBar.setProgress(currentVolume);
            }
        });
    }

    @Override
    public void seekActionPerformed() {

    }

    /**
     * Called after the renderer accepted the new media: starts play and records the selected item
     * and its gallery index as the one on the TV, which enables the downward pull-back swipe.
     */
    @Override
    public void setAVTransportActionPerformed() {
        System.out.println("setAVTransportActionPerformed");
        MediaActivity.rendererController.play();
        onTVItem = selectedItem;
        onTVPosition = galleryPosition;
        ismediaItemToTVAnimationEnded = true;

    }

    /**
     * Swipe handler. The hint animation is stopped on any fling, and nothing else happens until
     * the gallery has loaded; a move at least as wide as it is tall counts as horizontal, so a
     * diagonal with equal sides steps the gallery.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        System.out.println("onFling");

        cancelAllAnimations();

        if (e1 == null || e2 == null)
            return true; // swiping needs both touch events

        if (!beginningAnimationFinished) {
            return true;
        }

        float deltaX = Math.abs(e1.getX() - e2.getX());
        float deltaY = Math.abs(e1.getY() - e2.getY());

        // If user swiped horizontally.
        if (Math.abs(deltaX) >= Math.abs(deltaY)) {
            setPreviewVisible(true);
            hideProgressBar();
            showVideoLayout(false);
            // The finger moved leftwards, labelled RIGHT here, which shows the next item and plays
            // the left hint animation.
            if (e1.getX() > e2.getX()) //RIGHT GESTURE
            {
                /*
                 * MAKE GALLERY POSITION POINT INITIAL POINT
                 */
                if (galleryPosition == galleryMediaItems.size() - 1) {
                    // Wraps past the end: with 5 items at index 4, the position becomes -1, item 0
                    // is shown and the increment below leaves 0. galleryMediaItems must be
                    // non-empty, since get throws otherwise.
                    galleryPosition = -1;
                }
                selectedItem = galleryMediaItems.get(galleryPosition + 1);

                preview.setImageBitmap(getSelectedItemBitmap(selectedItem.getLocalPath()));


                galleryPosition++;
                leftAnimImage.startAnimation(leftAnim);
                gallery.setSelection(galleryPosition);
                System.out.println("RIGHT GESTURE");

            } else {

                /*
                 * MAKE GALLERY POSITION POINT FINAL POINT
                 */
                if (galleryPosition == 0) {
                    // Wraps past the start: with 5 items at index 0, the position becomes 5, item
                    // 4 is shown and the decrement below leaves 4.
                    galleryPosition = galleryMediaItems.size();
                }
                selectedItem = galleryMediaItems.get(galleryPosition - 1);
                preview.setImageBitmap(getSelectedItemBitmap(selectedItem.getLocalPath()));


                galleryPosition--;
                rightAnimImage.startAnimation(rightAnim);
                gallery.setSelection(galleryPosition);
                System.out.println("LEFT GESTURE");


            }

        } else // If user swiped vertically.
        {

            // Screen Y grows downwards, so a start below the end is an upward swipe, which sends
            // the item; it is refused with an alert in demo mode, while the TV browser is open or
            // the TV is in the portal, and silently when the TV is offline.
            if (e1.getY() > e2.getY()) {

                if (tvCommunicator.getTV().isInDemoMode()) {
                    showAlertDialog(R.string.demo_mode, R.string.not_start_dlna_demo_mode);
                    return true;
                }


                if (tvCommunicator.getTV().getOpenBrowserState() == TV.OpenBrowserState.OPEN ||
                        tvCommunicator.getTV().getTvState() == TV.TVState.PORTAL) {

                    showAlertDialog(R.string.not_start_dlna_title, R.string.start_follow_tv_error_web);
                    return true;
                }

                if (!tvCommunicator.getTV().isOnline()) {
                    return true;
                }

                // Sending needs the preview on screen and no slide-down running; the progress bar,
                // the slide-up animation and the send then start together.
                if (preview.isShown() && slideDownAnimEnd) {
                    showProgressBar();
                    setAnimationImageToTV();
                    sendMediaItemToTV();
                }
            } else {


                // Downward swipe: progress updates stop and the bar resets whether or not anything
                // is on the TV.
                if (timerTask != null) {
                    timerTask.cancel();
                    timerTask = null;
                }
                videoItemProgress.setProgress(0);

                TransportState state = MediaActivity.rendererController.getRendererState();
                System.out.println("state: " + state + " isImageToTVAnimationEnded  :" + ismediaItemToTVAnimationEnded + " onTVPosition  :"
                        + onTVPosition + "  onTVItem  : " + onTVItem);
                // The pull-back runs only while the renderer plays and
                // setAVTransportActionPerformed has recorded the item; it asks the TV to exit,
                // brings back the on-TV item's preview with the slide-down animation and returns
                // the gallery to its index.
                if (TransportState.PLAYING.equals(state) && ismediaItemToTVAnimationEnded) {
                    setPreviewVisible(true);

                    if (tvCommunicator != null) {
                        exitDLNA();
                    }

                    if (onTVItem != null) {
                        // These type checks use the originally picked file's path, not onTVItem's.
                        if (getMediaType(selectedMediaItemPath) == null) {
                            showAlertDialog(R.string.not_suppport_dlna_format_title, R.string.not_suppport_dlna_format);
                        }
                        if (MediaType.VIDEO == getMediaType(selectedMediaItemPath))
                            showVideoLayout(false);
                        preview.setImageBitmap(getSelectedItemBitmap(onTVItem.getLocalPath()));
                    }

                    System.out.println("ONTV POSITION : " + onTVPosition);
                    if (onTVPosition != -1 && onTVItem != null) {
                        galleryPosition = onTVPosition;
                        preview.startAnimation(slideImageDownAnim);
                        downAnimImage.startAnimation(downAnim);
                    }
                    gallery.setSelection(galleryPosition);

                    onTVItem = null;
                    ismediaItemToTVAnimationEnded = false;
                }
                // Runs on each downward swipe, so selectedItem follows galleryPosition whether or
                // not it was restored; the list must be non-empty here.
                selectedItem = galleryMediaItems.get(galleryPosition);
            }
        }

        return true;
    }

    /**
     * Slides the preview up with the up hint and then hides it; the upward swipe and the play
     * button call this alongside sendMediaItemToTV.
     */
    public void setAnimationImageToTV() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                preview.startAnimation(slideImageUpAnim);
                upAnimImage.startAnimation(upAnim);
                setPreviewVisible(false);
            }
        });
    }

    /**
     * Resets the fallback counter so a new item's progress starts from zero, picks the video or
     * image controls from the picked file's type, and hands selectedItem to the renderer
     * controller on the UI thread; setAVTransportActionPerformed starts play once the controller
     * calls it back.
     */
    public void setSelectedMediaItemToTV() {
        trackElapsedTimeWithoutPosInfo = 0;
        Log.d("SELECTED ITEM ", "NAME  : " + selectedItem.getTitle());
        Log.d("SELECTED ITEM ", "DURATION : " + selectedItem.getDuration());
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (getMediaType(selectedMediaItemPath) == null) {
                    showAlertDialog(R.string.not_suppport_dlna_format_title, R.string.not_suppport_dlna_format);
                }
                if (MediaType.VIDEO == getMediaType(selectedMediaItemPath))
                    showVideoLayout(true);
                else
                    showImageLayout();

                if (selectedItem.getDuration() != null) {
                    selectedItem.setDuration(selectedItem.getDuration());
                }
                MediaActivity.rendererController.setMedia(selectedItem);
            }
        });

    }

    /**
     * Sends selectedItem to the renderer. onConnected must succeed first; when there is no
     * subscription or no selected device it alerts and rebuilds the controller through refresh. A
     * playing or paused renderer is stopped before the new media is set.
     */
    public void sendMediaItemToTV() {

        // if not connected, alert and restart the renderer controller
        if (!onConnected()) {
            Log.d("IMAGE VIDEO FRAGMNET", "selectedDevice is null");
            showAlertDialog(R.string.not_start_dlna_title, R.string.not_start_dlna_mode);
            refresh();
            return;
        }

        // Cleared so the play button does not resend until the renderer reports "stopped" again,
        // and the pull-back swipe stays disabled until the new item is set.
        videoFinished = false;
        Log.d("READY_TO_SEND", "sendImageToTV");
        ismediaItemToTVAnimationEnded = false;

        if (MediaActivity.selectedDevice != null) {
            Log.d("GALLERY_ACTIVITY", "selectedDevice is not null");
            final TransportState state = MediaActivity.rendererController.getRendererState();

            System.out.println("STATE : " + state.name());


            // Only PLAYING and PAUSED_PLAYBACK trigger a stop; other states, such as STOPPED, go
            // straight to setting the media.
            if (TransportState.PLAYING.equals(state) || TransportState.PAUSED_PLAYBACK.equals(state)) {
                Log.d("sendMediaItemToTV", "stopped before sendMediaItemToTV");
                MediaActivity.rendererController.stop();
            }

            setSelectedMediaItemToTV();
        } else {
            Log.d("IMAGE VIDEO FRAGMNET", "selectedDevice is null");
            showAlertDialog(R.string.not_start_dlna_title, R.string.not_start_dlna_mode);
            refresh();
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {

        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        return false;
    }

    /**
     * Toggles the gallery strip on a tap once loading has finished; with the strip hidden the
     * progress layout is aligned to the parent's bottom, and a rule value of 0 removes that
     * alignment when the strip returns.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        if (!beginningAnimationFinished) {
            return false;
        }

        System.out.println("onSingleTapUp");
        if (gallery.isShown()) {
            galleryItemLayout.setVisibility(View.GONE);
            ((RelativeLayout.LayoutParams) videoItemProgressLayout.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
        } else {
            galleryItemLayout.setVisibility(View.VISIBLE);
            ((RelativeLayout.LayoutParams) videoItemProgressLayout.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        }

        return false;
    }

    /**
     * Returns true while this fragment is marked as subscribed, including when an earlier
     * subscription is still marked but MediaActivity.selectedDevice is now null; sendMediaItemToTV
     * then checks the device again.
     */
    public boolean onConnected() {

        // Configures and subscribes only once per view and controller. onDestroyView and refresh
        // clear subscriptionOK, so a new view or controller subscribes again.
        if (MediaActivity.selectedDevice != null && !subscriptionOK) {
            MediaActivity.rendererController.configureSelectedRenderer(MediaActivity.selectedDevice);

            MediaActivity.rendererController.setEventListener(this);
            MediaActivity.rendererController.setStatusListener(this);

            subscriptionOK = true;
        }
        return subscriptionOK;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    /**
     * Feeds each touch to swipeDetector and returns false, so the overlay's own touch handling
     * still runs.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        System.out.println("onTouch");

        swipeDetector.onTouchEvent(event);
        return false;

    }

    /**
     * Sends the TV's exit button as a remote command; failures are ignored and the renderer
     * controller is not touched here.
     */
    public void exitDLNA() {

        new RemoteCommand("BUTTON_EXIT") {

            @Override
            public void onFailure(BaseCommand.StatusCode statusCode) {

            }
        }.sendToTV();

    }

}
