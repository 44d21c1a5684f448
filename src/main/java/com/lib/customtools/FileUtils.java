package com.lib.customtools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;

import androidx.activity.result.ActivityResultLauncher;
import androidx.preference.PreferenceManager;

import com.lib.logger.Logger;

/**
 * Folder access in both storage routes: from Android 11 folders are picked as document trees
 * whose Uri permission is kept, before that plain paths are used.
 */
public class FileUtils {
    private static final String Tag = "FileUtils";

    public static boolean isNewApiRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /** The stored tree Uri of the map cache folder, "" when none was picked. */
    public static String getMapStorage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("map_folder_tree", "");
    }

    /** The stored tree Uri of the mapsforge folder, "" when none was picked. */
    public static String getMapsForgeStorage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("mapsforge_folder_tree", "");
    }

    public static void openStorageFolder(Activity activity, ActivityResultLauncher<Intent> launcher) {
        launcher.launch(treeIntent());
    }

    public static void openStorageFolder(Activity activity, Uri initUri, ActivityResultLauncher<Intent> launcher) {
        Intent intent = treeIntent();
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initUri);
        launcher.launch(intent);
    }

    private static Intent treeIntent() {
        return new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    }

    /** Keeps the read and write permission of the picked tree and stores its Uri under key. */
    public static boolean writeStorageFolder(Context context, Uri uri, String key) {
        try {
            context.getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, uri.toString()).commit();
        } catch (SecurityException e) {
            Logger.e(Tag, "No permission for " + uri, e, false);
            return false;
        }
    }

    /**
     * The file path of a tree on the device's storage ("primary:Maps" gives the storage root
     * plus "/Maps"); null for a tree elsewhere.
     */
    public static String getFullPathFromTreeUri(Context context, Uri treeUri) {
        if (treeUri == null || !"com.android.externalstorage.documents".equals(treeUri.getAuthority())) return null;
        String docId = DocumentsContract.getTreeDocumentId(treeUri);
        String[] parts = docId.split(":", 2);
        if (!"primary".equalsIgnoreCase(parts[0])) return null;
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        return parts.length < 2 || parts[1].isEmpty() ? root : root + "/" + parts[1];
    }
}
