/*
 * STAND-IN for the EPG web service (programme guide listings, channel lookup and channel logos),
 * a part of the web-services stand-in WebServicesStub. Answers are computed from
 * stubs/data/epg/channels.txt (the channels it knows) and schedules.txt (a repeating daily
 * schedule per channel, shifted by the channel's offset):
 *   GET /epg/channels?name=A&name=B          -> [{"name","gnid","logo"}] for the names it knows
 *                                               (case, spaces and punctuation ignored)
 *   GET /epg/airings?ids=G1,G2&start=MS&end=MS -> {"channels":[{"gnid","logo","airings":[{"start",
 *                                               "end","title","categories":[..]}]}]}: the airings of
 *                                               the known ids overlapping [start, end) (epoch ms)
 *   GET /epg/logo/G1.png                     -> a small solid PNG, its colour derived from the id
 */
package stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The constructor reads both data files once into channelsById, keyed by gnid and kept in file
 * order, and every request is answered from that map. Airings are not stored; they are worked out
 * per local day in the system default time zone. Each entry's start is shifted by the channel
 * offset in minutes, and it ends where the next entry starts, so the last entry ends at the first
 * entry of the following day. A query number that does not parse gives a 400 response.
 */
public class EpgService implements HttpHandler {
    /** One schedule entry: minutes after midnight, title, category (may be empty). */
    private static class Entry {
        final int minute;
        final String title;
        final String category;

        Entry(int minute, String title, String category) {
            this.minute = minute;
            this.title = title;
            this.category = category;
        }
    }

    private static class Channel {
        final String gnid;
        final String name;
        final List<Entry> schedule;
        final int offset;

        Channel(String gnid, String name, List<Entry> schedule, int offset) {
            this.gnid = gnid;
            this.name = name;
            this.schedule = schedule;
            this.offset = offset;
        }
    }

    private final Map<String, Channel> channelsById = new LinkedHashMap<>();

    public EpgService(File dataDir) throws IOException {
        Map<String, List<Entry>> schedules = new HashMap<>();
        List<Entry> current = null;
        for (String line : lines(new File(dataDir, "epg/schedules.txt"))) {
            if (line.startsWith("[")) {
                current = new ArrayList<>();
                schedules.put(line.substring(1, line.length() - 1), current);
            } else {
                String[] f = line.split("\\|", -1);
                current.add(new Entry(Integer.parseInt(f[0].substring(0, 2)) * 60 + Integer.parseInt(f[0].substring(3)),
                        f[1], f[2]));
            }
        }
        for (String line : lines(new File(dataDir, "epg/channels.txt"))) {
            String[] f = line.split("\\|");
            channelsById.put(f[0], new Channel(f[0], f[1], schedules.get(f[2]), Integer.parseInt(f[3])));
        }
    }

    private static List<String> lines(File file) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                lines.add(line);
            }
        }
        return lines;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, List<String>> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String base = "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/epg/logo/";
            if (path.equals("/epg/channels")) {
                send(exchange, 200, "application/json", lookup(query.get("name"), base).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/epg/airings") && query.containsKey("ids") && query.containsKey("start")
                    && query.containsKey("end")) {
                String json = airings(query.get("ids").get(0).split(","), Long.parseLong(query.get("start").get(0)),
                        Long.parseLong(query.get("end").get(0)), base);
                send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/epg/logo/") && path.endsWith(".png")
                    && channelsById.containsKey(path.substring(10, path.length() - 4))) {
                send(exchange, 200, "image/png", logo(path.substring(10, path.length() - 4)));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (NumberFormatException e) {
            send(exchange, 400, "text/plain", "bad request".getBytes(StandardCharsets.UTF_8));
        }
    }

    private String lookup(List<String> names, String logoBase) {
        StringBuilder json = new StringBuilder("[");
        for (String name : names == null ? new ArrayList<String>() : names) {
            for (Channel channel : channelsById.values()) {
                if (normalize(channel.name).equals(normalize(name))) {
                    json.append(json.length() > 1 ? "," : "").append("{\"name\":").append(quote(name))
                            .append(",\"gnid\":").append(quote(channel.gnid))
                            .append(",\"logo\":").append(quote(logoBase + channel.gnid + ".png")).append('}');
                    break;
                }
            }
        }
        return json.append(']').toString();
    }

    private String airings(String[] ids, long start, long end, String logoBase) {
        ZoneId zone = ZoneId.systemDefault();
        StringBuilder json = new StringBuilder("{\"channels\":[");
        boolean firstChannel = true;
        for (String id : ids) {
            Channel channel = channelsById.get(id);
            if (channel == null) {
                continue;
            }
            json.append(firstChannel ? "" : ",").append("{\"gnid\":").append(quote(id))
                    .append(",\"logo\":").append(quote(logoBase + id + ".png")).append(",\"airings\":[");
            firstChannel = false;
            boolean firstAiring = true;
            List<Entry> schedule = channel.schedule;
            // From the day before the window, since an offset schedule runs past midnight.
            LocalDate last = Instant.ofEpochMilli(end).atZone(zone).toLocalDate();
            for (LocalDate day = Instant.ofEpochMilli(start).atZone(zone).toLocalDate().minusDays(1);
                    !day.isAfter(last); day = day.plusDays(1)) {
                for (int i = 0; i < schedule.size(); i++) {
                    long airingStart = at(day, schedule.get(i).minute + channel.offset, zone);
                    long airingEnd = i + 1 < schedule.size() ? at(day, schedule.get(i + 1).minute + channel.offset, zone)
                            : at(day.plusDays(1), schedule.get(0).minute + channel.offset, zone);
                    if (airingStart < end && airingEnd > start) {
                        Entry entry = schedule.get(i);
                        json.append(firstAiring ? "" : ",").append("{\"start\":").append(airingStart)
                                .append(",\"end\":").append(airingEnd).append(",\"title\":").append(quote(entry.title))
                                .append(",\"categories\":[").append(entry.category.isEmpty() ? "" : quote(entry.category))
                                .append("]}");
                        firstAiring = false;
                    }
                }
            }
            json.append("]}");
        }
        return json.append("]}").toString();
    }

    private static long at(LocalDate day, int minutes, ZoneId zone) {
        return day.atStartOfDay(zone).plusMinutes(minutes).toInstant().toEpochMilli();
    }

    private static byte[] logo(String gnid) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((gnid.hashCode() & 0xff) / 256f, 0.6f, 0.8f);
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String normalize(String name) {
        return name.toLowerCase().replaceAll("[^a-z0-9]", "");
    }

    private static Map<String, List<String>> parseQuery(String rawQuery) {
        Map<String, List<String>> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.computeIfAbsent(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            k -> new ArrayList<>()).add(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
