/*
 * Builds the home screen in code: a header with the connection state and a settings icon, a
 * scrolling list with group rows first and then contact rows, and a floating button that opens a
 * new chat or group popup. If no username is saved, the user is sent to registration and no screen
 * is built. On every resume the list is first drawn from the local ChatStore. syncInbox and
 * syncGroups then read the server's chat and group keys, fetch details for entries missing
 * locally, add them, and call renderList again. A single heartbeat Runnable on the Handler hb
 * writes an online status every 30 s; onPause, onResume and onDestroy coordinate it by removing
 * and re-posting it.
 */
package com.solnotro.chatbox;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Home screen: the list of groups and chats, a header with the connection
 * status, and a floating button to start a new chat or group.
 */
public class MainActivity extends Activity {

    /** Chat id for a pair of users — sorted so both devices agree on the id. */
    public static String chatId(String a, String b) {
        // Both names are normalized first, then ordered lexicographically, so the id does not
        // depend on who calls. For example, "bob" and "alice" in either order give "c_alice_bob".
        // Two equal names give "c_x_x". The same ids are parsed back by peerFromChatKey.
        String na = Cloud.normUser(a), nb = Cloud.normUser(b);
        return "c_" + (na.compareTo(nb) < 0 ? na + "_" + nb : nb + "_" + na);
    }

    /**
     * Holds every list row and divider; renderList clears and refills it on each call.
     */
    private LinearLayout listBox;
    /**
     * The dot and the text below it start grey as "Connecting…" and are repainted by the ping
     * result in onResume.
     */
    private View statusDot;
    private TextView statusTv;

    // ── Online presence heartbeat ────────────────────────────────
    private Handler hb = new Handler();
    /**
     * Stays null until startHeartbeat runs, which is why onPause, onDestroy and onResume check it
     * before touching hb. hb is created with the activity, so the Runnable runs on the main
     * thread.
     */
    private Runnable heartbeat;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        Ui.applyTheme(this);
        // Without a saved username, finish() plus return keeps the rest of onCreate from building
        // UI or starting services.
        if (Prefs.getUsername(this) == null) {            // not logged in yet
            startActivity(new Intent(this, RegisterActivity.class));
            finish(); return;
        }
        // Bring a saved username into its canonical form so lookups by
        // other users find it.
        normalizeUsername();
        // normalizeUsername calls finish() when the name normalizes to empty; returning here stops
        // setup for an activity that is already closing.
        if (isFinishing()) return;
        // Signed in: background notifications and push registration.
        ChatNotifyService.start(this);
        OneSignalHelper.init(this, OneSignalHelper.APP_ID);
        FcmHelper.refreshToken(this);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Ui.BG_SCREEN);

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);

        // header with title  +  connection status
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackgroundColor(Ui.TEAL_DARK);
        int hp = Ui.dp(this, 14);
        header.setPadding(hp, Ui.dp(this,12), hp, Ui.dp(this,12));

        // Left side: title on top, "Online/Connecting…" below
        LinearLayout titleBlock = new LinearLayout(this);
        titleBlock.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1 lets the title block take all spare width, which pushes the
        // settings icon to the right edge.
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        TextView t = new TextView(this);
        t.setText("ChatBox"); t.setTextSize(21f); t.setTextColor(0xFFFFFFFF); t.setTypeface(null, Typeface.BOLD);
        titleBlock.addView(t);
        LinearLayout statusRow = new LinearLayout(this);
        statusRow.setOrientation(LinearLayout.HORIZONTAL);
        statusRow.setGravity(Gravity.CENTER_VERTICAL);
        statusDot = new View(this);
        int dotSz = Ui.dp(this, 8);
        LinearLayout.LayoutParams dLp = new LinearLayout.LayoutParams(dotSz, dotSz);
        dLp.rightMargin = Ui.dp(this, 6); statusDot.setLayoutParams(dLp);
        GradientDrawable gd = new GradientDrawable(); gd.setShape(GradientDrawable.OVAL); gd.setColor(0xFF888888);
        statusDot.setBackground(gd);
        statusRow.addView(statusDot);
        statusTv = new TextView(this);
        statusTv.setText("Connecting…"); statusTv.setTextColor(0xFFCFE3DE); statusTv.setTextSize(12f);
        statusRow.addView(statusTv);
        titleBlock.addView(statusRow);
        header.addView(titleBlock, tlp);

        // Settings icon on the right
        TextView settingsBtn = new TextView(this);
        settingsBtn.setText("⚙");
        settingsBtn.setTextSize(22f);
        settingsBtn.setTextColor(0xFFFFFFFF);
        settingsBtn.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 4), Ui.dp(this, 8));
        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { startActivity(new Intent(MainActivity.this, ProfileActivity.class)); }
        });
        header.addView(settingsBtn);

        col.addView(header);

        ScrollView scroll = new ScrollView(this);
        listBox = new LinearLayout(this); listBox.setOrientation(LinearLayout.VERTICAL);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the rows span the width and grow with
        // their content.
        scroll.addView(listBox, new LinearLayout.LayoutParams(-1, -2));
        // Height 0 with weight 1 makes the scroll area fill everything below the header.
        col.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // The FrameLayout root lets the floating button be drawn over the list rather than below
        // it.
        root.addView(col, new FrameLayout.LayoutParams(-1, -1));

        // floating button — circle with a speech-bubble icon, opens new chat/group options
        TextView fab = new TextView(this);
        fab.setText("💬");
        fab.setTextSize(24f);
        fab.setGravity(Gravity.CENTER);
        fab.setTextColor(0xFFFFFFFF);
        Ui.circleBg(fab, Ui.TEAL_LIGHT);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Ui.dp(this,58), Ui.dp(this,58));
        // Anchors the button to the bottom-end corner, inset by the 18 dp margins set next.
        lp.gravity = Gravity.END | Gravity.BOTTOM;
        int m = Ui.dp(this,18); lp.setMargins(m,m,m,m);
        fab.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showNewOptions(); } });
        root.addView(fab, lp);

        setContentView(root);
        // onResume also reposts the heartbeat after onCreate; it removes the pending copy first,
        // so only one chain of writes exists.
        startHeartbeat(); // keeps "online" status fresh while the app is open
    }

    /** Small popup to pick "New chat" or "New group". */
    private void showNewOptions() {
        // The popup is built anew on every tap; each option dismisses it before opening its
        // screen, so it is not still showing when the user comes back.
        final Dialog d = new Dialog(this);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(Ui.BG_CARD);
        int pp = Ui.dp(this, 8);
        col.setPadding(pp, pp, pp, pp);

        TextView newChat = new TextView(this);
        newChat.setText("💬  New chat");
        newChat.setTextSize(17f);
        newChat.setTextColor(Ui.TEXT_PRIMARY);
        newChat.setPadding(Ui.dp(this,16), Ui.dp(this,14), Ui.dp(this,16), Ui.dp(this,14));
        newChat.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { d.dismiss(); startActivity(new Intent(MainActivity.this, NewChatActivity.class)); }
        });
        col.addView(newChat);

        View div = new View(this); div.setBackgroundColor(Ui.ROW_DIVIDER);
        col.addView(div, new LinearLayout.LayoutParams(-1, Ui.dp(this,1)));

        TextView newGroup = new TextView(this);
        newGroup.setText("👥  New group");
        newGroup.setTextSize(17f);
        newGroup.setTextColor(Ui.TEXT_PRIMARY);
        newGroup.setPadding(Ui.dp(this,16), Ui.dp(this,14), Ui.dp(this,16), Ui.dp(this,14));
        newGroup.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { d.dismiss(); startActivity(new Intent(MainActivity.this, GroupCreateActivity.class)); }
        });
        col.addView(newGroup);

        d.setContentView(col);
        // getWindow can be null, so the layout is only set when a window exists. Full width,
        // wrapped height and bottom gravity make the popup sit at the bottom of the screen.
        if (d.getWindow() != null) {
            d.getWindow().setLayout(-1, -2);
            d.getWindow().setGravity(Gravity.BOTTOM);
        }
        d.show();
    }

    /**
     * Migrate the saved username to its canonical form (Cloud.normUser).
     * An empty result sends the user back to registration.
     */
    private void normalizeUsername() {
        final String oldU = Prefs.getUsername(this);
        if (oldU == null) return;
        final String n = Cloud.normUser(oldU);
        // An empty canonical name cannot identify the user, so saved prefs are cleared and the
        // user must register again.
        if (n.isEmpty()) { Prefs.clear(this); startActivity(new Intent(this, RegisterActivity.class)); finish(); return; }
        if (n.equals(oldU)) return; // already canonical, nothing to do
        // The local name and profile_name are updated before any network call, so the device uses
        // the canonical name even if the server copy below fails.
        Prefs.setUsername(this, n);
        new DBHelper(this).setPref("profile_name", n);
        // If a /users/{n} record already exists, leave it as-is. Otherwise
        // copy the old /users/{old} record under the canonical key.
        Cloud.get(this, "/users/" + n, new Cloud.Cb<String>() { public void ok(String body) {
            // A body of the text "null" is treated as "no record at this path", the same as a null
            // body.
            if (body != null && !body.equals("null")) return;
            Cloud.get(MainActivity.this, "/users/" + oldU, new Cloud.Cb<String>() { public void ok(String b) {
                if (b == null || b.equals("null")) return;
                // Results and errors of the copy are ignored; the old /users entry is not removed.
                Cloud.put(MainActivity.this, "/users/" + n, b, new Cloud.Cb<String>() { public void ok(String r){} public void err(String m){} });
            } public void err(String m){} });
        } public void err(String m){} });
    }

    /**
     * Pull the chat keys from the server and make sure every peer I have a
     * chat with is in my local contact list, so one-sided adds still show up.
     * Runs on resume.
     */
    private void syncInbox() {
        final String me = Prefs.getUsername(this);
        if (me == null || me.isEmpty()) return;
        // Every key under /chats is examined, and peerFromChatKey keeps only keys that include the
        // current user.
        Cloud.get(this, "/chats", new Cloud.Cb<String>() { public void ok(String body) {
            if (body == null || body.equals("null")) return;
            try {
                JSONObject all = new JSONObject(body);
                boolean added = false;
                java.util.Iterator<String> it = all.keys();
                while (it.hasNext()) {
                    String peer = peerFromChatKey(it.next(), me);
                    if (peer != null && !peer.isEmpty() && !ChatStore.hasContact(MainActivity.this, peer)) {
                        // The fetch is asynchronous, so the contact is added later;
                        // fetchAndAddContact re-renders after each add.
                        fetchAndAddContact(peer);
                        added = true;
                    }
                }
                // Re-renders once after the scan if anything was queued. At this point the queued
                // contacts may not have arrived yet.
                if (added) renderList();
            } catch (Exception ignored) {}
        } public void err(String m) {} });
    }

    /**
     * Extract the peer's username from a chat key like "c_alice_bob", given
     * my own username; null if the key isn't one of my chats.
     */
    static String peerFromChatKey(String chatKey, String me) {
        // Returns null when the key lacks the "c_" prefix or when there is no current user, so
        // group keys and foreign keys are skipped.
        if (chatKey == null || !chatKey.startsWith("c_") || me == null || me.isEmpty()) return null;
        String prefix = "c_" + me + "_";
        String suffix = "_" + me;
        // Example with me = "bob": "c_bob_carol" matches the prefix "c_bob_" and yields "carol".
        if (chatKey.startsWith(prefix)) {
            String rest = chatKey.substring(prefix.length());
            return rest.isEmpty() ? null : rest;
        } else if (chatKey.endsWith(suffix)) {
            // Example with me = "bob": "c_alice_bob" has 11 characters and ends with "_bob" (4
            // characters), so substring(2, 7) yields "alice".
            String rest = chatKey.substring(2, chatKey.length() - suffix.length());
            return rest.isEmpty() ? null : rest;
        }
        return null;
    }

    /** Fetch a peer's display name + photo, then add them as a contact. */
    private void fetchAndAddContact(final String peer) {
        Cloud.get(this, "/users/" + peer, new Cloud.Cb<String>() { public void ok(String body) {
            // The defaults mean the contact is still added, under the peer's username with no
            // photo, when the body is missing or not valid JSON.
            String name = peer, photo = "";
            try {
                JSONObject o = new JSONObject(body);
                name = o.optString("name", peer);
                photo = o.optString("photoUrl", "");
            } catch (Exception ignored) {}
            // After the add, renderList redraws the whole list, once per fetched contact.
            ChatStore.addContact(MainActivity.this, peer, name, photo);
            renderList();
        } public void err(String m) {} });
    }

    private void startHeartbeat() {
        // The username is read on every tick, so a changed or cleared login takes effect on the
        // next write. A null name skips the write but still reschedules.
        heartbeat = new Runnable() { public void run() {
            String me = Prefs.getUsername(MainActivity.this);
            if (me != null) {
                try {
                    JSONObject o = new JSONObject();
                    // The ts field records the write time in epoch milliseconds, letting readers
                    // tell a fresh "online" from a stale one.
                    o.put("online", true); o.put("ts", System.currentTimeMillis());
                    Cloud.put(MainActivity.this, "/status/" + me, o.toString(), new Cloud.Cb<String>() { public void ok(String r){} public void err(String m){} });
                } catch (Exception ignored) {}
            }
            // Re-posts itself, so one write happens immediately and then every 30 000 ms while
            // the screen is shown; onPause removes it and onResume starts it again.
            hb.postDelayed(this, 30_000); // refresh every 30s
        }};
        // post runs the first write right away; postDelayed inside the Runnable schedules the ones
        // that follow.
        hb.post(heartbeat);
    }

    @Override protected void onPause() {
        super.onPause();
        // Removing the pending tick stops online writes while the screen is hidden.
        if (heartbeat != null) hb.removeCallbacks(heartbeat);
        // best-effort offline mark (fire-and-forget; OS may kill us before it lands)
        String me = Prefs.getUsername(this);
        if (me != null) {
            try {
                JSONObject o = new JSONObject();
                o.put("online", false); o.put("ts", System.currentTimeMillis());
                Cloud.put(this, "/status/" + me, o.toString(), new Cloud.Cb<String>() { public void ok(String r){} public void err(String m){} });
            } catch (Exception ignored) {}
        }
    }
    /**
     * The pending tick is removed so the Handler does not keep running the Runnable after the
     * activity is gone.
     */
    @Override protected void onDestroy() { super.onDestroy(); if (heartbeat != null) hb.removeCallbacks(heartbeat); }

    @Override protected void onResume() {
        // The local list is drawn first so the screen is filled immediately. The two syncs then
        // add anything the server has that the device lacks.
        super.onResume(); renderList(); syncInbox(); syncGroups();
        // Removing before posting keeps exactly one pending heartbeat, even on the first resume
        // after onCreate already posted it.
        if (heartbeat != null) { hb.removeCallbacks(heartbeat); hb.post(heartbeat); }
        // real connection test — are we actually reaching the server?
        Cloud.ping(this, new Cloud.Cb<Boolean>() { public void ok(Boolean online) {
            GradientDrawable gd = new GradientDrawable(); gd.setShape(GradientDrawable.OVAL);
            gd.setColor(online ? Ui.TEAL_LIGHT : 0xFF888888);
            statusDot.setBackground(gd);
            statusTv.setText(online ? "Online" : "Connecting…");
        } public void err(String m) {} });
    }

    /**
     * Pull my group list from the server and make sure every group I
     * belong to is in my local list. Runs on resume.
     */
    private void syncGroups() {
        final String me = Prefs.getUsername(this);
        if (me == null || me.isEmpty()) return;
        // The keys of /userGroups/{me} are taken as group ids, and their values are not read.
        Cloud.get(this, "/userGroups/" + me, new Cloud.Cb<String>() { public void ok(String body) {
            if (body == null || body.equals("null")) return;
            try {
                JSONObject all = new JSONObject(body);
                boolean added = false;
                java.util.Iterator<String> it = all.keys();
                while (it.hasNext()) {
                    String gid = it.next();
                    // Groups already stored locally are skipped, so only unknown ids cost a fetch.
                    if (ChatStore.hasGroup(MainActivity.this, gid)) continue;
                    // Missing group — fetch metadata to populate locally.
                    fetchAndAddGroup(gid);
                    added = true;
                }
                if (added) renderList();
            } catch (Exception ignored) {}
        } public void err(String m) {} });
    }

    private void fetchAndAddGroup(final String gid) {
        Cloud.get(this, "/groups/" + gid, new Cloud.Cb<String>() { public void ok(String body) {
            // A "null" body means no group record, so nothing is added. A parse failure is also
            // dropped, unlike contacts, which fall back to defaults.
            if (body == null || body.equals("null")) return;
            try {
                JSONObject o = new JSONObject(body);
                String name = o.optString("name", "Group");
                StringBuilder members = new StringBuilder();
                JSONObject m = o.optJSONObject("members");
                if (m != null) {
                    java.util.Iterator<String> it = m.keys();
                    // Member usernames are the keys of "members", joined by commas in iteration
                    // order. For example, {"alice":true,"bob":true} becomes "alice,bob".
                    while (it.hasNext()) { if (members.length() > 0) members.append(","); members.append(it.next()); }
                }
                ChatStore.addGroup(MainActivity.this, gid, name, members.toString(), o.optString("photoUrl", ""));
                renderList();
            } catch (Exception ignored) {}
        } public void err(String m) {} });
    }

    /** Build a single chat-list row for a group (group-tile style). */
    private void renderGroupRow(final ChatStore.Group g, SimpleDateFormat tf, String me) {
        // Group messages are stored under "g_" plus the group id, which keeps them apart from the
        // "c_" ids of one-to-one chats.
        String chatKey = "g_" + g.gid;
        Models.Message last = ChatStore.getLastMessage(this, chatKey);
        int unread = ChatStore.unreadCount(this, chatKey, me);

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        int p = Ui.dp(this, 12); row.setPadding(p, Ui.dp(this,10), p, Ui.dp(this,10));

        // Group avatar: a two-person icon in a circle.
        TextView av = new TextView(this);
        av.setText("👥"); av.setTextSize(24f); av.setGravity(Gravity.CENTER);
        av.setTextColor(0xFFFFFFFF); Ui.circleBg(av, Ui.TEAL);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(Ui.dp(this,50), Ui.dp(this,50));
        ap.rightMargin = Ui.dp(this,12); av.setLayoutParams(ap); row.addView(av);

        LinearLayout texts = new LinearLayout(this); texts.setOrientation(LinearLayout.VERTICAL);
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
        TextView nm = new TextView(this); nm.setText(g.name == null || g.name.isEmpty() ? "Group" : g.name);
        nm.setTextColor(Ui.TEXT_PRIMARY); nm.setTextSize(17f); nm.setTypeface(null, Typeface.BOLD);
        texts.addView(nm);
        TextView sub = new TextView(this);
        String subTxt;
        if (last == null) {
            // With no message yet, the subtitle counts members: 1 gives "1 member", 3 gives "3
            // members".
            int n = g.memberList().length;
            subTxt = n + (n == 1 ? " member" : " members");
        } else if ("text".equals(last.type)) {
            // Group text previews name the sender: "You" for the current user, otherwise the
            // stored contact name.
            subTxt = (last.from.equals(me) ? "You" : ChatStore.contactName(this, last.from)) + ": " + last.text;
        } else if ("deleted".equals(last.type)) {
            subTxt = "🚫 This message was deleted";
        } else if ("voice".equals(last.type)) {
            subTxt = "🎤 Voice message";
        } else if ("photo".equals(last.type)) {
            subTxt = last.viewOnce ? "👁️ Photo (view once)" : "📷 Photo";
        } else if ("video".equals(last.type)) {
            subTxt = last.viewOnce ? "👁️ Video (view once)" : "🎥 Video";
        } else if ("call".equals(last.type)) {
            subTxt = "📞 Voice call";
        } else {
            // Any other message type falls back to showing its raw text.
            subTxt = last.text;
        }
        // Previews longer than 34 characters are cut. A 40-character text shows its first 34
        // characters followed by "…".
        sub.setText(subTxt.length() > 34 ? subTxt.substring(0,34) + "…" : subTxt);
        sub.setTextColor(Ui.TEXT_SECONDARY); sub.setTextSize(14f);
        texts.addView(sub);

        LinearLayout meta = new LinearLayout(this); meta.setOrientation(LinearLayout.VERTICAL); meta.setGravity(Gravity.END);
        row.addView(meta);
        if (last != null) {
            TextView time = new TextView(this); time.setText(tf.format(new Date(last.ts)));
            // The time turns teal when there are unread messages, matching the count badge below.
            time.setTextColor(unread > 0 ? Ui.TEAL_LIGHT : Ui.TEXT_SECONDARY); time.setTextSize(12f);
            meta.addView(time, new LinearLayout.LayoutParams(-2, -2));
        }
        if (unread > 0) {
            TextView pill = new TextView(this); pill.setText(String.valueOf(unread));
            pill.setTextColor(0xFFFFFFFF); pill.setGravity(Gravity.CENTER); pill.setTextSize(12f);
            pill.setTypeface(null, Typeface.BOLD); Ui.circleBg(pill, Ui.TEAL_LIGHT);
            int sz = Ui.dp(this, 22);
            LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(sz, sz); pp.topMargin = Ui.dp(this,4);
            pill.setLayoutParams(pp); meta.addView(pill);
        }

        row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Intent i = new Intent(MainActivity.this, ChatActivity.class);
            // Passing groupId tells ChatActivity to open the group chat rather than a one-to-one
            // chat.
            i.putExtra("groupId", g.gid); startActivity(i);
        }});
        listBox.addView(row);
        View div = new View(this); div.setBackgroundColor(Ui.ROW_DIVIDER);
        listBox.addView(div, new LinearLayout.LayoutParams(-1, Ui.dp(this,1)));
    }

    private void renderList() {
        // The list is rebuilt from scratch on every call, so repeated calls from the syncs never
        // duplicate rows.
        listBox.removeAllViews();
        String me = Prefs.getUsername(this);
        if (me == null) return;
        List<Models.Contact> contacts = ChatStore.getContacts(this);
        List<ChatStore.Group> groups = ChatStore.getGroups(this);
        // The empty-state hint shows only when there are neither contacts nor groups.
        if (contacts.isEmpty() && groups.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("No chats yet.\nTap the 💬 button and add a friend by username.");
            empty.setTextColor(Ui.TEXT_SECONDARY); empty.setTextSize(15f);
            empty.setGravity(Gravity.CENTER); empty.setPadding(0, Ui.dp(this, 60), 0, 0);
            listBox.addView(empty); return;
        }
        // A single HH:mm formatter is shared by all rows, so times show the hour and minute
        // without the date.
        SimpleDateFormat tf = new SimpleDateFormat("HH:mm", Locale.getDefault());

        // ── Groups first ────────────────────────────────────────
        for (final ChatStore.Group g : groups) {
            renderGroupRow(g, tf, me);
        }

        for (final Models.Contact c : contacts) {
            // The chat id is derived with chatId, so it matches the keys that syncInbox reads from
            // /chats.
            String cid = chatId(me, c.username);
            Models.Message last = ChatStore.getLastMessage(this, cid);
            int unread = ChatStore.unreadCount(this, cid, me);

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
            int p = Ui.dp(this, 12); row.setPadding(p, Ui.dp(this,10), p, Ui.dp(this,10));

            // The display name falls back to the username when it is null or empty.
            String name = (c.displayName != null && !c.displayName.isEmpty()) ? c.displayName : c.username;
            final String fullPhoto = c.photoUrl;
            FrameLayout av = Ui.avatarView(this, name, c.photoUrl, 50);
            // fixed-size avatar with a gap to the texts
            LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(Ui.dp(this,50), Ui.dp(this,50));
            ap.rightMargin = Ui.dp(this, 12); av.setLayoutParams(ap);
            // tapping the avatar views the full-size photo
            av.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Tapping the avatar does nothing when the contact has no photo URL.
                if (fullPhoto != null && !fullPhoto.isEmpty())
                    Ui.showFullPhoto(MainActivity.this, fullPhoto, name);
            }});
            row.addView(av);

            LinearLayout texts = new LinearLayout(this); texts.setOrientation(LinearLayout.VERTICAL);
            row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
            TextView nm = new TextView(this); nm.setText(name);
            nm.setTextColor(Ui.TEXT_PRIMARY); nm.setTextSize(17f); nm.setTypeface(null, Typeface.BOLD);
            texts.addView(nm);
            TextView sub = new TextView(this);
            String subTxt;
            if (last == null) {
                // A contact with no messages yet shows their handle, for example "@alice".
                subTxt = "@" + c.username;
            } else if (last.type.equals("deleted")) {
                subTxt = "🚫 This message was deleted";
            } else if (last.type.equals("text")) {
                // Unlike group rows, one-to-one text previews carry no sender prefix.
                subTxt = last.text;
            } else if (last.type.equals("call")) {
                // The callKind field picks the label: "video" gives "Video call", any other value
                // gives "Voice call".
                subTxt = "📞 " + ("video".equals(last.callKind) ? "Video call" : "Voice call");
            } else if (last.type.equals("voice")) {
                subTxt = "🎤 Voice message";
            } else if (last.type.equals("photo")) {
                subTxt = last.viewOnce ? "👁️ Photo (view once)" : "📷 Photo";
            } else {
                // Every type not matched above is shown as a video, with 👁️ added for view-once.
                subTxt = "🎥" + (last.viewOnce ? " 👁️" : "") + " Video";
            }
            // Same 34-character cut as for group rows.
            if (subTxt.length() > 34) subTxt = subTxt.substring(0,34) + "…";
            sub.setText(subTxt); sub.setTextColor(Ui.TEXT_SECONDARY); sub.setTextSize(14f);
            texts.addView(sub);

            // right side: time + unread badge
            LinearLayout meta = new LinearLayout(this); meta.setOrientation(LinearLayout.VERTICAL); meta.setGravity(Gravity.END);
            row.addView(meta);
            if (last != null) {
                TextView time = new TextView(this); time.setText(tf.format(new Date(last.ts)));
                time.setTextColor(unread > 0 ? Ui.TEAL_LIGHT : Ui.TEXT_SECONDARY); time.setTextSize(12f);
                meta.addView(time, new LinearLayout.LayoutParams(-2, -2));
            }
            if (unread > 0) {
                TextView pill = new TextView(this); pill.setText(String.valueOf(unread));
                pill.setTextColor(0xFFFFFFFF); pill.setGravity(Gravity.CENTER); pill.setTextSize(12f);
                pill.setTypeface(null, Typeface.BOLD); Ui.circleBg(pill, Ui.TEAL_LIGHT);
                int sz = Ui.dp(this, 22);
                LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(sz, sz); pp.topMargin = Ui.dp(this,4);
                pill.setLayoutParams(pp); meta.addView(pill);
            }

            row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                Intent i = new Intent(MainActivity.this, ChatActivity.class);
                // Passing peer tells ChatActivity to open the one-to-one chat with this username.
                i.putExtra("peer", c.username); startActivity(i);
            }});
            listBox.addView(row);
            View div = new View(this); div.setBackgroundColor(Ui.ROW_DIVIDER);
            listBox.addView(div, new LinearLayout.LayoutParams(-1, Ui.dp(this,1)));
        }
    }
}
