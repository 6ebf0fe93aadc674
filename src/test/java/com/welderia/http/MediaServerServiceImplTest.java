/*
 * Checks the media server service and the local-address resolver under Robolectric. The serving
 * test starts the service with an intent that lists files in two forms: a map from published name
 * to path under "serveListMusics", or a plain path array under "serveList". It then fetches each
 * file over HTTP on the port Util.getFreePortNumber reports. The resolver test shows the Wi-Fi
 * address being used unless the milatia.local.address property names one. Teardown destroys the
 * service and clears the property.
 */
package com.welderia.http;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class MediaServerServiceImplTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ServiceController<MediaServerServiceImpl> server;

	@After
	public void tearDown() {
		if (server != null)
			server.destroy();
		System.clearProperty("milatia.local.address");
	}

	@Test
	public void servesListedFilesOnTheHandedOutPortWithTheirContentType() throws Exception {
		// Makes the service use the loopback address, which is the host assertServed requests.
		System.setProperty("milatia.local.address", "127.0.0.1");
		File song = file("track.mp3", 700);
		File image = file("my pic.jpg", 300);
		HashMap<String, String> musics = new HashMap<String, String>();
		musics.put("7.mp3", song.getPath());
		Intent intent = new Intent().putExtra("serveListMusics", musics).putExtra("serveList",
				new String[] { image.getPath() });
		// create() then startCommand(0, 1) runs the service lifecycle with flags 0 and start id 1,
		// handing it the intent with both lists.
		server = Robolectric.buildService(MediaServerServiceImpl.class, intent).create().startCommand(0, 1);

		// Music is published under its map key, so the same file under its own name "track.mp3"
		// must give 404. A serveList file is reached by its file name with the space encoded as
		// '+'.
		assertServed("7.mp3", 200, "audio/mpeg", 700);
		assertServed("my+pic.jpg", 200, "image/jpeg", 300);
		assertServed("track.mp3", 404, null, 0);
	}

	@Test
	public void localAddressIsTheWifiAddressUnlessTheSettingNamesOne() throws Exception {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		// The shadow makes the WifiManager report this address as the current connection's
		// address.
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.23"));
		shadowOf(wifi).setConnectionInfo(info);
		AndroidLocalInetAddressResolver resolver = new AndroidLocalInetAddressResolver(wifi);

		assertEquals("192.168.1.23", resolver.getLocalInetAddress().toString().split("/")[1]);
		System.setProperty("milatia.local.address", "127.0.0.1");
		assertEquals("127.0.0.1", resolver.getLocalInetAddress().toString().split("/")[1]);
	}

	private void assertServed(String name, int status, String contentType, int length) throws Exception {
		// The port is asked for on each request, and the test expects it to be the port the
		// running service listens on.
		URL url = new URL("http://127.0.0.1:" + Util.getFreePortNumber() + "/" + name);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		assertEquals(status, connection.getResponseCode());
		// Content type and body length are checked only for 200; for any other status only the
		// code matters.
		if (status == 200) {
			assertEquals(contentType, connection.getContentType());
			try (InputStream in = connection.getInputStream()) {
				assertEquals(length, in.readAllBytes().length);
			}
		}
		connection.disconnect();
	}

	private File file(String name, int size) throws Exception {
		File file = new File(folder.getRoot(), name);
		// The file is zero-filled to the given size, so only its length is compared after the
		// download.
		Files.write(file.toPath(), new byte[size]);
		return file;
	}
}
