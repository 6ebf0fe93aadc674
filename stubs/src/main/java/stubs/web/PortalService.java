/*
 * STAND-IN for the TV maker's portal server: lists the portal applications (at [base]/portal, the
 * portal URL the stand-in TV reports: the apps of every TV; at [base]/portal/apps?mac=...: those of
 * the TV with that MAC address too), says whether portal search is on, searches the portal's
 * videos and draws app icons and video thumbnails. Everything is computed from stubs/data/portal/: apps.txt (id|name|url|MACs,
 * "*" = every TV), videos.txt (title|url) and portal.properties (search.enabled).
 */
package stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

public class PortalService implements HttpHandler {
    private final File dir;

    public PortalService(File dataDir) {
        this.dir = new File(dataDir, "portal");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/portal";
        if (path.endsWith("/apps") || path.matches("/portal/?")) {
            String mac = query.getOrDefault("mac", "");
            Properties config = new Properties();
            try (InputStream in = new FileInputStream(new File(dir, "portal.properties"))) {
                config.load(in);
            }
            StringBuilder xml = new StringBuilder("<portal search=\"" + config.getProperty("search.enabled", "false") + "\">");
            for (String[] app : rows("apps.txt")) {
                if (app[3].equals("*") || List.of(app[3].split(",")).contains(mac.toUpperCase(Locale.ROOT))) {
                    xml.append("<application id=\"").append(app[0]).append("\" name=\"").append(esc(app[1]))
                            .append("\" url=\"").append(esc(app[2])).append("\" icon=\"").append(base)
                            .append("/image/").append(app[0]).append(".png\"/>");
                }
            }
            send(exchange, 200, "text/xml", xml.append("</portal>").toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith("/search")) {
            StringBuilder xml = new StringBuilder("<videos>");
            List<String[]> videos = rows("videos.txt");
            for (int i = 0; i < videos.size(); i++) {
                String[] video = videos.get(i);
                if (YouTubeService.matches(video[0], query.getOrDefault("q", ""))) {
                    xml.append("<video title=\"").append(esc(video[0])).append("\" thumbnail=\"").append(base)
                            .append("/image/v").append(i).append(".png\" url=\"").append(esc(video[1])).append("\"/>");
                }
            }
            send(exchange, 200, "text/xml", xml.append("</videos>").toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.contains("/image/")) {
            send(exchange, 200, "image/png", solidPng(path.hashCode()));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** The data file's rows split at '|', comment lines (#) left out. */
    private List<String[]> rows(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                rows.add(line.split("\\|"));
            }
        }
        return rows;
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> map = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    /** A small one-colour PNG, the colour taken from the seed, standing in for an icon or thumbnail. */
    static byte[] solidPng(int seed) throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, 0x404040 | (seed & 0xBFBFBF));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
