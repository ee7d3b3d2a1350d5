package com.solnotro.chatbox;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ChatScratchTest extends AppTest {
    @Test public void sendAndReceive() throws Exception {
        String bob = unique("bob"), al = unique("al");
        String bobUid = signUp(bob, "Bob");
        String alUid = signUp(al, "Al");
        ChatStore.addContact(ctx, bob, "Bob", "");
        Intent i = new Intent(ctx, ChatActivity.class).putExtra("peer", bob);
        ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class, i).setup();
        ChatActivity a = c.get();
        assertFalse(a.isFinishing());
        EditText in = field(a, "input");
        in.setText("hello bob");
        a.findViewById(android.R.id.content);
        java.lang.reflect.Method m = ChatActivity.class.getDeclaredMethod("sendText"); m.setAccessible(true); m.invoke(a);
        String key = MainActivity.chatId(al, bob);
        waitUntil(() -> { try { JSONObject o = FirebaseRest.get("chats/" + key + "/messages"); return o != null && o.toString().contains("hello bob"); } catch (Exception e) { return false; } });
        JSONObject msg = new JSONObject().put("sender", bob).put("text", "hi al").put("type", "text").put("timestamp", System.currentTimeMillis()).put("uid", bobUid);
        FirebaseRest.post("chats/" + key + "/messages", msg);
        waitUntil(() -> { org.robolectric.shadows.ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS); return screenText(a).contains("hi al"); });
        System.out.println(screenText(a));
        c.pause();
        Models.Message last = ChatStore.getLastMessage(ctx, key);
        assertEquals("hi al", last.text);
        assertNotNull(FirebaseRest.get("user_chats/" + bobUid + "/" + key));
    }
}
