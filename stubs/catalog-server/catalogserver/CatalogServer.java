package catalogserver;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A stand-in, written for this project, of the online catalog's server (games.example and
 * launcher.example), for tests and tries: the app reaches it when the system property
 * alrira.catalog.server names it (CatalogAPI.at). It keeps its own state in memory:
 * <ul>
 * <li>POST /catalog/api.php, a multipart form as CatalogAPI sends it, with func = signup
 * (username, password, email), signin (username, password: the user with a new key), get_user
 * (authkey), get_game (id), get_review (id, game and user filters, all optional), add_review
 * (authkey, game, review, rating: adds the user's review of the game or replaces it), delete_review
 * (authkey, id: deletes that review of the user, as CatalogAPI.deleteReview asks). Replies are
 * {"status": "OK", "data": ...} or {"status": "&lt;error text&gt;"}.</li>
 * <li>GET /catalog/metadata.zip: one entry, metadata.json, the JSON list of its games (GameEntry's
 * fields); GET /catalog/last_updated: the number of the games' last change (1, 2, ...).</li>
 * <li>GET /catalog/&lt;path&gt;: a file of its data folder (covers, screenshots), if it has one; GET
 * /assets/&lt;path&gt; (the runtime list's icons, assets/img/runtimes/&lt;package&gt;.png; the HTML
 * player's patch list, assets/patches.json): its data
 * folder's assets/&lt;path&gt;.</li>
 * </ul>
 * The games come from addGame or from &lt;data folder&gt;/games.json. A game's rating is the mean of
 * its reviews while it has any. Run it alone with: java catalogserver.CatalogServer [port] [folder].
 */
public class CatalogServer extends NanoHTTPD {
    private static final ObjectMapper JSON = new ObjectMapper();

    private final File folder;
    private final Map<String, Map<String, Object>> games = new LinkedHashMap<>();
    private final List<Map<String, Object>> users = new ArrayList<>();
    private final List<Map<String, Object>> reviews = new ArrayList<>();
    private int lastUpdated = 0;

    public CatalogServer(String host, int port, File folder) throws IOException {
        super(host, port);
        this.folder = folder;
        File list = folder == null ? null : new File(folder, "games.json");
        if (list != null && list.isFile()) {
            for (Map<String, Object> game : JSON.readValue(list, new TypeReference<List<Map<String, Object>>>() {})) {
                addGame(game);
            }
        }
    }

    /** The address the app's alrira.catalog.server setting takes. */
    public String url() {
        return "http://" + getHostname() + ":" + getListeningPort();
    }

    /** Adds or replaces a game (by its "id"); the catalog's time stamp moves on. */
    public synchronized void addGame(Map<String, Object> game) {
        games.put(String.valueOf(game.get("id")), new LinkedHashMap<>(game));
        lastUpdated++;
    }

    public synchronized List<Map<String, Object>> reviews() {
        return new ArrayList<>(reviews);
    }

    @Override
    public synchronized Response serve(IHTTPSession session) {
        String uri = session.getUri();
        try {
            if (uri.equals("/catalog/api.php") && session.getMethod() == Method.POST) {
                Map<String, String> files = new HashMap<>();
                session.parseBody(files);
                Map<String, String> form = new HashMap<>();
                session.getParameters().forEach((key, values) -> form.put(key, values.get(0)));
                return json(api(form));
            }
            if (uri.equals("/catalog/last_updated")) {
                return newFixedLengthResponse(Response.Status.OK, "text/plain", String.valueOf(lastUpdated));
            }
            if (uri.equals("/catalog/metadata.zip")) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                    zip.putNextEntry(new ZipEntry("metadata.json"));
                    zip.write(JSON.writeValueAsBytes(new ArrayList<>(games.values())));
                    zip.closeEntry();
                }
                return newFixedLengthResponse(Response.Status.OK, "application/zip",
                        new ByteArrayInputStream(bytes.toByteArray()), bytes.size());
            }
            File file = folder == null || !uri.matches("/(catalog|assets)/.*") || uri.contains("..")
                    ? null : new File(folder, uri.replaceFirst("^/catalog/", ""));
            if (file != null && file.isFile()) {
                byte[] data = Files.readAllBytes(file.toPath());
                return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(uri), new ByteArrayInputStream(data), data.length);
            }
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found");
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", String.valueOf(e));
        }
    }

    private Map<String, Object> api(Map<String, String> form) {
        String func = form.getOrDefault("func", "");
        switch (func) {
            case "signup": {
                String username = form.get("username"), password = form.get("password"), email = form.get("email");
                if (blank(username) || blank(password) || blank(email)) return status("Fill in every field");
                if (findUser("username", username) != null) return status("Username already taken");
                Map<String, Object> user = new LinkedHashMap<>();
                user.put("id", users.size() + 1);
                user.put("username", username);
                user.put("email", email);
                user.put("password", password);
                user.put("authkey", "");
                users.add(user);
                return status("OK");
            }
            case "signin": {
                Map<String, Object> user = findUser("username", form.get("username"));
                if (user == null || !user.get("password").equals(form.get("password"))) {
                    return status("Wrong username or password");
                }
                user.put("authkey", UUID.randomUUID().toString());
                return ok(publicUser(user));
            }
            case "get_user": {
                Map<String, Object> user = userByKey(form.get("authkey"));
                return user == null ? status("Invalid key") : ok(publicUser(user));
            }
            case "get_game": {
                Map<String, Object> game = games.get(form.get("id"));
                if (game == null) return status("Game not found");
                Map<String, Object> data = new LinkedHashMap<>();
                for (String key : new String[] {"id", "title", "version", "tags", "developer", "prefixes", "cover", "screens", "description", "links"}) {
                    data.put(key, String.valueOf(game.getOrDefault(key, "")));
                }
                data.put("views", ((Number) game.getOrDefault("views", 0)).intValue());
                data.put("rating", rating(game));
                data.put("suggested", ((Number) game.getOrDefault("suggested", 0)).intValue());
                return ok(data);
            }
            case "get_review": {
                List<Map<String, Object>> found = new ArrayList<>();
                for (Map<String, Object> review : reviews) {
                    if ((form.get("id") == null || form.get("id").equals(String.valueOf(review.get("id"))))
                            && (form.get("game") == null || form.get("game").equals(review.get("game")))
                            && (form.get("user") == null || form.get("user").equals(String.valueOf(review.get("user"))))) {
                        found.add(review);
                    }
                }
                return ok(found);
            }
            case "delete_review": {
                Map<String, Object> user = userByKey(form.get("authkey"));
                if (user == null) return status("Invalid key");
                boolean removed = reviews.removeIf(review -> String.valueOf(review.get("id")).equals(form.get("id"))
                        && review.get("user").equals(user.get("id")));
                return status(removed ? "OK" : "Review not found");
            }
            case "add_review": {
                Map<String, Object> user = userByKey(form.get("authkey"));
                if (user == null) return status("Invalid key");
                String game = form.get("game");
                if (!games.containsKey(game)) return status("Game not found");
                if (blank(form.get("review"))) return status("Review text cannot be empty");
                double rating;
                try {
                    rating = Double.parseDouble(form.get("rating"));
                } catch (Exception e) {
                    return status("Invalid rating");
                }
                if (rating < 1 || rating > 5) return status("Invalid rating");
                Map<String, Object> review = null;
                for (Map<String, Object> r : reviews) {
                    if (r.get("game").equals(game) && r.get("user").equals(user.get("id"))) review = r;
                }
                if (review == null) {
                    review = new LinkedHashMap<>();
                    review.put("id", reviews.isEmpty() ? 1 : (int) reviews.get(reviews.size() - 1).get("id") + 1);
                    review.put("game", game);
                    review.put("user", user.get("id"));
                    reviews.add(review);
                }
                review.put("review", form.get("review"));
                review.put("rating", rating);
                return status("OK");
            }
            default:
                return status("Unknown function");
        }
    }

    private double rating(Map<String, Object> game) {
        double sum = 0;
        int count = 0;
        for (Map<String, Object> review : reviews) {
            if (review.get("game").equals(game.get("id"))) {
                sum += (double) review.get("rating");
                count++;
            }
        }
        return count > 0 ? sum / count : ((Number) game.getOrDefault("rating", 0.0)).doubleValue();
    }

    private Map<String, Object> findUser(String key, Object value) {
        for (Map<String, Object> user : users) {
            if (user.get(key).equals(value)) return user;
        }
        return null;
    }

    private Map<String, Object> userByKey(String authkey) {
        return blank(authkey) ? null : findUser("authkey", authkey);
    }

    private static Map<String, Object> publicUser(Map<String, Object> user) {
        Map<String, Object> data = new LinkedHashMap<>(user);
        data.remove("password");
        return data;
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static Map<String, Object> status(String status) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", status);
        return reply;
    }

    private static Map<String, Object> ok(Object data) {
        Map<String, Object> reply = status("OK");
        reply.put("data", data);
        return reply;
    }

    private static Response json(Object reply) throws IOException {
        return newFixedLengthResponse(Response.Status.OK, "application/json", JSON.writeValueAsString(reply));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File folder = new File(args.length > 1 ? args[1] : ".");
        CatalogServer server = new CatalogServer("127.0.0.1", port, folder);
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        System.out.println("Catalog stand-in at " + server.url() + " (-Dalrira.catalog.server=" + server.url() + ")");
    }
}
