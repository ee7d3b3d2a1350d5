package com.solnotro.chatbox;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in session and app settings, kept in SharedPreferences. The chat generation reads the
 * same values through FirebaseAuthRest.
 */
public class Prefs {
    private static final String FILE = "chatbox_prefs";

    private static SharedPreferences sp(Context c) { return c.getSharedPreferences(FILE, Context.MODE_PRIVATE); }
    private static String get(Context c, String k) { return sp(c).getString(k, null); }
    private static void set(Context c, String k, String v) { sp(c).edit().putString(k, v).apply(); }

    /** The signed-in username, or null when no one is signed in. */
    public static String getUsername(Context c) { return get(c, "username"); }
    public static void setUsername(Context c, String v) { set(c, "username", v); }
    public static void setDisplayName(Context c, String v) { set(c, "displayName", v); }
    public static String getEmail(Context c) { return get(c, "email"); }
    public static void setEmail(Context c, String v) { set(c, "email", v); }
    public static String getUid(Context c) { return get(c, "uid"); }
    public static void setUid(Context c, String v) { set(c, "uid", v); }
    public static String getPhotoUrl(Context c) { return get(c, "photoUrl"); }
    public static void setPhotoUrl(Context c, String v) { set(c, "photoUrl", v); }

    // Sign-in tokens: the ID token, when it expires (epoch ms), and the refresh token.
    public static String getIdToken(Context c) { return get(c, "idToken"); }
    public static long getIdTokenExpiry(Context c) { return sp(c).getLong("idTokenExpiry", 0); }
    public static void setIdToken(Context c, String token, long expiresAt) {
        sp(c).edit().putString("idToken", token).putLong("idTokenExpiry", expiresAt).apply();
    }
    public static String getRefreshToken(Context c) { return get(c, "refreshToken"); }
    public static void setRefreshToken(Context c, String v) { set(c, "refreshToken", v); }

    /** "light" or "dark". */
    public static String getTheme(Context c) { return sp(c).getString("theme", "light"); }
    public static void setTheme(Context c, String v) { set(c, "theme", v); }

    // Values kept between asking for a sign-in link and opening it.
    public static String getPendingMode(Context c) { return get(c, "pendingMode"); }
    public static void setPendingMode(Context c, String v) { set(c, "pendingMode", v); }
    public static String getPendingEmail(Context c) { return get(c, "pendingEmail"); }
    public static void setPendingEmail(Context c, String v) { set(c, "pendingEmail", v); }
    public static String getPendingUsername(Context c) { return get(c, "pendingUsername"); }
    public static void setPendingUsername(Context c, String v) { set(c, "pendingUsername", v); }
    public static String getPendingName(Context c) { return get(c, "pendingName"); }
    public static void setPendingName(Context c, String v) { set(c, "pendingName", v); }

    public static void setSessionOtpOk(Context c, boolean v) { sp(c).edit().putBoolean("sessionOtpOk", v).apply(); }
    public static void setLoginTime(Context c, long v) { sp(c).edit().putLong("loginTime", v).apply(); }
    public static void setFcmToken(Context c, String v) { set(c, "fcmToken", v); }

    /** Signs out: drops the session and every pending value; the theme stays. */
    public static void clear(Context c) {
        String theme = getTheme(c);
        sp(c).edit().clear().putString("theme", theme).commit();
    }
}
