/*
 * Robolectric tests that drive ChatActivity against a real backend reached through FirebaseRest,
 * with a second signed-up user played by the test itself. The peer's side is simulated by writing
 * messages, presence, typing and seen marks straight under the chat's server path. The main looper
 * is then pumped with polls or rounds until the open screen reflects those writes. Views are found
 * by text or by position in the tree: the send button is the input bar's last child, and header
 * buttons are counted from the end. Dialogs are driven through the latest AlertDialog shadow. A
 * test must open() a chat before sending, and each open() destroys the previously shown screen
 * first.
 */
package com.solnotro.chatbox;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.StubRedirect;

/** The chat screen between two signed-in users: messaging (job 7) and the chat menu's settings (job 9). */
public class ChatTest extends AppTest {
    /**
     * Names come from unique() and uids from signUp() in each test's setup; msgs is the chat's
     * server root and ends in "/" so sub-paths like "messages" or "seen/uid" can be appended.
     */
    private String peer, me, peerUid, myUid, msgs;
    /**
     * Kept so the next open() can pause, stop and destroy the previous screen before building
     * another, leaving one chat screen live at a time.
     */
    private ActivityController<ChatActivity> shown;

    @Before public void twoUsers() throws Exception {
        peer = unique("pe");
        me = unique("me");
        peerUid = signUp(peer, "Pe");
        myUid = signUp(me, "Me");
        // The chat id is built from the pair in the order (me, peer); the inbox paths in the tests
        // use the same order.
        msgs = "chats/" + MainActivity.chatId(me, peer) + "/";
    }

    /** Leaves the chat on screen, if any, and opens the chat with name as the home list does. */
    private ChatActivity open(String name) {
        if (shown != null) shown.pause().stop().destroy();
        // The "peer" extra carries the other user's name; setup() takes the activity through
        // create, start and resume, so its polling is already scheduled on return.
        shown = Robolectric.buildActivity(ChatActivity.class, new Intent(ctx, ChatActivity.class).putExtra("peer", name)).setup();
        return shown.get();
    }

    private ChatActivity open() { return open(peer); }

    /** Lets the screen's 2-second polling run until cond holds. */
    private static void polls(BooleanSupplier cond) {
        // A one-element array so the lambda can update it; starting at 0 makes the first check
        // advance the clock at once.
        long[] next = {0};
        waitUntil(() -> {
            // The looper clock jumps 2 seconds, firing one poll tick, at most every 200 ms of real
            // time, so replies from background requests can land between ticks; cond itself is
            // checked on every waitUntil pass.
            if (System.currentTimeMillis() >= next[0]) { ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); next[0] = System.currentTimeMillis() + 200; }
            return cond.getAsBoolean();
        });
    }

    /** At most n poll rounds for cond to hold. */
    private static void rounds(int n, BooleanSupplier cond) throws InterruptedException {
        // Each round advances 2 seconds, then idles the looper every 25 ms for up to 1 real second
        // to run callbacks posted by background work; with n = 3 that is at most three ticks and
        // about three seconds before the final assert fails.
        for (int i = 0; i < n && !cond.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end && !cond.getAsBoolean(); Thread.sleep(25))
                shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(cond.getAsBoolean());
    }

    /** Writes what the peer's chat screen writes for a message. */
    private void peerPosts(String type, String text, long ts) throws Exception {
        // The timestamp is the caller's, so tests can backdate a message (48 hours back, or a
        // minute behind) and see how the screen orders or prunes it.
        FirebaseRest.post(msgs + "messages", new JSONObject().put("sender", peer).put("text", text).put("type", type).put("timestamp", ts).put("uid", peerUid));
    }

    private void peerPresence(boolean online, long lastSeen) throws Exception {
        // The same object replaces the peer's entry under the chat's presence node and is merged
        // into their users record, where patch keeps the other profile fields.
        JSONObject o = new JSONObject().put("online", online).put("lastSeen", lastSeen).put("name", peer);
        FirebaseRest.put(msgs + "presence/" + peerUid, o);
        FirebaseRest.patch("users/" + peerUid, o);
    }

    private static long now() { return System.currentTimeMillis(); }

    /**
     * Checked exceptions become AssertionError so the call can sit inside waitUntil and stream
     * lambdas.
     */
    private static JSONObject get(String path) { try { return FirebaseRest.get(path); } catch (Exception e) { throw new AssertionError(e); } }

    private static List<JSONObject> children(String path) {
        JSONObject o = get(path);
        List<JSONObject> out = new ArrayList<>();
        // A missing node comes back null and yields an empty list; otherwise there is one entry
        // per child key.
        if (o != null) for (Iterator<String> it = o.keys(); it.hasNext(); ) out.add(o.optJSONObject(it.next()));
        return out;
    }

    private JSONObject onServer(String text) {
        // Null until a message with exactly this text exists on the server; the first match wins
        // when texts repeat.
        return children(msgs + "messages").stream().filter(m -> text.equals(m.optString("text"))).findFirst().orElse(null);
    }

    /** The server key of the message with this text. */
    private String keyOf(String text) {
        JSONObject o = get(msgs + "messages");
        // Expects the messages node to exist, so it is called only after the text has been seen on
        // the server; a missing text gives null.
        for (Iterator<String> it = o.keys(); it.hasNext(); ) { String k = it.next(); if (text.equals(o.optJSONObject(k).optString("text"))) return k; }
        return null;
    }

    /** My retract of my message with this server key: "me|key", which the peer's screen matches. */
    private boolean retracted(String key) {
        // A retract is an ordinary message of type "retract" whose text is the author's name and
        // the target's key joined by "|".
        return onServer(me + "|" + key) != null && "retract".equals(onServer(me + "|" + key).optString("type"));
    }

    private static boolean pushedTo(String uid) {
        try {
            // The stub server keeps a request log; a push counts when its kind is "push" and its
            // body's to_uid is this uid.
            JSONArray log = new JSONArray(StubRedirect.get("/_stub/log"));
            for (int i = 0; i < log.length(); i++)
                if ("push".equals(log.getJSONObject(i).optString("kind")) && uid.equals(log.getJSONObject(i).getJSONObject("body").optString("to_uid"))) return true;
            return false;
        } catch (Exception e) { throw new AssertionError(e); }
    }

    /**
     * True when some view under the window's decor view has exactly this text.
     */
    private static boolean shows(Activity a, String text) { return find(a.getWindow().getDecorView(), text) != null; }

    private static void send(ChatActivity a, String text) {
        EditText in = field(a, "input");
        in.setText(text);
        // The send button is taken to be the last child of the input field's parent bar.
        ViewGroup bar = (ViewGroup) in.getParent();
        bar.getChildAt(bar.getChildCount() - 1).performClick();
    }

    private static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    /**
     * Idling after the click runs whatever the item's handler posted, so the next assertion sees
     * its effect.
     */
    private static void click(int item) { shadowOf(dialog()).clickOnItem(item); shadowOf(Looper.getMainLooper()).idle(); }

    private static void press(int button) { dialog().getButton(button).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    /** Types into the dialog's field and presses its positive button. */
    private static void enter(String text) {
        ((EditText) shadowOf(dialog()).getView()).setText(text);
        press(BUTTON_POSITIVE);
    }

    /** Taps a header button: 1 is the menu, 2 the search. */
    private static void header(ChatActivity a, int fromEnd) {
        ViewGroup h = field(a, "headerLayout");
        // Counted from the end of the header: 1 is the last child.
        h.getChildAt(h.getChildCount() - fromEnd).performClick();
    }

    private static void menu(ChatActivity a, int item) { header(a, 1); click(item); }

    /** Long-presses the bubble holding text and picks an option. */
    private static void options(ChatActivity a, String text, int item) {
        // Climbs from the text view to the nearest long-clickable ancestor, the bubble. The tests
        // use option 0 for reply, 1 react, 2 star, 3 forward, 4 delete for me and 5 delete for
        // everyone.
        View v = find(a.getWindow().getDecorView(), text);
        while (!v.isLongClickable()) v = (View) v.getParent();
        v.performLongClick();
        click(item);
    }

    private static TextView ticks(ChatActivity a, String text) {
        // The bubble's last child is its meta row, and that row's last child is the tick label.
        ViewGroup bubble = (ViewGroup) find(a.getWindow().getDecorView(), text).getParent();
        ViewGroup meta = (ViewGroup) bubble.getChildAt(bubble.getChildCount() - 1);
        return (TextView) meta.getChildAt(meta.getChildCount() - 1);
    }

    /**
     * String.valueOf turns a missing toast into "null", so equality checks fail rather than throw.
     */
    private static String toast() { return String.valueOf(ShadowToast.getTextOfLatestToast()); }

    /** Job 7: an empty message isn't sent; the peer's message arrives, also one posted late; my reply reaches the server, both inboxes and the peer's push. */
    @Test public void sendsWithReplyAndReceives() throws Exception {
        ChatActivity a = open();
        assertFalse(a.isFinishing());
        // Blank input; the later count of exactly two server messages shows it was never posted.
        send(a, "   ");
        peerPosts("text", "hi there", now());
        polls(() -> shows(a, "hi there"));
        // Option 0 starts a reply, so the sent message quotes "peer: hi there" and the reply bar
        // is hidden again afterwards.
        options(a, "hi there", 0);
        send(a, "my reply");
        waitUntil(() -> onServer("my reply") != null);
        JSONObject mine = onServer("my reply");
        assertEquals(Arrays.asList(me, myUid, "text"), Arrays.asList(mine.get("sender"), mine.get("uid"), mine.get("type")));
        assertEquals(2, children(msgs + "messages").size());
        assertTrue(shows(a, peer + ": hi there"));
        assertEquals(View.GONE, ((View) field(a, "replyBar")).getVisibility());
        String inbox = "user_chats/%s/" + MainActivity.chatId(me, peer);
        // %s takes a uid. Each user's inbox entry for this chat must exist and name the other user
        // as peer, and the peer must have been pushed to.
        waitUntil(() -> get(String.format(inbox, peerUid)) != null && get(String.format(inbox, myUid)) != null && pushedTo(peerUid));
        assertEquals(me, get(String.format(inbox, peerUid)).getString("peer"));
        assertEquals(peer, get(String.format(inbox, myUid)).getString("peer"));
        long ts = now();
        peerPosts("text", "got it", ts);
        // Same text with timestamps 1 ms apart: both must show, so identical texts aren't merged.
        peerPosts("text", "got it", ts + 1);
        polls(() -> texts(a.getWindow().getDecorView()).stream().filter("got it"::equals).count() == 2);
        // Posted late from a phone whose clock lags.
        peerPosts("text", "late one", ts - 60000);
        polls(() -> shows(a, "late one"));
        // Later polls must not redraw my reply a second time.
        assertEquals(1, texts(a.getWindow().getDecorView()).stream().filter("my reply"::equals).count());
        // Seen on the open screen.
        assertTrue(Long.parseLong(FirebaseRest.getRaw(msgs + "seen/" + myUid + ".json").body.trim()) >= ts);
    }

    /** Job 7: ✓✓ once the peer is online, blue once they saw it; the header shows last seen, online, typing… and drops typing… when they stop. */
    @Test public void ticksAndHeader() throws Exception {
        // Offline and last seen five minutes ago, so the subtitle starts with "last seen ".
        peerPresence(false, now() - 5 * 60000);
        ChatActivity a = open();
        TextView sub = field(a, "headerSubtitle");
        polls(() -> sub.getText().toString().startsWith("last seen "));
        send(a, "ping");
        waitUntil(() -> onServer("ping") != null);
        // While the peer is offline the message has no double tick yet.
        assertFalse(ticks(a, "ping").getText().toString().contains("✓✓"));
        peerPresence(true, now());
        polls(() -> ticks(a, "ping").getText().toString().contains("✓✓") && "online".contentEquals(sub.getText()));
        // Delivered but unseen ticks keep the secondary text colour.
        assertEquals(Ui.TEXT_SECONDARY, ticks(a, "ping").getCurrentTextColor());
        // Seen is a bare millisecond number, written raw; any value at or after the send turns the
        // ticks blue.
        FirebaseRest.putRaw(msgs + "seen/" + peerUid, String.valueOf(now()));
        polls(() -> ticks(a, "ping").getCurrentTextColor() == Ui.TICK_BLUE);
        // A typing entry carrying the peer's name and the current time switches the subtitle to
        // typing….
        FirebaseRest.put(msgs + "typing/" + peerUid, new JSONObject().put("name", peer).put("", now()));
        polls(() -> "typing…".contentEquals(sub.getText()));
        // Writing raw "null" removes the node; rounds(3) requires the subtitle to fall back to
        // online within three poll ticks.
        FirebaseRest.putRaw(msgs + "typing/" + peerUid, "null");
        rounds(3, () -> "online".contentEquals(sub.getText()));
    }

    /** Job 7: delete for me stays local and stays deleted; the peer's retract removes their message, never mine; delete for everyone posts my retract. */
    @Test public void deleteForMeAndForEveryone() throws Exception {
        // Backdated one minute so it sorts before the messages sent during the test.
        long sent = now() - 60000;
        peerPosts("text", "sent earlier", sent);
        ChatActivity a = open();
        polls(() -> shows(a, "sent earlier"));
        send(a, "typo");
        waitUntil(() -> onServer("typo") != null);
        // Marks everything seen, so the reopened screen shows "typo" with blue ticks before it is
        // deleted.
        FirebaseRest.putRaw(msgs + "seen/" + peerUid, String.valueOf(now()));
        ChatActivity b = open();
        polls(() -> shows(b, "typo") && ticks(b, "typo").getCurrentTextColor() == Ui.TICK_BLUE);
        // Delete for me, confirmed: the bubble goes here and stays gone after later polls, while
        // the server copy remains.
        options(b, "typo", 4);
        press(BUTTON_POSITIVE);
        assertFalse(shows(b, "typo"));
        peerPosts("text", "still there?", now());
        polls(() -> shows(b, "still there?"));
        assertFalse(shows(b, "typo"));
        assertNotNull(onServer("typo"));

        send(b, "mine");
        send(b, "oops");
        waitUntil(() -> onServer("mine") != null && onServer("oops") != null);
        // The first retract claims to remove one of my messages and must be ignored; the second
        // removes the peer's own message.
        peerPosts("retract", me + "|" + keyOf("mine"), now());
        peerPosts("retract", peer + "|" + keyOf("sent earlier"), now());
        polls(() -> !shows(b, "sent earlier"));
        assertTrue(shows(b, "mine"));
        // Deleted for everyone just after it was sent: that message alone goes, here and, by its key, for the peer.
        String oops = keyOf("oops");
        long chat = field(b, "chatId");
        // Waits until the local row for "oops" holds its server key, because delete for everyone
        // retracts by that key; the sleep and idle let the screen reload it first.
        waitUntil(() -> new DBHelper(ctx).getMessages(chat).stream().anyMatch(m -> oops.equals(m.firebaseKey)));
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        options(b, "oops", 5);
        press(BUTTON_POSITIVE);
        assertFalse(shows(b, "oops"));
        // The retract must reach the server as "me|key".
        waitUntil(() -> retracted(oops));
        peerPosts("text", "ok", now());
        polls(() -> shows(b, "ok"));
        // After a new poll, my other message still shows.
        assertTrue(shows(b, "mine"));
    }

    /** Job 7: star and the starred list, a reaction is the one picked, forward sends the message into another chat. */
    @Test public void starReactAndForward() throws Exception {
        DBHelper db = new DBHelper(ctx);
        open();
        // The peer's chat is opened once before this chat with "zed"; the forward picker is later
        // searched for the peer's name.
        ChatActivity a = open("zed");
        send(a, "keep this");
        // Option 2 stars the message; menu item 1 shows the starred list with it in the dialog's
        // message.
        options(a, "keep this", 2);
        menu(a, 1);
        assertTrue(String.valueOf(shadowOf(dialog()).getMessage()).contains("keep this"));

        options(a, "keep this", 1);
        // Picks the first reaction offered; the local row of the chat's first message must hold
        // exactly that one.
        String picked = String.valueOf(shadowOf(dialog()).getItems()[0]);
        click(0);
        assertEquals(picked, db.getMessages((Long) field(a, "chatId")).get(0).reaction);

        options(a, "keep this", 3);
        // Forwards to the peer by their position in the picker's items; the toast names the
        // target.
        click(Arrays.asList(shadowOf(dialog()).getItems()).indexOf(peer));
        assertTrue(toast().contains(peer));
        waitUntil(() -> onServer("keep this") != null && pushedTo(peerUid) && get("user_chats/" + peerUid + "/" + MainActivity.chatId(me, peer)) != null);
        assertEquals(Arrays.asList(me, myUid), Arrays.asList(onServer("keep this").get("sender"), onServer("keep this").get("uid")));
        ChatActivity p = open();
        // The forwarded copy shows exactly once in the peer's chat within two poll ticks.
        rounds(2, () -> texts(p.getWindow().getDecorView()).stream().filter("keep this"::equals).count() == 1);
    }

    /** Job 7: search shows only matches and Clear shows all; jump to date finds today, not tomorrow; a cleared chat stays cleared. */
    @Test public void searchJumpToDateAndClear() throws Exception {
        ChatActivity a = open();
        send(a, "apple pie");
        send(a, "banana split");
        peerPosts("text", "cherry", now());
        polls(() -> shows(a, "cherry"));
        // Search is the second header button from the end; its positive button filters and its
        // negative button (Clear) shows all again.
        header(a, 2);
        enter("apple");
        assertTrue(shows(a, "apple pie"));
        assertFalse(shows(a, "banana split"));
        header(a, 2);
        press(BUTTON_NEGATIVE);
        assertTrue(shows(a, "banana split"));

        Calendar c = Calendar.getInstance();
        // The first pass jumps to today, which has messages; the calendar then moves one day, and
        // tomorrow has none.
        for (String expected : new String[]{"📅 Jumped to date", "No messages on that date"}) {
            menu(a, 8);
            ((DatePickerDialog) dialog()).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            press(BUTTON_POSITIVE);
            assertEquals(expected, toast());
            c.add(Calendar.DAY_OF_MONTH, 1);
        }

        // Menu item 10 clears the chat. After reopening, only the new message shows, so the
        // cleared ones aren't fetched back.
        menu(a, 10);
        press(BUTTON_POSITIVE);
        assertFalse(shows(a, "apple pie") || shows(a, "cherry"));
        ChatActivity b = open();
        peerPosts("text", "after clear", now());
        polls(() -> shows(b, "after clear"));
        assertFalse(shows(b, "apple pie") || shows(b, "banana split") || shows(b, "cherry"));
    }

    /** Job 9: notification sound, notification tone, theme, mute and wallpaper are saved per chat; a blocked peer's messages stay out; report reaches reports/. */
    @Test public void chatMenuSettings() throws Exception {
        ChatActivity a = open();
        long id = field(a, "chatId");
        DBHelper db = new DBHelper(ctx);
        // Preferences are keyed by the local chat id; item 1 of the sound list saves "chime".
        menu(a, 2);
        click(1);
        assertEquals("chime", db.getPref("notif_sound_" + id, null));

        menu(a, 6);
        Intent pick = nextStarted(a);
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // Feeds the ringtone picker's result back to the screen, which stores the picked uri as
        // text.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), db.getPref("tone_" + id, null));

        menu(a, 5);
        click(2);
        // The theme choice is stored with the chosen index before "|".
        assertTrue(db.getPref("theme_" + id, "").startsWith("2|"));

        menu(a, 7);
        click(0);
        // Muting stores a future time in milliseconds; the menu's item 7 then reads Unmute, and
        // choosing it stores "0".
        assertTrue(Long.parseLong(db.getPref("mute_" + id, "0")) > now());
        header(a, 1);
        assertEquals("🔊 Unmute chat", String.valueOf(shadowOf(dialog()).getItems()[7]));
        click(7);
        assertEquals("0", db.getPref("mute_" + id, null));

        menu(a, 11);
        assertEquals("Block " + peer + "?", String.valueOf(shadowOf(dialog()).getTitle()));
        press(BUTTON_POSITIVE);
        // Blocking is keyed by the peer's name, not the chat id.
        assertEquals("1", db.getPref("blocked_" + peer, null));
        long ts = now();
        peerPosts("text", "while blocked", ts);
        // Once the last synced key equals this message's key, it was fetched, yet it must not be
        // shown.
        polls(() -> db.getPref("lastsynckey_" + id, "").equals(keyOf("while blocked")));
        assertFalse(shows(a, "while blocked"));
        menu(a, 11);
        assertEquals("Unblock " + peer + "?", String.valueOf(shadowOf(dialog()).getTitle()));

        menu(a, 12);
        press(BUTTON_POSITIVE);
        // The report is found by reporter uid among every entry under reports/.
        waitUntil(() -> children("reports").stream().anyMatch(r -> myUid.equals(r.optString("reporterUid"))));
        JSONObject rep = children("reports").stream().filter(r -> myUid.equals(r.optString("reporterUid"))).findFirst().get();
        assertEquals(Arrays.asList(peer, me), Arrays.asList(rep.get("reported"), rep.get("reporter")));

        menu(a, 0);
        click(1);
        // Item 1 of the wallpaper menu sets one and saves a per-chat value.
        assertEquals("Wallpaper updated!", toast());
        assertNotNull(db.getPref("wallpaper_" + id, null));
    }

    /** Job 9: disappearing messages: the chosen window is saved, shared in the chat's settings and prunes older messages; the peer's choice is adopted. */
    @Test public void disappearingMessages() throws Exception {
        // 48 hours old, so a 24-hour window removes it while "new one" stays.
        peerPosts("text", "two days old", now() - 48 * 3600000L);
        peerPosts("text", "new one", now());
        ChatActivity a = open();
        polls(() -> shows(a, "new one") && shows(a, "two days old"));
        menu(a, 3);
        // Item 1 is the 24-hour choice, confirmed; it is stored locally as "24", announced in the
        // chat and written to the chat's shared settings.
        click(1);
        press(BUTTON_POSITIVE);
        assertEquals("24", new DBHelper(ctx).getPref("disappear_" + field(a, "chatId"), null));
        assertTrue(shows(a, "⏱️ Messages disappear after 24 hours"));
        waitUntil(() -> get(msgs + "settings") != null && get(msgs + "settings").optInt("disappear") == 24);
        polls(() -> !shows(a, "two days old"));
        assertTrue(shows(a, "new one"));
        // A peer-side change to 168 hours is picked up on a later poll and announced as 7 days.
        FirebaseRest.patch(msgs + "settings", new JSONObject().put("disappear", 168));
        polls(() -> shows(a, "⏱️ Messages disappear after 7 days"));
    }

    /** Job 9: lock with a PIN set twice (a mismatch saves nothing); every reopen asks it before showing messages; a wrong PIN closes the chat. */
    @Test public void lockWithPin() throws Exception {
        ChatActivity a = open();
        send(a, "secret");
        menu(a, 4);
        enter("1234");
        // Mismatched entries: the PIN is read from a global key, not a per-chat one, and stays
        // empty.
        enter("9999");
        assertEquals("", new DBHelper(ctx).getPref("chatlock_pin", ""));
        menu(a, 4);
        enter("1234");
        enter("1234");
        assertEquals("Chat locked 🔒", toast());

        // Each reopen shows the PIN dialog before any message; the right PIN keeps the screen open
        // and shows them.
        ChatActivity b = open();
        assertFalse(shows(b, "secret"));
        enter("1234");
        assertFalse(b.isFinishing());
        assertTrue(shows(b, "secret"));

        ChatActivity c = open();
        // A wrong PIN toasts and finishes the activity.
        enter("4321");
        assertEquals("Wrong PIN", toast());
        assertTrue(c.isFinishing());
    }
}
