/*
 * Tests the background message notifier, the pushes sent through the worker, push-registration
 * diagnostics, and the ChatManager, VoiceRecorder, VoiceCache and VoicePlayer helpers. Pushes are
 * checked by reading the request log at /_stub/log, and notifications through the shadowed
 * NotificationManager, where each chat's notification id is its key's hashCode. Statics of
 * OneSignalHelper and ChatNotifyService are reset before each test, and screens registered in open
 * are destroyed after it, since one process runs every test. pollOnce calls the service's private
 * poll directly, so a test can step it without a running loop and assert right after each pass.
 */
package com.solnotro.chatbox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.StubRedirect;

/** Background notifications, pushes and push registration (job 13); the helpers nothing calls (job 14). */
public class NotifyTest extends AppTest {
    /**
     * Controllers for screens opened by a test, torn down in lifecycle order after it.
     */
    private final List<ActivityController<?>> open = new ArrayList<>();

    /** One process holds one application; Robolectric keeps these statics from earlier tests. */
    @Before public void freshStatics() throws Exception {
        // Puts these statics back to their initial values so state left by earlier tests doesn't
        // carry into this one.
        setStatic(OneSignalHelper.class, "inited", false);
        setStatic(OneSignalHelper.class, "appCtx", null);
        setStatic(ChatNotifyService.class, "running", false);
    }

    @After public void closeScreens() { for (ActivityController<?> c : open) c.pause().stop().destroy(); }

    /**
     * Writes a private static by reflection; the null receiver is what targets the static rather
     * than an instance.
     */
    private static void setStatic(Class<?> c, String name, Object v) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, v);
    }

    private ChatActivity openChat(Intent i) {
        ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class, i).setup();
        // Registered so closeScreens destroys it even when the test fails partway.
        open.add(c);
        return c.get();
    }

    private static JSONObject db(String path) {
        // Gives null both for a missing node and on error, so wait lambdas can poll safely.
        try { return FirebaseRest.get(path); } catch (Exception e) { return null; }
    }

    private static JSONObject msg(String sender, String uid, String text) throws Exception {
        // The newer message format with sender, uid and timestamp; ChatManager writes a fromKey
        // instead, and the tests feed both formats to the notifier.
        return new JSONObject().put("sender", sender).put("uid", uid).put("text", text).put("type", "text").put("timestamp", System.currentTimeMillis());
    }

    /** The body of the worker's push to toUid with this message, or null. */
    private static JSONObject push(String toUid, String message) {
        try {
            // Rereads the whole log on every call, so a push logged at any time before this call
            // is found.
            JSONArray a = new JSONArray(StubRedirect.get("/_stub/log"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject b = a.getJSONObject(i).optJSONObject("body");
                // An entry must be of kind "push" and match both to_uid and message; the first
                // such body is returned.
                if ("push".equals(a.getJSONObject(i).optString("kind")) && toUid.equals(b.optString("to_uid")) && message.equals(b.optString("message"))) return b;
            }
            return null;
        } catch (Exception e) { throw new AssertionError(e); }
    }

    private NotificationManager nm() { return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE); }

    private static void pollOnce(ChatNotifyService s) throws Exception {
        // Invokes the private method on the calling thread, so one full poll is done when invoke
        // returns. Errors arrive wrapped in InvocationTargetException.
        Method m = ChatNotifyService.class.getDeclaredMethod("pollOnce");
        m.setAccessible(true);
        m.invoke(s);
    }

    /** Waits like waitUntil, for work that retries with pauses longer than its limit. */
    private static void waitLong(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            // Idles the main looper on each pass so callbacks posted there keep running while the
            // test waits.
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        // Rechecks the condition, so one that becomes true exactly at the deadline still passes.
        assertTrue("timed out waiting", cond.getAsBoolean());
    }

    /** The started service polls my inbox and notifies the peer's new message; the notification opens that chat. */
    @Test public void peerMessageBecomesANotificationThatOpensItsChat() throws Exception {
        String bob = unique("bob"), al = unique("al");
        String bobUid = signUp(bob, "Bob");
        String alUid = signUp(al, "Al");
        String key = MainActivity.chatId(al, bob);
        // The notifier only looks at chats listed in my inbox, so the entry must exist before the
        // service starts.
        FirebaseRest.put("user_chats/" + alUid + "/" + key, new JSONObject().put("peer", bob));
        FirebaseRest.post("chats/" + key + "/messages", msg(bob, bobUid, "are you there?"));

        ServiceController<ChatNotifyService> s = Robolectric.buildService(ChatNotifyService.class).create().startCommand(0, 1);
        try {
            // The notification id is key.hashCode(), so a later message in the same chat reuses
            // one notification.
            waitUntil(() -> shadowOf(nm()).getNotification(key.hashCode()) != null);
        } finally { s.destroy(); }
        Notification n = shadowOf(nm()).getNotification(key.hashCode());
        assertEquals(ChatNotifyService.CHANNEL_MSGS, n.getChannelId());
        // A direct chat's title is the peer's username, not a display name.
        assertEquals(bob, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("are you there?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent i = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), i.getComponent().getClassName());
        ChatActivity c = openChat(i);
        assertFalse(c.isFinishing());
        // The content intent carries what ChatActivity needs to resolve the same key.
        assertEquals(key, field(c, "fbChatKey"));
    }

    /** No notification for my own messages (either generation's format), for the chat open on screen or for a muted chat. */
    @Test public void noNotificationForMyOwnMessagesTheOpenChatOrAMutedChat() throws Exception {
        String bob = unique("bob"), al = unique("al");
        String bobUid = signUp(bob, "Bob");
        String alUid = signUp(al, "Al");
        String key = MainActivity.chatId(al, bob);
        FirebaseRest.put("user_chats/" + alUid + "/" + key, new JSONObject().put("peer", bob));
        // Created but never started, so polling happens only through pollOnce and each step is
        // deterministic.
        ChatNotifyService svc = Robolectric.buildService(ChatNotifyService.class).create().get();

        FirebaseRest.post("chats/" + key + "/messages", msg(al, alUid, "mine"));
        // The second own message goes through ChatManager's format; neither format may notify me.
        assertTrue(ChatManager.sendMessage(al, bob, "mine too", "text", null, ctx));
        pollOnce(svc);
        assertNull(shadowOf(nm()).getNotification(key.hashCode()));

        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, new Intent(ctx, ChatActivity.class).putExtra("peer", bob)).setup();
        // While the chat is on screen its key sits in ChatActivity.openChatKey, which the notifier
        // skips.
        assertEquals(key, ChatActivity.openChatKey);
        FirebaseRest.post("chats/" + key + "/messages", msg(bob, bobUid, "seen on screen"));
        pollOnce(svc);
        assertNull(shadowOf(nm()).getNotification(key.hashCode()));

        // Destroying the screen clears the open chat, so the next message notifies.
        chat.pause().stop().destroy();
        FirebaseRest.post("chats/" + key + "/messages", msg(bob, bobUid, "after closing"));
        pollOnce(svc);
        assertEquals("after closing", shadowOf(nm()).getNotification(key.hashCode()).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        chat = Robolectric.buildActivity(ChatActivity.class, new Intent(ctx, ChatActivity.class).putExtra("peer", bob)).setup();
        java.lang.reflect.Method mute = ChatActivity.class.getDeclaredMethod("toggleMuteChat");
        mute.setAccessible(true);
        mute.invoke(chat.get());
        // Clicks the first item of the mute dialog.
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        chat.pause().stop().destroy();
        FirebaseRest.post("chats/" + key + "/messages", msg(bob, bobUid, "while muted"));
        pollOnce(svc);
        // The notification still shows "after closing", yet the local last message is "while
        // muted", so the poll read the message and stored it without notifying.
        assertEquals("after closing", shadowOf(nm()).getNotification(key.hashCode()).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("while muted", ChatStore.getLastMessage(ctx, key).text);
    }

    /** Sending in the chat pushes to the peer's uid through the worker and writes both inbox entries; an unknown name falls back to the chat's presence. */
    @Test public void sendingPushesToThePeerAndIndexesBothInboxes() throws Exception {
        String bob = unique("bob"), al = unique("al");
        String bobUid = signUp(bob, "Bob");
        String alUid = signUp(al, "Al");
        String key = MainActivity.chatId(al, bob);
        EditText in = field(openChat(new Intent(ctx, ChatActivity.class).putExtra("peer", bob)), "input");
        in.setText("ping bob");
        ViewGroup bar = (ViewGroup) in.getParent();
        // The send button is the last child of the input's bar.
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        waitUntil(() -> push(bobUid, "ping bob") != null);
        // sender_name is my username.
        assertEquals(al, push(bobUid, "ping bob").getString("sender_name"));
        waitUntil(() -> db("user_chats/" + alUid + "/" + key) != null && db("user_chats/" + bobUid + "/" + key) != null);
        assertEquals(al, db("user_chats/" + bobUid + "/" + key).getString("peer"));
        assertEquals(bob, db("user_chats/" + alUid + "/" + key).getString("peer"));

        // gone never signed up, so no uid can be found for that name and the peer's uid has to
        // come from the room's presence.
        String gone = unique("gone"), room = MainActivity.chatId(al, gone);
        FirebaseRest.put("chats/" + room + "/presence/" + alUid, new JSONObject().put("online", true));
        FirebaseRest.put("chats/" + room + "/presence/" + bobUid, new JSONObject().put("online", false));
        // In presence, bobUid is the only uid besides the sender's, so the push goes to bobUid. A
        // "viewonce" message is sent as "📷 Photo", not as its URL.
        OneSignalHelper.notifyPeer(ctx, room, alUid, al, "https://res.cloudinary.com/demo/once.jpg", "viewonce", gone);
        waitUntil(() -> push(bobUid, "📷 Photo") != null);
    }

    /** A group message pushes to each other member by uid, not to a user named like the group; no inbox lists the group as a chat. */
    @Test public void groupMessagePushesToEachOtherMemberOnly() throws Exception {
        // team is both a user and the group's name, to show that pushes go to member uids and not
        // to a user named like the group.
        String bob = unique("bob"), cy = unique("cy"), team = unique("team"), al = unique("al"), gid = unique("grp_");
        String bobUid = signUp(bob, "Bob");
        String cyUid = signUp(cy, "Cy");
        String teamUid = signUp(team, "Team");
        String alUid = signUp(al, "Al");
        ChatStore.addGroup(ctx, gid, team, al + "," + bob + "," + cy, "");
        EditText in = field(openChat(new Intent(ctx, ChatActivity.class).putExtra("groupId", gid)), "input");
        in.setText("hello team");
        ViewGroup bar = (ViewGroup) in.getParent();
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        // Each other member gets its own push by uid.
        waitUntil(() -> push(bobUid, "hello team") != null && push(cyUid, "hello team") != null);
        assertNull(push(teamUid, "hello team"));
        // The sender gets no push of their own message.
        assertNull(push(alUid, "hello team"));
        for (String uid : new String[] { alUid, bobUid, cyUid, teamUid }) assertNull(db("user_chats/" + uid + "/g_" + gid));
    }

    /** A blocked peer's message isn't notified; a chat's notification plays the tone picked for it, or nothing when its sound is "silent". */
    @Test public void notificationsFollowTheChatsBlockToneAndSound() throws Exception {
        String bob = unique("bob"), cy = unique("cy"), dee = unique("dee"), al = unique("al");
        String[] uids = { signUp(bob, "Bob"), signUp(cy, "Cy"), signUp(dee, "Dee") };
        String alUid = signUp(al, "Al");
        DBHelper local = new DBHelper(ctx);
        android.net.Uri tone = android.net.Uri.parse("content://media/internal/audio/media/7");
        // addChat returns the local chat id that the tone and sound prefs are keyed by; the
        // blocked pref is keyed by username instead.
        local.setPref("tone_" + local.addChat(bob, false), tone.toString());
        local.setPref("notif_sound_" + local.addChat(cy, false), "silent");
        local.setPref("blocked_" + dee, "1");
        String[] peers = { bob, cy, dee };
        for (int i = 0; i < 3; i++) {
            String key = MainActivity.chatId(al, peers[i]);
            FirebaseRest.put("user_chats/" + alUid + "/" + key, new JSONObject().put("peer", peers[i]));
            FirebaseRest.post("chats/" + key + "/messages", msg(peers[i], uids[i], "hi al"));
        }
        // One pass over three chats, each with one message from its peer.
        pollOnce(Robolectric.buildService(ChatNotifyService.class).create().get());
        // The picked tone is the sound of the channel that bob's notification uses.
        assertEquals(tone, sound(MainActivity.chatId(al, bob)));
        // "silent" leaves cy's notification on a channel with no sound.
        assertNull(sound(MainActivity.chatId(al, cy)));
        // Dee is blocked, so no notification.
        assertNull(shadowOf(nm()).getNotification(MainActivity.chatId(al, dee).hashCode()));
    }

    private android.net.Uri sound(String key) {
        // Reads the sound from the channel of the chat's notification, not from the notification
        // itself.
        return nm().getNotificationChannel(shadowOf(nm()).getNotification(key.hashCode()).getChannelId()).getSound();
    }

    /** Signed in, home starts the notify service and push registration; the FCM failure shows in the diagnostics. */
    @Test public void pushRegistrationRecordsItsOutcomeForTheDiagnostics() throws Exception {
        String uid = signUp(unique("al"), "Al");
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        open.add(home);
        // Home started the notify service as its next started service.
        Intent svc = shadowOf(home.get().getApplication()).getNextStartedService();
        assertEquals(ChatNotifyService.class.getName(), svc.getComponent().getClassName());
        // Registration retries three times without an FCM token, which can take longer than
        // waitUntil allows, so this waits up to 60 seconds.
        waitLong(() -> OneSignalHelper.getDiagnosticText(ctx).contains("Last Error: FCM token NULL after 3 attempts"), 60000);
        String d = OneSignalHelper.getDiagnosticText(ctx);
        assertTrue(d, d.contains("OneSignal Player: NOT REGISTERED"));
        assertTrue(d, d.contains("UID Tag: " + uid));
        // Any attempt time other than NEVER shows that an attempt was recorded.
        assertFalse(d, d.contains("Last Attempt: NEVER"));
    }

    /** ChatManager: the chat list with each chat's last message (sent or received), send with the inbox index, inbox sync into the local chats. */
    @Test public void chatManagerListsSendsAndSyncsTheInbox() throws Exception {
        String bob = unique("bob"), al = unique("al");
        String bobUid = signUp(bob, "Bob");
        String alUid = signUp(al, "Al");
        String cid = FirebaseRest.chatId(al, bob);
        // Added in capitals; the list below keeps that name as added.
        ChatManager.addChat(ctx, bob.toUpperCase());
        assertTrue(ChatManager.sendMessage(al, bob, "hello bob", "text", null, ctx));
        JSONObject sent = db("chats/" + cid + "/messages");
        // The only message in the chat, so the first key is it; ChatManager writes the sender as
        // fromKey.
        JSONObject m = sent.getJSONObject(sent.keys().next());
        assertEquals("hello bob", m.getString("text"));
        assertEquals(al, m.getString("fromKey"));
        // A send indexes the chat in both users' inboxes, each entry naming the other user.
        assertEquals(al, db("user_chats/" + bobUid + "/" + cid).getString("peer"));
        assertEquals(bob, db("user_chats/" + alUid + "/" + cid).getString("peer"));

        ChatManager.addChat(ctx, "Zed");
        List<Models.Chat> chats = ChatManager.getChats(ctx, al);
        assertEquals(2, chats.size());
        assertEquals(bob.toUpperCase(), chats.get(0).name);
        // Bob's chat is first with its last sent text; Zed has no messages and shows an empty
        // preview.
        assertEquals("hello bob", chats.get(0).lastMessage);
        assertEquals("", chats.get(1).lastMessage);
        Models.Message in = new Models.Message();
        // One second in the future, so this received message is newer than the sent one and
        // becomes the preview.
        in.sender = bob; in.text = "hi al"; in.type = "text"; in.time = System.currentTimeMillis() + 1000;
        ChatManager.noteReceived(ctx, cid, in);
        // A received message's preview is prefixed with its sender, as in "bob: hi al".
        assertEquals(bob + ": hi al", ChatManager.getChats(ctx, al).get(0).lastMessage);

        Boolean[] added = new Boolean[1];
        ChatManager.syncInboxResult(ctx, a -> added[0] = a);
        waitUntil(() -> added[0] != null);
        // The first sync reports true and leaves a local chat named exactly bob.
        assertTrue(added[0]);
        assertTrue(new DBHelper(ctx).getChats().stream().anyMatch(c -> bob.equals(c.name)));
        added[0] = null;
        ChatManager.syncInboxResult(ctx, a -> added[0] = a);
        waitUntil(() -> added[0] != null);
        // Nothing new remains, so the second sync reports false; the callback tells whether a sync
        // added anything.
        assertFalse(added[0]);
    }

    /** ChatManager fetches: new messages after a time and the last N, in time order, mine marked. */
    @Test public void chatManagerFetchesNewAndHistory() throws Exception {
        String bob = unique("bob"), al = unique("al");
        signUp(bob, "Bob");
        signUp(al, "Al");
        String cid = FirebaseRest.chatId(al, bob);
        ChatManager.sendMessage(al, bob, "one", "text", null, ctx);
        ChatManager.sendMessage(bob, al, "two", "text", null, ctx);
        ChatManager.sendMessage(al, bob, "three", "text", null, ctx);

        List<Models.Message> last2 = ChatManager.fetchHistory(al, cid, 2);
        assertEquals(2, last2.size());
        // The last two come oldest first, and isMine is judged against al.
        assertEquals("two", last2.get(0).text);
        assertFalse(last2.get(0).isMine);
        assertEquals("three", last2.get(1).text);
        assertTrue(last2.get(1).isMine);

        List<Models.Message> all = ChatManager.fetchHistory(al, cid, 10);
        // Uses the first message's time as the cutoff.
        List<Models.Message> newer = ChatManager.fetchNew(al, cid, all.get(0).time);
        // Two results, so the comparison is strictly later: the first message itself is excluded.
        assertEquals(2, newer.size());
        assertEquals("two", newer.get(0).text);
        assertEquals(bob, newer.get(0).sender);
        // Nothing follows the last message's time.
        assertTrue(ChatManager.fetchNew(al, cid, all.get(2).time).isEmpty());
    }

    /** VoiceRecorder records the microphone as AAC/MPEG-4 into the given file; cancel deletes it. */
    @Test public void voiceRecorderRecordsToTheFile() throws Exception {
        File f = new File(ctx.getCacheDir(), "note.m4a");
        // Constructed with null, which start and stop accept here.
        VoiceRecorder r = new VoiceRecorder(null);
        assertTrue(r.start(f));
        assertTrue(r.isRecording());
        MediaRecorder mr = field(r, "rec");
        assertEquals(f.getAbsolutePath(), shadowOf(mr).getOutputPath());
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(mr).getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, shadowOf(mr).getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AAC, shadowOf(mr).getAudioEncoder());
        // stop returns a non-negative value and ends recording; the file stays available.
        assertTrue(r.stop() >= 0);
        assertFalse(r.isRecording());
        assertEquals(f, r.getFile());

        assertTrue(r.start(f));
        // Bytes written to the file prove that cancel deletes it rather than leaving it empty.
        Files.write(f.toPath(), new byte[10]);
        r.cancel();
        assertFalse(f.exists());
        assertNull(r.getFile());
    }

    /** VoiceCache downloads a hosted voice note once; VoicePlayer plays the URL and the cached file with progress and done, and reports a bad source. */
    @Test public void voiceNoteIsCachedAndPlayed() throws Exception {
        byte[] audio = new byte[4096];
        // A position-based byte pattern, so truncated or reordered data fails the equality check.
        for (int i = 0; i < audio.length; i++) audio[i] = (byte) i;
        String[] url = new String[1];
        Cloudinary.upload(ctx, audio, "note.m4a", "voice", new Cloudinary.Cb() {
            public void ok(String u) { url[0] = u; } public void err(String e) { throw new AssertionError(e); } });
        waitUntil(() -> url[0] != null);
        // Nothing is cached before prefetch, which works asynchronously.
        assertNull(VoiceCache.getCached(ctx, url[0]));
        VoiceCache.prefetch(ctx, url[0]);
        waitUntil(() -> VoiceCache.getCached(ctx, url[0]) != null);
        File cached = VoiceCache.getCached(ctx, url[0]);
        assertArrayEquals(audio, Files.readAllBytes(cached.toPath()));

        for (String src : new String[] { url[0], cached.getAbsolutePath() }) {
            // Registers a 1000 ms clip with no preparation delay for this source, for both the URL
            // and the cached path.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(src), new ShadowMediaPlayer.MediaInfo(1000, 0));
            List<Integer> progress = new ArrayList<>();
            boolean[] done = new boolean[1];
            VoicePlayer p = new VoicePlayer(new VoicePlayer.Listener() {
                public void onProgress(int pos, int dur) { assertEquals(1000, dur); progress.add(pos); }
                public void onDone() { done[0] = true; }
                public void onError(String m) { throw new AssertionError(m); } });
            p.play(src);
            // 1500 ms of virtual time is longer than the clip, so completion and several progress
            // ticks must have run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            assertTrue(src, done[0]);
            // At least three ticks, with the last position past the first, show that progress
            // advances.
            assertTrue(progress.toString(), progress.size() >= 3 && progress.get(progress.size() - 1) > progress.get(0));
            p.stop();
        }

        String bad = url[0] + ".missing";
        // Registering an IOException for this source makes preparing it fail.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new java.io.IOException("404"));
        String[] err = new String[1];
        VoicePlayer p = new VoicePlayer(new VoicePlayer.Listener() {
            public void onProgress(int pos, int dur) {} public void onDone() {} public void onError(String m) { err[0] = m; } });
        p.play(bad);
        // The error arrives before play returns, with no looper idling, and leaves the player
        // stopped.
        assertEquals("Cannot play voice.", err[0]);
        assertFalse(p.isPlaying());
    }
}
