/*
 * Completes an email-link sign-in. It reads the oobCode query parameter from the opening link and
 * the pending email saved earlier in Prefs, and asks Cloud to sign in with them. On success it
 * hands the pending sign-in details to VerifyEmailActivity.finishAuth. A missing piece or a failed
 * sign-in sends the user to the verification screen instead.
 */
package com.solnotro.chatbox;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Handles the email sign-in link: completes sign-in with the link's oobCode, or falls back
 * to the verification screen when the link or the pending email is missing.
 */
public class LinkHandlerActivity extends Activity {

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Ui.applyTheme(this);
        LinearLayout root = Ui.screenRoot(this);
        root.setGravity(Gravity.CENTER);

        TextView tv = new TextView(this);
        tv.setText("Verifying your email link…");
        tv.setTextColor(Ui.TEXT_PRIMARY);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setGravity(Gravity.CENTER);
        root.addView(tv);

        Intent in = getIntent();
        // The launching intent or its data can be absent, so each step falls back to null and the
        // check below catches it.
        Uri data = (in != null) ? in.getData() : null;
        String oobCode = (data != null) ? data.getQueryParameter("oobCode") : null;
        String email   = Prefs.getPendingEmail(this);
        String mode    = Prefs.getPendingMode(this);

        // Both the code from the link and the stored email are required; without either there is
        // nothing to sign in with.
        if (oobCode == null || oobCode.isEmpty() || email == null || email.isEmpty()) {
            Toast.makeText(this, "This link is invalid or expired. Opening the verification screen.", Toast.LENGTH_LONG).show();
            openVerify();
            // Finishing after opening the verification screen keeps this placeholder screen out of
            // the back stack.
            finish();
            return;
        }

        Cloud.signInWithEmailLink(this, email, oobCode, new Cloud.Cb<String>() {
            public void ok(String idToken) {
                VerifyEmailActivity.finishAuth(LinkHandlerActivity.this, mode, email,
                    Prefs.getPendingUsername(LinkHandlerActivity.this),
                    Prefs.getPendingName(LinkHandlerActivity.this),
                    Prefs.getUid(LinkHandlerActivity.this));
            }
            public void err(String e) {
                Toast.makeText(LinkHandlerActivity.this,
                    "Link verification failed. Please paste the link manually.", Toast.LENGTH_LONG).show();
                openVerify();
                finish();
            }
        });
    }

    /**
     * Fills the verification screen from the same stored pending values, so it can continue the
     * sign-in without the link.
     */
    private void openVerify() {
        Intent v = new Intent(this, VerifyEmailActivity.class);
        v.putExtra("mode", Prefs.getPendingMode(this));
        v.putExtra("email", Prefs.getPendingEmail(this));
        v.putExtra("username", Prefs.getPendingUsername(this));
        v.putExtra("displayName", Prefs.getPendingName(this));
        v.putExtra("uid", Prefs.getUid(this));
        startActivity(v);
    }
}
