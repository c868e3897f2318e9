// Stand-in for the app's backend (HTTP API and chat broker); not the real server.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** The HTTP side: /api/... answers {code, message, data}; /images/... and /avatars/... answer bytes. */
final class Api implements HttpHandler {
    private final Store store;
    private final StandInServer server;

    Api(Store store, StandInServer server) {
        this.store = store;
        this.server = server;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host == null || host.isEmpty() ? "127.0.0.1:" + server.httpPort() : host);
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/images/") || path.startsWith("/avatars/")) {
                String name = path.substring(path.indexOf('/', 1) + 1);
                byte[] bytes = null;
                if (name.matches("[A-Za-z0-9._-]+") && !name.contains("..")) {
                    if (path.startsWith("/images/")) {
                        bytes = StandInServer.dataFile("images/" + name);
                    } else {
                        synchronized (store) {
                            bytes = store.avatarFile(name);
                        }
                    }
                }
                String type = name.endsWith(".png") ? "image/png" : "image/jpeg";
                send(ex, bytes == null ? 404 : 200, bytes == null ? "text/plain" : type,
                        bytes == null ? "not found".getBytes(StandardCharsets.UTF_8) : bytes);
                return;
            }
            JSONObject answer;
            try {
                if (!path.startsWith("/api/")) {
                    throw new Store.Fail(404, "接口不存在");
                }
                String name = path.substring(5).replaceAll("/+$", "");
                Map<String, String> p = new HashMap<>();
                parseForm(ex.getRequestURI().getRawQuery(), p);
                String contentType = ex.getRequestHeaders().getFirst("Content-Type");
                if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                    parseForm(new String(body, StandardCharsets.UTF_8), p);
                }
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                String token = auth == null ? null : auth.replaceFirst("(?i)^\\s*Bearer\\s+", "").trim();
                boolean post = ex.getRequestMethod().equalsIgnoreCase("POST");
                synchronized (store) {
                    answer = route(name, post, p, store.accountFor(token), body, contentType, base);
                }
            } catch (Store.Fail f) {
                answer = envelope(f.code, f.getMessage(), null);
            } catch (RuntimeException e) {
                e.printStackTrace();
                answer = envelope(500, "服务器错误", null);
            }
            send(ex, 200, "application/json; charset=utf-8",
                    JSON.toJSONString(answer, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private JSONObject route(String name, boolean post, Map<String, String> p, Integer caller, byte[] body,
                             String contentType, String base) {
        switch (name) {
            case "first_screen":
                return ok(store.firstScreen(q(p, "city"), q(p, "lat"), q(p, "lng"), caller, base));
            case "chatrooms/update":
                return ok(store.chatroomsUpdate(q(p, "since"), caller, base));
            case "retailers":
                return ok(store.retailers());
            case "cinemas":
                return ok(store.cinemas(q(p, "city"), caller));
            case "cities":
                return ok(store.cities());
            case "schedules":
                return ok(store.schedules(q(p, "cinema_id"), q(p, "date"), caller, base));
            case "favourites/add":
            case "favourites/remove":
                store.favourite(Store.need(caller), q(p, "cinema_id"), name.endsWith("add"));
                return ok(null);
            case "favourites":
                return ok(store.favourites(Store.need(caller)));
            case "chatroom":
                return ok(store.chatroom(q(p, "chatroom_id"), caller, base));
            case "chatroom/history":
                return ok(store.history(q(p, "chatroom_id"), q(p, "last_message_id"), q(p, "per_count"), base));
            case "chatroom/join":
                return ok(store.join(Store.need(caller), q(p, "chatroom_id")));
            case "chatroom/ticket":
                return ok(store.ticket(Store.need(caller), q(p, "chatroom_id")));
            case "chatroom/chaters":
                return ok(store.chaters(q(p, "chatroom_id"), base));
            case "movie":
                return ok(store.movie(q(p, "movie_id"), base));
            case "ticket/update":
                return ok(store.updateTicket(Store.need(caller), q(p, "ticket_id"), q(p, "seats"), q(p, "price"),
                        q(p, "fee"), q(p, "retailer_id")));
            case "ticket/delete":
                store.deleteTicket(Store.need(caller), q(p, "ticket_id"));
                return ok(null);
            case "my/chatrooms":
                return ok(store.myChatrooms(Store.need(caller), base));
            case "account/login":
                return store.login(q(p, "mobile"), q(p, "password"), base);
            case "account/verfy_code":
                store.verifyCode(q(p, "mobile"), q(p, "type"));
                return envelope(0, "验证码已发送", null);
            case "account/register":
                store.register(q(p, "mobile"), q(p, "password"), q(p, "code"));
                return envelope(0, "注册成功", null);
            case "account/reset_password":
                store.resetPassword(q(p, "mobile"), q(p, "password"), q(p, "code"));
                return envelope(0, "密码已重置", null);
            case "account/change_password":
                store.changePassword(Store.need(caller), q(p, "phone"), q(p, "old_password"), q(p, "new_password"));
                return envelope(0, "密码已修改", null);
            case "account/profile":
                return ok(store.profile(Store.need(caller), q(p, "nickname"), q(p, "gender"), q(p, "favloc"), base));
            case "account/avatar":
                return ok(store.avatar(Store.need(caller), part(body, contentType, "avatar"), base));
            case "report":
                store.report(q(p, "content"), caller);
                return envelope(0, "感谢您的反馈", null);
            case "settings":
                return ok(store.settings(Store.need(caller), post ? p : null));
            default:
                throw new Store.Fail(404, "接口不存在");
        }
    }

    private static String q(Map<String, String> p, String key) {
        return p.getOrDefault(key, "");
    }

    private static JSONObject ok(Object data) {
        return envelope(0, "成功", data);
    }

    private static JSONObject envelope(int code, String message, Object data) {
        JSONObject o = new JSONObject(true);
        o.put("code", code);
        o.put("message", message);
        o.put("data", data);
        return o;
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException ignored) {
                // a malformed pair is skipped
            }
        }
    }

    /** The bytes of the multipart/form-data part called {@code name}, or null. */
    static byte[] part(byte[] body, String contentType, String name) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return null;
        }
        String boundary = "--" + contentType.substring(b + 9).split(";")[0].replace("\"", "").trim();
        String all = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
        for (String chunk : all.split(java.util.regex.Pattern.quote(boundary))) {
            int end = chunk.indexOf("\r\n\r\n");
            if (end < 0 || !chunk.substring(0, end).matches("(?is).*\\bname=\"" + name + "\".*")) {
                continue;
            }
            String data = chunk.substring(end + 4);
            data = data.endsWith("\r\n") ? data.substring(0, data.length() - 2) : data;
            return data.getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
