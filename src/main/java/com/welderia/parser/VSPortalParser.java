package com.welderia.parser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the portal service's XML answers. Every call blocks on the network, so run it off the UI
 * thread. An application list looks like
 * {@code <portal search="true"><application id="1" name="..." url="..." icon="..."/>...</portal>},
 * a search answer like {@code <videos><video title="..." thumbnail="..." url="..."/>...</videos>}.
 */
public class VSPortalParser {

	/**
	 * Applies to connecting and to reading: up to 15 seconds each.
	 */
	private static final int TIMEOUT = 15000;

	/** The portal server: the MAC-based list is at [portal]/apps?mac=..., search at [portal]/search?q=... */
	private static String getPortalServerUrl() {
		// A system property can replace the default portal address.
		return System.getProperty("milatia.portal.url", "http://portal.welderia.com/portal");
	}

	/**
	 * The applications listed at the given URL (the portal URL the TV reports); an empty list when
	 * the URL cannot be read.
	 */
	public ArrayList<VSApplication> getApplicationsFromUrl(String url) {
		ArrayList<VSApplication> applications = new ArrayList<VSApplication>();
		Element root = load(url);
		if (root != null) {
			// Finds application elements at any depth, in document order.
			NodeList nodes = root.getElementsByTagName("application");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element app = (Element) nodes.item(i);
				// A missing attribute reads as an empty string; a missing or non-numeric id throws
				// NumberFormatException out of this method.
				applications.add(new VSApplication(Integer.parseInt(app.getAttribute("id")), app.getAttribute("name"),
						app.getAttribute("url"), app.getAttribute("icon")));
			}
		}
		return applications;
	}

	/** The applications the portal server lists for the TV with this MAC address. */
	public ArrayList<VSApplication> getApplications(String macAddress) {
		return getApplicationsFromUrl(getMacListUrl(macAddress));
	}

	/** The portal settings the portal server gives the TV with this MAC address; search is off when unreadable. */
	public VSPortalConfig getPortalConfig(String macAddress) {
		// A second request for the same list that getApplications fetches.
		Element root = load(getMacListUrl(macAddress));
		// Only "true", in any letter case, turns search on; a missing attribute turns it off.
		return new VSPortalConfig(root != null && Boolean.parseBoolean(root.getAttribute("search")));
	}

	/** The portal's videos found for the query; an empty list when nothing matches or the search fails. */
	public ArrayList<VSPortalVideoObject> searchVideos(String query) {
		ArrayList<VSPortalVideoObject> videos = new ArrayList<VSPortalVideoObject>();
		Element root = load(getPortalServerUrl() + "/search?q=" + encode(query));
		if (root != null) {
			NodeList nodes = root.getElementsByTagName("video");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element video = (Element) nodes.item(i);
				videos.add(new VSPortalVideoObject(video.getAttribute("title"), video.getAttribute("thumbnail"),
						video.getAttribute("url")));
			}
		}
		return videos;
	}

	private String getMacListUrl(String macAddress) {
		return getPortalServerUrl() + "/apps?mac=" + encode(macAddress);
	}

	private static String encode(String text) {
		try {
			// A null text becomes an empty parameter, as in "apps?mac=".
			return text == null ? "" : URLEncoder.encode(text, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this does not happen.
			throw new IllegalStateException(e);
		}
	}

	/** The root element of the XML document at the URL, or null when it cannot be fetched or parsed. */
	private static Element load(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// Any status other than 200 counts as unreadable.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			try {
				Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
				return document.getDocumentElement();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (connection != null) {
				// Runs on every path, including the early return above.
				connection.disconnect();
			}
		}
	}
}
