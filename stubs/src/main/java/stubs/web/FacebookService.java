/*
 * STAND-IN (not the real service): Facebook's Graph API page search, the part the app calls, and
 * the pages themselves. Pages come from stubs/data/facebook/pages.tsv (id, name).
 * GET /search?type=page&q=...&access_token=... lists the pages whose name contains q (ignoring
 * case) as {"data":[{"id","name","link"}]}; the token must be one that the sign-in stand-in
 * (stubs.signin.SignIn) handed out, else 400 as Graph's OAuthException. GET /pages/<id> is the
 * page a link points to: a small HTML page with the page's name.
 */
package stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import stubs.signin.SignIn;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FacebookService implements HttpHandler {
    private final List<String> pages;

    public FacebookService(File dataDir) throws IOException {
        pages = Files.readAllLines(new File(dataDir, "facebook/pages.tsv").toPath(), StandardCharsets.UTF_8);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String prefix = ex.getHttpContext().getPath();
        String path = ex.getRequestURI().getPath().substring(prefix.length());
        Map<String, String> params = TwitterService.params(ex.getRequestURI().getRawQuery());
        if (path.startsWith("/pages/")) {
            for (String line : pages) {
                String[] page = line.split("\t");
                if (path.equals("/pages/" + page[0])) {
                    TwitterService.send(ex, 200, "text/html;charset=utf-8",
                            ("<html><body><h1>" + page[1] + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
        } else if (path.equals("/search") && "page".equals(params.get("type"))) {
            if (SignIn.userOf("facebook", params.get("access_token")) == null) {
                TwitterService.json(ex, 400, "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\",\"code\":190}}");
                return;
            }
            String q = params.getOrDefault("q", "").toLowerCase(Locale.ROOT);
            StringBuilder data = new StringBuilder();
            for (String line : pages) {
                String[] page = line.split("\t");
                if (!q.isEmpty() && page[1].toLowerCase(Locale.ROOT).contains(q)) {
                    data.append(data.length() == 0 ? "" : ",").append("{\"id\":\"").append(page[0]).append("\",\"name\":\"")
                            .append(TwitterService.esc(page[1])).append("\",\"link\":\"http://127.0.0.1:")
                            .append(ex.getLocalAddress().getPort()).append(prefix).append("/pages/").append(page[0]).append("\"}");
                }
            }
            TwitterService.json(ex, 200, "{\"data\":[" + data + "]}");
            return;
        }
        TwitterService.json(ex, 404, "{\"error\":{\"message\":\"Unknown path components: " + TwitterService.esc(path) + "\"}}");
    }
}
