package com.solnotro.chatbox;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Initializes Firebase programmatically and keeps the user's FCM token in sync with the cloud.
 */
public class FcmHelper {
    static final String API_KEY        = "YOUR_FIREBASE_API_KEY";
    static final String APP_ID         = "YOUR_FIREBASE_APP_ID";
    static final String PROJECT_ID     = "YOUR_FIREBASE_PROJECT_ID";
    static final String STORAGE_BUCKET = "YOUR_FIREBASE_STORAGE_BUCKET";

    /**
     * Volatile so a thread that sees true also sees the Firebase setup done before it.
     */
    private static volatile boolean inited = false;
    private static volatile String lastError = null;

    /** Why the last init failed, or null. */
    public static String lastInitError() { return lastError; }

    /**
     * Synchronized so two first callers cannot both build and register the default app. Answers
     * whether Firebase is ready.
     */
    public static synchronized boolean init(Context ctx) {
        if (inited) return true;
        try {
            Context appCtx = ctx.getApplicationContext();
            // Another path may already have registered the default app, and registering it twice
            // would throw.
            if (FirebaseApp.getApps(appCtx).isEmpty()) {
                FirebaseOptions opts = new FirebaseOptions.Builder()
                        .setApplicationId(APP_ID)
                        .setApiKey(API_KEY)
                        .setProjectId(PROJECT_ID)
                        .setStorageBucket(STORAGE_BUCKET)
                        .build();
                FirebaseApp.initializeApp(appCtx, opts);
            }
            // Set only after success, so a failed attempt is retried on the next call.
            inited = true;
        } catch (Exception e) { lastError = String.valueOf(e); }
        return inited;
    }

    /** Fetches the current FCM token and uploads it to /users/{nUser}/fcmToken. Safe to call repeatedly / if already inited. */
    public static void refreshToken(Context ctx) {
        // The messaging instance needs the default app, so initialization comes first.
        init(ctx);
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override public void onComplete(Task<String> task) {
                    if (!task.isSuccessful()) return;
                    String tok = task.getResult();
                    // A failed or empty token is dropped, and the last stored token stays in
                    // place.
                    if (tok == null || tok.isEmpty()) return;
                    saveToken(ctx, tok);
                }
            });
        } catch (Exception ignore) {}
    }

    /**
     * The token is cached locally even when no user is signed in; the upload waits until a
     * username exists.
     */
    static void saveToken(Context ctx, String tok) {
        try {
            Prefs.setFcmToken(ctx, tok);
            String me = Prefs.getUsername(ctx);
            if (me == null || me.isEmpty()) return;
            // Quotes and backslashes are stripped because the token is spliced into a hand-built
            // JSON string.
            String safe = tok.replace("\"", "").replace("\\", "");
            // Patch rather than put, so the other fields of the user record are kept.
            Cloud.patch(ctx, "/users/" + Cloud.normUser(me), "{\"fcmToken\":\"" + safe + "\"}",
                    new Cloud.Cb<String>() { public void ok(String r) {} public void err(String e) {} });
        } catch (Exception ignore) {}
    }
}
