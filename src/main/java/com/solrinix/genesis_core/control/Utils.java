/*
 * Collects stateless static helpers used across the app and the core. Lenient readers turn null or
 * malformed text, cursor columns and JSON keys into "", 0 or null instead of throwing. Other
 * helpers quote SQL literals, shrink JPEGs, load images in the background, read device and session
 * facts, and view or share files through intents. The file helpers chain together: OpenFile and
 * ShareFile build a Uri with getShareableUri, pick a MIME type with getMimeType, and start the
 * intent with read permission granted. Most failures are caught and turned into a default value or
 * a toast.
 */
package com.solrinix.genesis_core.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.text.Spanned;
import android.util.SparseArray;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.core.text.HtmlCompat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the app and the core: text and number conversion, SQL literals, cursor
 * and JSON readers, files, sharing, permissions, images and device facts.
 */
public class Utils {

    /**
     * Private, since the class holds only static helpers.
     */
    private Utils() {
    }

    // ---------------------------------------------------------------- text and numbers

    public static Spanned fromHtml(String html) {
        // Null becomes empty text, so callers can pass raw model fields. Legacy mode separates
        // block elements with blank lines.
        return HtmlCompat.fromHtml(html == null ? "" : html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    public static String formatWeight(double value) {
        // Locale.US keeps a dot as the decimal separator whatever the device locale; for example,
        // 3.456 gives "3.46".
        return String.format(Locale.US, "%.2f", value);
    }

    /** The value under key, "" when the array or the key is missing. Never null. */
    public static String Number_Map_String(SparseArray<String> map, int key) {
        if (map == null) {
            return "";
        }
        String value = map.get(key);
        return value == null ? "" : value;
    }

    public static int String2Int(String value) {
        if (value == null) {
            return 0;
        }
        String v = value.trim();
        if (v.isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException ex) {
            try {
                // Falls back to a double parse so decimal text still yields an int: "12,7" becomes
                // 12.7 and is truncated toward zero to 12, and "-3.9" gives -3.
                return (int) Double.parseDouble(v.replace(",", "."));
            } catch (NumberFormatException ex2) {
                ex2.fillInStackTrace();
                // Any other text, such as "abc", gives 0, the same as an empty or null value.
                return 0;
            }
        }
    }

    public static float String2Float(String value) {
        if (value == null) {
            return 0f;
        }
        String v = value.trim();
        if (v.isEmpty()) {
            return 0f;
        }
        try {
            // A comma is read as the decimal separator, so "1,5" and "1.5" both give 1.5f. Text
            // with both marks, such as "1,234.5", fails and gives 0.
            return Float.parseFloat(v.replace(",", "."));
        } catch (NumberFormatException ex) {
            ex.fillInStackTrace();
            return 0f;
        }
    }

    /** Parses value with pattern; null when it cannot be read. */
    public static Date String2Date(String pattern, String value) {
        if (pattern == null || value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            // A new formatter per call, because SimpleDateFormat keeps mutable state and is not
            // thread-safe.
            SimpleDateFormat fmt = new SimpleDateFormat(pattern, Locale.US);
            // Strict parsing rejects out-of-range fields, such as day 31 in a 30-day month,
            // instead of rolling them over. Trailing text after a matching prefix is still ignored
            // by parse.
            fmt.setLenient(false);
            return fmt.parse(value.trim());
        } catch (Exception ex) {
            ex.fillInStackTrace();
            return null;
        }
    }

    /** value rounded half-up to places decimals. */
    public static double RoundTo(double value, int places) {
        // NaN and infinities cannot be turned into a BigDecimal, so they are returned as they are.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        // Going through Double.toString rounds the printed decimal, not the binary value: 2.675 to
        // 2 places gives 2.68, where new BigDecimal(2.675) would give 2.67. Negative places are
        // treated as 0.
        return new BigDecimal(Double.toString(value)).setScale(Math.max(places, 0), RoundingMode.HALF_UP).doubleValue();
    }

    // ---------------------------------------------------------------- SQL literals

    public static String QuotedStr(int value) {
        // Numbers need no quotes, so this overload is just the decimal text, letting SQL be built
        // with QuotedStr on either type.
        return String.valueOf(value);
    }

    /** 'text' with every ' doubled; null is treated as empty text. */
    public static String QuotedStr(String value) {
        String v = value == null ? "" : value;
        // Doubling each quote is the SQL escape inside a string literal: it's becomes 'it''s'.
        return "'" + v.replace("'", "''") + "'";
    }

    // ---------------------------------------------------------------- cursors

    private static int column(Cursor cursor, String col) {
        // Returns -1, which is what getColumnIndex gives for an unknown column, so the readers
        // below treat a null cursor, a null name and a missing column alike.
        if (cursor == null || col == null) {
            return -1;
        }
        return cursor.getColumnIndex(col);
    }

    public static int getCursorINT(Cursor cursor, String col) {
        int idx = column(cursor, col);
        // A missing column or SQL NULL reads as 0. The cursor must already be positioned on a row.
        if (idx < 0 || cursor.isNull(idx)) {
            return 0;
        }
        return cursor.getInt(idx);
    }

    public static String getCursorString(Cursor cursor, String col) {
        int idx = column(cursor, col);
        if (idx < 0 || cursor.isNull(idx)) {
            return "";
        }
        String value = cursor.getString(idx);
        return value == null ? "" : value;
    }

    public static float getCursorFloat(Cursor cursor, String col) {
        int idx = column(cursor, col);
        if (idx < 0 || cursor.isNull(idx)) {
            return 0f;
        }
        return cursor.getFloat(idx);
    }

    public static byte[] getCursorBLOB(Cursor cursor, String col) {
        int idx = column(cursor, col);
        if (idx < 0 || cursor.isNull(idx)) {
            // Unlike the other readers, a missing or NULL blob gives null rather than an empty
            // array, so callers must check for it.
            return null;
        }
        return cursor.getBlob(idx);
    }

    // ---------------------------------------------------------------- images

    /**
     * The bitmap scaled to width x height and compressed to JPEG, lowering the quality (then the
     * size) until it fits in maxBytes. Null for a null bitmap.
     */
    public static byte[] reduceBitmapSize(Bitmap bitmap, int width, int height, int maxBytes) {
        if (bitmap == null) {
            return null;
        }
        // A non-positive width or height keeps the bitmap's own dimension. When both match, the
        // source bitmap is compressed directly without a scaled copy.
        int w = width > 0 ? width : bitmap.getWidth();
        int h = height > 0 ? height : bitmap.getHeight();
        Bitmap scaled = (w == bitmap.getWidth() && h == bitmap.getHeight()) ? bitmap : Bitmap.createScaledBitmap(bitmap, w, h, true);

        byte[] data;
        int quality = 100;
        // Each pass compresses afresh. Quality drops from 100 through 90 down to 20 in steps of
        // 10; if 20 is still too big, each side shrinks to 80% and quality restarts at 80.
        while (true) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
            data = out.toByteArray();
            // A maxBytes of 0 or less means no limit, so the first full-quality JPEG is returned.
            if (maxBytes <= 0 || data.length <= maxBytes) {
                break;
            }
            if (quality > 20) {
                quality -= 10;
                continue;
            }
            // Quality alone is not enough: shrink the picture and start again.
            int nw = (int) (scaled.getWidth() * 0.8f);
            int nh = (int) (scaled.getHeight() * 0.8f);
            // Stops once a side would fall below 1 pixel and returns the last data, even if it is
            // still over maxBytes.
            if (nw < 1 || nh < 1) {
                break;
            }
            // Each shrink rescales the already shrunk bitmap, so a 1000-pixel side becomes 800
            // after one shrink and 640 after two.
            scaled = Bitmap.createScaledBitmap(scaled, nw, nh, true);
            quality = 80;
        }
        return data;
    }

    /** Downloads url on a background thread and shows it in imageView. An empty url does nothing. */
    public static void DisplayImage(Context ctx, String url, ImageView imageView) {
        if (url == null || url.trim().isEmpty() || imageView == null) {
            return;
        }
        // Trimmed and captured in a final local so the worker lambda can use it.
        final String address = url.trim();
        Thread worker = new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(address).openConnection();
                // The timeouts shared with CloudConnection bound how long an unreachable host can
                // hold the worker thread.
                conn.setConnectTimeout(CloudConnection.CONNECT_TIMEOUT);
                conn.setReadTimeout(CloudConnection.READ_TIMEOUT);
                conn.setInstanceFollowRedirects(true);
                conn.setDoInput(true);
                int code = conn.getResponseCode();
                // Only 2xx responses are decoded; other codes, undecodable data and any exception
                // leave the ImageView unchanged.
                if (code >= 200 && code < 300) {
                    try (InputStream in = conn.getInputStream()) {
                        final Bitmap bitmap = BitmapFactory.decodeStream(in);
                        if (bitmap != null) {
                            // post runs the update on the view's UI thread. The finishing check
                            // skips views of an activity that is closing.
                            imageView.post(() -> {
                                if (ctx instanceof Activity && ((Activity) ctx).isFinishing()) {
                                    return;
                                }
                                imageView.setImageBitmap(bitmap);
                            });
                        }
                    }
                }
            } catch (Exception ex) {
                ex.fillInStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }, "DisplayImage");
        // Daemon, so a pending download does not keep the process's JVM alive on its own.
        worker.setDaemon(true);
        worker.start();
    }

    public static Drawable getDrawable(Context ctx, int resId) {
        return ContextCompat.getDrawable(ctx, resId);
    }

    public static IconCompat drawableToIconCompat(Drawable drawable, int width, int height) {
        // Non-positive sizes become 1 because createBitmap rejects a zero dimension. A null
        // drawable yields a transparent bitmap of that size.
        int w = width > 0 ? width : 1;
        int h = height > 0 ? height : 1;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        if (drawable != null) {
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(canvas);
        }
        return IconCompat.createWithBitmap(bitmap);
    }

    /** "#RRGGBB" of a colour resource. */
    public static String getColorHex(Context ctx, int colorRes) {
        // Masking with 0xFFFFFF drops the alpha byte, so opaque red 0xFFFF0000 prints as
        // "#FF0000".
        return String.format("#%06X", 0xFFFFFF & ContextCompat.getColor(ctx, colorRes));
    }

    // ---------------------------------------------------------------- JSON

    public static String JSON_String(JSONObject obj, String key) {
        // A missing key or JSON null gives "". Other values, including numbers and booleans, come
        // back as text, so 12 gives "12".
        if (obj == null || key == null || !obj.has(key) || obj.isNull(key)) {
            return "";
        }
        return obj.optString(key, "");
    }

    /**
     * Gson counterpart: primitives give their text (true gives "true", 5 gives "5"), while nested
     * objects or arrays give their JSON source text.
     */
    public static String JSON_String(JsonObject obj, String key) {
        if (obj == null || key == null || !obj.has(key)) {
            return "";
        }
        JsonElement el = obj.get(key);
        if (el == null || el.isJsonNull()) {
            return "";
        }
        if (el.isJsonPrimitive()) {
            return el.getAsString();
        }
        return el.toString();
    }

    public static int JSON_Int(JSONObject obj, String key) {
        if (obj == null || key == null || !obj.has(key) || obj.isNull(key)) {
            return 0;
        }
        // optInt truncates numbers and parses numeric text, so 7.9 and "7" both give 7, while
        // unreadable text falls back to 0.
        return obj.optInt(key, 0);
    }

    public static float JSON_Float(JSONObject obj, String key) {
        if (obj == null || key == null || !obj.has(key) || obj.isNull(key)) {
            return 0f;
        }
        double value = obj.optDouble(key, 0d);
        // Unreadable text falls back to 0 through optDouble's default, and a NaN value is mapped
        // to 0 as well.
        return Double.isNaN(value) ? 0f : (float) value;
    }

    public static double JSON_Double(JsonObject obj, String key) {
        if (obj == null || key == null || !obj.has(key)) {
            return 0d;
        }
        JsonElement el = obj.get(key);
        // JSON null, objects and arrays are not primitives and give 0. A string primitive is
        // parsed, and text like "abc" throws and is caught below as 0.
        if (el == null || !el.isJsonPrimitive()) {
            return 0d;
        }
        try {
            return el.getAsDouble();
        } catch (Exception ex) {
            ex.fillInStackTrace();
            return 0d;
        }
    }

    /** The object under key, an empty object when missing or not an object. */
    public static JsonObject JSON_JSONObject(JsonObject obj, String key) {
        if (obj == null || key == null || !obj.has(key)) {
            // A fresh empty object each time. When the key holds an object, that nested object
            // itself is returned, so changes to it show in obj.
            return new JsonObject();
        }
        JsonElement el = obj.get(key);
        if (el != null && el.isJsonObject()) {
            return el.getAsJsonObject();
        }
        return new JsonObject();
    }

    // ---------------------------------------------------------------- device

    public static boolean isNetworkConnected(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            // On API 23 and later the active network must report internet capability. If it does
            // not, the older NetworkInfo check below still decides.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = cm.getActiveNetwork();
                if (network != null) {
                    NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                    if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        return true;
                    }
                }
            }
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception ex) {
            ex.fillInStackTrace();
            return false;
        }
    }

    /** versionName of this package ("" when unknown). */
    public static String getMyVersion(Context ctx) {
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception ex) {
            ex.fillInStackTrace();
            return "";
        }
    }

    /** Battery charge in percent (0 when unknown). */
    public static int getBatteryLevel(Context ctx) {
        try {
            // Registering a null receiver for the sticky battery intent returns its last broadcast
            // without subscribing to later ones.
            Intent battery = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery == null) {
                return 0;
            }
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (level < 0 || scale <= 0) {
                return 0;
            }
            // The level is scaled to a percent: level 45 on scale 50 gives 90.
            return Math.round(level * 100f / scale);
        } catch (Exception ex) {
            ex.fillInStackTrace();
            return 0;
        }
    }

    /** Asks the launcher to pin a shortcut to cls (best effort). */
    public static void addShortcut(Activity activity, Class<?> cls, String label, int iconRes) {
        try {
            // Launchers that cannot pin shortcuts are skipped without any message.
            if (!ShortcutManagerCompat.isRequestPinShortcutSupported(activity)) {
                return;
            }
            Intent launch = new Intent(activity, cls);
            launch.setAction(Intent.ACTION_MAIN);
            launch.addCategory(Intent.CATEGORY_LAUNCHER);

            // The id is built from the class name, so a request for the same class uses the same
            // shortcut id. An empty label falls back to the class name.
            ShortcutInfoCompat info = new ShortcutInfoCompat.Builder(activity, "shortcut_" + cls.getSimpleName())
                    .setShortLabel(label == null || label.isEmpty() ? cls.getSimpleName() : label)
                    .setIcon(IconCompat.createWithResource(activity, iconRes))
                    .setIntent(launch)
                    .build();
            ShortcutManagerCompat.requestPinShortcut(activity, info, null);
        } catch (Exception ex) {
            ex.fillInStackTrace();
        }
    }

    /**
     * Requests the permissions of perms that are not granted yet (request code 1). When none is
     * missing the granted result is delivered to activity.onRequestPermissionsResult(1, ...) at once.
     */
    public static void workPermissions(Activity activity, String[] perms) {
        String[] all = perms == null ? new String[0] : perms;
        List<String> missing = new ArrayList<>();
        for (String p : all) {
            // Only permissions that are not yet granted are collected for the request.
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                missing.add(p);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 1);
        } else {
            // When nothing is missing, the activity's callback is called directly with every
            // requested permission marked granted, so the same handler runs either way. An empty
            // or null perms gives empty arrays.
            int[] granted = new int[all.length];
            for (int i = 0; i < granted.length; i++) {
                granted[i] = PackageManager.PERMISSION_GRANTED;
            }
            activity.onRequestPermissionsResult(1, all, granted);
        }
    }

    // ---------------------------------------------------------------- session checks

    /** True when a profile with a server address and server code is loaded for appId. */
    public static boolean is_registerd(String appId) {
        // Registration needs a loaded profile whose ServerURL and ServerCode are both non-empty.
        if (GLOBAL_SESSION.CurrentProfile == null) {
            return false;
        }
        String url = GLOBAL_SESSION.CurrentProfile.ServerURL;
        String code = GLOBAL_SESSION.CurrentProfile.ServerCode;
        if (url == null || url.isEmpty() || code == null || code.isEmpty()) {
            return false;
        }
        String reg = GLOBAL_SESSION.REGISTERED_APPID;
        // If either the stored registered id or appId is empty the check passes; otherwise they
        // must match ignoring case, so "ABC" equals "abc".
        return reg == null || reg.isEmpty() || appId == null || appId.isEmpty() || reg.equalsIgnoreCase(appId);
    }

    /** True when session holds a signed-in user (user code and sign-in time). */
    public static boolean isSigned(LOCAL_SESSION session, String module) {
        // Both the user code and the sign-in time must be non-empty for a user to count as signed
        // in.
        return session != null
                && session.USERCODE != null && !session.USERCODE.isEmpty()
                && session.SIGN_TIME != null && !session.SIGN_TIME.isEmpty();
    }

    // ---------------------------------------------------------------- dialogs, files and sharing

    /** A dialog with the app's name and version, followed by message (HTML) when not empty. */
    public static void OpenAbout(Activity activity, String message) {
        String name = "";
        try {
            CharSequence label = activity.getPackageManager().getApplicationLabel(activity.getApplicationInfo());
            name = label == null ? "" : label.toString();
        } catch (Exception ex) {
            ex.fillInStackTrace();
        }
        StringBuilder body = new StringBuilder();
        // The body is HTML: the name and version are bold, and message may carry its own tags.
        body.append("<b>").append(name).append("</b><br>Version: <b>").append(getMyVersion(activity)).append("</b>");
        if (message != null && !message.isEmpty()) {
            body.append("<br><br>").append(message);
        }
        new AlertDialog.Builder(activity)
                .setTitle("About")
                .setMessage(fromHtml(body.toString()))
                .setPositiveButton("OK", (dialog, which) -> dialog.dismiss())
                .show();
    }

    /** MIME type of an extension such as ".csv" or "pdf" ("*&#47;*" when unknown). */
    public static String getMimeType(String ext) {
        // Lower-cased and stripped of a leading dot, so ".CSV" and "csv" resolve alike.
        String e = ext == null ? "" : ext.trim().toLowerCase(Locale.US);
        if (e.startsWith(".")) {
            e = e.substring(1);
        }
        String type = e.isEmpty() ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(e);
        if (type == null) {
            // Fallbacks for types the platform map may not know; anything else becomes the
            // wildcard, so an intent can still be built.
            switch (e) {
                case "csv":
                    type = "text/csv";
                    break;
                case "pdf":
                    type = "application/pdf";
                    break;
                case "txt":
                    type = "text/plain";
                    break;
                default:
                    type = "*/*";
            }
        }
        return type;
    }

    private static String extensionOf(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot) : "";
    }

    /**
     * A Uri other apps may read: the app's FileProvider ("&lt;package&gt;.fileprovider") when the
     * manifest declares one that covers the file, otherwise a file:// Uri.
     */
    public static Uri getShareableUri(Context ctx, File file) {
        try {
            return FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", file);
        } catch (Exception ex) {
            ex.fillInStackTrace();
            return Uri.fromFile(file);
        }
    }

    /** Opens the file at absPath in a viewer for its type, through launcher. */
    public static void OpenFile(Activity activity, String absPath, String ext, ActivityResultLauncher<Intent> launcher) {
        try {
            File file = new File(absPath);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // An empty ext falls back to the file's own extension.
            intent.setDataAndType(getShareableUri(activity, file), getMimeType(ext == null || ext.isEmpty() ? extensionOf(file) : ext));
            launchView(activity, intent, launcher, absPath);
        } catch (Exception ex) {
            ex.fillInStackTrace();
            Toast.makeText(activity, "Failed To Open " + absPath + ": " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /** Opens the folder at absPath in a file browser, through launcher. */
    public static void OpenFolder(Activity activity, String absPath, ActivityResultLauncher<Intent> launcher) {
        try {
            File dir = new File(absPath);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(dir), "resource/folder");
            launchView(activity, intent, launcher, "The Folder " + absPath);
        } catch (Exception ex) {
            ex.fillInStackTrace();
            Toast.makeText(activity, "Failed To Open The Folder " + absPath + ": " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /** Starts a view intent (through launcher when given) with read permission; tells the user when no app takes it. */
    private static void launchView(Activity activity, Intent intent, ActivityResultLauncher<Intent> launcher, String what) {
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            if (launcher != null) {
                launcher.launch(intent);
            } else {
                activity.startActivity(intent);
            }
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, "No App Found To Open " + what, Toast.LENGTH_LONG).show();
        }
    }

    /** Shares uri (of type ext) through the chooser. False when nothing can take it. */
    public static boolean ShareFile(Activity activity, String ext, Uri uri) {
        if (uri == null) {
            return false;
        }
        try {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType(getMimeType(ext));
            send.putExtra(Intent.EXTRA_STREAM, uri);
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Wrapped in a chooser titled "Share". Any exception while starting it returns false
            // instead of true.
            activity.startActivity(Intent.createChooser(send, "Share"));
            return true;
        } catch (Exception ex) {
            ex.fillInStackTrace();
            return false;
        }
    }

    public static boolean ShareFile(Activity activity, File file) {
        if (file == null) {
            return false;
        }
        // Passes the extension with its dot, which getMimeType strips.
        return ShareFile(activity, extensionOf(file), file);
    }

    public static boolean ShareFile(Activity activity, String ext, File file) {
        // A missing file gives false before any Uri is built.
        if (file == null || !file.exists()) {
            return false;
        }
        return ShareFile(activity, ext, getShareableUri(activity, file));
    }

    /** Copies in to file (replacing it) and closes in. */
    public static void copyInputStreamToFile(InputStream in, File file) throws IOException {
        File parent = file.getParentFile();
        // Missing parent folders are created first. If mkdirs fails, the FileOutputStream below
        // fails to open and throws.
        if (parent != null && !parent.exists()) {
            //noinspection ResultOfMethodCallIgnored
            parent.mkdirs();
        }
        // Both streams are in try-with-resources, so in is closed even on error. FileOutputStream
        // truncates any existing file.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        }
    }
}
