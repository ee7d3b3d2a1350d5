/*
 * Builds the account profile screen entirely in code: a header with the avatar, name, username and
 * a theme toggle, then a scrolling body with name and status fields, account details, Save,
 * Refresh and Log out buttons, link rows, a share button and a privacy link. Saving checks the
 * typed name against the remote usernames index on a worker thread, then stores the name locally
 * and writes it to several remote records. Picking a photo reads the chosen image into memory,
 * uploads it with Cloudinary.upload and records the returned URL both locally and remotely. Every
 * network step runs on its own thread and posts view changes back with runOnUiThread, and
 * refreshDp rebuilds the avatar whenever the photo URL or name changes.
 */
package com.solnotro.chatbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * ProfileActivity — ChatBox profile screen.
 */
public class ProfileActivity extends Activity {

    /**
     * Request code passed to startActivityForResult in pickProfilePhoto; onActivityResult ignores
     * any result that carries a different code.
     */
    private static final int REQ_DP = 201;

    private DBHelper db;
    /**
     * Name passed to Ui.avatar and Ui.showFullPhoto. It starts from the profile_name pref, falls
     * back to the username, and is replaced by the key form of the name after a save.
     */
    private String myName = "";
    private String myUser = "";
    private TextView nameView;
    /**
     * Kept as fields so saveProfile can read the typed values from its click handler.
     */
    private EditText nameInput;
    private EditText statusInput;
    /**
     * Avatar container nested inside dpStack; refreshDp clears and refills this same instance, so
     * it must not be replaced after it is added.
     */
    private FrameLayout dpWrap;
    private TextView diagView;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.applyTheme(this);
        // Any exception while building the screen reaches the outer catch, which finishes the
        // activity instead of leaving a half-built layout.
        try {
            db = new DBHelper(this);
            myUser = FirebaseAuthRest.getUsername(this);
            myName = db.getPref("profile_name", "");
            // Falls back to the username when no display name has been saved yet.
            if (myName == null || myName.isEmpty()) myName = myUser;

            LinearLayout root = Ui.screenRoot(this);
            LinearLayout header = new LinearLayout(this);
            header.setOrientation(LinearLayout.HORIZONTAL);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setBackgroundColor(Ui.TEAL_DARK);
            header.setPadding(Ui.dp(this,8), Ui.dp(this,10), Ui.dp(this,16), Ui.dp(this,10));
            TextView back = new TextView(this);
            back.setText("‹ "); back.setTextColor(0xFFFFFFFF);
            back.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            back.setPadding(Ui.dp(this,8), 0, Ui.dp(this,4), 0);
            // The back arrow only finishes this activity, returning to whatever screen opened it.
            back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
            header.addView(back);

            // A FrameLayout draws children in the order they are added, so the edit badge added
            // after dpWrap sits on top of the avatar at its bottom-end corner.
            FrameLayout dpStack = new FrameLayout(this);
            dpWrap = Ui.avatarView(this, myName, FirebaseAuthRest.getPhotoUrl(this), 48);
            LinearLayout.LayoutParams dpLp = new LinearLayout.LayoutParams(Ui.dp(this,48), Ui.dp(this,48));
            dpLp.rightMargin = Ui.dp(this,10);
            dpStack.setLayoutParams(dpLp);
            dpStack.addView(dpWrap);
            TextView edit = new TextView(this);
            edit.setText("✏️"); edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            edit.setGravity(Gravity.CENTER);
            android.graphics.drawable.GradientDrawable eb = new android.graphics.drawable.GradientDrawable();
            eb.setColor(Ui.TEAL); eb.setCornerRadius(Ui.dp(this,11)); edit.setBackground(eb);
            int badgeSize = Ui.dp(this,22);
            FrameLayout.LayoutParams elp = new FrameLayout.LayoutParams(badgeSize, badgeSize);
            elp.gravity = Gravity.BOTTOM | Gravity.END; edit.setLayoutParams(elp);
            edit.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pickProfilePhoto(); } });
            dpStack.addView(edit);
            // refreshDp later replaces this listener with one that captures the URL current at
            // rebuild time; this one reads the URL at click time and does nothing when it is
            // empty.
            dpWrap.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String url = FirebaseAuthRest.getPhotoUrl(ProfileActivity.this);
                    if (url != null && !url.isEmpty()) Ui.showFullPhoto(ProfileActivity.this, url, myName);
                }
            });
            header.addView(dpStack);

            LinearLayout left = new LinearLayout(this);
            left.setOrientation(LinearLayout.VERTICAL);
            // Width 0 with weight 1 lets the name column take all remaining header width, which
            // pushes the theme button to the right edge.
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            left.setLayoutParams(llp);
            nameView = new TextView(this);
            // "?" appears only when both the saved name and the username are empty.
            nameView.setText(myName == null || myName.isEmpty() ? "?" : myName);
            nameView.setTextColor(0xFFFFFFFF);
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            nameView.setTypeface(nameView.getTypeface(), android.graphics.Typeface.BOLD);
            left.addView(nameView);
            if (myUser != null && !myUser.isEmpty()) {
                TextView sub = new TextView(this);
                sub.setText("@" + myUser);
                sub.setTextColor(0xFFB0C4C0);
                sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                left.addView(sub);
            }
            header.addView(left);

            TextView themeBtn = new TextView(this);
            themeBtn.setText(Ui.isLight(this) ? "🌙" : "☀️");
            themeBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            themeBtn.setGravity(Gravity.CENTER);
            themeBtn.setPadding(Ui.dp(this,8), Ui.dp(this,8), Ui.dp(this,8), Ui.dp(this,8));
            themeBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // recreate() runs onCreate again, so the whole screen is rebuilt under the
                    // newly chosen theme.
                    Ui.setTheme(ProfileActivity.this, Ui.isLight(ProfileActivity.this) ? "dark" : "light");
                    recreate();
                }
            });
            header.addView(themeBtn);
            root.addView(header);

            ScrollView sv = new ScrollView(this);
            LinearLayout body = new LinearLayout(this);
            body.setOrientation(LinearLayout.VERTICAL);
            body.setPadding(Ui.dp(this,16), Ui.dp(this,16), Ui.dp(this,16), Ui.dp(this,16));
            sv.addView(body);

            body.addView(Ui.label(this, "YOUR NAME"));
            LinearLayout nc = Ui.card(this);
            nameInput = Ui.input(this, "Your name");
            // Filled from the raw pref rather than myName, so the field stays empty when no name
            // has been saved even though the header shows the username.
            nameInput.setText(db.getPref("profile_name", ""));
            nc.addView(nameInput);
            body.addView(nc);

            body.addView(Ui.label(this, "ABOUT / STATUS"));
            LinearLayout sc = Ui.card(this);
            statusInput = Ui.input(this, "Hey there! I'm using ChatBox 💬");
            statusInput.setText(db.getPref("profile_status", "Hey there! I'm using ChatBox 💬"));
            sc.addView(statusInput);
            body.addView(sc);
            // Wrapped in its own try so a failure while reading account details only drops this
            // line and does not finish the activity through the outer catch.
            try {
                String em = FirebaseAuthRest.getEmail(this);
                String uid = FirebaseAuthRest.getUid(this);
                if ((em != null && !em.isEmpty()) || (uid != null && !uid.isEmpty())) {
                    TextView det = new TextView(this);
                    // A uid longer than 10 characters is cut to its first 10 plus "..."; for
                    // example, a 28-character uid shows 13 characters. A uid of 10 or fewer
                    // characters is shown whole.
                    String uidShort = uid != null && uid.length() > 10 ? uid.substring(0, 10) + "..." : uid;
                    // A null email becomes an empty string, and the ID line is left out when uid
                    // is null, so an account with only an email shows just the lock and the email.
                    det.setText("🔒 " + (em == null ? "" : em) + (uid != null ? "\nID: " + uidShort : ""));
                    det.setTextColor(Ui.TEXT_SECONDARY);
                    det.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    det.setGravity(Gravity.CENTER);
                    det.setPadding(0, Ui.dp(this,12), 0, 0);
                    body.addView(det);
                }
            } catch (Exception e) {}
            try {
                TextView mail = new TextView(this);
                mail.setText("✉️ contact@studio.example");
                mail.setTextColor(Ui.ACCENT);
                mail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                mail.setTypeface(mail.getTypeface(), android.graphics.Typeface.BOLD);
                mail.setGravity(Gravity.CENTER);
                mail.setPadding(0, Ui.dp(this,8), 0, 0);
                body.addView(mail);
            } catch (Exception e) {}

            LinearLayout btns = new LinearLayout(this);
            btns.setOrientation(LinearLayout.HORIZONTAL);
            btns.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams brlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            brlp.topMargin = Ui.dp(this,12);
            btns.setLayoutParams(brlp);

            // One params object is shared by all three buttons: width 0 and weight 1 give each an
            // equal third of the row, with a 4dp gap on each side.
            LinearLayout.LayoutParams bwlp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            bwlp.leftMargin = Ui.dp(this,4); bwlp.rightMargin = Ui.dp(this,4);

            Button save = Ui.button(this, "💾 Save", Ui.TEAL_LIGHT);
            save.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            save.setPadding(Ui.dp(this,8), Ui.dp(this,8), Ui.dp(this,8), Ui.dp(this,8));
            save.setLayoutParams(bwlp);
            save.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { saveProfile(); } });
            btns.addView(save);

            Button refreshBtn = Ui.button(this, "↻ Refresh", Ui.BG_INPUT);
            refreshBtn.setTextColor(Ui.TEXT_PRIMARY);
            refreshBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            refreshBtn.setPadding(Ui.dp(this,8), Ui.dp(this,8), Ui.dp(this,8), Ui.dp(this,8));
            refreshBtn.setLayoutParams(bwlp);
            refreshBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Disabled until the result is posted, so repeated taps cannot start
                    // overlapping checks.
                    refreshBtn.setEnabled(false);
                    // The token fetch and the backend check are network calls, so they run on a
                    // worker thread; the button state and the toast are changed back on the UI
                    // thread.
                    new Thread(new Runnable() { public void run() {
                        boolean ok = false;
                        try {
                            String tk = FirebaseAuthRest.getValidIdToken(ProfileActivity.this);
                            // Succeeds only when a non-empty token was obtained and the backend
                            // reports itself available; any exception leaves ok false and shows
                            // the offline toast.
                            ok = tk != null && !tk.isEmpty() && FirebaseRest.isBackendAvailable();
                        } catch (Exception e) {}
                        final boolean res = ok;
                        runOnUiThread(new Runnable() { public void run() {
                            refreshBtn.setEnabled(true);
                            Toast.makeText(ProfileActivity.this,
                                res ? "Connection OK ✓" : "Still offline. Check internet.", Toast.LENGTH_SHORT).show();
                        }});
                    }}).start();
                }
            });
            btns.addView(refreshBtn);

            Button logoutBtn = Ui.button(this, "Log out", Ui.BG_INPUT);
            logoutBtn.setTextColor(Ui.RED);
            logoutBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            logoutBtn.setPadding(Ui.dp(this,8), Ui.dp(this,8), Ui.dp(this,8), Ui.dp(this,8));
            logoutBtn.setLayoutParams(bwlp);
            logoutBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // The stored session and the token held by FirebaseRest are both cleared
                        // before MainActivity starts, so it starts with no credentials.
                        FirebaseAuthRest.clearSession(ProfileActivity.this);
                        FirebaseRest.setIdToken(null);
                        Toast.makeText(ProfileActivity.this, "Logged out. Login required.", Toast.LENGTH_SHORT).show();
                        Intent ii = new Intent(ProfileActivity.this, MainActivity.class);
                        // NEW_TASK together with CLEAR_TASK empties the current task, so Back
                        // cannot return to this or any earlier screen.
                        ii.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(ii);
                        finish();
                    } catch (Exception e) {}
                }
            });
            btns.addView(logoutBtn);
            body.addView(btns);

            body.addView(Ui.label(this, "OUR WEBSITES"));
            LinearLayout wc = Ui.card(this);
            addLinkRow(wc, "Example Studio", "https://studio.example/");
            addLinkRow(wc, "Free Tools", "https://studio.example/Freetools/");
            addLinkRow(wc, "Cybersecurity", "https://studio.example/Cybersecurity/");
            body.addView(wc);

            body.addView(Ui.label(this, "YOUTUBE CHANNELS"));
            LinearLayout yc = Ui.card(this);
            addLinkRow(yc, "Channel One", "https://www.youtube.com/@ExampleChannelOne");
            addLinkRow(yc, "Channel Two", "https://www.youtube.com/@ExampleChannelTwo");
            addLinkRow(yc, "Channel Three", "https://www.youtube.com/@ExampleChannelThree");
            addLinkRow(yc, "Channel Four", "https://www.youtube.com/@ExampleChannelFour");
            body.addView(yc);

            Button share = Ui.button(this, "📤 Share ChatBox", Ui.TEAL);
            LinearLayout.LayoutParams shlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            shlp.topMargin = Ui.dp(this,12);
            body.addView(share, shlp);
            share.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // An ACTION_SEND text intent wrapped in a chooser lets the user pick any
                        // app that accepts text/plain.
                        Intent si = new Intent(Intent.ACTION_SEND);
                        si.setType("text/plain");
                        si.putExtra(Intent.EXTRA_TEXT,
                            "Try ChatBox - Fast & Secure Messaging!\nDownload: https://studio.example/");
                        startActivity(Intent.createChooser(si, "Share ChatBox"));
                    } catch (Exception e) {}
                }
            });

            TextView priv = new TextView(this);
            priv.setText("Privacy Policy");
            priv.setTextColor(Ui.TICK_BLUE);
            priv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            priv.setGravity(Gravity.CENTER);
            priv.setPadding(0, Ui.dp(this,16), 0, 0);
            priv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try { startActivity(new Intent(ProfileActivity.this, PrivacyPolicyActivity.class)); }
                    catch (Exception e) {}
                }
            });
            body.addView(priv);

            Ui.addDeveloperButton(this, body);

            TextView tx = new TextView(this);
            tx.setText("App developed by Example Developer");
            tx.setTextColor(Ui.TEXT_SECONDARY); tx.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tx.setGravity(Gravity.CENTER); tx.setPadding(0, Ui.dp(this,4), 0, Ui.dp(this,16));
            body.addView(tx);
            // Height 0 with weight 1 makes the scroll view fill the space under the header, so
            // only the body scrolls.
            root.addView(sv, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            // The avatar is drawn first from the locally stored URL; syncPhotoFromServer may
            // replace it once the server copy is read.
            refreshDp();
            syncPhotoFromServer();
        } catch (Exception e) { finish(); }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Rebuilds the avatar from scratch: removeAllViews drops the old children, a text avatar for
     * myName is added, and a hidden ImageView is stacked above it. Both views are then handed to
     * Ui.loadPhoto when a URL exists. Because the old children are removed first, calling it again
     * after the name or URL changes does not stack duplicate views. It returns early when dpWrap
     * was never created.
     */
    private void refreshDp() {
        try {
            if (dpWrap == null) return;
            String url = FirebaseAuthRest.getPhotoUrl(this);
            int sz = Ui.dp(this,48);
            dpWrap.removeAllViews();
            TextView t = Ui.avatar(this, myName, 48);
            t.setLayoutParams(new FrameLayout.LayoutParams(sz, sz));
            dpWrap.addView(t);
            ImageView im = new ImageView(this);
            im.setScaleType(ImageView.ScaleType.CENTER_CROP);
            im.setLayoutParams(new FrameLayout.LayoutParams(sz, sz));
            // Starts GONE, so when there is no URL the image stays hidden and only the text avatar
            // shows.
            im.setVisibility(View.GONE);
            dpWrap.addView(im);
            if (url != null && !url.isEmpty()) Ui.loadPhoto(this, url, im, t, 48);
            // The new listener captures the URL read above, so each rebuild also updates which
            // photo a tap opens.
            dpWrap.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { if (url != null && !url.isEmpty()) Ui.showFullPhoto(ProfileActivity.this, url, myName); }
            });
        } catch (Exception e) {}
    }

    /**
     * Reads users/<uid> on a worker thread and adopts the server's photoUrl when it is non-empty
     * and differs from the local one, then rebuilds the avatar on the UI thread. An empty server
     * value never clears the local URL, and nothing happens when there is no uid or the fetch
     * returns null.
     */
    private void syncPhotoFromServer() {
        new Thread(new Runnable() { public void run() {
            try {
                String myUid = FirebaseAuthRest.getUid(ProfileActivity.this);
                if (myUid == null || myUid.isEmpty()) return;
                JSONObject me = FirebaseRest.get("users/" + myUid);
                if (me == null) return;
                String serverUrl = me.optString("photoUrl", "");
                String localUrl = FirebaseAuthRest.getPhotoUrl(ProfileActivity.this);
                if (serverUrl != null && !serverUrl.isEmpty() && !serverUrl.equals(localUrl)) {
                    FirebaseAuthRest.setPhotoUrl(ProfileActivity.this, serverUrl);
                    runOnUiThread(new Runnable() { public void run() { refreshDp(); } });
                }
            } catch (Exception e) {}
        }}).start();
    }

    /**
     * Adds a two-line row with the name above the URL; a tap opens the URL with ACTION_VIEW, and
     * if startActivity throws, for example because no app handles the link, a toast is shown
     * instead.
     */
    private void addLinkRow(LinearLayout parent, final String name, final String url) {
        try {
            TextView tv = new TextView(this);
            tv.setText(name + "\n" + url);
            tv.setTextColor(Ui.TICK_BLUE);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tv.setPadding(Ui.dp(this,4), Ui.dp(this,8), Ui.dp(this,4), Ui.dp(this,8));
            tv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        Intent it = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
                        startActivity(it);
                    } catch (Exception e) {
                        Toast.makeText(ProfileActivity.this, "Cannot open link", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            parent.addView(tv);
        } catch (Exception e) {}
    }

    /**
     * CATEGORY_OPENABLE limits the picker to documents that can be opened as streams, which
     * onActivityResult needs because it reads the image through openInputStream.
     */
    private void pickProfilePhoto() {
        try {
            Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            it.addCategory(Intent.CATEGORY_OPENABLE);
            it.setType("image/*");
            startActivityForResult(it, REQ_DP);
        } catch (Exception e) {
            Toast.makeText(this, "Cannot open gallery", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Trims both fields and rejects an empty name. When the new name has the same safeKey as the
     * saved one, it saves at once without a lookup. Otherwise it checks the usernames index on a
     * worker thread and saves only when the name is free or already owned by this uid. For
     * example, "  Sam " is trimmed to "Sam" before any comparison.
     */
    private void saveProfile() {
        try {
            final String n = nameInput.getText().toString().trim();
            final String st = statusInput.getText().toString().trim();
            if (n.isEmpty()) { Toast.makeText(this, "Name can't be empty", Toast.LENGTH_SHORT).show(); return; }

            String oldName;
            try { oldName = db.getPref("profile_name", ""); } catch (Exception e) { oldName = ""; }
            boolean sameAsBefore;
            // If safeKey throws, the names are treated as different, so the remote ownership check
            // still runs.
            try { sameAsBefore = FirebaseRest.safeKey(n).equals(FirebaseRest.safeKey(oldName)); } catch (Exception e) { sameAsBefore = false; }
            if (sameAsBefore) { doSaveProfile(n, st); return; }

            Toast.makeText(this, "Checking username...", Toast.LENGTH_SHORT).show();
            new Thread(new Runnable() { public void run() {
                // 0 = free or already ours, 1 = taken by another user, 2 = lookup failed
                int result = 2;
                try {
                    String myUid = FirebaseAuthRest.getUid(ProfileActivity.this);
                    // A null uid becomes "", so any index entry with a non-empty owner counts as
                    // taken.
                    if (myUid == null) myUid = "";
                    JSONObject idx = FirebaseRest.get("usernames/" + FirebaseRest.safeKey(n));
                    String owner = idx == null ? "" : idx.optString("uid", "");
                    // With no index entry, idx is null and owner is "", giving 0; an owner equal
                    // to myUid also gives 0; any other owner gives 1.
                    result = (owner == null || owner.isEmpty() || owner.equals(myUid)) ? 0 : 1;
                } catch (Exception e) { result = 2; }
                final int finalResult = result;
                // The outcome is handled on the UI thread because doSaveProfile changes views and
                // shows toasts.
                runOnUiThread(new Runnable() { public void run() {
                    try {
                        if (finalResult == 1) Toast.makeText(ProfileActivity.this, "Ye username pehle se liya hua hai, koi aur rakhen", Toast.LENGTH_LONG).show();
                        else if (finalResult == 2) Toast.makeText(ProfileActivity.this, "Network error, dobara try karen", Toast.LENGTH_LONG).show();
                        else doSaveProfile(n, st);
                    } catch (Exception e) {}
                }});
            }}).start();
        } catch (Exception e) { Toast.makeText(this, "Couldn't save", Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Updates local state first: username, prefs, myName, header text and avatar. It then updates
     * the remote records on a worker thread: users/<uid>, the usernames/<key> index entry, the
     * users/<key> record and the emails entry. The success toast appears right away, and the
     * thread swallows any failure, so the toast does not confirm the remote writes.
     */
    private void doSaveProfile(final String n, final String st) {
        try {
            // The account name is the typed name's key form, as at sign-up.
            final String k = FirebaseRest.safeKey(n), oldUser = FirebaseAuthRest.getUsername(this);
            // oldUser was read before this overwrite, so the worker thread can still find the
            // record stored under the previous name.
            try { FirebaseAuthRest.setUsername(this, k); } catch (Exception e) {}
            db.setPref("profile_name", k);
            // An empty status is stored as the default text rather than as an empty string.
            db.setPref("profile_status", st.isEmpty() ? "Hey there! I'm using ChatBox 💬" : st);
            myName = k;
            if (nameView != null) nameView.setText(k);
            // Rebuilt so the text avatar reflects the new myName.
            refreshDp();

            new Thread(new Runnable() { public void run() {
                try {
                    String myUid = FirebaseAuthRest.getUid(ProfileActivity.this);
                    if (myUid == null || myUid.isEmpty()) return;
                    JSONObject u = new JSONObject();
                    // The typed name is sent as written, while username and the index path use its
                    // key form.
                    u.put("name", n);
                    u.put("username", k);
                    FirebaseRest.patch("users/" + myUid, u);
                    JSONObject idx = new JSONObject();
                    idx.put("uid", myUid);
                    // Writing this uid as owner means later lookups in saveProfile by other
                    // accounts will see the name as taken.
                    FirebaseRest.put("usernames/" + k, idx);
                    // The log-in, sign-up and friends' lookups read the profile (and photo) under
                    // users/<name> and the name under emails/<email>.
                    JSONObject rec = FirebaseRest.get("users/" + FirebaseRest.safeKey(oldUser));
                    // The old record is read before the new key is written; when nothing exists
                    // under the old name, a new object holding only the name is sent.
                    FirebaseRest.patch("users/" + k, (rec == null ? new JSONObject() : rec).put("name", n));
                    FirebaseRest.put("emails/" + VerifyEmailActivity.emailKey(FirebaseAuthRest.getEmail(ProfileActivity.this)), new JSONObject().put("username", k));
                } catch (Exception e) {}
            }}).start();
            Toast.makeText(this, "Profile saved ✅", Toast.LENGTH_SHORT).show();
        } catch (Exception e) { Toast.makeText(this, "Couldn't save", Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Handles only a successful REQ_DP result that carries a content URI; cancelled picks and
     * other requests return at once.
     */
    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req != REQ_DP || res != RESULT_OK || data == null || data.getData() == null) return;
        try {
            java.io.InputStream in = getContentResolver().openInputStream(data.getData());
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            // Reads in 8192-byte chunks while total counts every byte written to bos.
            byte[] buf = new byte[8192]; int n; long total = 0;
            // stop reading once more than 8 MB has been read
            while ((n = in.read(buf)) > 0) {
                bos.write(buf, 0, n); total += n;
                // A photo over 8388608 bytes (8 MiB) is refused rather than uploaded cut short.
                if (total > 8388608) { in.close(); Toast.makeText(this, "Photo is too large (8 MB at most).", Toast.LENGTH_LONG).show(); return; }
            }
            in.close();
            // The limit uses a strict greater-than, so a file of exactly 8388608 bytes is accepted
            // and one of 8388609 bytes is refused.
            final byte[] bytes = bos.toByteArray();
            Toast.makeText(this, "Uploading photo…", Toast.LENGTH_SHORT).show();
            // The file name includes the current time in milliseconds, so each upload gets a
            // different name.
            Cloudinary.upload(this, bytes, "dp_" + System.currentTimeMillis() + ".jpg", "photo", new Cloudinary.Cb() {
                // Stores the returned URL locally at once, sends it to the remote records on a
                // separate thread, and rebuilds the avatar on the UI thread, since the callback's
                // thread is not assumed to be the UI thread.
                public void ok(final String url) {
                    FirebaseAuthRest.setPhotoUrl(ProfileActivity.this, url);
                    new Thread(new Runnable() { public void run() {
                        try {
                            String myUid = FirebaseAuthRest.getUid(ProfileActivity.this);
                            if (myUid == null || myUid.isEmpty()) return;
                            JSONObject u = new JSONObject(); u.put("photoUrl", url);
                            // The same one-field object is sent to both the uid record and the
                            // record keyed by the current username.
                            FirebaseRest.patch("users/" + myUid, u);
                            // Friends' home lists and the next log-in read it under the username.
                            FirebaseRest.patch("users/" + FirebaseRest.safeKey(FirebaseAuthRest.getUsername(ProfileActivity.this)), u);
                        } catch (Exception e) {}
                    }}).start();
                    runOnUiThread(new Runnable() { public void run() {
                        refreshDp();
                        Toast.makeText(ProfileActivity.this, "Profile photo updated ✓", Toast.LENGTH_SHORT).show();
                    }});
                }
                // Upload errors are reported on the UI thread.
                public void err(final String msg) {
                    runOnUiThread(new Runnable() { public void run() {
                        // A message is shown as is only when it is non-null and under 120
                        // characters; a 200-character message, for example, is replaced by the
                        // generic text.
                        Toast.makeText(ProfileActivity.this, msg != null && msg.length() < 120 ? msg : "Upload failed. Check internet.", Toast.LENGTH_LONG).show();
                    }});
                }
            });
        } catch (Exception e) { Toast.makeText(this, "Cannot read image.", Toast.LENGTH_SHORT).show(); }
    }
}
