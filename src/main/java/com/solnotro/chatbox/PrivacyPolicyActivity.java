/*
 * Shows a fixed privacy policy on one themed card inside a scroll view. onCreate walks SECTIONS in
 * order and adds each entry as a label followed by its body text.
 */
package com.solnotro.chatbox;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The privacy policy, kept in code so it can't drift from a web copy. Each section says only what
 * this app stores or sends; update the text whenever a screen starts keeping or uploading
 * something new.
 */
public class PrivacyPolicyActivity extends Activity {

    /**
     * Each row is {title, body}, and onCreate reads only indexes 0 and 1. The order of the rows
     * here is the order on screen, and adding a row needs no other change.
     */
    private static final String[][] SECTIONS = {
        { "Your account",
          "When you sign up, ChatBox keeps your email address, username, display name, status and "
          + "profile photo. Your profile is stored on the app's Firebase Realtime Database and your "
          + "profile photo is hosted on Cloudinary." },
        { "Your messages",
          "The messages you send and their media (photos, videos, voice notes, documents, contacts "
          + "you choose to share, polls and stickers) are stored on the Firebase database so they "
          + "can reach the people you chat with. Media files are uploaded to Cloudinary. Your "
          + "location is sent only when you choose to share it. A copy of your chats is also kept "
          + "on your phone in local databases." },
        { "What others see",
          "Your online status, last seen time, typing indicator and read receipts are shared with "
          + "the people you chat with." },
        { "Notifications",
          "To deliver push notifications, ChatBox registers a Firebase Cloud Messaging token and a "
          + "OneSignal player id tagged with your user id. When you send a message, a notification "
          + "service sends your name and a short preview of the message to the recipient's phone." },
        { "Reports",
          "If you report someone, the report is stored on the database so it can be reviewed." },
        { "Stays on your phone",
          "Blocked contacts, muted chats, chat lock PINs, wallpapers and theme settings are kept "
          + "only on your phone. Logging out removes your session from your phone." },
        { "Ads and selling",
          "ChatBox shows no ads, and your data is not sold." },
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.applyTheme(this);
        LinearLayout root = Ui.screenRoot(this);
        root.addView(Ui.headerWithBack(this, "Privacy Policy", "ChatBox"));

        ScrollView sv = new ScrollView(this);
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 12);
        wrap.setPadding(pad, pad, pad, pad);
        LinearLayout card = Ui.card(this);
        card.setPadding(Ui.dp(this, 14), Ui.dp(this, 4), Ui.dp(this, 14), Ui.dp(this, 14));
        // Every section goes into the same card, so the policy reads as one continuous block.
        for (String[] s : SECTIONS) {
            card.addView(Ui.label(this, s[0]));
            TextView t = new TextView(this);
            t.setText(s[1]);
            t.setTextColor(Ui.TEXT_PRIMARY);
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            // A line-spacing multiplier of 1.15 opens up the long paragraphs. The size is in sp,
            // so it follows the user's font scale.
            t.setLineSpacing(0, 1.15f);
            card.addView(t);
        }
        wrap.addView(card);
        // Full width with a wrapped height, so the view scrolls once the card grows taller than
        // the screen.
        sv.addView(wrap, new ViewGroup.LayoutParams(-1, -2));
        // A height of 0 with weight 1 gives the scroll view all the space below the header.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
    }
}
