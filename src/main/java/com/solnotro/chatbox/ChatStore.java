/*
 * Keeps the app's contacts, groups and messages in a local SQLite database behind one shared
 * helper, which every static method reaches through get() before opening a readable or writable
 * connection. Contact, group and message writes insert with replace-on-conflict, so saving an
 * existing username, gid or msgId overwrites that row instead of adding another. Reads map cursor
 * rows back into model objects and turn many null text columns into empty strings. Message status
 * words are ordered by statusRank, so callers can keep the furthest-along status with maxStatus.
 */
package com.solnotro.chatbox;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class ChatStore extends SQLiteOpenHelper {
    /**
     * Raising VER makes SQLiteOpenHelper call onUpgrade with the old number on existing installs.
     * The column additions there are keyed to versions 2, 3 and 5.
     */
    private static final String DB="chatstore.db"; private static final int VER=5; private static ChatStore inst;
    /**
     * Synchronized lazy creation gives one helper per process. Holding the application context
     * rather than the caller's keeps an activity from being retained by the static field.
     */
    public static synchronized ChatStore get(Context c){ if(inst==null)inst=new ChatStore(c.getApplicationContext()); return inst; }
    private ChatStore(Context c){ super(c,DB,null,VER); }
    public void onCreate(SQLiteDatabase db){
        db.execSQL("CREATE TABLE IF NOT EXISTS contacts(username TEXT PRIMARY KEY, displayName TEXT, photoUrl TEXT, addedAt INTEGER)");
        // msgId is UNIQUE, so the replace-on-conflict insert in saveMessage overwrites an earlier
        // row with the same id; _id is only the row key. The index on (chatId, ts) serves the
        // per-chat queries ordered by time.
        db.execSQL("CREATE TABLE IF NOT EXISTS messages(_id INTEGER PRIMARY KEY AUTOINCREMENT, msgId TEXT UNIQUE, chatId TEXT, sender TEXT, type TEXT, callKind TEXT, text TEXT, mediaUrl TEXT, localPath TEXT, ts INTEGER, status TEXT, replyToId TEXT, replyToFrom TEXT, replyToText TEXT, viewOnce INTEGER DEFAULT 0, viewed INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_chat ON messages(chatId, ts)");
        db.execSQL("CREATE TABLE IF NOT EXISTS groups(gid TEXT PRIMARY KEY, name TEXT, members TEXT, photoUrl TEXT, addedAt INTEGER)");
    }
    /**
     * Running onCreate first adds any table an old install lacks, and IF NOT EXISTS skips the
     * rest. Each ALTER is wrapped so that adding a column that already exists throws and is
     * ignored. For example, an install at version 1 runs all three blocks, and one at version 3
     * runs only the last.
     */
    public void onUpgrade(SQLiteDatabase db,int o,int n){
        onCreate(db);
        if(o<2){ try{db.execSQL("ALTER TABLE contacts ADD COLUMN photoUrl TEXT");}catch(Exception e){}
                 try{db.execSQL("ALTER TABLE messages ADD COLUMN callKind TEXT");}catch(Exception e){} }
        if(o<3){ try{db.execSQL("ALTER TABLE messages ADD COLUMN replyToId TEXT");}catch(Exception e){}
                 try{db.execSQL("ALTER TABLE messages ADD COLUMN replyToFrom TEXT");}catch(Exception e){}
                 try{db.execSQL("ALTER TABLE messages ADD COLUMN replyToText TEXT");}catch(Exception e){} }
        if(o<5){ try{db.execSQL("ALTER TABLE messages ADD COLUMN viewOnce INTEGER DEFAULT 0");}catch(Exception e){}
                 try{db.execSQL("ALTER TABLE messages ADD COLUMN viewed INTEGER DEFAULT 0");}catch(Exception e){} }
    }

    /**
     * A REPLACE deletes the old row, so when no photo URL is given the stored photoUrl is read
     * first and carried over rather than lost. addedAt is reset to now on every call, which moves
     * the contact to the top of getContacts.
     */
    public static void addContact(Context c,String un,String name,String photoUrl){
        SQLiteDatabase db=get(c).getWritableDatabase(); ContentValues v=new ContentValues();
        v.put("username",un); v.put("displayName",name); v.put("addedAt",System.currentTimeMillis());
        if(photoUrl!=null) v.put("photoUrl",photoUrl);
        else { try{Cursor cu=db.rawQuery("SELECT photoUrl FROM contacts WHERE username=?",new String[]{un});
               if(cu.moveToFirst()&&cu.getString(0)!=null) v.put("photoUrl",cu.getString(0)); cu.close();}catch(Exception e){} }
        db.insertWithOnConflict("contacts",null,v,SQLiteDatabase.CONFLICT_REPLACE);
    }
    public static void addContact(Context c,String un,String name){ addContact(c,un,name,null); }
    /**
     * Stores an empty string in place of null and only updates an existing row, so an unknown
     * username changes nothing. Errors are swallowed.
     */
    public static void setContactPhoto(Context c,String un,String photoUrl){
        try{ ContentValues v=new ContentValues(); v.put("photoUrl",photoUrl==null?"":photoUrl);
             get(c).getWritableDatabase().update("contacts",v,"username=?",new String[]{un}); }catch(Exception e){} }

    /**
     * Returns the newest-added contact first. A null photoUrl becomes "", while displayName may
     * stay null.
     */
    public static List<Models.Contact> getContacts(Context c){
        List<Models.Contact> out=new ArrayList<>();
        Cursor cu=get(c).getReadableDatabase().rawQuery("SELECT username, displayName, photoUrl, addedAt FROM contacts ORDER BY addedAt DESC",null);
        while(cu.moveToNext()){ Models.Contact k=new Models.Contact(); k.username=cu.getString(0); k.displayName=cu.getString(1);
            k.photoUrl=cu.getString(2)==null?"":cu.getString(2); k.addedAt=cu.getLong(3); out.add(k);} cu.close(); return out;
    }
    /**
     * Falls back to the username itself when no contact row exists. A row with a null displayName
     * yields null.
     */
    public static String contactName(Context c,String un){
        Cursor cu=get(c).getReadableDatabase().rawQuery("SELECT displayName FROM contacts WHERE username=?",new String[]{un});
        String n=cu.moveToFirst()?cu.getString(0):un; cu.close(); return n;
    }

    public static boolean hasContact(Context c,String un){
        Cursor cu=get(c).getReadableDatabase().rawQuery("SELECT 1 FROM contacts WHERE username=?",new String[]{un});
        boolean ok=cu.moveToFirst(); cu.close(); return ok;
    }

    /**
     * Members are kept as one comma-separated string. memberList splits it, so "a,b" gives two
     * names and null or "" gives an empty array.
     */
    public static class Group {
        public String gid="", name="", members="", photoUrl=""; public long addedAt=0;
        public String[] memberList(){ return (members==null||members.isEmpty())?new String[0]:members.split(","); }
    }
    /**
     * Carries over the stored photoUrl the same way addContact does, and stores a null name or
     * member list as "". Failures are swallowed, so a caller cannot tell whether the group was
     * saved.
     */
    public static void addGroup(Context c,String gid,String name,String membersCsv,String photoUrl){
        try{
            SQLiteDatabase db=get(c).getWritableDatabase(); ContentValues v=new ContentValues();
            v.put("gid",gid); v.put("name",name==null?"":name); v.put("members",membersCsv==null?"":membersCsv);
            v.put("addedAt",System.currentTimeMillis());
            if(photoUrl!=null) v.put("photoUrl",photoUrl);
            else { try{Cursor cu=db.rawQuery("SELECT photoUrl FROM groups WHERE gid=?",new String[]{gid});
                   if(cu.moveToFirst()&&cu.getString(0)!=null) v.put("photoUrl",cu.getString(0)); cu.close();}catch(Exception e){} }
            db.insertWithOnConflict("groups",null,v,SQLiteDatabase.CONFLICT_REPLACE);
        }catch(Exception e){}
    }
    /**
     * Returns false on any database error as well as when the gid is absent.
     */
    public static boolean hasGroup(Context c,String gid){ try{
        Cursor cu=get(c).getReadableDatabase().rawQuery("SELECT 1 FROM groups WHERE gid=?",new String[]{gid});
        boolean ok=cu.moveToFirst(); cu.close(); return ok; }catch(Exception e){ return false; } }
    /**
     * Returns the newest group first. On failure it returns whatever was read so far, possibly an
     * empty list.
     */
    public static List<Group> getGroups(Context c){
        List<Group> out=new ArrayList<>();
        try{ Cursor cu=get(c).getReadableDatabase().rawQuery("SELECT gid, name, members, photoUrl, addedAt FROM groups ORDER BY addedAt DESC",null);
            while(cu.moveToNext()){ Group g=new Group(); g.gid=cu.getString(0); g.name=cu.getString(1);
                g.members=cu.getString(2)==null?"":cu.getString(2); g.photoUrl=cu.getString(3)==null?"":cu.getString(3);
                g.addedAt=cu.getLong(4); out.add(g);} cu.close();}catch(Exception e){}
        return out;
    }
    /**
     * Returns null when the gid is unknown or the query fails.
     */
    public static Group getGroup(Context c,String gid){ try{
        Cursor cu=get(c).getReadableDatabase().rawQuery("SELECT gid, name, members, photoUrl, addedAt FROM groups WHERE gid=?",new String[]{gid});
        Group g=null; if(cu.moveToFirst()){ g=new Group(); g.gid=cu.getString(0); g.name=cu.getString(1);
            g.members=cu.getString(2)==null?"":cu.getString(2); g.photoUrl=cu.getString(3)==null?"":cu.getString(3);
            g.addedAt=cu.getLong(4);} cu.close(); return g; }catch(Exception e){ return null; } }

    /**
     * A null callKind, localPath or reply field is stored as "", while text, mediaUrl and type go
     * in as given. The replace on msgId overwrites every column of a stored message, including its
     * status.
     */
    public static void saveMessage(Context c, Models.Message m){
        SQLiteDatabase db=get(c).getWritableDatabase(); ContentValues v=new ContentValues();
        v.put("msgId",m.id); v.put("chatId",m.chatId); v.put("sender",m.from); v.put("type",m.type);
        v.put("callKind",m.callKind==null?"":m.callKind); v.put("text",m.text); v.put("mediaUrl",m.mediaUrl); v.put("localPath",m.localPath==null?"":m.localPath);
        v.put("ts",m.ts); v.put("status",m.status);
        v.put("replyToId", m.replyToId==null?"":m.replyToId); v.put("replyToFrom", m.replyToFrom==null?"":m.replyToFrom);
        v.put("replyToText", m.replyToText==null?"":m.replyToText);
        v.put("viewOnce", m.viewOnce?1:0); v.put("viewed", m.viewed?1:0);
        db.insertWithOnConflict("messages",null,v,SQLiteDatabase.CONFLICT_REPLACE);
    }
    /**
     * Keeps the home list's copy of a chat-screen message, under the server chat key the list reads
     * and an id from its server key. An unread copy never replaces one already stored.
     */
    public static void noteChatMessage(Context c,String chatKey,String serverKey,String from,String type,String text,long ts,boolean read){
        // Nothing is kept without a chat key and a non-empty server key. The id is the key's
        // String hashCode, so a repeat call with the same server key gets the same msgId and finds
        // its earlier copy.
        if(chatKey==null||serverKey==null||serverKey.isEmpty()) return;
        Models.Message m=new Models.Message(); m.id=serverKey.hashCode(); m.chatId=chatKey; m.from=from; m.text=text; m.ts=ts;
        // The chat screen's "image" and "viewonce" types are this store's photos.
        m.viewOnce="viewonce".equals(type); m.type=(m.viewOnce||"image".equals(type))?"photo":type;
        if(!read&&hasMessage(c,String.valueOf(m.id))) return;
        saveMessage(c,m);
        // saveMessage writes whatever status the model carries, so the read state is applied
        // afterwards. It is looked up by msgId, the decimal form of the hash id.
        if(read) updateStatus(c,String.valueOf(m.id),"read");
    }
    /**
     * Marks every message in the chat as read, including ones the local user sent, which lifts
     * them to the top statusRank.
     */
    public static void markChatRead(Context c,String chatId){ if(chatId==null) return;
        ContentValues v=new ContentValues(); v.put("status","read");
        get(c).getWritableDatabase().update("messages",v,"chatId=?",new String[]{chatId}); }
    public static void deleteMessage(Context c,String msgId){ try{
        get(c).getWritableDatabase().delete("messages","msgId=?",new String[]{msgId}); }catch(Exception e){} }
    /**
     * Removes every message in the chat but leaves the contact or group row. Like deleteMessage,
     * it ignores failures.
     */
    public static void clearChat(Context c,String chatId){ try{
        get(c).getWritableDatabase().delete("messages","chatId=?",new String[]{chatId}); }catch(Exception e){} }

    /**
     * When no row has this msgId, nothing changes.
     */
    public static void updateStatus(Context c,String msgId,String status){
        SQLiteDatabase db=get(c).getWritableDatabase(); ContentValues v=new ContentValues(); v.put("status",status);
        db.update("messages",v,"msgId=?",new String[]{msgId});
    }
    /**
     * A missing row or a null status reads as "sending", the lowest-ranked known status.
     */
    public static String getStatus(Context c,String msgId){
        Cursor cu=get(c).getReadableDatabase().rawQuery("SELECT status FROM messages WHERE msgId=?",new String[]{msgId});
        String s=cu.moveToFirst()&&cu.getString(0)!=null?cu.getString(0):"sending"; cu.close(); return s;
    }
    /**
     * Orders delivery progress, so maxStatus("delivered","sent") gives "delivered". Unknown or
     * null words rank -1, so any known status beats them.
     */
    public static int statusRank(String s){
        if ("read".equals(s)) return 3;
        if ("delivered".equals(s)) return 2;
        if ("sent".equals(s)) return 1;
        if ("sending".equals(s)) return 0;
        return -1;
    }
    /**
     * On a tie the first argument wins. An unknown a loses even to "sending".
     */
    public static String maxStatus(String a,String b){ return statusRank(a)<statusRank(b)?b:a; }
    public static boolean hasMessage(Context c,String msgId){
        Cursor cu=get(c).getReadableDatabase().rawQuery("SELECT 1 FROM messages WHERE msgId=?",new String[]{msgId});
        boolean ok=cu.moveToFirst(); cu.close(); return ok;
    }
    /**
     * A missing row, a null type or a failed query all read as "text".
     */
    public static String getType(Context c,String msgId){ try{
        Cursor cu=get(c).getReadableDatabase().rawQuery("SELECT type FROM messages WHERE msgId=?",new String[]{msgId});
        String t=cu.moveToFirst()&&cu.getString(0)!=null?cu.getString(0):"text"; cu.close(); return t;
    }catch(Exception e){ return "text"; } }
    /**
     * Uses the same column list as getMessages so that readMessage's fixed positions match.
     * Returns null for a missing id or a failed query.
     */
    public static Models.Message getMessage(Context c,String msgId){ Models.Message m=null; try{
        Cursor cu=get(c).getReadableDatabase().rawQuery("SELECT msgId, chatId, sender, type, callKind, text, mediaUrl, localPath, ts, status, replyToId, replyToFrom, replyToText, viewOnce, viewed FROM messages WHERE msgId=?",new String[]{msgId});
        if(cu.moveToFirst()) m=readMessage(cu,1); cu.close();
    }catch(Exception e){} return m; }

    /**
     * Column positions are fixed by the SELECT lists in getMessage, getMessages and
     * getLastMessage, which all put chatId at index 1. Changing those lists means keeping this
     * order. viewOnce and viewed count as true only when stored as 1.
     */
    private static Models.Message readMessage(Cursor cu,int chatIdCol){
        Models.Message m=new Models.Message(); m.id=cu.getLong(0); m.chatId=cu.getString(chatIdCol); m.from=cu.getString(2);
        m.type=cu.getString(3); m.callKind=cu.getString(4)==null?"":cu.getString(4);
        m.text=cu.getString(5); m.mediaUrl=cu.getString(6); m.localPath=cu.getString(7); m.ts=cu.getLong(8);
        m.status=cu.getInt(9); m.replyToId=cu.getString(10)==null?"":cu.getString(10); m.replyToFrom=cu.getString(11)==null?"":cu.getString(11);
        m.replyToText=cu.getString(12)==null?"":cu.getString(12);
        try{ m.viewOnce=cu.getInt(13)==1; }catch(Exception e){}
        try{ m.viewed=cu.getInt(14)==1; }catch(Exception e){}
        return m;
    }
    /**
     * Returns messages oldest first by ts, in chat display order.
     */
    public static List<Models.Message> getMessages(Context c,String chatId){
        List<Models.Message> out=new ArrayList<>();
        Cursor cu=get(c).getReadableDatabase().rawQuery("SELECT msgId, chatId, sender, type, callKind, text, mediaUrl, localPath, ts, status, replyToId, replyToFrom, replyToText, viewOnce, viewed FROM messages WHERE chatId=? ORDER BY ts ASC",new String[]{chatId});
        while(cu.moveToNext()) out.add(readMessage(cu,1)); cu.close(); return out;
    }
    /**
     * The newest ts wins. When timestamps are equal, the query does not fix which row comes back.
     */
    public static Models.Message getLastMessage(Context c,String chatId){
        Cursor cu=get(c).getReadableDatabase().rawQuery("SELECT msgId, chatId, sender, type, callKind, text, mediaUrl, localPath, ts, status, replyToId, replyToFrom, replyToText, viewOnce, viewed FROM messages WHERE chatId=? ORDER BY ts DESC LIMIT 1",new String[]{chatId});
        Models.Message m=null; if(cu.moveToFirst()) m=readMessage(cu,1); cu.close(); return m;
    }
    /**
     * Counts messages from anyone but me whose status is not "read". A NULL status or sender is
     * not counted, because a SQL comparison with NULL is never true.
     */
    public static int unreadCount(Context c,String chatId,String me){
        Cursor cu=get(c).getReadableDatabase().rawQuery("SELECT COUNT(*) FROM messages WHERE chatId=? AND sender!=? AND status!='read'",new String[]{chatId,me});
        int n=cu.moveToFirst()?cu.getInt(0):0; cu.close(); return n;
    }
}
