/*
 * Keeps downloaded voice-note audio in a "voice" folder under the app cache directory, one file
 * per URL. prefetchAll walks a message list and calls prefetch for each voice message with a media
 * URL and no existing local file. prefetch downloads on a new thread into a .tmp file and renames
 * it into place once complete. getCached returns that file only when it exists and is larger than
 * 1024 bytes, so smaller files count as not cached.
 */
package com.solnotro.chatbox;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/** Prefetches chat voice notes to a LOCAL cache so playback can use the
 *  downloaded file instead of the network. */
public class VoiceCache {

    private static String fileNameFor(String url) {
        // The same URL always maps to the same name, which is how getCached finds a finished
        // download.
        return "v_" + Math.abs(url.hashCode()) + ".mp3";
    }

    private static File cacheDir(Context ctx) {
        File d = new File(ctx.getCacheDir(), "voice");
        try { d.mkdirs(); } catch (Exception ignored) {}
        return d;
    }

    /** Returns the cached file for `url` if already downloaded, else null. */
    public static File getCached(Context ctx, String url) {
        if (url == null || !url.startsWith("http")) return null;
        try {
            File f = new File(cacheDir(ctx), fileNameFor(url));
            if (f.exists() && f.length() > 1024) return f;
        } catch (Exception ignored) {}
        return null;
    }

    /** Download `url` to the local cache in the background (no-op if cached). */
    public static void prefetch(final Context ctx, final String url) {
        if (url == null || !url.startsWith("http")) return;
        // Checking on the caller's thread avoids starting a thread for URLs already on disk; the
        // worker repeats the check before connecting.
        if (getCached(ctx, url) != null) return;
        final Context app = ctx.getApplicationContext();
        new Thread(new Runnable() { public void run() {
            HttpURLConnection con = null;
            try {
                File dir = cacheDir(app);
                String name = fileNameFor(url);
                // Writing to .tmp first means getCached never sees a partly written file under the
                // final name.
                File tmp = new File(dir, name + ".tmp");
                File out = new File(dir, name);
                if (out.exists() && out.length() > 1024) return;
                con = (HttpURLConnection) new URL(url).openConnection();
                con.setConnectTimeout(15000);
                con.setReadTimeout(30000);
                con.setRequestProperty("User-Agent", "ChatBox/3.4");
                con.connect();
                // Any response outside 2xx leaves nothing on disk.
                if (con.getResponseCode() < 200 || con.getResponseCode() >= 300) return;
                try (InputStream is = con.getInputStream(); FileOutputStream fos = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = is.read(buf)) > 0) fos.write(buf, 0, n);
                    fos.flush();
                } catch (Exception e) { tmp.delete(); throw e; }
                // Uses the same 1024-byte threshold as getCached, so a too-small download is
                // discarded instead of promoted.
                if (tmp.length() > 1024) {
                    out.delete();
                    tmp.renameTo(out);          // atomic-ish promotion of the finished file
                } else {
                    tmp.delete();
                }
            } catch (Exception ignored) {
                // swallow — prefetch is best-effort
            } finally {
                if (con != null) { try { con.disconnect(); } catch (Exception ignored) {} }
            }
        }}).start();
    }

    /** Prefetch every uncached voice note in the loaded message list. */
    public static void prefetchAll(Context ctx, List<Models.Message> msgs) {
        if (msgs == null) return;
        for (Models.Message m : msgs) {
            try {
                if (!"voice".equals(m.type)) continue;
                if (m.mediaUrl == null || m.mediaUrl.isEmpty()) continue;
                // A message whose localPath file already exists needs no download.
                if (m.localPath != null && !m.localPath.isEmpty()
                        && new File(m.localPath).exists()) continue;
                prefetch(ctx, m.mediaUrl);
            } catch (Exception ignored) {}
        }
    }
}
