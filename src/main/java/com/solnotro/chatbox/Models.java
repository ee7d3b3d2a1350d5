package com.solnotro.chatbox;

/**
 * Plain data holders shared by both generations of the app: the chat screen's DBHelper rows and
 * the home screen's ChatStore rows.
 */
public class Models {

    public static class Message {
        // Chat screen (DBHelper) fields.
        public long id;
        public String chatId;
        public String sender;
        public String text;
        public long time;
        public boolean isMine;
        public int status;
        public String type;
        public String mediaPath;
        public String replyTo = "";
        public String reaction = "";
        public boolean starred;
        public int duration;
        public String firebaseKey = "";
        // Home screen (ChatStore) fields.
        public String from;
        public long ts;
        public String callKind = "";
        public String mediaUrl;
        public String localPath;
        public String replyToId = "";
        public String replyToFrom = "";
        public String replyToText = "";
        public boolean viewOnce;
        public boolean viewed;
    }

    public static class Contact {
        // Home screen (ChatStore) fields.
        public String username;
        public String displayName;
        public String photoUrl = "";
        public long addedAt;
        // Chat screen (DBHelper) fields.
        public long id;
        public String name;
        public String phone;
        public String status;
        public boolean online;
    }

    public static class Chat {
        public long id;
        public String name;
        public String lastMessage;
        public long lastTime;
        public int unread;
        public boolean isGroup;
        public String status;
    }
}
