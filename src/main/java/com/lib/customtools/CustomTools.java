/*
 * Static helpers used across the app: a network check that logs when offline, toasts, a
 * writable-folder test, the starting Uri for the system folder picker, permission checks, MD5
 * hashing and the app's version code. No method keeps any state.
 */
package com.lib.customtools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.lib.logger.Logger;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CustomTools {

    public static boolean haveNetworkConnection(Context context, String tag) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as no connection.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();
        if (!connected) Logger.w(tag, "No network connection", false);
        return connected;
    }

    public static void ShowToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /** True for an existing folder that this app may write into. */
    public static boolean is_write_access(String path) {
        if (path == null || path.isEmpty()) return false;
        File folder = new File(path);
        return folder.isDirectory() && folder.canWrite();
    }

    /**
     * The start location for the system folder picker: a stored tree Uri as it is, a path on the
     * primary storage as that storage's document Uri.
     */
    public static Uri getInitUri(Context context, String folder) {
        if (folder.startsWith("content:")) return Uri.parse(folder);
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Example: with root "/storage/emulated/0", the folder "/storage/emulated/0/Maps" becomes
        // "Maps" and the document id "primary:Maps". A path outside the root keeps its text, with
        // only a leading slash removed.
        String relative = folder.startsWith(root) ? folder.substring(root.length()) : folder;
        if (relative.startsWith("/")) relative = relative.substring(1);
        return DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:" + relative);
    }

    public static boolean check_permission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Lower-case hex MD5 of the UTF-8 text, 32 characters. */
    public static String getMD5String(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((text == null ? "" : text).getBytes("UTF-8"));
            // The sign argument 1 reads the digest as positive, and %032x pads it with leading
            // zeros, so a digest that starts with zero bytes still gives 32 characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // Callers get "" instead of an exception when hashing fails.
            return "";
        }
    }

    public static int get_version_code(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 stands for an unknown version.
            return 0;
        }
    }
}
