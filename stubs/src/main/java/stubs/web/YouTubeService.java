/*
 * STAND-IN for YouTube's Data API v3 search endpoint ([base]/youtube/youtube/v3/search, the
 * YouTube client's root URL being [base]/youtube/): finds the videos of stubs/data/youtube/videos.txt
 * (videoId|title|description) sharing words with the query "q", best matches first, at most
 * "maxResults" (5 by default, as the API does), and answers in the API's JSON form. A request
 * without "key" is refused with 403, as the API does. Thumbnails are drawn at [base]/youtube/thumb/.
 */
package stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class YouTubeService implements HttpHandler {
    private final File videosFile;

    public YouTubeService(File dataDir) {
        this.videosFile = new File(dataDir, "youtube/videos.txt");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = PortalService.query(exchange.getRequestURI().getRawQuery());
        if (path.contains("/thumb/")) {
            PortalService.send(exchange, 200, "image/png", PortalService.solidPng(path.hashCode()));
            return;
        }
        if (!path.endsWith("/search")) {
            PortalService.send(exchange, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (query.get("key") == null) {
            PortalService.send(exchange, 403, "application/json",
                    "{\"error\":{\"code\":403,\"message\":\"The request is missing a valid API key.\"}}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String q = query.getOrDefault("q", "");
        List<String[]> found = new ArrayList<>();
        for (String line : Files.readAllLines(videosFile.toPath(), StandardCharsets.UTF_8)) {
            String[] video = line.split("\\|");
            if (video.length == 3 && score(video[1] + " " + video[2], q) > 0) {
                found.add(video);
            }
        }
        found.sort(Comparator.comparingInt((String[] v) -> -score(v[1] + " " + v[2], q)));
        int max = Integer.parseInt(query.getOrDefault("maxResults", "5"));
        String thumbBase = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/youtube/thumb/";
        StringBuilder json = new StringBuilder("{\"kind\":\"youtube#searchListResponse\",\"items\":[");
        for (int i = 0; i < Math.min(max, found.size()); i++) {
            String[] v = found.get(i);
            json.append(i > 0 ? "," : "").append("{\"kind\":\"youtube#searchResult\",\"id\":{\"kind\":\"youtube#video\",\"videoId\":")
                    .append(str(v[0])).append("},\"snippet\":{\"title\":").append(str(v[1])).append(",\"description\":")
                    .append(str(v[2])).append(",\"thumbnails\":{\"default\":{\"url\":").append(str(thumbBase + v[0] + ".png"))
                    .append("}}}}");
        }
        PortalService.send(exchange, 200, "application/json", json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** How many of the query's words (3 letters or more, any case) the text holds as words. */
    static int score(String text, String query) {
        List<String> words = Arrays.asList(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"));
        int score = 0;
        for (String word : query.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (word.length() >= 3 && words.contains(word)) {
                score++;
            }
        }
        return score;
    }

    static boolean matches(String text, String query) {
        return score(text, query) > 0;
    }

    private static String str(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
