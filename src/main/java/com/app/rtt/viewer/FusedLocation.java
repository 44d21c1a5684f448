/*
 * Wraps the Google Play fused location client to cache the latest fix in loc. start(), when fine
 * or coarse permission is held, asks for the last known location and hands it to the registered
 * listener, then subscribes to high-accuracy updates whose callback only refreshes loc without
 * notifying the listener. stop() removes that subscription, and getLocation() returns the cached
 * fix, null until one arrives. A listener must be added before start() to receive the last-known
 * result.
 */
package com.app.rtt.viewer;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.lib.logger.Logger;

public class FusedLocation  {
    /**
     * Desired update period in milliseconds; FASTEST_INTERVAL caps delivery at one update per
     * second even when other apps request faster.
     */
    private static final long UPDATE_INTERVAL = 2000;
    private static final long FASTEST_INTERVAL = 1000;

    private Context context;
    private boolean isLBSEnabled, isGPSEnabled;
    private SharedPreferences.Editor settings_editor;
    private OnFusedLocationListener fusedListener;
    private boolean isStarted = false;

    private FusedLocationProviderClient fusedLocationProviderClient;
    private Location loc;
    private LocationCallback locationCallback;

    // Constructor
    public FusedLocation(Context context) {
        this.context = context;
        // Each loop pass overwrites loc, so a batch of three locations leaves the third, the
        // newest, cached.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult != null) {
                    for (Location location : locationResult.getLocations()) {
                        loc = location;
                    }
                }
            }
        };
    }

    public void start() {
        // The flag is set even when no permission is held; stop() then finds no client and only
        // clears it.
        isStarted = true;
        Logger.i("LocationService","Start location",true);
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);

            // The lookup is asynchronous and may finish after start() returns; a null result, when
            // the device has no cached fix, is ignored.
            fusedLocationProviderClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (location != null) {
                        loc = location;
                        if(fusedListener!=null)
                            fusedListener.OnChangeLocation(loc);
                    }
                }
            });
            startLocationUpdates();
        }
    }

    public Location getLocation() {
        return loc;
    }

    public void stop() {
        // The flag check makes repeated stop() calls do nothing.
        if(isStarted) {
            isStarted=false;
            if(fusedLocationProviderClient != null)
                fusedLocationProviderClient.removeLocationUpdates(locationCallback);
        }
    }

    public boolean isStarted() {
        return isStarted;
    }

    public static boolean checkPlayServices(Context ctx)
    {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(ctx);
        // Only SUCCESS counts; any other status, such as an update being required, gives false.
        return result == ConnectionResult.SUCCESS;
    }

    private void startLocationUpdates(){
        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            fusedLocationProviderClient.requestLocationUpdates(mLocationRequest,locationCallback,null);
    }

    /**
     * Holds a single listener; a later call replaces the earlier one.
     */
    public void addFusedLocationListener(OnFusedLocationListener listener){
        fusedListener=listener;
    }
    public interface OnFusedLocationListener{
        void OnChangeLocation(Location location);
    }


}
