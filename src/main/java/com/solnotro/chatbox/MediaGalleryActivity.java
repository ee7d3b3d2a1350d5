/*
 * Builds a scrolling list of one chat's media from the DBHelper messages, grouped into four cards
 * by message type, with each card filled newest first. onCreate reads the messages once and hands
 * that same list to section for each group. section asks item for one view per matching message,
 * and item chooses how the view looks and opens from the type and from mediaUrl. Voice notes share
 * one MediaPlayer: toggleVoice fetches the audio on a worker thread, play then runs on the main
 * thread, and stopVoice releases the player on destroy or before another note starts.
 */
package com.solnotro.chatbox;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * One chat's photos, videos, voice notes and documents, newest first. Every item opens the way its
 * bubble does in ChatActivity, so a view-once photo stays one-time here too.
 */
public class MediaGalleryActivity extends Activity {

    /**
     * Message database; it also holds the viewed_{id} flags that let a view-once photo open only
     * once.
     */
    private DBHelper db;
    private String chatName = "";
    private LinearLayout list;
    /**
     * The single voice player and the id of the message loaded in it. playingId is -1 when nothing
     * is loaded, so toggleVoice can tell a tap on the same note from a tap on another.
     */
    private MediaPlayer player;
    private long playingId = -1;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.applyTheme(this);
        // A failure while reading the intent or the messages closes the screen instead of showing
        // a half-built list.
        try {
            db = new DBHelper(this);
            // The id is -1 when the intent carries no chat_id.
            long chatId = getIntent().getLongExtra("chat_id", -1);
            if (getIntent().getStringExtra("chat_name") != null) chatName = getIntent().getStringExtra("chat_name");
            LinearLayout root = Ui.screenRoot(this);
            root.addView(Ui.headerWithBack(this, "Media gallery", chatName));
            ScrollView sv = new ScrollView(this);
            list = new LinearLayout(this);
            list.setOrientation(LinearLayout.VERTICAL);
            list.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), Ui.dp(this, 12));
            sv.addView(list);
            // A height of 0 with weight 1 lets the scroll view take all the space left under the
            // header.
            root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
            List<Models.Message> msgs = db.getMessages(chatId);
            // Plain photos and view-once photos share one card.
            section("Photos", msgs, "image", "viewonce");
            section("Videos", msgs, "video", null);
            section("Voice notes", msgs, "voice", null);
            section("Documents", msgs, "document", null);
            // A section adds nothing when it has no items, so an empty list here means none of the
            // four groups matched.
            if (list.getChildCount() == 0) {
                TextView tv = text("No media in this chat yet.", Ui.TEXT_SECONDARY, 14);
                tv.setGravity(Gravity.CENTER);
                tv.setPadding(0, Ui.dp(this, 40), 0, 0);
                list.addView(tv);
            }
        } catch (Exception e) { finish(); }
    }

    @Override protected void onDestroy() { super.onDestroy(); stopVoice(); }

    /** A labelled card of the messages of these types, newest first; nothing when there are none. */
    private void section(String name, List<Models.Message> msgs, String type, String type2) {
        LinearLayout card = Ui.card(this);
        // Walks backwards, so the last message in the list comes first. The card is filled before
        // anything is added to the list, so its child count decides whether the section shows at
        // all.
        for (int i = msgs.size() - 1; i >= 0; i--) {
            Models.Message m = msgs.get(i);
            if (type.equals(m.type) || (type2 != null && type2.equals(m.type))) card.addView(item(m));
        }
        if (card.getChildCount() == 0) return;
        list.addView(Ui.label(this, name));
        list.addView(card);
    }

    private TextView text(String s, int color, int sp) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextColor(color);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        return t;
    }

    /** One item; those still uploading (no URL yet) show but don't open. */
    private View item(final Models.Message m) {
        // Null while neither field holds an http address, for example while the media is still
        // uploading.
        final String url = mediaUrl(m);
        String when = "  · " + Ui.fmtDate(m.time);
        // Only a plain photo with an address becomes a thumbnail. A plain photo without an address
        // falls through to the text row below, and so does every view-once photo.
        if ("image".equals(m.type) && url != null) {
            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setLayoutParams(new LinearLayout.LayoutParams(-1, Ui.dp(this, 160)));
            Ui.loadPhoto(this, url, iv, null, 0);
            iv.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { Ui.showFullPhoto(MediaGalleryActivity.this, url, chatName); } });
            return iv;
        }
        final TextView t = text("", Ui.TEXT_PRIMARY, 15);
        if ("image".equals(m.type) || "viewonce".equals(m.type)) {
            // The flag is a string pref that becomes "1" once the photo is opened; a missing pref
            // reads as "0".
            boolean viewed = "1".equals(db.getPref("viewed_" + m.id, "0"));
            t.setText(url == null ? "📷 Uploading photo…" : m.isMine ? "📷 View-once photo — sent"
                    : viewed ? "📷 Photo (viewed)" : "📷 View-once photo — tap to view");
            // Rows that are still uploading, were sent by this user, or were already viewed stay
            // as plain text with no click handler.
            if (url == null || m.isMine || viewed) return t;
            t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                db.setPref("viewed_" + m.id, "1");   // mark viewed before showing
                t.setText("📷 Photo (viewed)");
                // Dropping the listener stops a second open from this row, and the stored flag
                // keeps the photo closed when the gallery is built again.
                t.setOnClickListener(null);
                Ui.showFullPhoto(MediaGalleryActivity.this, url, chatName);
            }});
        } else if ("video".equals(m.type)) {
            t.setText((url == null ? "🎬 Uploading video…" : "🎬 Video") + when);
            if (url != null) t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { Ui.openVideo(MediaGalleryActivity.this, url); } });
        } else if ("voice".equals(m.type)) {
            // The duration is split into minutes and zero-padded seconds, so 75 shows as "1:15".
            t.setText("🎤 Voice note " + (m.duration / 60) + ":" + String.format("%02d", m.duration % 60) + when);
            // The row is clickable even without a URL; toggleVoice then plays mediaPath as a local
            // file.
            t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { toggleVoice(m, url); } });
        } else {
            String[] p = (m.text == null ? "||" : m.text).split("\\|", 3);
            final String furl = p.length > 2 ? p[2] : "";
            t.setText("📄 " + p[0] + when);
            t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                try {
                    // Only a third field starting with "http" is opened, by whatever app handles
                    // ACTION_VIEW. Anything else gets the not-available toast, and a missing
                    // handler lands in the catch.
                    if (furl.startsWith("http")) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(furl)));
                    else Toast.makeText(MediaGalleryActivity.this, "Document not available yet", Toast.LENGTH_SHORT).show();
                } catch (Exception e) { Toast.makeText(MediaGalleryActivity.this, "Can't open document", Toast.LENGTH_SHORT).show(); }
            }});
        }
        return t;
    }

    /** Same rule as ChatActivity.mediaUrl: mediaPath, then text, whichever starts with "http". */
    private static String mediaUrl(Models.Message m) {
        // mediaPath is checked first, so a message with an address in both fields uses mediaPath.
        if (m.mediaPath != null && m.mediaPath.startsWith("http")) return m.mediaPath;
        if (m.text != null && m.text.startsWith("http")) return m.text;
        return null;
    }

    /**
     * Pauses or resumes the note that is playing, or starts this one: a remote note is downloaded to
     * voice_{id} in the cache (the file ChatActivity uses), a local recording plays as it is.
     */
    private void toggleVoice(final Models.Message m, final String url) {
        // A tap on the note already loaded only pauses or resumes it, keeping its position.
        if (playingId == m.id && player != null) {
            if (player.isPlaying()) player.pause(); else player.start();
            return;
        }
        // Any other note is released first, so at most one player exists at a time.
        stopVoice();
        new Thread(new Runnable() { public void run() {
            String path = m.mediaPath;
            try {
                if (url != null) {
                    File dst = new File(getCacheDir(), "voice_" + m.id);
                    // A cached file with content is reused; a missing or empty file is fetched
                    // again.
                    if (!dst.exists() || dst.length() == 0) {
                        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                        InputStream in = con.getInputStream();
                        FileOutputStream fos = new FileOutputStream(dst);
                        byte[] buf = new byte[8192]; int n;
                        while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
                        fos.close(); in.close(); con.disconnect();
                    }
                    path = dst.getAbsolutePath();
                }
            } catch (Exception e) { path = null; }
            final String p = path;
            // play creates the player and sets the fields that taps read, so it is posted back to
            // the main thread.
            runOnUiThread(new Runnable() { public void run() { play(m, p); } });
        }}).start();
    }

    private void play(Models.Message m, String path) {
        try {
            player = new MediaPlayer();
            player.setDataSource(path);
            player.prepare();
            player.start();
            // playingId is set only after start succeeds, so a note that fails is never treated as
            // loaded.
            playingId = m.id;
        } catch (Exception e) {
            // Releases the half-made player and resets playingId, so the next tap starts fresh.
            stopVoice();
            Toast.makeText(this, "Can't play voice message", Toast.LENGTH_SHORT).show();
        }
    }

    private void stopVoice() {
        // Errors from release are ignored, and both fields are reset either way.
        try { if (player != null) player.release(); } catch (Exception ignored) {}
        player = null;
        playingId = -1;
    }
}
