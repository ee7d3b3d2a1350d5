/*
 * Robolectric tests drive the profile screen and the QR screen through their visible controls and
 * check the results in Prefs, the local DBHelper store, the backend read through FirebaseRest, and
 * the intents each screen starts. Each test first signs up one or more accounts, because the
 * screens read the signed-in session from Prefs. Backend writes land asynchronously, so tests poll
 * with waitUntil on toasts or on db() reads instead of asserting at once. The QR half builds NV21
 * camera frames holding a QR code with frame(). It hands them to the scanner's preview callback
 * through openScanner() and then scan(), which must be called in that order because scan() needs
 * the previewing camera openScanner() returns.
 */
package com.solnotro.chatbox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import stubs.StubRedirect;

/** Profile screen (job 11) and QR screen (job 12). */
public class ProfileQrTest extends AppTest {

    /**
     * setup() takes the activity through create, start and resume, so its views exist and can be
     * clicked as soon as this returns.
     */
    private ProfileActivity profile() { return Robolectric.buildActivity(ProfileActivity.class).setup().get(); }

    private static void click(Activity a, String text) {
        // Searches the whole decor view for a TextView with this exact text. A missing label fails
        // with a message naming it rather than with a NullPointerException on the click.
        TextView v = find(a.getWindow().getDecorView(), text);
        assertNotNull("no " + text, v);
        v.performClick();
    }

    /**
     * Polls until the most recent toast has exactly this text. Toasts that appear after a network
     * round trip can then be awaited, not read immediately.
     */
    private static void waitToast(String text) { waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast())); }

    private static JSONObject db(String path) {
        // Any read error is turned into null. Polling callers then treat a failed read the same as
        // a path that does not exist yet and simply try again.
        try { return FirebaseRest.get(path); } catch (Exception e) { return null; }
    }

    /** Save the profile: a name another uid holds and an empty name are refused; name + status saved locally and on the server. */
    @Test public void saveProfileRefusesTakenAndEmptyNamesAndSavesNameAndStatus() throws Exception {
        // Only the al account is used on screen. It is the last one signed up and therefore owns
        // the session, while bob just reserves a name that al must not be able to take.
        String bob = unique("bob"), al = unique("al"), neo = unique("neo");
        signUp(bob, "Bob");
        String uid = signUp(al, "Al");
        ProfileActivity p = profile();
        EditText name = field(p, "nameInput"), status = field(p, "statusInput");
        DBHelper local = new DBHelper(ctx);

        name.setText(bob);
        click(p, "💾 Save");
        // The save is refused, so both the local profile_name pref and the Prefs username must
        // still hold al's original name.
        waitToast("Ye username pehle se liya hua hai, koi aur rakhen");
        assertEquals(al, local.getPref("profile_name", ""));
        assertEquals(al, Prefs.getUsername(ctx));

        name.setText("   ");
        click(p, "💾 Save");
        // A blank name is rejected before any network call, so the toast is read at once rather
        // than awaited.
        assertEquals("Name can't be empty", ShadowToast.getTextOfLatestToast());

        name.setText(neo);
        status.setText("Busy coding");
        click(p, "💾 Save");
        waitToast("Profile saved ✅");
        assertEquals(neo, local.getPref("profile_name", ""));
        assertEquals("Busy coding", local.getPref("profile_status", ""));
        assertEquals(neo, ((TextView) field(p, "nameView")).getText().toString());
        // The server write trails the local save, so the test waits for the usernames/ entry
        // before reading its uid.
        waitUntil(() -> db("usernames/" + neo) != null);
        assertEquals(uid, db("usernames/" + neo).getString("uid"));
        assertEquals(neo, db("users/" + uid).getString("name"));

        // A name whose usernames/ entry is my own uid is not "taken".
        name.setText(al);
        click(p, "💾 Save");
        waitToast("Profile saved ✅");
        assertEquals(al, local.getPref("profile_name", ""));
    }

    /** A rename makes the new name's key the account name: friends find it, the next log-in brings it and its photo back, a sign-up can't take it. */
    @Test public void renamedAccountIsFoundLoggedInAndTaken() throws Exception {
        // The assertions expect the display name "Ivy Stone " + tag to become the account key
        // "ivystone" + tag, lowercased with the space removed. For a tag of "k3", "Ivy Stone k3"
        // must become "ivystonek3".
        String ivy = unique("ivy"), tag = unique(""), key = "ivystone" + tag, photo = "https://res.cloudinary.com/demo/ivy.jpg";
        String uid = signUp(ivy, "Ivy");
        // The photo is stored under users/<username> before the rename. The later log-in must
        // carry it over to the new key.
        FirebaseRest.patch("users/" + ivy, new JSONObject().put("photoUrl", photo));
        ProfileActivity p = profile();
        ((EditText) field(p, "nameInput")).setText("Ivy Stone " + tag);
        click(p, "💾 Save");
        waitToast("Profile saved ✅");
        assertEquals(key, Prefs.getUsername(ctx));
        assertEquals(key, new DBHelper(ctx).getPref("profile_name", ""));
        // The emails/ key uses a comma where the address has a dot, because Firebase keys may not
        // contain '.'. The wait ends only once the new user node exists and the email entry points
        // at the new key.
        waitUntil(() -> db("users/" + key) != null && String.valueOf(db("emails/" + ivy + "@example,com")).contains(key));

        // Clearing Prefs simulates a fresh device. Username and photo must then come back from the
        // server alone, not from leftover local state.
        Prefs.clear(ctx);
        Activity login = Robolectric.buildActivity(Activity.class).create().get();
        // A bare Activity stands in as the caller. The test waits for finishAuth to finish it,
        // which marks the end of the asynchronous log-in.
        VerifyEmailActivity.finishAuth(login, "login", ivy + "@example.com", null, null, uid);
        waitUntil(login::isFinishing);
        assertEquals(Arrays.asList(key, photo), Arrays.asList(Prefs.getUsername(ctx), Prefs.getPhotoUrl(ctx)));

        Prefs.clear(ctx);
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) field(reg, "emailEt")).setText(unique("t") + "@example.com");
        ((EditText) field(reg, "userEt")).setText(key);
        ((EditText) field(reg, "nameEt")).setText("Tim");
        ((Button) field(reg, "sendBtn")).performClick();
        // A fresh email with the renamed key as username must be refused, which shows the key is
        // now reserved.
        waitToast("The username @" + key + " is taken. Pick another.");

        signUp(unique("bob"), "Bob");
        NewChatActivity nc = Robolectric.buildActivity(NewChatActivity.class).setup().get();
        ((EditText) field(nc, "userEt")).setText("Ivy Stone " + tag);
        ((Button) field(nc, "addBtn")).performClick();
        waitUntil(nc::isFinishing);
        assertEquals(key, nextStarted(nc).getStringExtra("peer"));
    }

    /** Photo upload: the picked image goes to the media host, users/<uid>.photoUrl and the avatar; one over 8 MB is refused. */
    @Test public void pickedPhotoIsUploadedSavedAndShown() throws Exception {
        String uid = signUp(unique("al"), "Al");
        ProfileActivity p = profile();
        click(p, "✏️");
        // The pencil button only starts a document picker for a result. The test answers that
        // request itself below.
        Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        Bitmap bmp = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFF3366CC);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The picked Uri is served from an in-memory PNG, so the screen reads real image bytes
        // without any media store.
        shadowOf(p.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

        waitToast("Profile photo updated ✓");
        String url = Prefs.getPhotoUrl(ctx);
        assertTrue(url, url.startsWith("https://res.cloudinary.com/"));
        // The stub server's log must contain the returned URL, which shows the upload really went
        // through the stub media host.
        assertTrue(StubRedirect.get("/_stub/log").contains(url));
        waitUntil(() -> { JSONObject u = db("users/" + uid); return u != null && url.equals(u.optString("photoUrl")); });
        FrameLayout dp = field(p, "dpWrap");
        // Child 1 of the avatar frame is the photo view and child 0 is the placeholder. Once the
        // photo loads it becomes visible and the placeholder is set to GONE.
        ImageView im = (ImageView) dp.getChildAt(1);
        waitUntil(() -> im.getVisibility() == View.VISIBLE);
        assertTrue(im.getDrawable() instanceof BitmapDrawable);
        assertEquals(View.GONE, dp.getChildAt(0).getVisibility());

        // A photo over 8 MB is refused, not uploaded cut short.
        Uri big = Uri.parse("content://media/external/images/media/8");
        // 9 << 20 is 9,437,184 bytes, which is 9 MiB and just over the 8 MB cap.
        shadowOf(p.getContentResolver()).registerInputStream(big, new ByteArrayInputStream(new byte[9 << 20]));
        shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(big));
        assertEquals("Photo is too large (8 MB at most).", ShadowToast.getTextOfLatestToast());
        // The refusal must leave the earlier photo URL unchanged in Prefs.
        assertEquals(url, Prefs.getPhotoUrl(ctx));
    }

    /** Theme: the toggle is kept in Prefs, the Ui colours flip and other screens read it back. */
    @Test public void themeToggleIsKeptAndFlipsTheColours() throws Exception {
        signUp(unique("al"), "Al");
        // Ui.BG_SCREEN is read before the toggle so its light value can be compared after each
        // flip.
        int lightBg = Ui.BG_SCREEN;
        ActivityController<ProfileActivity> c = Robolectric.buildActivity(ProfileActivity.class).setup();
        click(c.get(), "🌙");
        // Draining the main looper runs any work the toggle posted before the colours and labels
        // are checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("dark", Prefs.getTheme(ctx));
        assertFalse(Ui.isLight(ctx));
        assertNotEquals(lightBg, Ui.BG_SCREEN);
        // After switching to dark, the toggle's label changes to the sun icon, which is then used
        // to switch back.
        assertNotNull(find(c.get().getWindow().getDecorView(), "☀️"));

        Intent v = new Intent(ctx, VerifyEmailActivity.class).putExtra("email", "x@example.com");
        // A separate screen built after the toggle must read the dark theme into its own dark
        // field.
        assertTrue((Boolean) field(Robolectric.buildActivity(VerifyEmailActivity.class, v).setup().get(), "dark"));

        click(c.get(), "☀️");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("light", Prefs.getTheme(ctx));
        assertEquals(lightBg, Ui.BG_SCREEN);
    }

    /** Connection check: "Refresh" answers OK from the backend when signed in, offline without a session token. */
    @Test public void refreshChecksTheConnection() throws Exception {
        signUp(unique("al"), "Al");
        ProfileActivity p = profile();
        click(p, "↻ Refresh");
        waitToast("Connection OK ✓");

        // Both the id token and the refresh token are cleared, so the check cannot renew a session
        // and must report offline.
        Prefs.setIdToken(ctx, null, 0);
        Prefs.setRefreshToken(ctx, null);
        click(p, "↻ Refresh");
        waitToast("Still offline. Check internet.");
    }

    /** Log out: the session is cleared and the next start of the home screen goes to sign-up. */
    @Test public void logOutClearsTheSessionAndNextStartGoesToSignUp() throws Exception {
        signUp(unique("al"), "Al");
        ProfileActivity p = profile();
        click(p, "Log out");
        // Log out finishes the profile screen and starts MainActivity. MainActivity, finding no
        // username, must finish at once and send the user to RegisterActivity.
        assertTrue(p.isFinishing());
        Intent home = nextStarted(p);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertNull(Prefs.getUsername(ctx));
        assertNull(Prefs.getUid(ctx));
        assertNull(Prefs.getIdToken(ctx));

        // The home screen is built from the very intent log-out started, so the test follows the
        // same path a user would.
        MainActivity m = Robolectric.buildActivity(MainActivity.class, home).create().get();
        assertTrue(m.isFinishing());
        assertEquals(RegisterActivity.class.getName(), nextStarted(m).getComponent().getClassName());
    }

    /** The website links and "Share ChatBox" fire their intents. */
    @Test public void linksAndShareFireTheirIntents() throws Exception {
        signUp(unique("al"), "Al");
        ProfileActivity p = profile();
        // The link's label is a single TextView holding the title and the address on two lines, so
        // the search text needs the newline.
        click(p, "Free Tools\nhttps://studio.example/Freetools/");
        Intent view = nextStarted(p);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://studio.example/Freetools/", view.getDataString());

        click(p, "📤 Share ChatBox");
        Intent chooser = nextStarted(p);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT, and the shared text must carry
        // the site address.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://studio.example/"));
    }

    /** Privacy policy: the link opens the policy screen, which says what the app stores and sends, and Back closes it. */
    @Test public void privacyPolicyOpens() throws Exception {
        signUp(unique("al"), "Al");
        ProfileActivity p = profile();
        click(p, "Privacy Policy");
        Intent i = nextStarted(p);
        assertEquals(PrivacyPolicyActivity.class.getName(), i.getComponent().getClassName());
        PrivacyPolicyActivity pp = Robolectric.buildActivity(PrivacyPolicyActivity.class, i).setup().get();
        String text = screenText(pp);
        // Each service name must appear somewhere in the policy text, and the message names the
        // one that is missing.
        for (String s : new String[] { "Privacy Policy", "Firebase", "Cloudinary", "OneSignal" }) assertTrue(s, text.contains(s));
        // The back control's label is a chevron followed by a space.
        click(pp, "‹ ");
        assertTrue(pp.isFinishing());
    }

    /** The developer button shows the push diagnostics OneSignalHelper builds. */
    @Test public void developerButtonShowsPushDiagnostics() throws Exception {
        String uid = signUp(unique("al"), "Al");
        // Diagnostics are stored before the screen opens, so the dialog has a known error to show
        // next to the uid tag.
        OneSignalHelper.storeDiag(ctx, null, "probe failed here");
        ProfileActivity p = profile();
        click(p, "🛠 Push diagnostics");
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(d.isShowing());
        String msg = shadowOf(d).getMessage().toString();
        assertTrue(msg, msg.contains("UID Tag: " + uid));
        assertTrue(msg, msg.contains("Last Error: probe failed here"));
    }

    // ---------------- QR ----------------

    private static String decode(int[] argb, int w, int h) throws Exception {
        BinaryBitmap bb = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, argb)));
        // PURE_BARCODE tells ZXing the image holds only the code on a plain background. It can
        // then skip locating the code in a cluttered scene.
        return new QRCodeReader().decode(bb, Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    /** My QR: the shown bitmap decodes back to chatbox://add?uid=..&name=.. with the values encoded. */
    @Test public void myQrCodeDecodesToMyAddLink() throws Exception {
        String uid = signUp(unique("al"), "Al");
        // The name holds a space and an ampersand so the test can check that the link encodes
        // them. With UTF-8 form encoding, "Ann & Bo" becomes "Ann+%26+Bo".
        new DBHelper(ctx).setPref("profile_name", "Ann & Bo");
        QrActivity q = Robolectric.buildActivity(QrActivity.class).setup().get();
        LinearLayout pane = field(q, "myQrPane");
        // Child 1 of the pane is the QR image. Its pixels are copied out as ARGB ints so ZXing can
        // decode what the screen actually shows.
        ImageView iv = (ImageView) pane.getChildAt(1);
        Bitmap b = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        assertEquals("chatbox://add?uid=" + uid + "&name=" + URLEncoder.encode("Ann & Bo", "UTF-8"), decode(px, b.getWidth(), b.getHeight()));
        assertTrue(screenText(q).contains("Ann & Bo"));
    }

    /** A camera frame (NV21, preview size) showing the given text as a QR code, turned by rot quarter turns. */
    private static byte[] frame(String text, Camera.Size s, int rot) throws Exception {
        // The code is drawn as the largest square that fits the preview and centred in it. For a
        // 640x480 preview that is a 480 square starting at x 80, y 0.
        int side = Math.min(s.width, s.height);
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 stores a full-size Y plane followed by interleaved VU at quarter resolution, so
        // 640x480 needs 640*480*3/2 = 460,800 bytes. Only the Y plane is written below.
        byte[] f = new byte[s.width * s.height * 3 / 2];
        // Every byte starts at 200, a light grey. Dark modules are then set to 20, giving a strong
        // contrast between dark and light.
        Arrays.fill(f, (byte) 200);
        int x0 = (s.width - side) / 2, y0 = (s.height - side) / 2;
        for (int y = 0; y < side; y++) for (int x = 0; x < side; x++) {
            int mx = x, my = y;
            // Each pass maps (mx, my) to (side-1-my, mx), a quarter turn of the sampled matrix.
            // With side 5, output pixel (0,0) reads module (4,0) after one turn.
            for (int r = 0; r < rot; r++) { int t = mx; mx = side - 1 - my; my = t; }
            if (m.get(mx, my)) f[(y0 + y) * s.width + x0 + x] = (byte) 20;
        }
        return f;
    }

    /** Opens the scanner with the camera granted; answers the camera the screen opened. */
    private static Camera openScanner(QrActivity q) {
        // The permission is granted before the click, so the screen goes straight to the camera
        // instead of asking for it.
        shadowOf(q.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(q, "Scan QR");
        SurfaceView sv = field(q, "surfaceView");
        ShadowSurfaceView.FakeSurfaceHolder h = shadowOf(sv).getFakeSurfaceHolder();
        // Robolectric never creates a real surface, so its callbacks are fired by hand. The
        // assertion below needs the camera previewing once they have run.
        for (SurfaceHolder.Callback cb : h.getCallbacks()) cb.surfaceCreated(h);
        Camera cam = field(q, "camera");
        assertTrue(shadowOf(cam).isPreviewing());
        return cam;
    }

    /**
     * Feeds camera frames of the code, the phone turning a quarter each frame, until the screen has
     * read it (decodes are throttled to two a second; ZXing misses a few codes in one orientation).
     */
    private static void scan(QrActivity q, Camera cam, String code) throws Exception {
        Camera.Size size = cam.getParameters().getPreviewSize();
        byte[][] f = new byte[4][];
        for (int r = 0; r < 4; r++) f[r] = frame(code, size, r);
        // Single-element arrays hold values the lambda must change between polls.
        long[] decodedAt = { 0 };
        int[] turn = { 0 };
        waitUntil(() -> {
            if (!(Boolean) field(q, "handled")) {
                shadowOf(cam).invokePreviewCallback(f[turn[0] % 4]);
                long ts = field(q, "lastDecodeTs");
                // The turn only advances when lastDecodeTs changes, meaning the screen really
                // tried to decode. Frames dropped by throttling are repeated in the same
                // orientation, so each of the four turns gets an actual decode attempt.
                if (ts != decodedAt[0]) { decodedAt[0] = ts; turn[0]++; }
            }
            return (Boolean) field(q, "handled");
        });
        // The scan's result posts its toast, navigation and finish to the main looper. Those steps
        // only take effect after the looper is drained.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Scan: a frame with a friend's code, also after the app was left and resumed, adds them (contact + chat) and opens the chat with their account. */
    @Test public void scanningAFriendsCodeAddsThemAndOpensTheChat() throws Exception {
        String bob = unique("bob"), al = unique("al");
        String bobUid = signUp(bob, "Bob");
        signUp(al, "Al");
        ActivityController<QrActivity> qc = Robolectric.buildActivity(QrActivity.class).setup();
        QrActivity q = qc.get();
        openScanner(q);
        // Leaving the app releases the camera; coming back reopens it and scanning goes on.
        qc.pause().resume();
        SurfaceView sv = field(q, "surfaceView");
        ShadowSurfaceView.FakeSurfaceHolder h = shadowOf(sv).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : h.getCallbacks()) cb.surfaceCreated(h);
        Camera cam = field(q, "camera");
        scan(q, cam, "chatbox://add?uid=" + bobUid + "&name=" + bob);

        assertTrue(q.isFinishing());
        // A successful scan both finishes the screen and releases the camera.
        assertTrue(shadowOf(cam).isReleased());
        assertEquals("Added " + bob + " ✅", ShadowToast.getTextOfLatestToast());
        DBHelper local = new DBHelper(ctx);
        assertTrue(local.getContacts().stream().anyMatch(c -> bob.equals(c.name)));
        Models.Chat chat = local.getChats().stream().filter(c -> bob.equals(c.name)).findFirst().orElseThrow();
        Intent open = nextStarted(q);
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(chat.id, open.getLongExtra("chat_id", -1));
        assertEquals(bob, open.getStringExtra("chat_name"));
        ChatActivity c = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        assertFalse(c.isFinishing());
        // The chat must carry the key MainActivity.chatId builds from both usernames, along with
        // Bob's uid as the peer.
        assertEquals(MainActivity.chatId(al, bob), field(c, "fbChatKey"));
        assertEquals(bobUid, field(c, "peerUidOverride"));
    }

    /** Scan: the camera permission is asked first (refusal keeps my code); a code that is not ChatBox's, or names no one, is refused. */
    @Test public void scannerAsksForTheCameraAndRefusesForeignCodes() throws Exception {
        signUp(unique("al"), "Al");
        QrActivity q = Robolectric.buildActivity(QrActivity.class).setup().get();
        LinearLayout mine = field(q, "myQrPane");
        click(q, "Scan QR");
        assertEquals(Manifest.permission.CAMERA, shadowOf(q).getLastRequestedPermission().requestedPermissions[0]);
        int req = shadowOf(q).getLastRequestedPermission().requestCode;
        // The refusal is delivered straight to the activity with the same request code the screen
        // used. Denial must show a toast and leave the user's own code visible.
        q.onRequestPermissionsResult(req, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("Camera permission needed to scan", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, mine.getVisibility());

        int chats = new DBHelper(ctx).getChats().size();
        for (String code : new String[] { "https://evil.example/add?uid=x&name=eve", "chatbox://add?uid=x" }) {
            Camera cam = openScanner(q);
            scan(q, cam, code);
            // The foreign-scheme code must be rejected as not belonging to ChatBox. The chatbox
            // link with a uid but no name gets the "couldn't read" toast instead.
            assertEquals(code.startsWith("chatbox") ? "Couldn't read that QR code" : "Not a ChatBox QR code", ShadowToast.getTextOfLatestToast());
            assertFalse(q.isFinishing());
            assertEquals(View.VISIBLE, mine.getVisibility());
            // After a refused code the camera is released, and the next pass opens it again
            // through openScanner.
            assertTrue(shadowOf(cam).isReleased());
        }
        assertEquals(chats, new DBHelper(ctx).getChats().size());
        // Every started intent is drained until none remain, and none of them may open
        // ChatActivity.
        for (Intent i; (i = nextStarted(q)) != null; ) assertNotEquals(new ComponentName(ctx, ChatActivity.class), i.getComponent());
    }
}
