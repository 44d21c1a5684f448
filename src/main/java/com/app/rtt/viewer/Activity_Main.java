/*
 * Shows an osmdroid map with a location overlay and wires its buttons to the track panel, the
 * chart, the journal, the reports and the map settings. osmdroid is configured from the default
 * preferences before the layout is inflated, and the tile source is read again on each resume.
 * Location is switched on only once fine location is granted, asking for it if needed. Download
 * ids come either from a non-exported broadcast or from the starting intent, and both go to
 * removeDownloads, which cancels them and updates download_ids.
 */
package com.app.rtt.viewer;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.app.rtt.journal.JournalActivity;
import com.app.rtt.reports.MainReportActivity;
import com.app.rtt.settings.MapSettingsActivity;
import com.app.rtt.trackstat.ChartFragment;
import com.app.rtt.trackstat.TrackStatFragment;
import com.lib.customtools.CustomTools;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The map with my position. Its panel opens the track and chart of a day, the journal, the
 * reports and the map settings.
 */
public class Activity_Main extends AppCompatActivity {
    /**
     * Request code that onRequestPermissionsResult matches to retry enabling location.
     */
    private static final int LOCATION_REQUEST = 1;
    private SharedPreferences preferences;
    private MapView mapView;
    private Overlay_MyLocation myLocation;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only acts while this activity
     * exists.
     */
    private final BroadcastReceiver cancelDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            removeDownloads(intent.getLongArrayExtra("dm_ids"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Loaded before setContentView inflates the MapView, so the map starts with the stored
        // osmdroid settings.
        Configuration.getInstance().load(this, preferences);
        Configuration.getInstance().setUserAgentValue(getPackageName());
        String cacheFolder = preferences.getString("pref_map_folder", "");
        // An empty pref_map_folder keeps osmdroid's default tile cache location.
        if (!cacheFolder.isEmpty()) Configuration.getInstance().setOsmdroidTileCache(new File(cacheFolder));
        setContentView(R.layout.activity_main);

        mapView = findViewById(R.id.map);
        mapView.setMultiTouchControls(true);
        mapView.getController().setZoom(15.0);
        myLocation = new Overlay_MyLocation(this, mapView, new GpsMyLocationProvider(this));
        mapView.getOverlays().add(myLocation);
        // Only fine location is checked, but both permissions are requested; the answer arrives in
        // onRequestPermissionsResult.
        if (!enableLocationIfGranted()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_REQUEST);
        }

        findViewById(R.id.btn_follow).setOnClickListener(v -> myLocation.enableFollowLocation());
        ((CompoundButton) findViewById(R.id.btn_rotation)).setOnCheckedChangeListener((v, on) -> {
            myLocation.setRotation(on);
            // Switching rotation off turns the map back to north, so it does not stay at the last
            // rotated angle.
            if (!on) mapView.setMapOrientation(0);
        });
        findViewById(R.id.btn_track).setOnClickListener(v -> showTrackPanel());
        findViewById(R.id.btn_chart).setOnClickListener(v -> showChart());
        findViewById(R.id.btn_journal).setOnClickListener(v -> startActivity(new Intent(this, JournalActivity.class)));
        findViewById(R.id.btn_reports).setOnClickListener(v -> startActivity(new Intent(this, MainReportActivity.class)));
        findViewById(R.id.btn_settings).setOnClickListener(v -> startActivity(new Intent(this, MapSettingsActivity.class)));

        ContextCompat.registerReceiver(this, cancelDownloadReceiver, new IntentFilter("com.app.rtt.viewer.canceldownload"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        // The same ids can arrive as an extra of the starting intent and are handled here as well
        // as by the receiver.
        removeDownloads(getIntent().getLongArrayExtra("dm_ids"));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission is checked again instead of reading grantResults; if it is still missing,
        // location stays off and nothing is requested again.
        if (requestCode == LOCATION_REQUEST) enableLocationIfGranted();
    }

    /** Turns the overlay's location on only when location permission is granted. */
    private boolean enableLocationIfGranted() {
        if (!CustomTools.check_permission(this, Manifest.permission.ACCESS_FINE_LOCATION)) return false;
        myLocation.setLocationEnabled(true);
        myLocation.enableMyLocation();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reading these on every resume applies changes made in the settings screen when the user
        // returns.
        mapView.setTileSource(TileSourceFactory.getTileSource(
                preferences.getString("pref_tile_source", TileSourceFactory.DEFAULT_TILE_SOURCE.name())));
        mapView.setTilesScaledToDpi(preferences.getBoolean("pref_hdpi_map", false));
        // The MapView is resumed and paused together with the activity.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(cancelDownloadReceiver);
        // Stops the location provider that enableLocationIfGranted started.
        myLocation.disableMyLocation();
        super.onDestroy();
    }

    /** Centres the map on a point of a track. */
    public void moveToMapPosition(GeoPoint point, DeviceModel model) {
        mapView.getController().setCenter(point);
    }

    private void showTrackPanel() {
        View panel = findViewById(R.id.track_panel);
        // Each tap toggles the panel, but the fragment is added only once; it is found again by
        // its tag, and commitNow makes it exist right away.
        panel.setVisibility(panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        if (getSupportFragmentManager().findFragmentByTag("trackfragment") == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.track_container, new TrackStatFragment(), "trackfragment").commitNow();
        }
    }

    private void showChart() {
        // The panel is always shown here. The first call adds the chart synchronously so its
        // dialog can open at once; later calls refresh the existing chart with setAllParams.
        findViewById(R.id.track_panel).setVisibility(View.VISIBLE);
        Fragment chart = getSupportFragmentManager().findFragmentByTag("chartfragment");
        if (chart == null) {
            chart = new ChartFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.chart_container, chart, "chartfragment").commitNow();
        } else {
            ((ChartFragment) chart).setAllParams();
        }
        ((ChartFragment) chart).showChartParamsDialog();
    }

    /** Cancels the downloads of the map download notification and drops them from download_ids. */
    private void removeDownloads(long[] ids) {
        // A null or empty array does nothing, not even a preference write.
        if (ids == null || ids.length == 0) return;
        ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).remove(ids);
        // Example: download_ids "5,7,9" and ids [7] leave "5,9". An empty preference splits into
        // [""], which the remove("") below drops. Each remove takes out only the first equal
        // entry.
        List<String> kept = new ArrayList<>(Arrays.asList(preferences.getString("download_ids", "").split(",")));
        for (long id : ids) kept.remove(String.valueOf(id));
        kept.remove("");
        preferences.edit().putString("download_ids", String.join(",", kept)).commit();
    }
}
