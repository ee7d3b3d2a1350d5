package com.solnotro.chatbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The shared look (light or dark colours) and the widgets every screen builds from. */
public class Ui {
    public static int BG_SCREEN, BG_CARD, BG_DARK, BG_INPUT, TEAL, TEAL_DARK, TEAL_LIGHT,
            TEXT_PRIMARY, TEXT_SECONDARY, ROW_DIVIDER, TICK_BLUE, ACCENT, RED, BUBBLE_OUT, BUBBLE_IN;

    static { setColors(true); }

    private static void setColors(boolean light) {
        TEAL = 0xFF128C7E; TEAL_DARK = 0xFF075E54; TEAL_LIGHT = 0xFF25D366;
        TICK_BLUE = 0xFF34B7F1; ACCENT = 0xFF00A884; RED = 0xFFE53935;
        if (light) {
            BG_SCREEN = 0xFFF0F2F5; BG_CARD = 0xFFFFFFFF; BG_DARK = 0xFFE9EDEF; BG_INPUT = 0xFFFFFFFF;
            TEXT_PRIMARY = 0xFF111B21; TEXT_SECONDARY = 0xFF667781; ROW_DIVIDER = 0xFFE9EDEF;
            BUBBLE_OUT = 0xFFD9FDD3; BUBBLE_IN = 0xFFFFFFFF;
        } else {
            BG_SCREEN = 0xFF0B141A; BG_CARD = 0xFF1F2C34; BG_DARK = 0xFF111B21; BG_INPUT = 0xFF2A3942;
            TEXT_PRIMARY = 0xFFE9EDEF; TEXT_SECONDARY = 0xFF8696A0; ROW_DIVIDER = 0xFF222D34;
            BUBBLE_OUT = 0xFF005C4B; BUBBLE_IN = 0xFF1F2C34;
        }
    }

    /** Sets the colour fields for the theme kept in Prefs. */
    public static void applyTheme(Context c) { setColors(isLight(c)); }
    public static boolean isLight(Context c) { return !"dark".equals(Prefs.getTheme(c)); }
    /** "light" or "dark"; screens built after this use it. */
    public static void setTheme(Context c, String theme) { Prefs.setTheme(c, theme); applyTheme(c); }

    public static int dp(Context c, int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, c.getResources().getDisplayMetrics());
    }

    /** A full-screen vertical root, set as the Activity's content view. */
    public static LinearLayout screenRoot(Activity a) {
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(BG_SCREEN);
        a.setContentView(root, new ViewGroup.LayoutParams(-1, -1));
        return root;
    }

    /** The teal header bar with a back arrow that closes the screen, a title and a subtitle. */
    public static LinearLayout headerWithBack(final Activity a, String title, String subtitle) {
        LinearLayout h = new LinearLayout(a);
        h.setOrientation(LinearLayout.HORIZONTAL);
        h.setGravity(Gravity.CENTER_VERTICAL);
        h.setBackgroundColor(TEAL_DARK);
        h.setPadding(dp(a, 8), dp(a, 10), dp(a, 16), dp(a, 10));
        TextView back = new TextView(a);
        back.setText("‹ ");
        back.setTextColor(0xFFFFFFFF);
        back.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        back.setPadding(dp(a, 8), 0, dp(a, 4), 0);
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { a.finish(); } });
        h.addView(back);
        LinearLayout texts = new LinearLayout(a);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView t = new TextView(a);
        t.setText(title);
        t.setTextColor(0xFFFFFFFF);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        t.setTypeface(null, Typeface.BOLD);
        texts.addView(t);
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView s = new TextView(a);
            s.setText(subtitle);
            s.setTextColor(0xFFCFE3DE);
            s.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            texts.addView(s);
        }
        h.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
        return h;
    }

    /** A small section label. */
    public static TextView label(Context c, String text) {
        TextView t = new TextView(c);
        t.setText(text);
        t.setTextColor(TEAL);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        t.setTypeface(null, Typeface.BOLD);
        t.setPadding(dp(c, 4), dp(c, 14), dp(c, 4), dp(c, 6));
        return t;
    }

    /** A rounded vertical card. */
    public static LinearLayout card(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable g = new GradientDrawable();
        g.setColor(BG_CARD);
        g.setCornerRadius(dp(c, 12));
        l.setBackground(g);
        l.setPadding(dp(c, 12), dp(c, 8), dp(c, 12), dp(c, 8));
        return l;
    }

    public static EditText input(Context c, String hint) {
        EditText e = new EditText(c);
        e.setHint(hint);
        e.setTextColor(TEXT_PRIMARY);
        e.setHintTextColor(TEXT_SECONDARY);
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        return e;
    }

    /** A rounded button in the given colour, with white text (primary text on BG_INPUT). */
    public static Button button(Context c, String text, int color) {
        Button b = new Button(c);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextColor(color == BG_INPUT ? TEXT_PRIMARY : 0xFFFFFFFF);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(c, 22));
        b.setBackground(g);
        return b;
    }

    /** A round 44dp button; it carries LinearLayout params with a small end margin. */
    public static Button iconButton(Context c, String text, int color) {
        Button b = new Button(c);
        b.setText(text);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        b.setTextColor(TEXT_PRIMARY);
        b.setPadding(0, 0, 0, 0);
        circleBg(b, color);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(c, 44), dp(c, 44));
        lp.setMargins(0, 0, dp(c, 6), 0);
        b.setLayoutParams(lp);
        return b;
    }

    public static void circleBg(View v, int color) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(color);
        v.setBackground(g);
    }

    /** A round avatar showing the name's first letter. */
    public static TextView avatar(Context c, String name, int sizeDp) {
        TextView t = new TextView(c);
        String n = name == null ? "" : name.trim();
        t.setText(n.isEmpty() ? "?" : n.substring(0, 1).toUpperCase(Locale.getDefault()));
        t.setTextColor(0xFFFFFFFF);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeDp * 0.45f);
        t.setTypeface(null, Typeface.BOLD);
        t.setGravity(Gravity.CENTER);
        circleBg(t, TEAL);
        return t;
    }

    /** The letter avatar with the photo over it once it has loaded; sized by LinearLayout params. */
    public static FrameLayout avatarView(Context c, String name, String photoUrl, int sizeDp) {
        int sz = dp(c, sizeDp);
        FrameLayout f = new FrameLayout(c);
        f.setLayoutParams(new LinearLayout.LayoutParams(sz, sz));
        TextView letter = avatar(c, name, sizeDp);
        f.addView(letter, new FrameLayout.LayoutParams(sz, sz));
        ImageView im = new ImageView(c);
        im.setScaleType(ImageView.ScaleType.CENTER_CROP);
        im.setVisibility(View.GONE);
        f.addView(im, new FrameLayout.LayoutParams(sz, sz));
        if (photoUrl != null && !photoUrl.isEmpty()) loadPhoto(c, photoUrl, im, letter, sizeDp);
        return f;
    }

    /** Downloads the photo off the main thread, then shows it in im and hides the fallback. */
    public static void loadPhoto(final Context c, final String url, final ImageView im, final View fallback, int sizeDp) {
        new Thread(new Runnable() { public void run() {
            final Bitmap bmp = download(url);
            if (bmp == null) return;
            im.post(new Runnable() { public void run() {
                im.setImageBitmap(bmp);
                im.setVisibility(View.VISIBLE);
                if (fallback != null) fallback.setVisibility(View.GONE);
            }});
        }}).start();
    }

    static Bitmap download(String url) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(30000);
            InputStream in = con.getInputStream();
            Bitmap b = BitmapFactory.decodeStream(in);
            in.close();
            return b;
        } catch (Exception e) {
            return null;
        } finally {
            if (con != null) con.disconnect();
        }
    }

    /** A full-screen black dialog with the photo and its title; a tap closes it. */
    public static void showFullPhoto(Context c, String url, String title) {
        final Dialog d = new Dialog(c, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(0xFF000000);
        TextView t = new TextView(c);
        t.setText(title == null ? "" : title);
        t.setTextColor(0xFFFFFFFF);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        t.setPadding(dp(c, 16), dp(c, 16), dp(c, 16), dp(c, 16));
        col.addView(t);
        ImageView im = new ImageView(c);
        im.setScaleType(ImageView.ScaleType.FIT_CENTER);
        col.addView(im, new LinearLayout.LayoutParams(-1, 0, 1));
        col.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { d.dismiss(); } });
        d.setContentView(col);
        d.show();
        loadPhoto(c, url, im, null, 0);
    }

    public static String fmtDate(long ts) { return new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(new Date(ts)); }
    public static String fmtTime(long ts) { return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(ts)); }

    /** Opens a video URL in a video player, or else in whatever opens the link. */
    public static void openVideo(Context c, String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse(url), "video/*");
            c.startActivity(i);
        } catch (Exception e) {
            try { c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignored) {}
        }
    }

    /** A button that shows the push diagnostics (OneSignalHelper.getDiagnosticText). */
    public static void addDeveloperButton(final Activity a, LinearLayout parent) {
        Button b = button(a, "🛠 Push diagnostics", BG_INPUT);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(a, 12);
        b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            new AlertDialog.Builder(a)
                .setTitle("Push diagnostics")
                .setMessage(OneSignalHelper.getDiagnosticText(a))
                .setPositiveButton("OK", null)
                .show();
        }});
        parent.addView(b, lp);
    }
}
