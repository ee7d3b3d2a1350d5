/*
 * Exercises the chat screen's attachments, the media gallery and group chat against the stub
 * backend, driving the real UI and checking what lands on the server. openChat or openGroup signs
 * users up, stores a contact or group, sets the shared fields me, peer, peerUid and key, and
 * launches ChatActivity. The other helpers read those fields: onServer, sent, post and fromPeer
 * all work on chats/<key>/messages, so they must only run after one of the two openers.
 * Attachments flow through the input bar and its dialogs, picker results are answered by hand, and
 * waitPolled moves the main looper forward so the chat's polling picks up server changes.
 */
package com.solnotro.chatbox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.database.*;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.location.*;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.OpenableColumns;
import android.view.*;
import android.widget.*;

import java.io.*;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

/** Chat media (job 8) with the media gallery, and group chat (job 10), through the chat screen. */
public class ChatMediaTest extends AppTest {
    /**
     * Set by openChat or openGroup; openGroup leaves peer and peerUid unset, so fromPeer only
     * makes sense in a chat opened with openChat.
     */
    private String me, peer, peerUid, key;

    /** Answers picked contacts, their phones and picked documents the way the platform providers do. */
    public static class Picked extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] args, String o) {
            // The Uri path picks the answer: /data/phones gives a phone column, /contacts gives a
            // name and _ID, and anything else is treated as a picked document with a name and
            // size.
            boolean phones = u.getPath().startsWith("/data/phones"), contact = u.getPath().startsWith("/contacts");
            MatrixCursor c = new MatrixCursor(phones ? new String[]{Phone.NUMBER} : contact ? new String[]{Contacts.DISPLAY_NAME, Contacts._ID}
                    : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // A number is returned only when the first selection argument is "7", the _ID of the
            // contact row below, so the lookup must pass the contact's _ID.
            if (phones && "7".equals(args[0])) c.addRow(new Object[]{"+1 555 0100"});
            // Documents report their last path segment as the name and a fixed size of 2048,
            // whatever their real bytes; report.pdf's content is 780 bytes yet its message says
            // 2048.
            if (!phones) c.addRow(contact ? new Object[]{"Dana", 7} : new Object[]{u.getLastPathSegment(), 2048});
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The peer signs up first and me second, so the device ends up signed in as me; signUp leaves
     * it signed in as the latest user.
     */
    private ChatActivity openChat() throws Exception {
        peer = unique("pe");
        me = unique("me");
        peerUid = signUp(peer, "Peer");
        signUp(me, "Me");
        ChatStore.addContact(ctx, peer, "Peer", "");
        // The one-to-one chat's key comes from both usernames, the same way the app builds it.
        key = FirebaseRest.chatId(me, peer);
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        // Both authorities route to Picked: contact picks and phone lookups use
        // com.android.contacts, and document name and size queries use docs.test.
        Robolectric.setupContentProvider(Picked.class, "com.android.contacts");
        Robolectric.setupContentProvider(Picked.class, "docs.test");
        return open(new Intent(ctx, ChatActivity.class).putExtra("peer", peer));
    }

    /**
     * The member list is a comma-separated string with me first; the group's server key is "g_"
     * plus the id, matching the key the chat screen writes to.
     */
    private ChatActivity openGroup() throws Exception {
        me = unique("me");
        signUp(me, "Me");
        String gid = unique("grp_");
        ChatStore.addGroup(ctx, gid, "Team", me + ",bob,carol", "");
        key = "g_" + gid;
        return open(new Intent(ctx, ChatActivity.class).putExtra("groupId", gid));
    }

    /**
     * setup() runs the activity through create, start, resume and making it visible, so its views
     * and polling exist.
     */
    private static ChatActivity open(Intent i) { return Robolectric.buildActivity(ChatActivity.class, i).setup().get(); }

    private static View root(Activity a) { return a.getWindow().getDecorView(); }

    private static View parent(View v) { return (View) v.getParent(); }

    /** Clicks v, or the nearest parent that takes the click. */
    private static void tap(View v) {
        while (!v.hasOnClickListeners()) v = parent(v);
        // Walks up from a TextView to the bubble or row that owns the click listener.
        v.performClick();
    }

    /**
     * Children of the message input's parent; the tests use index 1 for the attach menu, 2 for
     * stickers and 4 for send.
     */
    private static View inputBar(ChatActivity a, int i) { return ((ViewGroup) parent(field(a, "input"))).getChildAt(i); }

    private static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    /**
     * The entries of the latest list dialog as plain strings, in display order.
     */
    private static List<String> items() { return Arrays.stream(shadowOf(dialog()).getItems()).map(String::valueOf).toList(); }

    /**
     * Attach-menu items as these tests use them: 0 photo, 1 video, 2 location, 3 contact, 4
     * document, 5 poll.
     */
    private static void attach(ChatActivity a, int item) { inputBar(a, 1).performClick(); shadowOf(dialog()).clickOnItem(item); }

    /**
     * The header's last child is taken to be the menu button; each further index is clicked in
     * whichever dialog is latest, so menu(a, 0, 1) picks entry 0 and then entry 1 of the list it
     * opens.
     */
    private static void menu(ChatActivity a, int... items) {
        LinearLayout h = field(a, "headerLayout");
        h.getChildAt(h.getChildCount() - 1).performClick();
        for (int i : items) shadowOf(dialog()).clickOnItem(i);
    }

    private static void pick(ChatActivity a, Uri data) {
        ShadowActivity sa = shadowOf(a);
        // Answers the latest startActivityForResult with RESULT_OK and the given Uri, as a system
        // picker would.
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(data));
    }

    private static void stream(Activity a, Uri u, byte[] data) {
        // The supplier builds a new stream for each open, so each read of the Uri starts at byte
        // 0.
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(u, () -> new ByteArrayInputStream(data));
    }

    private static Intent starts(Activity a, View v) {
        // Drains the queue of started intents first, so the intent returned is the one the tap
        // started, or null if it started none.
        while (nextStarted(a) != null) { }
        tap(v);
        return nextStarted(a);
    }

    /** Waits, letting the chat's 2 s polling run, until cond holds. */
    private static void waitPolled(Callable<Boolean> cond) {
        waitUntil(() -> {
            // Each round moves the main looper 500 ms of virtual time, so four rounds cover one 2
            // s poll; an exception from cond counts as not yet.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            try { return cond.call(); } catch (Exception e) { return false; }
        });
    }

    private List<JSONObject> onServer(String type) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        // null when the chat has no messages, which gives an empty list; the order follows the
        // JSON keys.
        JSONObject all = FirebaseRest.get("chats/" + key + "/messages");
        for (Iterator<String> it = all == null ? Collections.emptyIterator() : all.keys(); it.hasNext(); ) {
            JSONObject o = all.getJSONObject(it.next());
            if (type.equals(o.optString("type"))) out.add(o);
        }
        return out;
    }

    /** The text of the first message of this type on the server, checked to be mine. */
    private String sent(String type) throws Exception {
        // "First" is the first in key order, so when two messages share a type the tests assert on
        // the one returned here.
        waitPolled(() -> !onServer(type).isEmpty());
        assertEquals(me, onServer(type).get(0).getString("sender"));
        return onServer(type).get(0).getString("text");
    }

    private void post(String sender, String uid, String type, String text) throws Exception {
        // Writes straight to the server as another device would, bypassing the local screen; the
        // chat only sees it on its next poll.
        FirebaseRest.post("chats/" + key + "/messages", new JSONObject().put("sender", sender).put("text", text)
                .put("type", type).put("timestamp", System.currentTimeMillis()).put("uid", uid));
    }

    private void fromPeer(String type, String text) throws Exception { post(peer, peerUid, type, text); }

    private String host(byte[] data, String kind) {
        String[] url = new String[1];
        // Uploads under the id kind + "_peer"; an error fails the test by throwing from the
        // callback.
        Cloudinary.upload(ctx, data, kind + "_peer", kind, new Cloudinary.Cb() {
            public void ok(String u) { url[0] = u; } public void err(String e) { throw new AssertionError(e); } });
        waitUntil(() -> url[0] != null);
        return url[0];
    }

    private static byte[] fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) { return in.readAllBytes(); }
    }

    private static byte[] png() {
        // 40 by 30 pixels in one colour, so later checks can tell width from height after upload
        // and display.
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static <T extends View> List<T> all(View v, Class<T> c) {
        List<T> out = new ArrayList<>();
        // Depth-first, parent before children, so get(0) is the first match on screen order.
        if (c.isInstance(v)) out.add(c.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), c));
        return out;
    }

    private static TextView startingWith(View v, String prefix) {
        for (TextView t : all(v, TextView.class)) if (t.getText().toString().startsWith(prefix)) return t;
        return null;
    }

    /** The photo a full-size dialog shows, or null while it loads. */
    private static Bitmap shown(Dialog d) {
        // A dialog counts as loaded once any of its ImageViews holds a BitmapDrawable.
        for (ImageView iv : all(d.getWindow().getDecorView(), ImageView.class))
            if (iv.getDrawable() instanceof BitmapDrawable) return ((BitmapDrawable) iv.getDrawable()).getBitmap();
        return null;
    }

    /** Photo: normal and view-once photos reach the media host and the server; the bubble opens full size; the peer's view-once photo opens once. */
    @Test public void photoNormalAndViewOnce() throws Exception {
        ChatActivity a = openChat();
        Uri u = Uri.parse("content://media.test/images/1");
        stream(a, u, png());
        // Round 0 sends a normal photo and round 1 a view-once photo; after picking, the item
        // chosen in the kind dialog decides which.
        for (int kind = 0; kind < 2; kind++) { attach(a, 0); pick(a, u); shadowOf(dialog()).clickOnItem(kind); }
        String url = sent("image");
        byte[] jpeg = fetch(url);
        // The hosted copy still decodes at the source's 30-pixel height, so the upload keeps the
        // photo's size.
        assertEquals(30, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getHeight());
        LinearLayout list = field(a, "msgList");
        // Only one image in the list: my view-once photo is shown as a text bubble, not a picture.
        waitUntil(() -> all(list, ImageView.class).size() == 1 && all(list, ImageView.class).get(0).getDrawable() != null);
        all(list, ImageView.class).get(0).performClick();
        // The full-size dialog shows the source's 40-pixel width.
        assertEquals(40, shown(ShadowDialog.getLatestDialog()).getWidth());
        ShadowDialog.getLatestDialog().dismiss();

        // The view-once upload has the same byte count as the normal one.
        assertEquals(jpeg.length, fetch(sent("viewonce")).length);
        waitUntil(() -> screenText(a).contains("📷 View-once photo — sent"));

        // The peer's view-once photo reuses the already hosted URL, so the download needs no new
        // upload.
        fromPeer("viewonce", url);
        waitPolled(() -> find(list, "📷 View-once photo — tap to view") != null);
        tap(find(list, "📷 View-once photo — tap to view"));
        Dialog once = ShadowDialog.getLatestDialog();
        waitUntil(() -> shown(once) != null && once.isShowing());
        // After one viewing the bubble turns into "Photo (viewed)" with no click listener left.
        assertFalse(parent(find(list, "📷 Photo (viewed)")).hasOnClickListeners());
        // Reopening the chat from the same intent still shows the viewed state, so it is kept
        // beyond the screen instance.
        assertNotNull(find(root(open(a.getIntent())), "📷 Photo (viewed)"));
    }

    /** Video: the picked video's bytes are hosted, its URL reaches the server, and the bubble plays it. */
    @Test public void videoIsHostedAndPlays() throws Exception {
        ChatActivity a = openChat();
        // 28 characters repeated 50 times gives 1400 bytes; they are compared byte for byte after
        // hosting.
        byte[] video = "ftypmp42 not really a video ".repeat(50).getBytes();
        Uri u = Uri.parse("content://media.test/video/2");
        stream(a, u, video);
        attach(a, 1);
        pick(a, u);
        String url = sent("video");
        assertArrayEquals(video, fetch(url));
        waitUntil(() -> find(root(a), "🎬 Video — tap to play") != null);
        Intent play = starts(a, find(root(a), "🎬 Video — tap to play"));
        assertEquals(List.of(Intent.ACTION_VIEW, url, "video/*"), List.of(play.getAction(), play.getDataString(), play.getType()));
    }

    /** Voice: a recording is uploaded and synced; a download cut short keeps no file; the peer's voice note downloads and plays with its seek bar moving. */
    @Test public void voiceRecordUploadAndPlay() throws Exception {
        // Every player reports a 4000 ms duration, so after 1 s of playback the seek bar has to
        // sit strictly between 0 and 100.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        ChatActivity a = openChat();
        Button mic = field(a, "voiceBtn");
        mic.performClick();
        assertTrue(field(a, "recording"));
        byte[] rec = "#!AMR recorded voice ".repeat(40).getBytes();
        // The test writes the recording's bytes itself into the path the screen gave the recorder.
        Files.write(new File((String) field(a, "voicePath")).toPath(), rec);
        mic.performClick();
        assertFalse(field(a, "recording"));
        assertArrayEquals(rec, fetch(sent("voice")));

        // The connection drops after part of the note.
        ServerSocket cut = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        new Thread(() -> { try (Socket s = cut.accept()) {
            s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 4096\r\n\r\n" + "#!AMR cut".repeat(40)).getBytes());
            Thread.sleep(1000);
            s.setSoLinger(true, 0);
        } catch (Exception ignored) {} }).start();
        String cutUrl = "http://127.0.0.1:" + cut.getLocalPort() + "/cut.amr";
        fromPeer("voice", cutUrl);
        LinearLayout list = field(a, "msgList");
        // Two seek bars means my voice note and the peer's cut one; index 1 is the peer's, and
        // child 0 of its row is its play control.
        waitPolled(() -> all(list, SeekBar.class).size() == 2);
        ((ViewGroup) parent(all(list, SeekBar.class).get(1))).getChildAt(0).performClick();
        waitUntil(() -> "Can't load voice message".equals(ShadowToast.getTextOfLatestToast()));
        cut.close();
        // The local message id names the cache file the download would have used.
        long cutId = new DBHelper(ctx).getMessages((Long) field(a, "chatId")).stream().filter(m -> cutUrl.equals(m.text)).findFirst().get().id;
        assertFalse(new File(a.getCacheDir(), "voice_" + cutId).exists());

        byte[] theirs = "#!AMR the peer's note ".repeat(40).getBytes();
        fromPeer("voice", host(theirs, "voice"));
        // The third seek bar belongs to the peer's properly hosted note.
        waitPolled(() -> all(list, SeekBar.class).size() == 3);
        SeekBar seek = all(list, SeekBar.class).get(2);
        ((ViewGroup) parent(seek)).getChildAt(0).performClick();
        waitUntil(() -> field(a, "player") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(seek.getProgress() > 0 && seek.getProgress() < 100);
        File cached = null;
        // The last cache file starting with voice_ in the listing must hold the peer's exact
        // bytes.
        for (File f : a.getCacheDir().listFiles()) if (f.getName().startsWith("voice_")) cached = f;
        assertArrayEquals(theirs, Files.readAllBytes(cached.toPath()));
    }

    /** Stands for a microphone whose recorder fails at the step named in failAt. */
    @org.robolectric.annotation.Implements(MediaRecorder.class)
    public static class FailingRecorder extends ShadowMediaRecorder {
        /**
         * Static, so it outlives a test; the empty value never matches a step name, and the test
         * resets it at the end.
         */
        static String failAt = "";
        @org.robolectric.annotation.Implementation protected void prepare() { if (failAt.equals("prepare")) throw new IllegalStateException("no mic"); super.prepare(); }
        @org.robolectric.annotation.Implementation protected void stop() { if (failAt.equals("stop")) throw new RuntimeException("stop failed"); super.stop(); }
    }

    /** Voice: a recorder that fails to start, or to stop a very short recording, is released and nothing is sent. */
    @org.robolectric.annotation.Config(shadows = FailingRecorder.class)
    @Test public void failedRecordingReleasesTheMicrophone() throws Exception {
        ChatActivity a = openChat();
        Button mic = field(a, "voiceBtn");
        // On "prepare" one click fails to start recording; on "stop" the first click starts, the
        // recorder is captured, and the second click's stop throws.
        for (String step : new String[]{"prepare", "stop"}) {
            FailingRecorder.failAt = step;
            mic.performClick();
            if (step.equals("stop")) {
                MediaRecorder r = field(a, "recorder");
                mic.performClick();
                assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(r).getState());
            }
            assertFalse(field(a, "recording"));
            assertNull(field(a, "recorder"));
        }
        FailingRecorder.failAt = "";
        // Neither failed attempt leaves a voice message on the server.
        assertTrue(onServer("voice").isEmpty());
    }

    /** Location: the last known fix goes out as a maps link that the bubble opens. */
    @Test public void locationIsSentAndOpens() throws Exception {
        ChatActivity a = openChat();
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(48.85); l.setLongitude(2.35);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The GPS provider is enabled with a last known fix at 48.85, 2.35, which the link below
        // carries as q=lat,lng.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        attach(a, 2);
        assertEquals("https://maps.google.com/?q=48.85,2.35", sent("location"));
        assertEquals("https://maps.google.com/?q=48.85,2.35", starts(a, find(root(a), "Tap to open in Maps")).getDataString());
    }

    /** Contact: the picked contact's name and its phone number, looked up by the contact's _ID, are shared. */
    @Test public void contactIsShared() throws Exception {
        ChatActivity a = openChat();
        attach(a, 3);
        // Picked answers contact 7 with Dana, and the phone query with "7" gives her number,
        // joined as name|number.
        pick(a, Uri.parse("content://com.android.contacts/contacts/7"));
        assertEquals("Dana|+1 555 0100", sent("contact"));
        assertNotNull(find(root(a), "+1 555 0100"));
    }

    /** Document: Cloudinary.uploadFile hosts the picked file; its name, size and URL reach the server; the bubble opens it. */
    @Test public void documentIsHostedAndOpens() throws Exception {
        ChatActivity a = openChat();
        byte[] doc = "%PDF-1.4 quarterly report ".repeat(30).getBytes();
        Uri u = Uri.parse("content://docs.test/files/report.pdf");
        stream(a, u, doc);
        attach(a, 4);
        pick(a, u);
        // Limit 3 keeps any '|' inside the URL in the last part; the text is name|size|url.
        String[] parts = sent("document").split("\\|", 3);
        assertEquals(List.of("report.pdf", "2048"), List.of(parts[0], parts[1]));
        assertArrayEquals(doc, fetch(parts[2]));
        // Waits for the bubble to drop its uploading label, after which it opens the hosted URL.
        waitUntil(() -> screenText(a).contains("report.pdf") && !screenText(a).contains("uploading…"));
        assertEquals(parts[2], starts(a, find(root(a), "report.pdf")).getDataString());
    }

    /** Upload failure: an unreadable photo's placeholder is removed, an unreadable document is kept locally, and neither reaches the server. */
    @Test public void failedUploadsStayOffTheServer() throws Exception {
        ChatActivity a = openChat();
        Uri photo = Uri.parse("content://media.test/images/9"), doc = Uri.parse("content://docs.test/files/lost.txt");
        // Both streams throw on their first read.
        for (Uri u : new Uri[]{photo, doc}) shadowOf(a.getContentResolver()).registerInputStreamSupplier(u, () -> new InputStream() {
            public int read() throws IOException { throw new IOException("gone"); } });
        attach(a, 0);
        pick(a, photo);
        // Item 0 of the kind dialog sends a normal photo.
        shadowOf(dialog()).clickOnItem(0);
        waitUntil(() -> "Couldn't read that file".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screenText(a).contains("📷 Uploading photo…"));
        attach(a, 4);
        pick(a, doc);
        waitUntil(() -> "Upload failed — kept locally".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screenText(a).contains("lost.txt"));
        // Still no messages at all on the server after both failures.
        assertNull(FirebaseRest.get("chats/" + key + "/messages"));
    }

    /** Poll: fewer than two options is refused; a poll goes out; a vote on the peer's poll replaces the server's copy with the new counts, also when the vote changes later. */
    @Test public void pollAndVoting() throws Exception {
        ChatActivity a = openChat();
        // The first round leaves the second option empty and must be refused; the second, with
        // Sushi, is sent.
        for (String second : new String[]{"", "Sushi"}) {
            attach(a, 5);
            ViewGroup form = (ViewGroup) shadowOf(dialog()).getView();
            String[] fill = {"Lunch?", "Pizza", second};
            // The first three children of the poll form are taken to be the question and the two
            // options.
            for (int i = 0; i < 3; i++) ((EditText) form.getChildAt(i)).setText(fill[i]);
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            if (second.isEmpty()) assertEquals("Need a question + 2 options", ShadowToast.getTextOfLatestToast());
            if (second.isEmpty()) assertNull(startingWith(root(a), "Pizza"));
        }
        JSONObject mine = new JSONObject(sent("poll"));
        assertEquals("[\"Pizza\",\"Sushi\"][0,0]", mine.getJSONArray("opts").toString() + mine.getJSONArray("votes"));
        // Voting replaces the server copy by its stored key, so the vote waits until each local
        // poll holds that key.
        waitPolled(() -> pollKeysStored(a));
        shadowOf(Looper.getMainLooper()).idle();
        startingWith(root(a), "Pizza").performClick();
        // One poll with votes [1,0] shows the vote replaced the copy instead of adding one.
        waitPolled(() -> onServer("poll").size() == 1 && onServer("poll").get(0).optString("text").contains("\"votes\":[1,0]"));

        fromPeer("poll", new JSONObject().put("", "Tea?").put("opts", new JSONArray().put("Green").put("Black"))
                .put("votes", new JSONArray().put(0).put(0)).toString());
        // Waits for the peer's poll options to appear after a poll.
        waitPolled(() -> startingWith(root(a), "Black") != null);
        startingWith(root(a), "Black").performClick();
        // Exactly one server copy with [0,1] after voting Black.
        waitPolled(() -> teaVotes().equals(List.of("[0,1]")) && pollKeysStored(a));
        // Changing the vote on a reopened screen moves the count to Green, giving [1,0], not
        // [1,1].
        startingWith(root(open(a.getIntent())), "Green").performClick();
        waitPolled(() -> teaVotes().equals(List.of("[1,0]")));
    }

    /** Every poll on this phone holds the key of its copy on the server, which a vote replaces. */
    private boolean pollKeysStored(ChatActivity a) throws Exception {
        JSONObject all = FirebaseRest.get("chats/" + key + "/messages");
        // False while the server has no messages; otherwise each local poll's firebaseKey must
        // exist among the server's keys.
        return all != null && new DBHelper(ctx).getMessages((Long) field(a, "chatId")).stream().filter(m -> "poll".equals(m.type)).allMatch(m -> all.has(m.firebaseKey));
    }

    /** Vote counts of every server copy of the peer's poll. */
    private List<String> teaVotes() throws Exception {
        List<String> out = new ArrayList<>();
        for (JSONObject o : onServer("poll")) {
            JSONObject p = new JSONObject(o.getString("text"));
            // The peer's poll is told apart by its Green option; the list size counts its server
            // copies.
            if (p.getJSONArray("opts").toString().contains("Green")) out.add(p.getJSONArray("votes").toString());
        }
        return out;
    }

    /** Sticker: picking one from the sticker grid sends it. */
    @Test public void stickerIsSent() throws Exception {
        ChatActivity a = openChat();
        inputBar(a, 2).performClick();
        AlertDialog d = dialog();
        ((GridView) shadowOf(d).getView()).performItemClick(null, 3, 3);
        assertFalse(d.isShowing());
        sent("sticker");
    }

    /** Media gallery: the chat's photos, videos, voice notes and documents are listed, and each opens as its bubble does. */
    @Test public void mediaGalleryListsAndOpens() throws Exception {
        // Same 4000 ms duration as in the voice test, so gallery playback can prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        ChatActivity a = openChat();
        String video = host("vid".getBytes(), "video"), doc = host("notes".getBytes(), "document");
        fromPeer("image", host(png(), "photo"));
        fromPeer("video", video);
        fromPeer("voice", host("amr".getBytes(), "voice"));
        // Documents use the name|size|url text format the document test checks.
        fromPeer("document", "spec.txt|5|" + doc);
        waitPolled(() -> screenText(a).contains("spec.txt"));
        while (nextStarted(a) != null) { }
        // Menu item 9 must start the media gallery for this chat.
        menu(a, 9);
        Intent i = nextStarted(a);
        assertEquals(MediaGalleryActivity.class.getName(), i.getComponent().getClassName());
        MediaGalleryActivity ga = Robolectric.buildActivity(MediaGalleryActivity.class, i).setup().get();
        View g = root(ga);
        assertTrue(texts(g).containsAll(List.of("Photos", "Videos", "Voice notes", "Documents")));

        // Clicks every clickable image; the photo's, the only one sent, is expected to open the
        // latest dialog.
        for (ImageView iv : all(g, ImageView.class)) if (iv.hasOnClickListeners()) iv.performClick();
        Dialog full = ShadowDialog.getLatestDialog();
        waitUntil(() -> shown(full) != null);
        // The full-size view shows the photo at its source height of 30.
        assertEquals(30, shown(full).getHeight());
        Intent v = starts(ga, startingWith(g, "🎬 Video"));
        assertEquals(video + " video/*", v.getDataString() + " " + v.getType());
        assertEquals(doc, starts(ga, startingWith(g, "📄 spec.txt")).getDataString());
        tap(startingWith(g, "🎤 Voice note"));
        // Playback counts as started once the gallery's player exists and reports playing.
        waitUntil(() -> field(ga, "player") != null && ((android.media.MediaPlayer) field(ga, "player")).isPlaying());
    }

    /** Group chat: my message goes to the group's key g_<gid>, and another member's message appears under their name. */
    @Test public void groupMessagesReachEveryMember() throws Exception {
        ChatActivity a = openGroup();
        assertNotNull(find(root(a), "Team"));
        ((EditText) field(a, "input")).setText("hello team");
        // Send is input-bar index 4; a text message goes to the group's key.
        inputBar(a, 4).performClick();
        assertEquals("hello team", sent("text"));
        post("carol", "carolUid", "text", "hi all");
        // Another member's message shows their name on the line above its text.
        waitPolled(() -> screenText(a).contains("carol\nhi all"));
    }

    /** Group menu: members come from the stored group; make and remove admin, remove a member, share the invite link. */
    @Test public void groupMembersAdminsAndInvite() throws Exception {
        ChatActivity a = openGroup();
        menu(a, 0);
        // Members are listed in the stored order, me first.
        assertEquals(List.of(me, "bob", "carol"), items());
        String[] first = {"⬆️ Make admin", "⬇️ Remove admin", "⬆️ Make admin"};
        // Each round opens bob's actions: make admin, then remove admin, then with bob plain again
        // item 1, which removes him as the next list shows.
        for (int i = 0; i < 3; i++) {
            menu(a, 0, 1);
            assertEquals(first[i], items().get(0));
            shadowOf(dialog()).clickOnItem(i < 2 ? 0 : 1);
        }
        menu(a, 0);
        assertEquals(List.of(me, "carol"), items());

        while (nextStarted(a) != null) { }
        menu(a, 1);
        Intent share = nextStarted(a).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("chatbox://join?group="));
    }
}
