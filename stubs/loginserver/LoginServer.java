package loginserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the account server (a sign-in service that can't be had here). It answers the
 * app's login form (POST /login) from its own data file of accounts and servers, binds an account
 * to the first device that logs in, and records push-id updates (POST /push).
 * Start: mvn -q compile exec:java [-Dexec.args="PORT DATA_FILE"] (8085 and stubs/loginserver/data.json).
 */
public class LoginServer {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.US);

    private final JSONObject data;
    private final HttpServer server;
    public final Map<String, String> pushIds = new ConcurrentHashMap<>();

    public LoginServer(int port, File dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/login", exchange -> answer(exchange, login(form(exchange))));
        server.createContext("/push", exchange -> {
            Map<String, String> form = form(exchange);
            pushIds.put(form.get("username"), form.get("push_id"));
            answer(exchange, new JSONObject(Map.of("response_code", "1")));
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized JSONObject login(Map<String, String> form) {
        try {
            JSONObject account = data.getJSONObject("accounts").optJSONObject(String.valueOf(form.get("username")));
            if (account == null || !account.getString("password").equals(form.get("password"))) {
                return refuse("Invalid username or password");
            }
            String validity = account.getString("validity_date");
            long days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(validity, DATE));
            if (days < 0) {
                return refuse("Your account expired on " + validity);
            }
            String device = account.optString("udid");
            if (device.isEmpty()) {
                account.put("udid", form.get("udid"));
            } else if (!device.equals(form.get("udid"))) {
                return refuse("You cannot use this account on another device");
            }
            return new JSONObject().put("response_code", "1").put("validity_date", validity)
                    .put("expire_in_days", String.valueOf(days)).put("ip_bundle", data.getJSONArray("servers"));
        } catch (JSONException e) {
            return refuse(e.getMessage());
        }
    }

    private static JSONObject refuse(String message) {
        return new JSONObject(Map.of("response_code", "0", "message", message));
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    private static void answer(HttpExchange exchange, JSONObject response) throws IOException {
        byte[] body = response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        File dataFile = new File(args.length > 1 ? args[1] : "stubs/loginserver/data.json");
        new LoginServer(port, dataFile);
        System.out.println("Login server on http://localhost:" + port + "/login, accounts from " + dataFile);
    }
}
