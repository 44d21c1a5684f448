/*
 * Starts a one-time update check through Updater with the main activity as the lifecycle owner,
 * catches the UpdateDialog activity that the check starts, builds that activity and prints the
 * dialog's text together with the button count and APK address from its intent.
 */
package com.app.rtt.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.app.rtt.viewer.Activity_Main;
import com.lorvito.updater.UpdateDialog;
import com.lorvito.updater.Updater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stub.server.TrackingServer;

/**
 * README example: a one-time update check against the stand-in tracking server, with the main
 * activity as the LifecycleOwner; prints the dialog that it opens.
 * Run: mvn -q test -Dtest=UpdateExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TrackingServer server = Session.start(app);
        // Built without a launcher intent; here it serves only as the LifecycleOwner for the
        // update check.
        Activity_Main main = Robolectric.buildActivity(Activity_Main.class).setup().get();
        Updater.start_onetime_update(main, "mda", false, "Updates", false, false,
                app.getExternalFilesDir(null).getAbsolutePath(), "Updates", 0);
        Intent[] dialog = new Intent[1];
        // Each poll takes one started intent off the application's queue; intents for other
        // activities are discarded until one for UpdateDialog appears.
        Screens.idleUntil(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(UpdateDialog.class.getName()))
                dialog[0] = next;
            return dialog[0] != null;
        });
        // Robolectric does not launch started activities, so the dialog activity is built from the
        // captured intent.
        Robolectric.buildActivity(UpdateDialog.class, dialog[0]).setup();
        // ShadowDialog.getLatestDialog returns the last Dialog shown, the one the UpdateDialog
        // activity just opened.
        System.out.println("Update dialog: " + ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(com.lorvito.updater.R.id.dlg_text)).getText()
                + " (" + dialog[0].getIntExtra("btn_count", 0) + " buttons, APK " + dialog[0].getStringExtra("apk_url") + ")");
        server.stop();
    }
}
