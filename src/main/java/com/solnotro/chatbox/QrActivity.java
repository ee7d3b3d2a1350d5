package com.solnotro.chatbox;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

// QR pane — "My QR Code" shows a QR with this user's uid + name; "Scan QR"
// opens the camera with ZXing to read someone else's QR.
public class QrActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Request code passed to requestPermissions and checked in onRequestPermissionsResult, so
     * results for other requests are ignored.
     */
    private static final int REQ_CAMERA = 3001;

    private DBHelper db;
    /**
     * myQrPane and scanPane are sibling children of root; showMyQr and showScanner each make one
     * visible and hide the other.
     */
    private LinearLayout root, myQrPane, scanPane;
    private SurfaceView surfaceView;
    private SurfaceHolder holder;
    /**
     * Set by surfaceCreated and nulled by stopScanner, so repeated stopScanner calls leave the
     * camera alone.
     */
    private Camera camera;

    /**
     * Gate for onPreviewFrame: frames are ignored while false.
     */
    private boolean scanning = false;
    /**
     * Time in ms of the last decode attempt, successful or not, used by the 500 ms throttle.
     */
    private long lastDecodeTs = 0;
    /**
     * One-shot latch set when a frame decodes, so frames still queued before the camera stops
     * cannot trigger a second onQrScanned; only startScannerView resets it.
     */
    private boolean handled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.applyTheme(this);
        // Any failure while building the layout closes the screen instead of leaving it half
        // built.
        try {
            db = new DBHelper(this);
            root = Ui.screenRoot(this);

            root.addView(Ui.headerWithBack(this, "\uD83D\uDCF7 QR Code",
                    "Share or scan to add friends"));

            // Tab-like two options rendered as two buttons.
            LinearLayout tabs = new LinearLayout(this);
            tabs.setOrientation(LinearLayout.HORIZONTAL);
            tabs.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), 0);
            final Button btnMine = Ui.button(this, "My QR Code", Ui.TEAL);
            final Button btnScan = Ui.button(this, "Scan QR", Ui.BG_INPUT);
            // Width 0 with weight 1 splits the row equally between the two buttons; both share
            // this params object.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            lp.setMargins(Ui.dp(this, 4), 0, Ui.dp(this, 4), 0);
            btnMine.setLayoutParams(lp);
            btnScan.setLayoutParams(lp);
            tabs.addView(btnMine);
            tabs.addView(btnScan);
            root.addView(tabs);

            myQrPane = new LinearLayout(this);
            myQrPane.setOrientation(LinearLayout.VERTICAL);
            myQrPane.setGravity(Gravity.CENTER_HORIZONTAL);
            myQrPane.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16));
            root.addView(myQrPane);

            scanPane = new LinearLayout(this);
            scanPane.setOrientation(LinearLayout.VERTICAL);
            scanPane.setVisibility(View.GONE);
            root.addView(scanPane);

            btnMine.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { showMyQr(); }
            });
            btnScan.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { showScanner(); }
            });

            // The screen opens on the "My QR Code" pane.
            showMyQr();
        } catch (Exception e) { finish(); }
    }

    private void showMyQr() {
        try {
            // Releases any camera held by the scan pane before hiding it.
            stopScanner();
            scanPane.setVisibility(View.GONE);
            myQrPane.setVisibility(View.VISIBLE);
            // The pane is rebuilt on each call, so repeated taps don't stack views.
            myQrPane.removeAllViews();

            // Fallbacks: if the uid lookup throws or returns null the link carries an empty uid,
            // and a missing or empty profile name becomes "Me".
            String uid = "", name = "Me";
            try { uid = FirebaseAuthRest.getUid(this); } catch (Exception ignored) {}
            try { String n = db.getPref("profile_name", "Me"); if (n != null && !n.isEmpty()) name = n; } catch (Exception ignored) {}
            if (uid == null) uid = "";

            String payload;
            try {
                payload = "chatbox://add?uid=" + URLEncoder.encode(uid, "UTF-8")
                        + "&name=" + URLEncoder.encode(name, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                payload = "chatbox://add?uid=" + uid + "&name=" + name;
            }

            TextView hint = new TextView(this);
            hint.setText("Let friends scan this to chat with you");
            hint.setTextColor(Ui.TEXT_SECONDARY);
            hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            hint.setGravity(Gravity.CENTER);
            myQrPane.addView(hint);

            // Rendered at 640 px, then scaled down into a 240 dp ImageView.
            Bitmap qr = makeQrBitmap(payload, 640);
            ImageView iv = new ImageView(this);
            int size = Ui.dp(this, 240);
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(size, size);
            lp.setMargins(0, Ui.dp(this, 16), 0, Ui.dp(this, 12));
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            iv.setLayoutParams(lp);
            // On failure the image stays empty and the hint becomes an error message.
            if (qr != null) iv.setImageBitmap(qr);
            else hint.setText("Couldn't generate QR code");
            myQrPane.addView(iv);

            TextView nameV = new TextView(this);
            nameV.setText(name);
            nameV.setTextColor(Ui.TEXT_PRIMARY);
            nameV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            nameV.setGravity(Gravity.CENTER);
            myQrPane.addView(nameV);
        } catch (Exception e) { /* ignore */ }
    }

    private Bitmap makeQrBitmap(String content, int px) {
        try {
            QRCodeWriter writer = new QRCodeWriter();
            // QRCodeWriter scales the code and its quiet zone to fill the requested px by px
            // matrix, so the loop below maps cells one-to-one to pixels.
            BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, px, px);
            // RGB_565 suffices since only black and white are written; at 640 px the loop makes
            // 409,600 setPixel calls.
            Bitmap bmp = Bitmap.createBitmap(px, px, Bitmap.Config.RGB_565);
            for (int x = 0; x < px; x++) {
                for (int y = 0; y < px; y++) {
                    bmp.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            return bmp;
        } catch (Exception e) {
            return null;
        }
    }

    private void showScanner() {
        try {
            myQrPane.setVisibility(View.GONE);
            scanPane.setVisibility(View.VISIBLE);
            scanPane.removeAllViews();

            TextView hint = new TextView(this);
            hint.setText("Point the camera at a friend's QR code");
            hint.setTextColor(Ui.TEXT_SECONDARY);
            hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            hint.setGravity(Gravity.CENTER);
            hint.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 8));
            scanPane.addView(hint);

            // Without permission the pane shows only the hint; onRequestPermissionsResult calls
            // startScannerView if the user grants it.
            if (checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
                return;
            }
            startScannerView();
        } catch (Exception e) { /* ignore */ }
    }

    private void startScannerView() {
        try {
            surfaceView = new SurfaceView(this);
            int size = Ui.dp(this, 300);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            lp.setMargins(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
            surfaceView.setLayoutParams(lp);
            holder = surfaceView.getHolder();
            // The camera isn't opened here: surfaceCreated does it once the surface added below
            // exists.
            holder.addCallback(this);
            scanPane.addView(surfaceView);
            scanning = true;
            // Clears the latch so a new scan session can deliver a result.
            handled = false;
        } catch (Exception e) { /* ignore */ }
    }

    private void stopScanner() {
        try {
            scanning = false;
            if (camera != null) {
                // Each teardown step has its own try so a failure in one still lets release run;
                // the callback is removed first so no frame arrives for a released camera.
                try { camera.setPreviewCallback(null); } catch (Exception ignored) {}
                try { camera.stopPreview(); } catch (Exception ignored) {}
                try { camera.release(); } catch (Exception ignored) {}
                camera = null;
            }
        } catch (Exception ignored) {}
    }

    // ---------------- SurfaceHolder.Callback ---------------------------------

    @Override
    public void surfaceCreated(SurfaceHolder h) {
        try {
            // With no argument this opens the first back-facing camera and returns null if there
            // is none; the exception that follows is caught below and shown as a toast.
            camera = Camera.open();
            // Rotates only the on-screen preview for portrait; the frames passed to onPreviewFrame
            // keep the sensor orientation.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(h);
            camera.setPreviewCallback(this);
            camera.startPreview();
            // Also when the surface comes back after the screen was left: stopScanner cleared it.
            scanning = true;
        } catch (Exception e) {
            Toast.makeText(this, "Couldn't open camera", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder h, int format, int w, int hh) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder h) {
        // Releases the camera whenever the preview surface goes away.
        stopScanner();
    }

    // ---------------- Camera.PreviewCallback ---------------------------------

    @Override
    public void onPreviewFrame(final byte[] data, Camera cam) {
        try {
            if (!scanning || handled) return;
            // Throttle decodes to ~2/sec.
            long now = System.currentTimeMillis();
            // Example: after an attempt at 1000 ms, a frame at 1300 ms is dropped and the next
            // decode runs at 1500 ms or later; since the timestamp is set before decoding, failed
            // frames also restart the wait.
            if (now - lastDecodeTs < 500) return;
            lastDecodeTs = now;

            Camera.Size size = cam.getParameters().getPreviewSize();
            // Reads the first width×height bytes of the frame as luminance, uncropped and
            // unmirrored, at the preview size the camera reports.
            PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(
                    data, size.width, size.height, 0, 0,
                    size.width, size.height, false);
            BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(src));
            Result result;
            try {
                MultiFormatReader reader = new MultiFormatReader();
                result = reader.decode(binary);
            } catch (NotFoundException e) {
                return; // no code in this frame
            }
            if (result == null) return;
            // Set before posting so later frames return early while the UI thread handles this
            // one.
            handled = true;
            final String qrText = result.getText();
            // Toasts and starting the chat must happen on the UI thread.
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    try { onQrScanned(qrText); } catch (Exception ignored) {}
                }
            });
        } catch (Exception e) { /* ignore */ }
    }

    private void onQrScanned(String code) {
        try {
            stopScanner();
            // Non-matching codes go back to the My QR pane; the camera is already released, so the
            // user must tap Scan QR again.
            if (code == null || !code.startsWith("chatbox://add")) {
                Toast.makeText(this, "Not a ChatBox QR code", Toast.LENGTH_SHORT).show();
                showMyQr();
                return;
            }
            String name = null, uid = null;
            try {
                int q = code.indexOf('?');
                // Splits the query on & and each pair at its first =; pairs with no = or an empty
                // key are skipped and a repeated key keeps its last value.
                if (q >= 0) {
                    String query = code.substring(q + 1);
                    String[] params = query.split("&");
                    for (int i = 0; i < params.length; i++) {
                        String p = params[i];
                        int eq = p.indexOf('=');
                        if (eq <= 0) continue;
                        // URLDecoder throws on a malformed % escape; the catch then ends parsing,
                        // keeping any values already read.
                        String k = URLDecoder.decode(p.substring(0, eq), "UTF-8");
                        String v = URLDecoder.decode(p.substring(eq + 1), "UTF-8");
                        if ("name".equals(k)) name = v;
                        if ("uid".equals(k)) uid = v;
                    }
                }
            } catch (Exception parseErr) { /* name stays null */ }

            // A name is required but a uid is not: a link without uid still adds the contact and
            // passes a null peer_uid.
            if (name == null || name.isEmpty()) {
                Toast.makeText(this, "Couldn't read that QR code", Toast.LENGTH_SHORT).show();
                showMyQr();
                return;
            }

            db.addContact(name, "");
            // Only a chat id above zero opens the conversation; otherwise the screen just closes
            // after the toast.
            long chatId = db.addChat(name, false);
            Toast.makeText(this, "Added " + name + " \u2705", Toast.LENGTH_SHORT).show();
            if (chatId > 0) {
                Intent intent = new Intent(this, ChatActivity.class);
                intent.putExtra("chat_id", chatId);
                intent.putExtra("chat_name", name);
                intent.putExtra("is_group", false);
                intent.putExtra("peer_uid", uid);
                startActivity(intent);
            }
            // Closes the QR screen in both cases, so Back from the chat doesn't return here.
            finish();
        } catch (Exception e) { /* ignore */ }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes get only the base handling.
        if (requestCode != REQ_CAMERA) return;
        try {
            // An empty result array, as when the request is interrupted, counts as denied.
            boolean ok = grantResults != null && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (ok) startScannerView();
            else {
                Toast.makeText(this, "Camera permission needed to scan", Toast.LENGTH_LONG).show();
                showMyQr();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Frees the camera when the activity leaves the foreground; if the surface returns,
     * surfaceCreated reopens it and re-enables scanning.
     */
    @Override
    protected void onPause() { super.onPause(); stopScanner(); }

    /**
     * Final release; if the camera was already released this only clears the scanning flag.
     */
    @Override
    protected void onDestroy() { super.onDestroy(); stopScanner(); }
}
