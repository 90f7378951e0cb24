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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

    /** One account a registered e-mail. */
    public static class Account {
        public String login, password, name, surname, phone, salon, token, code;
        public boolean confirmed;
    }

    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** The version that get_actual_version answers: by default the app's own. */
    public int versionCode = appVersionCode();
    public boolean versionImportant;
    /** The important alerts that importantAlerts answers: {title, text, link}. */
    public final List<JSONObject> alerts = new ArrayList<>();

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

    static void log(String message) {
        System.out.println("[backend] " + message);
    }

    void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            // "/api/name/more/" → name and the rest of the path
            String[] path = exchange.getRequestURI().getRawPath().substring("/api/".length()).split("/", 2);
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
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
                log("password recovery for " + account.login);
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
