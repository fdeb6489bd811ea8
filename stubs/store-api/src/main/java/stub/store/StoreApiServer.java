package stub.store;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the store's plugin API (/api/plugin/v1): a small HTTP server on 127.0.0.1 that
 * answers ApiClient from a JSON data file. The command queue lives in memory; checkouts stay unpaid.
 */
public class StoreApiServer {

    private static final String BASE = "/api/plugin/v1";

    private final HttpServer http;
    private final JsonObject data;
    private final List<JsonObject> queue = new ArrayList<>();
    private int nextTransaction = 1000;

    public StoreApiServer(int port, Path dataFile) throws IOException {
        data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        for (JsonElement e : data.getAsJsonArray("queue")) queue.add(e.getAsJsonObject());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(BASE, this::handle);
    }

    public void start() { http.start(); }
    public void stop() { http.stop(0); }
    public int port() { return http.getAddress().getPort(); }
    public String url() { return "http://127.0.0.1:" + port(); }
    public String secret() { return data.get("secret").getAsString(); }

    private synchronized void handle(HttpExchange ex) throws IOException {
        JsonObject out = new JsonObject();
        int status;
        try {
            status = answer(ex, out);
        } catch (RuntimeException e) {
            status = 400;
            out = new JsonObject();
            out.addProperty("message", "Bad request: " + e);
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private int answer(HttpExchange ex, JsonObject out) throws IOException {
        String path = ex.getRequestURI().getPath().substring(BASE.length());
        String route = ex.getRequestMethod() + " " + path;
        int status = 200;
        if (!secret().equals(ex.getRequestHeaders().getFirst("X-Store-Secret"))) {
            status = 401;
            out.addProperty("message", "Invalid secret key.");
        } else if (route.equals("GET /information")) {
            out.add("store", data.get("store"));
            out.add("server", data.get("server"));
            out.add("poll_seconds", data.get("poll_seconds"));
        } else if (route.equals("GET /listing")) {
            out.add("currency", data.getAsJsonObject("store").get("currency"));
            out.add("categories", data.get("categories"));
        } else if (route.equals("GET /queue")) {
            JsonObject meta = new JsonObject();
            meta.add("next_check", data.get("poll_seconds"));
            meta.addProperty("has_offline_commands", !pending(false, null, null).isEmpty());
            JsonArray players = new JsonArray();
            for (JsonObject c : pending(true, null, null)) {
                if (!players.contains(c.get("player"))) players.add(c.get("player"));
            }
            out.add("meta", meta);
            out.add("players", players);
        } else if (route.equals("GET /queue/offline-commands")) {
            out.add("commands", toArray(pending(false, null, null)));
        } else if (route.startsWith("GET /queue/online-commands/")) {
            String query = ex.getRequestURI().getQuery();
            String uuid = query != null && query.startsWith("uuid=") ? query.substring(5) : "";
            out.add("commands", toArray(pending(true, path.substring("/queue/online-commands/".length()), uuid)));
        } else if (route.equals("POST /queue/complete")) {
            JsonArray ids = body(ex).getAsJsonArray("ids");
            int n = 0;
            for (Iterator<JsonObject> it = queue.iterator(); it.hasNext(); ) {
                if (ids.contains(it.next().get("id"))) { it.remove(); n++; }
            }
            out.addProperty("completed", n);
        } else if (route.equals("POST /checkout")) {
            status = checkout(body(ex), out);
        } else {
            status = 404;
            out.addProperty("message", "No such endpoint: " + route);
        }
        return status;
    }

    /** Queued commands needing the player online or not; for a player, matched by uuid, else by name. */
    private List<JsonObject> pending(boolean online, String name, String uuid) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : queue) {
            if (c.get("require_online").getAsBoolean() != online) continue;
            JsonObject p = c.getAsJsonObject("player");
            if (name != null && !(p.has("uuid") ? p.get("uuid").getAsString().equalsIgnoreCase(uuid)
                    : p.get("name").getAsString().equalsIgnoreCase(name))) continue;
            out.add(c);
        }
        return out;
    }

    private int checkout(JsonObject req, JsonObject out) {
        int id = req.get("product_id").getAsInt();
        int qty = req.get("quantity").getAsInt();
        for (JsonElement ce : data.getAsJsonArray("categories")) {
            for (JsonElement pe : ce.getAsJsonObject().getAsJsonArray("packages")) {
                JsonObject p = pe.getAsJsonObject();
                if (p.get("id").getAsInt() != id) continue;
                int max = p.get("allow_quantity").getAsBoolean() ? p.get("max_quantity").getAsInt() : 1;
                if (qty < 1 || qty > max) {
                    out.addProperty("message", "Quantity must be between 1 and " + max + ".");
                    return 422;
                }
                String tx = "tx-" + nextTransaction++;
                out.addProperty("transaction", tx);
                out.addProperty("url", data.getAsJsonObject("store").get("url").getAsString() + "/checkout/" + tx);
                out.addProperty("total", Math.round(p.get("price").getAsDouble() * qty * 100) / 100.0);
                out.add("currency", data.getAsJsonObject("store").get("currency"));
                return 200;
            }
        }
        out.addProperty("message", "No package with id " + id + ".");
        return 404;
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        return JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonArray toArray(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        list.forEach(a::add);
        return a;
    }

    public static void main(String[] args) throws IOException {
        StoreApiServer s = new StoreApiServer(Integer.parseInt(args[0]), Path.of(args[1]));
        s.start();
        System.out.println("Store stand-in listening on " + s.url() + BASE + " (secret key: " + s.secret() + ")");
    }
}
