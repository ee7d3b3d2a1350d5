/*
 * Wraps one MediaPlayer at a time and reports playback to a Listener through a main-looper
 * Handler. play() tears down any previous player, then either prepares asynchronously for http(s)
 * URLs or synchronously for other paths, and posts the ticker, which reports position and duration
 * every 250 ms while audio is playing. The released flag, set by stop(), gates every control and
 * query so that calls after stop or failure do nothing or return 0. Setup, preparation and
 * playback errors all go through fail(), which stops the player before calling onError.
 */
package com.solnotro.chatbox;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

/** Plays a voice message from a URL or local path with progress updates. */
public class VoicePlayer {
    public interface Listener { void onProgress(int positionMs, int durationMs); void onDone(); void onError(String message); }

    private final Listener listener;
    private MediaPlayer mp;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Starts true so getters return 0 and controls do nothing before the first play().
     */
    private boolean released = true;
    /** Set by pause() so a network source that is still preparing does not start on its own. */
    private boolean paused = false;
    private static final int TICK_MS = 250;

    public VoicePlayer(Listener listener) { this.listener = listener; }

    public void play(String url) {
        // Removes pending ticks and releases the old player before mp is replaced.
        stop();
        released = false;
        paused = false;
        try {
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(url);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer p) {
                    try { handler.removeCallbacks(ticker); } catch (Exception ignored) {}
                    if (listener != null) { try { listener.onDone(); } catch (Exception ignored) {} }
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override public boolean onError(MediaPlayer p, int what, int extra) {
                    fail("Cannot play voice.");
                    // Returning true marks the error handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });
            // Assigned before preparation so that pause() or stop() during async preparation acts
            // on this player.
            mp = player;
            if (url.startsWith("http://") || url.startsWith("https://")) {
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override public void onPrepared(MediaPlayer p) {
                        // If pause() ran while preparing, playback does not start here; resume()
                        // starts it later.
                        try { if (!paused) { p.start(); handler.post(ticker); } } catch (Exception e) { fail("Cannot play voice."); }
                    }
                });
                player.prepareAsync();
            } else {
                // Local sources prepare on the calling thread before starting.
                player.prepare();
                player.start();
                handler.post(ticker);
            }
        } catch (Exception e) {
            fail("Cannot play voice.");
        }
    }

    public void pause() {
        paused = true;
        try { if (mp != null && !released && mp.isPlaying()) mp.pause(); } catch (Exception ignored) {}
        try { handler.removeCallbacks(ticker); } catch (Exception ignored) {}
    }

    public void resume() {
        paused = false;
        // The ticker is posted again because pause() removed it.
        try { if (mp != null && !released) { mp.start(); handler.post(ticker); } } catch (Exception ignored) {}
    }

    public void seekTo(int positionMs) {
        // Negative positions clamp to the start, e.g. -500 seeks to 0.
        try { if (mp != null && !released) mp.seekTo(Math.max(0, positionMs)); } catch (Exception ignored) {}
    }

    public void stop() {
        try { handler.removeCallbacks(ticker); } catch (Exception ignored) {}
        // Set before stop and release so a tick already queued sees it and returns.
        released = true;
        try { if (mp != null) mp.stop(); } catch (Exception ignored) {}
        try { if (mp != null) mp.release(); } catch (Exception ignored) {}
        mp = null;
    }

    public boolean isPlaying() {
        try { return mp != null && !released && mp.isPlaying(); } catch (Exception ignored) { return false; }
    }

    public int getDuration() {
        try { return (mp != null && !released) ? mp.getDuration() : 0; } catch (Exception ignored) { return 0; }
    }

    public int getCurrentPosition() {
        try { return (mp != null && !released) ? mp.getCurrentPosition() : 0; } catch (Exception ignored) { return 0; }
    }

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            try {
                if (mp == null || released) return;
                // When not playing, the ticker does not reschedule itself, so progress updates end
                // after completion or pause until something posts it again.
                if (mp.isPlaying()) {
                    int dur = 0, pos = 0;
                    // Separate tries let one failed query report 0 while the other value is still
                    // delivered.
                    try { dur = mp.getDuration(); } catch (Exception ignored) {}
                    try { pos = mp.getCurrentPosition(); } catch (Exception ignored) {}
                    if (listener != null) listener.onProgress(pos, dur);
                    handler.postDelayed(this, TICK_MS);
                }
            } catch (Exception ignored) {}
        }
    };

    private void fail(String msg) {
        stop();
        if (listener != null) { try { listener.onError(msg); } catch (Exception ignored) {} }
    }
}
