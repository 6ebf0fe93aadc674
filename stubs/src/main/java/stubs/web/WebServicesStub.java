/*
 * STAND-IN (not the real services): one small HTTP server on 127.0.0.1 that answers the web
 * services the app calls (EPG listings and channel logos, portal, YouTube search, Twitter REST,
 * Facebook page search). Each service is a handler of its own under its path prefix; every answer
 * is computed from the request and the data files in stubs/data/.
 */
package stubs.web;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class WebServicesStub {
    private final HttpServer server;
    private final File dataDir;

    /** Starts the server on 127.0.0.1:port (0 = a free port), reading data from dataDir. */
    public WebServicesStub(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // one line per service: register("/prefix", new XService(dataDir));
        register("/epg", new EpgService(dataDir));
        server.start();
    }

    private void register(String prefix, HttpHandler handler) {
        server.createContext(prefix, handler);
    }

    public File getDataDir() {
        return dataDir;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:port, without a trailing slash. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Start command: WebServicesStub [port [dataDir]] (defaults: a free port, stubs/data); runs until killed. */
    public static void main(String[] args) throws IOException {
        WebServicesStub stub = new WebServicesStub(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                new File(args.length > 1 ? args[1] : "stubs/data"));
        System.out.println("WebServicesStub listening on " + stub.getBaseUrl());
    }
}
