package hubserver;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A plain stand-in, written for this project, of the hub's sign-in service (hub.example), for tests
 * and tries: the app reaches it when the system property alrira.hub.server names it (HubActivity's
 * URLs through CatalogAPI.at). The real service is not rebuilt; this one keeps in memory the
 * accounts' verification tokens it issued (issueToken), which it verifies, and their devices:
 * <ul>
 * <li>GET /app/games.html: the hub's page, a plain one.</li>
 * <li>POST /api/user/verify, JSON {token, device_id}: an issued token becomes verified;
 * {"error": null} or {"error": "&lt;text&gt;"}.</li>
 * <li>POST /api/device/add, JSON {user_key, the device's details}: the device of a verified
 * account is kept (devices); the same kind of reply.</li>
 * </ul>
 * Run it alone with: java hubserver.HubServer [port]; it prints a verify link with a new token.
 */
public class HubServer extends NanoHTTPD {
    private static final ObjectMapper JSON = new ObjectMapper();

    private final Map<String, Boolean> tokens = new HashMap<>();
    private final List<Map<String, Object>> devices = new ArrayList<>();

    public HubServer(String host, int port) {
        super(host, port);
    }

    /** The address the app's alrira.hub.server setting takes. */
    public String url() {
        return "http://" + getHostname() + ":" + getListeningPort();
    }

    /** A new account's verification token, as the hub sends it in its verify link. */
    public synchronized String issueToken() {
        String token = UUID.randomUUID().toString();
        tokens.put(token, false);
        return token;
    }

    public synchronized List<Map<String, Object>> devices() {
        return new ArrayList<>(devices);
    }

    @Override
    public synchronized Response serve(IHTTPSession session) {
        String uri = session.getUri();
        try {
            if (uri.equals("/app/games.html")) {
                return newFixedLengthResponse(Response.Status.OK, "text/html",
                        "<html><body><h1>Hub</h1><p>" + tokens.values().stream().filter(v -> v).count() + " verified accounts</p></body></html>");
            }
            if (session.getMethod() != Method.POST || !uri.startsWith("/api/")) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found");
            }
            Map<String, String> files = new HashMap<>();
            session.parseBody(files);
            Map<String, Object> body = JSON.readValue(files.getOrDefault("postData", "{}"), new TypeReference<Map<String, Object>>() {});
            switch (uri) {
                case "/api/user/verify": {
                    Object token = body.get("token");
                    if (!tokens.containsKey(token)) return reply("Invalid token");
                    tokens.put((String) token, true);
                    return reply(null);
                }
                case "/api/device/add": {
                    if (!Boolean.TRUE.equals(tokens.get(body.get("user_key")))) return reply("Account not verified");
                    devices.add(new LinkedHashMap<>(body));
                    return reply(null);
                }
                default:
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found");
            }
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", String.valueOf(e));
        }
    }

    private static Response reply(String error) throws IOException {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("error", error);
        return newFixedLengthResponse(Response.Status.OK, "application/json", JSON.writeValueAsString(reply));
    }

    public static void main(String[] args) throws IOException {
        HubServer server = new HubServer("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        System.out.println("Hub stand-in at " + server.url() + " (-Dalrira.hub.server=" + server.url() + ")");
        System.out.println("Verify link: joihub://hub.example/?action=verify&token=" + server.issueToken());
    }
}
