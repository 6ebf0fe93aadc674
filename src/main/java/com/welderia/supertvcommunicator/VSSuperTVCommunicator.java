/*
 * A process-wide singleton that broadcasts a discovery datagram and parses each UDP answer into a
 * SmartTV. It also keeps the TV in use and fetches that TV's channel list over its command link.
 * Detection runs on its own thread, and every start or stop increments detectionRun. Results
 * carrying an older run number are dropped, so a superseded thread can neither add TVs nor report
 * a stop. Listener callbacks are posted to the main looper. checkReachability returns false until
 * init has stored a context.
 */
package com.welderia.supertvcommunicator;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's one link to the TVs: finds them on the network, keeps the TV in use and its command
 * link, and reads the TV's channel list (stubs/PROTOCOL.md).
 */
public class VSSuperTVCommunicator {
	private static final String TAG = "VSSuperTVCommunicator";
	private static final String DISCOVERY_MESSAGE = "TV_DISCOVERY";
	private static final int DEFAULT_DISCOVERY_PORT = 56789;
	private static final int DETECTION_TIME_MS = 3000;
	/**
	 * Matches one channel element with its digit number and its single-quoted name. The name ends
	 * at the next quote, so quotes inside a name must arrive as &apos;, which getChannelList
	 * decodes.
	 */
	private static final Pattern CHANNEL = Pattern.compile("<channel no='(\\d+)' name='([^']*)'/>");

	static GenericCommandBuilder commandBuilder = new GenericCommandBuilder();
	static GenericCommandSender commandSender = new GenericCommandSender();

	private static VSSuperTVCommunicator instance;

	private Context context;
	private TV tv;
	private TVDetectionListener detectionListener;
	private final ArrayList<TV> foundTVs = new ArrayList<TV>();
	/** Counts the detections, so the results of a stopped one are dropped. */
	private volatile int detectionRun = 0;
	/**
	 * The socket of the running detection, or null when none runs. stopDetectTvs uses it to tell
	 * whether there is anything to stop.
	 */
	private DatagramSocket detectionSocket;

	public static synchronized VSSuperTVCommunicator getInstance() {
		if (instance == null) {
			instance = new VSSuperTVCommunicator();
		}
		return instance;
	}

	public void init(Context context) {
		// Keeps the application context, so holding it does not keep an activity alive.
		this.context = context.getApplicationContext();
	}

	public static TV getSavedTV(Context context) {
		return SmartTV.load(context);
	}

	public TV getTV() {
		return tv;
	}

	/**
	 * Uses the given TV from now on: the link of the previous one is closed and a real TV's link is
	 * opened in the background (the TV is online once it is open).
	 */
	public void setTV(TV newTV) {
		// Only a different previous TV with a link handler is disconnected, so setting the same TV
		// again keeps its open link.
		if (tv != null && tv != newTV && tv.getConnectionHandler() != null) {
			tv.getConnectionHandler().disconnect();
		}
		tv = newTV;
		if (newTV != null && newTV.getConnectionHandler() != null) {
			// The connect is queued on the sender's single thread, so commands sent after this
			// call wait behind it.
			commandSender.connect(newTV);
		}
	}

	public boolean checkReachability() {
		if (context == null) {
			return false;
		}
		// True when any network is active and connected; this says nothing about whether the TV
		// can be reached.
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	public void setTVDetectionListener(TVDetectionListener listener) {
		detectionListener = listener;
	}

	public synchronized ArrayList<TV> getFoundTVList() {
		// Returns a copy, so callers can keep or change it while a detection adds to the list.
		return new ArrayList<TV>(foundTVs);
	}

	/**
	 * Asks every TV for its info string and reports each one that answers within the detection
	 * time, then reports the end of the detection.
	 */
	public synchronized void startDetectTVs() {
		// Closing the old socket makes its blocked receive throw. The increment makes that
		// thread's late results and stop report be ignored.
		stopSocket();
		final int run = ++detectionRun;
		foundTVs.clear();
		final DatagramSocket socket;
		try {
			socket = new DatagramSocket();
			socket.setBroadcast(true);
		} catch (IOException e) {
			Log.e(TAG, "detection socket: " + e.getMessage());
			// When the socket can't be made, neither a start nor a stop callback is reported.
			return;
		}
		detectionSocket = socket;
		onUiThread(new Runnable() {
			@Override
			public void run() {
				if (detectionListener != null) {
					detectionListener.onTvDetectionStarted();
				}
			}
		});
		new Thread(new Runnable() {
			@Override
			public void run() {
				detect(socket, run);
			}
		}, "tv-detection").start();
	}

	/**
	 * Ends a running detection; the flag is handed to onTvDetectionStopped.
	 */
	public synchronized void stopDetectTvs(final boolean noTVFound) {
		// Returns when no detection is running or it has already ended, so a stop is never
		// reported twice.
		if (detectionSocket == null) {
			return;
		}
		// Incrementing the run first makes the detection thread skip its own stop report. The
		// listener then gets a single onTvDetectionStopped, the one with this flag.
		detectionRun++;
		stopSocket();
		reportStopped(noTVFound);
	}

	private void detect(DatagramSocket socket, int run) {
		try {
			// The target is host:port from the system property milatia.tv.discovery, with the
			// broadcast default otherwise. A target with no port uses the default port, and a
			// non-numeric port ends the detection through NumberFormatException.
			String[] target = System.getProperty("milatia.tv.discovery", "255.255.255.255:" + DEFAULT_DISCOVERY_PORT).split(":");
			int port = target.length > 1 ? Integer.parseInt(target[1]) : DEFAULT_DISCOVERY_PORT;
			byte[] message = DISCOVERY_MESSAGE.getBytes("UTF-8");
			socket.send(new DatagramPacket(message, message.length, InetAddress.getByName(target[0]), port));
			// Each receive waits only for the time left. For example, an answer at 1000 ms leaves
			// a 2000 ms timeout for the next receive. The loop stops before the time left reaches
			// 0, which setSoTimeout would treat as no timeout.
			long end = System.currentTimeMillis() + DETECTION_TIME_MS;
			// Answers longer than the buffer are cut to 4096 bytes.
			byte[] buffer = new byte[4096];
			for (long left = DETECTION_TIME_MS; left > 0; left = end - System.currentTimeMillis()) {
				DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
				socket.setSoTimeout((int) left);
				try {
					socket.receive(answer);
				} catch (SocketTimeoutException e) {
					break;
				}
				try {
					// An answer that is not a valid TV info string is logged and skipped, and
					// listening goes on.
					found(createTVFromResponse(new String(answer.getData(), 0, answer.getLength(), "UTF-8"),
							answer.getAddress().getHostAddress()), run);
				} catch (IOException e) {
					Log.d(TAG, "not a TV answer: " + e.getMessage());
				}
			}
		} catch (IOException | NumberFormatException e) {
			Log.d(TAG, "detection ended: " + e.getMessage());
		}
		synchronized (this) {
			// Only the current run closes its socket and reports. A stopped or restarted detection
			// has its own report.
			if (run == detectionRun) {
				stopSocket();
				reportStopped(foundTVs.isEmpty());
			}
		}
	}

	private synchronized void found(final TV foundTV, final int run) {
		// Drops answers from an older detection.
		if (run != detectionRun) {
			return;
		}
		for (TV known : foundTVs) {
			// The same info string from the same address counts once, so a TV that answers twice
			// is reported once.
			if (known.getRawStringResponse().equals(foundTV.getRawStringResponse())
					&& known.getIpAddress().equals(foundTV.getIpAddress())) {
				return;
			}
		}
		foundTVs.add(foundTV);
		onUiThread(new Runnable() {
			@Override
			public void run() {
				// Checked again on the UI thread, because a new detection may have started between
				// posting and running.
				if (detectionListener != null && run == detectionRun) {
					detectionListener.onTVFound(foundTV);
				}
			}
		});
	}

	private void reportStopped(final boolean noTVFound) {
		onUiThread(new Runnable() {
			@Override
			public void run() {
				if (detectionListener != null) {
					detectionListener.onTvDetectionStopped(noTVFound);
				}
			}
		});
	}

	private void stopSocket() {
		if (detectionSocket != null) {
			detectionSocket.close();
			detectionSocket = null;
		}
	}

	private static void onUiThread(Runnable runnable) {
		// The runnable always runs later on the UI thread, never inline, even when called from
		// that thread.
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/**
	 * Builds a TV from its info string (stubs/PROTOCOL.md).
	 * @throws IOException when the string is no TV info, or lacks the command port (an old TV)
	 */
	public TV createTVFromResponse(String rawTvInfo, String ipAddress) throws IOException {
		SmartTV newTV = new SmartTV();
		String platform = null;
		// Fields are ';'-separated key=value pairs split at the first '=', so
		// "name=Den;version=2.1;port=4000" sets the name, version and port. Fields without '=' and
		// unknown keys are skipped, and a repeated key keeps its last value.
		for (String field : rawTvInfo.trim().split(";")) {
			int split = field.indexOf('=');
			if (split < 0) {
				continue;
			}
			String key = field.substring(0, split).trim();
			String value = field.substring(split + 1).trim();
			if (key.equals("name")) {
				newTV.setName(value);
			} else if (key.equals("mac")) {
				newTV.setMacAddress(value);
			} else if (key.equals("version")) {
				newTV.version = value;
			} else if (key.equals("platform")) {
				platform = value;
			} else if (key.equals("dial")) {
				newTV.setDialVersion(value);
			} else if (key.equals("portal")) {
				newTV.setPortalUrl(value);
			} else if (key.equals("model")) {
				newTV.setModelName(value);
			} else if (key.equals("port")) {
				try {
					// A port that isn't a number rejects the whole answer.
					newTV.connectionHandler.port = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					throw new IOException("bad command port: " + value);
				}
			} else if (key.equals("apps")) {
				for (String app : value.split(",")) {
					// Each app entry is name:flag, and only "1" means true. Entries with no ':' or
					// with more than one are skipped.
					String[] nameAndValue = app.split(":");
					if (nameAndValue.length == 2) {
						newTV.setAppValue(nameAndValue[0].trim(), nameAndValue[1].trim().equals("1"));
					}
				}
			}
		}
		// Without a name and a version the string is not taken as TV info; the version is also
		// needed for the code below.
		if (newTV.getName() == null || newTV.version == null) {
			throw new IOException("not a TV info string: " + rawTvInfo);
		}
		if (newTV.connectionHandler.port <= 0) {
			throw new IOException("no command port: " + rawTvInfo);
		}
		try {
			// The "MB100" platform has its own version code calculation. Any runtime failure in
			// either calculation becomes an IOException, like the other rejections.
			newTV.setSoftwareVersionCode("MB100".equals(platform)
					? TV.calculateSoftwareVersionCodeMB100(newTV.version)
					: TV.calculateSoftwareVersionCode(newTV.version));
		} catch (RuntimeException e) {
			throw new IOException("bad software version: " + newTV.version);
		}
		newTV.setIpAddress(ipAddress);
		newTV.setRawStringResponse(rawTvInfo);
		return newTV;
	}

	/**
	 * Asks the TV in use for its channel list; blocks, so call it off the UI thread.
	 * @return the channels, or null without a real TV or when the TV does not answer
	 */
	public ArrayList<VSChannelFromTV> getChannelList() {
		// Read once, so a concurrent setTV can't swap the TV between the check and the request.
		TV current = tv;
		if (current == null || current.getConnectionHandler() == null) {
			return null;
		}
		try {
			// Blocks behind any commands already queued on the sender's thread until the answer
			// arrives or the link times out.
			String answer = commandSender.request(current, commandBuilder.build(GenericCommandBuilder.GET_CHANNEL_LIST));
			// Any answer that doesn't start with the list tag gives null, not an empty list.
			if (!answer.startsWith("<channel_list>")) {
				return null;
			}
			ArrayList<VSChannelFromTV> channels = new ArrayList<VSChannelFromTV>();
			Matcher channel = CHANNEL.matcher(answer);
			while (channel.find()) {
				// &amp; is decoded last, so "&amp;lt;" becomes "&lt;" and not "<".
				String name = channel.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&apos;", "'").replace("&amp;", "&");
				channels.add(new VSChannelFromTV(Integer.parseInt(channel.group(1)), name));
			}
			return channels;
		} catch (IOException e) {
			Log.d(TAG, "channel list: " + e.getMessage());
			return null;
		}
	}
}
