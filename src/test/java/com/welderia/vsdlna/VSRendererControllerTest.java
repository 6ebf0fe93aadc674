package com.welderia.vsdlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.welderia.entity.VSMediaItem;
import com.welderia.http.MediaServerServiceImpl;
import com.welderia.http.Util;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.support.contentdirectory.DIDLParser;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.renderer.StandInRenderer;

@RunWith(RobolectricTestRunner.class)
public class VSRendererControllerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Recorder recorder = new Recorder();
	private StandInRenderer renderer;
	private ServiceController<AndroidUpnpServiceImpl> upnpService;
	private ServiceController<MediaServerServiceImpl> mediaServer;
	private VSRendererController controller;

	@Before
	public void connectToRenderer() throws Exception {
		renderer = new StandInRenderer("aa:bb:cc:dd:ee:ff");
		System.setProperty("milatia.upnp.loopback", "true");
		System.setProperty("milatia.upnp.renderer", renderer.getDescriptionUrl());
		System.setProperty("milatia.local.address", "127.0.0.1");
		Application application = RuntimeEnvironment.getApplication();
		// Robolectric does not bind services itself: register the binding as the platform would.
		upnpService = Robolectric.buildService(AndroidUpnpServiceImpl.class).create();
		// Maps the UPnP service's component to the binder from onBind(null), so a bind by the
		// controller reaches this service instance.
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(application, AndroidUpnpServiceImpl.class), upnpService.get().onBind(null));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		controller = new VSRendererController(activity);
		controller.setEventListener(recorder);
		controller.setStatusListener(recorder);
		controller.start();
		// Idling the main looper lets the posted bind callback run before the test waits for the
		// device.
		shadowOf(Looper.getMainLooper()).idle();

		await("deviceAdded");
		assertTrue(recorder.device.getDevice().getIdentity().getUdn().getIdentifierString().contains("aabbccddeeff"));
		controller.configureSelectedRenderer(recorder.device);
		assertNotNull(controller.getAVTransportService());
	}

	@After
	public void disconnect() {
		controller.destroy();
		upnpService.destroy();
		if (mediaServer != null)
			mediaServer.destroy();
		renderer.stop();
		System.clearProperty("milatia.upnp.loopback");
		System.clearProperty("milatia.upnp.renderer");
		System.clearProperty("milatia.local.address");
	}

	@Test
	public void audioItemIsServedToTheRendererAndItsPlaybackIsControlled() throws Exception {
		File song = file("song.mp3", 3000);
		HashMap<String, String> musics = new HashMap<String, String>();
		musics.put("42.mp3", song.getPath());
		startMediaServer(new Intent().putExtra("serveListMusics", musics));
		// The query string is part of the URI, and the renderer must receive it unchanged.
		VSMediaItem item = item("audio", null, baseUrl() + "42.mp3?from=app&to=tv");
		// The title with '&' and '<>' must come back intact when the position metadata is parsed
		// with DIDLParser.
		item.setTitle("Rock & Roll <live>");
		item.setDuration("0:00:30");

		sendToRenderer(item, song);

		controller.play();
		// Buffering must be reported before playing, since await discards events that arrive
		// earlier than the one it waits for.
		await("status:buffering");
		await("status:playing");
		assertEquals("PLAYING", renderer.getState());

		assertTrue(controller.pause());
		await("status:paused");
		assertEquals("PAUSED_PLAYBACK", renderer.getState());

		controller.setSeekPosition(12);
		await("seekActionPerformed");
		// The first call's result is ignored; the values are read after the event, once position
		// info has come back.
		controller.getPosition();
		await("getPositionInfoActionPerformed");
		assertEquals(12, controller.getPosition().getTrackElapsedSeconds());
		assertEquals("Rock & Roll <live>",
				new DIDLParser().parse(controller.getPosition().getTrackMetaData()).getItems().get(0).getTitle());

		controller.setVolume(20);
		await("volumeChanged");
		assertEquals(20, renderer.getVolume());

		controller.stop();
		await("status:stopped");
		assertEquals("STOPPED", renderer.getState());
	}

	@Test
	public void imageAndVideoAreServedByEncodedFileName() throws Exception {
		File image = file("my pic.png", 1200);
		File video = file("clip.mp4", 5000);
		startMediaServer(new Intent().putExtra("serveList", new String[] { image.getPath(), video.getPath() }));

		// The space in "my pic.png" is requested as '+'.
		sendToRenderer(item("image", "image/png", baseUrl() + "my+pic.png"), image);
		VSMediaItem videoItem = item("video", "video/mp4", baseUrl() + "clip.mp4");
		// Duration is given in a different form from the audio test's "0:00:30", and the item must
		// still be accepted.
		videoItem.setDuration("60000");
		sendToRenderer(videoItem, video);
	}

	@Test
	public void failingActionReachesActionFailed() throws Exception {
		// With an empty serve list, the renderer's SetAVTransportURI must fail and reach
		// actionFailed with a status message starting "Internal".
		startMediaServer(new Intent().putExtra("serveList", new String[0]));

		controller.setMedia(item("audio", null, baseUrl() + "missing.mp3"));

		await("actionFailed");
		assertTrue(recorder.failedAction.contains("SetAVTransportURI"));
		assertTrue(recorder.failure.getStatusMessage().startsWith("Internal"));
	}

	private void sendToRenderer(VSMediaItem item, File file) throws InterruptedException {
		// Clearing the queue keeps events from an earlier send from satisfying this send's awaits.
		recorder.events.clear();
		assertTrue(controller.setMedia(item));
		await("setAVTransportActionPerformed");
		// The renderer reports stopped after the URI is set. It must have fetched exactly the
		// file's length, showing it pulled the media from the server.
		await("status:stopped");
		assertEquals(item.getURI(), renderer.getLastUri());
		assertEquals(file.length(), renderer.getBytesFetched());
	}

	private void startMediaServer(Intent intent) {
		mediaServer = Robolectric.buildService(MediaServerServiceImpl.class, intent).create().startCommand(0, 1);
	}

	private static String baseUrl() {
		return "http://127.0.0.1:" + Util.getFreePortNumber() + "/";
	}

	private File file(String name, int size) throws Exception {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), new byte[size]);
		return file;
	}

	private static VSMediaItem item(String mediatype, String mimeType, String uri) {
		VSMediaItem item = new VSMediaItem();
		item.setMediatype(mediatype);
		item.setMimeType(mimeType);
		item.setTitle("title");
		item.setDuration("0");
		item.setURI(uri);
		return item;
	}

	/**
	 * Takes events off the queue until the named one appears, discarding the rest, all within one
	 * 10 s deadline. Callers must therefore await events in their arrival order.
	 */
	private void await(String event) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		String received;
		do {
			// Once the deadline has passed, the timeout is zero or negative, so poll returns at
			// once and gives null when the queue is empty, which fails the test.
			received = recorder.events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			if (received == null)
				fail("no " + event);
		} while (!received.equals(event));
	}

	/**
	 * Callbacks may run on other threads than the test's, so events go into a blocking queue and
	 * the captured values are volatile to stay visible to the test thread.
	 */
	static class Recorder implements VSRendererControllerListener, VSRendererStatusListener {
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		volatile VSDevice device;
		volatile String failedAction;
		volatile UpnpResponse failure;

		@Override
		public void actionFailed(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
			// String.valueOf gives "null" for a null invocation instead of throwing.
			failedAction = String.valueOf(invocation);
			failure = operation;
			events.add("actionFailed");
		}

		@Override
		public void deviceAdded(VSDevice device) {
			this.device = device;
			events.add("deviceAdded");
		}

		@Override
		public void statusChanged(String status) {
			events.add("status:" + status);
		}

		@Override
		public void currentVolumeReceived(int volume) {
			events.add("currentVolumeReceived");
		}

		@Override
		public void deviceRemoved(VSDevice device) {
			events.add("deviceRemoved");
		}

		@Override
		public void getPositionInfoActionPerformed() {
			events.add("getPositionInfoActionPerformed");
		}

		@Override
		public void muteActionPerformed() {
			events.add("muteActionPerformed");
		}

		@Override
		public void pauseActionPerformed() {
			events.add("pauseActionPerformed");
		}

		@Override
		public void playActionPerformed() {
			events.add("playActionPerformed");
		}

		@Override
		public void seekActionPerformed() {
			events.add("seekActionPerformed");
		}

		@Override
		public void setAVTransportActionPerformed() {
			events.add("setAVTransportActionPerformed");
		}

		@Override
		public void stopActionPerformed() {
			events.add("stopActionPerformed");
		}

		@Override
		public void transitioningState() {
			events.add("transitioningState");
		}

		@Override
		public void volumeChanged() {
			events.add("volumeChanged");
		}
	}
}
