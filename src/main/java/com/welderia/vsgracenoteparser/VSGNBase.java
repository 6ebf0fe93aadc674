package com.welderia.vsgracenoteparser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Base of the EPG parsers: where the EPG service is and how one of its answers is fetched.
 */
public class VSGNBase {

    /** Result of a query to the EPG service. */
    public enum StatusCode {
        OK,
        /** No EPG channel id was given, so nothing was asked. */
        GNID_NOT_PRESENT,
        /** The service could not be reached or answered with an error. */
        CONNECTION_ERROR,
        /** The service's answer could not be read. */
        PARSE_ERROR
    }

    /**
     * Applies to the connect and to each read separately, so a slowly trickling answer can take
     * longer than 15 s in total.
     */
    private static final int TIMEOUT_MS = 15000;

    /** The EPG service's base URL, without a trailing slash. */
    public static String getServiceURL() {
        // Read on every call, so setting the property changes the next fetch. The tests point it
        // at a local server.
        return System.getProperty("milatia.epg.url", "https://epg.welderia.com/epg");
    }

    /** Blocking GET of getServiceURL() + path; the body as UTF-8 text. */
    public static String fetch(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(getServiceURL() + path).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            // Any status but 200, including other 2xx codes, is reported as an IOException.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("EPG service answered " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            // Decoded once at the end, so a multi-byte character split across two reads stays
            // whole.
            return out.toString("UTF-8");
        } finally {
            // Runs on success and on every exception.
            connection.disconnect();
        }
    }
}
