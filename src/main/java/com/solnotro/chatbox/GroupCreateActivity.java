/*
 * Shows a form with a group name field and one checkbox row per locally saved contact, and turns
 * the checked rows into a new group. onCreate builds the views and calls loadContacts, which fills
 * the shared contacts list and the username-to-checkbox map; doCreate later reads both. Creation
 * runs as a chain of callbacks. The group record is written first, then writeUserIndex writes one
 * index entry per member, one at a time. Only after the last entry is the group saved locally and
 * the chat screen opened.
 */
package com.solnotro.chatbox;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class GroupCreateActivity extends Activity {

    private EditText     nameEt;
    private LinearLayout membersBox;
    private Button       createBtn;

    /**
     * Keyed by contact username. If two contacts shared a username, the later row's checkbox would
     * replace the earlier one here, and only the later one would be read in doCreate.
     */
    private final Map<String, CheckBox> checkMap = new HashMap<String, CheckBox>();
    private final List<Models.Contact>  contacts = new ArrayList<Models.Contact>();

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Ui.applyTheme(this);
        LinearLayout root = Ui.screenRoot(this);
        root.addView(Ui.headerWithBack(this, "New group", "Add members"));

        int pad = Ui.dp(this, 16);

        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.VERTICAL);
        top.setPadding(pad, Ui.dp(this, 12), pad, Ui.dp(this, 4));

        TextView nl = new TextView(this);
        nl.setText("Group name");
        nl.setTextColor(Ui.TEXT_SECONDARY);
        nl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        top.addView(nl);

        nameEt = Ui.input(this, "e.g. Family, Friends…");
        nameEt.setInputType(EditorInfo.TYPE_CLASS_TEXT);
        top.addView(nameEt);
        root.addView(top);

        TextView ml = new TextView(this);
        ml.setText("Members");
        ml.setTextColor(Ui.TEXT_SECONDARY);
        ml.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        ml.setPadding(pad, Ui.dp(this, 8), pad, Ui.dp(this, 4));
        root.addView(ml);

        ScrollView sv = new ScrollView(this);
        membersBox = new LinearLayout(this);
        membersBox.setOrientation(LinearLayout.VERTICAL);
        membersBox.setPadding(pad, 0, pad, pad);
        sv.addView(membersBox, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 lets the scrolling member list take whatever space is left, so
        // the create button below it stays on screen however many contacts there are.
        root.addView(sv, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        createBtn = Ui.button(this, "Create group", Ui.TEAL_LIGHT);
        createBtn.setTypeface(null, Typeface.BOLD);
        LinearLayout bottom = new LinearLayout(this);
        bottom.setPadding(pad, Ui.dp(this, 8), pad, pad);
        bottom.addView(createBtn, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(bottom);

        createBtn.setOnClickListener(new View.OnClickListener()
        { public void onClick(View v) { doCreate(); } });

        loadContacts();
    }

    private void loadContacts() {
        // Clearing all three first means a repeat call rebuilds the list instead of appending a
        // second copy of every row.
        contacts.clear();
        checkMap.clear();
        membersBox.removeAllViews();
        List<Models.Contact> saved = ChatStore.getContacts(this);
        // With no contacts, only the hint is shown and contacts stays empty, so doCreate will
        // always stop at its member-count check.
        if (saved.isEmpty()) {
            TextView tv = new TextView(this);
            tv.setText("No contacts yet.\nAdd friends first, then create a group.");
            tv.setTextColor(Ui.TEXT_SECONDARY);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(0, Ui.dp(this, 40), 0, 0);
            membersBox.addView(tv);
            return;
        }
        contacts.addAll(saved);
        for (Models.Contact c : saved) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));

            // Falls back to the username when there is no display name; the result feeds both the
            // avatar and the label.
            String nm = (c.displayName != null && !c.displayName.isEmpty()) ? c.displayName : c.username;
            row.addView(Ui.avatarView(this, nm, c.photoUrl, 44));
            ((LinearLayout.LayoutParams) row.getChildAt(0).getLayoutParams()).rightMargin = Ui.dp(this, 12);

            TextView tvN = new TextView(this);
            tvN.setText(nm);
            tvN.setTextColor(Ui.TEXT_PRIMARY);
            tvN.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.addView(tvN, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            final CheckBox cb = new CheckBox(this);
            checkMap.put(c.username, cb);
            row.addView(cb);
            row.setOnClickListener(new View.OnClickListener()
            { public void onClick(View v) { cb.setChecked(!cb.isChecked()); } });

            membersBox.addView(row);

            View d = new View(this);
            d.setBackgroundColor(Ui.ROW_DIVIDER);
            membersBox.addView(d, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 1)));
        }
    }

    private void doCreate() {
        final String name = nameEt.getText().toString().trim();
        if (name.isEmpty()) { Toast.makeText(this, "Enter a group name.", Toast.LENGTH_SHORT).show(); return; }

        // The creator, normalized, is always the first entry, so every group includes them, and
        // the loop below skips a contact with that same username.
        final String myUser = Cloud.normUser(Prefs.getUsername(this));
        final List<String> selected = new ArrayList<String>();
        selected.add(myUser);

        for (Models.Contact c : contacts) {
            CheckBox cb = checkMap.get(c.username);
            if (cb != null && cb.isChecked() && !c.username.equals(myUser))
                selected.add(c.username);
        }

        // A size under 2 means only the creator is in the list. With nothing checked, selected is
        // [me], its size is 1, and creation stops here.
        if (selected.size() < 2) {
            Toast.makeText(this, "Select at least 1 member.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabled so a second tap cannot start another creation; each failure path turns it back
        // on.
        createBtn.setEnabled(false);
        Toast.makeText(this, "Creating group…", Toast.LENGTH_SHORT).show();

        // The id is "grp_", the current time in milliseconds, an underscore, and the first 6 hex
        // characters of a random UUID, so two groups made in the same millisecond are unlikely to
        // get the same id.
        final String gid    = "grp_" + System.currentTimeMillis()
                            + "_" + UUID.randomUUID().toString().substring(0, 6);

        try {
            JSONObject meta = new JSONObject();
            meta.put("name",      name);
            JSONObject mm = new JSONObject();
            for (String u : selected) mm.put(u, true);
            meta.put("members",   mm);
            meta.put("createdBy", myUser);
            meta.put("ts",        System.currentTimeMillis());
            meta.put("photoUrl",  "");

            // The per-member index writes start only after the group record is stored, beginning
            // at index 0.
            Cloud.put(this, "/groups/" + gid, meta.toString(), new Cloud.Cb<String>() {
                public void ok(String r) { writeUserIndex(gid, selected, 0, name); }
                // If the group record fails, nothing else is written and the re-enabled button
                // lets the user retry.
                public void err(String e) {
                    createBtn.setEnabled(true);
                    Toast.makeText(GroupCreateActivity.this,
                        "Failed: " + Cloud.friendlyErr(e), Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            // Reached when building the JSON or starting the request throws. No callback will run,
            // so the button is re-enabled here.
            createBtn.setEnabled(true);
            Toast.makeText(this, "Failed to create group.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes /userGroups/{user}/{gid} for one member per call and recurses from the callback, so
     * the writes happen one at a time in list order. Success and error both move on to the next
     * index, so one failed member does not stop the rest. For members [me, a, b] it writes for me,
     * then a, then b, and the call with idx 3 finishes the group.
     */
    private void writeUserIndex(final String gid, final List<String> members,
                                final int idx, final String name) {
        if (idx >= members.size()) {
            // Joins the members with commas, for example "me,a,b", for the local group record.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < members.size(); i++) {
                if (i > 0) sb.append(",");
                sb.append(members.get(i));
            }
            ChatStore.addGroup(this, gid, name, sb.toString(), "");
            Toast.makeText(this, "Group created 👥", Toast.LENGTH_SHORT).show();
            Intent i = new Intent(this, ChatActivity.class);
            i.putExtra("groupId", gid);
            startActivity(i);
            // Finishing removes this form, so pressing Back from the chat does not return to it.
            finish();
            return;
        }
        String user = members.get(idx);
        Cloud.put(this, "/userGroups/" + user + "/" + gid, "true",
            new Cloud.Cb<String>() {
                public void ok(String r) { writeUserIndex(gid, members, idx + 1, name); }
                // Failure also advances, so the local save and the chat screen still happen even
                // if some index entries were not written.
                public void err(String e) { writeUserIndex(gid, members, idx + 1, name); }
            });
    }
}
