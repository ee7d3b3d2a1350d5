package com.solnotro.chatbox;

import android.content.Context;

import org.json.JSONObject;

/**
 * The chat generation's name for the signed-in session. It reads and writes what Prefs holds, so
 * both generations share one session.
 */
public class FirebaseAuthRest {
    /** Exchanges a refresh token for a new ID token. */
    static final String TOKEN_URL = "https://securetoken.googleapis.com/v1/token";

    public static String getUid(Context c) { return Prefs.getUid(c); }
    public static String getUsername(Context c) { return Prefs.getUsername(c); }
    public static void setUsername(Context c, String u) { Prefs.setUsername(c, u); }
    public static String getEmail(Context c) { return Prefs.getEmail(c); }
    public static String getPhotoUrl(Context c) { return Prefs.getPhotoUrl(c); }
    public static void setPhotoUrl(Context c, String url) { Prefs.setPhotoUrl(c, url); }

    static void saveTokens(Context c, String idToken, String refreshToken, String expiresInSec) {
        long ttl = 3600;
        try { ttl = Long.parseLong(expiresInSec); } catch (Exception ignored) {}
        Prefs.setIdToken(c, idToken, System.currentTimeMillis() + ttl * 1000L);
        Prefs.setRefreshToken(c, refreshToken);
        FirebaseRest.setIdToken(idToken);
    }

    /**
     * The signed-in user's ID token, refreshed at the sign-in service when it has expired (or is
     * about to). Null when no one is signed in or the refresh fails. Blocking.
     */
    public static String getValidIdToken(Context c) {
        String tok = Prefs.getIdToken(c);
        if (tok != null && System.currentTimeMillis() < Prefs.getIdTokenExpiry(c) - 60_000L) return tok;
        String refresh = Prefs.getRefreshToken(c);
        if (refresh == null || refresh.isEmpty()) return null;
        try {
            JSONObject b = new JSONObject();
            b.put("grant_type", "refresh_token");
            b.put("refresh_token", refresh);
            JSONObject r = Cloud.auth(TOKEN_URL + "?key=" + FcmHelper.API_KEY, b);
            saveTokens(c, r.getString("id_token"), r.optString("refresh_token", refresh), r.optString("expires_in", "3600"));
            return r.getString("id_token");
        } catch (Exception e) {
            return null;
        }
    }

    /** Signs out. */
    public static void clearSession(Context c) { Prefs.clear(c); }
}
