/*
 * Wraps the CoreStore plugin HTTP API as typed Java calls that return the immutable holders in
 * Models. Each public method builds a path and an optional JSON body and sends them through call,
 * which adds the secret, platform and version headers. call then turns the reply into a JsonObject
 * or throws ApiException. The small helpers str, intOr and bool read fields so that an absent or
 * JSON-null value gives null, a default or false. The client holds no mutable state once
 * constructed.
 */
package io.galtenex.corestore.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public class ApiClient {

    private final String baseUrl;
    private final String secret;
    private final String platform;
    private final String version;

    /**
     * A null apiUrl falls back to a built-in root. Trailing slashes are stripped before the fixed
     * API prefix is added, so a root ending in "//" still yields a single slash before
     * api/plugin/v1. A null secret is stored as the empty string, so later header and pattern
     * checks never see null.
     */
    public ApiClient(String apiUrl, String secret, String platform, String version) {
        String root = apiUrl == null ? "https://store-api.example" : apiUrl;
        this.baseUrl = root.replaceAll("/+$", "") + "/api/plugin/v1";
        this.secret = secret == null ? "" : secret.trim();
        this.platform = platform;
        this.version = version;
    }

    /**
     * Checks the trimmed secret against a fixed pattern: "cs_" followed by exactly 40 ASCII
     * letters or digits. A null secret, stored as empty, gives false.
     */
    public boolean hasSecret() {
        return this.secret.matches("cs_[A-Za-z0-9]{40}");
    }

    /**
     * Sends one request and returns the parsed object for a 2xx reply. A 3xx reply or a 4xx/5xx
     * reply becomes ApiException carrying that status. Any IOException, including the size cap in
     * read, becomes ApiException with status 0.
     */
    private JsonObject call(String method, String path, JsonObject body) throws ApiException {
        HttpURLConnection con = null;
        try {
            URL url = new URL(this.baseUrl + path);
            con = (HttpURLConnection) url.openConnection();
            // Redirects are reported as errors rather than followed
            con.setInstanceFollowRedirects(false);
            con.setConnectTimeout(10000);
            con.setReadTimeout(15000);
            con.setRequestMethod(method);
            con.setRequestProperty("X-Store-Secret", this.secret);
            con.setRequestProperty("X-Server-Platform", this.platform);
            con.setRequestProperty("X-Plugin-Version", this.version);
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("User-Agent", "CoreStore-Plugin/" + this.version);

            // The body is encoded once so the fixed-length streaming mode gets the exact byte
            // count before the stream is opened.
            if (body != null) {
                byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json");
                con.setFixedLengthStreamingMode(out.length);
                try (OutputStream os = con.getOutputStream()) {
                    os.write(out);
                }
            }

            int status = con.getResponseCode();
            // Status 400 and above must be read from the error stream, and that stream can be
            // null, which gives an empty text.
            InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
            String text = in == null ? "" : read(in);

            JsonObject json;
            // An empty, non-object or malformed reply becomes an empty object, so the status
            // checks below still run and a 4xx without JSON gets the generic message.
            try {
                JsonElement el = new JsonParser().parse(text);
                json = el != null && el.isJsonObject() ? el.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                json = new JsonObject();
            }

            if (status >= 400) {
                String msg = json.has("message") ? json.get("message").getAsString() : "CoreStore answered HTTP " + status;
                throw new ApiException(status, msg);
            }
            // With redirects switched off, a 3xx arrives here and is reported, with a hint about
            // the api-url setting.
            if (status >= 300) {
                throw new ApiException(status, "CoreStore answered HTTP " + status + " (check api-url)");
            }
            return json;
        } catch (IOException e) {
            throw new ApiException(0, "Can't reach CoreStore (" + e.getClass().getSimpleName() + ")");
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Reads the whole stream as UTF-8 and closes it. The check runs after each chunk, so a body
     * over 4 MiB (4,194,304 bytes) fails once the first chunk pushes the total past that size.
     */
    private static String read(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) {
                bo.write(buf, 0, n);
                if (bo.size() > 4 * 1024 * 1024) {
                    throw new IOException("response too large");
                }
            }
            return new String(bo.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int intOr(JsonObject o, String k, int def) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? def : e.getAsInt();
    }

    private static boolean bool(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    /**
     * Needs "store" and "server" objects, each with an "id". When "poll_seconds" is absent or
     * null, the poll interval defaults to 75.
     */
    public Models.StoreInfo information() throws ApiException {
        JsonObject j = call("GET", "/information", null);
        JsonObject s = j.getAsJsonObject("store");
        JsonObject sv = j.getAsJsonObject("server");
        return new Models.StoreInfo(s.get("id").getAsInt(), str(s, "name"), str(s, "currency"),
                str(s, "url"), bool(s, "online"), bool(s, "accepting_payments"),
                sv.get("id").getAsInt(), str(sv, "name"), intOr(j, "poll_seconds", 75));
    }

    /**
     * Builds categories and their packages in reply order. Each package needs "id", "price" and
     * "original_price". A missing sale_percent gives 0 and a missing max_quantity gives 1.
     */
    public Models.Listing listing() throws ApiException {
        JsonObject j = call("GET", "/listing", null);
        List<Models.Category> cats = new ArrayList<>();
        for (JsonElement ce : j.getAsJsonArray("categories")) {
            JsonObject c = ce.getAsJsonObject();
            List<Models.Package> pkgs = new ArrayList<>();
            for (JsonElement pe : c.getAsJsonArray("packages")) {
                JsonObject p = pe.getAsJsonObject();
                pkgs.add(new Models.Package(p.get("id").getAsInt(), str(p, "name"), str(p, "description"),
                        str(p, "icon"), p.get("price").getAsDouble(), p.get("original_price").getAsDouble(),
                        intOr(p, "sale_percent", 0), bool(p, "allow_quantity"), intOr(p, "max_quantity", 1)));
            }
            cats.add(new Models.Category(c.get("id").getAsInt(), str(c, "name"), str(c, "description"),
                    str(c, "icon"), pkgs));
        }
        return new Models.Listing(str(j, "currency"), cats);
    }

    public Models.Queue queue() throws ApiException {
        JsonObject j = call("GET", "/queue", null);
        JsonObject meta = j.getAsJsonObject("meta");
        List<Models.DuePlayer> players = new ArrayList<>();
        for (JsonElement e : j.getAsJsonArray("players")) {
            JsonObject p = e.getAsJsonObject();
            players.add(new Models.DuePlayer(str(p, "name"), str(p, "uuid")));
        }
        // When "next_check" is absent or null, it defaults to 75, the same value information uses
        // for polling.
        return new Models.Queue(intOr(meta, "next_check", 75), bool(meta, "has_offline_commands"), players);
    }

    /**
     * Shared by the offline and online command calls. A command without a "player" object gets
     * null name and uuid rather than failing.
     */
    private static List<Models.QueuedCommand> commands(JsonObject j) {
        List<Models.QueuedCommand> out = new ArrayList<>();
        for (JsonElement e : j.getAsJsonArray("commands")) {
            JsonObject c = e.getAsJsonObject();
            JsonObject p = c.getAsJsonObject("player");
            out.add(new Models.QueuedCommand(c.get("id").getAsInt(), str(c, "command"),
                    p == null ? null : str(p, "name"), p == null ? null : str(p, "uuid"),
                    str(c, "kind"), bool(c, "require_online")));
        }
        return out;
    }

    public List<Models.QueuedCommand> offlineCommands() throws ApiException {
        return commands(call("GET", "/queue/offline-commands", null));
    }

    /**
     * The name is URL-encoded as a path segment and the UUID goes in as its standard string form.
     * UTF-8 is always supported, so the catch only meets the checked signature.
     */
    public List<Models.QueuedCommand> onlineCommands(String name, UUID uuid) throws ApiException {
        try {
            return commands(call("GET", "/queue/online-commands/" + URLEncoder.encode(name, "UTF-8")
                    + "?uuid=" + uuid, null));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends the ids in iteration order as {"ids":[...]} and returns the server's "completed"
     * count, or 0 if the reply lacks it.
     */
    public int complete(Collection<Integer> ids) throws ApiException {
        JsonObject body = new JsonObject();
        JsonArray arr = new JsonArray();
        for (Integer id : ids) {
            arr.add(new JsonPrimitive(id));
        }
        body.add("ids", arr);
        return intOr(call("POST", "/queue/complete", body), "completed", 0);
    }

    /**
     * Posts the purchase request. The reply must contain "total". url, transaction and currency
     * may come back null.
     */
    public Models.Checkout checkout(int packageId, int quantity, String playerName, UUID uuid)
            throws ApiException {
        JsonObject body = new JsonObject();
        body.addProperty("product_id", packageId);
        body.addProperty("quantity", quantity);
        body.addProperty("player_name", playerName);
        body.addProperty("player_uuid", uuid.toString());
        JsonObject j = call("POST", "/checkout", body);
        return new Models.Checkout(str(j, "url"), str(j, "transaction"), j.get("total").getAsDouble(),
                str(j, "currency"));
    }
}
