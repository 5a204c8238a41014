package vip.qufenqian.crayfish.wxapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for WeChat's OAuth API, a sign-in service that can't be reached here: a small HTTP
 * server on 127.0.0.1 that trades one-time auth codes for tokens and tokens for the user's info.
 */
public final class WeChatApiStub implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, JSONObject> usersByCode = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> usersByToken = new ConcurrentHashMap<>();
    private final AtomicInteger serial = new AtomicInteger();

    /** Serves the app registered in WeChat with this id and secret. */
    public WeChatApiStub(String appId, String appSecret) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/sns/oauth2/access_token", exchange -> {
            Map<String, String> query = query(exchange);
            if (!appId.equals(query.get("appid")) || !appSecret.equals(query.get("secret"))) {
                answer(exchange, error(40125, "invalid appsecret"));
                return;
            }
            // A code here works once but never expires, whereas WeChat's codes also lapse if
            // unused for five minutes.
            JSONObject user = usersByCode.remove(String.valueOf(query.get("code")));
            if (user == null) {
                answer(exchange, error(40029, "invalid code"));
                return;
            }
            String token = "token" + serial.incrementAndGet();
            usersByToken.put(token, user);
            // The token reply carries only access_token and openid, whereas WeChat's also includes
            // expires_in, refresh_token and scope.
            answer(exchange, json("access_token", token, "openid", user.optString("openid")));
        });
        server.createContext("/sns/userinfo", exchange -> {
            JSONObject user = usersByToken.get(String.valueOf(query(exchange).get("access_token")));
            answer(exchange, user != null ? user : error(40001, "invalid credential"));
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Plays the user confirming the sign-in in WeChat; returns the one-time auth code. */
    public String authorize(JSONObject userInfo) {
        String code = "code" + serial.incrementAndGet();
        usersByCode.put(code, userInfo);
        return code;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        return params;
    }

    private static JSONObject error(int code, String message) {
        return json("errcode", code, "errmsg", message);
    }

    private static JSONObject json(String key1, Object value1, String key2, Object value2) {
        try {
            return new JSONObject().put(key1, value1).put(key2, value2);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
