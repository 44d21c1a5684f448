/*
 * Stand-in for Google Play services' LocationCallback.
 */
package com.google.android.gms.location;

public class LocationCallback {
    public void onLocationResult(LocationResult locationResult) {
    }
}
