/*
 * Stores chats, messages, contacts, groups and key/value prefs in one local SQLite database and
 * gives the rest of the app one method per read or write. Writes to messages also refresh the
 * owning chat's last_message and last_time through updateChatPreview, so chat-list order follows
 * message activity. Every method catches its own exceptions and then logs, or returns -1, 0,
 * false, an empty list or the default, so callers never see a SQL error. Readers build Models
 * objects partly by fixed column position, which ties them to the column order in onCreate.
 */
package com.solnotro.chatbox;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper {
    private static final String DB = "chatbox.db";
    /**
     * Schema version passed to SQLiteOpenHelper; onUpgrade has one step per earlier version up to
     * 4, so raising this needs a matching new block there.
     */
    private static final int VER = 4;
    private static final String TAG = "ChatBoxDB";

    /**
     * The database file is not opened here; the first getWritableDatabase or getReadableDatabase
     * call opens it and runs onCreate or onUpgrade as needed.
     */
    public DBHelper(Context ctx) { super(ctx, DB, null, VER); }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A failure anywhere in this block is only logged, so later tables may not exist; methods
        // using them will then log errors and return their fallback values.
        try {
        // Column order here is relied on: getChats reads columns 0 to 6 by position.
        db.execSQL("CREATE TABLE IF NOT EXISTS chats (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "name TEXT, last_message TEXT, last_time INTEGER," +
            "unread INTEGER DEFAULT 0, is_group INTEGER DEFAULT 0," +
            "status TEXT DEFAULT '')");

        // Columns 0 to 8 are read by position in the message readers; the five after media_path
        // are read by name, since upgraded databases gain them through ALTER.
        db.execSQL("CREATE TABLE IF NOT EXISTS messages (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "chat_id INTEGER, sender TEXT, text TEXT," +
            "time INTEGER, is_mine INTEGER DEFAULT 1," +
            "status INTEGER DEFAULT 1, type TEXT DEFAULT 'text'," +
            "media_path TEXT DEFAULT ''," +
            "reply_to TEXT DEFAULT ''," +
            "reaction TEXT DEFAULT ''," +
            "starred INTEGER DEFAULT 0," +
            "duration INTEGER DEFAULT 0," +
            "firebase_key TEXT DEFAULT '')");

        db.execSQL("CREATE TABLE IF NOT EXISTS contacts (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "name TEXT, phone TEXT, status TEXT DEFAULT '',online INTEGER DEFAULT 0," +
            "last_seen INTEGER DEFAULT 0)");

        db.execSQL("CREATE TABLE IF NOT EXISTS groups (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "name TEXT, members TEXT DEFAULT '', created INTEGER)");

        // Key/value store for app-level prefs.
        db.execSQL("CREATE TABLE IF NOT EXISTS prefs (" +
            "key TEXT PRIMARY KEY, value TEXT)");
        } catch (Exception e) { Log.e(TAG, "onCreate failed", e); }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int o, int n) {
        // The steps are cumulative: a version-1 database runs all three blocks in order, while one
        // at version 3 runs only the firebase_key step. Fresh installs go through onCreate instead
        // and never reach here.
        if (o < 2) {
            // ALTER raises "duplicate column" if the column already exists;
            // each is wrapped so a re-run can't crash.
            try { db.execSQL("ALTER TABLE messages ADD COLUMN reply_to TEXT DEFAULT ''"); } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE messages ADD COLUMN reaction TEXT DEFAULT ''"); } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE messages ADD COLUMN starred INTEGER DEFAULT 0"); } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE contacts ADD COLUMN last_seen INTEGER DEFAULT 0"); } catch (Exception ignored) {}
        }
        if (o < 3) {
            try { db.execSQL("ALTER TABLE messages ADD COLUMN duration INTEGER DEFAULT 0"); } catch (Exception ignored) {}
        }
        if (o < 4) {
            // Firebase child key of the server-side copy.
            try { db.execSQL("ALTER TABLE messages ADD COLUMN firebase_key TEXT DEFAULT ''"); } catch (Exception ignored) {}
        }
    }

    // ---- CHATS ----
    // Returns the id of the (existing or new) chat, or -1 on failure. For 1:1
    // chats this de-duplicates by contact name so the same person added twice
    // doesn't appear twice.
    public long addChat(String name, boolean isGroup) {
        // Any exception, including one from getWritableDatabase, ends in the outer catch and
        // returns -1.
        try {
            SQLiteDatabase db = getWritableDatabase();
            // Only one-to-one chats with a non-blank name are de-duplicated; group chats and blank
            // names always get a new row.
            if (!isGroup && name != null && !name.trim().isEmpty()) {
                // Guard the dedupe lookup on its own: a SQL failure here must not
                // skip the insert below. On any error we still fall through to insert.
                Cursor c = null;
                try {
                    // Matching needs lower(name) to equal the trimmed, US-lower-cased input, while
                    // the insert below stores name untrimmed. SQLite's built-in lower() folds only
                    // ASCII letters, so names differing only in non-ASCII case may not match.
                    c = db.rawQuery("SELECT id FROM chats WHERE lower(name)=? AND is_group=0 LIMIT 1",
                        new String[]{name.trim().toLowerCase(java.util.Locale.US)});
                    // Returning early still runs the finally block, so the cursor is closed on
                    // both the hit and the miss path.
                    if (c != null && c.moveToFirst()) return c.getLong(0);
                } catch (Exception e) { /* ignore — fall through to insert */
                } finally {
                    if (c != null) try { c.close(); } catch (Exception ignored) {}
                }
            }
            ContentValues cv = new ContentValues();
            cv.put("name", name);
            cv.put("last_message", "");
            // Stamping the current time makes a new chat sort first in getChats, which orders by
            // last_time descending.
            cv.put("last_time", System.currentTimeMillis());
            cv.put("unread", 0);
            cv.put("is_group", isGroup ? 1 : 0);
            // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails without
            // throwing.
            return db.insert("chats", null, cv);
        } catch (Exception e) {
            Log.e(TAG, "addChat", e);
            return -1;
        }
    }

    public List<Models.Chat> getChats() {
        List<Models.Chat> list = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Newest activity first; rows are mapped by position, so columns 0 to 6 must stay in
            // their CREATE TABLE order.
            Cursor c = db.rawQuery("SELECT * FROM chats ORDER BY last_time DESC", null);
            while (c.moveToNext()) {
                Models.Chat ch = new Models.Chat();
                ch.id = c.getLong(0); ch.name = c.getString(1);
                ch.lastMessage = c.getString(2); ch.lastTime = c.getLong(3);
                ch.unread = c.getInt(4); ch.isGroup = c.getInt(5) == 1;
                ch.status = c.getString(6);
                list.add(ch);
            }
            c.close();
        } catch (Exception e) { Log.e(TAG, "getChats", e); }
        return list;
    }

    /**
     * Changes only the preview text and sort time; unread is left as is. Passing a recent time
     * moves the chat to the top of getChats.
     */
    public void updateChatPreview(long chatId, String msg, long time) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("last_message", msg); cv.put("last_time", time);
            db.update("chats", cv, "id=?", new String[]{String.valueOf(chatId)});
        } catch (Exception e) { Log.e(TAG, "updateChatPreview", e); }
    }

    public void markRead(long chatId) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues(); cv.put("unread", 0);
            db.update("chats", cv, "id=?", new String[]{String.valueOf(chatId)});
        } catch (Exception e) { Log.e(TAG, "markRead", e); }
    }

    public void incrementUnread(long chatId, int n) {
        // Zero or negative counts are ignored, so this can only raise the counter; markRead is the
        // only reset.
        if (n <= 0) return;
        // The addition runs inside SQL, so no separate read of the old count is needed.
        try { getWritableDatabase().execSQL("UPDATE chats SET unread = unread + ? WHERE id = ?", new Object[]{n, chatId}); }
        catch (Exception e) { Log.e(TAG, "incrementUnread", e); }
    }

    public void deleteChat(long chatId) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            // The chat's messages go first, matched by chat_id, so none are left pointing at the
            // chat once it is removed.
            db.delete("messages", "chat_id=?", new String[]{String.valueOf(chatId)});
            db.delete("chats", "id=?", new String[]{String.valueOf(chatId)});
        } catch (Exception e) { Log.e(TAG, "deleteChat", e); }
    }

    // ---- MESSAGES ----
    public long addMessage(long chatId, String sender, String text, boolean isMine, String type, String mediaPath) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("chat_id", chatId); cv.put("sender", sender); cv.put("text", text);
            cv.put("time", System.currentTimeMillis());
            // Own messages start at status 2 and received ones at 1; markDeliveredUpTo only moves
            // 1 to 2, and markSeenUpTo moves either to 3.
            cv.put("is_mine", isMine ? 1 : 0); cv.put("status", isMine ? 2 : 1);
            cv.put("type", type != null ? type : "text");
            cv.put("media_path", mediaPath != null ? mediaPath : "");
            long id = db.insert("messages", null, cv);
            String preview = text;
            // Media rows without text get a fixed label by type, e.g. an "image" with empty text
            // shows "📷 Photo"; unknown types get an empty preview, so preview is never null at the
            // length check.
            if ((preview == null || preview.isEmpty())) {
                if ("image".equals(type)) preview = "📷 Photo";
                else if ("video".equals(type)) preview = "🎬 Video";
                else if ("voice".equals(type)) preview = "🎤 Voice message";
                else preview = "";
            }
            // Cuts at 40 UTF-16 units and adds an ellipsis: a 45-character text becomes its first
            // 40 characters plus "…", 41 in all.
            if (preview.length() > 40) preview = preview.substring(0, 40) + "…";
            // The preview time is read again rather than reused from the row, so it may be a few
            // milliseconds later than the message's own time.
            updateChatPreview(chatId, preview, System.currentTimeMillis());
            return id;
        } catch (Exception e) { Log.e(TAG, "addMessage", e); return -1; }
    }

    public List<Models.Message> getMessages(long chatId) {
        List<Models.Message> list = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Oldest first, which suits a conversation view reading top to bottom.
            Cursor c = db.rawQuery("SELECT * FROM messages WHERE chat_id=? ORDER BY time ASC",
                new String[]{String.valueOf(chatId)});
            while (c.moveToNext()) {
                Models.Message m = new Models.Message();
                // chat_id is read back as text into chatId, although it was written as a long.
                m.id = c.getLong(0); m.chatId = c.getString(1); m.sender = c.getString(2);
                m.text = c.getString(3); m.time = c.getLong(4); m.isMine = c.getInt(5) == 1;
                m.status = c.getInt(6); m.type = c.getString(7); m.mediaPath = c.getString(8);
                // Columns added by later schema versions
                try { m.replyTo = c.getString(c.getColumnIndex("reply_to")); } catch (Exception ignored) {}
                try { m.reaction = c.getString(c.getColumnIndex("reaction")); } catch (Exception ignored) {}
                try { m.starred = c.getInt(c.getColumnIndex("starred")) == 1; } catch (Exception ignored) {}
                try { m.duration = c.getInt(c.getColumnIndex("duration")); } catch (Exception ignored) {}
                try { m.firebaseKey = c.getString(c.getColumnIndex("firebase_key")); } catch (Exception ignored) {}
                // Text fields are normalised to "" so callers can compare them without null
                // checks; duration and starred keep their numeric defaults.
                if (m.firebaseKey == null) m.firebaseKey = "";
                if (m.replyTo == null) m.replyTo = ""; if (m.reaction == null) m.reaction = "";
                list.add(m);
            }
            c.close();
        } catch (Exception e) { Log.e(TAG, "getMessages", e); }
        return list;
    }

    // addMessage variant that also stores reply_to.
    public long addMessageWithReply(long chatId, String sender, String text, boolean isMine, String type, String mediaPath, String replyTo) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("chat_id", chatId); cv.put("sender", sender); cv.put("text", text);
            cv.put("time", System.currentTimeMillis());
            cv.put("is_mine", isMine ? 1 : 0); cv.put("status", isMine ? 2 : 1);
            cv.put("type", type != null ? type : "text");
            cv.put("media_path", mediaPath != null ? mediaPath : "");
            cv.put("reply_to", replyTo != null ? replyTo : "");
            long id = db.insert("messages", null, cv);
            // Unlike addMessage, an empty text always gives the preview "💬" whatever the type,
            // then the same 40-unit truncation applies.
            String preview = text != null && !text.isEmpty() ? text : "💬";
            if (preview.length() > 40) preview = preview.substring(0, 40) + "…";
            updateChatPreview(chatId, preview, System.currentTimeMillis());
            return id;
        } catch (Exception e) { Log.e(TAG, "addMessageWithReply", e); return -1; }
    }

    // True if an identical message (same chat, sender, text, and a time strictly
    // within the tolerance) already exists.
    public boolean hasSimilarMessage(long chatId, String sender, String text, long time, long toleranceMs) {
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Both time bounds are strict: with time 10000 and tolerance 2000, only times 8001 to
            // 11999 count. Null sender or text are sent as "", which matches stored "" but never a
            // stored NULL.
            Cursor c = db.rawQuery("SELECT COUNT(*) FROM messages WHERE chat_id=? AND sender=? AND text=? AND time>? AND time<?",
                new String[]{String.valueOf(chatId), sender == null ? "" : sender, text == null ? "" : text,
                    String.valueOf(time - toleranceMs), String.valueOf(time + toleranceMs)});
            boolean exists = false;
            // COUNT(*) always yields one row, so moveToFirst only fails if the query itself
            // produced nothing; the result is false then.
            if (c.moveToFirst()) exists = c.getInt(0) > 0;
            c.close();
            return exists;
        } catch (Exception e) { return false; }
    }

    public void setReaction(long messageId, String reaction) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("reaction", reaction == null ? "" : reaction);
            db.update("messages", cv, "id=?", new String[]{String.valueOf(messageId)});
        } catch (Exception e) { Log.e(TAG, "setReaction", e); }
    }

    public void updateMessageStatus(long messageId, int status) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("status", status);
            db.update("messages", cv, "id=?", new String[]{String.valueOf(messageId)});
        } catch (Exception e) { Log.e(TAG, "updateMessageStatus", e); }
    }

    // Bulk receipts for a whole chat up to a watermark time. Only ever advance —
    // a delivered watermark never downgrades a seen (3) message, and a seen
    // watermark also settles everything below it.
    public int markDeliveredUpTo(long chatId, long watermark) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("status", 2);
            // Only own messages still at status 1 and not newer than the watermark move to 2; rows
            // at 3 are untouched. The return value is the number of rows changed.
            return db.update("messages", cv,
                "chat_id=? AND is_mine=1 AND status=1 AND time<=?",
                new String[]{String.valueOf(chatId), String.valueOf(watermark)});
        } catch (Exception e) { Log.e(TAG, "markDeliveredUpTo", e); return 0; }
    }

    public int markSeenUpTo(long chatId, long watermark) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("status", 3);
            // status<3 lifts both 1 and 2 to 3, e.g. messages at 1, 2 and 3 with times at or below
            // the watermark end as 3, 3 and 3, and the method returns 2.
            return db.update("messages", cv,
                "chat_id=? AND is_mine=1 AND status<3 AND time<=?",
                new String[]{String.valueOf(chatId), String.valueOf(watermark)});
        } catch (Exception e) { Log.e(TAG, "markSeenUpTo", e); return 0; }
    }

    // True if a message with this Firebase child key is already stored for the chat.
    public boolean hasFirebaseKey(long chatId, String firebaseKey) {
        // Blank keys return false before any query, because firebase_key defaults to '' and every
        // message stored without a key would otherwise match.
        if (firebaseKey == null || firebaseKey.isEmpty()) return false;
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = db.rawQuery("SELECT COUNT(*) FROM messages WHERE chat_id=? AND firebase_key=?",
                new String[]{String.valueOf(chatId), firebaseKey});
            boolean exists = false;
            if (c.moveToFirst()) exists = c.getInt(0) > 0;
            c.close();
            return exists;
        } catch (Exception e) { return false; }
    }

    // Attach the Firebase child key of the server-side copy this message came from.
    public void setFirebaseKey(long messageId, String firebaseKey) {
        // A blank key is ignored, so an existing key is never cleared through this method.
        if (firebaseKey == null || firebaseKey.isEmpty()) return;
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("firebase_key", firebaseKey);
            db.update("messages", cv, "id=?", new String[]{String.valueOf(messageId)});
        } catch (Exception e) { Log.e(TAG, "setFirebaseKey", e); }
    }

    // Disappearing-messages prune: delete this chat's messages older than the
    // cutoff (epoch millis).
    public int pruneExpiredMessages(long chatId, long cutoff) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            // The cutoff is exclusive: a message whose time equals it is kept. The return value is
            // the deleted row count.
            return db.delete("messages", "chat_id=? AND time<?",
                new String[]{String.valueOf(chatId), String.valueOf(cutoff)});
        } catch (Exception e) { Log.e(TAG, "pruneExpiredMessages", e); return 0; }
    }

    public void setStarred(long messageId, boolean starred) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("starred", starred ? 1 : 0);
            db.update("messages", cv, "id=?", new String[]{String.valueOf(messageId)});
        } catch (Exception e) { Log.e(TAG, "setStarred", e); }
    }

    // Rewrite a message's text + media_path in place.
    public void updateMessageMedia(long messageId, String text, String mediaPath) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            // Nulls become "" so the columns keep their non-null defaults; type is not changed
            // here.
            cv.put("text", text == null ? "" : text);
            cv.put("media_path", mediaPath == null ? "" : mediaPath);
            db.update("messages", cv, "id=?", new String[]{String.valueOf(messageId)});
        } catch (Exception e) { Log.e(TAG, "updateMessageMedia", e); }
    }

    public void setMessageDuration(long messageId, int seconds) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            // The value is stored as given; nothing here checks its range.
            cv.put("duration", seconds);
            db.update("messages", cv, "id=?", new String[]{String.valueOf(messageId)});
        } catch (Exception e) { Log.e(TAG, "setMessageDuration", e); }
    }

    public void deleteMessage(long messageId) {
        try {
            getWritableDatabase().delete("messages", "id=?", new String[]{String.valueOf(messageId)});
        } catch (Exception e) { Log.e(TAG, "deleteMessage", e); }
    }

    // Clear all messages in a chat but keep the chat entry (reset its preview).
    public void clearChat(long chatId) {
        try {
            getWritableDatabase().delete("messages", "chat_id=?", new String[]{String.valueOf(chatId)});
            // The preview is emptied but last_time is set to now, so the cleared chat still moves
            // to the top of getChats.
            updateChatPreview(chatId, "", System.currentTimeMillis());
        } catch (Exception e) { Log.e(TAG, "clearChat", e); }
    }

    // Delete messages in a chat matching by sender and a ±5 s window around
    // the given timestamp.
    public void deleteMessageBySenderTime(long chatId, String sender, long time) {
        try {
            // Bounds are inclusive and span 10 seconds: with time 20000 every matching message
            // from 15000 to 25000 is deleted, so several rows can go at once.
            getWritableDatabase().delete("messages",
                "chat_id=? AND sender=? AND time>=? AND time<=?",
                new String[]{String.valueOf(chatId), sender == null ? "" : sender,
                    String.valueOf(time - 5000), String.valueOf(time + 5000)});
        } catch (Exception e) { Log.e(TAG, "deleteMessageBySenderTime", e); }
    }

    public List<Models.Message> getStarredMessages() {
        List<Models.Message> list = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Spans all chats, newest first; each message's chatId tells which chat it belongs to.
            Cursor c = db.rawQuery("SELECT * FROM messages WHERE starred=1 ORDER BY time DESC", null);
            while (c.moveToNext()) {
                Models.Message m = new Models.Message();
                m.id = c.getLong(0); m.chatId = c.getString(1); m.sender = c.getString(2);
                m.text = c.getString(3); m.time = c.getLong(4); m.isMine = c.getInt(5) == 1;
                m.status = c.getInt(6); m.type = c.getString(7); m.mediaPath = c.getString(8);
                // Of the later columns only reply_to and reaction are read; duration and
                // firebaseKey keep the model's defaults.
                try { m.replyTo = c.getString(c.getColumnIndex("reply_to")); } catch (Exception ignored) {}
                try { m.reaction = c.getString(c.getColumnIndex("reaction")); } catch (Exception ignored) {}
                // The WHERE clause already limits rows to starred=1, so the flag is set directly.
                m.starred = true;
                if (m.replyTo == null) m.replyTo = "";
                if (m.reaction == null) m.reaction = "";
                list.add(m);
            }
            c.close();
        } catch (Exception e) { Log.e(TAG, "getStarredMessages", e); }
        return list;
    }

    public List<Models.Message> searchMessages(long chatId, String query) {
        List<Models.Message> list = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = db.rawQuery(
                "SELECT * FROM messages WHERE chat_id=? AND text LIKE ? ORDER BY time ASC",
                new String[]{String.valueOf(chatId), "%" + query + "%"});
            while (c.moveToNext()) {
                Models.Message m = new Models.Message();
                m.id = c.getLong(0); m.chatId = c.getString(1); m.sender = c.getString(2);
                m.text = c.getString(3); m.time = c.getLong(4); m.isMine = c.getInt(5) == 1;
                m.status = c.getInt(6); m.type = c.getString(7); m.mediaPath = c.getString(8);
                try { m.replyTo = c.getString(c.getColumnIndex("reply_to")); } catch (Exception ignored) {}
                try { m.reaction = c.getString(c.getColumnIndex("reaction")); } catch (Exception ignored) {}
                try { m.starred = c.getInt(c.getColumnIndex("starred")) == 1; } catch (Exception ignored) {}
                if (m.replyTo == null) m.replyTo = ""; if (m.reaction == null) m.reaction = "";
                list.add(m);
            }
            c.close();
        } catch (Exception e) { Log.e(TAG, "searchMessages", e); }
        return list;
    }

    // ---- CONTACTS ----
    public long addContact(String name, String phone) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("name", name); cv.put("phone", phone);
            // Every new contact starts with this fixed status text; online and last_seen take
            // their column defaults.
            cv.put("status", "Hey there! I'm using ChatBox 💬");
            return db.insert("contacts", null, cv);
        } catch (Exception e) { Log.e(TAG, "addContact", e); return -1; }
    }

    public List<Models.Contact> getContacts() {
        List<Models.Contact> list = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Sorted by name; columns 0 to 4 are read by position and last_seen is not read.
            Cursor c = db.rawQuery("SELECT * FROM contacts ORDER BY name ASC", null);
            while (c.moveToNext()) {
                Models.Contact ct = new Models.Contact();
                ct.id = c.getLong(0); ct.name = c.getString(1);
                ct.phone = c.getString(2); ct.status = c.getString(3);
                ct.online = c.getInt(4) == 1;
                list.add(ct);
            }
            c.close();
        } catch (Exception e) { Log.e(TAG, "getContacts", e); }
        return list;
    }

    // ---- GROUPS ----
    public long addGroup(String name, String members) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            // members is stored exactly as passed; its format is up to the caller.
            cv.put("name", name); cv.put("members", members);
            cv.put("created", System.currentTimeMillis());
            return db.insert("groups", null, cv);
        } catch (Exception e) { Log.e(TAG, "addGroup", e); return -1; }
    }

    // ---- PREFS (app-level key/value) ----
    public void setPref(String key, String value) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("key", key); cv.put("value", value);
            // key is the primary key, so CONFLICT_REPLACE overwrites an existing value for the
            // same key instead of failing.
            db.insertWithOnConflict("prefs", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) { Log.e(TAG, "setPref", e); }
    }

    public String getPref(String key, String def) {
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = db.rawQuery("SELECT value FROM prefs WHERE key=?", new String[]{key});
            String v = def;
            // def is returned only when no row exists or the query fails; a row whose value is
            // NULL yields null, not def.
            if (c.moveToFirst()) v = c.getString(0);
            c.close();
            return v;
        } catch (Exception e) { return def; }
    }
}
