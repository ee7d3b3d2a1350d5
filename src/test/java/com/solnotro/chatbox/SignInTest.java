package com.solnotro.chatbox;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Sign up and log in with an email link (job 1, 2, 3). */
public class SignInTest extends AppTest {

    private RegisterActivity register(String mode, String email, String user, String name) {
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        if ("login".equals(mode)) ((Button) field(reg, "loginTab")).performClick();
        ((EditText) field(reg, "emailEt")).setText(email);
        if (user != null) ((EditText) field(reg, "userEt")).setText(user);
        if (name != null) ((EditText) field(reg, "nameEt")).setText(name);
        ((Button) field(reg, "sendBtn")).performClick();
        return reg;
    }

    @Test public void signUpThroughThePastedLinkOpensHome() throws Exception {
        String user = unique("al"), email = user + "@example.com";
        RegisterActivity reg = register("signup", email, user, "Alice");
        waitUntil(reg::isFinishing);
        Intent verify = nextStarted(reg);
        assertEquals(VerifyEmailActivity.class.getName(), verify.getComponent().getClassName());
        String link = signInLink(email);
        assertNotNull(link);

        VerifyEmailActivity v = Robolectric.buildActivity(VerifyEmailActivity.class, verify).setup().get();
        ((EditText) find(v.getWindow().getDecorView(), "")).setText(link);
        ((Button) field(v, "btnVerify")).performClick();
        waitUntil(v::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStarted(v).getComponent().getClassName());
        assertEquals(user, Prefs.getUsername(ctx));
        String uid = Prefs.getUid(ctx);
        assertNotNull(uid);
        assertEquals(uid, FirebaseRest.get("usernames/" + user).getString("uid"));
        assertEquals("Alice", FirebaseRest.get("users/" + user).getString("name"));
    }
}
