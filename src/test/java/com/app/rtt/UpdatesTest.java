/*
 * Tests the updater library against the local server: the one-time check that opens UpdateDialog,
 * the periodic WorkManager check that posts a notification, the APK download and install, the
 * result codes of DownloadFileThread, and storing the next check time. setUp swaps in a test
 * WorkManager with a synchronous executor, so work runs on the calling thread once the test driver
 * marks it due. Downloads go into an update folder under the app's external files directory, which
 * the tests then read back.
 */
package com.app.rtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;

import androidx.preference.PreferenceManager;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.app.rtt.host.Screens;
import com.app.rtt.host.Session;
import com.app.rtt.viewer.Activity_Main;
import com.lib.downloadfile.DownloadFileThread;
import com.lib.downloadfile.DownloadParam;
import com.lorvito.updater.Constants;
import com.lorvito.updater.R;
import com.lorvito.updater.UpdateDialog;
import com.lorvito.updater.Updater;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stub.server.TrackingServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    private Application app;
    private TrackingServer server;
    private File folder;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Session.start(app);
        folder = new File(app.getExternalFilesDir(null), "update");
        // With the synchronous executor, work has finished by the time the driver call that starts
        // it returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the one-time check with the main activity as its LifecycleOwner and returns the dialog it opens. */
    private Intent check() {
        Activity_Main main = Robolectric.buildActivity(Activity_Main.class).setup().get();
        // The folder is passed as an absolute path, and the tests look in the same place for the
        // downloaded file.
        Updater.start_onetime_update(main, "mda", false, "Updates", false, false, folder.getAbsolutePath(), "Updates", 0);
        Intent[] dialog = new Intent[1];
        // Other activities may be started first, so each started intent is taken in turn until one
        // targets UpdateDialog.
        Screens.idleUntil(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && UpdateDialog.class.getName().equals(next.getComponent().getClassName())) dialog[0] = next;
            return dialog[0] != null;
        });
        return dialog[0];
    }

    private UpdateDialog show(Intent intent) {
        // The dialog is built as an activity from the intent the updater produced.
        return Robolectric.buildActivity(UpdateDialog.class, intent).setup().get();
    }

    @Test
    public void newerVersionOpensTheTwoButtonDialog() {
        Intent intent = check();
        // The server offers version 2.0, which is newer than the app, so the dialog gets two
        // buttons and the new_version text with that version.
        assertEquals(2, intent.getIntExtra("btn_count", 0));
        assertEquals(app.getString(R.string.new_version) + " 2.0", intent.getStringExtra("dlg_message"));
        show(intent);
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.update_from_apk).getVisibility());
    }

    @Test
    public void periodicCheckPostsANotificationThatOpensTheDialogWhichRemovesIt() throws Exception {
        Updater.start_periodic_updates(app, "mda", false, false, false, "Updates", folder.getAbsolutePath(), 0);
        // The work is enqueued under this unique name, and only its first entry is used.
        WorkInfo work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("CheckUpdatesWork").get().get(0);
        // Marking the period as met makes the test driver run the check now.
        WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(work.getId());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The notification's content intent is unwrapped to the intent it would start.
        Intent intent = shadowOf(shadowOf(notifications).getNotification(100006).contentIntent).getSavedIntent();
        assertEquals(UpdateDialog.class.getName(), intent.getComponent().getClassName());
        // The APK URL is the server's address plus the APK path, so the dialog can download from
        // it.
        assertEquals(server.address() + "/apps/viewer-2.0.apk", intent.getStringExtra("apk_url"));
        show(intent);
        ShadowDialog.getLatestDialog().findViewById(R.id.close_dlg).performClick();
        // Closing the dialog cancels the notification.
        assertNull(shadowOf(notifications).getNotification(100006));
    }

    @Test
    public void sameVersionOpensTheOneButtonDialog() {
        // A version code equal to the server's makes the check offer only the close button.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        Intent intent = check();
        assertEquals(1, intent.getIntExtra("btn_count", 0));
        show(intent);
        assertEquals(View.INVISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.update_from_apk).getVisibility());
    }

    @Test
    public void updateButtonDownloadsTheApkAndStartsTheInstall() throws Exception {
        // The dialog intent is built directly, so no update check runs first.
        Intent intent = Updater.create_ask_dlg_intent(app, 2, "new", app.getPackageName(), folder.getAbsolutePath(),
                server.address() + "/apps/viewer-2.0.apk", 68, false, 0);
        UpdateDialog dialog = show(intent);
        ShadowDialog.getLatestDialog().findViewById(R.id.update_from_apk).performClick();
        Intent[] install = new Intent[1];
        // The install intent is started from the dialog activity once the download ends, so the
        // test waits for it there.
        Screens.idleUntil(() -> (install[0] = shadowOf(dialog).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install[0].getAction());
        // The APK is handed over through the app's FileProvider as a content URI, not as a file
        // path.
        assertEquals("content", install[0].getData().getScheme());
        assertEquals("com.app.rtt.viewer.fileprovider", install[0].getData().getAuthority());
        assertEquals("viewer-2.0.apk", install[0].getData().getLastPathSegment());
        File apk = new File(folder, "viewer-2.0.apk");
        assertTrue(Files.readString(apk.toPath()).startsWith("Stand-in APK of version 2.0"));
        // Finishing with code 3, the code a cancelled download returns below, deletes the
        // downloaded APK.
        dialog.download_process_finish(3);
        assertFalse(apk.exists());
    }

    /** Runs a download of the new APK into each folder and returns its result code. */
    private int download(boolean cancelFirst, int ifExists, File... folders) {
        // Each folder gets its own parameter with the same URL, so one thread downloads the file
        // into each.
        ArrayList<DownloadParam> list = new ArrayList<>();
        for (File into : folders) {
            DownloadParam param = new DownloadParam();
            param.set_url(server.address() + "/apps/viewer-2.0.apk");
            param.set_folder(into.getAbsolutePath());
            list.add(param);
        }
        int[] result = new int[1];
        DownloadFileThread thread = new DownloadFileThread(app, list, "", Robolectric.buildActivity(Activity_Main.class).setup().get(), cancelFirst, ifExists);
        // The progress dialog already exists after construction, so cancel is pressed before the
        // thread starts.
        if (cancelFirst) ShadowDialog.getLatestDialog().findViewById(com.lib.customtools.R.id.progress_cancel).performClick();
        // The delegate is set before start so that no result is missed.
        thread.delegate = code -> result[0] = code;
        thread.start();
        // The wait ends only on a nonzero code, so a result of 0 would never be seen here.
        Screens.idleUntil(() -> result[0] != 0);
        return result[0];
    }

    @Test
    public void failedDownloadReportsFour() {
        server.stop();
        // With the server down, the download reports 4.
        assertEquals(4, download(false, 2, folder));
    }

    @Test
    public void existingFilesStayInIgnoreModeAndWhenCancelled() throws Exception {
        File kept = new File(app.getExternalFilesDir(null), "kept");
        kept.mkdirs();
        Files.writeString(new File(kept, "viewer-2.0.apk").toPath(), "old");
        // In mode 1 the existing file is left alone, the other folder gets the server's file and
        // the result is 1.
        assertEquals(1, download(false, 1, kept, folder));
        assertEquals("old", Files.readString(new File(kept, "viewer-2.0.apk").toPath()));
        assertTrue(Files.readString(new File(folder, "viewer-2.0.apk").toPath()).startsWith("Stand-in APK"));

        // When cancelled the result is 3, and the existing file still holds its old text.
        assertEquals(3, download(true, 2, folder, kept));
        assertEquals("old", Files.readString(new File(kept, "viewer-2.0.apk").toPath()));
    }

    @Test
    public void closingWithSaveTimestampStoresTheNextCheckTime() {
        // The saved-timestamp flag is set here, so closing stores the next check time before the
        // dialog finishes.
        UpdateDialog dialog = show(Updater.create_ask_dlg_intent(app, 1, "none", app.getPackageName(), "", "", 0, true, 1));
        ShadowDialog.getLatestDialog().findViewById(R.id.close_dlg).performClick();
        assertEquals(Constants.NEXT_UPDATE_TIME, PreferenceManager.getDefaultSharedPreferences(app).getLong("update_timestamp", 0));
        assertTrue(dialog.isFinishing());
    }
}
