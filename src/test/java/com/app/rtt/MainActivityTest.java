/*
 * Starts Activity_Main under Robolectric and checks the map's Overlay_MyLocation; location
 * permissions are granted in setUp unless a test denies them. start turns off the MapView's data
 * connection so no tiles are fetched over the network. The tests cover the launcher, a one-off
 * follow fix, refused permission, bearing-based rotation, centring on a point, and the dm_ids
 * extra that removes stored download ids.
 */
package com.app.rtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.Activity_Main;
import com.app.rtt.viewer.DeviceModel;
import com.app.rtt.viewer.Overlay_MyLocation;
import com.app.rtt.viewer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private Activity_Main start(Intent intent) {
        Activity_Main main = Robolectric.buildActivity(Activity_Main.class, intent).setup().get();
        ((MapView) main.findViewById(R.id.map)).setUseDataConnection(false);
        return main;
    }

    @Test
    public void launcherStartsTheMapWhoseFollowButtonTakesAOneOffFix() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The package's launcher intent must resolve to Activity_Main itself.
        assertEquals(Activity_Main.class.getName(), launcher.getComponent().getClassName());
        Activity_Main main = start(launcher);
        MapView map = main.findViewById(R.id.map);
        // The tests rely on the location overlay being the map's first overlay.
        Overlay_MyLocation overlay = (Overlay_MyLocation) map.getOverlays().get(0);
        assertTrue(overlay.isMyLocationEnabled());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.437);
        fix.setLongitude(24.745);
        fix.setTime(System.currentTimeMillis());
        // The last known GPS location is set before follow is pressed, so the fix the overlay
        // keeps after one idle comes from it rather than from a location update.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        main.findViewById(R.id.btn_follow).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(overlay.isFollowLocationEnabled());
        assertEquals(59.437, overlay.getLastFix().getLatitude(), 1e-9);
        assertEquals(24.745, overlay.getLastFix().getLongitude(), 1e-9);
    }

    @Test
    public void refusedPermissionKeepsLocationOffAfterResume() {
        // Denying after setUp's grant must leave location off even once the activity has gone
        // through resume.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MapView map = start(null).findViewById(R.id.map);
        assertFalse(((Overlay_MyLocation) map.getOverlays().get(0)).isMyLocationEnabled());
    }

    @Test
    public void rotationTurnsTheMapAgainstTheBearingWhileFollowingAndBackWhenOff() {
        Activity_Main main = start(null);
        MapView map = main.findViewById(R.id.map);
        // Rotation is switched on before following; a fix with bearing 90 then arrives as a
        // location update.
        main.findViewById(R.id.btn_rotation).performClick();
        main.findViewById(R.id.btn_follow).performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.437);
        fix.setLongitude(24.745);
        fix.setBearing(90);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // Turning against the bearing gives 360 - 90 = 270 degrees; switching rotation off returns
        // the map to 0.
        assertEquals(270f, map.getMapOrientation(), 1e-3);
        main.findViewById(R.id.btn_rotation).performClick();
        assertEquals(0f, map.getMapOrientation(), 1e-3);
    }

    @Test
    public void moveToMapPositionCentresTheMap() {
        Activity_Main main = start(null);
        // An empty DeviceModel is enough here; the centre is compared to within 1e-4 degrees.
        main.moveToMapPosition(new GeoPoint(59.441, 24.775), new DeviceModel());
        MapView map = main.findViewById(R.id.map);
        assertEquals(59.441, map.getMapCenter().getLatitude(), 1e-4);
        assertEquals(24.775, map.getMapCenter().getLongitude(), 1e-4);
    }

    @Test
    public void dmIdsExtraDropsThoseDownloads() {
        // Of the stored ids 5, 7 and 9 the extra names 7 and 9, so only "5" remains.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("download_ids", "5,7,9").commit();
        start(new Intent(app, Activity_Main.class).putExtra("dm_ids", new long[]{7, 9}));
        assertEquals("5", PreferenceManager.getDefaultSharedPreferences(app).getString("download_ids", null));
    }
}
