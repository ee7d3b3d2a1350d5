package com.solnotro.chatbox;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubRedirect;

/** Base of the app's tests: the stubs/ backend behind the redirect, and waiting on async work. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected android.content.Context ctx;

    @Before public void baseSetUp() throws Exception {
        StubRedirect.install();
        ctx = RuntimeEnvironment.getApplication();
        // ChatStore keeps a singleton on the application context; each test has a new one.
        java.lang.reflect.Field f = ChatStore.class.getDeclaredField("inst");
        f.setAccessible(true);
        f.set(null, null);
        Ui.applyTheme(ctx);
    }

    /** Runs the main looper until cond holds (background calls post their results there). */
    protected static void waitUntil(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        assertTrue("timed out waiting", cond.getAsBoolean());
    }

    protected static String unique(String prefix) { return prefix + UUID.randomUUID().toString().substring(0, 8).replace("-", ""); }

    /** The newest sign-in link the backend logged for this email. */
    protected static String signInLink(String email) throws Exception {
        JSONArray log = new JSONArray(StubRedirect.get("/_stub/log"));
        String link = null;
        for (int i = 0; i < log.length(); i++) {
            JSONObject e = log.getJSONObject(i);
            if ("signin_link".equals(e.optString("kind")) && email.equalsIgnoreCase(e.optString("email"))) link = e.getString("link");
        }
        return link;
    }

    /**
     * Signs a new user up the way the sign-in screens do (link sent, link opened, account saved);
     * the device is then signed in as them. Answers their uid.
     */
    protected String signUp(String user, String name) throws Exception {
        String email = user + "@example.com";
        String[] tok = new String[1];
        Cloud.sendSignInLink(ctx, email, new Cloud.Cb<Void>() { public void ok(Void v) { tok[0] = ""; } public void err(String e) { tok[0] = e; } });
        waitUntil(() -> tok[0] != null);
        tok[0] = null;
        Cloud.signInWithEmailLink(ctx, email, param(signInLink(email), "oobCode"), new Cloud.Cb<String>() {
            public void ok(String t) { tok[0] = t; } public void err(String e) { throw new AssertionError(e); } });
        waitUntil(() -> tok[0] != null);
        Activity a = org.robolectric.Robolectric.buildActivity(Activity.class).create().get();
        VerifyEmailActivity.finishAuth(a, "signup", email, user, name, Prefs.getUid(ctx));
        waitUntil(a::isFinishing);
        String uid = Prefs.getUid(ctx);
        waitUntil(() -> { try { return FirebaseRest.get("usernames/" + user) != null && FirebaseRest.get("users/" + uid) != null; } catch (Exception e) { return false; } });
        return uid;
    }

    /** Every TextView text under v, in order. */
    protected static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    protected static String screenText(Activity a) { return String.join("\n", texts(a.getWindow().getDecorView())); }

    /** The first view under v whose text is exactly s. */
    protected static TextView find(View v, String s) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(s)) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), s);
            if (t != null) return t;
        }
        return null;
    }

    /** A private field of a screen or helper, read the way the screen itself uses it. */
    @SuppressWarnings("unchecked")
    protected static <T> T field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    protected static Intent nextStarted(Activity a) { return shadowOf(a).getNextStartedActivity(); }

    protected static String param(String link, String name) {
        Matcher m = Pattern.compile("[?&]" + name + "=([^&]+)").matcher(link);
        return m.find() ? m.group(1) : null;
    }
}
