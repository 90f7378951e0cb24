// The back-end's replacement (see README): the app's server cannot be had, so this small HTTPS
// server, written from the app's callers, answers its requests inside the JVM on 127.0.0.1:443.
// It keeps what it is sent and answers from that. The JVM points the app's host names at this
// machine and trusts the certificate of stubs/server/make-cert.sh (pom: surefire's argLine).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {

    static final String STORE = "target/backend/server.p12";
    static final char[] STORE_PASSWORD = "changeit".toCharArray();

    static Backend running;

    /** One account a registered e-mail, with what its devices synced. */
    public static class Account {
        public String login, password, name, surname, phone, salon, token, code;
        public boolean confirmed;
        /** table → sync_id → the row's columns as the device sent them (without _id, sync_id, updated) */
        public final Map<String, Map<Long, Map<String, String>>> rows = new HashMap<>();
        final Map<String, Map<Long, Integer>> versions = new HashMap<>();
        /** the _id each row had on the device that made it */
        final Map<String, Map<Long, Long>> origins = new HashMap<>();
        /** the photos' files by their photos row's sync_id */
        public final Map<Long, byte[]> photos = new HashMap<>();
        final Map<String, Device> devices = new HashMap<>();
    }

    /** What one device holds: its local _id of each row, and the versions and photos it confirmed. */
    static class Device {
        final Map<String, Map<Long, Long>> ids = new HashMap<>();
        final Map<String, Map<Long, Integer>> confirmed = new HashMap<>();
        final Map<String, Map<Long, Integer>> sent = new HashMap<>();
        final Set<Long> photos = new HashSet<>();
    }

    /** The tables in the order the app syncs them (HelperDB.tables). */
    static final String[] TABLES = {"clients_groups", "paint_groups_user", "services", "free_days", "costs",
            "clients", "paints_user", "calendar", "photos", "options"};
    /** Options that belong to one device or one sign-in, never sent to a device. */
    static final List<String> LOCAL_OPTIONS = List.of("login", "password", "UID", "device_id", "date_sync",
            "isFirstSync", "serviceTimeSync");
    static final int SYNC_BATCH = 100;

    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** The version that get_actual_version answers: by default the app's own. */
    public int versionCode = appVersionCode();
    public boolean versionImportant;
    /** The important alerts that importantAlerts answers: {title, text, link}. */
    public final List<JSONObject> alerts = new ArrayList<>();
    /** An error that sync_upload answers (50 outdated app, 55 maintenance), 0 for none. */
    public int syncError;
    long lastSyncId, lastDeviceId;

    final HttpsServer server;
    final SecureRandom random = new SecureRandom();

    Backend() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(STORE)) {
            keyStore.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, STORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/", this::handle);
        server.start();
    }

    /** Starts the server, or gives the one already running. */
    public static synchronized Backend start() throws Exception {
        if (running == null) running = new Backend();
        return running;
    }

    public static synchronized void stop() {
        if (running != null) running.server.stop(0);
        running = null;
    }

    /** each request's raw query string (null where it had none) and its parameters, in the order they came */
    public final List<String> queries = new ArrayList<>();
    public final List<Map<String, String>> received = new ArrayList<>();

    static void log(String message) {
        System.out.println("[backend] " + message);
    }

    void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            // "/api/name/more/" → name and the rest of the path
            String[] path = exchange.getRequestURI().getRawPath().substring("/api/".length()).split("/", 2);
            queries.add(exchange.getRequestURI().getRawQuery());
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            received.add(params);
            answer = answer(path[0], path.length > 1 ? path[1] : "", params);
        } catch (Exception e) {
            e.printStackTrace();
            answer = error(500);
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    synchronized String answer(String name, String rest, Map<String, String> p) throws Exception {
        Account account = accounts.get(p.getOrDefault("login", ""));
        switch (name) {
            case "registration":
                if (account != null) return error(21);
                register(p.get("login"), p.get("password"), p.get("name"), p.get("surname"), p.get("phone"), p.get("salon"));
                return ok(null);
            case "authorization":
                if (account == null || !account.password.equals(p.get("password"))) return error(20);
                return ok(account.confirmed ? signedIn(account).put("verification_code", 1)
                        : new JSONObject().put("verification_code", 0));
            case "check_code":
                if (account == null || !account.code.equals(p.get("code"))) return error(24);
                account.confirmed = true;
                return ok(signedIn(account));
            case "resend_code":
                if (account == null || !account.password.equals(p.get("password"))) return error(20);
                log("code for " + account.login + ": " + account.code);
                return ok(null);
            case "password_recovery":
                if (account == null) return error(30);
                account.password = String.valueOf(100000 + random.nextInt(900000));
                log("new password for " + account.login + ": " + account.password);
                return ok(null);
            case "profile_get":
                if (account == null || !account.token.equals(p.get("password"))) return error(31);
                return ok(new JSONObject().put("name", account.name).put("surname", account.surname)
                        .put("phone", account.phone).put("salon", account.salon));
            case "profile_edit":
                if (account == null || !account.token.equals(p.get("password"))) return error(31);
                account.name = p.get("name");
                account.surname = p.get("surname");
                account.phone = p.get("phone");
                account.salon = p.get("salon");
                return ok(null);
            case "change_password":
                if (account == null || !account.password.equals(p.get("password"))) return error(33);
                account.password = p.get("password_new");
                account.token = newToken();
                return ok(new JSONObject().put("set_password", account.token));
            case "sync_upload":
                if (account == null || !account.token.equals(p.get("password"))) return error(33);
                if (syncError != 0) return error(syncError);
                return new JSONObject().put("status", "OK").put("sync_data", sync(account, p)).toString();
            case "get_actual_version":
                return ok(new JSONObject().put("version_name", String.valueOf(versionCode))
                        .put("version_code", versionCode).put("isImportant", versionImportant));
            case "importantAlerts":
                return ok(new JSONArray(alerts));
            case "get_color_group":
                JSONArray groups = new JSONArray();
                for (JSONObject group : colors()) groups.put(new JSONObject().put("id", group.getInt("id")).put("name", group.getString("name")));
                return groups.toString();
            case "get_colors":
                return colors(rest.replace("/", "").split(",")).toString();
            default:
                return error(404);
        }
    }

    /**
     * One sync round: keeps the device's confirmations and rows (giving new rows a sync_id), then
     * sends it the rows and one photo it has not confirmed yet, with the share delivered.
     */
    JSONObject sync(Account account, Map<String, String> p) throws JSONException {
        String deviceId = p.getOrDefault("device_id", "0");
        if (deviceId.equals("0")) deviceId = String.valueOf(++lastDeviceId);
        Device device = account.devices.computeIfAbsent(deviceId, id -> new Device());
        JSONObject data = new JSONObject(p.get("data"));
        JSONObject answer = new JSONObject().put("device_id", deviceId);

        JSONObject confirm = data.optJSONObject("confirm");
        for (int t = 0; confirm != null && t < TABLES.length; t++) {
            JSONArray items = confirm.optJSONArray(TABLES[t]);
            for (int i = 0; items != null && i < items.length(); i++) {
                long syncId = items.getJSONObject(i).getLong("sync_id");
                Integer version = map(device.sent, TABLES[t]).get(syncId);
                map(device.ids, TABLES[t]).put(syncId, items.getJSONObject(i).getLong("_id"));
                map(device.confirmed, TABLES[t]).put(syncId, version != null ? version : 0);
            }
        }
        JSONArray confirmPhoto = data.optJSONArray("confirm_photo");
        for (int i = 0; confirmPhoto != null && i < confirmPhoto.length(); i++) {
            long syncId = confirmPhoto.getJSONObject(i).getLong("sync_id");
            byte[] photo = account.photos.get(syncId);
            if (photo != null && photo.length == confirmPhoto.getJSONObject(i).getLong("size")) device.photos.add(syncId);
        }

        JSONObject update = data.optJSONObject("update");
        JSONObject confirmed = new JSONObject();
        for (int t = 0; update != null && t < TABLES.length; t++) {
            String table = TABLES[t];
            JSONArray items = update.optJSONArray(table);
            if (items == null) continue;
            JSONArray ids = new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                long localId = item.getLong("_id");
                long syncId = item.optLong("sync_id", 0);
                if (!map(account.rows, table).containsKey(syncId)) syncId = 0;
                for (Map.Entry<Long, Long> known : map(device.ids, table).entrySet()) {
                    if (syncId == 0 && known.getValue() == localId) syncId = known.getKey();
                }
                if (syncId == 0) {
                    syncId = ++lastSyncId;
                    map(account.origins, table).put(syncId, localId);
                }
                Map<String, String> values = new HashMap<>();
                for (java.util.Iterator<String> keys = item.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (!List.of("_id", "sync_id", "updated").contains(key)) values.put(key, item.getString(key));
                }
                map(account.rows, table).put(syncId, values);
                int version = map(account.versions, table).merge(syncId, 1, Integer::sum);
                map(device.ids, table).put(syncId, localId);
                map(device.confirmed, table).put(syncId, version);
                ids.put(new JSONObject().put("_id", localId).put("sync_id", syncId));
            }
            confirmed.put(table, ids);
        }
        if (confirmed.length() > 0) answer.put("confirm", confirmed);

        JSONArray updatePhoto = data.optJSONArray("update_photo");
        JSONArray photosConfirmed = new JSONArray();
        for (int i = 0; updatePhoto != null && i < updatePhoto.length(); i++) {
            JSONObject item = updatePhoto.getJSONObject(i);
            long localId = item.getLong("_id");
            for (Map.Entry<Long, Long> known : map(device.ids, "photos").entrySet()) {
                if (known.getValue() != localId) continue;
                byte[] photo = Base64.getMimeDecoder().decode(item.getString("target_data"));
                account.photos.put(known.getKey(), photo);
                device.photos.add(known.getKey());
                photosConfirmed.put(new JSONObject().put("_id", localId).put("target_type", item.getString("target_type"))
                        .put("size", photo.length));
            }
        }
        if (photosConfirmed.length() > 0) answer.put("confirm_photo", photosConfirmed);

        // What the device lacks: rows whose version it has not confirmed, then one photo.
        JSONObject send = new JSONObject();
        int due = 0, left = 0, sent = 0;
        for (String table : TABLES) {
            JSONArray items = new JSONArray();
            for (Map.Entry<Long, Map<String, String>> row : map(account.rows, table).entrySet()) {
                if (table.equals("options") && (LOCAL_OPTIONS.contains(row.getValue().get("name"))
                        || row.getValue().getOrDefault("name", "").startsWith("sync_"))) continue;
                due++;
                int version = map(account.versions, table).get(row.getKey());
                if (map(device.confirmed, table).getOrDefault(row.getKey(), -1) == version) continue;
                if (sent == SYNC_BATCH) {
                    left++;
                    continue;
                }
                JSONObject item = new JSONObject(row.getValue());
                item.remove("updated_photo");
                Long localId = map(device.ids, table).get(row.getKey());
                // A row new to this device keeps the _id it had where it was made, so the ids
                // that other rows hold stay valid on a restore; options are matched by name.
                item.put("_id", table.equals("options") ? 0 : localId != null ? localId : map(account.origins, table).get(row.getKey()));
                item.put("sync_id", row.getKey());
                items.put(item);
                map(device.sent, table).put(row.getKey(), version);
                sent++;
            }
            if (items.length() > 0) send.put(table, items);
        }
        if (send.length() > 0) answer.put("update", send);

        int photosDue = account.photos.size(), photosLeft = 0;
        for (Map.Entry<Long, byte[]> photo : account.photos.entrySet()) {
            if (device.photos.contains(photo.getKey())) continue;
            Long localId = map(device.ids, "photos").get(photo.getKey());
            if (!data.optBoolean("ready_exchange_photo") || localId == null || answer.has("update_photo")) {
                photosLeft++;
                continue;
            }
            answer.put("update_photo", new JSONArray().put(new JSONObject().put("_id", localId).put("sync_id", photo.getKey())
                    .put("target_type", account.rows.get("photos").get(photo.getKey()).get("target_type"))
                    .put("target_data", Base64.getMimeEncoder().encodeToString(photo.getValue()))));
        }
        answer.put("sync_percent", due == 0 ? 100 : 100 * (due - left) / due);
        answer.put("sync_photo_percent", photosDue == 0 ? 100 : 100 * (photosDue - photosLeft) / photosDue);
        return answer;
    }

    static <V> Map<Long, V> map(Map<String, Map<Long, V>> tables, String table) {
        return tables.computeIfAbsent(table, t -> new HashMap<>());
    }

    /** Creates an unconfirmed account; its confirmation code goes to the log. */
    public Account register(String login, String password, String name, String surname, String phone, String salon) {
        Account account = new Account();
        account.login = login;
        account.password = password;
        account.name = name;
        account.surname = surname;
        account.phone = phone;
        account.salon = salon;
        account.token = newToken();
        account.code = String.valueOf(1000 + random.nextInt(9000));
        accounts.put(login, account);
        log("registered " + login + ", code: " + account.code);
        return account;
    }

    String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static JSONObject signedIn(Account account) throws JSONException {
        return new JSONObject().put("login", account.login).put("name", account.name)
                .put("surname", account.surname).put("password", account.token);
    }

    static String ok(Object result) throws JSONException {
        JSONObject answer = new JSONObject().put("status", "OK");
        if (result != null) answer.put("result", result);
        return answer.toString();
    }

    static String error(int number) {
        return "{\"status\":\"ERROR\",\"error_num\":" + number + "}";
    }

    /** The colour catalogue, stubs/server/colors.json: groups, each with its colours. */
    static List<JSONObject> colors() throws IOException, JSONException {
        JSONArray all = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/server/colors.json")), StandardCharsets.UTF_8));
        List<JSONObject> groups = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) groups.add(all.getJSONObject(i));
        return groups;
    }

    /** The colours of the given groups, typed by their group's name. */
    static JSONArray colors(String[] groupIds) throws IOException, JSONException {
        JSONArray answer = new JSONArray();
        for (JSONObject group : colors()) {
            if (!List.of(groupIds).contains(String.valueOf(group.getInt("id")))) continue;
            JSONArray colors = group.getJSONArray("colors");
            for (int i = 0; i < colors.length(); i++) {
                JSONObject color = colors.getJSONObject(i);
                answer.put(new JSONObject().put("id", color.getInt("id")).put("type", group.getString("name"))
                        .put("name", color.getString("name")).put("sort", i + 1).put("color", color.getString("color")));
            }
        }
        return answer;
    }

    static int appVersionCode() {
        try {
            Matcher m = Pattern.compile("android:versionCode=\"(\\d+)\"")
                    .matcher(new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), StandardCharsets.UTF_8));
            return m.find() ? Integer.parseInt(m.group(1)) : 1;
        } catch (IOException e) {
            return 1;
        }
    }
}
