package com.milatia.core.main;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.milatia.core.dlna.ImageVideoFragment;
import com.milatia.core.dlna.MusicPlayerFragment;
import com.welderia.supertvcommunicator.TV;
import com.welderia.supertvcommunicator.VSSuperTVCommunicator;
import com.welderia.vsdlna.VSDevice;
import com.welderia.vsdlna.VSRendererController;
import com.welderia.vsdlna.VSRendererControllerListener;
import com.welderia.vsdlna.VSRendererStatusListener;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;

/**
 * Sends music, photos and videos to the TV's DLNA renderer. The extra EXTRA_MEDIA_TYPE chooses the
 * screen: MEDIA_MUSIC shows the music player; MEDIA_IMAGES_VIDEOS first lets the user pick a photo
 * or a video from the media store, then shows it with the others of its kind in its folder. The
 * renderer controller is started here; until a fragment subscribes itself, its callbacks come here
 * and are handed on to the shown fragment.
 */
public class MediaActivity extends Activity implements VSRendererControllerListener,
        VSRendererStatusListener {
    public static final String EXTRA_MEDIA_TYPE = "mediaType";
    public static final String MEDIA_MUSIC = "music";
    public static final String MEDIA_IMAGES_VIDEOS = "imagesVideos";
    private static final int PICK_MEDIA = 1;

    public static VSRendererController rendererController;
    /**
     * The renderer of the connected TV: its UDN carries the TV's MAC address.
     */
    public static VSDevice selectedDevice;

    private Intent data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The registry listener takes the event listener set before start, so device reports
        // always come here.
        rendererController = new VSRendererController(this);
        rendererController.setEventListener(this);
        rendererController.setStatusListener(this);
        rendererController.start();

        if (savedInstanceState != null)
            return;

        if (MEDIA_MUSIC.equals(getIntent().getStringExtra(EXTRA_MEDIA_TYPE)))
            showFragment(new MusicPlayerFragment());
        else
            startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/* video/*"), PICK_MEDIA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_MEDIA)
            return;
        // Nothing picked: back to where the user came from.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            finish();
            return;
        }
        this.data = data;
        // The gallery lists the picked item's kind: a media store item's type, else its Uri
        // (".../video/media/<id>"), tells a video.
        String type = getContentResolver().getType(data.getData());
        ImageVideoFragment.galleryMimeType = (type != null ? type : data.getData().getPath())
                .contains("video") ? "video" : "image";
        showFragment(new ImageVideoFragment());
    }

    /**
     * The pick result: its data Uri is the picked media store item.
     */
    public Intent getData() {
        return data;
    }

    private void showFragment(Fragment fragment) {
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        rendererController.destroy();
    }

    /**
     * The shown fragment while it has its view, else null.
     */
    private Fragment shownFragment() {
        Fragment fragment = getFragmentManager().findFragmentById(android.R.id.content);
        return fragment != null && fragment.getView() != null ? fragment : null;
    }

    private VSRendererControllerListener listener() {
        return (VSRendererControllerListener) shownFragment();
    }

    @Override
    public void deviceAdded(VSDevice device) {
        TV tv = VSSuperTVCommunicator.getInstance().getTV();
        String mac = tv == null ? null : tv.getMacAddressDLNAFormat();
        if (mac != null && mac.length() != 0 && device.getDevice().getIdentity().getUdn()
                .getIdentifierString().toLowerCase().contains(mac.toLowerCase()))
            selectedDevice = device;
        if (listener() != null)
            listener().deviceAdded(device);
    }

    @Override
    public void deviceRemoved(VSDevice device) {
        if (device == selectedDevice)
            selectedDevice = null;
        if (listener() != null)
            listener().deviceRemoved(device);
    }

    @Override
    public void statusChanged(String status) {
        if (shownFragment() != null)
            ((VSRendererStatusListener) shownFragment()).statusChanged(status);
    }

    @Override
    public void actionFailed(ActionInvocation invocation, UpnpResponse response, String message) {
        if (listener() != null)
            listener().actionFailed(invocation, response, message);
    }

    @Override
    public void currentVolumeReceived(int currentVolume) {
        if (listener() != null)
            listener().currentVolumeReceived(currentVolume);
    }

    @Override
    public void getPositionInfoActionPerformed() {
        if (listener() != null)
            listener().getPositionInfoActionPerformed();
    }

    @Override
    public void muteActionPerformed() {
        if (listener() != null)
            listener().muteActionPerformed();
    }

    @Override
    public void pauseActionPerformed() {
        if (listener() != null)
            listener().pauseActionPerformed();
    }

    @Override
    public void playActionPerformed() {
        if (listener() != null)
            listener().playActionPerformed();
    }

    @Override
    public void seekActionPerformed() {
        if (listener() != null)
            listener().seekActionPerformed();
    }

    @Override
    public void setAVTransportActionPerformed() {
        if (listener() != null)
            listener().setAVTransportActionPerformed();
    }

    @Override
    public void stopActionPerformed() {
        if (listener() != null)
            listener().stopActionPerformed();
    }

    @Override
    public void transitioningState() {
        if (listener() != null)
            listener().transitioningState();
    }

    @Override
    public void volumeChanged() {
        if (listener() != null)
            listener().volumeChanged();
    }
}
