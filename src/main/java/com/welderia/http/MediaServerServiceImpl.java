/*
 * Each start intent adds names to one shared name-to-path map, and names are never removed. The
 * first start that succeeds creates the HTTP server on the Wi-Fi address and the shared port.
 * serve then handles every path on a cached thread pool. Later starts only add files. onDestroy
 * stops the server and its pool.
 */
package com.welderia.http;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves local media files over HTTP to the renderer, on the local address and the port that
 * Util.getFreePortNumber() handed out. "serveListMusics" (HashMap name -> path) serves each file
 * under its given name ("<mediaId>.mp3"); "serveList" (String[] paths) serves each file under its
 * URL-encoded file name.
 */
public class MediaServerServiceImpl extends Service {

	/**
	 * Start commands write this map on the main thread while pool threads read it in serve, hence
	 * the concurrent map.
	 */
	private final Map<String, String> servedFiles = new ConcurrentHashMap<String, String>();

	private HttpServer server;

	private ExecutorService executor;

	@Override
	@SuppressWarnings("unchecked")
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// These keys are used exactly as given; serveList keys are bare file names, and for a
			// repeated name the later path wins.
			HashMap<String, String> musics = (HashMap<String, String>) intent.getSerializableExtra("serveListMusics");
			if (musics != null)
				servedFiles.putAll(musics);
			String[] paths = intent.getStringArrayExtra("serveList");
			if (paths != null)
				for (String path : paths)
					servedFiles.put(new File(path).getName(), path);
		}
		// After a failed creation server stays null, so the next start command tries again.
		if (server == null) {
			try {
				WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				server = HttpServer.create(new InetSocketAddress(
						new AndroidLocalInetAddressResolver(wifi).getLocalInetAddress(), Util.getFreePortNumber()), 0);
				server.createContext("/", this::serve);
				server.setExecutor(executor = Executors.newCachedThreadPool());
				server.start();
			} catch (IOException e) {
				e.printStackTrace();
				server = null;
			}
		}
		// Not sticky: once the service is killed, the map stays empty until a new start command
		// refills it.
		return START_NOT_STICKY;
	}

	private void serve(HttpExchange exchange) throws IOException {
		// The raw path loses its leading '/' and is then decoded, so /My%20Song.mp3 looks up "My
		// Song.mp3".
		String name = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring(1), "UTF-8");
		String path = servedFiles.get(name);
		File file = path == null ? null : new File(path);
		if (file == null || !file.isFile()) {
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
			exchange.close();
			return;
		}
		String type = URLConnection.guessContentTypeFromName(file.getName());
		// Extensions the platform table does not know are sent as application/octet-stream.
		exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		// Passing -1 sends no body for HEAD; for GET the exact file length is announced, so the
		// copy must write exactly that many bytes.
		exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, head ? -1 : file.length());
		if (!head) {
			try (OutputStream out = exchange.getResponseBody()) {
				Files.copy(file.toPath(), out);
			}
		}
		exchange.close();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		if (server != null) {
			server.stop(0);
			// The pool is created only together with the server, so it is shut down inside this
			// check.
			executor.shutdown();
		}
		super.onDestroy();
	}
}
