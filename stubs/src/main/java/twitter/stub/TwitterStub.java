/*
 * Stand-in for Twitter's servers (api.twitter.com/1, search.twitter.com, twitter.com) and for their
 * short-link service, which can't be reached from here. It is no part of the servlets: the parts use it
 * as their HTTP proxy (twitter4j.http.proxyHost/proxyPort, http.proxyHost/proxyPort) and it answers,
 * from a plain text data file, the requests that they send.
 */
package twitter.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for Twitter's servers, started on a port of this machine. The data file has one record a line,
 * fields separated by '|' ('#' starts a comment):
 * <pre>
 * user|id|screen_name|password|created (yyyy-MM-dd)|name|description|location|url
 * follow|screen_name|screen_name that they follow
 * link|code|long URL            (served as the short link http://localhost:PORT/code)
 * status|id|screen_name|age (5m, 3h or 2d before the start)|text   ({stub} in the text: http://localhost:PORT)
 * </pre>
 */
public class TwitterStub implements HttpHandler {

    private static final Logger LOG = Logger.getLogger(TwitterStub.class.getName());

    private static class User {
        int id;
        String screenName, password, name, description, location, url;
        Date createdAt;
        final Set<User> follows = new LinkedHashSet<User>();
    }

    private static class Status {
        long id;
        User user;
        Date createdAt;
        String text;
    }

    private final HttpServer server;
    private final Map<String, User> users = new HashMap<String, User>();
    private final List<Status> statuses = new ArrayList<Status>();
    private final Map<String, String> links = new HashMap<String, String>();

    private TwitterStub(int port, Reader data) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this);
        load(new BufferedReader(data), "http://localhost:" + getPort());
        server.start();
    }

    /** Starts the stand-in on the port (0: a free one) with the data read from the reader. */
    public static TwitterStub start(int port, Reader data) throws IOException {
        return new TwitterStub(port, data);
    }

    /** java twitter.stub.TwitterStub [port [data file]]: port 8089 and the sample data by default. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Reader data = args.length > 1 ? Files.newBufferedReader(Paths.get(args[1]), StandardCharsets.UTF_8)
                : new InputStreamReader(TwitterStub.class.getResourceAsStream("sample.txt"), StandardCharsets.UTF_8);
        TwitterStub stub = start(port, data);
        LOG.info("Stand-in for Twitter's servers on http://localhost:" + stub.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void load(BufferedReader in, String address) throws IOException {
        long start = System.currentTimeMillis();
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", line.startsWith("status|") ? 5 : -1);
            if (f[0].equals("user")) {
                User user = new User();
                user.id = Integer.parseInt(f[1]);
                user.screenName = f[2];
                user.password = f[3];
                user.createdAt = parseDate("yyyy-MM-dd", f[4]);
                user.name = f[5];
                user.description = f[6];
                user.location = f[7];
                user.url = f[8];
                users.put(f[1], user);
                users.put(f[2].toLowerCase(), user);
            } else if (f[0].equals("follow")) {
                users.get(f[1].toLowerCase()).follows.add(users.get(f[2].toLowerCase()));
            } else if (f[0].equals("link")) {
                links.put("/" + f[1], f[2]);
            } else if (f[0].equals("status")) {
                Status status = new Status();
                status.id = Long.parseLong(f[1]);
                status.user = users.get(f[2].toLowerCase());
                String age = f[3];
                long unit = age.endsWith("d") ? 86400000L : age.endsWith("h") ? 3600000L : 60000L;
                status.createdAt = new Date(start - unit * Long.parseLong(age.substring(0, age.length() - 1)));
                status.text = f[4].replace("{stub}", address);
                statuses.add(status);
            }
        }
        in.close();
        statuses.sort((a, b) -> b.createdAt.compareTo(a.createdAt));
    }

    private static Date parseDate(String pattern, String text) {
        try {
            return format(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Date " + text, e);
        }
    }

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost();
        String path = uri.getPath();
        Map<String, String> params = params(uri.getRawQuery());
        User me = authenticated(exchange.getRequestHeaders().getFirst("Authorization"));
        LOG.fine(exchange.getRequestMethod() + " " + uri);
        if (host == null && links.containsKey(path)) {
            exchange.getResponseHeaders().set("Location", links.get(path));
            exchange.sendResponseHeaders(301, -1);
            exchange.close();
        } else if ("api.twitter.com".equals(host) && path.equals("/1/users/show.json")) {
            User user = users.get(params.containsKey("user_id") ? params.get("user_id")
                    : String.valueOf(params.get("screen_name")).toLowerCase());
            if (user == null) {
                error(exchange, 404, "Not found");
            } else {
                send(exchange, 200, json(user).toString());
            }
        } else if ("api.twitter.com".equals(host) && path.equals("/1/account/verify_credentials.json")) {
            if (me == null) {
                error(exchange, 401, "Could not authenticate you.");
            } else {
                send(exchange, 200, json(me).toString());
            }
        } else if ("api.twitter.com".equals(host) && path.equals("/1/statuses/home_timeline.json")) {
            if (me == null) {
                error(exchange, 401, "Could not authenticate you.");
            } else {
                // Only count and page are applied to the home timeline; since_id and max_id are
                // ignored here, while Twitter's home_timeline filtered on them.
                List<Status> home = new ArrayList<Status>();
                for (Status status : statuses) {
                    if (status.user == me || me.follows.contains(status.user)) {
                        home.add(status);
                    }
                }
                send(exchange, 200, page(home, params).toString());
            }
        } else if ("twitter.com".equals(host) && path.matches("/statuses/user_timeline/[^/]+\\.json")) {
            User user = users.get(path.substring(24, path.length() - 5).toLowerCase());
            if (me == null) {
                error(exchange, 401, "Could not authenticate you.");
            } else if (user == null) {
                error(exchange, 404, "Not found");
            } else {
                List<Status> timeline = new ArrayList<Status>();
                long sinceId = params.containsKey("since_id") ? Long.parseLong(params.get("since_id")) : 0;
                for (Status status : statuses) {
                    if (status.user == user && status.id > sinceId) {
                        timeline.add(status);
                    }
                }
                send(exchange, 200, page(timeline, params).toString());
            }
        } else if ("search.twitter.com".equals(host) && path.equals("/search.json")) {
            search(exchange, params);
        } else {
            error(exchange, 404, "Not found");
        }
    }

    private void search(HttpExchange exchange, Map<String, String> params) throws IOException {
        String q = params.get("q");
        if (q == null || q.trim().isEmpty()) {
            error(exchange, 403, "You must enter a query.");
            return;
        }
        // Only q and rpp are read: page and since_id are ignored and the answer is always page 1,
        // whereas Twitter's search API honoured them.
        int rpp = params.containsKey("rpp") ? Integer.parseInt(params.get("rpp")) : 15;
        JSONArray results = new JSONArray();
        for (Status status : statuses) {
            // The query is matched as one case-insensitive substring of the text, with no word
            // matching and no operators such as OR or from:, which Twitter's search supported.
            if (results.length() < rpp && status.text.toLowerCase().contains(q.toLowerCase())) {
                results.put(new JSONObject()
                        .put("id", status.id)
                        .put("text", escape(status.text))
                        .put("from_user", status.user.screenName)
                        .put("from_user_id", status.user.id)
                        .put("profile_image_url", profileImage(status.user))
                        .put("created_at", format("EEE, dd MMM yyyy HH:mm:ss Z").format(status.createdAt)));
            }
        }
        send(exchange, 200, new JSONObject().put("results", results).put("query", q)
                .put("results_per_page", rpp).put("page", 1).toString());
    }

    /** The statuses of the page asked by the "count" and "page" params, newest first. */
    private JSONArray page(List<Status> list, Map<String, String> params) {
        // count has no upper bound here, where Twitter capped it at 200.
        int count = params.containsKey("count") ? Integer.parseInt(params.get("count")) : 20;
        int page = params.containsKey("page") ? Integer.parseInt(params.get("page")) : 1;
        JSONArray array = new JSONArray();
        for (int i = (page - 1) * count; i < list.size() && i < page * count; i++) {
            Status status = list.get(i);
            array.put(new JSONObject()
                    .put("id", status.id)
                    .put("text", escape(status.text))
                    .put("created_at", format("EEE MMM dd HH:mm:ss Z yyyy").format(status.createdAt))
                    .put("user", json(status.user)));
        }
        return array;
    }

    private JSONObject json(User user) {
        int followers = 0;
        int tweets = 0;
        for (User other : new LinkedHashSet<User>(users.values())) {
            followers += other.follows.contains(user) ? 1 : 0;
        }
        for (Status status : statuses) {
            tweets += status.user == user ? 1 : 0;
        }
        return new JSONObject()
                .put("id", user.id)
                .put("screen_name", user.screenName)
                .put("name", user.name)
                .put("description", user.description)
                .put("location", user.location)
                .put("url", user.url)
                .put("profile_image_url", profileImage(user))
                .put("created_at", format("EEE MMM dd HH:mm:ss Z yyyy").format(user.createdAt))
                .put("followers_count", followers)
                .put("friends_count", user.follows.size())
                .put("statuses_count", tweets);
    }

    private static String profileImage(User user) {
        // The image URL is built from the id and screen name and is never served, while Twitter
        // gave the address of the picture the user had uploaded.
        return "http://a1.twimg.com/profile_images/" + user.id + "/" + user.screenName + "_normal.png";
    }

    /** Twitter sends the text of a status with &amp;, &lt; and &gt; escaped. */
    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The user whose screen name and password come in the Basic Authorization header, or null. */
    private User authenticated(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                StandardCharsets.UTF_8).split(":", 2);
        User user = users.get(credentials[0].toLowerCase());
        return user != null && credentials.length == 2 && user.password.equals(credentials[1]) ? user : null;
    }

    private static Map<String, String> params(String query) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return params;
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        send(exchange, code, new JSONObject().put("request", exchange.getRequestURI().getPath())
                .put("error", message).toString());
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
