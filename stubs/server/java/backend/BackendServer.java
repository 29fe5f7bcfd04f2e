/*
 * Stand-in for the app's REST backend (the real one can't be had): a small working server on the
 * loopback interface, built on the JDK's com.sun.net.httpserver. Every reply is computed from
 * in-memory state seeded from stubs/server/seed.json (users with passwords, profiles with images,
 * likes, matches, conversations with their messages, features). It speaks the shapes the app's com.network /
 * com.zentera / com.zenmenia classes send and parse: BaseResponse {data, meta}, a new token in the
 * "x-token" response header, X-TOKEN on authorised requests (401 when missing or unknown).
 *
 * Tests: BackendServer server = BackendServer.start(0); System.setProperty("api_base_url",
 * server.getBaseUrl()) before the app starts (com.App reads it); server.registerPurchase(purchaseToken,
 * "vip_1_month") makes a store purchase genuine; server.tokenFor("anna") gives a logged-in session
 * token; server.stop(). Command line: java backend.BackendServer [port] (default 8080), run from the
 * project directory (seed: -Dbackend.seed, secret: -Dbackend.secret or R.string.api_secret).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class BackendServer {

    private static final long DAY = 24L * 3600 * 1000;

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String secret;
    private final int swipesPerDay;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, JsonObject> profiles = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();          // token -> user id ("" before login)
    private final Map<String, Long> likes = new LinkedHashMap<>();       // "voter>target" -> time
    private final Map<String, Long> skips = new LinkedHashMap<>();
    private final Map<String, Long> visits = new LinkedHashMap<>();
    private final List<JsonObject> conversations = new ArrayList<>();
    private final Map<String, JsonArray> messages = new HashMap<>();     // conversation id -> its messages, oldest first
    private final JsonArray features;
    private final Map<String, String> purchases = new HashMap<>();       // purchase token -> sku (registered by tests)
    private final Map<String, String> purchaseOwners = new HashMap<>();  // purchase token -> user id
    private final Map<String, byte[]> images = new HashMap<>();          // image id -> uploaded jpeg
    private final List<String> passwordResets = new ArrayList<>();
    private int nextId = 100;

    /** An error reply: status plus ErrorData {error: {code, message}}. */
    private static class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private BackendServer(int port) throws IOException {
        JsonObject seed = new JsonParser().parse(new String(Files.readAllBytes(seedFile().toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        secret = readSecret();
        swipesPerDay = seed.get("swipes_per_day").getAsInt();
        for (JsonElement e : seed.getAsJsonArray("users")) users.put(str(e.getAsJsonObject(), "_id"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("profiles")) profiles.put(str(e.getAsJsonObject(), "_id"), e.getAsJsonObject());
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("likes").entrySet())
            for (JsonElement target : e.getValue().getAsJsonArray()) likes.put(e.getKey() + ">" + target.getAsString(), 0L);
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("skips").entrySet())
            for (JsonElement target : e.getValue().getAsJsonArray()) skips.put(e.getKey() + ">" + target.getAsString(), 0L);
        for (JsonElement m : seed.getAsJsonArray("matches")) {
            String a = m.getAsJsonArray().get(0).getAsString(), b = m.getAsJsonArray().get(1).getAsString();
            likes.put(a + ">" + b, 0L);
            likes.put(b + ">" + a, 0L);
        }
        for (JsonElement c : seed.getAsJsonArray("conversations")) conversations.add(c.getAsJsonObject());
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("messages").entrySet()) messages.put(e.getKey(), e.getValue().getAsJsonArray());
        features = seed.getAsJsonArray("features");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(executor);
        http.createContext("/api/v2/", this::handle);
        http.start();
        for (JsonObject p : profiles.values())
            for (JsonElement i : p.getAsJsonArray("images"))
                i.getAsJsonObject().addProperty("url", getBaseUrl() + "api/v2/images/" + str(i.getAsJsonObject(), "_id") + ".jpg");
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free port. */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend replacement listening on " + server.getBaseUrl());
    }

    /** The URL the app's base-URL setting must hold (APIManager.init), ending in "/". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /**
     * Test-only: records a purchase token as a genuine store purchase of sku. Only such tokens get
     * features from api/v2/receipts; the first account that sends one owns it.
     */
    public synchronized void registerPurchase(String purchaseToken, String sku) {
        purchases.put(purchaseToken, sku);
    }

    /**
     * Test-only: a session token already logged in as the user with this user name, as a stored
     * session (APIManager.saveToken) of an earlier login would hold.
     */
    public synchronized String tokenFor(String username) {
        for (JsonObject u : users.values()) {
            if (username.equalsIgnoreCase(str(u, "username"))) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, str(u, "_id"));
                return token;
            }
        }
        throw new IllegalArgumentException("no user " + username);
    }

    /** Test-only: the e-mails that asked for a password reset, in order. */
    public synchronized List<String> getPasswordResets() {
        return new ArrayList<>(passwordResets);
    }

    private static File seedFile() {
        String path = System.getProperty("backend.seed");
        if (path != null) return new File(path);
        for (String p : new String[]{"stubs/server/seed.json", "../stubs/server/seed.json"})
            if (new File(p).exists()) return new File(p);
        throw new IllegalStateException("seed.json not found (set -Dbackend.seed)");
    }

    /** The app's api_secret: -Dbackend.secret, else the value in the app's strings resources. */
    private static String readSecret() throws IOException {
        String s = System.getProperty("backend.secret");
        if (s != null) return s;
        File strings = new File(seedFile().getParentFile(), "../../src/main/res/values/strings.xml");
        Matcher m = Pattern.compile("name=\"api_secret\"[^>]*>([^<]*)<").matcher(new String(Files.readAllBytes(strings.toPath()), StandardCharsets.UTF_8));
        if (!m.find()) throw new IllegalStateException("api_secret not found in " + strings);
        return m.group(1);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out;
        String type = "application/json";
        String newToken = null;
        try {
            String path = ex.getRequestURI().getPath().substring("/api/v2/".length());
            if (ex.getRequestMethod().equals("GET") && path.startsWith("images/")) {
                out = image(path.substring(7).replace(".jpg", ""));
                type = "image/jpeg";
            } else {
                byte[] raw = readAll(ex.getRequestBody());
                String ctype = ex.getRequestHeaders().getFirst("Content-Type");
                JsonObject body = raw.length == 0 || (ctype != null && ctype.startsWith("image/")) ? new JsonObject()
                        : new JsonParser().parse(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject reply;
                synchronized (this) {
                    if (path.equals("auth/token")) {
                        if (!secret.equals(str(body, "secret"))) throw new Fail(403, "invalid secret");
                        newToken = UUID.randomUUID().toString();
                        tokens.put(newToken, "");
                        JsonObject data = new JsonObject();
                        data.addProperty("token", newToken);
                        reply = ok(data);
                    } else if (path.equals("auth/password/reset")) {
                        reply = passwordReset(body);
                    } else {
                        String token = ex.getRequestHeaders().getFirst("X-TOKEN");
                        if (token == null || !tokens.containsKey(token)) throw new Fail(401, "missing or unknown token");
                        reply = route(ex.getRequestMethod(), path, ex.getRequestURI().getRawQuery(), body, raw, token);
                        if (path.equals("auth/register")) newToken = token;
                    }
                }
                out = reply.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            status = f.status;
            out = error(f.status, f.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            out = error(400, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", type);
        if (newToken != null) lowerCaseHeader(ex.getResponseHeaders(), "x-token", newToken);
        ex.sendResponseHeaders(status, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    /**
     * The app looks the header up as exactly "x-token" in a case-sensitive JSON object, but the
     * JDK server would send "X-token"; so the entry goes straight into the headers' map.
     */
    @SuppressWarnings("unchecked")
    private static void lowerCaseHeader(Headers headers, String name, String value) {
        try {
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field f = unsafeClass.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            Object unsafe = f.get(null);
            long offset = (Long) unsafeClass.getMethod("objectFieldOffset", Field.class).invoke(unsafe, Headers.class.getDeclaredField("map"));
            Map<String, List<String>> map = (Map<String, List<String>>) unsafeClass.getMethod("getObject", Object.class, long.class).invoke(unsafe, headers, offset);
            map.put(name, new ArrayList<>(Collections.singletonList(value)));
        } catch (Exception e) {
            headers.set(name, value);
        }
    }

    private JsonObject route(String method, String path, String query, JsonObject body, byte[] raw, String token) {
        String[] seg = path.split("/");
        if (method.equals("POST") && path.equals("auth/login")) return login(body, token);
        if (method.equals("POST") && path.equals("auth/register")) return register(body, token);
        if (method.equals("GET") && path.equals("features")) return ok(features);
        JsonObject user = users.get(tokens.get(token));
        if (user == null) throw new Fail(401, "not logged in");
        JsonObject me = profiles.get(str(user, "profile"));
        String myId = str(me, "_id");
        String key = method + " " + (seg.length > 2 ? seg[0] + "/" + seg[1] + "/*" : seg.length > 1 ? seg[0] + "/*" : path);
        switch (method + " " + path) {
            case "PUT me": {
                JsonObject changes = body.getAsJsonObject("profile");
                for (String field : new String[]{"name", "bio", "age", "gender", "preference", "orientation", "birthday", "instagram", "snapchat"})
                    if (changes != null && changes.has(field)) me.add(field, changes.get(field));
                if (changes != null && changes.has("settings"))
                    for (Map.Entry<String, JsonElement> e : changes.getAsJsonObject("settings").entrySet())
                        user.getAsJsonObject("settings").add(e.getKey(), e.getValue());
                return ok(wrap("profile", profileView(me, myId, true)));
            }
            case "PUT me/appsflyer":
                user.add("appsflyer", body.get("appsflyer"));
                return ok(new JsonObject());
            case "PUT me/device":
                user.add("device", body.get("device"));
                return ok(new JsonObject());
            case "PUT me/password": {
                String password = str(body, "password");
                if (has(user, "password") && !str(user, "password").equals(str(body, "previous"))) throw new Fail(403, "previous password is wrong");
                if (password == null || password.length() < 6) throw new Fail(400, "password too short");
                user.addProperty("password", password);
                user.getAsJsonObject("settings").addProperty("has_password", true);
                return ok(new JsonObject());
            }
            case "PUT me/profile/location":
                me.add("location", body.getAsJsonObject("location"));
                return ok(new JsonObject());
            case "PUT me/settings":
                for (Map.Entry<String, JsonElement> e : body.getAsJsonObject("settings").entrySet())
                    user.getAsJsonObject("settings").add(e.getKey(), e.getValue());
                return ok(wrap("settings", user.getAsJsonObject("settings")));
            case "PUT me/traits": {
                JsonObject trait = null;
                for (JsonElement t : me.getAsJsonArray("traits"))
                    if (str(t.getAsJsonObject(), "name").equals(str(body, "name"))) trait = t.getAsJsonObject();
                if (trait == null) throw new Fail(404, "unknown trait");
                trait.add("value", body.get("value"));
                return ok(wrap("traits", me.getAsJsonArray("traits")));
            }
            case "GET me/images":
                return ok(wrap("images", me.getAsJsonArray("images")));
            case "POST me/images":
                return ok(wrap("image", storeImage(me, null, raw)));
            case "GET me/fans":
            case "GET me/matches": {
                JsonArray relations = new JsonArray();
                for (JsonObject p : profiles.values()) {
                    int rel = relation(myId, str(p, "_id"));
                    if (path.endsWith("fans") ? rel == 4 : rel == 5) relations.add(relationView(p, myId));
                }
                return ok(wrap("relations", relations));
            }
            case "GET me/activity":
                return ok(wrap("activity", activity(myId)));
            case "GET conversations": {
                JsonArray list = new JsonArray(), others = new JsonArray();
                for (JsonObject c : conversations) {
                    if (!c.getAsJsonObject("users").has(myId)) continue;
                    list.add(c);
                    for (String id : c.getAsJsonObject("users").keySet())
                        if (!id.equals(myId) && profiles.containsKey(id)) others.add(profileView(profiles.get(id), myId, true));
                }
                JsonObject data = wrap("conversations", list);
                data.add("profiles", others);
                return ok(data);
            }
            case "GET swipes": {
                JsonArray cards = new JsonArray();
                for (JsonObject p : profiles.values()) {
                    String id = str(p, "_id");
                    int rel = relation(myId, id);
                    boolean wanted = !has(me, "preference") || str(me, "preference").equals(str(p, "gender"));
                    if (!id.equals(myId) && (rel & 3) == 0 && wanted && !p.has("deleted") && cards.size() < 20) cards.add(profileView(p, myId, true));
                }
                return swipeMeta(ok(wrap("profiles", cards)), user);
            }
            case "POST swipes": {
                JsonObject target = profile(str(body, "profile"));
                if (swipesLeft(user) == 0) throw new Fail(402, "no swipes left");
                String vote = myId + ">" + str(target, "_id");
                likes.remove(vote);
                skips.remove(vote);
                ("like".equals(str(body, "type")) ? likes : skips).put(vote, System.currentTimeMillis());
                user.addProperty("swipes_used", user.has("swipes_used") ? user.get("swipes_used").getAsInt() + 1 : 1);
                JsonObject tracker = me.has("tracker") ? me.getAsJsonObject("tracker") : new JsonObject();
                JsonObject swipe = tracker.has("swipe") ? tracker.getAsJsonObject("swipe") : new JsonObject();
                swipe.addProperty("total", swipe.has("total") ? swipe.get("total").getAsInt() + 1 : 1);
                tracker.add("swipe", swipe);
                me.add("tracker", tracker);
                if (relation(myId, str(target, "_id")) == 5 && conversation(myId, str(target, "_id")) == null) {
                    JsonObject c = new JsonObject(), names = new JsonObject();
                    names.addProperty(myId, str(me, "name"));
                    names.addProperty(str(target, "_id"), str(target, "name"));
                    c.addProperty("id", "c" + nextId++);
                    c.add("users", names);
                    c.addProperty("lastMessage", "");
                    c.addProperty("timestamp", System.currentTimeMillis() / 1000);
                    c.add("lastSeen", new JsonObject());
                    c.add("usersTyping", new JsonObject());
                    c.addProperty("hidden", false);
                    conversations.add(c);
                }
                JsonArray relations = new JsonArray();
                relations.add(relationView(target, myId));
                return swipeMeta(ok(wrap("relations", relations)), user);
            }
            case "POST receipts": {
                String purchaseToken = str(body, "token"), sku = purchases.get(purchaseToken);
                JsonObject granted = new JsonObject();
                if (sku != null && sku.equals(str(body, "id"))) {
                    String owner = purchaseOwners.get(purchaseToken);
                    if (owner != null && !owner.equals(str(user, "_id"))) throw new Fail(409, "subscription is tied to another account");
                    purchaseOwners.put(purchaseToken, str(user, "_id"));
                    for (JsonElement f : features)
                        for (JsonElement product : f.getAsJsonObject().getAsJsonArray("products"))
                            if (sku.equals(str(product.getAsJsonObject(), "id"))) granted.addProperty(str(f.getAsJsonObject(), "name"), true);
                    for (Map.Entry<String, JsonElement> e : granted.entrySet()) user.getAsJsonObject("features").add(e.getKey(), e.getValue());
                }
                return ok(granted);
            }
        }
        if (seg.length == 3 && seg[0].equals("conversations")) return conversationPart(method, seg[1], seg[2], body, raw, myId);
        switch (key) {
            case "GET profiles/*": {
                JsonObject p = profile(seg[1]);
                if (!seg[1].equals(myId)) visits.put(myId + ">" + seg[1], System.currentTimeMillis());
                return ok(wrap("profile", profileView(p, myId, query != null && query.contains("=images"))));
            }
            case "DELETE swipes/*": {
                String vote = myId + ">" + seg[1];
                if (likes.remove(vote) == null && skips.remove(vote) == null) throw new Fail(404, "no vote on this profile");
                user.addProperty("swipes_used", Math.max(0, user.get("swipes_used").getAsInt() - 1));
                JsonObject c = conversation(myId, seg[1]);
                if (c != null && str(c, "lastMessage").isEmpty()) conversations.remove(c);
                return swipeMeta(ok(new JsonObject()), user);
            }
            case "PUT me/images/*":
                for (JsonElement image : me.getAsJsonArray("images"))
                    if (seg[2].equals(str(image.getAsJsonObject(), "_id"))) return ok(wrap("image", storeImage(me, image.getAsJsonObject(), raw)));
                throw new Fail(404, "unknown image");
        }
        throw new Fail(404, "no endpoint " + method + " " + path);
    }

    /**
     * A conversation's messages (GET, POST; a new one becomes its last message) and its pictures
     * (POST images, the raw picture as the body), for its participants only.
     */
    private JsonObject conversationPart(String method, String id, String part, JsonObject body, byte[] raw, String myId) {
        JsonObject c = null;
        for (JsonObject candidate : conversations) if (id.equals(str(candidate, "id"))) c = candidate;
        if (c == null) throw new Fail(404, "unknown conversation");
        if (!c.getAsJsonObject("users").has(myId)) throw new Fail(403, "not in this conversation");
        JsonArray list = messages.computeIfAbsent(id, k -> new JsonArray());
        switch (method + " " + part) {
            case "GET messages":
                return ok(wrap("messages", list));
            case "POST messages": {
                String type = has(body, "type") ? str(body, "type") : "text";
                if (!has(body, "content") || str(body, "content").trim().isEmpty()) throw new Fail(400, "empty message");
                long now = System.currentTimeMillis();
                JsonObject m = new JsonObject();
                m.addProperty("id", "m" + nextId++);
                m.addProperty("content", str(body, "content"));
                m.addProperty("timestamp", now);
                m.addProperty("sender", myId);
                m.addProperty("type", type);
                if (body.has("extra")) m.add("extra", body.get("extra"));
                list.add(m);
                c.addProperty("lastMessage", type.equals("image") ? "Picture" : str(body, "content"));
                c.addProperty("timestamp", now / 1000);
                c.getAsJsonObject("lastSeen").addProperty(myId, now / 1000);
                return ok(wrap("message", m));
            }
            case "POST images": {
                if (raw.length == 0) throw new Fail(400, "empty image");
                JsonObject image = new JsonObject();
                image.addProperty("_id", "i" + nextId++);
                image.addProperty("url", getBaseUrl() + "api/v2/images/" + str(image, "_id") + ".jpg");
                images.put(str(image, "_id"), raw);
                return ok(wrap("image", image));
            }
        }
        throw new Fail(404, "no endpoint " + method + " conversations/" + id + "/" + part);
    }

    private JsonObject login(JsonObject body, String token) {
        String name = str(body, "email") != null ? str(body, "email") : str(body, "username");
        JsonObject user = null;
        for (JsonObject u : users.values())
            if (name != null && (name.equalsIgnoreCase(str(u, "email")) || name.equalsIgnoreCase(str(u, "username")))) user = u;
        if (user == null || !has(user, "password") || !str(user, "password").equals(str(body, "password"))) throw new Fail(403, "wrong user name or password");
        if (user.has("blocked")) throw new Fail(402, "account suspended");
        return session(user, body, token, user.remove("deactivated") != null);
    }

    private JsonObject register(JsonObject body, String token) {
        String email = str(body, "email");
        boolean social = has(body, "facebookToken") || has(body, "google");
        if ((email == null || !email.contains("@")) && !social) throw new Fail(400, "email missing");
        if (str(body, "password") == null && !social) throw new Fail(400, "password missing");
        if (str(body, "name") == null || str(body, "gender") == null || !body.has("age") || body.get("age").getAsInt() < 18) throw new Fail(400, "name, gender or age missing");
        for (JsonObject u : users.values())
            if (email != null && email.equalsIgnoreCase(str(u, "email"))) throw new Fail(409, "email already registered");
        String uid = "u" + nextId++, pid = "p" + nextId++;
        JsonObject user = new JsonObject(), profile = new JsonObject(), settings = new JsonObject();
        user.addProperty("_id", uid);
        user.addProperty("email", email);
        user.addProperty("password", str(body, "password"));
        user.addProperty("label", "native");
        user.addProperty("profile", pid);
        settings.addProperty("has_password", str(body, "password") != null);
        user.add("settings", settings);
        user.add("features", new JsonObject());
        user.add("meta", new JsonObject());
        profile.addProperty("_id", pid);
        profile.addProperty("user", uid);
        for (String field : new String[]{"email", "name", "gender", "age", "facebookToken", "google"})
            if (body.has(field)) profile.add(field, body.get(field));
        profile.add("images", new JsonArray());
        profile.add("media", new JsonArray());
        profile.add("traits", new JsonArray());
        profile.add("settings", new JsonObject());
        users.put(uid, user);
        profiles.put(pid, profile);
        return session(user, body, token, false);
    }

    /** Binds the token to the user and answers LabelData {user, profile}, meta.restored. */
    private JsonObject session(JsonObject user, JsonObject body, String token, boolean restored) {
        tokens.put(token, str(user, "_id"));
        if (has(body, "device")) user.add("device", body.get("device"));
        if (body.has("settings"))
            for (Map.Entry<String, JsonElement> e : body.getAsJsonObject("settings").entrySet())
                if (!user.getAsJsonObject("settings").has(e.getKey())) user.getAsJsonObject("settings").add(e.getKey(), e.getValue());
        JsonObject me = profiles.get(str(user, "profile"));
        JsonObject data = wrap("user", userView(user));
        data.add("profile", profileView(me, str(me, "_id"), true));
        JsonObject reply = ok(data);
        reply.getAsJsonObject("meta").addProperty("restored", restored);
        return reply;
    }

    private JsonObject passwordReset(JsonObject body) {
        String email = str(body, "email");
        if (email == null || email.isEmpty()) throw new Fail(400, "email missing");
        for (JsonObject u : users.values())
            if (email.equalsIgnoreCase(str(u, "email"))) {
                passwordResets.add(email);
                JsonObject data = new JsonObject();
                data.addProperty("sent", true);
                return ok(data);
            }
        throw new Fail(404, "no account with this email");
    }

    private JsonArray activity(String myId) {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Long> v : visits.entrySet()) addActivity(list, v.getKey(), myId, 0, v.getValue());
        for (Map.Entry<String, Long> l : likes.entrySet()) {
            String[] pair = l.getKey().split(">");
            addActivity(list, l.getKey(), myId, relation(myId, pair[0]) == 5 ? 2 : 1, l.getValue());
        }
        return list;
    }

    /** type 0: visited your profile, 1: liked you, 2: you matched. */
    private void addActivity(JsonArray list, String pair, String myId, int type, long time) {
        String[] ids = pair.split(">");
        if (!ids[1].equals(myId) || !profiles.containsKey(ids[0])) return;
        JsonObject a = new JsonObject();
        a.addProperty("type", type);
        a.addProperty("timestamp", time / 1000);
        a.add("profile", profileView(profiles.get(ids[0]), myId, true));
        list.add(a);
    }

    /** Relation bits seen by viewer: 1 liked him, 2 skipped him, 4 liked me (5 = match). */
    private int relation(String viewer, String other) {
        return (likes.containsKey(viewer + ">" + other) ? 1 : 0) | (skips.containsKey(viewer + ">" + other) ? 2 : 0)
                | (likes.containsKey(other + ">" + viewer) ? 4 : 0);
    }

    private JsonObject relationView(JsonObject p, String viewer) {
        JsonObject r = new JsonObject();
        r.addProperty("state", relation(viewer, str(p, "_id")));
        r.add("profile", profileView(p, viewer, true));
        return r;
    }

    private JsonObject profileView(JsonObject p, String viewer, boolean withImages) {
        JsonObject v = p.deepCopy();
        JsonObject viewerProfile = profiles.get(viewer);
        v.remove("location");
        if (!withImages) v.remove("images");
        if (!v.has("settings")) v.add("settings", new JsonObject());
        if (str(p, "_id").equals(viewer) && users.containsKey(str(p, "user"))) v.add("settings", users.get(str(p, "user")).getAsJsonObject("settings").deepCopy());
        if (!v.has("traits")) v.add("traits", new JsonArray());
        JsonArray media = new JsonArray();
        for (JsonElement image : p.getAsJsonArray("images")) {
            JsonObject m = image.getAsJsonObject().deepCopy();
            m.addProperty("type", "image");
            media.add(m);
        }
        v.add("media", media);
        v.addProperty("relation", relation(viewer, str(p, "_id")));
        if (p.has("location") && viewerProfile != null && viewerProfile.has("location")) {
            JsonObject a = p.getAsJsonObject("location"), b = viewerProfile.getAsJsonObject("location");
            double dLat = Math.toRadians(b.get("lat").getAsDouble() - a.get("lat").getAsDouble());
            double dLon = Math.toRadians(b.get("lon").getAsDouble() - a.get("lon").getAsDouble());
            double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.get("lat").getAsDouble()))
                    * Math.cos(Math.toRadians(b.get("lat").getAsDouble())) * Math.pow(Math.sin(dLon / 2), 2);
            v.addProperty("distance", 6371 * 2 * Math.asin(Math.sqrt(h)));
        }
        return v;
    }

    private JsonObject userView(JsonObject u) {
        JsonObject v = u.deepCopy();
        for (String hidden : new String[]{"password", "blocked", "deactivated", "swipes_used", "swipe_window", "appsflyer"}) v.remove(hidden);
        return v;
    }

    private JsonObject profile(String id) {
        JsonObject p = id == null ? null : profiles.get(id);
        if (p == null) throw new Fail(404, "unknown profile " + id);
        return p;
    }

    private JsonObject conversation(String a, String b) {
        for (JsonObject c : conversations)
            if (c.getAsJsonObject("users").has(a) && c.getAsJsonObject("users").has(b)) return c;
        return null;
    }

    /** Swipes left today, -1 for a VIP user (any feature); the count starts over a day after its window began. */
    private int swipesLeft(JsonObject user) {
        for (Map.Entry<String, JsonElement> f : user.getAsJsonObject("features").entrySet())
            if (f.getValue().getAsBoolean()) return -1;
        long now = System.currentTimeMillis();
        if (!user.has("swipe_window") || now - user.get("swipe_window").getAsLong() >= DAY) {
            if (user.has("swipe_window")) user.addProperty("swipes_used", 0);
            user.addProperty("swipe_window", now);
        }
        return Math.max(0, swipesPerDay - (user.has("swipes_used") ? user.get("swipes_used").getAsInt() : 0));
    }

    private JsonObject swipeMeta(JsonObject reply, JsonObject user) {
        reply.getAsJsonObject("meta").addProperty("swipes_left", swipesLeft(user));
        reply.getAsJsonObject("meta").addProperty("reset_time", user.has("swipe_window") ? user.get("swipe_window").getAsLong() + DAY : 0);
        return reply;
    }

    private JsonObject storeImage(JsonObject me, JsonObject image, byte[] jpeg) {
        if (jpeg.length == 0) throw new Fail(400, "empty image");
        if (image == null) {
            image = new JsonObject();
            image.addProperty("_id", "i" + nextId++);
            me.getAsJsonArray("images").add(image);
        }
        images.put(str(image, "_id"), jpeg);
        image.addProperty("url", getBaseUrl() + "api/v2/images/" + str(image, "_id") + ".jpg");
        image.addProperty("status", 0);
        image.addProperty("locked", false);
        return image;
    }

    /** An uploaded picture, or a small generated one for a seeded image id. */
    private synchronized byte[] image(String id) {
        if (!images.containsKey(id)) {
            boolean seeded = false;
            for (JsonObject p : profiles.values())
                for (JsonElement i : p.getAsJsonArray("images")) seeded |= id.equals(str(i.getAsJsonObject(), "_id"));
            if (!seeded) throw new Fail(404, "unknown image");
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 64; x++)
                for (int y = 0; y < 64; y++) img.setRGB(x, y, id.hashCode() * (x + y));
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "jpg", jpeg);
            } catch (IOException e) {
                throw new Fail(500, e.getMessage());
            }
            images.put(id, jpeg.toByteArray());
        }
        return images.get(id);
    }

    private JsonObject ok(JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        reply.add("meta", new JsonObject());
        return reply;
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static byte[] error(int status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", status);
        error.addProperty("message", message);
        return wrap("error", error).toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static boolean has(JsonObject o, String key) {
        return str(o, key) != null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
        return buffer.toByteArray();
    }
}
