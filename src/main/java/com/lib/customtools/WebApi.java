/*
 * Builds every server address from the pref_server_address preference, or the default when it is
 * unset. The value is read on each call, so a changed preference takes effect at once. Each script
 * address is the base with a trailing slash removed plus a fixed "/api/….php" path.
 */
package com.lib.customtools;

import android.content.Context;
import android.net.Uri;

import androidx.preference.PreferenceManager;

/**
 * Addresses of the tracking server. The base address is the preference pref_server_address; the
 * script paths are appended to it.
 */
public class WebApi {
    public static final String DEFAULT_SERVER = "https://mapservice.example";

    public static String getHttpsDomainPath(Context context) {
        String address = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("pref_server_address", DEFAULT_SERVER);
        // Dropping one trailing slash keeps the appended "/api/…" paths from having a double
        // slash.
        return address.endsWith("/") ? address.substring(0, address.length() - 1) : address;
    }

    /** Host and port of the base address, for example "mapservice.example" or "127.0.0.1:8080". */
    public static String getDomain(Context context) {
        Uri uri = Uri.parse(getHttpsDomainPath(context));
        // getPort returns -1 when the address has no explicit port, and then only the host is
        // returned.
        return uri.getPort() == -1 ? uri.getHost() : uri.getHost() + ":" + uri.getPort();
    }

    public static String getSupportMail(String domain) {
        return "support@" + domain;
    }

    public static String getParamPhpPath(Context context) {
        return getHttpsDomainPath(context) + "/api/tparam.php";
    }

    public static String getRegDevicePhpPath(Context context) {
        return getHttpsDomainPath(context) + "/api/regdevice.php";
    }

    public static String getCheckUserPhpPath(Context context) {
        return getHttpsDomainPath(context) + "/api/checkuser.php";
    }

    public static String getCheckServerPhpPath(Context context) {
        return getHttpsDomainPath(context) + "/api/checkserver.php";
    }

    public static String getRegConfirmPhpPath(Context context) {
        return getHttpsDomainPath(context) + "/api/regconfirm.php";
    }

    public static String getRttInfoPhpPath(Context context) {
        return getHttpsDomainPath(context) + "/api/rttinfo.php";
    }
}
