/*
 * Robolectric tests drive the email-link sign-in screens end to end and then check the result in
 * Prefs and in the database read through FirebaseRest. The helpers chain in a fixed order:
 * register fills and submits RegisterActivity, linkSent waits for it to finish and builds the
 * VerifyEmailActivity it started, paste types a link into that screen, and opened confirms where a
 * finished screen went. The network calls are asynchronous, so the tests poll with waitUntil
 * rather than asserting at once. The main-looper clock is moved forward by hand to cross the
 * resend cool-down.
 */
package com.solnotro.chatbox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Sign up and log in with an email link (jobs 1, 2, 3). */
public class SignInTest extends AppTest {

    /**
     * Fills RegisterActivity and presses send. A null user or name leaves that field untouched,
     * and mode "login" switches tabs before the email is typed.
     */
    private RegisterActivity register(String mode, String email, String user, String name) {
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Drains any intents already queued by setup, so later checks see only what the send click
        // starts.
        while (nextStarted(reg) != null) { }
        if ("login".equals(mode)) ((Button) field(reg, "loginTab")).performClick();
        ((EditText) field(reg, "emailEt")).setText(email);
        if (user != null) ((EditText) field(reg, "userEt")).setText(user);
        if (name != null) ((EditText) field(reg, "nameEt")).setText(name);
        ((Button) field(reg, "sendBtn")).performClick();
        return reg;
    }

    /** The verification screen RegisterActivity opened once the link was sent. */
    private VerifyEmailActivity linkSent(RegisterActivity reg) {
        // The send is asynchronous, and RegisterActivity finishes only after the link is out, so
        // the started intent is read after that point.
        waitUntil(reg::isFinishing);
        Intent i = nextStarted(reg);
        assertEquals(VerifyEmailActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(VerifyEmailActivity.class, i).setup().get();
    }

    /**
     * Searches the view tree depth-first and returns the first EditText it meets, or null when the
     * tree has none.
     */
    private static EditText edit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = edit(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    private static void paste(VerifyEmailActivity v, String link) {
        edit(v.getWindow().getDecorView()).setText(link);
        ((Button) field(v, "btnVerify")).performClick();
    }

    /** The screen a finished sign-in screen opened; for home, opened and still showing. */
    private static Intent opened(Activity a, Class<?> screen) {
        // Both this helper and linkSent expect the screen to finish before it starts the next one,
        // so an activity that never finishes times out inside waitUntil.
        waitUntil(a::isFinishing);
        Intent i = nextStarted(a);
        assertEquals(screen.getName(), i.getComponent().getClassName());
        // Building MainActivity with the same intent checks that it accepts the signed-in state
        // instead of bouncing straight back out.
        if (screen == MainActivity.class) assertFalse(Robolectric.buildActivity(MainActivity.class, i).setup().get().isFinishing());
        return i;
    }

    private static JSONObject db(String path) {
        JSONObject[] o = new JSONObject[1];
        // The one-element array lets the lambda hand back the record it read. A thrown read counts
        // as not yet ready, so polling continues until a non-null object arrives.
        waitUntil(() -> { try { return (o[0] = FirebaseRest.get(path)) != null; } catch (Exception e) { return false; } });
        return o[0];
    }

    /** Job 1: sign up, paste the emailed link (after a try whose save found no connection), account saved for both generations, home opens signed in. */
    @Test public void signUpThroughThePastedLinkOpensHome() throws Exception {
        String user = unique("al"), email = user + "@example.com";
        // The username is padded and upper-cased. The later assertions expect the account under
        // the plain user, so the app must trim and fold the case.
        VerifyEmailActivity v = linkSent(register("signup", email, " " + user.toUpperCase() + " ", "Alice"));
        String link = signInLink(email);
        assertNotNull(link);
        paste(v, link);
        // Waits up to 15 s for the first paste to store a uid, then a short extra pause before the
        // server is cut off.
        for (long end = System.currentTimeMillis() + 15000; Prefs.getUid(ctx) == null && System.currentTimeMillis() < end; ) Thread.sleep(10);
        Thread.sleep(200);
        // Signed in, then the server can't be reached: Verify comes back for a fresh link.
        java.lang.reflect.Field local = stubs.StubRedirect.class.getDeclaredField("LOCAL");
        local.setAccessible(true);
        java.net.URL up = (java.net.URL) local.get(null);
        java.net.ServerSocket gone = new java.net.ServerSocket(0);
        gone.close();
        local.set(null, new java.net.URL(up, "http://127.0.0.1:" + gone.getLocalPort() + "/"));
        try { waitUntil(() -> ((Button) field(v, "btnVerify")).isEnabled()); } finally { local.set(null, up); }
        assertEquals("No connection to the server. Check your internet.", ShadowToast.getTextOfLatestToast());
        // Moves the clock past the 60 s resend lock checked in the cool-down test, so btnResend
        // can be pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        ((Button) field(v, "btnResend")).performClick();
        // Polls until the stub holds a link different from the first, which shows the resend
        // produced a fresh one.
        waitUntil(() -> { try { return !link.equals(signInLink(email)); } catch (Exception e) { return false; } });
        paste(v, signInLink(email));
        opened(v, MainActivity.class);

        assertEquals(user, Prefs.getUsername(ctx));
        assertNull(Prefs.getPendingEmail(ctx));
        String uid = Prefs.getUid(ctx);
        assertNotNull(uid);
        JSONObject u = db("users/" + user);
        assertEquals("Alice", u.getString("name"));
        assertEquals(email, u.getString("email"));
        assertEquals(uid, u.getString("uid"));
        assertEquals(user, db("emails/" + VerifyEmailActivity.emailKey(email)).getString("username"));
        assertEquals(uid, db("usernames/" + user).getString("uid"));
        // The record keyed by uid is polled rather than read once, because it may be written after
        // home opens.
        waitUntil(() -> db("users/" + uid).optString("username").equals(user));
        assertEquals("Alice", db("users/" + uid).getString("name"));
    }

    /** Job 2: log in an existing account (email, then username, then profile, then home). */
    @Test public void logInResolvesUsernameAndProfile() throws Exception {
        String user = unique("lo"), uid = signUp(user, "Lola");
        String photo = "https://res.cloudinary.com/demo/image/upload/v1/" + user + ".jpg";
        // Adds a photo URL to the existing profile, so the log-in must copy it into Prefs.
        FirebaseRest.patch("users/" + user, new JSONObject().put("photoUrl", photo));
        // Clears Prefs so the log-in starts signed out.
        Prefs.clear(ctx);

        // The mixed-case email checks that the lookup ignores case.
        String email = user.toUpperCase() + "@Example.com";
        VerifyEmailActivity v = linkSent(register("login", email, null, null));
        paste(v, signInLink(email));
        opened(v, MainActivity.class);
        assertEquals(user, Prefs.getUsername(ctx));
        assertEquals(photo, Prefs.getPhotoUrl(ctx));
        assertEquals(uid, Prefs.getUid(ctx));
    }

    /** Job 3: the emailed link opens LinkHandlerActivity and signs in; a link without a code opens verification. */
    @Test public void emailedLinkSignsInAndACodelessLinkOpensVerification() throws Exception {
        String user = unique("li"), email = user + "@example.com";
        RegisterActivity reg = register("signup", email, user, "Lin");
        waitUntil(reg::isFinishing);
        String link = signInLink(email);
        ResolveInfo ri = ctx.getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), 0);
        assertEquals(LinkHandlerActivity.class.getName(), ri.activityInfo.name);

        // Strips the oobCode parameter and its following ampersand. For example,
        // "a=1&oobCode=X&b=2" becomes "a=1&b=2".
        Uri codeless = Uri.parse(link.replaceAll("oobCode=[^&]*&?", ""));
        LinkHandlerActivity bad = Robolectric.buildActivity(LinkHandlerActivity.class, new Intent(Intent.ACTION_VIEW, codeless)).create().get();
        Intent verify = opened(bad, VerifyEmailActivity.class);
        assertEquals(email, verify.getStringExtra("email"));
        assertEquals(user, verify.getStringExtra("username"));
        // The codeless link must not sign anyone in.
        assertNull(Prefs.getUsername(ctx));

        LinkHandlerActivity h = Robolectric.buildActivity(LinkHandlerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        opened(h, MainActivity.class);
        assertEquals(user, Prefs.getUsername(ctx));
        assertEquals(Prefs.getUid(ctx), db("usernames/" + user).getString("uid"));
    }

    /** Job 3: resend stays locked for the 60 s cool-down, then sends a new link and locks again. */
    @Test public void resendSendsANewLinkAfterTheCooldown() throws Exception {
        String email = unique("re") + "@example.com";
        // Opens verification directly, without RegisterActivity, so no link exists yet, as the
        // null check below confirms.
        Intent i = new Intent(ctx, VerifyEmailActivity.class).putExtra("mode", "login").putExtra("email", email);
        VerifyEmailActivity v = Robolectric.buildActivity(VerifyEmailActivity.class, i).setup().get();
        Button resend = field(v, "btnResend");
        assertFalse(resend.isEnabled());
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Checks at 59 s and 61 s bracket the 60 s lock on both sides.
        main.idleFor(Duration.ofSeconds(59));
        assertFalse(resend.isEnabled());
        main.idleFor(Duration.ofSeconds(2));
        assertTrue(resend.isEnabled());
        assertNull(signInLink(email));

        resend.performClick();
        waitUntil(() -> { try { return signInLink(email) != null && ShadowToast.getTextOfLatestToast() != null; } catch (Exception e) { return false; } });
        assertFalse(resend.isEnabled());
        // Thirty seconds after a resend the button is still locked, showing the cool-down
        // restarted.
        main.idleFor(Duration.ofSeconds(30));
        assertFalse(resend.isEnabled());
    }

    /** Job 1 errors: empty fields, a disposable address, a taken username and an invalid address are refused, no link sent. */
    @Test public void registerRefusesBadInput() throws Exception {
        String taken = unique("tk");
        signUp(taken, "Taken");
        Prefs.clear(ctx);
        // The cases, in order, are an empty name, an empty log-in email, a disposable domain in
        // mixed case, a taken username in upper case, and an address without an at sign.
        String[][] cases = {
            {"signup", unique("e") + "@example.com", unique("e"), ""},
            {"login", "", null, null},
            {"signup", unique("d") + "@Mail.Mailinator.com", unique("d"), "Dee"},
            {"signup", unique("t") + "@example.com", taken.toUpperCase(), "Tim"},
            {"signup", unique("n") + "-at-example.com", unique("n"), "Nat"},
        };
        for (String[] c : cases) {
            ShadowToast.reset();
            RegisterActivity reg = register(c[0], c[1], c[2], c[3]);
            // Each refusal ends with a toast and send enabled again; waiting for both avoids
            // reading state mid-request.
            waitUntil(() -> ShadowToast.getTextOfLatestToast() != null && ((Button) field(reg, "sendBtn")).isEnabled());
            assertFalse(c[1], reg.isFinishing());
            assertNull(c[1], nextStarted(reg));
            // An empty email has no link to look up, so that case skips the check.
            if (!c[1].isEmpty()) assertNull(c[1], signInLink(c[1]));
        }
        // The refused sign-up under the taken name must leave the existing profile's name as it
        // was.
        assertEquals("Taken", FirebaseRest.get("users/" + taken).getString("name"));
    }

    /** Jobs 1-2 errors: a wrong or spent link is refused; a log-in for an email with no account goes back to sign-up. */
    @Test public void verifyRefusesBadLinksAndSendsAccountlessLoginToRegister() throws Exception {
        // This address was never signed up, so a log-in with it has no account behind it.
        String email = unique("no") + "@example.com";
        VerifyEmailActivity v = linkSent(register("login", email, null, null));
        String link = signInLink(email);
        ShadowToast.reset();
        // Text that is not a link is refused with a toast, and verify stays enabled for another
        // try.
        paste(v, "hello");
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertTrue(((Button) field(v, "btnVerify")).isEnabled());

        paste(v, link);
        // A valid link for an address with no account leads back to RegisterActivity without
        // signing in.
        opened(v, RegisterActivity.class);
        assertNull(Prefs.getUsername(ctx));

        Intent i = new Intent(ctx, VerifyEmailActivity.class).putExtra("mode", "login").putExtra("email", email);
        VerifyEmailActivity again = Robolectric.buildActivity(VerifyEmailActivity.class, i).setup().get();
        ShadowToast.reset();
        // The same link pasted a second time is refused, so a spent link cannot sign in again.
        paste(again, link);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null && ((Button) field(again, "btnVerify")).isEnabled());
        assertFalse(again.isFinishing());
        assertNull(Prefs.getUsername(ctx));
    }
}
