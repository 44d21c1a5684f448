/*
 * Drives the app through Robolectric as a user would and saves a PNG of each screen it reaches.
 * run starts the server session, grants location permissions and sets a last GPS fix, starts the
 * main activity from its launcher intent, then clicks through the follow, track, chart, journal,
 * reports and settings controls. openFrom builds the activity that a button asked to start, and
 * save records each file that Screens.save writes for the printout at the end. Screens.idleUntil
 * holds each step back until its fragment or data is ready.
 */
package com.app.rtt.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.app.rtt.viewer.Activity_Main;
import com.app.rtt.viewer.R;
import com.app.rtt.trackstat.TrackStatFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stub.server.TrackingServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start with Robolectric as its host: Activity_Main from its launcher intent against
 * the stand-in tracking server, then each screen reachable from it, each saved as a PNG under
 * target/screens. Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp")
public class AppStart {
    /**
     * Files in the order they were saved, printed once all screens are done.
     */
    private final List<File> saved = new ArrayList<>();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TrackingServer server = Session.start(app);
        // Permissions are granted before the activity is built, so location reads are allowed from
        // its first start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(59.437);
        here.setLongitude(24.745);
        here.setTime(System.currentTimeMillis());
        // Location lookups through LocationManager return this fix from now on.
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // The launcher intent is resolved from the manifest, so the activity starts the same way
        // as from the home screen.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume and makes it visible.
        Activity_Main main = Robolectric.buildActivity(Activity_Main.class, launcher).setup().get();
        ((MapView) main.findViewById(R.id.map)).setUseDataConnection(false);
        main.findViewById(R.id.btn_follow).performClick();
        save(main.getWindow().getDecorView(), "main");

        main.findViewById(R.id.btn_track).performClick();
        ((Spinner) main.findViewById(R.id.track_device)).setSelection(0);
        main.findViewById(R.id.track_day).performClick();
        // The picker fragment is added by a transaction that runs on the main looper, so the
        // looper is run until the tag is found.
        Screens.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("daypicker") != null);
        Dialog picker = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("daypicker")).getDialog();
        save(picker.getWindow().getDecorView(), "track_day_picker");
        // Confirming accepts the picker's preselected day.
        picker.findViewById(com.google.android.material.R.id.confirm_button).performClick();
        TrackStatFragment track = (TrackStatFragment) main.getSupportFragmentManager().findFragmentByTag("trackfragment");
        // Waits until the track fragment holds points loaded from the server.
        Screens.idleUntil(() -> !track.getPoints().isEmpty());
        save(main.getWindow().getDecorView(), "track");

        // No tariff is stored, so the chart screen shows only its tariff warning.
        main.findViewById(R.id.btn_chart).performClick();
        save(main.getWindow().getDecorView(), "track_chart");

        // Robolectric records the activity that each button starts but does not launch it, so
        // openFrom builds the activity itself.
        openFrom(main, R.id.btn_journal, "journal");
        openFrom(main, R.id.btn_reports, "reports");
        Activity settings = openFrom(main, R.id.btn_settings, "map_settings");
        ((androidx.preference.PreferenceFragmentCompat) ((FragmentActivity) settings).getSupportFragmentManager()
                .findFragmentByTag("mapsettings")).findPreference("pref_user_tile").performClick();
        // The tile preference's click starts the tile list; its intent is taken from the settings
        // activity's record.
        Intent tiles = shadowOf(settings).getNextStartedActivity();
        save(Robolectric.buildActivity(Class.forName(tiles.getComponent().getClassName()).asSubclass(Activity.class), tiles)
                .setup().get().getWindow().getDecorView(), "tile_list");

        // The server is stopped only after every screen that loads from it has been saved.
        server.stop();
        for (File file : saved) System.out.println("Saved " + file.getAbsolutePath());
    }

    private Activity openFrom(Activity main, int button, String name) throws Exception {
        main.findViewById(button).performClick();
        // Takes the oldest started intent not yet consumed, here the one from the click just made.
        Intent intent = shadowOf(main).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        // With a condition that is always true, idleUntil runs the main looper once and returns;
        // the sleep then gives background threads time before the capture.
        Screens.idleUntil(() -> true);
        Thread.sleep(500);
        save(screen.getWindow().getDecorView(), name);
        return screen;
    }

    private void save(View view, String name) throws Exception {
        saved.add(Screens.save(view, name));
    }
}
