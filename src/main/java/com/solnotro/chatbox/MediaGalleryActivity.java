package com.solnotro.chatbox;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.ArrayList;
import java.util.List;

/**
 * Lists one chat's photos, videos, voice notes and documents, newest first. Every item opens the
 * same way its bubble does in ChatActivity, so view-once photos stay one-time here too.
 */
public class MediaGalleryActivity extends Activity {

    private static final String VOICE = "  🎤 Voice note";
    private DBHelper db;
    private String chatName = "";
    private LinearLayout list;
    private MediaPlayer player;
    private long playingId = -1;
    private TextView playingTitle;
    /** Bumped on every voice tap, so a download that finishes after another tap doesn't play. */
    private int playToken = 0;
    private volatile boolean destroyed = false;
    /** Thumbnails load one at a time on a single thread, so a long chat can't start a thread per photo. */
    private final List<Object[]> thumbQueue = new ArrayList<Object[]>();

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.applyTheme(this);
        try {
            db = new DBHelper(this);
            long chatId = getIntent().getLongExtra("chat_id", -1);
            String n = getIntent().getStringExtra("chat_name");
            if (n != null) chatName = n;
            LinearLayout root = Ui.screenRoot(this);
            root.addView(Ui.headerWithBack(this, "Media gallery", chatName));
            ScrollView sv = new ScrollView(this);
            list = new LinearLayout(this);
            list.setOrientation(LinearLayout.VERTICAL);
            int pad = Ui.dp(this, 12);
            list.setPadding(pad, 0, pad, pad);
            sv.addView(list, new ViewGroup.LayoutParams(-1, -2));
            root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
            build(db.getMessages(chatId));
        } catch (Exception e) {
            Toast.makeText(this, "Gallery unavailable", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        stopVoice();
    }

    /** getMessages is oldest first, so walking it backwards gives newest first in every section. */
    private void build(List<Models.Message> msgs) {
        LinearLayout photos = Ui.card(this), videos = Ui.card(this), voices = Ui.card(this), docs = Ui.card(this);
        LinearLayout gridRow = null;
        int inRow = 0;
        for (int i = msgs.size() - 1; i >= 0; i--) {
            final Models.Message m = msgs.get(i);
            final String url = mediaUrl(m);
            final String when = Ui.fmtDate(m.time);
            if ("image".equals(m.type) || "viewonce".equals(m.type)) {
                if (inRow == 0) { gridRow = new LinearLayout(this); photos.addView(gridRow); }
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(this, 104), 1);
                lp.setMargins(Ui.dp(this, 2), Ui.dp(this, 2), Ui.dp(this, 2), Ui.dp(this, 2));
                gridRow.addView(photoCell(m, url), lp);
                inRow = (inRow + 1) % 3;
            } else if ("video".equals(m.type)) {
                LinearLayout r = row(url == null ? "🎬 Uploading video…" : "🎬 Video", when, url != null, videos);
                if (url != null) r.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    try {
                        Intent it = new Intent(Intent.ACTION_VIEW);
                        it.setDataAndType(Uri.parse(url), "video/*");
                        startActivity(it);
                    } catch (Exception e) {
                        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignored) {}
                    }
                }});
            } else if ("voice".equals(m.type)) {
                // A voice note not uploaded yet is still playable from the local recording.
                boolean ok = url != null || (m.mediaPath != null && !m.mediaPath.isEmpty());
                LinearLayout r = row("▶" + VOICE, fmtDur(m.duration) + " · " + when, ok, voices);
                final TextView title = (TextView) r.getChildAt(0);
                if (ok) r.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { toggleVoice(m, title); } });
            } else if ("document".equals(m.type)) {
                String[] p = (m.text == null ? "||" : m.text).split("\\|", 3);
                final String furl = p.length > 2 ? p[2] : "";
                boolean uploading = "uploading".equals(furl);
                LinearLayout r = row("📄 " + (p[0].isEmpty() ? "document" : p[0]), when + (uploading ? " · uploading…" : ""), !uploading, docs);
                if (!uploading) r.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    try {
                        if (furl.startsWith("http")) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(furl)));
                        else Toast.makeText(MediaGalleryActivity.this, "Document not available yet", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) { Toast.makeText(MediaGalleryActivity.this, "No app can open this document", Toast.LENGTH_SHORT).show(); }
                }});
            }
        }
        // Pad the last grid row so its cells keep the same width as full rows.
        while (inRow != 0) { gridRow.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1)); inRow = (inRow + 1) % 3; }
        section("Photos", photos); section("Videos", videos); section("Voice notes", voices); section("Documents", docs);
        if (list.getChildCount() == 0) {
            TextView tv = text("No media in this chat yet.", Ui.TEXT_SECONDARY, 14);
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(0, Ui.dp(this, 40), 0, 0);
            list.addView(tv);
        }
        startThumbLoader();
    }

    private void section(String name, LinearLayout card) {
        if (card.getChildCount() == 0) return;
        list.addView(Ui.label(this, name));
        list.addView(card);
    }

    /** A title and subtitle row added to card; inactive rows (still uploading) are greyed out. */
    private LinearLayout row(String title, String sub, boolean active, LinearLayout card) {
        LinearLayout r = new LinearLayout(this);
        r.setOrientation(LinearLayout.VERTICAL);
        r.setPadding(Ui.dp(this, 4), Ui.dp(this, 8), Ui.dp(this, 4), Ui.dp(this, 8));
        r.addView(text(title, active ? Ui.TEXT_PRIMARY : Ui.TEXT_SECONDARY, 15));
        r.addView(text(sub, Ui.TEXT_SECONDARY, 12));
        if (card.getChildCount() > 0) {
            View d = new View(this);
            d.setBackgroundColor(Ui.ROW_DIVIDER);
            card.addView(d, new LinearLayout.LayoutParams(-1, Ui.dp(this, 1)));
        }
        card.addView(r);
        return r;
    }

    private TextView text(String s, int color, int sp) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextColor(color);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        return t;
    }

    /**
     * A view-once photo never gets a thumbnail, since that would show it without using up the one
     * view; only an unviewed one from the other side opens, and it is marked viewed first.
     */
    private View photoCell(final Models.Message m, final String url) {
        if ("viewonce".equals(m.type) || url == null) {
            final TextView t = text("", Ui.TEXT_SECONDARY, 12);
            t.setGravity(Gravity.CENTER);
            t.setBackgroundColor(Ui.BG_DARK);
            t.setPadding(Ui.dp(this, 4), 0, Ui.dp(this, 4), 0);
            boolean viewed = "1".equals(db.getPref("viewed_" + m.id, "0"));
            t.setText(url == null ? "📷 Uploading…" : m.isMine ? "📷 View-once photo — sent"
                    : viewed ? "📷 Photo (viewed)" : "📷 View-once photo — tap to view");
            if (url != null && !m.isMine && !viewed) {
                t.setTextColor(Ui.TICK_BLUE);
                t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    try {
                        db.setPref("viewed_" + m.id, "1");   // mark viewed before showing
                        t.setText("📷 Photo (viewed)"); t.setTextColor(Ui.TEXT_SECONDARY);
                        t.setOnClickListener(null); t.setClickable(false);
                        Ui.showFullPhoto(MediaGalleryActivity.this, url, chatName);
                    } catch (Exception ignored) {}
                }});
            }
            return t;
        }
        ImageView iv = new ImageView(this);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setBackgroundColor(Ui.BG_DARK);
        iv.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            try { Ui.showFullPhoto(MediaGalleryActivity.this, url, chatName); } catch (Exception ignored) {}
        }});
        thumbQueue.add(new Object[]{ iv, url });
        return iv;
    }

    /** Downloads the thumbnails in order and scales each down, so full-size photos aren't all kept in memory. */
    private void startThumbLoader() {
        if (thumbQueue.isEmpty()) return;
        final int side = Ui.dp(this, 120);
        new Thread(new Runnable() { public void run() {
            for (Object[] job : thumbQueue) {
                if (destroyed) return;
                final ImageView iv = (ImageView) job[0];
                Bitmap full = Ui.download((String) job[1]);
                if (full == null) continue;
                float k = Math.min(1f, (float) side / Math.min(full.getWidth(), full.getHeight()));
                final Bitmap small = k < 1f ? Bitmap.createScaledBitmap(full,
                        Math.max(1, (int) (full.getWidth() * k)), Math.max(1, (int) (full.getHeight() * k)), true) : full;
                if (small != full) full.recycle();
                iv.post(new Runnable() { public void run() { iv.setImageBitmap(small); } });
            }
        }}).start();
    }

    /** Same rule as ChatActivity.mediaUrl: mediaPath, then text, whichever starts with "http". */
    private static String mediaUrl(Models.Message m) {
        if (m.mediaPath != null && m.mediaPath.startsWith("http")) return m.mediaPath;
        if (m.text != null && m.text.startsWith("http")) return m.text;
        return null;
    }

    private static String fmtDur(int sec) {
        if (sec < 0) sec = 0;
        return (sec / 60) + ":" + (sec % 60 < 10 ? "0" : "") + (sec % 60);
    }

    /**
     * Pauses or resumes the note that is playing, or starts another one. A remote note is cached as
     * voice_{id}, the same file ChatActivity uses, so it is downloaded only once.
     */
    private void toggleVoice(final Models.Message m, final TextView title) {
        try {
            if (playingId == m.id && player != null) {
                if (player.isPlaying()) player.pause(); else player.start();
                title.setText((player.isPlaying() ? "⏸" : "▶") + VOICE);
                return;
            }
            stopVoice();
            final int token = ++playToken;
            final String url = mediaUrl(m);
            if (url == null) { playFile(m, m.mediaPath, title); return; }
            playingTitle = title;
            title.setText("⏳" + VOICE);
            new Thread(new Runnable() { public void run() {
                final File dst = new File(getCacheDir(), "voice_" + m.id);
                boolean ok = true;
                try {
                    if (!dst.exists() || dst.length() == 0) {
                        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                        con.setConnectTimeout(15000); con.setReadTimeout(60000);
                        InputStream in = con.getInputStream();
                        FileOutputStream fos = new FileOutputStream(dst);
                        byte[] buf = new byte[8192]; int n;
                        while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
                        fos.close(); in.close(); con.disconnect();
                    }
                } catch (Exception e) { ok = false; dst.delete(); }
                final boolean done = ok;
                runOnUiThread(new Runnable() { public void run() {
                    if (destroyed || token != playToken) return;
                    if (done) playFile(m, dst.getAbsolutePath(), title);
                    else { stopVoice(); Toast.makeText(MediaGalleryActivity.this, "Can't play voice message", Toast.LENGTH_SHORT).show(); }
                }});
            }}).start();
        } catch (Exception e) { Toast.makeText(this, "Can't play voice message", Toast.LENGTH_SHORT).show(); }
    }

    private void playFile(Models.Message m, String path, final TextView title) {
        try {
            player = new MediaPlayer();
            player.setDataSource(path);
            player.prepare();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) { stopVoice(); }
            });
            player.start();
            playingId = m.id;
            playingTitle = title;
            title.setText("⏸" + VOICE);
        } catch (Exception e) {
            stopVoice();
            Toast.makeText(this, "Can't play voice message", Toast.LENGTH_SHORT).show();
        }
    }

    private void stopVoice() {
        try { if (player != null) player.release(); } catch (Exception ignored) {}
        player = null;
        playingId = -1;
        if (playingTitle != null) playingTitle.setText("▶" + VOICE);
        playingTitle = null;
    }
}
