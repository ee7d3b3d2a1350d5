/*
 * Turns a typed username into a contact and an open chat. addFriend normalizes the input, rejects
 * an empty name or the user's own name, and looks up /users/{name} through Cloud. When a record
 * exists, it saves the contact with ChatStore and starts ChatActivity for that peer.
 */
package com.solnotro.chatbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.json.JSONObject;

/** Adds a friend by username (their /users record) and opens the chat with them. */
public class NewChatActivity extends Activity {

    private EditText userEt;
    private Button addBtn;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Ui.applyTheme(this);
        LinearLayout root = Ui.screenRoot(this);
        root.addView(Ui.headerWithBack(this, "New chat", "Add a friend by username"));

        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 16);
        body.setPadding(pad, pad, pad, pad);
        body.addView(Ui.label(this, "USERNAME"));
        LinearLayout card = Ui.card(this);
        userEt = Ui.input(this, "e.g. alice");
        card.addView(userEt);
        body.addView(card);
        addBtn = Ui.button(this, "Start chat", Ui.TEAL_LIGHT);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(this, 16);
        body.addView(addBtn, lp);
        root.addView(body);
        addBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { addFriend(); } });
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }

    private void addFriend() {
        // Normalizing first means " Alice " and "alice" look up the same record.
        final String peer = Cloud.normUser(userEt.getText().toString());
        if (peer.isEmpty()) { toast("Enter a username."); return; }
        // Both names are normalized. A null own username becomes "", which never equals a
        // non-empty peer.
        if (peer.equals(Cloud.normUser(Prefs.getUsername(this)))) { toast("That's you. Enter a friend's username."); return; }
        // Stays disabled until either callback runs, so repeated taps can't start parallel
        // lookups.
        addBtn.setEnabled(false);
        Cloud.get(this, "/users/" + peer, new Cloud.Cb<String>() {
            public void ok(String body) {
                addBtn.setEnabled(true);
                // Cloud.get answers the text "null" when the path holds no record.
                if (body == null || body.trim().equals("null")) { toast("No user @" + peer + " found."); return; }
                String name = peer, photo = "";
                // A record that isn't a JSON object still adds the friend, with the username as
                // the name and no photo.
                try { JSONObject o = new JSONObject(body); name = o.optString("name", peer); photo = o.optString("photoUrl", ""); }
                catch (Exception ignored) {}
                ChatStore.addContact(NewChatActivity.this, peer, name, photo);
                Intent i = new Intent(NewChatActivity.this, ChatActivity.class);
                i.putExtra("peer", peer);
                startActivity(i);
                // Finishing removes this screen, so pressing back in the chat skips it.
                finish();
            }
            public void err(String e) { addBtn.setEnabled(true); toast(Cloud.friendlyErr(e)); }
        });
    }
}
