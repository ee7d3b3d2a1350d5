/*
 * Runs as a foreground service whose daemon worker polls Firebase every 20 seconds and posts a
 * notification for each new message from someone else. Each poll refreshes the id token and builds
 * a map from chat id to shown name from three sources: the user_chats index, the local chat list
 * that ChatManager keeps in "chatbox_chats", and ChatStore's groups. It then fetches each chat's
 * messages newer than a per-chat mark, the larger of this service's notif_ts_ entry and
 * ChatManager's getLastTs, and advances that mark so messages aren't notified twice. Block, mute
 * and tone settings come from DBHelper prefs, and each poll's outcome is written to a separate
 * diagnostics prefs file.
 */
package com.solnotro.chatbox;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/**
 * Background notification service using Firebase REST API (foreground service).
 *
 * Every POLL_MS it:
 *  - resolves the current identity (valid token → uid → username)
 *  - collects chat IDs from the Firebase node user_chats/{uid} and from the
 *    local chat_list_v2 list
 *  - polls every chat for new messages and notifies about those from peers
 */
public class ChatNotifyService extends Service {

    public static final String CHANNEL_SVC  = "chatbox_notify_service";
    public static final String CHANNEL_MSGS = "chatbox_messages";
    /**
     * Id of the ongoing service notification; message notifications use chat id hashes instead.
     */
    private static final int    FG_ID       = 1001;
    /**
     * Sleep between the end of one poll and the start of the next, so polls are at least 20 s
     * apart.
     */
    private static final long   POLL_MS     = 20_000L;
    private static final String PREFS       = "chatbox_chats";
    /**
     * Prefix for this service's per-chat mark of the newest message timestamp already examined.
     */
    private static final String KEY_NOTIF_TS = "notif_ts_";

    /**
     * Static so that repeated onStartCommand calls on the same service start only one worker;
     * pollLoop clears it when the loop ends.
     */
    private static volatile boolean running = false;

    public static void start(Context ctx) {
        if (ctx == null) return;
        // A service started this way must call startForeground soon after starting, which
        // onStartCommand does first.
        try { ctx.startForegroundService(new Intent(ctx, ChatNotifyService.class)); }
        catch (Throwable ignored) {}
    }

    public static void stop(Context ctx) {
        if (ctx == null) return;
        try { ctx.stopService(new Intent(ctx, ChatNotifyService.class)); } catch (Throwable ignored) {}
    }

    private Thread worker;
    /**
     * Set by onDestroy and checked by the loop and before each chat in a poll, so a stop takes
     * effect between chats.
     */
    private volatile boolean stop = false;
    /** The chat screen's local store: its block, mute, tone and sound prefs. */
    private DBHelper db;

    @Override public void onCreate() {
        super.onCreate();
        // Opened once and used by the worker thread across all polls.
        db = new DBHelper(this);
        try { createChannels(); } catch (Throwable ignored) {}
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command, before the worker check, so the foreground call happens
        // even when a worker is already running.
        try { startForeground(FG_ID, buildFgNotification()); } catch (Throwable ignored) {}
        if (!running) {
            running = true; stop = false;
            worker = new Thread(new Runnable() { public void run() { pollLoop(); } });
            worker.setDaemon(true);
            // If the thread fails to start, running is reset so a later start command can try
            // again.
            try { worker.start(); } catch (Throwable t) { running = false; }
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override public void onDestroy() {
        stop = true; running = false;
        // Interrupting wakes the worker from its sleep, and the InterruptedException ends the
        // loop.
        try { if (worker != null) worker.interrupt(); } catch (Throwable ignored) {}
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    private void createChannels() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Low importance keeps the always-on notification quiet, while the messages channel is
        // high importance so new messages alert.
        NotificationChannel svc = new NotificationChannel(CHANNEL_SVC, "ChatBox Service", NotificationManager.IMPORTANCE_LOW);
        svc.setDescription("Keeps ChatBox notifications running");
        nm.createNotificationChannel(svc);
        NotificationChannel msgs = new NotificationChannel(CHANNEL_MSGS, "ChatBox Messages", NotificationManager.IMPORTANCE_HIGH);
        msgs.setDescription("New chat messages");
        nm.createNotificationChannel(msgs);
    }

    private Notification buildFgNotification() {
        Notification.Builder b = new Notification.Builder(this, CHANNEL_SVC)
                .setContentTitle("ChatBox").setContentText("Notifications active")
                .setSmallIcon(R.drawable.ic_launcher).setOngoing(true);
        try {
            Intent i = new Intent(this, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            b.setContentIntent(PendingIntent.getActivity(this, 0, i, flags));
        } catch (Throwable ignored) {}
        return b.build();
    }

    // ── Main poll loop ──────────────────────────────────────
    private void pollLoop() {
        while (!stop) {
            // Any error in a poll is swallowed so the loop keeps running.
            try { pollOnce(); } catch (Throwable ignored) {}
            try { Thread.sleep(POLL_MS); }
            catch (InterruptedException e) { break; }
            catch (Throwable ignored) {}
        }
        // Cleared once the loop exits, so a later start command can launch a fresh worker.
        running = false;
    }

    // Validates the token first, then resolves uid and username via FirebaseAuthRest.
    private void pollOnce() {
        try {
            // A missing token ends this poll with NO_TOKEN recorded; otherwise it is handed to
            // FirebaseRest before any read, so the requests below carry it.
            String token = FirebaseAuthRest.getValidIdToken(this);
            if (token == null || token.isEmpty()) {
                setSvcDiag("NO_TOKEN", 0, null);
                return;
            }
            FirebaseRest.setIdToken(token);

            String myUid = FirebaseAuthRest.getUid(this);
            String myUsername = FirebaseAuthRest.getUsername(this);
            if (myUid == null || myUid.isEmpty()) {
                setSvcDiag("NO_UID", 0, null);
                return;
            }
            if (myUsername == null || myUsername.isEmpty()) {
                setSvcDiag("NO_USERNAME", 0, null);
                return;
            }
            String myKey = FirebaseRest.safeKey(myUsername);

            // chatId → friendly peer name
            // Primary source = Firebase user_chats.
            java.util.Map<String, String> chatMap = new java.util.HashMap<>();

            try {
                JSONObject myChats = FirebaseRest.get("user_chats/" + myUid);
                if (myChats != null) {
                    java.util.Iterator<String> it = myChats.keys();
                    while (it.hasNext()) {
                        String cid = it.next();
                        if (cid == null || cid.isEmpty()) continue;
                        JSONObject info = myChats.optJSONObject(cid);
                        // The shown name is the index entry's "peer" value, falling back to the
                        // chat id itself.
                        String peerName = (info != null) ? info.optString("peer", cid) : cid;
                        if (peerName == null || peerName.isEmpty()) peerName = cid;
                        chatMap.put(cid, peerName);
                    }
                }
            } catch (Throwable ignored) {}

            // Fallback: local SharedPreferences chat_list_v2.
            try {
                android.content.SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
                String raw = sp.getString("chat_list_v2", "");
                org.json.JSONObject peerNames = new org.json.JSONObject(sp.getString("peer_names_v2", "{}"));
                if (raw != null && !raw.isEmpty()) {
                    for (String peerKey : raw.split(",")) {
                        if (peerKey == null || peerKey.isEmpty()) continue;
                        String cid = FirebaseRest.chatId(myKey, peerKey);
                        // The local list only fills in chats the index lacks, so the index name
                        // wins; names come from peer_names_v2, else the raw key.
                        if (!chatMap.containsKey(cid)) chatMap.put(cid, peerNames.optString(peerKey, peerKey));
                    }
                }
            } catch (Throwable ignored) {}

            // My groups, under the key their chat screen uses.
            for (ChatStore.Group g : ChatStore.getGroups(this)) chatMap.put("g_" + g.gid, g.name);
            android.content.SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
            int chatsFound = chatMap.size();
            // With nothing to poll, NO_CHATS_FOUND is stored by the final diagnostic; otherwise
            // that call clears any earlier error.
            String lastError = chatsFound == 0 ? "NO_CHATS_FOUND" : null;

            for (java.util.Map.Entry<String, String> entry : chatMap.entrySet()) {
                if (stop) return;
                try {
                    String chatId = entry.getKey();
                    String peerName = entry.getValue();
                    if (chatId == null || chatId.isEmpty()) continue;

                    String tsKey = KEY_NOTIF_TS + chatId;
                    long notifTs = p.getLong(tsKey, 0);
                    // Starting from the larger of the two marks skips messages up to the chat
                    // screen's own ChatManager mark as well.
                    long lastTs = notifTs;
                    try {
                        long localLastTs = ChatManager.getLastTs(this, chatId);
                        if (localLastTs > lastTs) lastTs = localLastTs;
                    } catch (Throwable ignored) {}

                    List<Models.Message> newMsgs = fetchChatMessages(myUsername, myUid, myKey, chatId, lastTs);

                    // maxTs advances on every fetched message, including own, blocked and
                    // open-chat ones, so none of them are examined again.
                    long maxTs = lastTs;
                    for (Models.Message msg : newMsgs) {
                        if (msg == null) continue;
                        if (msg.time > maxTs) maxTs = msg.time;
                        if (msg.isMine) continue;
                        // Messages in the chat that is currently open are neither notified nor
                        // passed to ChatStore.
                        if (chatId.equals(ChatActivity.openChatKey)) continue;
                        // The chat screen's block drops the peer's messages.
                        if ("1".equals(db.getPref("blocked_" + FirebaseRest.safeKey(msg.sender), "0"))) continue;

                        String preview;
                        if ("text".equals(msg.type) && msg.text != null && !msg.text.isEmpty()) {
                            // A 150-character text becomes its first 100 characters plus "...";
                            // empty text and every other type show "[Media]".
                            preview = msg.text.length() > 100 ? msg.text.substring(0, 100) + "..." : msg.text;
                        } else {
                            preview = "[Media]";
                        }
                        // Muting suppresses only the notification; the message is still recorded
                        // in ChatStore and counted in the diagnostics.
                        if (!muted(chatId, peerName)) showMessageNotification(chatId, peerName, preview);
                        ChatStore.noteChatMessage(this, chatId, msg.firebaseKey, msg.sender, msg.type, msg.text, msg.time, false);
                        setSvcDiag(null, chatsFound, chatId);
                    }

                    // Persist the newest seen timestamp so the same messages are not notified again
                    if (maxTs > notifTs) p.edit().putLong(tsKey, maxTs).apply();

                } catch (Throwable ignored) {}
            }
            // notifiedChatId is null here, so svc_last_notify_* from earlier notifications stay,
            // while the poll time and chat count are refreshed.
            setSvcDiag(lastError, chatsFound, null);
        } catch (Throwable t) {
            // The exception's string form goes into the stored error, so the diagnostics show its
            // type and message.
            try { setSvcDiag("POLL_EX: " + t, 0, null); } catch (Throwable ignored) {}
        }
    }

    private void setSvcDiag(String err, int chatsFound, String notifiedChatId) {
        try {
            android.content.SharedPreferences p = getSharedPreferences("chatbox_svc_diag", MODE_PRIVATE);
            android.content.SharedPreferences.Editor e = p.edit()
                    .putLong("svc_last_poll_at", System.currentTimeMillis())
                    .putInt("svc_chats_found", chatsFound);
            // A null error removes the key instead of storing a value, clearing the last reported
            // problem.
            if (err != null) e.putString("svc_last_error", err); else e.remove("svc_last_error");
            if (notifiedChatId != null) {
                e.putLong("svc_last_notify_at", System.currentTimeMillis());
                e.putString("svc_last_notify_chat", notifiedChatId);
            }
            e.apply();
        } catch (Throwable ignored) {}
    }

    private List<Models.Message> fetchChatMessages(String me, String myUid, String myKey, String chatId, long sinceTs) {
        List<Models.Message> newMsgs = new ArrayList<>();
        try {
            // Reads the whole message node every poll and filters by time on the device, unlike
            // ChatManager.fetchNew, which asks the server for ts-bounded results.
            JSONObject root = FirebaseRest.get("chats/" + chatId + "/messages");
            if (root == null) return newMsgs;
            java.util.Iterator<String> it = root.keys();
            while (it.hasNext()) {
                String msgKey = it.next();
                try {
                    JSONObject msg = root.optJSONObject(msgKey);
                    if (msg == null) continue;

                    // "timestamp" is preferred and "ts", the field sendMessage writes, is the
                    // fallback; messages with neither, or stamped at or before sinceTs, are
                    // dropped.
                    long msgTs = msg.optLong("timestamp", 0);
                    if (msgTs == 0) msgTs = msg.optLong("ts", 0);
                    if (msgTs <= 0 || msgTs <= sinceTs) continue;

                    String senderName = msg.optString("sender", "");
                    // The sender falls back from "sender" to "from" to "fromKey"; for messages
                    // posted by sendMessage this yields the trimmed "from" name.
                    if (senderName == null || senderName.isEmpty()) senderName = msg.optString("from", "");
                    if (senderName == null || senderName.isEmpty()) senderName = msg.optString("fromKey", "");
                    String msgUid = msg.optString("uid", "");

                    Models.Message mm = new Models.Message();
                    mm.firebaseKey = msgKey;
                    mm.sender = (senderName == null) ? "" : senderName;
                    mm.text = msg.optString("text", "");
                    mm.type = msg.optString("type", "text");
                    mm.time = msgTs;

                    // A message counts as mine if its "uid" matches myUid, or failing that if the
                    // sender's safeKey equals myKey.
                    boolean isMine = (myUid != null && !myUid.isEmpty() && myUid.equals(msgUid));
                    try {
                        if (!isMine && senderName != null && !senderName.isEmpty() && myKey != null && !myKey.isEmpty()) {
                            isMine = myKey.equals(FirebaseRest.safeKey(senderName));
                        }
                    } catch (Throwable ignored) {}
                    mm.isMine = isMine;
                    newMsgs.add(mm);
                } catch (Throwable ignored) {}
            }
            Collections.sort(newMsgs, new Comparator<Models.Message>() {
                public int compare(Models.Message a, Models.Message b) { return Long.compare(a.time, b.time); }
            });
        } catch (Throwable ignored) {}
        return newMsgs;
    }

    /** The chat screen's local chat row for this chat, whose prefs hold its mute, tone and sound. */
    private String chatRow(String chatId, String peerName) {
        // Group chats ("g_" + gid) map to a row through the groupchat_ pref; one-to-one chats use
        // addChat's return value for the peer's safeKey, passing false as doSyncInbox does.
        return chatId.startsWith("g_") ? db.getPref("groupchat_" + chatId.substring(2), "")
                : String.valueOf(db.addChat(FirebaseRest.safeKey(peerName), false));
    }

    /** The chat screen's mute for this chat: "mute_" + its local chat row holds the end time. */
    private boolean muted(String chatId, String peerName) {
        // The pref holds a mute end time in milliseconds, and the chat stays muted while that time
        // is in the future; the "0" default or an unparsable value means not muted.
        try { return Long.parseLong(db.getPref("mute_" + chatRow(chatId, peerName), "0")) > System.currentTimeMillis(); } catch (Exception e) { return false; }
    }

    /**
     * The channel for this chat's notifications: one that plays the tone picked for the chat, or
     * none when its sound is "silent"; otherwise the messages channel (the other sound names have
     * no files and keep its default sound).
     */
    private String channelFor(NotificationManager nm, String chatId, String peerName) {
        String row = chatRow(chatId, peerName), tone = db.getPref("tone_" + row, "");
        boolean silent = "silent".equals(db.getPref("notif_sound_" + row, ""));
        // With no tone and no silent setting, the shared channel with its default sound is used.
        if (!silent && tone.isEmpty()) return CHANNEL_MSGS;
        // A channel's sound is fixed once it is created, so each setting gets its own id:
        // "chatbox_messages_silent", or "chatbox_messages_" plus the tone's hash, which lets chats
        // with the same tone share a channel.
        String id = CHANNEL_MSGS + (silent ? "_silent" : "_" + tone.hashCode());
        NotificationChannel c = new NotificationChannel(id, "ChatBox Messages", NotificationManager.IMPORTANCE_HIGH);
        c.setSound(silent ? null : android.net.Uri.parse(tone), Notification.AUDIO_ATTRIBUTES_DEFAULT);
        nm.createNotificationChannel(c);
        return id;
    }

    private void showMessageNotification(String chatId, String fromPeerName, String text) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;

            Intent i = new Intent(this, ChatActivity.class);
            // Group chats open by groupId, and one-to-one chats by the peer name.
            if (chatId.startsWith("g_")) i.putExtra("groupId", chatId.substring(2)); else i.putExtra("peer", fromPeerName);
            i.putExtra("chat_name", fromPeerName);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            // The request code and the notification id both come from the chat id hash, so each
            // chat keeps one notification that newer messages replace, and FLAG_UPDATE_CURRENT
            // refreshes its intent extras.
            PendingIntent pi = PendingIntent.getActivity(this, chatId.hashCode(), i, flags);

            Notification.Builder nb = new Notification.Builder(this, channelFor(nm, chatId, fromPeerName))
                    .setContentTitle(fromPeerName)
                    .setContentText(text)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentIntent(pi)
                    .setAutoCancel(true);

            nm.notify(chatId.hashCode(), nb.build());
        } catch (Throwable ignored) {}
    }
}
