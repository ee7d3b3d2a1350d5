/*
 * Uploads photos, videos, voice notes and documents to Cloudinary's unsigned upload endpoint and
 * returns the hosted secure URL. upload runs send on a new background thread and reports ok or err
 * on the main thread through a Handler. uploadFile reads a content URI and calls send, blocking on
 * the caller's thread. send picks the resource type and MIME type from the kind, shrinks photos
 * with compressImage, and writes the multipart body by hand with writeField and writeFile.
 */
package com.solnotro.chatbox;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Photo/video/voice hosting via Cloudinary's REST API (unsigned upload).
 * Set a Cloud Name and an unsigned upload preset in strings.xml
 * (cloudinary_cloud_name, cloudinary_upload_preset).
 */
public class Cloudinary {
    /**
     * Used by upload, which calls exactly one of ok or err, always on the main thread.
     */
    public interface Cb { void ok(String url); void err(String msg); }

    /**
     * Bound to the main looper, so callbacks may touch views.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    private static void postUi(Runnable r){ UI.post(r); }

    /**
     * A missing resource, an empty name or a value starting with "YOUR_" counts as not set up.
     * Both entry points check this before any network work.
     */
    public static boolean configured(Context c){
        try{ String cn=c.getString(R.string.cloudinary_cloud_name); return cn!=null&&!cn.isEmpty()&&!cn.startsWith("YOUR_"); }catch(Exception e){ return false; }
    }
    private static String cloudName(Context c){ try{ return c.getString(R.string.cloudinary_cloud_name);}catch(Exception e){return "";} }
    /**
     * If the preset string is missing, a fixed default name is used instead.
     */
    private static String uploadPreset(Context c){ try{ return c.getString(R.string.cloudinary_upload_preset);}catch(Exception e){return "chatbox_upload";} }

    // Downscales photos to at most 1280px per side and recompresses them as JPEG
    public static byte[] compressImage(byte[] in) {
        try {
            android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            // This first pass with inJustDecodeBounds reads only the dimensions and allocates no
            // pixels.
            android.graphics.BitmapFactory.decodeByteArray(in, 0, in.length, o);
            int max = 1280, s = 1;
            while (o.outWidth / s > max || o.outHeight / s > max) s *= 2;
            o.inJustDecodeBounds = false; o.inSampleSize = s;
            android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeByteArray(in, 0, in.length, o);
            // Data that does not decode as an image is returned unchanged, as it is on any
            // exception.
            if (bmp == null) return in;
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            // The output is always JPEG at quality 80, even for PNG input, which matches the
            // image/jpeg MIME type used in send.
            bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, out);
            bmp.recycle();
            return out.toByteArray();
        } catch (Exception ex) { return in; }
    }

    /**
     * Returns at once, because each call's network work runs on its own new thread.
     */
    public static void upload(final Context ctx, final byte[] data, final String filename, final String kind, final Cb cb) {
        if(!configured(ctx)){
            postUi(new Runnable(){ public void run(){ cb.err("Photo/video upload needs Cloudinary setup (free at cloudinary.com). Ask the developer to configure it."); } });
            return;
        }
        new Thread(new Runnable(){ public void run(){
            try{
                final String secure=send(ctx,data,filename,kind);
                postUi(new Runnable(){ public void run(){ cb.ok(secure);} });
            }catch(final Exception e){
                // err may receive null when the exception carries no message.
                postUi(new Runnable(){ public void run(){ cb.err(e.getMessage()); } });
            }
        }}).start();
    }

    /**
     * Uploads a picked file (kind "photo", "video", "voice" or "document") on the caller's thread.
     * Answers the hosted URL, or null when it is not set up or the upload fails.
     */
    public static String uploadFile(Context ctx, android.net.Uri uri, String kind) {
        // Reads the whole file into memory and then blocks on network I/O, so it must run off the
        // main thread.
        if(!configured(ctx)) return null;
        try{
            InputStream in=ctx.getContentResolver().openInputStream(uri);
            java.io.ByteArrayOutputStream bos=new java.io.ByteArrayOutputStream();
            byte[] buf=new byte[8192]; int n;
            while((n=in.read(buf))>0) bos.write(buf,0,n);
            in.close();
            // The URI's last path segment names the uploaded file part. When there is none, the
            // kind is used instead.
            String name=uri.getLastPathSegment();
            return send(ctx,bos.toByteArray(),name==null?kind:name,kind);
        }catch(Exception e){ return null; }
    }

    /** One blocking upload; answers the secure URL. */
    private static String send(Context ctx, byte[] data, String filename, String kind) throws Exception {
                String cloud=cloudName(ctx), preset=uploadPreset(ctx);
                // Voice notes are uploaded under the video resource type, with an audio MIME type;
                // documents as raw files.
                String rtype = kind.equals("photo") ? "image" : kind.equals("document") ? "raw" : "video"; // voice -> video resource
                String mime  = kind.equals("photo") ? "image/jpeg" : kind.equals("voice") ? "audio/3gpp" : kind.equals("document") ? "application/octet-stream" : "video/mp4";
                // Only photos are recompressed; every other kind is sent byte for byte.
                byte[] payload = kind.equals("photo") ? compressImage(data) : data;
                // The same boundary must appear in the Content-Type header and in every part
                // separator.
                String boundary = "----CB"+System.currentTimeMillis();
                // For example, cloud "demo" with kind "voice" posts to .../v1_1/demo/video/upload.
                URL url=new URL("https://api.cloudinary.com/v1_1/"+cloud+"/"+rtype+"/upload");
                HttpURLConnection uc=(HttpURLConnection)url.openConnection();
                try{
                uc.setRequestMethod("POST"); uc.setRequestProperty("Content-Type","multipart/form-data; boundary="+boundary);
                // Allows 20 s to connect and 120 s to read, which leaves room for slow uploads of
                // large media.
                uc.setConnectTimeout(20000); uc.setReadTimeout(120000); uc.setDoOutput(true);
                OutputStream os=uc.getOutputStream();
                writeField(os,boundary,"upload_preset",preset);
                writeFile(os,boundary,"file",filename,mime,payload);
                // The closing delimiter, with its trailing "--", ends the multipart body and must
                // follow every part.
                os.write(("--"+boundary+"--\r\n").getBytes("UTF-8")); os.flush(); os.close();
                int code=uc.getResponseCode();
                // Error statuses have their body read from the error stream, so the thrown message
                // can include the server's reply.
                String resp=readAll(code>=200&&code<300? uc.getInputStream(): uc.getErrorStream());
                if(code<200||code>=300) throw new Exception("cloudinary http "+code+" "+resp);
                // Only secure_url is taken from the JSON reply. If the key is missing, a
                // JSONException reaches err or makes uploadFile return null.
                return new org.json.JSONObject(resp).getString("secure_url");
                }finally{ uc.disconnect(); }
    }
    /**
     * Each part is written as "--boundary", a header line, a blank line, then the value followed
     * by CRLF.
     */
    private static void writeField(OutputStream os,String b,String name,String val) throws Exception{
        os.write(("--"+b+"\r\n").getBytes("UTF-8"));
        os.write(("Content-Disposition: form-data; name=\""+name+"\"\r\n\r\n").getBytes("UTF-8"));
        os.write((val+"\r\n").getBytes("UTF-8"));
    }
    private static void writeFile(OutputStream os,String b,String name,String fn,String mime,byte[] data) throws Exception{
        os.write(("--"+b+"\r\n").getBytes("UTF-8"));
        // The filename goes in quoted as given, and the part's Content-Type tells the server its
        // media type.
        os.write(("Content-Disposition: form-data; name=\""+name+"\"; filename=\""+fn+"\"\r\n").getBytes("UTF-8"));
        os.write(("Content-Type: "+mime+"\r\n\r\n").getBytes("UTF-8"));
        os.write(data); os.write("\r\n".getBytes("UTF-8"));
    }
    /**
     * Lines are re-joined with '\n', so CRLF endings become LF and the result always ends with a
     * newline.
     */
    private static String readAll(InputStream is) throws Exception{
        BufferedReader br=new BufferedReader(new InputStreamReader(is,"UTF-8"));
        StringBuilder sb=new StringBuilder(); String ln; while((ln=br.readLine())!=null) sb.append(ln).append('\n'); br.close(); return sb.toString();
    }
}
