/*
 * Records microphone audio as AAC in an MPEG-4 container at 128 kbps and 44.1 kHz into a file the
 * caller supplies. start() configures and starts a MediaRecorder, then arms a watchdog on a
 * main-looper Handler that calls onMaxDuration after MAX_MS. The watchdog does not stop recording
 * itself; recording continues until stop() or cancel(). Both go through stopInternal(), which
 * disarms the watchdog and releases the recorder; stop() keeps the file and returns the elapsed
 * time, while cancel() deletes it.
 */
package com.solnotro.chatbox;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/** Records M4A (AAC) voice to a file with simple start/stop lifecycle. */
public class VoiceRecorder {
    public interface Listener { void onError(String message); void onMaxDuration(); }

    /** 5 minutes hard cap */
    public static final long MAX_MS = 5 * 60 * 1000L;

    private final Listener listener;
    private MediaRecorder rec;
    private File file;
    private long startMs;
    private boolean recording;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable watchdog = new Runnable() {
        @Override public void run() {
            // The recording check keeps the callback from firing once the recording has ended.
            if (recording && listener != null) {
                try { listener.onMaxDuration(); } catch (Exception ignored) {}
            }
        }
    };

    public VoiceRecorder(Listener listener) { this.listener = listener; }

    public boolean start(File outFile) {
        // Releases any earlier recorder and removes its watchdog before rec is replaced.
        stopInternal(); // safety
        file = outFile;
        try {
            rec = new MediaRecorder();
            rec.setAudioSource(MediaRecorder.AudioSource.MIC);
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            rec.setAudioEncodingBitRate(128000);
            rec.setAudioSamplingRate(44100);
            rec.setOutputFile(outFile.getAbsolutePath());
            rec.prepare();
            rec.start();
            // Taken only after start() succeeds, so elapsed time excludes preparation.
            startMs = System.currentTimeMillis();
            recording = true;
            handler.postDelayed(watchdog, MAX_MS);
            return true;
        } catch (Exception e) {
            // Releases the partly built recorder and clears file so getFile() returns null after a
            // failed start.
            stopInternal();
            file = null;
            if (listener != null) {
                try { listener.onError("Cannot record audio."); } catch (Exception ignored) {}
            }
            return false;
        }
    }

    /** Stops recording and returns the elapsed duration in ms. */
    public long stop() {
        // Read before stopInternal() clears recording, since getElapsedMs() returns 0 once
        // recording is false.
        long dur = getElapsedMs();
        stopInternal();
        return dur;
    }

    public void cancel() {
        stopInternal();
        // stop() leaves file set, so cancel() after stop() still deletes that recording.
        try { if (file != null && file.exists()) file.delete(); } catch (Exception ignored) {}
        file = null;
    }

    /** 0..~32767 approx */
    public int getAmplitude() {
        try {
            if (rec == null || !recording) return 0;
            return rec.getMaxAmplitude();
        } catch (Exception ignored) { return 0; }
    }

    public long getElapsedMs() {
        if (!recording) return 0L;
        // Wall-clock time can move backwards; the clamp then reports 0 instead of a negative
        // duration.
        return Math.max(0L, System.currentTimeMillis() - startMs);
    }

    public boolean isRecording() { return recording; }
    public File getFile() { return file; }

    private void stopInternal() {
        try { handler.removeCallbacks(watchdog); } catch (Exception ignored) {}
        recording = false;
        // A failing stop() is swallowed so that release() still runs.
        try { if (rec != null) rec.stop(); } catch (Exception ignored) {}
        try { if (rec != null) rec.release(); } catch (Exception ignored) {}
        rec = null;
    }
}
