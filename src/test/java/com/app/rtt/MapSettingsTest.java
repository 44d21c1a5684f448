/*
 * Tests MapSettingsActivity's folder preferences, the map downloads started from Activity_Web, and
 * cache import, under Robolectric. pickTree clicks pref_map_folder, checks that a document-tree
 * picker is requested and hands back a result carrying the fixed tree URI. The download tests
 * write the downloaded file themselves, mark the DownloadManager request successful and broadcast
 * ACTION_DOWNLOAD_COMPLETE. They then check where the file was moved and what is left in
 * download_ids. The last tests check that a picked cache folder becomes osmdroid's tile cache at
 * the next Activity_Main start, and that import copies file tiles into the SQL cache.
 */
package com.app.rtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.app.rtt.host.Screens;
import com.app.rtt.settings.Activity_Web;
import com.app.rtt.settings.MapSettingsActivity;
import com.app.rtt.viewer.Activity_Main;
import com.app.rtt.viewer.R;
import com.lib.customtools.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.modules.SqlTileWriter;
import org.osmdroid.util.MapTileIndex;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MapSettingsTest {
    private Application app;
    private SharedPreferences preferences;
    /**
     * Tree URI of the external storage documents provider; the tests expect it to resolve to the
     * Maps folder under external storage.
     */
    private final Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Maps");

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private MapSettingsActivity open() {
        return Robolectric.buildActivity(MapSettingsActivity.class).setup().get();
    }

    private static PreferenceFragmentCompat fragment(MapSettingsActivity settings) {
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentByTag("mapsettings");
    }

    private void pickTree(MapSettingsActivity settings, int resultCode) {
        fragment(settings).findPreference("pref_map_folder").performClick();
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // The result carries the tree even for RESULT_CANCELED, so the cancelled test shows that
        // the result code alone decides whether anything is stored.
        shadowOf(settings).receiveResult(picker.intent, resultCode, new Intent().setData(tree));
    }

    @Test
    public void pickedTreeBecomesTheCacheFolder() {
        MapSettingsActivity settings = open();
        pickTree(settings, Activity.RESULT_OK);
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Maps";
        assertEquals(tree.toString(), preferences.getString("map_folder_tree", null));
        // Three things change: the tree URI stored as text, the plain path, and the preference
        // summary.
        assertEquals(path, preferences.getString("pref_map_folder", null));
        assertEquals(path, fragment(settings).findPreference("pref_map_folder").getSummary().toString());
    }

    @Test
    public void cancelledPickStoresNothing() {
        pickTree(open(), Activity.RESULT_CANCELED);
        assertFalse(preferences.contains("map_folder_tree"));
        assertFalse(preferences.contains("pref_map_folder"));
    }

    @Test
    public void downloadOpensTheWebPageWithTheMapsFolder() {
        // Both the stored mapsforge tree and pref_mapsforge_folder are set before the screen
        // opens; the extra passed to Activity_Web is the plain folder path.
        FileUtils.writeStorageFolder(app, tree, "mapsforge_folder_tree");
        preferences.edit().putString("pref_mapsforge_folder", "/sdcard/Maps").commit();
        MapSettingsActivity settings = open();
        fragment(settings).findPreference("pref_mapsforge_download").performClick();
        Intent web = shadowOf(settings).getNextStartedActivity();
        assertEquals(Activity_Web.class.getName(), web.getComponent().getClassName());
        assertEquals("/sdcard/Maps", web.getStringExtra("map_folder"));
    }

    @Test
    public void finishedDownloadIsMovedIntoTheMapsforgeFolder() throws Exception {
        File root = app.getExternalFilesDir(null);
        File maps = new File(root, "mapsforge");
        maps.mkdirs();
        // download_ids starts as "77", an earlier download's id that must survive the move.
        preferences.edit().putString("pref_mapsforge_folder", maps.getAbsolutePath()).putString("download_ids", "77").commit();
        Activity_Web web = Robolectric.buildActivity(Activity_Web.class, new Intent(app, Activity_Web.class)
                .setData(Uri.parse("https://maps.example/")).putExtra("map_folder", root.getAbsolutePath())).setup().get();
        // Calling the WebView's download listener directly starts the download without loading a
        // page.
        shadowOf(findWebView(web)).getDownloadListener()
                .onDownloadStart("https://maps.example/estonia.map", "", "", "application/octet-stream", 5);
        String[] ids = preferences.getString("download_ids", "").split(",");
        // The new request's id is appended after 77, so it is the second entry.
        assertEquals(2, ids.length);
        long id = Long.parseLong(ids[1]);

        DownloadManager manager = app.getSystemService(DownloadManager.class);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
        // The test itself writes the bytes at the request's destination and sets the status before
        // broadcasting the completion.
        File downloaded = new File(request.getDestination().getPath());
        downloaded.getParentFile().mkdirs();
        Files.writeString(downloaded.toPath(), "map");
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();

        // The file lands under its URL name in the mapsforge folder and the source is gone. Only
        // the new id is removed from download_ids, and exactly one notification is posted.
        assertEquals("map", Files.readString(new File(maps, "estonia.map").toPath()));
        assertFalse(downloaded.exists());
        assertEquals("77", preferences.getString("download_ids", null));
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void withoutAMapsforgeFolderTheDownloadReplacesItsNamesakeInTheAppFolder() throws Exception {
        // With no pref_mapsforge_folder set, pref_app_folder is the target, and a file there with
        // the same name is overwritten: "old" becomes "map".
        File folder = new File(app.getExternalFilesDir(null), "app");
        folder.mkdirs();
        Files.writeString(new File(folder, "estonia.map").toPath(), "old");
        File downloaded = new File(app.getExternalFilesDir(null), "download/estonia.map");
        downloaded.getParentFile().mkdirs();
        Files.writeString(downloaded.toPath(), "map");
        DownloadManager manager = app.getSystemService(DownloadManager.class);
        // Here the request is enqueued directly, with a destination inside the app's external
        // files, rather than through the web page.
        long id = manager.enqueue(new DownloadManager.Request(Uri.parse("https://maps.example/estonia.map"))
                .setDestinationUri(Uri.fromFile(downloaded)));
        shadowOf(shadowOf(manager).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        preferences.edit().putString("pref_app_folder", folder.getAbsolutePath()).putString("download_ids", String.valueOf(id)).commit();
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("map", Files.readString(new File(folder, "estonia.map").toPath()));
        assertFalse(downloaded.exists());
    }

    private static WebView findWebView(Activity activity) {
        // Assumes the activity's web view is the first child of the content view.
        return (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void chosenCacheFolderIsTheMapsTileCacheAtTheNextStart() {
        pickTree(open(), Activity.RESULT_OK);
        // The folder stored by the pick is expected as osmdroid's tile cache once Activity_Main
        // has started.
        Robolectric.buildActivity(Activity_Main.class).setup();
        assertEquals(new File(preferences.getString("pref_map_folder", null)), Configuration.getInstance().getOsmdroidTileCache());
    }

    @Test
    public void importCacheAsksFirstThenImportsTheFileCache() throws Exception {
        // A tile file at Mapnik/3/4/5.png, zoom 3, x 4, y 5, matches the tile index checked at the
        // end.
        File tile = new File(Configuration.getInstance().getOsmdroidTileCache(), "Mapnik/3/4/5.png");
        tile.getParentFile().mkdirs();
        Files.write(tile.toPath(), new byte[]{1, 2, 3});
        MapSettingsActivity settings = open();
        fragment(settings).findPreference("pref_import_cache").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first dialog must be the import_cache_alert question.
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.import_cache_alert),
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing the positive button shows a progress dialog; the test waits for it to close
        // before checking the SQL cache.
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        Screens.idleUntil(() -> !progress.isShowing());
        assertTrue(new SqlTileWriter().exists("Mapnik", MapTileIndex.getTileIndex(3, 4, 5)));
    }
}
