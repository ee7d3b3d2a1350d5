package com.solnotro.chatbox;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Rules the jobs rest on, through the real classes (issue 3). */
public class CoreRulesTest extends AppTest {

    /** Both generations spell a username and a chat key the same way, and the key gives back the peer. */
    @Test public void canonicalNamesAndChatKeysAgreeAcrossGenerations() {
        assertEquals("al_ice9", Cloud.normUser(" Al_Ice-9. "));
        assertEquals(Cloud.normUser(" Al_Ice-9. "), FirebaseRest.safeKey(" Al_Ice-9. "));

        String key = FirebaseRest.chatId("Bob", " al_ice ");
        assertEquals(key, MainActivity.chatId("al_ice", "bob"));
        assertEquals(key, MainActivity.chatId("BOB", "Al_Ice"));
        assertEquals(key, FirebaseRest.chatId("al_ice", "bob"));
        assertEquals("bob", MainActivity.peerFromChatKey(key, "al_ice"));
        assertEquals("al_ice", MainActivity.peerFromChatKey(key, "bob"));
        assertNull(MainActivity.peerFromChatKey(key, "carol"));
        assertNull(MainActivity.peerFromChatKey("g_" + key, "bob"));
    }

    /** Job 4 rests on it: a chat the chat screen writes under its key is found by the home inbox sync. */
    @Test public void chatWrittenUnderTheChatScreensKeyIsFoundByTheInboxSync() throws Exception {
        String bob = unique("bob"), al = unique("al");
        signUp(bob, "Bobby");
        signUp(al, "Al");
        FirebaseRest.post("chats/" + FirebaseRest.chatId(bob.toUpperCase(), al) + "/messages",
                new JSONObject().put("from", bob).put("text", "hi").put("ts", System.currentTimeMillis()));
        assertFalse(ChatStore.hasContact(ctx, bob));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> ChatStore.hasContact(ctx, bob) && screenText(home).contains("Bobby"));
    }

    /** An expired ID token is refreshed at the sign-in service; a valid one is reused; without a usable refresh token, null. */
    @Test public void expiredIdTokenIsRefreshed() throws Exception {
        signUp(unique("tk"), "Tok");
        String t0 = Prefs.getIdToken(ctx);
        assertNotNull(t0);
        assertEquals(t0, FirebaseAuthRest.getValidIdToken(ctx));

        Prefs.setIdToken(ctx, t0, System.currentTimeMillis() - 1000);
        String t1 = FirebaseAuthRest.getValidIdToken(ctx);
        assertNotNull(t1);
        assertNotEquals(t0, t1);
        assertEquals(t1, Prefs.getIdToken(ctx));
        assertTrue(Prefs.getIdTokenExpiry(ctx) > System.currentTimeMillis() + 60_000L);
        assertEquals(t1, FirebaseAuthRest.getValidIdToken(ctx));

        Prefs.setIdToken(ctx, t1, 0);
        Prefs.setRefreshToken(ctx, "revoked");
        assertNull(FirebaseAuthRest.getValidIdToken(ctx));
        FirebaseAuthRest.clearSession(ctx);
        assertNull(FirebaseAuthRest.getValidIdToken(ctx));
    }

    /** REST calls: post answers the new key, queries need orderBy, and HTTP errors reach callers as errors. */
    @Test public void restCallsReportErrors() throws Exception {
        String path = "scratch/" + unique("r");
        String[] keys = new String[3];
        for (int i = 0; i < 3; i++) keys[i] = FirebaseRest.post(path, new JSONObject().put("n", i).put("ts", 100 + i));
        assertEquals(2, FirebaseRest.get(path + "/" + keys[2]).getInt("n"));

        FirebaseRest.Result last = FirebaseRest.getRaw(path + ".json?orderBy=%22ts%22&limitToLast=2");
        assertTrue(last.ok);
        JSONObject o = new JSONObject(last.body);
        assertEquals(2, o.length());
        assertTrue(o.has(keys[1]) && o.has(keys[2]));
        FirebaseRest.Result bad = FirebaseRest.getRaw(path + ".json?limitToLast=2");
        assertFalse(bad.ok);
        assertEquals(400, bad.code);

        assertThrows(Exception.class, () -> FirebaseRest.putRaw(path + "/x", "{not json"));
        assertNull(FirebaseRest.get(path + "/x"));
        assertThrows(Exception.class, () -> FirebaseRest.get(path + "?limitToLast=2"));

        String[] got = new String[2];
        Cloud.get(ctx, "/" + path + "?limitToLast=2", new Cloud.Cb<String>() {
            public void ok(String r) { got[0] = r; }
            public void err(String m) { got[1] = m; } });
        waitUntil(() -> got[0] != null || got[1] != null);
        assertNull(got[0]);
        assertTrue(got[1], got[1].startsWith("http 400"));
        String shown = Cloud.friendlyErr(got[1]);
        assertFalse(shown.isEmpty());
        assertTrue(shown.length() <= 121);
        assertEquals("No connection to the server. Check your internet.", Cloud.friendlyErr("network: refused"));
    }
}
