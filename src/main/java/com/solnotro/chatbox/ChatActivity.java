/*
 * Runs one conversation screen. It works out which local chat row and which shared server chat key
 * the launching intent points to, builds the whole view tree in code, and draws the locally stored
 * messages as bubbles. Each send (text, sticker, location, contact, poll, photo, video, voice,
 * document) writes a local row first, uploads media if needed, then posts to chats/{key}/messages
 * on a worker thread and follows up with pushes and inbox entries. While the screen is in the
 * foreground, a Handler loop polls that path about every two seconds for new messages,
 * retractions, receipts, the shared disappearing setting and typing markers, and redraws when
 * anything changed. onResume starts and onPause stops the polling, presence and status loops, and
 * a chat-lock PIN can hold back the session start until it is entered.
 */
package com.solnotro.chatbox;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All screen state lives in instance fields shared by the UI thread and the worker threads that
 * each network call starts. Results come back through runOnUiThread, and the polling,
 * online-status and voice-progress loops run as Runnables on Handlers created on the main thread.
 * Only openChatKey, polling, onlineTimerRunning and otherOnline are volatile, and only imgCache is
 * guarded by a lock.
 */
public class ChatActivity extends Activity {

    // Media / voice permission + picker request codes
    private static final int REQ_RECORD_AUDIO = 1001;
    /**
     * Codes 1001 to 1003 pair requestPermissions with onRequestPermissionsResult, and 2001 to 2005
     * pair startActivityForResult with onActivityResult. Each group is matched by value, so a new
     * code must not repeat one in its group. REQ_RINGTONE, 2005, is declared further down next to
     * its picker.
     */
    private static final int REQ_READ_MEDIA   = 1002;
    private static final int REQ_PICK_IMAGE   = 2001;
    private static final int REQ_PICK_VIDEO   = 2002;
    private static final int REQ_PICK_DOCUMENT = 2003;
    private static final int REQ_LOCATION = 1003;
    private static final int REQ_PICK_CONTACT = 2004;

    /**
     * Created in onCreate before any other use. Every pref read and message query in this class
     * goes through it, from the UI thread and from worker threads alike.
     */
    private DBHelper db;
    /**
     * Local row id of this chat. Besides selecting messages, it namespaces the per-chat prefs:
     * disappear_, locked_, mute_, theme_, wallpaper_, tone_, notif_sound_, lastsynckey_,
     * groupmembers_ and groupadmins_ all end with it.
     */
    private long chatId;
    /**
     * In a one-to-one chat this is the peer's name, made key-safe when it comes from the peer
     * extra. It feeds the shared chat key, the usernames lookup, the push recipient and the inbox
     * entries. In a group it is only the display name.
     */
    private String chatName;
    /**
     * Decides the header (no avatar, fixed Group subtitle), which menu opens, the server key form,
     * and whether sends notify a member list or one peer.
     */
    private boolean isGroup;

    private LinearLayout msgList;
    private ScrollView scroll;
    private EditText input;
    private Button voiceBtn;
    private Button scrollTopBtn;
    private Button scrollBottomBtn;
    private LinearLayout headerLayout;   // header LinearLayout, to swap the avatar
    /**
     * Replaced wholesale by refreshHeaderAvatar, so it must be re-read rather than kept in a
     * local. Its index inside headerLayout is how the swap finds where to insert the new view.
     */
    private FrameLayout headerAvatar;    // reusable avatar View in the header
    private String otherPhotoUrl = "";  // peer's photo URL, used by the header avatar
    private TextView headerSubtitle; // live online/offline + last seen

    // Voice recording
    private MediaRecorder recorder;
    /**
     * Switches toggleRecording between starting and stopping. It becomes true only after
     * MediaRecorder.start succeeds.
     */
    private boolean recording = false;
    /**
     * Absolute path of the recording in progress. startRecording sets it, and stopRecording reads
     * it once to store and upload the file.
     */
    private String voicePath;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        Ui.applyTheme(this);
        // One try covers the whole setup: any exception from the intent, the database or buildUi
        // closes the screen instead of leaving a half-built chat.
        try {
            // Callers that already know the local row pass chat_id, chat_name and is_group.
            // peer_uid saves a usernames lookup later, and unlocked lets a caller skip the PIN
            // prompt for this screen.
            chatId = getIntent().getLongExtra("chat_id", -1);
            chatName = getIntent().getStringExtra("chat_name");
            isGroup = getIntent().getBooleanExtra("is_group", false);
            peerUidOverride = getIntent().getStringExtra("peer_uid");
            unlockedThisSession = getIntent().getBooleanExtra("unlocked", false);
            // Must exist before the peer and group branches below, which both create or look up
            // local chat rows.
            db = new DBHelper(this);
            // The home screen and the notifications open a chat by the peer's username or the group id.
            String peer = getIntent().getStringExtra("peer"), groupId = getIntent().getStringExtra("groupId");
            // A peer extra wins over chat_id. The name goes through safeKey so it matches the form
            // used in server paths, and addChat's result becomes this screen's row id.
            if (peer != null) { chatName = FirebaseRest.safeKey(peer); chatId = db.addChat(chatName, false); }
            // A group is tied to one local row through the pref groupchat_{groupId}. The first
            // open inserts a row with addChat and stores its id as text; later opens parse the
            // stored id, so repeated opens reuse the same row. An unknown group uses its raw id as
            // the name and gets an empty member list.
            if (groupId != null) {
                ChatStore.Group g = ChatStore.getGroup(this, groupId);
                isGroup = true; chatName = g == null ? groupId : g.name; groupMembers = g == null ? "" : g.members;
                // Group chats use g_{groupId} as the server key. The one-to-one key block below
                // skips groups, so this value survives.
                fbChatKey = "g_" + groupId;
                String row = db.getPref("groupchat_" + groupId, "");
                if (row.isEmpty()) db.setPref("groupchat_" + groupId, row = String.valueOf(db.addChat(chatName, true)));
                chatId = Long.parseLong(row);
            }
            // A negative id here means neither chat_id nor a peer or group extra produced a row.
            // With nothing to show, the screen closes before any UI is built.
            if (chatId < 0) { finish(); return; }
            // Restored per chat, so polling after a reopen resumes from the newest server key
            // already handled.
            lastSyncKey = db.getPref("lastsynckey_" + chatId, "");
            // Auth + firebase key, each under its own guard so a failing call can't crash the chat open.
            try { myUid = FirebaseAuthRest.getUid(this); if (myUid == null) myUid = ""; } catch (Exception ignored) { myUid = ""; }
            // profile_name is both the sender field of every outgoing message and one half of the
            // one-to-one chat key, so changing it changes which server chat this screen reads.
            try { myName = db.getPref("profile_name", ""); if (myName == null || myName.isEmpty()) myName = ""; } catch (Exception ignored) { myName = ""; }
            try {
                // Both phones derive the same key from the two names through FirebaseRest.chatId.
                // If the call throws, the key stays null, and every server feature guarded by
                // fbChatKey == null is skipped for this screen.
                if (!isGroup && chatName != null && !chatName.isEmpty()) {
                    fbChatKey = FirebaseRest.chatId(myName, chatName);
                }
            } catch (Exception ignored) { fbChatKey = null; }
            // Built last because the header, the wallpaper and the first subtitle read chatId,
            // isGroup and chatName, which are settled only at this point.
            buildUi();
        } catch (Exception e) { finish(); }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Public and static so code outside this instance can tell which server chat is on screen;
        // onPause clears it again.
        try { openChatKey = fbChatKey; } catch (Throwable ignored) {}
        // Disappearing messages: purge expired local messages on open.
        try {
            // The cutoff is now minus the window in ms: 24 hours is 24 × 3600 × 1000 = 86,400,000
            // ms, and 168 hours is 604,800,000 ms. The 3600L literal makes the product long. A
            // missing or unparsable pref leaves 0, and nothing is pruned.
            int hrs = 0;
            try { hrs = Integer.parseInt(db.getPref("disappear_" + chatId, "0")); } catch (Exception ignored) {}
            if (hrs > 0) db.pruneExpiredMessages(chatId, System.currentTimeMillis() - hrs * 3600L * 1000L);
        } catch (Exception ignored) {}
        // Chat lock: ask PIN before showing messages each time the chat is re-opened.
        try {
            // A locked chat shows the PIN prompt instead of starting the session. Its Unlock
            // button calls startChatSession, so no polling or presence begins before the PIN is
            // right. unlockedThisSession then stays true for this instance, so returning from a
            // pause doesn't ask again.
            if (isChatLocked() && !unlockedThisSession) { promptChatPin(); return; }
            startChatSession();
        } catch (Exception e) { /* never block the open */ }
    }

    /** Normal open path: refresh, sync receipts, start live polling. */
    private void startChatSession() {
        try {
            // Local rows are drawn before any network traffic, so the screen is filled even when
            // offline.
            refreshMessages();
            scrollToBottom();
            // Mark this chat's messages read locally, then publish my "seen" time to Firebase
            // so the other phone turns its ticks blue.
            try { db.markRead(chatId); ChatStore.markChatRead(this, fbChatKey); } catch (Exception ignored) {}
            // Each of these starts its own thread or Handler loop and returns at once.
            // startOnlineTimer and startPolling ignore a second call while running, so repeated
            // resumes don't stack loops.
            updateOnlineStatus();
            startOnlineTimer();
            startPolling();
            publishPresence(true);
            publishSeen();
        } catch (Exception e) { /* never block the open */ }
    }

    @Override
    protected void onPause() {
        // Undoes what startChatSession began: polling and the status timer stop, and playback
        // ends. Presence goes offline with a fresh lastSeen, and my typing marker is removed so
        // the peer's header doesn't stay on typing.
        super.onPause();
        try { openChatKey = null; } catch (Throwable ignored) {}
        stopPolling();
        stopOnlineTimer();
        stopVoicePlayback();
        publishPresence(false);
        publishTyping(false);
        // Drops a pending auto-expire so no typing callback stays queued past the pause; typing
        // was already published as false on the line above.
        try { if (typingTimeout != null) typingHandler.removeCallbacks(typingTimeout); } catch (Exception ignored) {}
    }

    // ---------- Firebase live sync: polling ----------
    /** Key of the chat currently open on screen, null when none is open. */
    public static volatile String openChatKey = null;
    /**
     * Empty when auth fails. publishPresence, publishSeen and publishTyping all return early on an
     * empty uid because their server paths are keyed by it. The receipt and presence loops compare
     * every other child against it.
     */
    private String myUid = "";
    private String myName = "";
    private String fbChatKey = null;   // shared chat key == FirebaseRest.chatId(me, peer)
    private String peerUidOverride = null;  // when blank, resolve the peer's uid by name
    private String groupMembers = "";  // a group's members as the home screen stored them
    /**
     * Created by the field initializer while the activity is built on the main thread, so poll
     * ticks run on the main looper and only schedule work. The network work happens in pollOnce's
     * own thread.
     */
    private Handler pollHandler = new Handler();
    private Runnable pollRunnable = null;
    /**
     * Volatile flag read by the poll Runnable; stopPolling clears it so a tick that still runs
     * ends without rescheduling.
     */
    private volatile boolean polling = false;

    /** Fast polling: checks Firebase for the other side's new messages every ~2s while the chat is OPEN. */
    private void startPolling() {
        try {
            // Without a server key there is nothing to poll. The flag makes a second call a no-op
            // while polling, keeping a single loop.
            if (fbChatKey == null || polling) return;
            polling = true;
            pollRunnable = new Runnable() {
                @Override public void run() {
                    // A tick that runs after stopPolling returns here and never posts itself
                    // again.
                    if (!polling) return;
                    // pollOnce only starts a thread and returns, so this tick never blocks the UI.
                    // The next tick is scheduled whether or not that thread has finished, and
                    // pollOnce itself skips a tick while the last round is alive.
                    pollOnce();
                    try { pollHandler.postDelayed(pollRunnable, POLL_MS); } catch (Exception ignored) {}
                }
            };
            // The first round runs straight away rather than after POLL_MS.
            pollHandler.post(pollRunnable);
        } catch (Exception ignored) {}
    }

    private void stopPolling() {
        try {
            polling = false;
            if (pollRunnable != null) pollHandler.removeCallbacks(pollRunnable);
        } catch (Exception ignored) {}
    }

    private String lastSyncKey = "";   // server key of newest message already synced (anti-duplicate); keys follow arrival order
    private Thread pollThread = null;  // the poll in flight; a new one starts only after it ends
    /**
     * Delay between poll ticks. Because pollOnce skips while an earlier round is still running, a
     * slow network lengthens the effective interval instead of piling up threads.
     */
    private static final long POLL_MS = 2000L;
    private static final long ECHO_WINDOW_MS = 2 * 60 * 1000L; // 2 min same sender+text => my own echo

    /** Pushes my sent message to this chat on the server. */
    private void pushMessageToFirebase(long localId, String text, String type) {
        // Sends into the open chat. Groups pass their member CSV so pushes go to each member;
        // one-to-one chats pass null, so the single peer chatName gets a push and an inbox entry.
        pushMessageToFirebase(fbChatKey, chatName, isGroup ? groupMembers : null, localId, text, type);
    }

    /**
     * Pushes my message to /chats/{fbChatKey}/messages, then notifies the peer chatName (push +
     * their inbox), or with members each other member of a group (push).
     */
    private void pushMessageToFirebase(final String fbChatKey, final String chatName, final String members, long localId, String text, String type) {
        // Key, name and members arrive as parameters that shadow the fields, so forwardMessage can
        // send into a chat other than the open one. A null key or null text sends nothing and
        // leaves the local row as it is.
        try {
            if (fbChatKey == null || text == null) return;
            // Name, uid and time are captured on the calling thread before the worker starts. The
            // message therefore carries the moment of sending, not of the eventual post after
            // retries.
            final String sender = myName;
            final String uid = myUid;
            final long ts = System.currentTimeMillis();
            new Thread(new Runnable() { public void run() {
                try {
                    // These field names match what pollOnce reads on the receiving side: sender,
                    // text, type, timestamp and uid. A null type is sent as text.
                    final JSONObject msg = new JSONObject();
                    msg.put("sender", sender);
                    msg.put("text", text);
                    msg.put("type", type == null ? "text" : type);
                    msg.put("timestamp", ts);
                    msg.put("uid", uid == null ? "" : uid);

                    // Up to 3 attempts, 2s apart.
                    String fbKey = null;
                    // Up to three posts, with a 2 s sleep after the first and second failures: at
                    // worst about 4 s of waiting plus the requests. A try fails when it throws or
                    // yields a null or empty key.
                    for (int attempt = 0; attempt < 3; attempt++) {
                        try { fbKey = FirebaseRest.post("chats/" + fbChatKey + "/messages", msg); } catch (Throwable ignored) {}
                        if (fbKey != null && !fbKey.isEmpty()) break;
                        if (attempt < 2) { try { Thread.sleep(2000); } catch (Throwable ignored) {} }
                    }
                    // Remember the Firebase key on the local row so polling doesn't re-import it.
                    if (fbKey != null && !fbKey.isEmpty() && localId > 0) {
                        // Tagging the local row with its server key lets hasFirebaseKey skip this
                        // entry when the next poll lists it. A localId of 0 or below means there
                        // is no row to tag.
                        db.setFirebaseKey(localId, fbKey);
                        // The bubbles are rebuilt so that a vote or a delete finds the key.
                        runOnUiThread(new Runnable() { public void run() { refreshMessages(); } });
                    }
                    // Called whether or not any post succeeded, so fbKey may be null here.
                    ChatStore.noteChatMessage(ChatActivity.this, fbChatKey, fbKey, sender, type, text, ts, true);
                    // Pushes and inbox entries follow only a successful post, so nobody is
                    // notified of a message that never reached the server.
                    if (fbKey != null && !fbKey.isEmpty()) {
                        // Notify the OTHER party (each other member of a group) so they get a push notification.
                        for (String to : members == null ? new String[]{chatName} : members.split(",")) {
                            // Blank entries are skipped, and so is any entry whose key-safe form
                            // equals mine. For example, members 'u1,u2, ,me' with sender 'me'
                            // notify u1 and u2 only. In a one-to-one chat the single recipient is
                            // chatName.
                            if (to.trim().isEmpty() || FirebaseRest.safeKey(to).equals(FirebaseRest.safeKey(sender))) continue;
                            try {
                                OneSignalHelper.notifyPeer(getApplicationContext(), fbChatKey, uid, sender,
                                    text, type == null ? "text" : type, to);
                            } catch (Throwable ignored) {}
                        }
                        // Ping THEIR /user_chats/ inbox too, so the chat shows up on their home screen.
                        if (members == null) try { notifyRecipientInbox(uid, sender, chatName, fbChatKey); } catch (Throwable ignored) {}
                    }
                } catch (Exception ignored) {}
            }}).start();
        } catch (Exception ignored) {}
    }

    /**
     * Writes an entry to /user_chats/{recipientUid}/{chatKey} (and to my own inbox) so the chat
     * shows up in both users' chat lists.
     */
    private void notifyRecipientInbox(String myUidSender, String myNameForThem, String recipientName, String key) {
        // The recipient name and the chat key are both needed to build the paths; without either,
        // nothing is written.
        try {
            if (recipientName == null || recipientName.trim().isEmpty()) return;
            if (key == null || key.isEmpty()) return;
            // The uid from the intent is preferred; otherwise it is looked up under
            // usernames/{safeKey(name)}. If neither yields a uid the method stops, so my own inbox
            // entry isn't written either.
            String peerUid = (peerUidOverride != null && !peerUidOverride.isEmpty()) ? peerUidOverride : "";
            if (peerUid == null || peerUid.isEmpty()) {
                try {
                    JSONObject un = FirebaseRest.get("usernames/" + FirebaseRest.safeKey(recipientName));
                    if (un != null) peerUid = un.optString("uid", "");
                } catch (Exception ignored) {}
            }
            if (peerUid == null || peerUid.isEmpty()) return;
            // One timestamp is used for both entries, so the two inboxes carry the same time for
            // this chat.
            long now = System.currentTimeMillis();
            // Recipient's inbox entry names me as the peer.
            try {
                JSONObject e = new JSONObject();
                e.put("peer", myNameForThem != null ? myNameForThem.trim() : "");
                e.put("", now);
                FirebaseRest.put("user_chats/" + peerUid + "/" + key, e);
            } catch (Exception ignored) {}
            // My own inbox entry names the recipient.
            try {
                // My own entry needs my uid for its path. Each put has its own try, so a failure
                // on one side doesn't stop the other.
                if (myUidSender != null && !myUidSender.isEmpty()) {
                    JSONObject me = new JSONObject();
                    me.put("peer", recipientName.trim());
                    me.put("", now);
                    FirebaseRest.put("user_chats/" + myUidSender + "/" + key, me);
                }
            } catch (Exception ignored) {}
        } catch (Exception ignored) {}
    }

    /** Shortly after sending: if the peer is online, mark my messages delivered. */
    private void checkDeliveryNow() {
        // Delivery is decided by presence only: if any other participant is online shortly after a
        // send, my stored messages up to now are marked delivered.
        try {
            if (fbChatKey == null) return;
            new Thread(new Runnable() { public void run() {
                try {
                    // Runs on its own thread because both the sleep and the presence request would
                    // block the UI. markDeliveredUpTo takes the current time as its bound, so the
                    // message just sent qualifies. The list is redrawn only when at least one row
                    // changed.
                    Thread.sleep(1500);
                    if (isPeerOnlineNow() && db.markDeliveredUpTo(chatId, System.currentTimeMillis()) > 0) {
                        runOnUiThread(new Runnable() { public void run() {
                            try { refreshMessages(); } catch (Exception ignored) {}
                        }});
                    }
                } catch (Exception ignored) {}
            }}).start();
        } catch (Exception ignored) {}
    }

    /** True if anyone but me is marked online in this chat's presence node. Network call. */
    private boolean isPeerOnlineNow() {
        try {
            // Network call; its callers, checkDeliveryNow and pollOnce, run it on worker threads.
            if (fbChatKey == null) return false;
            JSONObject pres = FirebaseRest.get("chats/" + fbChatKey + "/presence");
            if (pres == null) return false;
            // Presence children are keyed by uid. Mine is skipped, unreadable children are passed
            // over, and the first other child with online true answers yes, so in a group one
            // online member is enough.
            Iterator<String> keys = pres.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                if (k.equals(myUid)) continue;
                try {
                    if (pres.getJSONObject(k).optBoolean("online", false)) return true;
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        return false;
    }

    /** Publishes the time I last saw this chat, so the peer's ticks turn blue. */
    private void publishSeen() {
        try {
            // The value is stored under seen/{myUid}, so an empty uid leaves nowhere to write.
            if (fbChatKey == null || myUid == null || myUid.isEmpty()) return;
            final long ts = System.currentTimeMillis();
            new Thread(new Runnable() { public void run() {
                try {
                    // putRaw stores the bare number as the node value rather than an object. That
                    // is why pollOnce tries optLong on each seen child before falling back to a
                    // nested field.
                    FirebaseRest.putRaw("chats/" + fbChatKey + "/seen/" + myUid, String.valueOf(ts));
                } catch (Exception ignored) {}
            }}).start();
        } catch (Exception ignored) {}
    }

    /** "Delete for everyone": posts a retract message carrying sender|server key of the deleted message. */
    private void pushRetract(Models.Message m) {
        try {
            if (fbChatKey == null) return;
            // The payload is 'sender|key', for example 'u1|-Nk3'. The receiver splits on the first
            // bar only and deletes only when the retract's own sender equals the first part, so a
            // retract removes only messages sent under the retracting name.
            final String payload = (m.sender == null ? "" : m.sender) + "|" + m.firebaseKey;
            final String sender = myName;
            final String uid = myUid;
            final long ts = System.currentTimeMillis();
            new Thread(new Runnable() { public void run() {
                try {
                    JSONObject o = new JSONObject();
                    o.put("sender", sender);
                    o.put("text", payload);
                    o.put("type", "retract");
                    o.put("timestamp", ts);
                    o.put("uid", uid == null ? "" : uid);
                    // Posted as an ordinary message of type retract, so it reaches the other phone
                    // through the same poll path as any message and is never stored as a row
                    // there.
                    FirebaseRest.post("chats/" + fbChatKey + "/messages", o);
                } catch (Exception ignored) {}
            }}).start();
        } catch (Exception ignored) {}
    }

    /**
     * One poll round: new messages and retractions from Firebase, read receipts, delivery,
     * the shared disappearing setting and expiry. Refreshes the UI when anything changed.
     */
    private void pollOnce() {
        // At most one round is in flight: while the previous round's thread is alive, this tick
        // does nothing. This method is called on the UI thread; everything below runs on the new
        // thread.
        if (pollThread != null && pollThread.isAlive()) return;
        (pollThread = new Thread(new Runnable() { public void run() {
            boolean changed = false;
            try {
                if (fbChatKey == null) return;
                // Each round fetches the whole messages node of the chat, then filters locally by
                // key.
                JSONObject all = FirebaseRest.get("chats/" + fbChatKey + "/messages");
                if (all == null) return;
                List<RemoteMsg> fresh = new ArrayList<RemoteMsg>();
                // newest starts at lastSyncKey and only moves forward, so the stored sync key
                // never goes back.
                String newest = lastSyncKey;
                Iterator<String> keys = all.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    try {
                        JSONObject o = all.getJSONObject(k);
                        long ts = o.optLong("timestamp", 0);
                        // Entries without a positive timestamp are ignored entirely, including for
                        // advancing newest.
                        if (ts <= 0) continue;
                        // Keys are compared as strings and follow arrival order, so the greatest
                        // key is the latest. newest advances even for entries already stored
                        // locally, so the key filter doesn't look at them again.
                        if (k.compareTo(newest) > 0) newest = k;
                        // Already stored locally (sent from here or synced before)
                        if (db.hasFirebaseKey(chatId, k)) continue;
                        // Only keys after the last synced one are imported. With lastSyncKey 'k5',
                        // keys 'k3' and 'k6' yield only 'k6'.
                        if (k.compareTo(lastSyncKey) > 0) {
                            RemoteMsg r = new RemoteMsg();
                            r.key = k;
                            r.sender = o.optString("sender", "");
                            r.text = o.optString("text", "");
                            r.type = o.optString("type", "text");
                            r.ts = ts;
                            r.uid = o.optString("uid", "");
                            fresh.add(r);
                        }
                    } catch (Exception ignored) {}
                }
                if (!fresh.isEmpty()) {
                    // Sorted by the sender's timestamp so rows are inserted and retractions
                    // applied in send order, whatever order the JSON keys came back in.
                    Collections.sort(fresh, new Comparator<RemoteMsg>() {
                        public int compare(RemoteMsg a, RemoteMsg b) { return a.ts < b.ts ? -1 : (a.ts > b.ts ? 1 : 0); }
                    });
                    try {
                        for (RemoteMsg r : fresh) {
                            // A retract never becomes a row. It only deletes a local row matching
                            // this chat, the named sender and the server key, so a target not
                            // stored here is a no-op.
                            if ("retract".equals(r.type)) {
                                try {
                                    String[] parts = r.text.split("\\|", 2);
                                    if (parts.length == 2 && !parts[1].isEmpty() && r.sender != null && !r.sender.isEmpty() && r.sender.equals(parts[0])) {
                                        try {
                                            db.getWritableDatabase().delete("messages", "chat_id=? AND sender=? AND firebase_key=?",
                                                new String[]{String.valueOf(chatId), parts[0], parts[1]});
                                            changed = true;
                                        } catch (Exception ignored) {}
                                    }
                                } catch (Exception ignored) {}
                                continue;
                            }
                            // Messages from a sender blocked under blocked_{safeKey(sender)} are
                            // dropped, but their keys already advanced newest above, so unblocking
                            // later doesn't bring them back.
                            if ("1".equals(db.getPref("blocked_" + FirebaseRest.safeKey(r.sender), "0"))) continue;
                            String type = (r.type != null && !r.type.isEmpty()) ? r.type : "text";
                            // For image, video and voice the text is the remote URL, so it is also
                            // stored as the media path; every other type gets an empty path.
                            String media = ("image".equals(type) || "video".equals(type) || "voice".equals(type)) ? r.text : "";
                            boolean mine = false;
                            try {
                                // Either test marks the message as mine: a matching uid, or a
                                // matching sender name when the uids differ.
                                mine = (myUid != null && !myUid.isEmpty() && myUid.equals(r.uid))
                                    || (myName != null && !myName.isEmpty() && myName.equals(r.sender));
                            } catch (Throwable ignored) {}
                            // My own message can come back here before its local row has been
                            // tagged with the server key, since the tag is written only after the
                            // post and its retries. hasSimilarMessage is then asked, with the
                            // two-minute ECHO_WINDOW_MS, about a matching row, and a match skips
                            // the insert.
                            if (mine && db.hasSimilarMessage(chatId, r.sender, r.text, r.ts, ECHO_WINDOW_MS)) continue;
                            // The new row is tagged with its server key right away so later rounds
                            // skip it.
                            long id = db.addMessage(chatId, r.sender, r.text, mine, type, media);
                            if (id > 0 && r.key != null) db.setFirebaseKey(id, r.key);
                            // The row's time is then overwritten with the sender's timestamp, so
                            // ordering and date headers follow when the message was sent, not when
                            // this poll ran.
                            db.getWritableDatabase().execSQL("UPDATE messages SET time=? WHERE id=?", new Object[]{r.ts, id});
                            ChatStore.noteChatMessage(ChatActivity.this, fbChatKey, r.key, r.sender, type, r.text, r.ts, true);
                            // Seen on the open screen: the sender's ticks turn blue.
                            if (!mine) publishSeen();
                            changed = true;
                        }
                    } catch (Exception ignored) {}
                }
                // Saved in memory and in prefs even when nothing new arrived, so the next round
                // and the next open both start from here.
                lastSyncKey = newest; db.setPref("lastsynckey_" + chatId, newest);
            } catch (Exception ignored) {}

            // Read receipts: newest "seen" time of anyone but me
            try {
                if (fbChatKey != null && myUid != null) {
                    JSONObject seen = FirebaseRest.get("chats/" + fbChatKey + "/seen");
                    if (seen != null) {
                        // Each child is either a bare number, as publishSeen writes it, or an
                        // object holding the time; optLong covers the first and the nested read
                        // the second. The largest value among other participants wins: seen times
                        // 1000 and 1500 give 1500, and every row up to 1500 is marked seen.
                        long maxSeen = 0;
                        Iterator<String> sk = seen.keys();
                        while (sk.hasNext()) {
                            String k = sk.next();
                            if (k.equals(myUid)) continue;
                            long v;
                            try {
                                v = seen.optLong(k, 0);
                                if (v <= 0) {
                                    try { v = seen.getJSONObject(k).optLong("", 0); } catch (Exception ignored) {}
                                }
                            } catch (Exception e) { continue; }
                            if (v > maxSeen) maxSeen = v;
                        }
                        // Only a positive time that actually changed rows requests a redraw.
                        if (maxSeen > 0 && db.markSeenUpTo(chatId, maxSeen) > 0) changed = true;
                    }
                }
            } catch (Exception ignored) {}

            try {
                // The same presence-based delivery rule as checkDeliveryNow, applied on every
                // round.
                if (isPeerOnlineNow() && db.markDeliveredUpTo(chatId, System.currentTimeMillis()) > 0) changed = true;
            } catch (Exception ignored) {}

            // Disappearing setting shared by the other side
            try {
                if (fbChatKey != null) {
                    // The chat's shared setting overrides the local pref whenever they differ. For
                    // example, the server holding 24 while the pref is 0 switches this phone to 24
                    // hours, and the notice and pruning below pick it up in the same round.
                    JSONObject st = FirebaseRest.get("chats/" + fbChatKey + "/settings");
                    if (st != null && st.has("disappear")) {
                        String v = String.valueOf(st.optInt("disappear", 0));
                        if (!v.equals(db.getPref("disappear_" + chatId, "0"))) { db.setPref("disappear_" + chatId, v); changed = true; }
                    }
                }
            } catch (Exception ignored) {}

            int hrs = 0;
            try { hrs = Integer.parseInt(db.getPref("disappear_" + chatId, "0")); } catch (Exception ignored) {}
            // Same cutoff as in onResume, so expired rows also disappear while the chat stays
            // open.
            if (hrs > 0) {
                try {
                    long cutoff = System.currentTimeMillis() - hrs * 3600L * 1000L;
                    if (db.pruneExpiredMessages(chatId, cutoff) > 0) changed = true;
                } catch (Exception ignored) {}
            }

            // One redraw for the whole round, posted to the UI thread, and only when a step above
            // changed something.
            if (changed) {
                try {
                    runOnUiThread(new Runnable() { public void run() {
                        try { refreshMessages(); scrollToBottom(); updateOnlineStatus(); } catch (Exception ignored) {}
                    }});
                } catch (Exception ignored) {}
            }
            // Runs on every round regardless of changes; it posts its own header update.
            try { checkRemoteTyping(); } catch (Exception ignored) {}
        }})).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // onPause already ends playback but not an active recording, so a recorder still held
            // here is released along with any player.
            if (recorder != null) { recorder.release(); recorder = null; }
            if (player != null) { player.release(); player = null; }
        } catch (Exception ignored) {}
    }

    // ---------- Permission results ----------

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] res) {
        super.onRequestPermissionsResult(requestCode, perms, res);
        try {
            // Only the first result counts. For the API 33+ media request, which asks for images
            // and video together, that is the images permission.
            boolean granted = res != null && res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED;
            if (requestCode == REQ_RECORD_AUDIO) {
                // pendingVoiceRecord says the request came from the record button, so recording
                // starts right after the grant without another tap. A denial clears it.
                if (granted && pendingVoiceRecord) { pendingVoiceRecord = false; startRecording(); }
                else if (!granted) { pendingVoiceRecord = false; Toast.makeText(this, "Mic permission needed for voice messages 🎤", Toast.LENGTH_LONG).show(); }
            } else if (requestCode == REQ_READ_MEDIA) {
                // pendingMediaKind remembers which picker the user chose before the permission
                // dialog: 1 opens the image picker and 2 the video picker. The kind is reset once
                // acted on or denied.
                if (granted && pendingMediaKind == 1) { pendingMediaKind = 0; launchGalleryPicker(REQ_PICK_IMAGE); }
                else if (granted && pendingMediaKind == 2) { pendingMediaKind = 0; launchGalleryPicker(REQ_PICK_VIDEO); }
                else if (!granted) { pendingMediaKind = 0; Toast.makeText(this, "Gallery permission needed to share photos/videos", Toast.LENGTH_LONG).show(); }
            } else if (requestCode == REQ_LOCATION) {
                // A grant goes straight to sending, so the user doesn't have to pick Location
                // again.
                if (granted) sendCurrentLocation(); else Toast.makeText(this, "Location permission needed to share location 📍", Toast.LENGTH_LONG).show();
            }
        } catch (Exception ignored) {}
    }

    private boolean hasMicPermission() {
        try { return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED; }
        catch (Exception e) { return false; }
    }

    private boolean hasMediaPermission() {
        try {
            // From API 33 the broad storage read permission is split into per-media ones. This
            // check looks at images only, for both the photo and the video picker.
            if (Build.VERSION.SDK_INT >= 33) {
                return checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
            }
            return checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) { return false; }
    }

    private void requestMediaPermission(int kind) {
        try {
            // Stored before the request so onRequestPermissionsResult knows which picker to open
            // once permission comes back.
            pendingMediaKind = kind;
            if (Build.VERSION.SDK_INT >= 33) {
                requestPermissions(new String[]{ Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO }, REQ_READ_MEDIA);
            } else {
                requestPermissions(new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, REQ_READ_MEDIA);
            }
        } catch (Exception e) { Toast.makeText(this, "Permission request failed", Toast.LENGTH_SHORT).show(); }
    }

    private void launchGalleryPicker(int requestCode) {
        try {
            Intent pick = new Intent(Intent.ACTION_PICK);
            // Only REQ_PICK_VIDEO asks for video; any other code, including REQ_PICK_IMAGE, asks
            // for images.
            if (requestCode == REQ_PICK_VIDEO) pick.setType("video/*"); else pick.setType("image/*");
            startActivityForResult(pick, requestCode);
        } catch (Exception e) { Toast.makeText(this, "No gallery app found", Toast.LENGTH_SHORT).show(); }
    }

    // ---------- Picked media -> upload ----------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Photos go through the normal or view-once choice first; videos are sent straight
            // away as type video.
            if ((requestCode == REQ_PICK_IMAGE || requestCode == REQ_PICK_VIDEO) && resultCode == RESULT_OK && data != null && data.getData() != null) {
                final Uri uri = data.getData();
                final boolean isVideo = (requestCode == REQ_PICK_VIDEO);
                if (!isVideo) { askViewOnceThenSend(uri); } else { sendMediaMessage(uri, true); }
            } else if (requestCode == REQ_PICK_DOCUMENT && resultCode == RESULT_OK && data != null && data.getData() != null) {
                handleDocumentPicked(data.getData());
            } else if (requestCode == REQ_PICK_CONTACT && resultCode == RESULT_OK && data != null && data.getData() != null) {
                handleContactPicked(data.getData());
            } else if (requestCode == REQ_RINGTONE && resultCode == RESULT_OK && data != null) {
                Uri u = data.getParcelableExtra(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                // Saved as the URI string under tone_{chatId}; a null pick is stored as an empty
                // string.
                db.setPref("tone_" + chatId, u == null ? "" : u.toString());
                Toast.makeText(this, "🔔 Tone saved", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) { Toast.makeText(this, "Couldn't load that file", Toast.LENGTH_SHORT).show(); }
    }

    /** Photo: normal / view-once / cancel */
    private void askViewOnceThenSend(final Uri uri) {
        try {
            // If building or showing the dialog throws, the catch sends the photo as a normal
            // image rather than dropping it.
            android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(this)
                .setTitle("📷 Send photo")
                .setItems(new String[]{"📷 Normal photo", "👀 View once (disappears after viewing)", "❌ Cancel"},
                          new DialogInterface.OnClickListener() {
                    // Position 0 sends type image and position 1 type viewonce; Cancel and
                    // dismissing send nothing.
                    public void onClick(DialogInterface d, int w) {
                        try {
                            if (w == 0) sendMediaMessage(uri, false, "image");
                            else if (w == 1) sendMediaMessage(uri, false, "viewonce");
                        } catch (Exception ignored) {}
                    }
                });
            b.show();
        } catch (Exception e) { sendMediaMessage(uri, false, "image"); }
    }

    /**
     * Callers without a type get video or image from the flag.
     */
    private void sendMediaMessage(final Uri uri, final boolean isVideo) { sendMediaMessage(uri, isVideo, isVideo ? "video" : "image"); }
    private void sendMediaMessage(final Uri uri, final boolean isVideo, final String msgType) {
        try {
            final String senderName = db.getPref("profile_name", "");
            // An explicit type such as viewonce wins; the isVideo flag then only chooses the
            // upload kind and the file name.
            final String type = (msgType == null) ? (isVideo ? "video" : "image") : msgType;
            // Save a placeholder message immediately so the UI shows "uploading"
            final long tmpId = db.addMessage(chatId, senderName, "UPLOADING", true, type, "");
            refreshMessages(); scrollToBottom();
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // The whole file is read into memory before uploading; any read error
                        // lands in the outer catch, which deletes the placeholder.
                        InputStream is = getContentResolver().openInputStream(uri);
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] buf = new byte[8192]; int r;
                        while ((r = is.read(buf)) > 0) bos.write(buf, 0, r);
                        is.close();
                        final byte[] bytes = bos.toByteArray();
                        String kind = isVideo ? "video" : "photo";
                        // Names carry the current time in ms; only photos get a .jpg suffix.
                        String fname = (isVideo ? "video_" : "photo_") + System.currentTimeMillis() + (isVideo ? "" : ".jpg");
                        Cloudinary.upload(ChatActivity.this, bytes, fname, kind, new Cloudinary.Cb() {
                            public void ok(final String url) {
                                try {
                                    // The URL replaces the placeholder text and fills the media
                                    // path, so mediaUrl finds it on the next redraw. Status 1 is
                                    // set only now, after the upload.
                                    db.updateMessageMedia(tmpId, url, url);
                                    db.updateMessageStatus(tmpId, 1);
                                    runOnUiThread(new Runnable() { public void run() {
                                        refreshMessages(); scrollToBottom();
                                        // Pushed from the UI thread after the redraw. The server
                                        // copy carries the URL as its text, which the receiving
                                        // poll turns back into a media path.
                                        pushMessageToFirebase(tmpId, url, type);
                                        checkDeliveryNow();   // online peer -> delivered ticks right away
                                        Toast.makeText(ChatActivity.this, isVideo ? "Video sent 🎬" : ("viewonce".equals(type) ? "View-once photo sent 👀" : "Photo sent 📷"), Toast.LENGTH_SHORT).show();
                                    }});
                                } catch (Exception ignored) {}
                            }
                            public void err(final String e) {
                                // A failed upload deletes the placeholder so no stuck uploading
                                // bubble stays in the chat.
                                try { db.deleteMessage(tmpId); } catch (Exception ignored) {}
                                runOnUiThread(new Runnable() { public void run() {
                                    refreshMessages(); Toast.makeText(ChatActivity.this, "Upload failed: " + e, Toast.LENGTH_LONG).show();
                                }});
                            }
                        });
                    } catch (Exception e) {
                        try { db.deleteMessage(tmpId); } catch (Exception ignored) {}
                        runOnUiThread(new Runnable() { public void run() {
                            refreshMessages(); Toast.makeText(ChatActivity.this, "Couldn't read that file", Toast.LENGTH_SHORT).show();
                        }});
                    }
                }
            }).start();
        } catch (Exception e) { Toast.makeText(this, "Couldn't share that file", Toast.LENGTH_SHORT).show(); }
    }

    // ---------- Online status ----------

    private volatile boolean otherOnline = false;

    private void updateOnlineStatus() {
        try {
            // A call before buildUi has created the subtitle view finds nothing to update and
            // returns.
            if (headerSubtitle == null) return;
            // Groups show a fixed label and make no network calls.
            if (isGroup) { headerSubtitle.setText("Group"); return; }
            headerSubtitle.setText("");

            new Thread(new Runnable() {
                public void run() {
                    String statusText = "offline"; boolean isOnline = false;
                    int color = 0;
                    String peerPhotoUrl = "";
                    try {
                        // Defaults if nothing better is found: offline, in the TICK_BLUE colour.
                        color = Ui.TICK_BLUE;
                        // 1) presence node: online flag, last seen and photoUrl of the first readable peer
                        if (fbChatKey != null) {
                            JSONObject pres = FirebaseRest.get("chats/" + fbChatKey + "/presence");
                            if (pres != null) {
                                Iterator<String> keys = pres.keys();
                                while (keys.hasNext()) {
                                    String k = keys.next();
                                    // My own child is skipped, and the loop stops at the first
                                    // other participant it can read.
                                    if (k.equals(myUid)) continue;
                                    try {
                                        JSONObject o = pres.getJSONObject(k);
                                        isOnline = o.optBoolean("online", false);
                                        long last = o.optLong("lastSeen", 0);
                                        peerPhotoUrl = o.optString("photoUrl", "");
                                        if (isOnline) { color = Ui.TEAL_LIGHT; statusText = "online"; }
                                        else if (last > 0) {
                                            // Whole minutes since lastSeen, by integer division:
                                            // 45 s is 'just now', 150 s gives mins = 2, and 7,500
                                            // s is 125 minutes, which gives an hours value of 2.
                                            long diff = System.currentTimeMillis() - last;
                                            long mins = diff / 60000;
                                            if (mins < 1) statusText = "last seen just now";
                                            else if (mins < 60) statusText = "last seen " + mins + "";
                                            else { long hrs = mins / 60; statusText = "last seen " + hrs + ""; }
                                        }
                                        break;
                                    } catch (Exception ignored) {}
                                }
                            }
                        }
                        // 2) fallback: users/{peerUid} node, with the uid resolved from the peer's name
                        if ((peerPhotoUrl == null || peerPhotoUrl.isEmpty() || !isOnline) && chatName != null && !chatName.isEmpty()) {
                            // The user node is read when presence gave no photo or didn't report
                            // online. It can raise the status to online but never lowers it.
                            String peerUid = "";
                            // Same uid resolution as notifyRecipientInbox: the intent's uid first,
                            // otherwise the usernames lookup.
                            if (peerUidOverride != null && !peerUidOverride.isEmpty()) peerUid = peerUidOverride;
                            else {
                                try {
                                    JSONObject un = FirebaseRest.get("usernames/" + FirebaseRest.safeKey(chatName.trim()));
                                    if (un != null) peerUid = un.optString("uid", "");
                                } catch (Exception ignored) {}
                            }
                            try {
                                if (peerUid != null && !peerUid.isEmpty()) {
                                    JSONObject u = FirebaseRest.get("users/" + peerUid);
                                    if (u != null) {
                                        String up = u.optString("photoUrl", "");
                                        if ((peerPhotoUrl == null || peerPhotoUrl.isEmpty()) && up != null && !up.isEmpty()) peerPhotoUrl = up;
                                        long lastSeen = u.optLong("lastSeen", 0);
                                        if (lastSeen > 0 && !isOnline) {
                                            long diff = System.currentTimeMillis() - lastSeen;
                                            if (diff < 120000) { // seen within 2 min: treat as online
                                                isOnline = true; statusText = "online"; color = Ui.TEAL_LIGHT;
                                            } else if ("offline".equals(statusText) || "".equals(statusText)) {
                                                // No presence info: show last seen instead of plain offline.
                                                long mins = diff / 60000;
                                                // Reached only while the status is still plain
                                                // offline, so a last-seen text already taken from
                                                // presence is kept.
                                                if (mins < 1) statusText = "last seen just now";
                                                else if (mins < 60) statusText = "last seen " + mins + "";
                                                else statusText = "last seen " + (mins/60) + "";
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ignored) {}
                        }
                    } catch (Exception e) { return; }
                    // Written from the worker thread. otherPhotoUrl is read on the UI thread by
                    // refreshHeaderAvatar and by the avatar's click handler.
                    otherOnline = isOnline;
                    otherPhotoUrl = peerPhotoUrl;
                    // Remember the peer's photo URL in local prefs.
                    try {
                        if (db != null && chatName != null && !chatName.isEmpty()) {
                            // photo_{chatName} is overwritten on every lookup, even with an empty
                            // value.
                            db.setPref("photo_" + chatName, peerPhotoUrl != null ? peerPhotoUrl : "");
                        }
                    } catch (Exception ignored) {}
                    final String fStatus = statusText; final int fColor = color;
                    // Header views are touched only on the UI thread. checkRemoteTyping calls this
                    // method whenever nobody is typing, so this update, avatar rebuild included,
                    // can run on every poll round.
                    runOnUiThread(new Runnable() { public void run() {
                        try {
                            headerSubtitle.setText(fStatus);
                            headerSubtitle.setTextColor(fColor);
                            refreshHeaderAvatar();
                        } catch (Exception ignored) {}
                    }});
                }
            }).start();
        } catch (Exception ignored) {}
    }

    /**
     * Swaps in a new header avatar (photo or first-letter fallback) built with Ui.avatarView(),
     * once the peer's photoUrl is known.
     */
    private void refreshHeaderAvatar() {
        try {
            // Groups have no header avatar, and the view must already exist.
            if (headerLayout == null || headerAvatar == null || isGroup) return;
            final String photo = otherPhotoUrl;
            final String name = chatName == null ? "?" : chatName;
            // Rebuild in place, at the old avatar's position.
            int idx = headerLayout.indexOfChild(headerAvatar);
            if (idx < 0) return;
            headerLayout.removeViewAt(idx);
            // A new click handler is attached each time; it reads otherPhotoUrl when tapped rather
            // than the value captured here.
            headerAvatar = Ui.avatarView(this, name, photo == null ? "" : photo, 40);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            p.setMargins(0, 0, Ui.dp(this, 8), 0);
            headerAvatar.setLayoutParams(p);
            headerAvatar.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                if (otherPhotoUrl != null && !otherPhotoUrl.isEmpty()) Ui.showFullPhoto(ChatActivity.this, otherPhotoUrl, name);
            }});
            headerLayout.addView(headerAvatar, idx);
        } catch (Exception ignored) {}
    }

    /** Tells Firebase whether I'm online + when I was last seen */
    private void publishPresence(boolean online) {
        try {
            // Presence and the user node are both keyed by uid, so nothing is written without one.
            if (myUid == null || myUid.isEmpty()) return;
            final String nm = myName;
            // My photoUrl goes into both the chat presence and users/{uid}.
            new Thread(new Runnable() { public void run() {
                // Runs on a worker thread because fetching the photo URL and both writes are
                // network calls.
                String photo = "";
                try { photo = FirebaseAuthRest.getPhotoUrl(ChatActivity.this); if (photo == null) photo = ""; } catch (Exception ignored) {}
                try {
                    JSONObject o = new JSONObject();
                    o.put("online", online);
                    o.put("lastSeen", System.currentTimeMillis());
                    o.put("name", nm != null ? nm : "");
                    if (photo != null && !photo.isEmpty()) o.put("photoUrl", photo);
                    // Written to this chat's presence only when a server key exists, and to
                    // users/{uid} always. updateOnlineStatus reads the first for online and last
                    // seen, and the second as its fallback.
                    if (fbChatKey != null) FirebaseRest.put("chats/" + fbChatKey + "/presence/" + myUid, o);
                    FirebaseRest.patch("users/" + myUid, o);
                } catch (Exception ignored) {}
            }}).start();
        } catch (Exception ignored) {}
    }

    // ---------- Typing indicator ----------
    private Handler typingHandler = new Handler();
    private Runnable typingTimeout = null;
    /**
     * Last typing state sent. publishTyping skips repeats, so a burst of keystrokes causes a
     * single write.
     */
    private boolean typingPublished = false;

    /** Publishes myself "typing" / "not typing" to Firebase (only on change). */
    private void publishTyping(boolean typing) {
        try {
            // The marker lives under typing/{myUid} in this chat, so both the key and the uid are
            // needed.
            if (fbChatKey == null || myUid == null || myUid.isEmpty()) return;
            // typingPublished is updated before the write starts, so a failed write isn't retried
            // until the state flips again.
            if (typing == typingPublished) return;
            typingPublished = typing;
            new Thread(new Runnable() { public void run() {
                try {
                    // Typing writes my name with the current time; not typing writes the raw JSON
                    // null in its place.
                    if (typing) {
                        JSONObject o = new JSONObject();
                        o.put("name", myName);
                        o.put("", System.currentTimeMillis());
                        FirebaseRest.put("chats/" + fbChatKey + "/typing/" + myUid, o);
                    } else {
                        FirebaseRest.putRaw("chats/" + fbChatKey + "/typing/" + myUid, "null");
                    }
                } catch (Exception ignored) {}
            }}).start();
        } catch (Exception ignored) {}
    }

    /** Watches my own typing into the input box and flips 'typing' state with an auto-expire timeout. */
    private void setupTypingWatcher() {
        try {
            if (input == null) return;
            input.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        // Each non-empty change publishes typing (one write per burst) and
                        // restarts the 3 s timer. For example, keys at 0 s and 1 s send true once,
                        // then false at 4 s.
                        if (s.length() > 0) {
                            publishTyping(true);
                            if (typingTimeout != null) typingHandler.removeCallbacks(typingTimeout);
                            typingTimeout = new Runnable() { public void run() { publishTyping(false); }};
                            typingHandler.postDelayed(typingTimeout, TYPING_TIMEOUT_MS);
                        } else {
                            // An emptied box, including the setText("") in sendText, ends typing
                            // at once.
                            if (typingTimeout != null) typingHandler.removeCallbacks(typingTimeout);
                            publishTyping(false);
                        }
                    } catch (Exception ignored) {}
                }
                public void afterTextChanged(Editable s) {}
            });
        } catch (Exception ignored) {}
    }

    /**
     * Shorter than the 6 s window that checkRemoteTyping allows for the other side's markers.
     */
    private static final long TYPING_TIMEOUT_MS = 3000L;

    /**
     * Shows "typing…" in the header if anyone else wrote a typing marker in the last 6s,
     * otherwise restores the presence text. Network call.
     */
    private void checkRemoteTyping() {
        try {
            if (fbChatKey == null) return;
            JSONObject tp = FirebaseRest.get("chats/" + fbChatKey + "/typing");
            // An empty node is treated as nobody typing, so the header still gets restored below.
            if (tp == null) tp = new JSONObject();
            boolean other = false;
            Iterator<String> keys = tp.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                // Markers older than 6 s are stale: one written 7 s ago is ignored, while one 5 s
                // old shows typing.
                if (k.equals(myUid)) continue;
                try {
                    long ts = tp.getJSONObject(k).optLong("", 0);
                    if (System.currentTimeMillis() - ts < 6000L) { other = true; break; }
                } catch (Exception ignored) {}
            }
            final boolean remoteTyping = other;
            // Called from the poll thread, so the header change is posted to the UI thread.
            runOnUiThread(new Runnable() { public void run() {
                try {
                    if (remoteTyping && headerSubtitle != null) {
                        headerSubtitle.setText("typing…");
                        headerSubtitle.setTextColor(Ui.TEAL_LIGHT);
                    } else {
                        updateOnlineStatus();  // typing stopped -> back to presence text
                    }
                } catch (Exception ignored) {}
            }});
        } catch (Exception ignored) {}
    }

    // ---------- Screen layout ----------

    private void buildUi() {
        // Root is built first; the header, message list, reply bar and input bar are stacked into
        // it top to bottom in the order added.
        LinearLayout root = Ui.screenRoot(this);

        // Header
        LinearLayout header = new LinearLayout(this);
        // Kept so refreshHeaderAvatar can find the avatar's index and swap it.
        headerLayout = header;
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackgroundColor(Ui.TEAL_DARK);
        header.setPadding(Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10));

        TextView back = new TextView(this);
        back.setText("");
        back.setTextColor(Color.WHITE);
        back.setTextSize(30);
        back.setPadding(Ui.dp(this, 8), 0, Ui.dp(this, 4), 0);
        // Back simply closes the screen; onPause then stops polling and marks me offline.
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        header.addView(back);

        // Only one-to-one chats get an avatar, first built without a photo. updateOnlineStatus
        // swaps in a new one once the peer's photo URL is known.
        if (!isGroup) {
            headerAvatar = Ui.avatarView(this, chatName == null ? "?" : chatName, "", 40);
            LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ap.setMargins(0, 0, Ui.dp(this, 8), 0);
            headerAvatar.setLayoutParams(ap);
            final String hName = chatName;
            headerAvatar.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                if (otherPhotoUrl != null && !otherPhotoUrl.isEmpty()) Ui.showFullPhoto(ChatActivity.this, otherPhotoUrl, hName);
            }});
            header.addView(headerAvatar);
        }

        LinearLayout titleBlock = new LinearLayout(this);
        titleBlock.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the title block take all the space between the avatar and
        // the two header buttons.
        titleBlock.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        TextView title = new TextView(this);
        title.setText(chatName == null ? "Chat" : chatName);
        title.setTextColor(Color.WHITE);
        title.setTextSize(18);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        titleBlock.addView(title);

        headerSubtitle = new TextView(this);
        // Initial text only; the first status lookup or the group label replaces it.
        headerSubtitle.setText(isGroup ? "Group" : "online");
        headerSubtitle.setTextColor(Ui.TICK_BLUE);
        headerSubtitle.setTextSize(12);
        titleBlock.addView(headerSubtitle);

        header.addView(titleBlock);

        // Chat search button
        Button searchBtn = new Button(this);
        searchBtn.setText("");
        searchBtn.setBackground(null);
        searchBtn.setTextSize(20);
        // Search filters the drawn list through searchQuery; see showSearchDialog.
        searchBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showSearchDialog(); }
        });
        header.addView(searchBtn);

        // Menu button
        Button menuBtn = new Button(this);
        menuBtn.setText("");
        menuBtn.setBackground(null);
        menuBtn.setTextColor(Color.WHITE);
        menuBtn.setTextSize(22);
        menuBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showChatMenu(); } });
        header.addView(menuBtn);

        // The applyWallpaper call that follows sets the background on root itself, so it shows
        // behind every section.
        root.addView(header);

        // Apply wallpaper after header built
        applyWallpaper(root);

        // Messages scroll area
        scroll = new ScrollView(this);
        // Fill-viewport lets a short list still stretch to the full height of the scroll area.
        scroll.setFillViewport(true);
        // Zero height with weight 1 gives the message list all the vertical space left by the
        // header, reply bar and input bar.
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        scroll.setLayoutParams(scrollLp);

        // All bubbles and date headers go into this one vertical layout, which refreshMessages
        // empties and refills.
        msgList = new LinearLayout(this);
        msgList.setOrientation(LinearLayout.VERTICAL);
        msgList.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8));
        scroll.addView(msgList);
        root.addView(scroll);

        // Reply preview bar (shows when replying)
        replyBar = new LinearLayout(this);
        replyBar.setOrientation(LinearLayout.HORIZONTAL);
        replyBar.setGravity(Gravity.CENTER_VERTICAL);
        replyBar.setBackgroundColor(Ui.BG_CARD);
        replyBar.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
        // Hidden until startReply shows it; cancelReply hides it again after each send.
        replyBar.setVisibility(View.GONE);
        replyBarText = new TextView(this);
        replyBarText.setTextColor(Ui.TEXT_SECONDARY); replyBarText.setTextSize(13); replyBarText.setSingleLine(true);
        LinearLayout.LayoutParams rbtLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        replyBarText.setLayoutParams(rbtLp);
        replyBar.addView(replyBarText);
        Button cancelReply = new Button(this);
        cancelReply.setText(""); cancelReply.setBackground(null); cancelReply.setTextColor(Ui.TEXT_SECONDARY);
        cancelReply.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { cancelReply(); } });
        replyBar.addView(cancelReply);
        root.addView(replyBar);

        // Input bar
        LinearLayout inputBar = new LinearLayout(this);
        inputBar.setOrientation(LinearLayout.HORIZONTAL);
        inputBar.setGravity(Gravity.CENTER_VERTICAL);
        inputBar.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));
        inputBar.setBackgroundColor(Ui.BG_DARK);

        // The typing watcher is attached to this field at the end of buildUi, after it exists.
        input = Ui.input(this, "Type a message…");
        GradientDrawable inputBg = new GradientDrawable();
        inputBg.setColor(Ui.BG_INPUT); inputBg.setCornerRadius(Ui.dp(this, 22));
        input.setBackground(inputBg);
        LinearLayout.LayoutParams inLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        inLp.setMargins(0, 0, Ui.dp(this, 6), 0);
        input.setLayoutParams(inLp);
        inputBar.addView(input);

        // Attach
        Button attach = Ui.iconButton(this, "", Ui.BG_INPUT);
        attach.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showAttachMenu(); } });
        inputBar.addView(attach);

        // Sticker button
        Button stickerBtn = Ui.iconButton(this, "", Ui.BG_INPUT);
        stickerBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showStickerPicker(); } });
        inputBar.addView(stickerBtn);

        // Voice
        voiceBtn = Ui.iconButton(this, "", Ui.BG_INPUT);
        voiceBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { toggleRecording(); } });
        inputBar.addView(voiceBtn);

        // Send
        Button send = Ui.iconButton(this, "", Ui.TEAL_LIGHT);
        // The send button's margins are zeroed so it ends flush with the input bar.
        LinearLayout.LayoutParams sendLp = (LinearLayout.LayoutParams) send.getLayoutParams();
        sendLp.setMargins(0, 0, 0, 0);
        send.setLayoutParams(sendLp);
        send.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { sendText(); } });
        inputBar.addView(send);

        root.addView(inputBar);

        // Needs input to exist, so it runs after the input bar is built.
        setupTypingWatcher();

        // Build scroll arrows inside wrapper
        try {
            // Root goes inside a FrameLayout so the scroll-arrow buttons can float over the
            // content.
            FrameLayout fwrapper = new FrameLayout(this);
            fwrapper.setLayoutParams(new FrameLayout.LayoutParams(-1,-1));
            // Add root into wrapper as full-size child
            ViewGroup rootParent = (ViewGroup) root.getParent();
            // A view can have only one parent, so root is detached first if it already has one.
            if (rootParent != null) rootParent.removeView(root);
            fwrapper.addView(root, new FrameLayout.LayoutParams(-1,-1));
            // Setup arrow buttons on wrapper
            setupScrollArrows(fwrapper);
            // This wrapper, not root, becomes the content view.
            setContentView(fwrapper);
        } catch(Exception e) {}
    }

    // ---------- Chat Wallpaper ----------
    private void applyWallpaper(LinearLayout root) {
        try {
            // The per-chat wallpaper wins; wallpaper_global is only the default argument. An empty
            // value keeps the default background, and a value Color.parseColor rejects throws and
            // is ignored.
            String w = db.getPref("wallpaper_" + chatId, db.getPref("wallpaper_global", ""));
            if (w != null && !w.isEmpty()) {
                root.setBackgroundColor(Color.parseColor(w));
            }
        } catch(Exception ignored) {}
    }

    // ---------- 3-dot Menu with Wallpaper ----------
    private void showChatMenu() {
        try {
            // Read before the branch so the mute label reflects the state when the menu opens.
            final boolean muted = isChatMuted();
            // Groups get their own shorter menu instead.
            if (isGroup) { showGroupInfoMenu(); return; }
            // Positions here must line up with the which checks below, so inserting or moving an
            // entry means renumbering those branches. Positions 11 and 12 are block and report;
            // the last, Cancel, does nothing.
            String[] opts = new String[]{
                "🖼️ Chat Wallpaper",
                "⭐ Starred Messages",
                "🔔 Notification Sound",
                "⏱️ Disappearing messages",
                isChatLocked() ? "🔓 Unlock chat" : "🔒 Lock chat",
                "🎨 Chat theme",
                "🔔 Notification tone",
                muted ? "🔊 Unmute chat" : "🔇 Mute chat",
                "📅 Jump to date",
                "🖼️ Media gallery",
                "🧹 Clear chat",
                "" + chatName,
                "",
                "❌ Cancel"
            };
            new android.app.AlertDialog.Builder(this)
                .setTitle(chatName)
                .setItems(opts, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        if (which == 0) showWallpaperPicker();
                        else if (which == 1) showStarredMessages();
                        else if (which == 2) showNotificationSoundPicker();
                        else if (which == 3) showDisappearDialog();
                        else if (which == 4) toggleChatLock();
                        else if (which == 5) showThemePicker();
                        else if (which == 6) pickCustomTone();
                        else if (which == 7) toggleMuteChat();
                        else if (which == 8) jumpToDate();
                        else if (which == 9) openMediaGallery();
                        else if (which == 10) confirmClearChat();
                        else if (which == 11) confirmBlockUser();
                        else if (which == 12) confirmReportUser();
                    }
                }).show();
        } catch(Exception ignored) {}
    }

    // ---------- Clear chat (local only) ----------
    private void confirmClearChat() {
        try {
            new android.app.AlertDialog.Builder(this)
                .setTitle("Clear chat?")
                .setMessage("Delete ALL messages in this chat from your phone? This cannot be undone.")
                .setPositiveButton("Clear", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dd, int w) {
                    try {
                        // Playback stops first so the player isn't left running on rows that are
                        // about to be removed.
                        stopVoicePlayback();
                        // Local only: server messages stay. Since lastSyncKey isn't reset, polling
                        // doesn't bring the cleared ones back.
                        db.clearChat(chatId);
                        refreshMessages();
                        Toast.makeText(ChatActivity.this, "Chat cleared 🧹", Toast.LENGTH_SHORT).show();
                    } catch (Exception ignored) {}
                }})
                .setNegativeButton("Cancel", null).show();
        } catch (Exception ignored) {}
    }

    // ---------- Block / Report ----------
    private void confirmBlockUser() {
        try {
            // The block flag is keyed by the peer's key-safe name, the same key pollOnce checks
            // for every incoming sender, so it takes effect on the next round.
            final boolean blocked = "1".equals(db.getPref("blocked_" + FirebaseRest.safeKey(chatName), "0"));
            new android.app.AlertDialog.Builder(this)
                .setTitle(blocked ? "Unblock " + chatName + "?" : "Block " + chatName + "?")
                .setMessage(blocked ? "Unblock this contact? You will see their messages again." : "Block this contact? You won't receive their messages.")
                .setPositiveButton(blocked ? "Unblock" : "Block", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dd, int w) {
                    // The dialog flips whatever state it was opened with.
                    db.setPref("blocked_" + FirebaseRest.safeKey(chatName), blocked ? "0" : "1");
                    Toast.makeText(ChatActivity.this, blocked ? "Unblocked ✓" : "Blocked 🚫", Toast.LENGTH_SHORT).show();
                }})
                .setNegativeButton("Cancel", null).show();
        } catch (Exception ignored) {}
    }

    private void confirmReportUser() {
        try {
            new android.app.AlertDialog.Builder(this)
                .setTitle("Report " + chatName + "?")
                .setMessage("Report this contact for spam or abuse? Our team will review.")
                .setPositiveButton("Report", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dd, int w) {
                    // The report is posted from a worker thread; the toast shows at once and
                    // doesn't wait for the result.
                    new Thread(new Runnable() { public void run() {
                        try {
                            JSONObject o = new JSONObject();
                            o.put("reporter", myName); o.put("reporterUid", myUid); o.put("reported", chatName);
                            o.put("timestamp", System.currentTimeMillis());
                            FirebaseRest.post("reports", o);
                        } catch (Exception ignored) {}
                    }}).start();
                    Toast.makeText(ChatActivity.this, "Reported. Thank you! ⚠️", Toast.LENGTH_SHORT).show();
                }})
                .setNegativeButton("Cancel", null).show();
        } catch (Exception ignored) {}
    }

    // ---------- Chat lock (PIN) ----------
    // Re-opening a locked chat asks for a PIN first (per chat). PIN saved with the first lock; the
    // shared PIN is pref "chatlock_pin". "unlockedThisSession" lets the same screen stay open until left.
    private boolean unlockedThisSession = false;

    /**
     * Only '1' means locked; any other value or a read failure counts as unlocked.
     */
    private boolean isChatLocked() { try { return "1".equals(db.getPref("locked_" + chatId, "0")); } catch (Exception e) { return false; } }

    private void toggleChatLock() {
        try {
            // Unlocking needs no PIN; locking first makes sure a PIN exists.
            if (isChatLocked()) { db.setPref("locked_" + chatId, "0"); Toast.makeText(this, "Chat unlocked 🔓", Toast.LENGTH_SHORT).show(); return; }
            ensureChatPin(new Runnable() { public void run() {
                // unlockedThisSession is set so the chat locked just now doesn't prompt on the
                // next resume of this same screen.
                db.setPref("locked_" + chatId, "1"); unlockedThisSession = true;
                Toast.makeText(ChatActivity.this, "Chat locked 🔒", Toast.LENGTH_SHORT).show();
            }});
        } catch (Exception ignored) {}
    }

    /** If no 4-digit PIN saved yet, set one (with confirm), then run 'after'. */
    private void ensureChatPin(final Runnable after) {
        try {
            final String stored = db.getPref("chatlock_pin", "");
            // A stored four-character PIN is reused, so one PIN covers every locked chat.
            if (stored != null && stored.length() == 4) { if (after != null) after.run(); return; }
            final EditText pin1 = new EditText(this); pin1.setHint("4-digit PIN"); pin1.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            new android.app.AlertDialog.Builder(this).setTitle("Create chat-lock PIN").setMessage("Choose a 4-digit PIN to lock chats.").setView(pin1)
                .setPositiveButton("Next", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                    final String p1 = pin1.getText().toString().trim();
                    // Only the length is checked here; the number input type limits the keyboard.
                    if (p1.length() != 4) { Toast.makeText(ChatActivity.this, "PIN must be 4 digits", Toast.LENGTH_SHORT).show(); return; }
                    final EditText pin2 = new EditText(ChatActivity.this); pin2.setHint("Confirm 4-digit PIN"); pin2.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    new android.app.AlertDialog.Builder(ChatActivity.this).setTitle("Confirm PIN").setView(pin2)
                        .setPositiveButton("Save", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d2, int w2) {
                            String p2 = pin2.getText().toString().trim();
                            // A mismatch returns without saving or running after, so the chat
                            // stays unlocked.
                            if (!p1.equals(p2)) { Toast.makeText(ChatActivity.this, "", Toast.LENGTH_SHORT).show(); return; }
                            db.setPref("chatlock_pin", p1);
                            Toast.makeText(ChatActivity.this, "PIN saved ✅", Toast.LENGTH_SHORT).show();
                            if (after != null) after.run();
                        }})
                        .setNegativeButton("Cancel", null).show();
                }})
                .setNegativeButton("Cancel", null).show();
        } catch (Exception ignored) {}
    }

    /** PIN prompt when entering a locked chat. */
    private void promptChatPin() {
        try {
            final EditText pin = new EditText(this); pin.setHint("Enter 4-digit PIN"); pin.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            // Not cancelable, so back can't dismiss it into the chat; only Unlock or Cancel closes
            // it.
            new android.app.AlertDialog.Builder(this).setTitle("🔒 Locked chat").setMessage("Enter your PIN to open this chat.").setView(pin).setCancelable(false)
                .setPositiveButton("Unlock", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                    String entered = pin.getText().toString().trim();
                    String stored = db.getPref("chatlock_pin", "");
                    // An empty stored PIN never matches. A wrong PIN closes the screen instead of
                    // asking again.
                    if (entered.equals(stored) && !stored.isEmpty()) { unlockedThisSession = true; startChatSession(); }
                    else { Toast.makeText(ChatActivity.this, "Wrong PIN", Toast.LENGTH_SHORT).show(); finish(); }
                }})
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { finish(); }})
                .show();
        } catch (Exception e) { finish(); }
    }

    // ---------- Disappearing messages ----------
    // 0=off, 24, 168 (7 days) hours, stored in pref "disappear_{chatId}" and shared via the chat's
    // Firebase settings. Older messages are pruned locally on open and while polling.
    private void showDisappearDialog() {
        try {
            String cur = db.getPref("disappear_" + chatId, "0");
            final String[] items = {"Off", "24 hours", "7 days"};
            final String[] values = {"0", "24", "168"};
            // Preselects the stored value; anything other than 0, 24 or 168 shows Off.
            int sel = 0; for (int i = 0; i < 3; i++) if (values[i].equals(cur)) { sel = i; break; }
            new android.app.AlertDialog.Builder(this)
                .setTitle("⏱️ Disappearing messages")
                .setSingleChoiceItems(items, sel, null)
                .setPositiveButton("", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                    try {
                        // The checked row is read at confirm time because the choice list has no
                        // listener of its own; no checked row counts as Off.
                        int idx = ((android.app.AlertDialog) d).getListView().getCheckedItemPosition();
                        if (idx < 0) idx = 0;
                        String v = values[idx];
                        // The local pref is written first, then the server copy, which the other
                        // phone's poll copies into its own pref.
                        db.setPref("disappear_" + chatId, v);
                        pushDisappearSetting(v);
                        Toast.makeText(ChatActivity.this,
                            "0".equals(v) ? "Disappearing messages off" : "Messages disappear after " + items[idx] + "",
                            Toast.LENGTH_SHORT).show();
                        // The redraw adds or removes the notice. Pruning happens in onResume and
                        // in the poll rounds, not here.
                        refreshMessages();
                    } catch (Exception ignored) {}
                }})
                .setNegativeButton("Cancel", null)
                .show();
        } catch (Exception ignored) {}
    }

    /** Saves the setting to Firebase so the other phone also auto-deletes on the same window. */
    private void pushDisappearSetting(final String value) {
        try {
            if (fbChatKey == null) return;
            new Thread(new Runnable() { public void run() {
                try {
                    int hrs = 0;
                    // Sent as an int; pollOnce turns it back into text before comparing with the
                    // pref, so '24' and 24 match.
                    try { hrs = Integer.parseInt(value); } catch (Exception ignored) {}
                    JSONObject o = new JSONObject();
                    o.put("disappear", hrs);
                    FirebaseRest.patch("chats/" + fbChatKey + "/settings", o);
                } catch (Exception ignored) {}
            }}).start();
        } catch (Exception ignored) {}
    }

    /** Small note shown inside the chat so users know messages disappear. */
    private String disappearNotice() {
        try {
            // Only 24 and 168 have notices; any other value returns null, and refreshMessages
            // draws no note.
            String v = db.getPref("disappear_" + chatId, "0");
            if ("24".equals(v)) return "⏱️ Messages disappear after 24 hours";
            if ("168".equals(v)) return "⏱️ Messages disappear after 7 days";
        } catch (Exception ignored) {}
        return null;
    }

    // ---------- Location sharing ----------
    private void shareLocation() {
        try {
            // Without the fine-location permission, the request goes out and this returns;
            // onRequestPermissionsResult sends the location on a grant.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, REQ_LOCATION); return;
            }
            sendCurrentLocation();
        } catch (Exception e) { Toast.makeText(this, "Location unavailable", Toast.LENGTH_SHORT).show(); }
    }

    private void sendCurrentLocation() {
        try {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Location loc = null;
            // The GPS fix is tried first when that provider is on, then the network fix. Both are
            // last known fixes, so they may be old.
            try { if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER); } catch (Exception ignored) {}
            if (loc == null) try { loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER); } catch (Exception ignored) {}
            if (loc == null) { Toast.makeText(this, "Couldn't get location. Turn on GPS and try again.", Toast.LENGTH_LONG).show(); return; }
            // Coordinates are sent as a maps link in the text; locationContentView opens that text
            // as a URL when tapped.
            String mapsUrl = "https://maps.google.com/?q=" + loc.getLatitude() + "," + loc.getLongitude();
            String senderName = db.getPref("profile_name", "");
            // Same order as the other local sends: insert the row, set status 1, redraw, push to
            // the server, then check delivery.
            long mid = db.addMessage(chatId, senderName, mapsUrl, true, "location", "");
            db.updateMessageStatus(mid, 1);
            refreshMessages(); scrollToBottom();
            pushMessageToFirebase(mid, mapsUrl, "location");
            checkDeliveryNow();
            Toast.makeText(this, "Location sent 📍", Toast.LENGTH_SHORT).show();
        } catch (Exception e) { Toast.makeText(this, "Location unavailable", Toast.LENGTH_SHORT).show(); }
    }

    // ---------- Chat Wallpaper Picker ----------
    private void showWallpaperPicker() {
        try {
            final String[] names = new String[]{"Default Dark","Teal","Purple","Blue","Green","Maroon"};
            final String[] colors = new String[]{"","","","","",""};
            new android.app.AlertDialog.Builder(this)
                .setTitle("🖼️ Chat Wallpaper")
                .setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        // Saved per chat; recreate rebuilds the activity so buildUi and
                        // applyWallpaper run again with the new value.
                        db.setPref("wallpaper_" + chatId, colors[which]);
                        Toast.makeText(ChatActivity.this, "Wallpaper updated!", Toast.LENGTH_SHORT).show();
                        recreate();
                    }
                }).show();
        } catch(Exception ignored) {}
    }

    // ---------- Starred Messages ----------
    private void showStarredMessages() {
        try {
            // No chat id is passed, so the list isn't limited to this chat.
            List<Models.Message> starred = db.getStarredMessages();
            if (starred.isEmpty()) {
                Toast.makeText(this, "No starred messages yet ⭐", Toast.LENGTH_SHORT).show();
                return;
            }
            StringBuilder sb = new StringBuilder();
            for (Models.Message m : starred) {
                String preview = (m.text == null || m.text.isEmpty()) ? "[" + m.type + "]" : m.text;
                // Longer previews are cut to 60 characters; an empty text shows its type in
                // brackets.
                if (preview.length() > 60) preview = preview.substring(0, 60) + "";
                sb.append("").append(preview).append("\n")
                  .append("   ").append(Ui.fmtDate(m.time)).append(" ").append(Ui.fmtTime(m.time))
                  .append("\n\n");
            }
            new android.app.AlertDialog.Builder(this)
                .setTitle("⭐ Starred Messages")
                .setMessage(sb.toString())
                .setPositiveButton("", null)
                .show();
        } catch(Exception ignored) {}
    }

    // ---------- Notification Sound Picker ----------
    private void showNotificationSoundPicker() {
        try {
            final String[] names  = new String[]{"Default","Chime","Bell","Pop","Silent"};
            final String[] sounds = new String[]{"default","chime","bell","pop","silent"};
            new android.app.AlertDialog.Builder(this)
                .setTitle("🔔 Notification Sound for " + chatName)
                .setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        // Only the key, such as chime, is saved under notif_sound_{chatId}; the
                        // names array is just display text.
                        db.setPref("notif_sound_" + chatId, sounds[which]);
                        Toast.makeText(ChatActivity.this, "Sound set: " + names[which], Toast.LENGTH_SHORT).show();
                    }
                }).show();
        } catch(Exception ignored) {}
    }

    // ---------- Search ----------
    private String searchQuery = "";
    /**
     * A non-empty searchQuery makes refreshMessages call searchMessages instead of getMessages. It
     * stays in effect across redraws from polling until cleared.
     */
    private void showSearchDialog() {
        try {
            final EditText se = new EditText(this);
            se.setHint("Search messages…");
            se.setTextColor(Ui.TEXT_PRIMARY);
            se.setHintTextColor(Ui.TEXT_SECONDARY);
            se.setPadding(Ui.dp(this,16), Ui.dp(this,12), Ui.dp(this,16), Ui.dp(this,12));
            new android.app.AlertDialog.Builder(this)
                .setTitle("🔍 Search in chat")
                .setView(se)
                .setPositiveButton("Search", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // Trimmed, so whitespace-only input clears the search just as the Clear
                        // button does.
                        searchQuery = se.getText().toString().trim();
                        refreshMessages();
                        if (!searchQuery.isEmpty())
                            Toast.makeText(ChatActivity.this, "Showing matches for: " + searchQuery, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Clear", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { searchQuery = ""; refreshMessages(); }
                })
                .show();
        } catch(Exception ignored) {}
    }

    // ---------- Send text ----------

    private void sendText() {
        try {
            String text = input.getText().toString().trim();
            // Whitespace-only input sends nothing.
            if (text.isEmpty()) return;
            String senderName = db.getPref("profile_name", "");
            String replyPreview = "";
            // A reply stores 'sender: preview' on the new row. A text-less target shows its type
            // in brackets, and previews longer than 80 characters are cut to 80.
            if (replyingTo != null) {
                String preview = (replyingTo.text == null || replyingTo.text.isEmpty()) ? "[" + replyingTo.type + "]" : replyingTo.text;
                if (preview.length() > 80) preview = preview.substring(0, 80) + "";
                replyPreview = replyingTo.sender + ": " + preview;
            }
            // addMessageWithReply is used only when replying; plain sends keep the shorter insert.
            long mid = replyPreview.isEmpty() ? db.addMessage(chatId, senderName, text, true, "text", "")
                : db.addMessageWithReply(chatId, senderName, text, true, "text", "", replyPreview);
            // Status 1 right away for my own message; ticks appear from status 2 (delivered) and
            // turn blue at 3 (seen).
            db.updateMessageStatus(mid, 1);
            // Clearing the box fires the typing watcher, which already publishes false; this
            // direct call is then a no-op through typingPublished.
            cancelReply(); input.setText(""); publishTyping(false);
            refreshMessages(); scrollToBottom();
            // Only the text goes to the server; the reply preview stays on this phone.
            pushMessageToFirebase(mid, text, "text");
            // Delivery ticks depend on the peer's presence shortly after sending; see
            // checkDeliveryNow.
            checkDeliveryNow();
        } catch (Exception e) { Toast.makeText(this, "Couldn't send", Toast.LENGTH_SHORT).show(); }
    }

    // ---------- Reply ----------
    private LinearLayout replyBar;
    private TextView replyBarText;
    /**
     * Target of the pending reply. sendText reads it, and cancelReply clears it after each send.
     */
    private Models.Message replyingTo = null;

    private void startReply(Models.Message m) {
        try {
            replyingTo = m;
            String preview = (m.text == null || m.text.isEmpty()) ? "[" + m.type + "]" : m.text;
            // Previews longer than 60 characters are cut to 60; a text-less message shows its type
            // in brackets.
            if (preview.length() > 60) preview = preview.substring(0, 60) + "";
            replyBarText.setText("↩️ Reply to " + m.sender + ": " + preview);
            replyBar.setVisibility(View.VISIBLE);
            input.requestFocus();
        } catch(Exception ignored) {}
    }

    private void cancelReply() {
        try {
            replyingTo = null;
            if (replyBar != null) replyBar.setVisibility(View.GONE);
        } catch(Exception ignored) {}
    }

    // ---------- Message long-press Options ----------
    private void showMessageOptions(final Models.Message m) {
        try {
            // Captured when the dialog opens, so the star action flips from the state the dialog
            // showed.
            boolean isStarred = m.starred;
            // Positions map to the which checks below: 0 reply, 1 reaction, 2 star, 3 forward, 4
            // delete for me, 5 delete for everyone, 6 cancel.
            String[] opts = new String[]{
                "",
                "😀 Add Reaction",
                isStarred ? "⭐ Unstar" : "☆ Star Message",
                "↗️ Forward",
                "🗑️ Delete for me",
                "🗑️ Delete for everyone",
                "❌ Cancel"
            };
            new android.app.AlertDialog.Builder(this)
                .setItems(opts, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        if (which == 0) startReply(m);
                        else if (which == 1) showReactionPicker(m);
                        else if (which == 2) { db.setStarred(m.id, !isStarred);
                            Toast.makeText(ChatActivity.this, isStarred?"Unstarred":"⭐ Starred!", Toast.LENGTH_SHORT).show();
                            refreshMessages(); }
                        else if (which == 3) forwardMessage(m);
                        else if (which == 4) confirmDeleteMessage(m, false);
                        else if (which == 5) confirmDeleteMessage(m, true);
                    }
                }).show();
        } catch(Exception ignored) {}
    }

    private void showReactionPicker(final Models.Message m) {
        try {
            String[] emojis = new String[]{"","","","","","","","",""};
            new android.app.AlertDialog.Builder(this)
                .setTitle("React to message")
                .setItems(emojis, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        String emo = ((which == emojis.length-1)) ? "" : emojis[which];
                        // Reactions are saved on the local row only; nothing is sent to the
                        // server.
                        db.setReaction(m.id, emo);
                        refreshMessages();
                    }
                }).show();
        } catch(Exception ignored) {}
    }

    /** Delete a message locally; forEveryone also tells the peer (retract). */
    private void confirmDeleteMessage(final Models.Message m, final boolean forEveryone) {
        try {
            new android.app.AlertDialog.Builder(this)
                .setTitle(forEveryone ? "Delete for everyone?" : "Delete for me?")
                .setMessage(forEveryone ? "This message will be deleted for everyone in this chat." : "This message will be deleted from your phone only.")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        try {
                            // If this message is the one playing, playback stops before its row is
                            // deleted.
                            if (playingMsgId == m.id) stopVoicePlayback();
                            db.deleteMessage(m.id);
                            // The retract carries the message's server key, which the other phone
                            // must match to delete its copy.
                            if (forEveryone) pushRetract(m);
                            refreshMessages();
                            Toast.makeText(ChatActivity.this, "Message deleted", Toast.LENGTH_SHORT).show();
                        } catch (Exception ignored) {}
                    }
                })
                .setNegativeButton("Cancel", null).show();
        } catch (Exception ignored) {}
    }

    // ---------- Attach menu ----------

    private void showAttachMenu() {
        try {
            // Positions map to the branches below: 0 photo, 1 video, 2 location, 3 contact, 4
            // document, 5 poll. Cancel falls through all of them.
            String[] opts = new String[]{"", "", "📍 Location", "👤 Contact", "📄 Document", "", "❌ Cancel"};
            new AlertDialog.Builder(this)
                .setTitle("Share")
                .setItems(opts, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        if (which == 0) {
                            // Without media permission the request goes out with the kind
                            // remembered, and the picker opens from onRequestPermissionsResult
                            // after a grant.
                            if (!hasMediaPermission()) { requestMediaPermission(1); return; }
                            launchGalleryPicker(REQ_PICK_IMAGE);
                        } else if (which == 1) {
                            if (!hasMediaPermission()) { requestMediaPermission(2); return; }
                            launchGalleryPicker(REQ_PICK_VIDEO);
                        } else if (which == 2) {
                            shareLocation();
                        } else if (which == 3) {
                            shareContact();
                        } else if (which == 4) {
                            shareDocument();
                        } else if (which == 5) {
                            showPollCreator();
                        }
                    }
                }).show();
        } catch(Exception e){ /* safe */ }
    }

    // ---------- Voice: record / stop / play ----------

    private void toggleRecording() {
        try {
            if (!recording) {
                if (!hasMicPermission()) {
                    // Remembered so onRequestPermissionsResult starts recording straight after a
                    // grant.
                    pendingVoiceRecord = true;
                    requestPermissions(new String[]{ Manifest.permission.RECORD_AUDIO }, REQ_RECORD_AUDIO);
                    return;
                }
                startRecording();
            } else {
                stopRecording();
            }
        } catch (Exception e) { Toast.makeText(this, "Voice recording unavailable", Toast.LENGTH_SHORT).show(); }
    }

    private void startRecording() {
        try {
            // App-specific music folder. getExternalFilesDir returns null when external storage
            // isn't available, and the cache dir is used instead.
            File dir = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
            if (dir == null) dir = getCacheDir();
            voicePath = new File(dir, "voice_" + System.currentTimeMillis() + "").getAbsolutePath();
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // 3GP container with AMR narrowband audio. MediaRecorder needs source, format, encoder
            // and output file set in this order before prepare and start.
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(voicePath);
            recorder.prepare();
            recorder.start();
            // Set only after start succeeds; the catch releases a half-built recorder and leaves
            // recording false.
            recording = true;
            voiceBtn.setText("");
            Toast.makeText(this, "Recording… tap again to stop", Toast.LENGTH_SHORT).show();
        } catch (Exception e) { recording = false; if (recorder != null) { recorder.release(); recorder = null; } Toast.makeText(this, "Mic unavailable", Toast.LENGTH_SHORT).show(); }
    }

    private void stopRecording() {
        try {
            // release runs in finally even if stop throws, as MediaRecorder does when almost
            // nothing was recorded, so the recorder isn't left held.
            if (recorder != null) { try { recorder.stop(); } finally { recorder.release(); recorder = null; } }
            recording = false;
            voiceBtn.setText("");
            String senderName = db.getPref("profile_name", "");
            String vp = voicePath;
            // Measure the duration so the bubble can show it
            int durSec = 0;
            // A throwaway player measures the file. getDuration is in ms, so 4,700 ms gives 4 s.
            // If this fails the duration stays 0, and toggleVoicePlay fills it in on first
            // playback.
            try { MediaPlayer mp = new MediaPlayer(); mp.setDataSource(vp); mp.prepare(); durSec = mp.getDuration()/1000; mp.release(); } catch (Exception ignored) {}
            // The row stores the local file as its media path and no text, so it can be played
            // before the upload finishes.
            long mid = db.addMessage(chatId, senderName, "", true, "voice", vp);
            if (durSec > 0) db.setMessageDuration(mid, durSec);
            refreshMessages(); scrollToBottom();
            uploadVoiceAndSync(mid, vp);
        } catch (Exception e) { recording = false; try { voiceBtn.setText(""); } catch (Exception ignored) {} }
    }

    /** Uploads the recorded voice file to Cloudinary; on success stores the URL and syncs to Firebase. */
    private void uploadVoiceAndSync(final long mid, final String vp) {
        try {
            Toast.makeText(this, "Uploading voice…", Toast.LENGTH_SHORT).show();
            new Thread(new Runnable() { public void run() {
                try {
                    File f = new File(vp);
                    FileInputStream fis = new FileInputStream(f);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192]; int n;
                    while ((n = fis.read(buf)) > 0) bos.write(buf, 0, n);
                    fis.close();
                    final byte[] bytes = bos.toByteArray();
                    String fname = "voice_" + System.currentTimeMillis() + "";
                    Cloudinary.upload(ChatActivity.this, bytes, fname, "voice", new Cloudinary.Cb() {
                        public void ok(final String url) {
                            try {
                                // The URL replaces both text and media path, so mediaUrl now
                                // returns the remote copy.
                                db.updateMessageMedia(mid, url, url);
                                db.updateMessageStatus(mid, 1);
                                runOnUiThread(new Runnable() { public void run() {
                                    refreshMessages();
                                    pushMessageToFirebase(mid, url, "voice");
                                    checkDeliveryNow();
                                    Toast.makeText(ChatActivity.this, "Voice message sent 🎤", Toast.LENGTH_SHORT).show();
                                }});
                            } catch (Exception ignored) {}
                        }
                        // On failure the row keeps its local path and the status it was inserted
                        // with, so it plays here but is never pushed to the server.
                        public void err(final String e) {
                            runOnUiThread(new Runnable() { public void run() {
                                Toast.makeText(ChatActivity.this, "Voice saved locally (upload failed)", Toast.LENGTH_SHORT).show();
                            }});
                        }
                    });
                } catch (Exception e) {
                    runOnUiThread(new Runnable() { public void run() { Toast.makeText(ChatActivity.this, "Voice saved locally 🎤", Toast.LENGTH_SHORT).show(); }});
                }
            }}).start();
        } catch (Exception ignored) {
            Toast.makeText(this, "Voice message sent 🎤", Toast.LENGTH_SHORT).show();
        }
    }

    private void playVoice(String path) {
        try {
            if (player != null) { try { player.release(); } catch (Exception ignored) {} player = null; }
            player = new MediaPlayer();
            player.setDataSource(path);
            player.prepare();
            player.start();
            Toast.makeText(this, "Playing voice…", Toast.LENGTH_SHORT).show();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) { try { mp.release(); } catch (Exception e) {} player = null; }
            });
        } catch (Exception e) { Toast.makeText(this, "Can't play voice message", Toast.LENGTH_SHORT).show(); }
    }

    // ---------- Messages rendering ----------

    private void refreshMessages() {
        // Best-effort redraw: any exception leaves whatever was drawn so far.
        try {
            if (msgList == null || db == null) return;
            // Rebuilds the whole list from the database each time; no bubble views are reused.
            msgList.removeAllViews();
            // Disappearing-messages info note at top of the chat, if on for this chat.
            String notice = disappearNotice();
            if (notice != null) {
                TextView n = new TextView(this);
                n.setText(notice);
                n.setTextColor(Ui.TEXT_SECONDARY);
                n.setTextSize(12);
                n.setGravity(Gravity.CENTER);
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(Ui.BG_CARD);
                bg.setCornerRadius(Ui.dp(this, 10));
                n.setBackground(bg);
                n.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6));
                LinearLayout wrap = new LinearLayout(this);
                wrap.setGravity(Gravity.CENTER);
                wrap.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 4));
                wrap.addView(n);
                msgList.addView(wrap);
            }
            List<Models.Message> msgs = (searchQuery != null && !searchQuery.isEmpty())
                ? db.searchMessages(chatId, searchQuery)
                : db.getMessages(chatId);
            // A date header goes in whenever a message's formatted date differs from the previous
            // message's, so the order of the returned list decides where headers appear.
            String lastDate = "";
            for (Models.Message m : msgs) {
                String d = Ui.fmtDate(m.time);
                if (!d.equals(lastDate)) {
                    msgList.addView(dateHeader(d));
                    lastDate = d;
                }
                msgList.addView(messageBubble(m));
            }
        } catch (Exception e) { /* refresh is best-effort; never crash the chat screen */ }
    }

    /**
     * Centered label between days, built fresh on every redraw.
     */
    private View dateHeader(String label) {
        TextView t = new TextView(this);
        t.setText(label);
        t.setTextColor(Ui.TEXT_SECONDARY);
        t.setTextSize(12);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        return t;
    }

    private View messageBubble(final Models.Message m) {
        LinearLayout rowWrap = new LinearLayout(this);
        rowWrap.setOrientation(LinearLayout.HORIZONTAL);
        rowWrap.setPadding(0, Ui.dp(this, 3), 0, Ui.dp(this, 3));

        LinearLayout bubble = new LinearLayout(this);
        bubble.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(Ui.dp(this, 12));
        // Colour comes from this chat's theme pref, falling back to the defaults for mine and
        // theirs.
        bg.setColor(getThemedBubbleColor(m.isMine));
        bubble.setBackground(bg);
        // Bubble wraps its content
        bubble.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 6));
        LinearLayout.LayoutParams bubbleLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bubbleLp.weight = 0;
        // Reply preview inside bubble
        if (m.replyTo != null && !m.replyTo.isEmpty()) {
            // The stored reply preview is drawn at the top of the bubble with a blue outline.
            TextView replyPreview = new TextView(this);
            replyPreview.setText("" + m.replyTo);
            replyPreview.setTextColor(Ui.TICK_BLUE);
            replyPreview.setTextSize(12);
            replyPreview.setTypeface(replyPreview.getTypeface(), Typeface.ITALIC);
            GradientDrawable rbg = new GradientDrawable();
            rbg.setColor(Ui.BG_CARD); rbg.setStroke(Ui.dp(this,2), Ui.TICK_BLUE); rbg.setCornerRadius(Ui.dp(this,6));
            replyPreview.setBackground(rbg);
            replyPreview.setPadding(Ui.dp(this,8), Ui.dp(this,4), Ui.dp(this,8), Ui.dp(this,4));
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rlp.setMargins(0,0,0, Ui.dp(this,4));
            replyPreview.setLayoutParams(rlp);
            bubble.addView(replyPreview);
        }

        // Content is picked by type. Any other type, including text and any unlisted type the
        // server sends, is drawn as plain text.
        if ("image".equals(m.type)) {
            bubble.addView(imageContentView(m));
        } else if ("video".equals(m.type)) {
            bubble.addView(videoContentView(m));
        } else if ("voice".equals(m.type)) {
            bubble.addView(voiceContentView(m));
        } else if ("location".equals(m.type)) {
            bubble.addView(locationContentView(m));
        } else if ("sticker".equals(m.type)) {
            bubble.addView(stickerContentView(m));
        } else if ("contact".equals(m.type)) {
            bubble.addView(contactContentView(m));
        } else if ("document".equals(m.type)) {
            bubble.addView(documentContentView(m));
        } else if ("poll".equals(m.type)) {
            bubble.addView(pollContentView(m));
        } else if ("viewonce".equals(m.type)) {
            bubble.addView(viewOnceContentView(m));
        } else {
            // Plain text uses the global font size from getFontSizeSp.
            TextView tv = new TextView(this);
            tv.setText(m.text == null ? "" : m.text);
            tv.setTextColor(Ui.TEXT_PRIMARY);
            tv.setTextSize(getFontSizeSp());
            if (m.starred) tv.setText("" + (m.text == null ? "" : m.text));
            bubble.addView(tv);
        }

        // Reaction display
        if (m.reaction != null && !m.reaction.isEmpty()) {
            TextView reactionTv = new TextView(this);
            reactionTv.setText(m.reaction);
            reactionTv.setTextSize(16);
            GradientDrawable rbg = new GradientDrawable();
            rbg.setColor(Ui.BG_CARD); rbg.setCornerRadius(Ui.dp(this,12));
            reactionTv.setBackground(rbg);
            reactionTv.setPadding(Ui.dp(this,6), Ui.dp(this,2), Ui.dp(this,6), Ui.dp(this,2));
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rlp.setMargins(0, Ui.dp(this,4), 0, 0);
            reactionTv.setLayoutParams(rlp);
            bubble.addView(reactionTv);
        }

        LinearLayout meta = new LinearLayout(this);
        meta.setOrientation(LinearLayout.HORIZONTAL);
        meta.setGravity(Gravity.END);

        TextView time = new TextView(this);
        time.setText(Ui.fmtTime(m.time));
        time.setTextColor(Ui.TEXT_SECONDARY);
        time.setTextSize(11);
        meta.addView(time);

        // Ticks by status: 2 = delivered, 3 = seen (blue).
        if (m.isMine) {
            // Ticks show only on my own bubbles: statuses 2 and up get a double tick, and 3 and up
            // show it in blue.
            TextView ticks = new TextView(this);
            String sym = "";
            int color = Ui.TEXT_SECONDARY;
            if (m.status >= 3) { sym = "✓✓"; color = Ui.TICK_BLUE; }
            else if (m.status >= 2) { sym = "✓✓"; color = Ui.TEXT_SECONDARY; }
            ticks.setText(" " + sym);
            ticks.setTextColor(color);
            ticks.setTextSize(12);
            ticks.setTypeface(ticks.getTypeface(), Typeface.BOLD);
            meta.addView(ticks);
        }
        bubble.addView(meta);

        bubble.setLayoutParams(bubbleLp);

        if (m.isMine) {
            rowWrap.setGravity(Gravity.END);
        } else {
            rowWrap.setGravity(Gravity.START);
            // Groups: sender name above the peer's bubble
            if (isGroup && m.sender != null && !m.sender.isEmpty()) {
                // In groups, other people's bubbles get the sender's name above them, in a
                // vertical wrapper that replaces the plain row layout.
                TextView snTv = new TextView(this);
                snTv.setText(m.sender);
                snTv.setTextColor(Ui.ACCENT);
                snTv.setTextSize(12);
                snTv.setTypeface(snTv.getTypeface(), Typeface.BOLD);
                LinearLayout snWrap = new LinearLayout(this);
                snWrap.setOrientation(LinearLayout.VERTICAL);
                snWrap.addView(snTv);
                snWrap.addView(bubble);
                rowWrap.addView(snWrap);
                // Long-press is set on the whole row in both layouts, so pressing beside the
                // bubble opens the options too.
                setBubbleInteractions(rowWrap, m);
                // Early return - bubble already added inside snWrap
                return rowWrap;
            }
        }
        rowWrap.addView(bubble);
        setBubbleInteractions(rowWrap, m);
        return rowWrap;
    }

    /** Remote URL of a media message: mediaPath first, then text, if either starts with "http"; else null. */
    private String mediaUrl(Models.Message m) {
        // Returns mediaPath first, then text, whichever starts with http. A local voice path and
        // the UPLOADING placeholder both fail that test, so the result is null until an upload has
        // set the URL.
        try {
            if (m.mediaPath != null && m.mediaPath.startsWith("http")) return m.mediaPath;
            if (m.text != null && m.text.startsWith("http")) return m.text;
        } catch (Exception ignored) {}
        return null;
    }

    private View imageContentView(final Models.Message m) {
        final String url = mediaUrl(m);
        // No URL yet means the upload placeholder or a local-only image.
        if (url == null) {
            TextView tv = new TextView(this);
            tv.setText((m.text != null && m.text.contains("UPLOADING")) ? "📷 Uploading photo…" : "");
            tv.setTextColor(Ui.TEXT_PRIMARY);
            tv.setTextSize(15);
            return tv;
        }
        final ImageView iv = new ImageView(this);
        iv.setAdjustViewBounds(true);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams ivLp = new LinearLayout.LayoutParams(Ui.dp(this, 220), Ui.dp(this, 160));
        ivLp.setMargins(0, 0, 0, Ui.dp(this, 4));
        iv.setLayoutParams(ivLp);
        iv.setBackgroundColor(0x33000000);

        // Show a cached bitmap right away, otherwise download it.
        Bitmap hit; synchronized (imgCache) { hit = imgCache.get(url); }
        // A cached, still usable bitmap is shown at once; otherwise a worker thread downloads it.
        if (hit != null && !hit.isRecycled()) {
            iv.setImageBitmap(hit);
        } else {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                        // 15 s to connect and 30 s to read before the download gives up, leaving
                        // the grey background.
                        con.setConnectTimeout(15000);
                        con.setReadTimeout(30000);
                        con.connect();
                        final Bitmap bmp = BitmapFactory.decodeStream(con.getInputStream());
                        con.disconnect();
                        if (bmp != null) {
                            // More than 30 entries clears the whole map before the new bitmap goes
                            // in, so it never holds more than 31.
                            synchronized (imgCache) { if (imgCache.size() > 30) imgCache.clear(); imgCache.put(url, bmp); }
                            runOnUiThread(new Runnable() { public void run() { try { iv.setImageBitmap(bmp); } catch (Exception ignored) {} } });
                        }
                    } catch (Exception ignored) {}
                }
            }).start();
        }
        // Tap to view full size photo
        iv.setOnClickListener(new View.OnClickListener() {
            // Tapping opens the full-screen viewer with the same URL, which reuses the cached
            // bitmap.
            public void onClick(View v) { showFullImage(url); }
        });
        return iv;
    }

    /** Full-size photo viewer */
    private void showFullImage(final String url) {
        try {
            // Full-screen dialog on black; a tap anywhere on the image dismisses it.
            final Dialog dlg = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            final ImageView full = new ImageView(this);
            full.setLayoutParams(new ViewGroup.LayoutParams(-1,-1));
            full.setScaleType(ImageView.ScaleType.FIT_CENTER);
            full.setBackgroundColor(Color.BLACK);
            // Load from cache or fresh
            Bitmap hit; synchronized (imgCache) { hit = imgCache.get(url); }
            // A cached bitmap is set before the dialog appears; otherwise the image is downloaded
            // after it is shown.
            if (hit != null && !hit.isRecycled()) full.setImageBitmap(hit);
            dlg.setContentView(full);
            // Close on tap
            full.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { dlg.dismiss(); }});
            dlg.show();
            // Load fresh if not cached
            if (hit == null) {
                // Downloads only when the URL wasn't in the cache at all.
                new Thread(new Runnable() { public void run() {
                    try {
                        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                        c.setConnectTimeout(15000); c.setReadTimeout(30000);
                        final Bitmap b = BitmapFactory.decodeStream(c.getInputStream());
                        c.disconnect();
                        if (b != null) {
                            // The downloaded bitmap is cached for later bubbles and viewers.
                            synchronized(imgCache) { imgCache.put(url, b); }
                            runOnUiThread(new Runnable() { public void run() { try { full.setImageBitmap(b); } catch(Exception ignored) {} }});
                        }
                    } catch(Exception ignored) {}
                }}).start();
            }
        } catch(Exception ignored) {}
    }

    private View videoContentView(final Models.Message m) {
        final String url = mediaUrl(m);
        TextView tv = new TextView(this);
        // The placeholder text marks an upload in progress.
        boolean uploading = (m.text != null && m.text.contains("UPLOADING"));
        tv.setText(uploading ? "🎬 Uploading video…" : "🎬 Video — tap to play");
        tv.setTextColor(Ui.TICK_BLUE);
        tv.setTextSize(15);
        tv.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 4));
        // Taps are wired only once a URL exists, so an uploading video can't be opened.
        if (url != null) {
            tv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { Ui.openVideo(ChatActivity.this, url); }
            });
        }
        return tv;
    }

    private View locationContentView(final Models.Message m) {
        LinearLayout w = new LinearLayout(this);
        w.setOrientation(LinearLayout.VERTICAL);
        TextView t = new TextView(this);
        t.setText("📍 Location");
        t.setTextColor(Ui.TEXT_PRIMARY);
        t.setTextSize(15);
        t.setTypeface(t.getTypeface(), Typeface.BOLD);
        w.addView(t);
        TextView open = new TextView(this);
        open.setText("Tap to open in Maps");
        open.setTextColor(Ui.TICK_BLUE);
        open.setTextSize(13);
        open.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 2));
        // The text itself is the link, as sendCurrentLocation stored it.
        final String url = (m.text == null ? "" : m.text);
        open.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
            catch (Exception e) { Toast.makeText(ChatActivity.this, "No map app found", Toast.LENGTH_SHORT).show(); }
        }});
        w.addView(open);
        return w;
    }

    private View voiceContentView(final Models.Message m) {
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.HORIZONTAL);
        wrap.setGravity(Gravity.CENTER_VERTICAL);
        wrap.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 4));

        final Button playBtn = new Button(this);
        boolean playingNow = false;
        // A bubble counts as playing only when it is the tracked message and the player is
        // running, so a paused message redraws as not playing.
        try { playingNow = (playingMsgId == m.id) && (player != null && player.isPlaying()); } catch (Exception ignored) {}
        playBtn.setText(playingNow ? "" : "");
        playBtn.setTextSize(14);
        GradientDrawable pb = new GradientDrawable();
        pb.setShape(GradientDrawable.OVAL);
        // Dark teal behind my bubbles' play button, grey-blue behind others'.
        pb.setColor(m.isMine ? 0xFF004D40 : 0xFF37474F);
        playBtn.setBackground(pb);
        playBtn.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams pLp = new LinearLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 40));
        pLp.setMargins(0, 0, Ui.dp(this, 8), 0);
        playBtn.setLayoutParams(pLp);
        playBtn.setPadding(0,0,0,0);

        final SeekBar seek = new SeekBar(this);
        LinearLayout.LayoutParams sLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        seek.setLayoutParams(sLp);
        // Progress runs from 0 to 100 as a percentage of the clip, not in milliseconds.
        seek.setMax(100);
        seek.setProgress(0);

        final TextView dur = new TextView(this);
        dur.setText(fmtVoiceDur(m.duration));
        dur.setTextColor(Ui.TEXT_SECONDARY);
        dur.setTextSize(12);
        LinearLayout.LayoutParams dLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dLp.setMargins(Ui.dp(this, 8), 0, 0, 0);
        dur.setLayoutParams(dLp);

        // If this message is the one playing, mirror the live seekbar.
        if (playingNow && playingSeek != null) { seek.setMax(playingSeek.getMax()); seek.setProgress(playingSeek.getProgress()); }

        // The button, seek bar and duration label are handed over so playback can update this
        // bubble's views.
        playBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { toggleVoicePlay(m, playBtn, seek, dur); }
        });
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar sb, int prog, boolean fromUser) {
                if (fromUser && playingMsgId == m.id && player != null) {
                    // Only user drags on the playing message seek. Percent to ms: 25 on a 40,000
                    // ms clip seeks to 10,000 ms.
                    try { int d = player.getDuration(); player.seekTo(d * prog / 100); } catch (Exception ignored) {}
                }
            }
            public void onStartTrackingTouch(SeekBar sb) {}
            public void onStopTrackingTouch(SeekBar sb) {}
        });

        wrap.addView(playBtn);
        wrap.addView(seek);
        wrap.addView(dur);
        return wrap;
    }

    private static String fmtVoiceDur(int sec) {
        // Negative seconds clamp to 0. Minutes are sec / 60, and the remainder sec % 60 goes to
        // the formatter; any formatting failure returns 0:00.
        if (sec < 0) sec = 0;
        try { return (sec / 60) + ":" + String.format("", sec % 60); } catch (Exception e) { return "0:00"; }
    }

    /**
     * ok receives a local file path to play, err a message. In the download branch both run on the
     * UI thread; otherwise they run on the caller's thread.
     */
    private interface VoiceFileCb { void ok(String filePath); void err(String msg); }

    /** Gets a playable local file for a voice message: downloads (and caches) the remote URL, else uses the local path. */
    private void resolveVoiceFile(final Models.Message m, final VoiceFileCb cb) {
        try {
            final String url = mediaUrl(m);
            // A remote URL is always downloaded or taken from the cache, even when a local
            // recording also exists.
            if (url != null) {
                new Thread(new Runnable() { public void run() {
                    // Cached per message id in the cache dir, so each voice message downloads
                    // once; a zero-length file counts as absent.
                    File dst = new File(getCacheDir(), "voice_" + m.id + "");
                    try {
                        if (!dst.exists() || dst.length() == 0) {
                            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                            con.setConnectTimeout(15000); con.setReadTimeout(60000);
                            InputStream in = con.getInputStream();
                            FileOutputStream fos = new FileOutputStream(dst); byte[] buf = new byte[8192]; int n;
                            while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
                            fos.close(); in.close(); con.disconnect();
                        }
                        final String path = dst.getAbsolutePath();
                        runOnUiThread(new Runnable() { public void run() { cb.ok(path); }});
                    } catch (Exception e) {
                        dst.delete();   // a partial download is not kept
                        runOnUiThread(new Runnable() { public void run() { cb.err(e.getMessage()); }});
                    }
                }}).start();
            } else if (m.mediaPath != null && !m.mediaPath.isEmpty()) {
                cb.ok(m.mediaPath);   // local recording not uploaded yet
            } else {
                cb.err("no audio");
            }
        } catch (Exception e) { cb.err(e.getMessage()); }
    }

    private void toggleVoicePlay(final Models.Message m, final Button playBtn, final SeekBar seek, final TextView dur) {
        try {
            // Tapping the message that already owns the player pauses or resumes it in place; any
            // failure there falls through to a fresh start.
            if (playingMsgId == m.id && player != null) {
                try {
                    if (player.isPlaying()) { player.pause(); playBtn.setText(""); stopPlayTick(); return; }
                    else { player.start(); playBtn.setText(""); startPlayTick(seek, dur); return; }
                } catch (Exception e) { /* fall through to fresh start */ }
            }
            // Any other message first stops and releases the current player, so one clip plays at
            // a time.
            stopVoicePlayback();
            playBtn.setText("");
            resolveVoiceFile(m, new VoiceFileCb() {
                public void ok(final String path) {
                    try {
                        player = new MediaPlayer();
                        player.setDataSource(path);
                        player.prepare();
                        int d = player.getDuration();
                        // The first playback fills a missing duration from the player (12,345 ms
                        // gives 12 s) and saves it so later redraws show it.
                        if (m.duration <= 0 && d > 0) { m.duration = d / 1000; db.setMessageDuration(m.id, m.duration); dur.setText(fmtVoiceDur(m.duration)); }
                        // These fields mark which message and views own the player; delete, redraw
                        // and the pause toggle all check them.
                        playingMsgId = m.id; playingBtn = playBtn; playingSeek = seek; playingDurTv = dur;
                        player.start();
                        playBtn.setText("");
                        startPlayTick(seek, dur);
                        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            public void onCompletion(MediaPlayer mp) {
                                stopVoicePlayback();
                                try { playBtn.setText(""); seek.setProgress(0); if (m.duration > 0) dur.setText(fmtVoiceDur(m.duration)); } catch (Exception ignored) {}
                                // On completion, playback state is cleared, this bubble is reset
                                // and the list is redrawn.
                                refreshMessages();
                            }
                        });
                    } catch (Exception e) { playBtn.setText(""); Toast.makeText(ChatActivity.this, "Can't play voice message", Toast.LENGTH_SHORT).show(); }
                }
                public void err(String msg) { playBtn.setText(""); Toast.makeText(ChatActivity.this, "Can't load voice message", Toast.LENGTH_SHORT).show(); }
            });
        } catch (Exception e) { Toast.makeText(this, "Can't play voice message", Toast.LENGTH_SHORT).show(); }
    }

    private void startPlayTick(final SeekBar seek, final TextView dur) {
        try {
            // Stops any earlier ticker so only one updates the views.
            stopPlayTick();
            playTick = new Runnable() { public void run() {
                try {
                    if (player != null && player.isPlaying()) {
                        // Every 250 ms while playing: at 3,000 of 12,000 ms the bar shows 25 and
                        // the label 3 s. Once the player stops or pauses, the ticker stops posting
                        // itself.
                        int pos = player.getCurrentPosition(); int d = player.getDuration();
                        if (d > 0) { seek.setProgress(pos * 100 / d); dur.setText(fmtVoiceDur(pos / 1000)); }
                        playHandler.postDelayed(playTick, 250);
                    }
                } catch (Exception ignored) {}
            }};
            playHandler.post(playTick);
        } catch (Exception ignored) {}
    }

    private void stopPlayTick() {
        try { if (playTick != null) playHandler.removeCallbacks(playTick); playTick = null; } catch (Exception ignored) {}
    }

    private void stopVoicePlayback() {
        try {
            // The ticker is stopped first so it can't touch a released player.
            stopPlayTick();
            if (player != null) {
                try { if (player.isPlaying()) player.stop(); } catch (Exception ignored) {}
                try { player.release(); } catch (Exception ignored) {}
                player = null;
            }
            // -1 means no message is playing.
            playingMsgId = -1; playingBtn = null; playingSeek = null; playingDurTv = null;
        } catch (Exception ignored) {}
    }

    /** Long-press on a message row opens the message options. */
    private void setBubbleInteractions(View row, final Models.Message m) {
        // Returning true consumes the long-press, so no click fires after it.
        row.setOnLongClickListener(new View.OnLongClickListener() { public boolean onLongClick(View v) { showMessageOptions(m); return true; }});
    }

    private void scrollToBottom() {
        try {
            // Posted so it runs after the current view changes have been laid out, when the new
            // bubbles have their height.
            scroll.post(new Runnable() { public void run() { scroll.fullScroll(View.FOCUS_DOWN); }});
        } catch (Exception ignored) {}
    }

    private void scrollToTop() {
        try { scroll.post(new Runnable() { public void run() { scroll.fullScroll(View.FOCUS_UP); }}); } catch (Exception ignored) {}
    }

    // ---------- Online status timer ----------
    private Handler onlineHandler = new Handler();
    /**
     * Re-posted every 30 s while onlineTimerRunning is true.
     */
    private Runnable onlineRunnable = null;
    private volatile boolean onlineTimerRunning = false;

    private void startOnlineTimer() {
        try {
            // A second call while running does nothing, so repeated resumes keep a single loop.
            if (onlineTimerRunning) return;
            onlineTimerRunning = true;
            onlineRunnable = new Runnable() { public void run() {
                if (!onlineTimerRunning) return;
                try { updateOnlineStatus(); } catch(Exception ignored) {}
                try { onlineHandler.postDelayed(onlineRunnable, 30000); } catch(Exception ignored) {}
            }};
            // The first timed refresh comes 30 s later; startChatSession has already called
            // updateOnlineStatus directly.
            onlineHandler.postDelayed(onlineRunnable, 30000);
        } catch(Exception ignored) {}
    }

    private void stopOnlineTimer() {
        try {
            // Flag and callback removal work together: removal drops the queued run, and the flag
            // stops one that runs anyway.
            onlineTimerRunning = false;
            if (onlineRunnable != null) onlineHandler.removeCallbacks(onlineRunnable);
        } catch(Exception ignored) {}
    }

    // ---------- Scroll to top/bottom arrows ----------

    private void setupScrollArrows(FrameLayout fl) {
        try {
            scrollTopBtn = new Button(this);
            scrollTopBtn.setText("");
            scrollTopBtn.setTextSize(16);
            scrollTopBtn.setTextColor(Color.WHITE);
            GradientDrawable bg1 = new GradientDrawable();
            bg1.setShape(GradientDrawable.OVAL);
            bg1.setColor(Ui.TEAL);
            scrollTopBtn.setBackground(bg1);
            FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(Ui.dp(this,44), Ui.dp(this,44));
            // The top arrow is pinned top-right, 80 dp down; the bottom arrow is pinned
            // bottom-right, 90 dp up, above the input bar.
            lp1.gravity = Gravity.TOP | Gravity.END;
            lp1.setMargins(0, Ui.dp(this,80), Ui.dp(this,12), 0);
            scrollTopBtn.setLayoutParams(lp1);
            scrollTopBtn.setVisibility(View.GONE);
            scrollTopBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { scrollToTop(); }});
            fl.addView(scrollTopBtn);

            scrollBottomBtn = new Button(this);
            scrollBottomBtn.setText("");
            scrollBottomBtn.setTextSize(16);
            scrollBottomBtn.setTextColor(Color.WHITE);
            GradientDrawable bg2 = new GradientDrawable();
            bg2.setShape(GradientDrawable.OVAL);
            bg2.setColor(Ui.TEAL);
            scrollBottomBtn.setBackground(bg2);
            FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(Ui.dp(this,44), Ui.dp(this,44));
            lp2.gravity = Gravity.BOTTOM | Gravity.END;
            lp2.setMargins(0, 0, Ui.dp(this,12), Ui.dp(this,90));
            scrollBottomBtn.setLayoutParams(lp2);
            scrollBottomBtn.setVisibility(View.GONE);
            scrollBottomBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { scrollToBottom(); }});
            fl.addView(scrollBottomBtn);

            // Show/hide arrows based on scroll position
            scroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                public void onScrollChanged() {
                    try {
                        // Room left below the viewport is content bottom minus (viewport height +
                        // scrollY). For example, content of 3,000 px, a 1,000 px viewport and
                        // scrollY 500 leave 1,500 px.
                        int scrollY = scroll.getScrollY();
                        int maxScroll = (scroll.getChildCount()>0) ? (scroll.getChildAt(0).getBottom() - (scroll.getHeight()+scrollY)) : 0;
                        // Each arrow shows only when more than 200 dp lies beyond the viewport in
                        // its direction.
                        if (scrollTopBtn != null) scrollTopBtn.setVisibility(scrollY > Ui.dp(ChatActivity.this,200) ? View.VISIBLE : View.GONE);
                        if (scrollBottomBtn != null) scrollBottomBtn.setVisibility(maxScroll > Ui.dp(ChatActivity.this,200) ? View.VISIBLE : View.GONE);
                    } catch(Exception ignored) {}
                }
            });
        } catch(Exception ignored) {}
    }

    // ---------- Sticker Picker ----------
    private void showStickerPicker() {
        try {
            final String[] stickers = new String[]{
                "","","","","",
                "","","","","","",
                "","","","",""
            };
            // Four columns; each cell draws one sticker as large text.
            GridView grid = new GridView(this);
            grid.setNumColumns(4);
            grid.setPadding(Ui.dp(this,8), Ui.dp(this,8), Ui.dp(this,8), Ui.dp(this,8));
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, stickers) {
                // A fresh TextView per cell; the recycled view is ignored.
                public View getView(int pos, View cv, ViewGroup parent) {
                    TextView tv = new TextView(ChatActivity.this);
                    tv.setText(getItem(pos));
                    tv.setTextSize(40);
                    tv.setGravity(Gravity.CENTER);
                    tv.setPadding(Ui.dp(ChatActivity.this,8), Ui.dp(ChatActivity.this,8), Ui.dp(ChatActivity.this,8), Ui.dp(ChatActivity.this,8));
                    return tv;
                }
            };
            grid.setAdapter(adapter);
            final android.app.AlertDialog dlg = new android.app.AlertDialog.Builder(this)
                .setTitle("🎭 Stickers")
                .setView(grid)
                .create();
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    // The dialog closes before sending, so a failed send still leaves it closed.
                    try { dlg.dismiss(); } catch(Exception ignored) {}
                    sendSticker(stickers[pos]);
                }
            });
            dlg.show();
        } catch(Exception ignored) {}
    }

    private void sendSticker(String sticker) {
        try {
            String senderName = db.getPref("profile_name", "");
            // The sticker string itself is the message text, sent like any other local message.
            long mid = db.addMessage(chatId, senderName, sticker, true, "sticker", "");
            db.updateMessageStatus(mid, 1);
            refreshMessages(); scrollToBottom();
            pushMessageToFirebase(mid, sticker, "sticker");
            checkDeliveryNow();
        } catch(Exception e) { Toast.makeText(this, "Couldn't send sticker", Toast.LENGTH_SHORT).show(); }
    }

    private View stickerContentView(Models.Message m) {
        TextView tv = new TextView(this);
        try {
            tv.setText(m.text == null ? "" : m.text);
            // Drawn as large centered text.
            tv.setTextSize(64);
            tv.setGravity(Gravity.CENTER);
        } catch(Exception ignored) {}
        return tv;
    }

    // ---------- Message Forward ----------
    private void forwardMessage(final Models.Message m) {
        try {
            // Every local chat, including the open one.
            List<Models.Chat> chats = db.getChats();
            if (chats.isEmpty()) { Toast.makeText(this, "No chats to forward to", Toast.LENGTH_SHORT).show(); return; }
            final String[] names = new String[chats.size()];
            for (int i=0; i<chats.size(); i++) names[i] = chats.get(i).name;
            new android.app.AlertDialog.Builder(this)
                .setTitle("")
                .setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        try {
                            Models.Chat target = chats.get(which);
                            String senderName = db.getPref("profile_name", "");
                            String fwdText = (m.text == null) ? "" : m.text;
                            String fwdType = (m.type == null) ? "text" : m.type;
                            // The copy keeps the original type, text and media path; the reply
                            // preview and reaction aren't copied.
                            long fid = db.addMessage(target.id, senderName, fwdText, true, fwdType, (m.mediaPath==null)?"":m.mediaPath);
                            db.updateMessageStatus(fid, 1);
                            // It goes out as the target's chat screen sends: to the peer, or to the group the row belongs to.
                            String key = target.isGroup ? null : FirebaseRest.chatId(senderName, target.name), members = null;
                            // The key is chosen as onCreate does for each kind: chatId(myName,
                            // peer) for one-to-one, or g_{gid} for a group whose groupchat_ pref
                            // holds this row id. A group row with no such pref keeps a null key
                            // and isn't sent.
                            if (target.isGroup) for (ChatStore.Group g : ChatStore.getGroups(ChatActivity.this))
                                if (String.valueOf(target.id).equals(db.getPref("groupchat_" + g.gid, ""))) { key = "g_" + g.gid; members = g.members; }
                            pushMessageToFirebase(key, target.name, members, fid, fwdText, fwdType);
                            Toast.makeText(ChatActivity.this, "Forwarded to "+target.name+"", Toast.LENGTH_SHORT).show();
                        } catch(Exception ignored) {}
                    }
                }).show();
        } catch(Exception ignored) {}
    }

    // ---------- Contact Sharing ----------

    private void shareContact() {
        try {
            // The pick comes back through onActivityResult under REQ_PICK_CONTACT.
            Intent pick = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(pick, REQ_PICK_CONTACT);
        } catch(Exception e) { Toast.makeText(this, "Contacts unavailable", Toast.LENGTH_SHORT).show(); }
    }

    private void handleContactPicked(Uri uri) {
        Cursor c = null;
        try {
            c = getContentResolver().query(uri, null, null, null, null);
            // An empty result sends nothing.
            if (c == null || !c.moveToFirst()) return;
            String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
            String phone = "";
            // Get phone number
            Cursor pc = null;
            try {
                // Only the first phone number found for the contact is used.
                pc = getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID+"=?",
                    new String[]{id}, null);
                if (pc != null && pc.moveToFirst()) {
                    phone = pc.getString(pc.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                }
            } catch(Exception ignored) {
                phone = "";
            } finally { if (pc!=null) try{pc.close();}catch(Exception e){} }
            // Encoded as 'name|phone', for example 'Name|0123'; a nameless contact becomes
            // 'Contact'.
            String contactData = (name==null?"Contact":name) + "|" + (phone==null?"":phone);
            String senderName = db.getPref("profile_name", "");
            long cid = db.addMessage(chatId, senderName, contactData, true, "contact", "");
            db.updateMessageStatus(cid, 1);
            refreshMessages(); scrollToBottom();
            pushMessageToFirebase(cid, contactData, "contact");
            checkDeliveryNow();
        } catch(Exception e) {
            Toast.makeText(this, "Couldn't read contact", Toast.LENGTH_SHORT).show();
        } finally { if (c!=null) try{c.close();}catch(Exception e){} }
    }

    private View contactContentView(Models.Message m) {
        LinearLayout ll = new LinearLayout(this);
        try {
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setPadding(Ui.dp(this,4), Ui.dp(this,4), Ui.dp(this,4), Ui.dp(this,4));
            String raw = (m.text == null) ? "|" : m.text;
            // Split on the first bar only; a null text parses like '|', giving an empty name and
            // phone.
            String[] parts = raw.split("\\|", 2);
            String cname  = parts.length>0 ? parts[0] : "Contact";
            String cphone = parts.length>1 ? parts[1] : "";
            TextView nameTv = new TextView(this);
            nameTv.setText("" + cname);
            nameTv.setTextColor(Ui.TEXT_PRIMARY);
            nameTv.setTextSize(16);
            nameTv.setTypeface(nameTv.getTypeface(), Typeface.BOLD);
            ll.addView(nameTv);
            if (!cphone.isEmpty()) {
                TextView ph = new TextView(this);
                ph.setText(cphone);
                ph.setTextColor(Ui.TICK_BLUE);
                ph.setTextSize(14);
                ll.addView(ph);
            }
            // Add to ChatBox contacts button
            Button addBtn = Ui.button(this, "Add to ChatBox contacts", Ui.TEAL);
            // Saves the shown name and phone to the local contacts table.
            addBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                try { db.addContact(cname, cphone); Toast.makeText(ChatActivity.this, "Contact saved ✅", Toast.LENGTH_SHORT).show(); } catch(Exception ignored) {}
            }});
            ll.addView(addBtn);
        } catch(Exception ignored) {}
        return ll;
    }

    // ---------- Document Sharing ----------

    private void shareDocument() {
        try {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            // Any file type, limited to openable content so the upload can read it.
            pick.setType("*/*");
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(pick, "Choose document"), REQ_PICK_DOCUMENT);
        } catch(Exception e) { Toast.makeText(this, "File picker unavailable", Toast.LENGTH_SHORT).show(); }
    }

    private void handleDocumentPicked(Uri uri) {
        try {
            String fileName = "document";
            long fileSize = 0;
            Cursor c = null;
            try {
                c = getContentResolver().query(uri, null, null, null, null);
                // Name and size come from the provider's OpenableColumns; absent columns keep
                // 'document' and 0.
                if (c != null && c.moveToFirst()) {
                    int nameIdx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                    int sizeIdx = c.getColumnIndex(android.provider.OpenableColumns.SIZE);
                    if (nameIdx >= 0) fileName = c.getString(nameIdx);
                    if (sizeIdx >= 0) fileSize = c.getLong(sizeIdx);
                }
            } catch(Exception ignored) {
            } finally { if (c!=null) try{c.close();}catch(Exception e){} }
            // Show "uploading" placeholder
            final String fn = fileName;
            final long fs = fileSize;
            String senderName = db.getPref("profile_name", "");
            // The text is 'name|size|state', for example 'a.pdf|20480|uploading'. The third part
            // becomes 'local' on failure or the URL on success, and documentContentView decides
            // from it what a tap does.
            final long docMsgId = db.addMessage(chatId, senderName, fn+"|"+fs+"|uploading", true, "document", "");
            // Status 1 is set before the upload here, unlike photos, which get it after.
            db.updateMessageStatus(docMsgId, 1);
            refreshMessages(); scrollToBottom();
            Toast.makeText(this, "Uploading document…", Toast.LENGTH_SHORT).show();
            new Thread(new Runnable() { public void run() {
                try {
                    // The upload runs on this worker thread and returns the URL directly; the
                    // result is applied on the UI thread.
                    String url = Cloudinary.uploadFile(ChatActivity.this, uri, "document");
                    runOnUiThread(new Runnable() { public void run() {
                        try {
                            // A failed upload keeps the row with state 'local' and no media path,
                            // and nothing is sent.
                            if (url == null || url.isEmpty()) {
                                db.updateMessageMedia(docMsgId, fn+"|"+fs+"|local", "");
                                Toast.makeText(ChatActivity.this, "Upload failed — kept locally", Toast.LENGTH_SHORT).show();
                            } else {
                                String docData = fn+"|"+fs+"|"+url;
                                db.updateMessageMedia(docMsgId, docData, url);
                                // The server copy carries the same three-part text with the URL.
                                pushMessageToFirebase(docMsgId, docData, "document");
                                checkDeliveryNow();
                            }
                            refreshMessages();
                        } catch(Exception ignored) {}
                    }});
                } catch(Exception ignored) {}
            }}).start();
        } catch(Exception e) { Toast.makeText(this, "Couldn't share document", Toast.LENGTH_SHORT).show(); }
    }

    private View documentContentView(Models.Message m) {
        LinearLayout ll = new LinearLayout(this);
        try {
            ll.setOrientation(LinearLayout.HORIZONTAL);
            ll.setGravity(Gravity.CENTER_VERTICAL);
            String raw = (m.text == null) ? "||" : m.text;
            // Limit 3 keeps everything after the second bar in the URL field.
            String[] parts = raw.split("\\|", 3);
            String fname  = parts.length>0 ? parts[0] : "document";
            String fsize  = parts.length>1 ? parts[1] : "0";
            String furl   = parts.length>2 ? parts[2] : "";
            TextView icon = new TextView(this);
            icon.setText("");
            icon.setTextSize(32);
            ll.addView(icon);
            LinearLayout info = new LinearLayout(this);
            info.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            infoLp.setMargins(Ui.dp(this,8), 0, Ui.dp(this,8), 0);
            info.setLayoutParams(infoLp);
            TextView nameTv = new TextView(this);
            nameTv.setText(fname);
            nameTv.setTextColor(Ui.TEXT_PRIMARY);
            nameTv.setTextSize(15);
            nameTv.setTypeface(nameTv.getTypeface(), Typeface.BOLD);
            info.addView(nameTv);
            TextView sizeTv = new TextView(this);
            // The uploading suffix shows only while the third part is 'uploading'.
            sizeTv.setText(fmtFileSize(fsize) + ("uploading".equals(furl)?" · uploading…":""));
            sizeTv.setTextColor(Ui.TEXT_SECONDARY);
            sizeTv.setTextSize(12);
            info.addView(sizeTv);
            ll.addView(info);
            ll.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                try {
                    // Only an http URL opens; 'uploading' and 'local' show the unavailable toast.
                    if (furl != null && furl.startsWith("http")) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(furl));
                        startActivity(i);
                    } else Toast.makeText(ChatActivity.this, "Document not available yet", Toast.LENGTH_SHORT).show();
                } catch(Exception e) { Toast.makeText(ChatActivity.this, "Can't open document", Toast.LENGTH_SHORT).show(); }
            }});
        } catch(Exception ignored) {}
        return ll;
    }

    private String fmtFileSize(String bytes) {
        try {
            // Non-numeric input ends in the catch.
            long b = Long.parseLong(bytes.trim());
            // Thresholds are 1,024 and 1,048,576 bytes: 20,480 bytes takes the middle branch, with
            // 20.0 passed to the formatter.
            if (b < 1024) return b + "";
            if (b < 1024*1024) return String.format("", b/1024.0);
            return String.format("", b/(1024.0*1024.0));
        } catch(Exception e) { return ""; }
    }

    // ---------- Polls ----------
    private void showPollCreator() {
        try {
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(Ui.dp(this,8), Ui.dp(this,8), Ui.dp(this,8), Ui.dp(this,8));
            final EditText question = Ui.input(this, "Poll question");
            final EditText opt1 = Ui.input(this, "Option 1");
            final EditText opt2 = Ui.input(this, "Option 2");
            final EditText opt3 = Ui.input(this, "Option 3 (optional)");
            final EditText opt4 = Ui.input(this, "Option 4 (optional)");
            layout.addView(question); layout.addView(opt1); layout.addView(opt2);
            layout.addView(opt3); layout.addView(opt4);
            // The dialog holds one question and four option fields; options 3 and 4 are optional.
            new android.app.AlertDialog.Builder(this)
                .setTitle("📊 Create poll")
                .setView(layout)
                .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        try {
                            String q = question.getText().toString().trim();
                            List<String> opts = new ArrayList<String>();
                            EditText[] fields = {opt1,opt2,opt3,opt4};
                            // Blank options are skipped, so any two filled fields make a valid
                            // poll.
                            for (EditText f : fields) { String v = f.getText().toString().trim(); if(!v.isEmpty()) opts.add(v); }
                            // A question and at least two options are required; otherwise nothing
                            // is sent.
                            if (q.isEmpty() || opts.size() < 2) { Toast.makeText(ChatActivity.this, "Need a question + 2 options", Toast.LENGTH_SHORT).show(); return; }
                            // Poll is stored as JSON: question, "opts" and zeroed "votes"
                            JSONObject pollJson = new JSONObject();
                            pollJson.put("", q);
                            JSONArray optsArr = new JSONArray();
                            JSONArray votesArr = new JSONArray();
                            // votes runs parallel to opts with one zero per option, so votes[i]
                            // counts opts[i].
                            for (String o : opts) { optsArr.put(o); votesArr.put(0); }
                            pollJson.put("opts", optsArr);
                            pollJson.put("votes", votesArr);
                            String senderName = db.getPref("profile_name", "");
                            // The whole poll JSON is the message text, both locally and on the
                            // server.
                            long pid = db.addMessage(chatId, senderName, pollJson.toString(), true, "poll", "");
                            db.updateMessageStatus(pid, 1);
                            refreshMessages(); scrollToBottom();
                            pushMessageToFirebase(pid, pollJson.toString(), "poll");
                            checkDeliveryNow();
                        } catch(Exception ignored) {}
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
        } catch(Exception ignored) {}
    }

    private View pollContentView(final Models.Message m) {
        LinearLayout ll = new LinearLayout(this);
        try {
            ll.setOrientation(LinearLayout.VERTICAL);
            // A null text parses as an empty object, so the question falls back to 'Poll' and no
            // options are drawn.
            JSONObject pj = new JSONObject(m.text == null ? "{}" : m.text);
            String question = pj.optString("", "Poll");
            JSONArray opts = pj.optJSONArray("opts");
            JSONArray votes = pj.optJSONArray("votes");
            TextView qtv = new TextView(this);
            qtv.setText("" + question);
            qtv.setTextColor(Ui.TEXT_PRIMARY);
            qtv.setTextSize(16);
            qtv.setTypeface(qtv.getTypeface(), Typeface.BOLD);
            ll.addView(qtv);
            if (opts != null) {
                int total = 0;
                // The total is the sum of all counts; a missing votes array gives 0.
                if (votes != null) for (int i=0;i<votes.length();i++) total += votes.optInt(i,0);
                for (int i=0; i<opts.length(); i++) {
                    String optName = opts.optString(i, "");
                    int voteCount = (votes != null) ? votes.optInt(i,0) : 0;
                    final int idx = i;
                    Button optBtn = Ui.button(this, optName + "" + voteCount + " vote" + (voteCount==1?"":""), Ui.BG_INPUT);
                    // Each button votes for its own index, captured in idx.
                    optBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                        try { voteOnPoll(m, idx); } catch(Exception ignored) {}
                    }});
                    ll.addView(optBtn);
                }
                TextView totalTv = new TextView(this);
                totalTv.setText(total + " votes · tap an option to vote");
                totalTv.setTextColor(Ui.TEXT_SECONDARY);
                totalTv.setTextSize(12);
                ll.addView(totalTv);
            }
        } catch(Exception e) { TextView err = new TextView(this); err.setText(""); ll.addView(err); }
        return ll;
    }

    private void voteOnPoll(Models.Message m, int optIdx) {
        try {
            JSONObject pj = new JSONObject(m.text == null ? "{}" : m.text);
            JSONArray votes = pj.optJSONArray("votes");
            // A poll without a votes array can't be counted and is left unchanged.
            if (votes == null) return;
            // Undo my previous vote on this poll, if any
            String votedKey = "pollvoted_" + m.id;
            // My choice per poll is kept in pollvoted_{id}; -1 means no vote yet.
            int prevVote = -1;
            try { prevVote = Integer.parseInt(db.getPref(votedKey, "-1")); } catch(Exception ignored) {}
            // Changing a vote removes one from the old option, floored at 0, then adds one to the
            // new. Votes [2,1] with old 0 and new 1 become [1,2]; voting for the same option again
            // leaves [2,1].
            if (prevVote >= 0 && prevVote < votes.length()) {
                votes.put(prevVote, Math.max(0, votes.optInt(prevVote,1)-1));
            }
            votes.put(optIdx, votes.optInt(optIdx,0)+1);
            pj.put("votes", votes);
            String newText = pj.toString();
            // Update in local DB
            db.updateMessageMedia(m.id, newText, m.mediaPath == null ? "" : m.mediaPath);
            // The updated JSON has replaced the row's text just above, and only then is the new
            // choice recorded.
            db.setPref(votedKey, String.valueOf(optIdx));
            refreshMessages();
            Toast.makeText(this, "Voted ✅", Toast.LENGTH_SHORT).show();
            // Replace the Firebase copy: delete the old message and post the updated poll
            if (m.firebaseKey != null && !m.firebaseKey.isEmpty() && fbChatKey != null) {
                // The server copy is replaced: the old entry is deleted on a worker thread and a
                // new one posted, whose key pushMessageToFirebase stores on the row. Without a
                // server key, only the local row changes.
                final String fbKey = m.firebaseKey;
                new Thread(new Runnable() { public void run() {
                    try { FirebaseRest.delete("chats/"+fbChatKey+"/messages/"+fbKey); } catch(Exception ignored) {}
                }}).start();
                pushMessageToFirebase(m.id, newText, "poll");
            }
        } catch(Exception ignored) {}
    }

    // ---------- View-once photos ----------
    // The photo URL is the message text. The receiver can open it once; it's then marked in pref
    // "viewed_{msgId}" and can't be opened again.

    private View viewOnceContentView(final Models.Message m) {
        LinearLayout ll = new LinearLayout(this);
        try {
            ll.setOrientation(LinearLayout.HORIZONTAL);
            ll.setGravity(Gravity.CENTER_VERTICAL);
            // Viewed state is kept per message id in viewed_{id}, on this phone only.
            boolean viewed = "1".equals(db.getPref("viewed_" + m.id, "0"));
            boolean isMine = m.isMine;
            TextView tv = new TextView(this);
            // My own view-once photo is only a label; it can't be opened here.
            if (isMine) {
                tv.setText("📷 View-once photo — sent");
                tv.setTextColor(Ui.TEXT_SECONDARY); tv.setTextSize(14);
            } else if (viewed) {
                tv.setText("📷 Photo (viewed)");
                tv.setTextColor(Ui.TEXT_SECONDARY); tv.setTextSize(14);
            } else {
                tv.setText("📷 View-once photo — tap to view");
                tv.setTextColor(Ui.TICK_BLUE); tv.setTextSize(15);
                tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
            }
            ll.addView(tv);
            // Only unviewed received photos get a tap handler.
            if (!viewed && !isMine) {
                final String url = (m.text == null) ? "" : m.text;
                ll.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    try {
                        db.setPref("viewed_" + m.id, "1");   // mark viewed before showing
                        // Because the flag is set first, a failed or non-http load still uses up
                        // the single view.
                        if (url.startsWith("http")) {
                            showFullImage(url);
                        } else {
                            Toast.makeText(ChatActivity.this, "Photo unavailable", Toast.LENGTH_SHORT).show();
                        }
                        refreshMessages();   // re-render as "viewed"
                    } catch(Exception ignored) {}
                }});
            }
        } catch(Exception ignored) {}
        return ll;
    }

    // ---------- Themes per chat ----------
    // pref "theme_{chatId}" = index|outColor|inColor

    private void showThemePicker() {
        try {
            String[] names = new String[]{"Default green", "Ocean blue", "Royal purple", "Midnight dark", "Clean light"};
            final int[] outs = {};
            final int[] ins  = {};
            new android.app.AlertDialog.Builder(this)
                .setTitle("🎨 Chat theme")
                .setItems(names, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int which) {
                    try {
                        // Stored as index|outColor|inColor, the form getThemedBubbleColor parses.
                        db.setPref("theme_" + chatId, which + "|" + Ui.BUBBLE_OUT + "|" + Ui.BUBBLE_IN);
                        refreshMessages();
                        Toast.makeText(ChatActivity.this, "Theme applied 🎨", Toast.LENGTH_SHORT).show();
                    } catch(Exception ignored) {}
                }}).show();
        } catch(Exception ignored) {}
    }

    private int getThemedBubbleColor(boolean mine) {
        try {
            // An empty pref means no theme, and the defaults are returned.
            String t = db.getPref("theme_" + chatId, "");
            if (!t.isEmpty()) {
                String[] parts = t.split("\\|");
                // Exactly three parts are required; part 1 is mine and part 2 theirs. Parsing as
                // long and casting accepts a signed ARGB int or its unsigned form: 4278228616 and
                // -16738680 give the same colour.
                if (parts.length == 3) return (int) Long.parseLong(parts[mine?1:2]);
            }
        } catch(Exception ignored) {}
        return mine ? Ui.BUBBLE_OUT : Ui.BUBBLE_IN;
    }

    // ---------- Font size ----------
    private float getFontSizeSp() {
        try {
            // A global setting, not per chat: 0 gives 13 sp, 2 gives 18 sp, and anything else 15
            // sp.
            String f = db.getPref("fontsize", "1");
            if ("0".equals(f)) return 13f;
            if ("2".equals(f)) return 18f;
        } catch(Exception ignored) {}
        return 15f;
    }

    // ---------- Chat mute (per-chat) ----------
    // Per-chat: "mute_{chatId}" = epochMillis until (0 = not muted).

    private boolean isChatMuted() {
        try {
            long until = 0;
            // The pref holds the time in ms until which the chat is muted; 0 or an unparsable
            // value means not muted.
            try { until = Long.parseLong(db.getPref("mute_" + chatId, "0")); } catch(Exception ignored) {}
            // A past deadline counts as unmuted, so a timed mute lapses by itself.
            return until > System.currentTimeMillis();
        } catch(Exception e) { return false; }
    }

    private void toggleMuteChat() {
        try {
            // Unmuting is immediate; muting asks for a duration first.
            if (isChatMuted()) {
                db.setPref("mute_" + chatId, "0");
                Toast.makeText(this, "Unmuted 🔊", Toast.LENGTH_SHORT).show();
                return;
            }
            String[] durs = new String[]{"8 hours", "", "Always"};
            new android.app.AlertDialog.Builder(this)
                .setTitle("🔇 Mute chat for…")
                .setItems(durs, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int which) {
                    try {
                        // 8 h is 28,800,000 ms and 7 days 604,800,000 ms from now. The third
                        // choice stores Long.MAX_VALUE / 2, which stays ahead of any current time.
                        long until = (which==0) ? System.currentTimeMillis()+8*3600000L :
                                     (which==1) ? System.currentTimeMillis()+7*86400000L : Long.MAX_VALUE/2;
                        db.setPref("mute_" + chatId, String.valueOf(until));
                        Toast.makeText(ChatActivity.this, "", Toast.LENGTH_SHORT).show();
                    } catch(Exception ignored) {}
                }}).show();
        } catch(Exception ignored) {}
    }

    // ---------- Custom notification tone per chat ----------

    private static final int REQ_RINGTONE = 2005;

    private void pickCustomTone() {
        try {
            Intent i = new Intent(android.media.RingtoneManager.ACTION_RINGTONE_PICKER);
            i.putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_TYPE, android.media.RingtoneManager.TYPE_NOTIFICATION);
            i.putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_TITLE, "Chat notification tone");
            // The pick returns through onActivityResult as REQ_RINGTONE and is saved under
            // tone_{chatId}.
            startActivityForResult(i, REQ_RINGTONE);
        } catch(Exception e) { Toast.makeText(this, "Ringtone picker unavailable", Toast.LENGTH_SHORT).show(); }
    }

    // ---------- Jump to date ----------
    // DatePicker -> scroll loaded messages to first msg on/after the chosen date.

    private void jumpToDate() {
        try {
            final Calendar cal = Calendar.getInstance();
            DatePickerDialog dp = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int y, int m, int day) {
                        try {
                            Calendar c = Calendar.getInstance();
                            // Midnight of the chosen day in local time; DatePicker's month is
                            // zero-based, as Calendar.set expects.
                            c.set(y, m, day, 0, 0, 0);
                            long target = c.getTimeInMillis();
                            List<Models.Message> msgs = db.getMessages(chatId);
                            int idx = -1;
                            // Finds the first stored message at or after that midnight; if there
                            // is none, only a toast is shown.
                            for (int i=0;i<msgs.size();i++) { if (msgs.get(i).time >= target) { idx = i; break; } }
                            if (idx < 0) { Toast.makeText(ChatActivity.this, "No messages on that date", Toast.LENGTH_SHORT).show(); return; }
                            final int fidx = idx;
                            // Scroll so that idx message (by approx position) comes into view.
                            scroll.post(new Runnable() { public void run() {
                                try {
                                    int total = msgList.getChildCount();
                                    if (total > 0) {
                                        // The scroll offset is estimated by proportion: index 30
                                        // among 100 children in a 10,000 px list gives y 3,000,
                                        // scrolled to 2,800 so the target sits a little below the
                                        // top.
                                        int y = (int)((float)fidx / Math.max(1,total) * msgList.getHeight());
                                        scroll.scrollTo(0, Math.max(0, y-200));
                                    }
                                } catch(Exception ignored) {}
                            }});
                            Toast.makeText(ChatActivity.this, "📅 Jumped to date", Toast.LENGTH_SHORT).show();
                        } catch(Exception ignored) {}
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            dp.show();
        } catch(Exception ignored) {}
    }

    // ---------- Media gallery ----------

    private void openMediaGallery() {
        try {
            Intent i = new Intent(this, MediaGalleryActivity.class);
            // Passes the local chat id and name under the same extra keys that onCreate reads.
            i.putExtra("chat_id", chatId);
            i.putExtra("chat_name", chatName);
            startActivity(i);
        } catch(Exception e) { Toast.makeText(this, "Gallery unavailable", Toast.LENGTH_SHORT).show(); }
    }

    // ---------- Invite link (group) ----------
    // Shares a chatbox://join?group=<chatId> link as plain text.

    private void showInviteLink() {
        try {
            // The link carries the local chat id.
            String link = "chatbox://join?group=" + chatId;
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, "Join my ChatBox group \"" + chatName + "\": " + link);
            startActivity(Intent.createChooser(share, "Share invite link"));
        } catch(Exception e) { Toast.makeText(this, "Couldn't share link", Toast.LENGTH_SHORT).show(); }
    }

    private void showGroupInfoMenu() {
        try {
            String[] opts = new String[]{
                "👥 Group members",
                "🔗 Invite link",
                "🎨 Chat theme",
                "" + (isChatMuted()?"Unmute":"Mute")+" group",
                "",
                "❌ Cancel"
            };
            new android.app.AlertDialog.Builder(this)
                .setTitle("" + chatName)
                .setItems(opts, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int which) {
                    // Positions map to the options above: members, invite, theme, mute, clear;
                    // Cancel does nothing.
                    if (which == 0) showGroupMembers();
                    else if (which==1) showInviteLink();
                    else if (which==2) showThemePicker();
                    else if (which==3) toggleMuteChat();
                    else if (which==4) confirmClearChat();
                }}).show();
        } catch(Exception ignored) {}
    }

    private void showGroupMembers() {
        try {
            // A locally edited member list wins; the list taken from ChatStore at open is only the
            // default.
            String csv = db.getPref("groupmembers_" + chatId, groupMembers);
            List<String> members = new ArrayList<String>();
            // Blank and whitespace-only entries are dropped.
            if (!csv.isEmpty()) for (String u : csv.split(",")) { String t=u.trim(); if(!t.isEmpty()) members.add(t); }
            if (members.isEmpty()) {
                Toast.makeText(this, "No member list yet — members join via invite link", Toast.LENGTH_LONG).show();
                return;
            }
            final String[] items = members.toArray(new String[0]);
            new android.app.AlertDialog.Builder(this)
                .setTitle("👥 Members")
                .setItems(items, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int which) {
                    showMemberOptions(members.get(which));
                }}).show();
        } catch(Exception ignored) {}
    }

    private void showMemberOptions(final String member) {
        try {
            String adminsCsv = db.getPref("groupadmins_" + chatId, "");
            // Admins are kept as a bar-joined list. Wrapping both sides in bars matches whole
            // names only, so 'ab' doesn't match inside 'abc'.
            boolean isAdmin = ("|" + adminsCsv + "|").contains("|" + member + "|");
            String[] opts = new String[]{
                isAdmin ? "⬇️ Remove admin" : "⬆️ Make admin",
                "❌ Remove from group",
                "❌ Cancel"
            };
            new android.app.AlertDialog.Builder(this)
                .setTitle(member)
                .setItems(opts, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int which) {
                    try {
                        if (which == 0) {
                            // Toggle admin
                            String a = db.getPref("groupadmins_" + chatId, "");
                            String na;
                            if (isAdmin) {
                                // Removal: 'a|b|c' without b becomes '|a|b|c|', then '|a|c|', then
                                // 'a|c' once the outer bars are trimmed.
                                na = ("|"+a+"|").replace("|"+member+"|","|").replace("||","|");
                                if (na.startsWith("|")) na = na.substring(1);
                                if (na.endsWith("|")) na = na.substring(0, na.length()-1);
                            } else {
                                // Adding appends with a bar, or starts the list when it is empty.
                                na = a.isEmpty()?member:a+"|"+member;
                            }
                            db.setPref("groupadmins_" + chatId, na);
                            Toast.makeText(ChatActivity.this, isAdmin?"Admin removed":""+member+" is now admin", Toast.LENGTH_SHORT).show();
                        } else if (which == 1) {
                            // Remove from group CSV locally
                            String g = db.getPref("groupmembers_" + chatId, groupMembers);
                            List<String> rem = new ArrayList<String>();
                            // Removal rewrites the local member CSV only; nothing is sent to the
                            // server or to the other members.
                            for (String u : g.split(",")) { String t=u.trim(); if(!t.isEmpty() && !t.equals(member)) rem.add(t); }
                            StringBuilder sb = new StringBuilder();
                            for (int i=0;i<rem.size();i++){ if(i>0) sb.append(","); sb.append(rem.get(i)); }
                            db.setPref("groupmembers_" + chatId, sb.toString());
                            Toast.makeText(ChatActivity.this, member+" removed", Toast.LENGTH_SHORT).show();
                        }
                    } catch(Exception ignored) {}
                }}).show();
        } catch(Exception ignored) {}
    }

    // ---- Pending runtime-permission retry state ----
    private boolean pendingVoiceRecord = false;
    private int pendingMediaKind = 0; // 1=image 2=video
    /**
     * One shared player for all voice bubbles, so at most one clip plays.
     */
    private MediaPlayer player;
    /**
     * Id of the message that owns the player; -1 when none does.
     */
    private long playingMsgId = -1;
    private Button playingBtn = null;
    private SeekBar playingSeek = null;
    private TextView playingDurTv = null;
    private Handler playHandler = new Handler();
    /**
     * Progress ticker that startPlayTick posts on playHandler every 250 ms.
     */
    private Runnable playTick = null;

    // ---- Image cache (URL -> Bitmap) so chat lists/images don't re-download ----
    private static final HashMap<String, Bitmap> imgCache = new HashMap<String, Bitmap>();

    /** A message read from Firebase during a poll. */
    private static class RemoteMsg {
        /**
         * The fields mirror the JSON keys pushMessageToFirebase writes, plus the server key the
         * entry was found under.
         */
        String key;
        String sender;
        String text;
        long ts;
        String type;
        String uid;
    }

}
