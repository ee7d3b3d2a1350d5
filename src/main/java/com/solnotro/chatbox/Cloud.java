package com.solnotro.chatbox;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

import org.json.JSONObject;

/**
 * The sign-in generation's asynchronous calls: the Realtime Database (paths such as
 * "/users/alice") and the email-link sign-in service. Callbacks run on the main thread.
 */
public class Cloud {
    public interface Cb<T> { void ok(T result); void err(String message); }

    /** Email-link sign-in service. */
    static final String AUTH_URL = "https://identitytoolkit.googleapis.com/v1/accounts:";
    /** Where the emailed sign-in link points; LinkHandlerActivity opens it. */
    static final String SIGNIN_LINK_URL = "https://chatbox-signin.example/finish";

    private static final Handler UI = new Handler(Looper.getMainLooper());

    private interface Call<T> { T run() throws Exception; }

    private static <T> void async(final Call<T> call, final Cb<T> cb) {
        new Thread(new Runnable() { public void run() {
            try {
                final T r = call.run();
                UI.post(new Runnable() { public void run() { cb.ok(r); } });
            } catch (final Exception e) {
                UI.post(new Runnable() { public void run() { cb.err(e.getMessage()); } });
            }
        }}).start();
    }

    private static Call<String> db(final String method, final String path, final String json) {
        return new Call<String>() { public String run() throws Exception {
            String p = path.startsWith("/") ? path.substring(1) : path;
            FirebaseRest.Result r = FirebaseRest.request(method, p + ".json", json);
            if (!r.ok) throw new Exception(r.code == 0 ? "network: " + r.body : "http " + r.code + ": " + r.body);
            return r.body;
        }};
    }

    /** The JSON text at path; "null" when there is nothing. */
    public static void get(Context c, String path, Cb<String> cb) { async(db("GET", path, null), cb); }
    public static void put(Context c, String path, String json, Cb<String> cb) { async(db("PUT", path, json), cb); }
    public static void patch(Context c, String path, String json, Cb<String> cb) { async(db("PATCH", path, json), cb); }

    /** Whether the database can be reached; never calls err. */
    public static void ping(Context c, Cb<Boolean> cb) {
        async(new Call<Boolean>() { public Boolean run() { return FirebaseRest.isBackendAvailable(); } }, cb);
    }

    /** POSTs a JSON body to the sign-in service and answers its JSON reply. */
    static JSONObject auth(String url, JSONObject body) throws Exception {
        FirebaseRest.Result r = FirebaseRest.http("POST", url, body.toString());
        if (r.code == 0) throw new Exception("network: " + r.body);
        if (!r.ok) {
            JSONObject err = new JSONObject(r.body).optJSONObject("error");
            throw new Exception(err != null ? err.optString("message", "http " + r.code) : "http " + r.code);
        }
        return new JSONObject(r.body);
    }

    /** Asks the sign-in service to email a sign-in link to this address. */
    public static void sendSignInLink(Context c, final String email, Cb<Void> cb) {
        async(new Call<Void>() { public Void run() throws Exception {
            JSONObject b = new JSONObject();
            b.put("requestType", "EMAIL_SIGNIN");
            b.put("email", email);
            b.put("continueUrl", SIGNIN_LINK_URL);
            b.put("canHandleCodeInApp", true);
            auth(AUTH_URL + "sendOobCode?key=" + FcmHelper.API_KEY, b);
            return null;
        }}, cb);
    }

    /** Completes sign-in with the link's one-time code; the uid and tokens go into Prefs. Answers the ID token. */
    public static void signInWithEmailLink(final Context c, final String email, final String oobCode, Cb<String> cb) {
        final Context app = c.getApplicationContext();
        async(new Call<String>() { public String run() throws Exception {
            JSONObject b = new JSONObject();
            b.put("email", email);
            b.put("oobCode", oobCode);
            JSONObject r = auth(AUTH_URL + "signInWithEmailLink?key=" + FcmHelper.API_KEY, b);
            FirebaseAuthRest.saveTokens(app, r.getString("idToken"), r.getString("refreshToken"), r.optString("expiresIn", "3600"));
            Prefs.setUid(app, r.getString("localId"));
            return r.getString("idToken");
        }}, cb);
    }

    /** A username in its canonical form: trimmed, lower case, letters, digits and '_' only. */
    public static String normUser(String u) {
        return u == null ? "" : u.trim().toLowerCase(Locale.US).replaceAll("[^a-z0-9_]", "");
    }

    /** A readable message for an error text from these calls. */
    public static String friendlyErr(String e) {
        if (e == null || e.isEmpty()) return "Something went wrong. Please try again.";
        if (e.startsWith("network")) return "No connection to the server. Check your internet.";
        if (e.contains("INVALID_EMAIL") || e.contains("MISSING_EMAIL")) return "That email address is not valid.";
        if (e.contains("INVALID_OOB_CODE") || e.contains("EXPIRED_OOB_CODE")) return "That link is invalid or expired.";
        if (e.contains("TOO_MANY_ATTEMPTS")) return "Too many attempts. Please wait a moment.";
        if (e.startsWith("http 401") || e.startsWith("http 403")) return "Permission denied by the server.";
        return e.length() > 120 ? e.substring(0, 120) + "…" : e;
    }
}
