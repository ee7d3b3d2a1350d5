/*
 * Registers this device for push delivery and sends pushes to chat peers, all through hand-built
 * HTTP calls on background threads. Registration fetches an FCM token, retrying and recording why
 * it fails, then creates or updates a player record carrying that token and a uid tag. The issued
 * player id, the queued tags and the diagnostic results live in one private preference file that
 * every helper reads and writes. init, updateUidTag, forceRegisterNow and addTag each start a
 * thread that leads into the same blocking token fetch and registerPlayer path. notifyPeer
 * resolves the recipient uid from the database and hands a text preview to sendPushToUid, which
 * posts it to a notification gateway; failures are swallowed throughout, so pushing stays
 * best-effort.
 */
package com.solnotro.chatbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Push registration and sending over plain REST.
 *
 * register:   POST/PUT OneSignal /players {app_id, device_type, identifier(FCM token), language, tags:{uid}}
 * notifyPeer: POST WORKER_URL  {to_uid, sender_name, message}
 */
public class OneSignalHelper {

    /**
     * Base of the player endpoints. postJson picks PUT or POST by whether a player id follows
     * /players in the URL built from this base.
     */
    private static final String API_BASE = "https://onesignal.com/api/v1";

    // App identification for OneSignal player registration.
    public static final String APP_ID = "YOUR_ONESIGNAL_APP_ID";

    // Notification gateway that receives {to_uid, sender_name, message} and delivers the push.
    private static final String WORKER_URL = "https://chatbox-notify.example/";

    /**
     * Name of the private preference file that holds the player id, the queued tags and the diag_*
     * keys. Every helper below reads and writes this same file.
     */
    private static final String PREFS = "onesignal_cb";
    /**
     * Once a value is saved under this key, registerPlayer sends an update of that player instead
     * of creating a new one.
     */
    private static final String KEY_PLAYER_ID = "player_id";
    /**
     * Holds a JSON object string of tags that addTag queued while no player id existed.
     * takePendingTags empties it whenever it merges the tags.
     */
    private static final String KEY_PENDING_TAGS = "pending_tags";

    // Diagnostic keys shown by getDiagnosticText.
    private static final String KEY_DIAG_TOKEN = "diag_token";
    /**
     * An empty string stored here means the last registration succeeded. getDiagnosticText shows
     * both empty and missing values as NONE.
     */
    private static final String KEY_DIAG_ERROR = "diag_error";
    /**
     * Epoch milliseconds of the last storeDiag call. A value of 0 means no attempt was recorded
     * and is shown as NEVER.
     */
    private static final String KEY_DIAG_TIME = "diag_time";

    /** Store the latest registration attempt result so the diagnostic screen can show it. */
    public static void storeDiag(Context ctx, String token, String error) {
        try {
            // A null context makes the call a no-op, so nothing is recorded.
            if (ctx == null) return;
            SharedPreferences.Editor e = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
            // A null or empty token leaves the previously stored token in place. The last good
            // token therefore survives a failed attempt.
            if (token != null && !token.isEmpty()) e.putString(KEY_DIAG_TOKEN, token);
            // A non-null error overwrites the old one even when it is empty, which is how
            // registerPlayer clears the error on success by passing an empty string.
            if (error != null) e.putString(KEY_DIAG_ERROR, error);
            // The time is stamped on every call, whether it records a success or a failure.
            e.putLong(KEY_DIAG_TIME, System.currentTimeMillis());
            // apply updates the in-memory copy at once and writes to disk later, so a read made
            // right afterwards in this process already sees the new values.
            e.apply();
        } catch (Throwable t) { /* silent */ }
    }

    /** The error message from the most recent FCM token / Installations attempt. */
    private static volatile String lastFcmException = null;

    /** The Firebase Installations ID from the most recent probe, or null if it failed.
     *  See probeInstallations(). */
    private static volatile String lastInstallId = null;

    /** Push-activation diagnostic string: token, player, uid tag, last error, Installations ID,
     *  plus the service and FCM receive logs kept in other preference files. */
    public static String getDiagnosticText(Context ctx) {
        // The whole body is wrapped so that any failure returns a one-line message instead of
        // throwing into the calling screen.
        try {
            if (ctx == null) return "Diagnostic unavailable (no context).";
            SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String token = p.getString(KEY_DIAG_TOKEN, null);
            String playerId = p.getString(KEY_PLAYER_ID, null);
            String error = p.getString(KEY_DIAG_ERROR, null);
            long diagTime = p.getLong(KEY_DIAG_TIME, 0);

            // Current uid — shows whether an Auth session exists.
            String uid = null;
            // A failure reading the uid leaves it null, which is shown as NOT SET, and the rest of
            // the report is still built.
            try { uid = FirebaseAuthRest.getUid(ctx); } catch (Throwable tu) { }

            StringBuilder sb = new StringBuilder();
            sb.append("FCM Token: ");
            if (token != null && !token.isEmpty()) {
                // Long tokens are cut to their first 20 characters plus the full length. For
                // example, a 163-character token shows 20 characters followed by "... (len 163)".
                sb.append(token.length() > 20 ? token.substring(0, 20) + "... (len " + token.length() + ")" : token);
            } else sb.append("NULL (not generated)");
            // The player id comes straight from the stored key, so it reflects the last
            // registration that returned an id.
            sb.append("\nOneSignal Player: ").append((playerId != null && !playerId.isEmpty()) ? playerId : "NOT REGISTERED");
            sb.append("\nUID Tag: ").append((uid != null && !uid.isEmpty()) ? uid : "NOT SET");
            sb.append("\nLast Error: ").append((error != null && !error.isEmpty()) ? error : "NONE");
            // Installations ID line (fetched in probeInstallations()).
            sb.append("\nInstallations ID: ");
            if (lastInstallId != null && !lastInstallId.isEmpty()) {
                // Only the first 20 characters of the ID are shown, with no length suffix.
                sb.append(lastInstallId.length() > 20 ? lastInstallId.substring(0, 20) + "..." : lastInstallId);
            } else {
                sb.append("UNKNOWN (not probed/failed - see Last Error)");
            }
            // The hint appears only when no token was stored and the last recorded failure text
            // contains "api" in any letter case.
            if ((token == null || token.isEmpty()) && lastFcmException != null
                    && lastFcmException.toLowerCase().contains("api")) {
                sb.append("\nHint: API-key error? Check Cloud Console -> Credentials -> API key allows Installations+FCM for com.solnotro.chatbox.");
            }
            // Date.toString renders the time in the device's default time zone.
            sb.append("\nLast Attempt: ").append(diagTime == 0 ? "NEVER" : new java.util.Date(diagTime).toString());

            // FCM receive / service lifecycle diagnostics stored in "chatbox_fcm_diag".
            SharedPreferences d;
            // If the receive-log file cannot be opened, the report ends here, and the service poll
            // section below is skipped as well.
            try {
                d = ctx.getSharedPreferences("chatbox_fcm_diag", Context.MODE_PRIVATE);
            } catch (Throwable td) {
                return sb.toString();
            }

            // Foreground service poll diagnostics stored in "chatbox_svc_diag".
            try {
                // Each secondary section has its own catch, so a failure inside it keeps whatever
                // lines were already appended.
                SharedPreferences sd = ctx.getSharedPreferences("chatbox_svc_diag", Context.MODE_PRIVATE);
                sb.append("\n--- SERVICE POLL (v8.5) ---");
                long lp = sd.getLong("svc_last_poll_at", 0);
                sb.append("\nSvc Last Poll: ").append(lp == 0 ? "NEVER" : new java.util.Date(lp).toString());
                // A count of -1 means no value was ever written.
                sb.append("\nSvc Chats Found: ").append(sd.getInt("svc_chats_found", -1));
                String svcErr = sd.getString("svc_last_error", null);
                sb.append("\nSvc Last Error: ").append(svcErr != null ? svcErr : "NONE");
                long ln = sd.getLong("svc_last_notify_at", 0);
                sb.append("\nSvc Last Notify: ").append(ln == 0 ? "NEVER" : new java.util.Date(ln).toString());
                String lnChat = sd.getString("svc_last_notify_chat", null);
                // The notify-chat line is added only when a value was recorded.
                if (lnChat != null) sb.append("\nSvc Notify Chat: ").append(lnChat);
            } catch (Throwable ts2) { /* silent */ }

            try {
                sb.append("\n--- SERVICE LIFECYCLE (v8.3) ---");
                // Lifecycle times are read as epoch milliseconds, while the receive-log values
                // further down are read as strings that were already formatted.
                long cc = d.getLong("svc_create_called_at", 0);
                sb.append("\nSvc Create Called: ").append(cc == 0 ? "NEVER" : new java.util.Date(cc).toString());
                long cd = d.getLong("svc_create_done_at", 0);
                sb.append("\nSvc Create Done: ").append(cd == 0 ? "NEVER" : new java.util.Date(cd).toString());
                String ce = d.getString("svc_create_error", null);
                sb.append("\nSvc Create Error: ").append(ce == null ? "-" : ce);
                sb.append("\n--- FCM RECEIVE LOG (v8.1) ---");
                String lastAt = d.getString("last_fcm_received_at", null);
                sb.append("\nFCM Received: ").append(lastAt != null ? lastAt : "NEVER");
                String keys = d.getString("last_fcm_keys", null);
                sb.append("\nFCM Keys: ").append(keys != null ? keys : "-");
                sb.append("\nFCM Has Notif: ").append(d.getString("last_fcm_has_notif", "-"));
                String filt = d.getString("last_fcm_filtered", null);
                // The filter and error lines appear only when a value was recorded. The other
                // receive lines always appear, with a placeholder when empty.
                if (filt != null) sb.append("\nFCM Filtered: ").append(filt);
                String rerr = d.getString("last_fcm_error", null);
                if (rerr != null) sb.append("\nFCM Error: ").append(rerr);
                String nAt = d.getString("last_notify_attempt_at", null);
                sb.append("\nNotify Attempt: ").append(nAt != null ? nAt : "NEVER");
                String nOk = d.getString("last_notify_posted_at", null);
                sb.append("\nNotify Posted: ").append(nOk != null ? nOk : "NEVER");
                String nErr = d.getString("last_notify_error", null);
                sb.append("\nNotify Error: ").append(nErr != null ? nErr : "-");
            } catch (Throwable ts) { /* silent */ }

            return sb.toString();
        } catch (Throwable t) {
            // The throwable's toString is appended, so the exception class appears in the text.
            return "Diagnostic unavailable: " + t;
        }
    }

    /** Stores the application context once, then registers the player off the main thread
     *  with the FCM token and uid tag. */
    public static synchronized void init(final Context ctx, String appId) {
        // appCtx is filled in on any call while it is still null. The registration thread starts
        // at most once per process, because inited is checked and set while holding the class
        // lock.
        try {
            if (ctx != null && appCtx == null) appCtx = ctx.getApplicationContext();
            if (inited) return;
            inited = true;
        } catch (Throwable t) {
            return;
        }

        // The thread works in order: Firebase setup first, then the uid, then the tag and the
        // token.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String uid = null;
                try { FcmHelper.init(appCtx); } catch (Throwable t) { }
                try { uid = FirebaseAuthRest.getUid(appCtx); } catch (Throwable u) { }
                try {
                    // addTag runs its own thread. With no stored player id it queues the uid and
                    // registers by itself, so a first launch can start two registrations. Because
                    // registerPlayer is synchronized they run one after the other, and the second
                    // sees the saved id and updates.
                    if (uid != null && !uid.isEmpty()) addTag("uid", uid);
                    // This blocks the thread for up to three attempts of TIMEOUT_MS each, plus the
                    // pauses between attempts and the Installations probe.
                    String t = getFcmTokenBlocking(TIMEOUT_MS);
                    if (t != null && !t.isEmpty()) registerPlayer(t, uid);
                } catch (Throwable ignored) { /* silent: push is best-effort */ }
            }
        }).start();
    }

    /**
     * Always returns null, whatever context is passed.
     */
    @Deprecated
    public static String restApiKey(Context ctx) {
        return null;
    }

    /**
     * Used for the HTTP connect and read timeouts, the Installations wait and each token wait
     * started from the public entry points.
     */
    private static final int TIMEOUT_MS = 15000;
    /**
     * Set once by init and never cleared, so every later init call returns early after filling in
     * appCtx.
     */
    private static volatile boolean inited = false;
    /**
     * Holds the application context captured from the first caller that passes one. addTag and
     * registerPlayer read only this field and do nothing while it is null.
     */
    private static volatile Context appCtx = null;

    /** The cached application context. */
    static Context appContext() { return appCtx; }

    /** Sending is always allowed. */
    public static boolean canSend(Context ctx) { return true; }

    /** Re-registers the player with a fresh FCM token and re-stamps the current uid tag.
     *  Runs off the main thread; never throws. */
    public static void updateUidTag(final Context ctx) {
        try {
            // Capturing the application context here lets addTag and registerPlayer work even if
            // init has never been called.
            if (ctx != null && appCtx == null) appCtx = ctx.getApplicationContext();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Initialize Firebase inside the thread before any calls.
                    try {
                        // Prefers the cached application context and falls back to the caller's
                        // context.
                        FcmHelper.init(appCtx != null ? appCtx : ctx);
                    } catch (Throwable i) { }

                    String uid = null;
                    try { uid = FirebaseAuthRest.getUid(appCtx != null ? appCtx : ctx); } catch (Throwable u) { }
                    try {
                        // Without a signed-in uid the thread ends without touching the player or
                        // fetching a token.
                        if (uid == null || uid.isEmpty()) return;
                        // If init has not run yet, it starts its own registration thread. The
                        // two-second sleep gives that thread a head start, but nothing waits for
                        // it to finish.
                        if (!inited) {
                            try { init(ctx, APP_ID); } catch (Throwable i) { }
                            // Give init a moment before addTag.
                            try { Thread.sleep(2000); } catch (Throwable s) { }
                        }
                        // addTag either updates the stored player's tags or queues the uid and
                        // registers on its own thread, running alongside the registration below.
                        addTag("uid", uid);
                        String freshToken = getFcmTokenBlocking(TIMEOUT_MS);
                        // The player id logged here is the one stored before this registration
                        // runs.
                        try { Log.e("ChatBoxNotify", "updateUidTag uid=" + uid + " token=" + (freshToken == null ? "NULL" : "len" + freshToken.length()) + " player=" + getPlayerId(appCtx != null ? appCtx : ctx)); } catch (Throwable la) {}
                        // registerPlayer is synchronized, so this call waits for any registration
                        // already running on another thread.
                        if (freshToken != null && !freshToken.isEmpty()) registerPlayer(freshToken, uid);
                    } catch (Throwable t) { /* silent: best-effort */ }
                }
            }).start();
        } catch (Throwable ignored) { /* silent */ }
    }

    /**
     * Attach a tag (e.g. uid) to this device's player, together with any tags queued
     * while no player id was known. Without a player id the tag is queued and the
     * player is registered instead.
     */
    public static void addTag(final String key, final String value) {
        try {
            // appCtx is read once into a local so the thread uses one context throughout. A null
            // context, key or value makes the call a no-op.
            final Context ctx = appCtx;
            if (ctx == null || key == null || value == null) return;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Whether a player id is stored decides the path: queue the tag and
                        // register, or update the player's tags directly.
                        String pid = getPlayerId(ctx);
                        if (pid == null || pid.isEmpty()) {
                            // Queue the tag, then register the player with the FCM token + uid.
                            stashPendingTag(ctx, key, value);
                            // Waits 12 seconds per token attempt here, rather than TIMEOUT_MS.
                            String fcm = getFcmTokenBlocking(12000L);
                            if (fcm != null && !fcm.isEmpty()) {
                                String u = null;
                                // The uid read here is put in first, and registerPlayer merges the
                                // queued tags afterwards, so a queued uid tag overwrites it.
                                try { u = FirebaseAuthRest.getUid(ctx); } catch (Throwable ui) { }
                                registerPlayer(fcm, u);
                            }
                            return;
                        }
                        // The new tag goes in first and the queued tags are merged over it, so a
                        // queued value for the same key wins. For example, addTag("uid","b") with
                        // a queued uid of "a" sends uid "a".
                        JSONObject tags = new JSONObject();
                        tags.put(key, value);
                        // Taking the queue also removes it from storage, before the request is
                        // sent.
                        JSONObject pending = takePendingTags(ctx);
                        if (pending != null) {
                            java.util.Iterator<String> it = pending.keys();
                            while (it.hasNext()) {
                                String k = it.next();
                                // optString turns any non-string queued value into its string
                                // form.
                                tags.put(k, pending.optString(k, ""));
                            }
                        }
                        JSONObject body = new JSONObject();
                        body.put("app_id", APP_ID);
                        body.put("tags", tags);
                        // The /players/<id> form makes postJson send a PUT. The reply is not used.
                        postJson(API_BASE + "/players/" + pid, body.toString(), null);
                    } catch (Throwable ignored) { /* silent: best-effort */ }
                }
            }).start();
        } catch (Throwable ignored) { /* silent */ }
    }

    /** Resolves the chat peer's uid and sends them a push with a preview of the message. */
    public static void notifyPeer(final Context ctx, final String chatKey,
                                  final String myUid, final String senderName,
                                  final String text, final String type,
                                  final String peerUsername) {
        try {
            // Nothing is sent without a context and a chat key. All lookups and the send happen on
            // a new thread.
            if (ctx == null || chatKey == null || chatKey.isEmpty()) return;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The recipient is resolved from peerUsername (/usernames/<u>.uid); the chat's
                        // presence keys (excluding my own uid) are only used when that yields nothing.
                        String peer = null;
                        if (peerUsername != null && !peerUsername.trim().isEmpty()) {
                            try {
                                // safeKey is applied to the username before it becomes a path
                                // segment.
                                JSONObject un = FirebaseRest.get("usernames/" + FirebaseRest.safeKey(peerUsername));
                                // A missing uid field yields an empty string, which falls through
                                // to the presence lookup.
                                if (un != null) peer = un.optString("uid", "");
                            } catch (Throwable u2) { }
                        }
                        if (peer == null || peer.isEmpty()) {
                            try {
                                JSONObject presence = FirebaseRest.get("chats/" + chatKey + "/presence");
                                if (presence != null) {
                                    java.util.Iterator<String> it = presence.keys();
                                    while (it.hasNext()) {
                                        String u = it.next();
                                        // With no myUid to compare against, no key is skipped and
                                        // the first presence key is taken as the peer.
                                        if (myUid != null && !myUid.isEmpty() && u.equals(myUid)) continue;
                                        // Only the first key that passes is used, in the JSON
                                        // object's key order, so a chat with several other members
                                        // notifies just one of them.
                                        peer = u; break;
                                    }
                                }
                            } catch (Throwable p2) { }
                        }
                        try { Log.e("ChatBoxNotify", "notifyPeer chat=" + chatKey + " peerUser=" + peerUsername + " peerUid=" + peer); } catch (Throwable la) {}
                        // When neither source yields a uid, nothing is sent.
                        if (peer == null || peer.isEmpty()) return;

                        String preview = previewFor(type, text);
                        JSONObject data = new JSONObject();
                        data.put("chatId", chatKey);
                        data.put("from", senderName != null ? senderName : "");
                        data.put("type", type != null ? type : "text");
                        // A null or empty sender name becomes "ChatBox" as the push title.
                        sendPushToUid(ctx, peer, senderName != null && !senderName.isEmpty() ? senderName : "ChatBox", preview, data);
                    } catch (Throwable ignored) { /* silent: push is best-effort */ }
                }
            }).start();
        } catch (Throwable ignored) { /* silent */ }
    }

    /** Posts {to_uid, sender_name, message} to the notification worker and logs its reply. */
    public static void sendPushToUid(Context ctx, String toUid, String fromName,
                                     String text, JSONObject data) {
        // Runs on the calling thread, which notifyPeer supplies. On Android a network call on the
        // main thread throws, and the catch would swallow it, so nothing would be sent.
        HttpURLConnection conn = null;
        try {
            JSONObject payload = new JSONObject();
            payload.put("to_uid", toUid);
            payload.put("sender_name", fromName != null ? fromName : "ChatBox");
            // A null message falls back to "New message", and a null sender name falls back to
            // "ChatBox".
            payload.put("message", text != null ? text : "New message");

            conn = (HttpURLConnection) new URL(WORKER_URL).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            // The body must be written before getResponseCode, which sends the request and waits
            // for the status.
            OutputStream os = conn.getOutputStream();
            os.write(payload.toString().getBytes("UTF-8"));
            os.flush(); os.close();

            int code = conn.getResponseCode();
            String body = "";
            // Best-effort capture of the reply body for the log; failures are silent.
            try {
                // For error statuses the body comes from the error stream, which may be null.
                // getInputStream would throw on those statuses.
                InputStream in = (code >= 400) ? conn.getErrorStream()
                        : conn.getInputStream();
                if (in != null) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // The bytes are collected whole before decoding, so multi-byte UTF-8
                    // characters split across reads still decode correctly.
                    byte[] buf = new byte[512]; int n;
                    while ((n = in.read(buf)) != -1) bos.write(buf, 0, n);
                    in.close();
                    body = bos.toString("UTF-8");
                }
            } catch (Throwable ig) { }
            // The logged reply is capped at 200 characters.
            try { Log.e("ChatBoxNotify", "worker to_uid=" + toUid + " code=" + code + " resp=" + (body.length() > 200 ? body.substring(0, 200) : body)); } catch (Throwable ig) {}
        } catch (Throwable ignored) {
            /* silent: push is best-effort */
        } finally {
            // disconnect runs after both success and failure.
            if (conn != null) { try { conn.disconnect(); } catch (Throwable ig) { } }
        }
    }

    // === internals ==========================================================

    /** POST (or PUT once the player id is known) this device's player with the FCM token as
     *  identifier and the uid plus queued tags. Stores the issued player id and records the
     *  outcome for the diagnostic screen. */
    private static synchronized void registerPlayer(String fcmToken, String uid) {
        try {
            // Because the method is synchronized on the class, registrations from the threads that
            // init, addTag, updateUidTag and forceRegisterNow start run one at a time. Each one
            // sees the player id the previous one saved.
            Context ctx = appCtx;
            if (ctx == null) return;
            JSONObject body = new JSONObject();

            body.put("app_id", APP_ID);
            // device_type 1 = Android (FCM).
            body.put("device_type", 1);
            body.put("identifier", fcmToken);
            body.put("language", "en");
            // Tags saved with the player: uid (targeting key) + any queued tags.
            JSONObject tags = new JSONObject();
            // The uid tag is added only when a uid is known. Otherwise the player is saved with
            // only the queued tags, or with none.
            if (uid != null && !uid.isEmpty()) tags.put("uid", uid);
            // Queued tags are merged after uid and override it when a key clashes. Taking them
            // also removes them from storage.
            JSONObject pending = takePendingTags(ctx);
            if (pending != null) {
                java.util.Iterator<String> it = pending.keys();
                while (it.hasNext()) { String k = it.next(); tags.put(k, pending.optString(k, "")); }
            }
            body.put("tags", tags);

            String existingId = getPlayerId(ctx);
            String response;
            // With a stored id the URL ends in /players/<id>, which postJson turns into a PUT.
            // Otherwise a POST to /players creates the player.
            if (existingId != null && !existingId.isEmpty()) {
                // UPDATE the existing player with the new token + tags.
                response = postJson(API_BASE + "/players/" + existingId, body.toString(), null);
            } else {
                response = postJson(API_BASE + "/players", body.toString(), null);
            }

            // The logged response is capped at 200 characters.
            try { Log.e("ChatBoxNotify", "registerPlayer uid=" + uid + " resp=" + (response == null ? "NULL" : (response.length() > 200 ? response.substring(0, 200) : response))); } catch (Throwable la) {}

            // postJson also returns error bodies. A JSON reply without an id records its text as
            // the error, while a non-JSON reply throws while parsing and ends in the outer catch
            // with no diagnostic stored.
            if (response != null) {
                JSONObject obj = new JSONObject(response);
                String id = obj.optString("id", "");
                if (!id.isEmpty()) {
                    // Saving the id makes every later registration, and addTag, target this
                    // player.
                    savePlayerId(ctx, id);
                    // The empty error string overwrites any earlier error, so the report then
                    // shows NONE.
                    storeDiag(ctx, fcmToken, "");   // success: player ID persisted
                } else {
                    storeDiag(ctx, fcmToken, "OneSignal /players gave no id: " +
                            (response.length() > 200 ? response.substring(0, 200) : response));
                }
            } else {
                // postJson returns null both on a network failure and when the connection supplies
                // no body stream.
                storeDiag(ctx, fcmToken, "OneSignal /players NO RESPONSE (network?)");
            }
        } catch (Throwable ignored) { /* silent: push is best-effort */ }
    }

    /** Sends JSON with PUT for a player-update URL, POST otherwise. Returns the response body
     *  (error body for codes >= 400), or null if there is none or on failure. authKey, when
     *  given, is sent as Basic authorization. */
    private static String postJson(String urlStr, String jsonBody, String authKey) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            // A URL counts as an update when /players/ is followed by more text. For example,
            // .../players/abc gets PUT and .../players gets POST. Any other URL also gets POST.
            boolean isPlayerUpdate = urlStr.contains("/players/") && !urlStr.endsWith("/players");
            String method = isPlayerUpdate ? "PUT" : "POST";
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Every call in this class passes null here, so no Authorization header is sent.
            if (authKey != null && !authKey.isEmpty()) {
                conn.setRequestProperty("Authorization", "Basic " + authKey);
            }
            OutputStream os = conn.getOutputStream();
            os.write(jsonBody.getBytes("UTF-8"));
            os.flush(); os.close();

            int code = conn.getResponseCode();
            // The error stream is used for statuses of 400 and above, so the caller receives the
            // error body instead of null.
            InputStream stream = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();
            if (stream == null) return null;
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            reader.close();
            return sb.toString();
        } catch (Throwable ignored) {
            // Any failure, whether building the URL, connecting or reading, returns null.
            return null; // silent
        } finally {
            try { if (conn != null) conn.disconnect(); } catch (Throwable ig) { }
        }
    }

    /** Probes Firebase Installations and stores the installations ID in lastInstallId, or the
     *  failure reason in lastFcmException. */
    private static void probeInstallations() {
        try {
            // Each early exit leaves lastInstallId untouched, so an ID from an earlier successful
            // probe still shows on the diagnostic screen.
            if (appCtx == null) { lastFcmException = "Installations probe: no application context (OneSignalHelper.init not run)"; return; }
            boolean fcmReady;
            // FcmHelper.init reports readiness as a boolean. When it returns false, its own last
            // error text is recorded.
            try { fcmReady = FcmHelper.init(appCtx); } catch (Throwable t) { lastFcmException = "Installations probe: FcmHelper.init threw: " + t; return; }
            if (!fcmReady) { lastFcmException = "Installations probe: FcmHelper.init FAILED: " + FcmHelper.lastInitError(); return; }

            // Make sure Firebase is initialized before touching FirebaseInstallations.getInstance(),
            // so a failure is recorded instead of escaping.
            FirebaseApp app;
            try {
                // Checking the default app first means that an uninitialized Firebase is recorded
                // as a reason rather than surfacing later from getInstance.
                app = FirebaseApp.getInstance();
            } catch (Throwable t) {
                try { Log.e("ChatBoxNotify", "Installations probe: FirebaseApp.getInstance() FAILED: " + t); } catch (Throwable ig) {}
                lastFcmException = "Installations probe: FirebaseApp not initialized: " + t;
                return;
            }
            if (app == null) {
                try { Log.e("ChatBoxNotify", "Installations probe: FirebaseApp.getInstance() returned null"); } catch (Throwable ig) {}
                lastFcmException = "Installations probe: FirebaseApp.getInstance() returned null";
                return;
            }

            FirebaseInstallations installations;
            try {
                installations = FirebaseInstallations.getInstance();
            } catch (Throwable t) {
                try { Log.e("ChatBoxNotify", "Installations probe: getInstance() threw: " + t); } catch (Throwable ig) {}
                lastFcmException = "Installations probe: getInstance() threw: " + t;
                return;
            }
            if (installations == null) {
                try { Log.e("ChatBoxNotify", "Installations probe: FirebaseInstallations.getInstance() returned null (FirebaseApp not initialized or components not discovered)"); } catch (Throwable ig) {}
                lastFcmException = "Installations probe: FirebaseInstallations.getInstance() returned null (FirebaseApp not initialized or components not discovered)";
                return;
            }

            // The latch turns the asynchronous Task into a blocking wait. The listener always
            // counts down, even if reading the result throws.
            final CountDownLatch latch = new CountDownLatch(1);
            final AtomicReference<String> idOut = new AtomicReference<String>(null);
            final AtomicReference<String> errOut = new AtomicReference<String>(null);
            // A listener added without an executor is delivered on the main thread, so this method
            // must run on another thread or the wait always reaches its timeout.
            installations.getId().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override public void onComplete(Task<String> task) {
                    try {
                        if (task.isSuccessful()) idOut.set(task.getResult());
                        else if (task.getException() != null) errOut.set(String.valueOf(task.getException()));
                    } catch (Throwable c) { }
                    latch.countDown();
                }
            });
            // The await result is ignored. On a timeout both holders are still null, so nothing is
            // recorded.
            latch.await(TIMEOUT_MS, TimeUnit.MILLISECONDS);

            String iid = idOut.get();
            if (iid == null || iid.isEmpty()) {
                String err = errOut.get();
                try { Log.e("ChatBoxNotify", "Installations ID FAILED: " + err); } catch (Throwable ig) {}
                // A failed Task without an exception leaves lastFcmException as it was.
                if (err != null) lastFcmException = "Installations: " + err;
            } else {
                // The ID stays only in memory and is lost when the process ends.
                lastInstallId = iid; // kept for the diagnostic screen
                try { Log.e("ChatBoxNotify", "Installations ID OK len=" + iid.length()); } catch (Throwable ig) {}
            }
        } catch (Throwable probeErr) {
            try { Log.e("ChatBoxNotify", "Installations probe FAILED: " + probeErr); } catch (Throwable ig) {}
            // Catches anything the individual steps above did not.
            lastFcmException = "Installations probe: " + probeErr;
        }
    }

    /** Get the current FCM token, WAITING up to timeoutMs for it to generate. On each
     *  attempt it (re)initializes Firebase first so FirebaseMessaging.getInstance() is ready.
     *  Up to 3 attempts, 5s apart. Must run off the main thread. */
    private static String getFcmTokenBlocking(long timeoutMs) {
        // With no context the error is kept only in memory, because storeDiag returns at once when
        // its context is null.
        if (appCtx == null) { lastFcmException = "FCM: no application context (OneSignalHelper.init not run)"; try { storeDiag(null, null, lastFcmException); } catch (Throwable ig) {} return null; }
        // Probe the Installations ID first so the diagnosis is precise.
        try { probeInstallations(); } catch (Throwable ig) { }
        // Three attempts with 5-second pauses between them. With TIMEOUT_MS the worst case is 3 ×
        // 15 + 10 = 55 seconds, plus up to 15 more for the probe.
        int attempts = 3;
        for (int a = 1; a <= attempts; a++) {
            try {
                // Each attempt gets a fresh latch and fresh holders, so a late callback from an
                // earlier attempt writes to that attempt's holders and cannot release this wait.
                final CountDownLatch latch = new CountDownLatch(1);
                final AtomicReference<String> tokenOut = new AtomicReference<String>(null);
                final AtomicReference<String> errOut = new AtomicReference<String>(null);

                // (Re)initialize Firebase so FirebaseMessaging.getInstance() is ready.
                boolean fcmReady = false;
                // Setup is retried on every attempt, so a failure on the first pass can still
                // recover on the second or third.
                try { fcmReady = FcmHelper.init(appCtx); } catch (Throwable t) { errOut.set("FcmHelper.init threw: " + t); }
                if (!fcmReady) {
                    if (errOut.get() == null) errOut.set("FcmHelper.init FAILED: " + FcmHelper.lastInitError());
                    try { Log.e("ChatBoxNotify", "getFcmToken attempt " + a + "/" + attempts + ": " + errOut.get()); } catch (Throwable ig) {}
                    lastFcmException = errOut.get();
                    // An interrupt during this sleep jumps to the outer catch, and the loop moves
                    // on to the next attempt.
                    if (a < attempts) Thread.sleep(5000);
                    continue;
                }
                FirebaseMessaging messaging = null;
                try {
                    messaging = FirebaseMessaging.getInstance();
                } catch (Throwable t) {
                    errOut.set("FirebaseMessaging.getInstance() threw: " + t);
                }
                if (messaging == null) {
                    if (errOut.get() == null) errOut.set("FirebaseMessaging.getInstance() returned null (FirebaseApp not initialized or components not discovered)");
                    try { Log.e("ChatBoxNotify", "getFcmToken attempt " + a + "/" + attempts + ": " + errOut.get()); } catch (Throwable ig) {}
                    lastFcmException = errOut.get();
                    if (a < attempts) {
                        try { Thread.sleep(5000); } catch (Throwable ig) { }
                        // Firebase setup is retried right after the pause, and the next attempt
                        // then sets it up again.
                        try { if (appCtx != null) FcmHelper.init(appCtx); } catch (Throwable ig) { }
                    }
                    continue;
                }

                // As in probeInstallations, the callback arrives on the main thread, so the wait
                // below depends on this code running on another thread.
                messaging.getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override public void onComplete(Task<String> task) {
                        try {
                            if (task.isSuccessful()) tokenOut.set(task.getResult());
                            else if (task.getException() != null) errOut.set(String.valueOf(task.getException()));
                        } catch (Throwable c) { }
                        latch.countDown();
                    }
                });
                // A timeout leaves tokenOut null, and the attempt is treated as failed.
                latch.await(timeoutMs, TimeUnit.MILLISECONDS);
                String t = tokenOut.get();
                // The first non-empty token ends the loop and is returned at once.
                if (t != null && !t.isEmpty()) return t;
                // A failed attempt without a Task exception keeps the previous error text.
                if (errOut.get() != null) lastFcmException = errOut.get();
                try { Log.e("ChatBoxNotify", "getFcmToken attempt " + a + "/" + attempts + " NULL, exc=" + errOut.get()); } catch (Throwable ig) {}
                if (a < attempts) {
                    try { Thread.sleep(5000); } catch (Throwable ig) { }
                    try { FcmHelper.init(appCtx); } catch (Throwable ig) { }
                }
            } catch (Throwable t) {
                /* silent: try the next attempt */
            }
        }
        try { Log.e("ChatBoxNotify", "getFcmToken FAILED after " + attempts + " attempts \u2014 NO OneSignal player can be registered. Last exception: " + lastFcmException); } catch (Throwable ig) {}
        // Surface the failure reason on the diagnostic panel.
        try { storeDiag(appCtx, null, "FCM token NULL after " + attempts + " attempts. Last error: " + lastFcmException); } catch (Throwable ig) {}
        return null;
    }

    /**
     * Fetch the FCM token now and re-register the player with it and the current uid tag.
     * Runs off the main thread; never throws.
     */
    public static void forceRegisterNow(final Context ctx) {
        try {
            // As in updateUidTag, caching the application context lets addTag and registerPlayer
            // run without init.
            if (ctx != null && appCtx == null) appCtx = ctx.getApplicationContext();
            new Thread(new Runnable() { @Override public void run() {
                // Init Firebase synchronously first, as in updateUidTag.
                try { FcmHelper.init(appCtx != null ? appCtx : ctx); } catch (Throwable i) { }
                String uid = null; String diagErr = null;
                try { uid = FirebaseAuthRest.getUid(appCtx != null ? appCtx : ctx); } catch (Throwable u) { }
                try {
                    // Without a signed-in uid nothing runs, not even the token fetch.
                    if (uid == null || uid.isEmpty()) return;
                    String freshToken = getFcmTokenBlocking(TIMEOUT_MS);
                    try { Log.e("ChatBoxNotify", "forceRegisterNow uid=" + uid + " token=" + (freshToken == null ? "NULL" : "len" + freshToken.length())); } catch (Throwable la) {}
                    if (freshToken == null || freshToken.isEmpty())
                        diagErr = "FCM token NULL in forceRegisterNow";
                    // A failed fetch records its own message, replacing the one
                    // getFcmTokenBlocking stored. On success the null error leaves the previous
                    // error in place until registerPlayer stores its outcome.
                    storeDiag(appCtx != null ? appCtx : ctx, freshToken, diagErr);
                    if (freshToken != null && !freshToken.isEmpty()) {
                        // addTag updates or queues on its own thread while registerPlayer runs
                        // here, so the uid reaches the player by both paths.
                        addTag("uid", uid);
                        registerPlayer(freshToken, uid);
                    }
                } catch (Throwable t) { /* silent: best-effort */ }
            } }).start();
        } catch (Throwable ignored) { /* silent */ }
    }

    /**
     * Returns null when nothing is saved or when reading the preferences fails, including on a
     * null context.
     */
    private static String getPlayerId(Context ctx) {
        try { return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PLAYER_ID, null); }
        catch (Throwable t) { return null; }
    }
    private static void savePlayerId(Context ctx, String id) {
        // apply makes the saved id visible at once to getPlayerId within this process.
        try { ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_PLAYER_ID, id).apply(); }
        catch (Throwable ignored) { /* silent */ }
    }
    /**
     * Read, modify and write of the queued JSON. A corrupt stored value is replaced by a fresh
     * object holding only this tag, and a repeated key overwrites its earlier value.
     */
    private static void stashPendingTag(Context ctx, String key, String value) {
        try {
            SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONObject pending;
            try { pending = new JSONObject(p.getString(KEY_PENDING_TAGS, "{}")); }
            catch (Throwable t) { pending = new JSONObject(); }
            pending.put(key, value);
            p.edit().putString(KEY_PENDING_TAGS, pending.toString()).apply();
        } catch (Throwable ignored) { /* silent */ }
    }
    private static JSONObject takePendingTags(Context ctx) {
        try {
            SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String raw = p.getString(KEY_PENDING_TAGS, null);
            // The key is removed before parsing, so a corrupt value is dropped and null is
            // returned instead of the same failure repeating.
            p.edit().remove(KEY_PENDING_TAGS).apply();
            // An empty or missing queue returns null, which both callers treat as "no queued
            // tags".
            if (raw == null || raw.isEmpty()) return null;
            return new JSONObject(raw);
        } catch (Throwable t) { return null; }
    }

    private static String previewFor(String type, String text) {
        // Media types map to fixed labels with no message text. Both image and viewonce share the
        // photo label.
        if ("image".equals(type) || "viewonce".equals(type)) return "\uD83D\uDCF7 Photo";
        if ("voice".equals(type)) return "\uD83C\uDFA4 Voice message";
        if ("video".equals(type)) return "\uD83C\uDFAC Video";
        // A sticker shows its own text when present, and a fixed label otherwise.
        if ("sticker".equals(type)) return text != null ? text : "\u2728 Sticker";
        if ("location".equals(type)) return "\uD83D\uDCCD Location";
        if ("contact".equals(type)) return "\uD83D\uDC64 Contact";
        if ("document".equals(type)) return "\uD83D\uDCC4 Document";
        if ("poll".equals(type)) return "\uD83D\uDCCA Poll";
        // Plain text longer than 100 characters is cut to 100 plus an ellipsis; for example, a
        // 150-character message becomes its first 100 characters and the ellipsis. Unknown or null
        // types also use this rule.
        if (text != null && !text.isEmpty()) return text.length() > 100 ? text.substring(0, 100) + "\u2026" : text;
        // Null or empty text of a plain type becomes "New message".
        return "New message";
    }
}
