/*
 * Replacement servers for the app's outside services, which can't be had here: small, in memory, on 127.0.0.1.
 * One HTTP port holds the account service (MELON_URL: /api/1/...), the profiles backend
 * (SIMPLE_URL: /api/1/simple_netherlands/...) and the photo host (/apps/simple_netherlands/images/...);
 * ChatSocket, on a second port, is the chat socket (MELON_WS_URL).
 * Run: main [httpPort [wsPort]] (default 8081 8082); it prints the settings that point the app at it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ReplacementServers implements HttpHandler {

    static final String SIMPLE = "/api/1/simple_netherlands/";
    static final String MELON = "/api/1/";
    static final String PHOTOS = "/apps/simple_netherlands/images/";
    static final String[][] PLACES = {{"1", "Amsterdam"}, {"2", "Rotterdam"}, {"3", "Utrecht"}, {"4", "Den Haag"}, {"5", "Eindhoven"}};
    static final String[] PROFILE_FIELDS = {"bio", "gender", "looking_for_male", "looking_for_female", "place",
            "looking_for_age_start", "looking_for_age_end", "birth_date", "gcm_reg_id"};

    public final String base;
    public final ChatSocket chat;
    public int pageSize = 20;

    // account service
    final Map<String, String> passwords = new HashMap<>();
    final Map<String, String> melonTokens = new HashMap<>();
    public final Map<String, String> gcmIds = new HashMap<>();
    // profiles backend, users in sign-up order
    final Map<String, String> simpleTokens = new HashMap<>();
    public final Map<String, Map<String, String>> profiles = new LinkedHashMap<>();
    final Map<String, Set<String>> favorites = new HashMap<>();
    final Map<String, List<JSONObject>> notifications = new HashMap<>();
    public final List<String> feedback = new ArrayList<>();
    final Map<String, byte[]> photos = new HashMap<>();

    public ReplacementServers(int httpPort, int wsPort) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this);
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        chat = new ChatSocket(this, wsPort);
    }

    // the JVM system properties that SimpleConstants reads
    public Map<String, String> settings() {
        Map<String, String> settings = new LinkedHashMap<>();
        settings.put("simple.url", base);
        settings.put("melon.url", base);
        settings.put("photos.url", base);
        settings.put("melon.ws.url", "ws://127.0.0.1:" + chat.getPort() + "/chatsocket");
        return settings;
    }

    public static void main(String[] args) throws Exception {
        ReplacementServers servers = new ReplacementServers(args.length > 0 ? Integer.parseInt(args[0]) : 8081,
                args.length > 1 ? Integer.parseInt(args[1]) : 8082);
        servers.settings().forEach((k, v) -> System.out.println("-D" + k + "=" + v));
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] out = null;
        try {
            if (path.startsWith(PHOTOS)) {
                out = photos.get(path.substring(path.lastIndexOf('/') + 1).replace(".jpg", ""));
            } else if (path.startsWith(MELON)) {
                Map<String, Object> p = params(ex);
                Object answer = path.startsWith(SIMPLE) ? simple(path.substring(SIMPLE.length()), p) : melon(path.substring(MELON.length()), p);
                out = answer == null ? null : answer.toString().getBytes(UTF_8);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        ex.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
        try (OutputStream body = ex.getResponseBody()) {
            if (out != null) {
                body.write(out);
            }
        }
    }

    // url-encoded or multipart form fields; a multipart file is kept as bytes
    static Map<String, Object> params(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            Map<String, Object> p = new HashMap<>();
            for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
                int head = part.indexOf("\r\n\r\n");
                int name = part.indexOf("name=\"");
                if (head > 0 && name > 0 && name < head) {
                    byte[] value = part.substring(head + 4, part.length() - 2).getBytes(ISO_8859_1);
                    boolean file = part.substring(0, head).contains("filename=");
                    p.put(part.substring(name + 6, part.indexOf('"', name + 6)), file ? value : new String(value, UTF_8));
                }
            }
            return p;
        }
        return form(type.startsWith("application/x-www-form-urlencoded") ? body : ex.getRequestURI().getRawQuery());
    }

    // the fields of a url-encoded form or query
    static Map<String, Object> form(String form) {
        Map<String, Object> p = new HashMap<>();
        for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
            int eq = pair.indexOf('=');
            p.put(URLDecoder.decode(pair.substring(0, Math.max(eq, 0)), UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return p;
    }

    static String str(Map<String, Object> p, String key) {
        Object value = p.get(key);
        return value instanceof String ? (String) value : "";
    }

    static JSONObject result(String key, Object value) throws JSONException {
        return new JSONObject().put(key, value);
    }

    Object melon(String call, Map<String, Object> p) throws JSONException {
        String username = str(p, "username");
        switch (call) {
            case "create_user":
                if (username.isEmpty() || passwords.containsKey(username)) {
                    return result("error", "username_not_available");
                }
                passwords.put(username, str(p, "password"));
                return newToken(melonTokens, username);
            case "get_user_token":
                if (!str(p, "password").equals(passwords.get(username))) {
                    return result("error", "wrong_username_or_password");
                }
                return newToken(melonTokens, username);
            case "update_gcm_id_with_namespace":
                String user = melonTokens.get(str(p, "token"));
                if (user == null) {
                    return result("error", "invalid_token");
                }
                gcmIds.put(user + "/" + str(p, "namespace"), str(p, "gcm_reg_id"));
                return result("success", true);
        }
        return null;
    }

    static JSONObject newToken(Map<String, String> tokens, String user) throws JSONException {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return result("token", token);
    }

    Object simple(String call, Map<String, Object> p) throws JSONException {
        if (call.startsWith("get_profile_info/")) {
            String name = call.substring(call.indexOf('/') + 1);
            Map<String, String> profile = profiles.get(name);
            if (profile == null) {
                return result("error", "no_such_user");
            }
            return row(name).put("gender", profile.get("gender")).put("photo", base + PHOTOS + "profile/" + name + ".jpg");
        }

        List<String> found = new ArrayList<>();
        switch (call) {
            case "melon_signin":
                String melon_user = melonTokens.get(str(p, "melon_token"));
                if (melon_user == null) {
                    return result("error", "invalid_token");
                }
                profiles.putIfAbsent(melon_user, new HashMap<>());
                return newToken(simpleTokens, melon_user);
            case "get_places":
                JSONArray places = new JSONArray();
                for (String[] place : PLACES) {
                    places.put(new JSONObject().put("Code", place[0]).put("Name", place[1]));
                }
                return places;
            case "search_profiles":
            case "latest_profiles":
            case "search_profile_with_username":
                String part = str(p, "username").toLowerCase();
                for (Map.Entry<String, Map<String, String>> e : profiles.entrySet()) {
                    if (call.startsWith("latest") || call.equals("search_profiles") && matches(p, e.getValue())
                            || call.endsWith("username") && e.getKey().toLowerCase().contains(part)) {
                        found.add(e.getKey());
                    }
                }
                Collections.reverse(found);
                int offset = Math.min(found.size(), str(p, "offset").isEmpty() ? 0 : Integer.parseInt(str(p, "offset")));
                return rows(found.subList(offset, Math.min(found.size(), offset + pageSize)));
        }

        String user = simpleTokens.get(str(p, "token"));
        if (user == null) {
            return result("error", "invalid_token");
        }
        Map<String, String> profile = profiles.get(user);
        String favorited = str(p, "favorited_username");
        Set<String> mine = favorites.computeIfAbsent(user, k -> new LinkedHashSet<>());
        switch (call) {
            case "profile_update":
            case "update_last_seen":
                for (String field : PROFILE_FIELDS) {
                    if (p.containsKey(field)) {
                        profile.put(field, str(p, field));
                    }
                }
                profile.put("last_seen", String.valueOf(System.currentTimeMillis()));
                return result("success", true);
            case "profile_photo_update":
                if (!(p.get("photo") instanceof byte[])) {
                    return result("error", "no_photo");
                }
                photos.put(user, (byte[]) p.get("photo"));
                return result("success", true);
            case "favorite_add":
                if (!profiles.containsKey(favorited) || favorited.equals(user)) {
                    return result("success", false);
                }
                if (mine.add(favorited)) {
                    notifications.computeIfAbsent(favorited, k -> new ArrayList<>()).add(0, new JSONObject()
                            .put("text", user + " added you to favorites").put("click_type", "profile").put("click_value", user)
                            .put("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())));
                }
                return result("success", true);
            case "favorite_delete":
                return result("success", mine.remove(favorited));
            case "is_favorited":
                return result("is_favorited", mine.contains(favorited));
            case "favorite_list":
                return rows(mine);
            case "favorited_me_list":
                for (String other : profiles.keySet()) {
                    if (favorites.getOrDefault(other, Collections.emptySet()).contains(user)) {
                        found.add(other);
                    }
                }
                return rows(found);
            case "notification_list":
                return new JSONArray(notifications.getOrDefault(user, Collections.emptyList()));
            case "feedback_add":
                feedback.add(user + ": " + str(p, "text"));
                return result("success", true);
        }
        return null;
    }

    // a search filter that is absent, empty or "0" filters nothing; birth dates are yyyy-MM-dd, so they compare as text
    static boolean matches(Map<String, Object> p, Map<String, String> profile) {
        for (String field : new String[]{"gender", "looking_for_male", "looking_for_female", "place"}) {
            String wanted = str(p, field);
            if (!wanted.isEmpty() && !wanted.equals("0") && !wanted.equals(profile.get(field))) {
                return false;
            }
        }
        String birth_date = profile.getOrDefault("birth_date", "");
        String start = str(p, "birth_date_start");
        String end = str(p, "birth_date_end");
        return (start.isEmpty() || birth_date.compareTo(start) >= 0) && (end.isEmpty() || !birth_date.isEmpty() && birth_date.compareTo(end) <= 0);
    }

    JSONArray rows(Iterable<String> names) throws JSONException {
        JSONArray rows = new JSONArray();
        for (String name : names) {
            rows.put(row(name));
        }
        return rows;
    }

    JSONObject row(String name) throws JSONException {
        Map<String, String> profile = profiles.get(name);
        String place = "";
        for (String[] known : PLACES) {
            if (known[0].equals(profile.get("place"))) {
                place = known[1];
            }
        }
        return new JSONObject().put("username", name).put("bio", profile.getOrDefault("bio", ""))
                .put("birth_date", profile.getOrDefault("birth_date", "")).put("place", place)
                .put("photo", base + PHOTOS + "profile_50/" + name + ".jpg");
    }
}
