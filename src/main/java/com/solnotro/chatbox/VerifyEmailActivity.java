/*
 * Drives the last step of email-link sign-in: it restores the pending mode, email, username,
 * display name and uid from the launching intent or from Prefs, builds the screen in code, and
 * accepts a pasted link whose oobCode is exchanged through Cloud.signInWithEmailLink. On success
 * the static finishAuth handles the two modes. For a signup it writes the /users and /emails
 * records; for a login it looks up the username and profile by email. startMain then stores the
 * session in Prefs, clears the pending values and opens MainActivity as a fresh task. Resend sits
 * behind a 60-second countdown, and a busy flag blocks verify and resend while a sign-in request
 * is in flight.
 */
package com.solnotro.chatbox;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Shown after an email sign-in link is sent. The user taps the link in their
 * email (or pastes it here) to finish signing in; resend unlocks after 60s.
 */
public class VerifyEmailActivity extends Activity {

    private static final int WA_DARK = Color.parseColor("#075E54");
    private static final int WA_TEAL = Color.parseColor("#128C7E");
    private static final int WA_GREEN = Color.parseColor("#25D366");
    private static final int WA_BG = Color.parseColor("#ECE5DD");
    private static final int WA_BG_DARK = Color.parseColor("#0B141A");

    /**
     * Created while the activity is constructed, so it posts to that thread's looper, and
     * resendTick can update btnResend directly.
     */
    private final Handler handler = new Handler();
    /**
     * Filled in onCreate, each from its intent extra first and from Prefs when the extra is
     * missing; email is required, the others may stay null.
     */
    private String mode, email, username, displayName, uid;
    /**
     * Seconds left before resend is allowed again; resendTick counts it down to zero.
     */
    private int resendSecs = 0;
    private boolean dark = false;

    private Button btnResend;

    private int dp(int px) { return Ui.dp(this, px); }

    /**
     * Self-rescheduling countdown: each run shows the current count, decrements it and posts
     * itself one second later. When the count is zero it re-enables the button and stops posting.
     * Example: after startCooldown the label reads 60s, then 59s, down to 1s, and on the next run
     * the button reads "Resend link" again.
     */
    private final Runnable resendTick = new Runnable() {
        @Override public void run() {
            if (resendSecs <= 0) {
                btnResend.setEnabled(true); btnResend.setText("Resend link");
                return;
            }
            btnResend.setEnabled(false);
            btnResend.setText("Resend link (" + resendSecs + "s)");
            resendSecs--;
            handler.postDelayed(resendTick, 1000);
        }
    };

    /**
     * Removing pending ticks before posting keeps a single countdown chain alive, so a resend
     * during a running cooldown restarts from 60 instead of running two chains that each decrement
     * every second.
     */
    private void startCooldown() { resendSecs = 60; handler.removeCallbacks(resendTick); handler.post(resendTick); }
    /**
     * Stops the pending tick so the countdown does not keep posting after the activity is
     * destroyed.
     */
    @Override protected void onDestroy() { handler.removeCallbacks(resendTick); super.onDestroy(); }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.applyTheme(this);
        // dark selects between the two colour sets used throughout the layout below.
        dark = "dark".equals(Prefs.getTheme(this));

        Intent in = getIntent();
        mode = in.getStringExtra("mode");
        email = in.getStringExtra("email");
        username = in.getStringExtra("username");
        displayName = in.getStringExtra("displayName");
        uid = in.getStringExtra("uid");
        // Each missing extra falls back to the values saved in Prefs, so the screen can rebuild
        // its state when opened without extras.
        if (mode == null) mode = Prefs.getPendingMode(this);
        if (email == null) email = Prefs.getPendingEmail(this);
        if (username == null) username = Prefs.getPendingUsername(this);
        if (displayName == null) displayName = Prefs.getPendingName(this);
        // uid falls back to the stored uid rather than to a pending value.
        if (uid == null) uid = Prefs.getUid(this);

        // Without an email nothing can be verified or resent, so the user is sent to
        // RegisterActivity before any layout is built. The return skips the rest of onCreate,
        // including startCooldown.
        if (email == null || email.isEmpty()) {
            Toast.makeText(this, "Session expired. Please try again.", Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, RegisterActivity.class));
            finish(); return;
        }

        final int textColor = Color.parseColor(dark ? "#E9EDEF" : "#111B21");
        final int subColor = Color.parseColor(dark ? "#8696A0" : "#667781");
        final int cardBg = dark ? Color.parseColor("#1F2C34") : Color.WHITE;
        final int subtleBg = dark ? Color.parseColor("#2A3942") : Color.parseColor("#F0F2F5");

        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        sv.setBackgroundColor(dark ? WA_BG_DARK : WA_BG);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        sv.addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout hero = new LinearLayout(this);
        hero.setOrientation(LinearLayout.VERTICAL);
        hero.setGravity(Gravity.CENTER);
        GradientDrawable heroBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{WA_DARK, WA_TEAL});
        // Radii are x/y pairs for top-left, top-right, bottom-right and bottom-left, so only the
        // two bottom corners are rounded, to 28dp.
        heroBg.setCornerRadii(new float[]{0,0,0,0, dp(28),dp(28), dp(28),dp(28)});
        hero.setBackground(heroBg);
        hero.setPadding(dp(24), dp(40), dp(24), dp(32));
        root.addView(hero, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        FrameLayout ring = new FrameLayout(this);
        int rsz = dp(110);
        FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(rsz, rsz);
        rlp.gravity = Gravity.CENTER;
        hero.addView(ring, rlp);
        View ringBg = new View(this);
        GradientDrawable circle = new GradientDrawable(); circle.setShape(GradientDrawable.OVAL); circle.setColor(Color.WHITE); ringBg.setBackground(circle);
        ring.addView(ringBg, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        TextView glyph = new TextView(this); glyph.setText("✉️"); glyph.setTextSize(52); glyph.setGravity(Gravity.CENTER);
        ring.addView(glyph, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        TextView heroTitle = new TextView(this); heroTitle.setText("Check your email");
        heroTitle.setTextSize(26); heroTitle.setTypeface(null, Typeface.BOLD);
        heroTitle.setTextColor(Color.WHITE); heroTitle.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams htlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        htlp.topMargin = dp(14); hero.addView(heroTitle, htlp);
        TextView heroSub = new TextView(this);
        heroSub.setText("A verification link was sent to\n" + email);
        heroSub.setTextSize(15); heroSub.setTextColor(Color.parseColor("#D1F4CC"));
        heroSub.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams hslp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        hslp.topMargin = dp(8); hero.addView(heroSub, hslp);

        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(20), 0, dp(20), dp(24));
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The negative top margin pulls the body, and with it the card, 24dp up so it overlaps the
        // bottom of the hero.
        blp.topMargin = -dp(24); root.addView(body, blp);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable cardShape = new GradientDrawable(); cardShape.setColor(cardBg); cardShape.setCornerRadius(dp(22)); cardShape.setStroke(dp(1), Color.parseColor(dark ? "#2A3942" : "#E5E5E5"));
        card.setBackground(cardShape); card.setElevation(dp(6)); card.setPadding(dp(22), dp(24), dp(22), dp(24));
        body.addView(card, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        String[] steps = new String[]{
                "1.  Open your email app (Gmail etc.)",
                "2.  Find our email and TAP the login link",
                "3.  ChatBox opens and verifies you automatically"
        };
        for (String s : steps) {
            TextView st = new TextView(this); st.setText(s);
            st.setTextSize(15); st.setTextColor(textColor);
            LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            slp.topMargin = dp(6); card.addView(st, slp);
        }
        TextView sec = new TextView(this);
        sec.setText("Every login needs this step — it keeps fake accounts out.");
        sec.setTextSize(13); sec.setTextColor(subColor); sec.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams seclp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        seclp.topMargin = dp(16); seclp.bottomMargin = dp(4); card.addView(sec, seclp);

        // I tapped the link button — reminds the user how the link opens the app
        Button btnTapped = greenButton("I tapped the link — Continue");
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tlp.topMargin = dp(12); card.addView(btnTapped, tlp);
        // This button starts no verification; it only explains that tapping the link opens the app
        // and points to the paste field.
        btnTapped.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Toast.makeText(VerifyEmailActivity.this,
                        "The app opens automatically when you tap the link. If nothing opened, paste the link below instead.",
                        Toast.LENGTH_LONG).show();
            }
        });

        // Kept in a field because resendTick and resend change its text and enabled state; it must
        // exist before startCooldown runs at the end of onCreate.
        btnResend = new Button(this);
        btnResend.setText("Resend link");
        btnResend.setTextColor(textColor);
        btnResend.setTextSize(15); btnResend.setTypeface(null, Typeface.BOLD);
        btnResend.setAllCaps(false);
        GradientDrawable rbg = new GradientDrawable(); rbg.setColor(subtleBg); rbg.setCornerRadius(dp(28));
        btnResend.setBackground(rbg);
        btnResend.setPadding(dp(20), dp(13), dp(20), dp(13));
        LinearLayout.LayoutParams rlpBtn = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rlpBtn.topMargin = dp(12); card.addView(btnResend, rlpBtn);
        btnResend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { resend(); }
        });

        TextView pasteHint = new TextView(this);
        pasteHint.setText("Link didn't open the app?  Paste it here:");
        pasteHint.setTextColor(subColor); pasteHint.setTextSize(14); pasteHint.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams phlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        phlp.topMargin = dp(20); card.addView(pasteHint, phlp);
        final EditText etLink = new EditText(this);
        etLink.setHint("Paste the email link here");
        etLink.setTextColor(textColor); etLink.setHintTextColor(subColor);
        etLink.setTextSize(14);
        GradientDrawable ebg = new GradientDrawable(); ebg.setColor(subtleBg); ebg.setCornerRadius(dp(16));
        etLink.setBackground(ebg); etLink.setPadding(dp(16), dp(14), dp(16), dp(14));
        LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        elp.topMargin = dp(8); card.addView(etLink, elp);
        // btnVerify is a field so setBusy can change it from the Cloud callbacks and, through
        // idle, from finishAuth.
        btnVerify = greenButton("Verify link");
        LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        vlp.topMargin = dp(12); card.addView(btnVerify, vlp);
        btnVerify.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // extractOob gives null for blank input or text that is neither a link carrying an
            // oobCode nor a long bare code, and then nothing is sent.
            String oob = extractOob(etLink.getText().toString());
            if (oob == null) { Toast.makeText(VerifyEmailActivity.this, "That does not look like a verification link.", Toast.LENGTH_LONG).show(); return; }
            verifyCode(oob);
        }});

        TextView foot = new TextView(this);
        foot.setText("App developed by Jordan Sample");
        foot.setTextColor(subColor); foot.setTextSize(12); foot.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        flp.topMargin = dp(20); body.addView(foot, flp);

        // Starting the cooldown here locks resend for 60 seconds as soon as the screen appears.
        setContentView(sv);
        startCooldown();
    }

    private Button btnVerify;
    /**
     * True from the start of a verification until a step fails; verifyCode and resend both return
     * at once while it is set. It is not cleared on success because the screen finishes.
     */
    private boolean busy = false;

    /**
     * Shared style for the two primary buttons: white bold text on a left-to-right gradient pill
     * with elevation.
     */
    private Button greenButton(String text) {
        Button b = new Button(this); b.setText(text); b.setTextColor(Color.WHITE);
        b.setTextSize(16); b.setTypeface(null, Typeface.BOLD); b.setAllCaps(false);
        GradientDrawable gg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{WA_GREEN, WA_TEAL});
        gg.setCornerRadius(dp(28));
        b.setBackground(gg); b.setElevation(dp(4));
        b.setPadding(dp(20), dp(15), dp(20), dp(15));
        return b;
    }

    /**
     * Only the verify button reflects the busy state; the resend button keeps its own countdown
     * label.
     */
    private void setBusy(boolean value) {
        busy = value;
        btnVerify.setEnabled(!value);
        btnVerify.setText(value ? "Verifying…" : "Verify link");
    }

    /**
     * Repeated taps while busy are dropped. On success the uid is read from Prefs at callback time
     * instead of the uid field, and finishAuth takes over with the saved mode, email, username and
     * display name.
     */
    private void verifyCode(String oob) {
        if (busy) return;
        setBusy(true);
        Cloud.signInWithEmailLink(this, email, oob, new Cloud.Cb<String>() {
            public void ok(String body) {
                finishAuth(VerifyEmailActivity.this, mode, email, username,
                        displayName, Prefs.getUid(VerifyEmailActivity.this));
            }
            // The error path clears busy; on success finishAuth takes over navigation, and clears
            // it when a later step fails.
            public void err(String message) {
                setBusy(false);
                Toast.makeText(VerifyEmailActivity.this, "That link is invalid or expired. Resend or paste a fresh link.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Ignored during a verification. The button is locked and labelled as sending until the reply:
     * success starts a new 60-second cooldown, failure unlocks it at once and shows the message
     * from Cloud.friendlyErr.
     */
    private void resend() {
        if (busy) return;
        btnResend.setEnabled(false); btnResend.setText("Sending…");
        Cloud.sendSignInLink(this, email, new Cloud.Cb<Void>() {
            public void ok(Void v) {
                Toast.makeText(VerifyEmailActivity.this, "A fresh link was sent to " + email, Toast.LENGTH_SHORT).show();
                startCooldown();
            }
            public void err(String message) {
                btnResend.setEnabled(true); btnResend.setText("Resend link");
                Toast.makeText(VerifyEmailActivity.this, Cloud.friendlyErr(message), Toast.LENGTH_LONG).show();
            }
        });
    }

    /* ================= shared auth helpers ================= */

    static String emailKey(String e) {
        return e == null ? "" : e.toLowerCase(Locale.US).replace('.', ',');
    }

    /** Pull the oobCode out of a pasted email link, or accept a bare code. */
    static String extractOob(String link) {
        if (link == null) return null;
        try {
            String s = link.trim();
            if (s.isEmpty()) return null;
            // A link's oobCode query parameter wins; for text such as
            // "...?mode=signIn&oobCode=ABC123" this returns "ABC123". Text without that parameter
            // yields null here and falls to the bare-code check.
            String val = Uri.parse(s).getQueryParameter("oobCode");
            if (val != null && !val.isEmpty()) return val;
            // Otherwise the whole text counts as a bare code only if it has no space, no "://" and
            // more than 20 characters. A 21-character token passes; a short word or a link lacking
            // oobCode returns null, as does any parsing exception.
            if (!s.contains(" ") && !s.contains("://") && s.length() > 20) return s;
        } catch (Exception ignored) {}
        return null;
    }

    static String parseUsername(String raw) {
        // Decodes the body of an /emails/<key> read. A blank body or the literal "null" means no
        // record. A JSON object gives its username field, or null when that is absent or empty.
        // Any other text is returned with every double quote removed, so "\"ann\"" becomes ann,
        // and malformed JSON yields null.
        if (raw == null) return null;
        try {
            String r = raw.trim();
            if (r.equals("null") || r.isEmpty()) return null;
            if (r.startsWith("{")) {
                String u = new JSONObject(r).optString("username", "");
                return u.isEmpty() ? null : u;
            }
            return r.replace("\"", "");
        } catch (Exception e) { return null; }
    }

    /**
     * Register: save /users + /emails for the username chosen at signup, enter
     * the app. Login: look up the username for this email, then enter the app.
     */
    public static void finishAuth(final Activity act, final String mode, final String email,
                                  final String username, final String displayName, final String uid) {
        // A null mode counts as login; only exactly "signup" takes the register path.
        if ("signup".equals(mode == null ? "login" : mode)) {
            // Signup needs the chosen username to name the /users record; without it the task is
            // cleared and registration starts over.
            if (username == null || username.isEmpty()) {
                Toast.makeText(act, "Registration state lost. Please register again.", Toast.LENGTH_LONG).show();
                Intent i = new Intent(act, RegisterActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                act.startActivity(i); act.finish(); return;
            }
            try {
                JSONObject u = new JSONObject();
                // A missing display name falls back to the username, the email is stored
                // lower-cased like emailKey's input, and a null email or uid is stored as an empty
                // string.
                u.put("name", displayName == null ? username : displayName);
                u.put("email", email == null ? "" : email.toLowerCase(Locale.US));
                u.put("uid", uid == null ? "" : uid);
                u.put("created", System.currentTimeMillis());
                // The writes are chained: /emails/<key> is written only after /users/<username>
                // succeeds, and startMain runs only after both. A failure at either step calls
                // idle and shows a toast, leaving the user on the calling screen to try again.
                Cloud.put(act, "/users/" + username, u.toString(), new Cloud.Cb<String>() {
                    public void ok(String body) {
                        try {
                            JSONObject em = new JSONObject();
                            em.put("username", username);
                            Cloud.put(act, "/emails/" + emailKey(email), em.toString(), new Cloud.Cb<String>() {
                                public void ok(String b2) { startMain(act, username, displayName == null ? username : displayName, email, uid, ""); }
                                public void err(String message) { idle(act); Toast.makeText(act, Cloud.friendlyErr(message), Toast.LENGTH_LONG).show(); }
                            });
                        } catch (Exception e) { idle(act); Toast.makeText(act, "Could not save account. Check internet.", Toast.LENGTH_LONG).show(); }
                    }
                    public void err(String message) { idle(act); Toast.makeText(act, Cloud.friendlyErr(message), Toast.LENGTH_LONG).show(); }
                });
            } catch (Exception ignored) { idle(act); Toast.makeText(act, "Could not save account. Check internet.", Toast.LENGTH_LONG).show(); }
            // This return keeps the signup path from falling through into the login lookup below.
            return;
        }
        // login: resolve username + profile from the email
        Cloud.get(act, "/emails/" + emailKey(email), new Cloud.Cb<String>() {
            public void ok(String body) {
                // The username comes only from the /emails record; when none is found the task is
                // cleared and the user is sent to register.
                final String u = parseUsername(body);
                if (u == null) {
                    Toast.makeText(act, "This account has no username yet. Please register again.", Toast.LENGTH_LONG).show();
                    Intent i = new Intent(act, RegisterActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    act.startActivity(i); act.finish(); return;
                }
                // The profile read is optional. On error the username stands in as display name.
                // If the body does not parse, whatever was read before the failure is kept, so the
                // display name can stay the username. Either way the photo stays empty and the app
                // still opens.
                Cloud.get(act, "/users/" + u, new Cloud.Cb<String>() {
                    public void ok(String userBody) {
                        String dn = u, photo = "";
                        try { JSONObject p = new JSONObject(userBody); dn = p.optString("name", u); photo = p.optString("photoUrl", ""); }
                        catch (Exception ignored) { }
                        startMain(act, u, dn, email, uid, photo);
                    }
                    public void err(String message) { startMain(act, u, u, email, uid, ""); }
                });
            }
            // A failed /emails read is the only login failure that leaves the user on the calling
            // screen.
            public void err(String message) { idle(act); Toast.makeText(act, Cloud.friendlyErr(message), Toast.LENGTH_LONG).show(); }
        });
    }

    /** After a failed step the verify screen, when it is the caller, takes a new try again. */
    private static void idle(Activity act) { if (act instanceof VerifyEmailActivity) ((VerifyEmailActivity) act).setBusy(false); }

    /**
     * Commits the session: stores the profile values, marks the session as verified and stamps the
     * login time. It clears each pending value, so a later launch of VerifyEmailActivity without
     * extras finds no email and goes back to register.
     */
    private static void startMain(Activity act, String username, String displayName, String email,
                                  String uid, String photoUrl) {
        Prefs.setUsername(act, username);
        Prefs.setDisplayName(act, displayName);
        Prefs.setEmail(act, email);
        Prefs.setUid(act, uid);
        Prefs.setPhotoUrl(act, photoUrl);
        Prefs.setSessionOtpOk(act, true);
        Prefs.setLoginTime(act, System.currentTimeMillis());
        Prefs.setPendingMode(act, null);
        Prefs.setPendingEmail(act, null); Prefs.setPendingUsername(act, null);
        Prefs.setPendingName(act, null);
        // The chat generation sends under "profile_name" and finds users by name: usernames/<key>
        // gives the uid, users/<uid> the profile.
        new DBHelper(act).setPref("profile_name", username);
        // Discards both results: the two index writes below are fire-and-forget, and MainActivity
        // opens without waiting for them.
        Cloud.Cb<String> ignore = new Cloud.Cb<String>() { public void ok(String r) {} public void err(String m) {} };
        try {
            // JSON build errors here are swallowed so that navigation to MainActivity still
            // happens.
            Cloud.put(act, "/usernames/" + FirebaseRest.safeKey(username), new JSONObject().put("uid", uid).toString(), ignore);
            Cloud.patch(act, "/users/" + uid, new JSONObject().put("name", displayName).put("username", username).toString(), ignore);
        } catch (Exception ignored) {}
        // NEW_TASK with CLEAR_TASK drops this screen and every earlier sign-in screen from the
        // back stack, so back does not return to them.
        Intent i = new Intent(act, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        act.startActivity(i); act.finish();
    }
}
