/*
 * Drives the home screen, the new-chat and new-group screens and the chat screen under Robolectric
 * against the REST backend, checking both what each screen shows and what it writes. Helpers seed
 * the server the way a peer's app would (peerSays), run one pass of the notification service
 * before the home screen is built (notifyRound), and read home rows by their title text (row,
 * rowView). Each test signs up its users, seeds the local store and the server, builds the
 * activity, then waits for the asynchronous syncs before asserting. Intents taken from
 * notifications and from row taps are opened side by side to show that both routes reach the same
 * conversation.
 */
package com.solnotro.chatbox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Home list, new chat, new group and opening a chat from the list (job 4, 5, 6). */
public class HomeTest extends AppTest {

    /**
     * Appends ".json" because getRaw takes the full REST path, and trims the body. A missing node
     * reads back as the text "null", which is how the new-group test shows that an unselected
     * contact got no index entry.
     */
    private static String raw(String path) { return FirebaseRest.getRaw(path + ".json").body.trim(); }

    /**
     * Turns any error into null, as a missing node also does, so lambdas passed to waitUntil can
     * poll a node that isn't there yet without throwing.
     */
    private static JSONObject obj(String path) {
        try { return FirebaseRest.get(path); } catch (Exception e) { return null; }
    }

    /** What the peer's app leaves on the server when it sends me a message in a chat or group. */
    private static long peerSays(String key, String from, String fromUid, String text, String myUid) throws Exception {
        // The same ts is taken before the post and stored in the message, so a test can compare
        // the row's time exactly against hhmm(ts).
        long ts = System.currentTimeMillis();
        FirebaseRest.post("chats/" + key + "/messages", new JSONObject().put("sender", from).put("text", text)
                .put("type", "text").put("timestamp", ts).put("uid", fromUid));
        // The inbox entry is written only when myUid is given. Group messages pass null because a
        // group is never listed in user_chats, which NotifyTest also checks.
        if (myUid != null) FirebaseRest.put("user_chats/" + myUid + "/" + key, new JSONObject().put("peer", from));
        return ts;
    }

    /** Runs one round of the background notification service; answers its message notifications' intents by title. */
    private Map<String, Intent> notifyRound(int expected) throws InterruptedException {
        // Creates the service and delivers one start command with start id 1, so its polling
        // begins on its own worker.
        ServiceController<ChatNotifyService> svc = Robolectric.buildService(ChatNotifyService.class).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Keyed by title, so scanning the same notifications again on each wait overwrites them
        // instead of counting them twice. A direct chat's title is the peer's username and a
        // group's title is the group name, which is why callers look up notes by bob or "Trip".
        Map<String, Intent> out = new HashMap<>();
        try {
            waitUntil(() -> {
                for (Notification n : shadowOf(nm).getAllNotifications())
                    if (ChatNotifyService.CHANNEL_MSGS.equals(n.getChannelId()))
                        out.put(n.extras.getString(Notification.EXTRA_TITLE), shadowOf(n.contentIntent).getSavedIntent());
                // Counts distinct titles, so expected must equal the number of different
                // conversations that should notify.
                return out.size() >= expected;
            });
            return out;
        } finally {
            // The worker thread is read through reflection before destroy, then joined for up to
            // 15 seconds, so this round's polling has a chance to end before the next test changes
            // shared state.
            Thread worker = field(svc.get(), "worker");
            svc.destroy();
            worker.join(15000);
        }
    }

    /**
     * Formats with the default locale's 24-hour pattern. A message stamped at 14:05 local time
     * gives "14:05", the exact string the row is expected to show.
     */
    private static String hhmm(long ts) { return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(ts)); }

    /** The texts of the home row titled name (after its avatar), or null when there is none. */
    private static List<String> row(MainActivity home, String name) {
        // Returns null when no row carries this title. Callers rely on that inside waitUntil until
        // the sync has added the row.
        View r = rowView(home, name);
        if (r == null) return null;
        List<String> t = texts(r);
        // Drops the first text and keeps the rest. A row with a title, a preview, a time and a
        // badge comes back as those four strings in that order.
        return t.subList(1, t.size());
    }

    private static View rowView(MainActivity home, String name) {
        // The title TextView is looked up inside the private listBox, so texts elsewhere on the
        // screen can't match.
        TextView t = find(field(home, "listBox"), name);
        // Climbs exactly two parents from the title to the row. A change to how the home row nests
        // its title breaks every row lookup in this file.
        return t == null ? null : (View) t.getParent().getParent();
    }

    private static Intent openFromFab(MainActivity home, String choice) {
        // The floating button is found by its emoji text, and the chooser opens as a dialog.
        find(home.getWindow().getDecorView(), "💬").performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // Choices are matched by their full label, including the two spaces after the emoji.
        find(d.getWindow().getDecorView(), choice).performClick();
        return nextStarted(home);
    }

    private static ChatActivity open(Intent i) {
        // Asserting that the activity isn't finishing catches any intent the chat screen rejects
        // at creation.
        ChatActivity a = Robolectric.buildActivity(ChatActivity.class, i).setup().get();
        assertFalse(a.isFinishing());
        return a;
    }

    private static List<String> shown(ChatActivity a) { return texts(field(a, "msgList")); }

    /** Job 4: local and synced contacts and groups are listed with last message, time and unread badge. */
    @Test public void homeListsLocalAndSyncedChatsAndGroups() throws Exception {
        // Signing up me last leaves the app acting as me, which every test here relies on.
        String bob = unique("bob"), carol = unique("carol"), me = unique("al");
        signUp(bob, "Bob");
        String carolUid = signUp(carol, "Carol");
        // Carol's photoUrl is what lets her avatar open a full-size photo dialog later in this
        // test.
        FirebaseRest.patch("users/" + carol, new JSONObject().put("photoUrl", "https://res.cloudinary.com/demo/carol.jpg"));
        String myUid = signUp(me, "Al");
        ChatStore.addContact(ctx, bob, "Bob", "");
        String localGid = unique("grp_"), gid = unique("grp_");
        // A purely local group with two members, listed as "Home" with "2 members" because it has
        // no messages.
        ChatStore.addGroup(ctx, localGid, "Home", me + "," + bob, "");
        FirebaseRest.put("groups/" + gid, new JSONObject().put("name", "Trip")
                .put("members", new JSONObject().put(me, true).put(carol, true).put(bob, true)));
        // The raw body "true" marks gid as one of my groups; the group itself lives under groups/
        // with three members.
        FirebaseRest.putRaw("userGroups/" + me + "/" + gid, "true");
        long ts = peerSays(MainActivity.chatId(me, carol), carol, carolUid, "are you in?", myUid);
        // Waits for carol's single notification before the home screen exists.
        notifyRound(1);

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> row(home, "Carol") != null && row(home, "Trip") != null);
        // With a message, a row shows name, preview, time and the unread count "1". Bob has no
        // messages, so his row shows "@" plus his username instead.
        assertEquals(Arrays.asList("Carol", "are you in?", hhmm(ts), "1"), row(home, "Carol"));
        assertEquals(Arrays.asList("Trip", "3 members"), row(home, "Trip"));
        assertEquals(Arrays.asList("Home", "2 members"), row(home, "Home"));
        assertEquals(Arrays.asList("Bob", "@" + bob), row(home, "Bob"));
        ((ViewGroup) rowView(home, "Carol")).getChildAt(0).performClick();
        assertNotNull("carol's photo opens full size", ShadowDialog.getLatestDialog());
    }

    /** Job 4: the heartbeat marks me online, pausing marks me offline and stops it until resumed, the ping lights the dot. */
    @Test public void homeShowsConnectionAndKeepsPresence() throws Exception {
        String me = unique("al");
        signUp(me, "Al");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // statusTv shows the connection; the heartbeat also marks me online on the server.
        waitUntil(() -> "Online".equals(((TextView) field(c.get(), "statusTv")).getText().toString()));
        waitUntil(() -> { JSONObject s = obj("status/" + me); return s != null && s.optBoolean("online"); });
        c.pause();
        // The default of true makes a missing field count as online, so only an explicit false
        // ends the wait.
        waitUntil(() -> { JSONObject s = obj("status/" + me); return s != null && !s.optBoolean("online", true); });
        // Advances the main looper by 31 seconds of virtual time, so any heartbeat scheduled there
        // would run; the real one-second sleep leaves room for a resulting write to reach the
        // server.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31));
        Thread.sleep(1000);
        assertFalse("away stays offline", obj("status/" + me).optBoolean("online", true));
        c.resume();
        waitUntil(() -> obj("status/" + me).optBoolean("online"));
    }

    /** Job 4: a saved username is migrated to its canonical form, its profile copied; one with no canonical form signs out. */
    @Test public void savedUsernameIsMigratedToCanonicalForm() throws Exception {
        // For a canon of "mig7", old is "MIG7-x" and n is "mig7x": lowercasing and dropping the
        // hyphen, the same folding normUser applies to " Al_Ice-9. ".
        String canon = unique("mig"), old = canon.toUpperCase(Locale.US) + "-x", n = canon + "x";
        FirebaseRest.put("users/" + old, new JSONObject().put("name", "Old Al"));
        Prefs.setUsername(ctx, old);
        // The username is already rewritten when setup returns, while the profile copy lands later
        // and is waited for.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(n, Prefs.getUsername(ctx));
        waitUntil(() -> obj("users/" + n) != null);
        assertEquals("Old Al", obj("users/" + n).getString("name"));

        // "--" has nothing left after folding, so home finishes during create, clears the username
        // and starts RegisterActivity.
        Prefs.setUsername(ctx, "--");
        MainActivity gone = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(gone.isFinishing());
        assertNull(Prefs.getUsername(ctx));
        assertEquals(RegisterActivity.class.getName(), nextStarted(gone).getComponent().getClassName());
    }

    /** Job 5: New chat adds a friend by username with their name and photo and opens the chat. */
    @Test public void newChatAddsFriendAndOpensChat() throws Exception {
        String bob = unique("bob"), me = unique("al");
        signUp(bob, "Bob");
        FirebaseRest.patch("users/" + bob, new JSONObject().put("photoUrl", "https://res.cloudinary.com/demo/bob.jpg"));
        signUp(me, "Al");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent i = openFromFab(home, "💬  New chat");
        NewChatActivity nc = Robolectric.buildActivity(NewChatActivity.class, i).setup().get();
        ((EditText) field(nc, "userEt")).setText(" " + bob.toUpperCase(Locale.US));
        ((Button) field(nc, "addBtn")).performClick();
        waitUntil(nc::isFinishing);
        Intent chat = nextStarted(nc);
        assertEquals(bob, chat.getStringExtra("peer"));
        Models.Contact c = ChatStore.getContacts(ctx).get(0);
        // The saved contact holds the canonical username together with the display name and photo
        // read from the server.
        assertEquals(Arrays.asList(bob, "Bob", "https://res.cloudinary.com/demo/bob.jpg"), Arrays.asList(c.username, c.displayName, c.photoUrl));
        assertEquals(MainActivity.chatId(me, bob), field(open(chat), "fbChatKey"));
    }

    /** Job 6: New group writes the group and every member's index, saves it and opens its chat. */
    @Test public void newGroupIsWrittenForEveryMemberAndOpens() throws Exception {
        String bob = unique("bob"), carol = unique("carol"), me = unique("al");
        signUp(me, "Al");
        ChatStore.addContact(ctx, bob, "Bob", "");
        ChatStore.addContact(ctx, carol, "Carol", "");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        GroupCreateActivity gc = Robolectric.buildActivity(GroupCreateActivity.class, openFromFab(home, "👥  New group")).setup().get();
        ((EditText) field(gc, "nameEt")).setText("Trip");
        ((View) find(gc.getWindow().getDecorView(), "Bob").getParent()).performClick();
        ((Button) field(gc, "createBtn")).performClick();
        waitUntil(gc::isFinishing);
        Intent chat = nextStarted(gc);
        String gid = chat.getStringExtra("groupId");
        JSONObject g = obj("groups/" + gid);
        assertEquals("Trip", g.getString("name"));
        assertEquals(me, g.getString("createdBy"));
        // Two members, me as creator plus Bob. Carol's index reads "null" below.
        assertEquals(2, g.getJSONObject("members").length());
        assertTrue(g.getJSONObject("members").has(bob));
        assertEquals("true", raw("userGroups/" + me + "/" + gid));
        assertEquals("true", raw("userGroups/" + bob + "/" + gid));
        assertEquals("null", raw("userGroups/" + carol + "/" + gid));
        // The local member list puts the creator first, joined with commas.
        assertEquals(me + "," + bob, ChatStore.getGroup(ctx, gid).members);
        ChatActivity a = open(chat);
        // A group's chat key is its id prefixed with "g_", unlike the sorted pair of usernames a
        // direct chat uses.
        assertEquals("g_" + gid, field(a, "fbChatKey"));
    }

    /** Job 4: tapping a contact or group row opens its conversation (as its notification does) and clears its badge. */
    @Test public void openingChatsFromTheListShowsTheirMessagesAndClearsTheBadge() throws Exception {
        String bob = unique("bob"), me = unique("al");
        String bobUid = signUp(bob, "Bob");
        String myUid = signUp(me, "Al");
        ChatStore.addContact(ctx, bob, "Bob", "");
        String gid = unique("grp_");
        ChatStore.addGroup(ctx, gid, "Trip", me + "," + bob, "");
        long ts = peerSays(MainActivity.chatId(me, bob), bob, bobUid, "hi al", myUid);
        // No inbox entry, as for every group message; the group row still shows the preview
        // prefixed with the sender, "Bob: hi all".
        long gts = peerSays("g_" + gid, bob, bobUid, "hi all", null);
        Map<String, Intent> notes = notifyRound(2);

        ActivityController<MainActivity> hc = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = hc.get();
        assertEquals(Arrays.asList("Bob", "hi al", hhmm(ts), "1"), row(home, "Bob"));
        assertEquals(Arrays.asList("Trip", "Bob: hi all", hhmm(gts), "1"), row(home, "Trip"));
        // Each entry holds the row title, the notification title, and a text that must appear in
        // the chat.
        for (String[] chat : new String[][] {{"Bob", bob, "hi al"}, {"Trip", "Trip", "hi all"}}) {
            rowView(home, chat[0]).performClick();
            // Pausing home mirrors switching screens, so the resume below goes through the same
            // path that refreshes the row.
            hc.pause();
            ActivityController<ChatActivity> cc = Robolectric.buildActivity(ChatActivity.class, nextStarted(home)).setup();
            waitUntil(() -> shown(cc.get()).contains(chat[2]));
            cc.pause();
            ChatActivity fromNote = open(notes.get(chat[1]));
            assertEquals(shown(cc.get()), shown(fromNote));
            // Both routes must resolve the same local chat id, not just show the same texts.
            assertEquals((long) field(cc.get(), "chatId"), (long) field(fromNote, "chatId"));
            hc.resume();
            // Three texts means the row lost its unread badge after the chat was opened.
            assertEquals(3, row(home, chat[0]).size());
        }
    }

    /** Labels on BG_INPUT buttons (the QR screen's tab, a poll's options) are readable; a badged row's time shows whole. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void inputButtonLabelsAndABadgedRowsTimeCanBeRead() throws Exception {
        String bob = unique("bob"), me = unique("al");
        String bobUid = signUp(bob, "Bob");
        String myUid = signUp(me, "Al");
        ChatStore.addContact(ctx, bob, "Bob", "");
        long ts = peerSays(MainActivity.chatId(me, bob), bob, bobUid, "lunch?", myUid);
        notifyRound(1);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView time = find(rowView(home, "Bob"), hhmm(ts));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The time view must be at least as wide as its text, so the badge beside it can't clip
        // the digits.
        assertTrue(time.getWidth() >= time.getPaint().measureText(hhmm(ts)));

        QrActivity qr = Robolectric.buildActivity(QrActivity.class).setup().get();
        assertReadable((Button) find(qr.getWindow().getDecorView(), "Scan QR"));
        FirebaseRest.post("chats/" + MainActivity.chatId(me, bob) + "/messages", new JSONObject().put("sender", bob).put("type", "poll")
                .put("text", new JSONObject().put("opts", new org.json.JSONArray().put("Tea")).put("votes", new org.json.JSONArray().put(0)).toString())
                .put("timestamp", System.currentTimeMillis()).put("uid", bobUid));
        ChatActivity chat = open(new Intent(ctx, ChatActivity.class).putExtra("peer", bob));
        // Matches by prefix because an option's label may carry more than its name.
        waitUntil(() -> texts(field(chat, "msgList")).stream().anyMatch(t -> t.startsWith("Tea")));
        Button option = null;
        // Scans touchable views and keeps the last Button whose label starts with "Tea".
        for (View b : chat.getWindow().getDecorView().getTouchables()) if (b instanceof Button && ((Button) b).getText().toString().startsWith("Tea")) option = (Button) b;
        assertReadable(option);
    }

    private static void assertReadable(Button b) {
        // Reads the background as a GradientDrawable and requires its fill color to differ from
        // the label color; equal colors would hide the text. A different background type fails
        // this check with a cast error.
        assertNotEquals(((android.graphics.drawable.GradientDrawable) b.getBackground()).getColor().getDefaultColor(), b.getCurrentTextColor());
    }

    /** Job 5, 6: New chat refuses an empty field, an unknown user and myself; New group needs a name and a member. */
    @Test public void newChatAndNewGroupRefuseBadInput() throws Exception {
        String me = unique("al");
        signUp(me, "Al");
        NewChatActivity nc = Robolectric.buildActivity(NewChatActivity.class).setup().get();
        EditText user = field(nc, "userEt");
        Button add = field(nc, "addBtn");
        // Whitespace alone counts as empty.
        user.setText("  ");
        add.performClick();
        assertEquals("Enter a username.", ShadowToast.getTextOfLatestToast());
        // Capitals still match my own name, and the toast appears without waiting, so this check
        // runs locally before any server lookup.
        user.setText(me.toUpperCase(Locale.US));
        add.performClick();
        assertEquals("That's you. Enter a friend's username.", ShadowToast.getTextOfLatestToast());
        String ghost = unique("ghost");
        user.setText(ghost);
        add.performClick();
        // An unknown name needs a server lookup; the button being enabled again marks that the
        // lookup has ended.
        waitUntil(add::isEnabled);
        assertEquals("No user @" + ghost + " found.", ShadowToast.getTextOfLatestToast());
        assertFalse(nc.isFinishing());
        assertTrue(ChatStore.getContacts(ctx).isEmpty());

        // A contact must exist so that the member check, not an empty list, is what refuses the
        // group.
        ChatStore.addContact(ctx, unique("bob"), "Bob", "");
        GroupCreateActivity gc = Robolectric.buildActivity(GroupCreateActivity.class).setup().get();
        ((Button) field(gc, "createBtn")).performClick();
        assertEquals("Enter a group name.", ShadowToast.getTextOfLatestToast());
        ((EditText) field(gc, "nameEt")).setText("Trip");
        ((Button) field(gc, "createBtn")).performClick();
        assertEquals("Select at least 1 member.", ShadowToast.getTextOfLatestToast());
        assertFalse(gc.isFinishing());
        assertTrue(ChatStore.getGroups(ctx).isEmpty());
    }
}
