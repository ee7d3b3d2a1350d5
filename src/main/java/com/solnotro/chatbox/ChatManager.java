/*
 * Keeps the local chat list, display names, last-message previews and per-chat read marks in the
 * "chatbox_chats" SharedPreferences, and uses the Firebase REST database to send and fetch
 * messages. addChat and removeChat rewrite a comma-joined list of peer keys. getChats expands that
 * list into Chat rows sorted by the previews that sendMessage and noteReceived store through
 * saveLastMessage. sendMessage posts under chats/{chatId}/messages and updates the user_chats
 * index, which doSyncInbox later reads back into DBHelper. fetchNew and fetchHistory parse the
 * same message node, and the getLastTs/setLastTs mark is also read by ChatNotifyService.
 */
package com.solnotro.chatbox;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChatManager {

    /**
     * ChatNotifyService opens this same preference file and reads the chat list and names by their
     * literal key strings, so renaming these keys breaks its fallback chat source.
     */
    private static final String PREFS         = "chatbox_chats";
    private static final String KEY_CHAT_LIST = "chat_list_v2";
    private static final String KEY_PEER_NAMES = "peer_names_v2";
    /**
     * Prefix joined with a chat id, giving one long per chat; chat id "abc" is stored under
     * "last_ts_abc".
     */
    private static final String KEY_LAST_TS   = "last_ts_";

    // ── Peer name storage ───────────────────────────────────
    private static org.json.JSONObject getPeerNames(Context ctx) {
        // Returns an empty object when nothing is stored and also when the stored text doesn't
        // parse, so callers can always put or opt on the result.
        String s = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PEER_NAMES, "{}");
        try { return new org.json.JSONObject(s); } catch (Exception e) { return new org.json.JSONObject(); }
    }
    private static void savePeerNames(Context ctx, org.json.JSONObject j) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_PEER_NAMES, j.toString()).apply();
    }

    // ── Chat list ───────────────────────────────────────────
    public static void addChat(Context ctx, String peerName) {
        // The list holds the safeKey form and the readable name goes to the names map, so getChats
        // can show the name for each key.
        String key = FirebaseRest.safeKey(peerName);
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String raw = p.getString(KEY_CHAT_LIST, "");
        java.util.Set<String> set = new java.util.HashSet<>();
        // Reading into a set drops empty pieces and duplicates, so adding "bob" to "alice,bob"
        // still leaves two entries; HashSet order means the stored order is not insertion order,
        // which getChats ignores by sorting.
        if (!raw.isEmpty()) for (String s : raw.split(",")) if (!s.isEmpty()) set.add(s);
        set.add(key);
        StringBuilder sb = new StringBuilder();
        for (String s : set) { if (sb.length()>0) sb.append(","); sb.append(s); }
        p.edit().putString(KEY_CHAT_LIST, sb.toString()).apply();
        // Save friendly name
        try {
            org.json.JSONObject names = getPeerNames(ctx);
            // Overwrites any earlier name for this key, so the last spelling passed in wins;
            // trimming keeps surrounding spaces out of the shown name.
            names.put(key, peerName.trim());
            savePeerNames(ctx, names);
        } catch (Exception ignored) {}
    }

    /**
     * Expects the stored key form, not a display name; the name entry and the lm_ preview entries
     * for the chat stay in place.
     */
    public static void removeChat(Context ctx, String peerKey) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String raw = p.getString(KEY_CHAT_LIST, "");
        java.util.Set<String> set = new java.util.HashSet<>();
        if (!raw.isEmpty()) for (String s : raw.split(",")) if (!s.isEmpty() && !s.equals(peerKey)) set.add(s);
        StringBuilder sb = new StringBuilder();
        for (String s : set) { if (sb.length()>0) sb.append(","); sb.append(s); }
        p.edit().putString(KEY_CHAT_LIST, sb.toString()).apply();
    }

    public static List<Models.Chat> getChats(Context ctx, String myUsername) {
        List<Models.Chat> list = new ArrayList<>();
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String raw = p.getString(KEY_CHAT_LIST, "");
        org.json.JSONObject names = getPeerNames(ctx);
        // An empty stored list returns an empty result before any chat id is computed.
        if (raw.isEmpty()) return list;
        String myKey = FirebaseRest.safeKey(myUsername);

        for (String key : raw.split(",")) {
            if (key.isEmpty()) continue;
            Models.Chat chat = new Models.Chat();
            chat.name     = names.optString(key, key); // saved display name, or the key itself
            String cid    = FirebaseRest.chatId(myKey, key);
            // The int id is a hash of the chat id, so distinct chats can share an id.
            chat.id       = cid.hashCode();
            // Chats that saveLastMessage never wrote read as time 0 and empty text, so they sort
            // to the end.
            chat.lastTime = p.getLong("lm_ts_" + cid, 0);
            chat.lastMessage = p.getString("lm_text_" + cid, "");
            list.add(chat);
        }
        // Compares b before a, so the newest preview comes first.
        Collections.sort(list, (a, b) -> Long.compare(b.lastTime, a.lastTime));
        return list;
    }

    private static void saveLastMessage(Context ctx, String chatId, String text, long ts) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString("lm_text_" + chatId, text).putLong("lm_ts_" + chatId, ts).apply();
    }

    // ── Send ────────────────────────────────────────────────
    public static boolean sendMessage(String sender, String peer, String text, String type, String data, Context ctx) {
        // Returns true only when the POST returns non-null; the preview and inbox-index writes
        // after it are best effort and never change the result, and a null ctx skips them
        // entirely.
        try {
            String senderKey = FirebaseRest.safeKey(sender);
            String chatId = FirebaseRest.chatId(senderKey, peer);
            org.json.JSONObject j = new org.json.JSONObject();
            j.put("from",    sender.trim());
            j.put("fromKey", senderKey);
            j.put("text",    text == null ? "" : text);
            j.put("type",    type == null ? "text" : type);
            j.put("data",    data == null ? "" : data);
            // Sender's clock time; fetchNew, fetchHistory and the notification service order and
            // filter messages by this field.
            j.put("ts",      System.currentTimeMillis());

            String result = FirebaseRest.post("chats/" + chatId + "/messages", j);
            boolean ok = result != null;
            if (ok && ctx != null) {
                // The local preview gets its own clock read, taken after the POST completes.
                saveLastMessage(ctx, chatId, previewFor(type, text), System.currentTimeMillis());
                // Maintain the user_chats inbox index for the peer and for this user.
                String myUid = null;
                try { myUid = FirebaseAuthRest.getUid(ctx); } catch (Exception ignored) {}
                String peerUid = "";
                try {
                    // The peer's uid comes from usernames/{peer}; if the lookup fails or has no
                    // uid, peerUid stays "" and neither index entry is written, not even this
                    // user's own.
                    org.json.JSONObject pu = FirebaseRest.get("usernames/" + peer);
                    if (pu != null) peerUid = pu.optString("uid", "");
                } catch (Exception ignored) {}
                try {
                    if (peerUid != null && !peerUid.isEmpty()) {
                        // Both entries share one timestamp, and each records the other side's name
                        // as "peer", which doSyncInbox reads to add a local contact.
                        long now = System.currentTimeMillis();
                        org.json.JSONObject idx = new org.json.JSONObject();
                        idx.put("peer", sender.trim());
                        idx.put("ts", now);
                        FirebaseRest.put("user_chats/" + peerUid + "/" + chatId, idx);
                        if (myUid != null && !myUid.isEmpty()) {
                            org.json.JSONObject idx2 = new org.json.JSONObject();
                            idx2.put("peer", peer);
                            idx2.put("ts", now);
                            FirebaseRest.put("user_chats/" + myUid + "/" + chatId, idx2);
                        }
                    }
                } catch (Exception ignored) {}
            }
            return ok;
        } catch (Exception e) { return false; }
    }

    /**
     * Media types get fixed labels, so an image captioned "hi" previews as "[Photo]"; any other
     * type, null included, shows the text, with null text becoming "".
     */
    private static String previewFor(String type, String text) {
        if ("image".equals(type)) return "[Photo]";
        if ("voice".equals(type)) return "[Voice message]";
        if ("video".equals(type)) return "[Video]";
        return text == null ? "" : text;
    }

    // ── Fetch ────────────────────────────────────────────────
    public static List<Models.Message> fetchNew(String me, String chatId, long sinceTs) {
        List<Models.Message> list = new ArrayList<>();
        try {
            // Adding 1 makes the startAt bound exclude sinceTs itself: with sinceTs 1000 the query
            // starts at 1001, so the message stamped 1000 that set the mark isn't returned again.
            long start = sinceTs + 1;
            FirebaseRest.Result res = FirebaseRest.getRaw(
                    "chats/" + chatId + "/messages.json?orderBy=%22ts%22&startAt=" + start);
            // The REST API answers "null" for a node with no children; that, an empty body or a
            // failed call all give an empty list.
            if (!res.ok || res.body == null || res.body.isEmpty() || res.body.equals("null")) return list;

            org.json.JSONObject all = new org.json.JSONObject(res.body);
            // JSON object keys come back in no guaranteed order, which is why the list is sorted
            // by ts afterwards.
            java.util.Iterator<String> it = all.keys();
            String myKey = FirebaseRest.safeKey(me);
            while (it.hasNext()) {
                String k = it.next();
                org.json.JSONObject j = all.optJSONObject(k);
                if (j == null) continue;
                Models.Message m = new Models.Message();
                m.id       = k.hashCode();
                m.sender   = j.optString("fromKey", "");
                m.text     = j.optString("text", "");
                m.type     = j.optString("type", "text");
                m.mediaPath= j.optString("data", "");
                m.time     = j.optLong("ts", 0);
                // Compares safeKey(me) with fromKey, the form sendMessage writes, so the display
                // name "from" plays no part.
                m.isMine   = myKey.equals(m.sender);
                list.add(m);
            }
            Collections.sort(list, (a, b) -> Long.compare(a.time, b.time));
        } catch (Exception ignored) {}
        return list;
    }

    /**
     * limitToLast keeps the newest limit messages by ts, so a limit of 50 over 200 messages yields
     * the last 50, returned oldest first; parsing matches fetchNew.
     */
    public static List<Models.Message> fetchHistory(String me, String chatId, int limit) {
        List<Models.Message> list = new ArrayList<>();
        try {
            FirebaseRest.Result res = FirebaseRest.getRaw(
                    "chats/" + chatId + "/messages.json?orderBy=%22ts%22&limitToLast=" + limit);
            if (!res.ok || res.body == null || res.body.isEmpty() || res.body.equals("null")) return list;

            org.json.JSONObject all = new org.json.JSONObject(res.body);
            java.util.Iterator<String> it = all.keys();
            String myKey = FirebaseRest.safeKey(me);
            while (it.hasNext()) {
                String k = it.next();
                org.json.JSONObject j = all.optJSONObject(k);
                if (j == null) continue;
                Models.Message m = new Models.Message();
                m.id       = k.hashCode();
                m.sender   = j.optString("fromKey", "");
                m.text     = j.optString("text", "");
                m.type     = j.optString("type", "text");
                m.mediaPath= j.optString("data", "");
                m.time     = j.optLong("ts", 0);
                m.isMine   = myKey.equals(m.sender);
                list.add(m);
            }
            Collections.sort(list, (a, b) -> Long.compare(a.time, b.time));
        } catch (Exception ignored) {}
        return list;
    }

    // ── Last TS ──────────────────────────────────────────────
    public static long getLastTs(Context ctx, String chatId) {
        // Returns 0 when no mark was stored, which makes fetchNew start at 1 and return the whole
        // chat.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getLong(KEY_LAST_TS + chatId, 0);
    }
    public static void setLastTs(Context ctx, String chatId, long ts) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putLong(KEY_LAST_TS + chatId, ts).apply();
    }

    // ── Update last message in list ──────────────────────────
    public static void noteReceived(Context ctx, String chatId, Models.Message msg) {
        // Own messages show only the preview; others are prefixed with the sender, which for
        // fetched messages is the fromKey, giving e.g. "bob: [Voice message]"; the stored time is
        // the message's, not the clock's.
        saveLastMessage(ctx, chatId, msg.isMine ? previewFor(msg.type, msg.text) : msg.sender + ": " + previewFor(msg.type, msg.text), msg.time);
    }

    // ── Auto inbox sync: seed local contact list from Firebase ──
    // Adds every peer listed under user_chats/{uid} to the local database.
    // Returns true via the callback if any NEW local contact was added.
    public interface InboxResult { void onDone(boolean added); }

    public static void syncInbox(final Context ctx, final Runnable onDone) {
        // Network and database work run on a new thread; onDone is posted to the main looper so it
        // may touch views, and it runs even when the sync failed.
        new Thread(() -> {
            doSyncInbox(ctx);
            if (onDone != null) {
                try { new android.os.Handler(android.os.Looper.getMainLooper()).post(onDone); }
                catch (Exception ignored) {}
            }
        }).start();
    }

    /**
     * Like syncInbox, but hands doSyncInbox's result to cb on the main thread; anything cb throws
     * is swallowed.
     */
    public static void syncInboxResult(final Context ctx, final InboxResult cb) {
        new Thread(() -> {
            final boolean added = doSyncInbox(ctx);
            if (cb != null) {
                try {
                    new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            try { cb.onDone(added); } catch (Exception ignored) {}
                        }
                    });
                } catch (Exception ignored) {}
            }
        }).start();
    }

    private static boolean doSyncInbox(Context ctx) {
        boolean addedAny = false;
        DBHelper db = null;
        try {
            String myUid = null;
            try { myUid = FirebaseAuthRest.getUid(ctx); } catch (Exception ignored) {}
            // Without a stored uid there is no inbox path, so nothing is read and false is
            // returned.
            if (myUid == null || myUid.isEmpty()) return false;
            org.json.JSONObject chats = FirebaseRest.get("user_chats/" + myUid);
            if (chats == null) return false;
            db = new DBHelper(ctx);
            // New contacts are detected by comparing DBHelper's chat count before and after the
            // loop, not by addChat's return value.
            int before = db.getChats().size();
            java.util.Iterator<String> it = chats.keys();
            while (it.hasNext()) {
                String cid = it.next();
                if (cid == null || cid.isEmpty()) continue;
                org.json.JSONObject idx = chats.optJSONObject(cid);
                if (idx == null) continue;
                String peer = idx.optString("peer", "").trim();
                if (peer.isEmpty()) continue;
                // Entries that aren't objects or that have no non-blank "peer" string were skipped
                // above; each remaining peer is passed to addChat with false.
                db.addChat(peer, false);
            }
            addedAny = db.getChats().size() > before;
        } catch (Exception ignored) { addedAny = false; }
        finally { try { if (db != null) db.close(); } catch (Exception ignored) {} }
        return addedAny;
    }
}
