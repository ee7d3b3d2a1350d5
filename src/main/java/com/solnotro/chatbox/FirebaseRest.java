package com.solnotro.chatbox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Blocking calls on the Realtime Database over its REST API (paths without a leading slash, e.g.
 * "users/uid"). Run them off the main thread. Cloud makes the same calls asynchronously.
 */
public class FirebaseRest {
    /** The database's address. */
    static final String DB_URL = "https://chatbox-default-rtdb.firebaseio.com/";

    private static volatile String idToken;

    /** The signed-in user's ID token, sent with every call; null sends none. */
    public static void setIdToken(String token) { idToken = token; }

    /** Status and body of one call. */
    public static class Result {
        public final boolean ok;
        public final int code;
        public final String body;
        Result(int code, String body) { this.ok = code >= 200 && code < 300; this.code = code; this.body = body; }
    }

    /** A name in its canonical key form; the same form as Cloud.normUser. */
    public static String safeKey(String name) { return Cloud.normUser(name); }

    /** The key of the chat between two users; the same key as MainActivity.chatId. */
    public static String chatId(String a, String b) { return MainActivity.chatId(a, b); }

    /**
     * One request. pathAndQuery is relative to the database and already carries ".json" and any
     * query (orderBy, startAt, limitToLast ...).
     */
    static Result request(String method, String pathAndQuery, String body) {
        String url = DB_URL + pathAndQuery;
        String tk = idToken;
        if (tk != null && !tk.isEmpty()) url += (url.contains("?") ? "&" : "?") + "auth=" + tk;
        return http(method, url, body);
    }

    /** One HTTP call with an optional JSON body. Never throws: a failed connection gives code 0. */
    static Result http(String method, String url, String body) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(20000);
            // HttpURLConnection has no PATCH; the database takes it as an override header.
            c.setRequestMethod("PATCH".equals(method) ? "POST" : method);
            if ("PATCH".equals(method)) c.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream os = c.getOutputStream();
                os.write(body.getBytes("UTF-8"));
                os.close();
            }
            int code = c.getResponseCode();
            return new Result(code, readAll(code < 400 ? c.getInputStream() : c.getErrorStream()));
        } catch (IOException e) {
            return new Result(0, e.toString());
        } finally {
            if (c != null) c.disconnect();
        }
    }

    static String readAll(InputStream in) throws IOException {
        if (in == null) return "";
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        in.close();
        return bos.toString("UTF-8");
    }

    private static Result check(Result r) throws IOException {
        if (!r.ok) throw new IOException("database " + (r.code == 0 ? "unreachable" : "http " + r.code) + ": " + r.body);
        return r;
    }

    /** The object at path, or null when there is nothing there (or it is not an object). */
    public static JSONObject get(String path) throws Exception {
        String body = check(request("GET", path + ".json", null)).body.trim();
        return body.startsWith("{") ? new JSONObject(body) : null;
    }

    public static Result getRaw(String pathAndQuery) { return request("GET", pathAndQuery, null); }

    public static void put(String path, JSONObject value) throws Exception { putRaw(path, value.toString()); }

    /** Writes any JSON text ("null" deletes). */
    public static void putRaw(String path, String json) throws Exception { check(request("PUT", path + ".json", json)); }

    public static void patch(String path, JSONObject fields) throws Exception { check(request("PATCH", path + ".json", fields.toString())); }

    /** Adds a child under a new time-ordered key and answers that key. */
    public static String post(String path, JSONObject value) throws Exception {
        return new JSONObject(check(request("POST", path + ".json", value.toString())).body).getString("name");
    }

    public static void delete(String path) throws Exception { check(request("DELETE", path + ".json", null)); }

    /** True when the database answers at all. */
    public static boolean isBackendAvailable() { return request("GET", ".json?shallow=true", null).ok; }
}
