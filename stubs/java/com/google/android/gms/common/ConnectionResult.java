/*
 * Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (no Play
 * services run on this host): the status codes that the app compares with.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
