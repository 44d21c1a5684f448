package com.app.rtt.viewer;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import com.lib.constants.Connection;
import com.lib.customtools.CustomTools;
import com.lib.customtools.FileUtils;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class Commons {

    /** One tracker of the account's device list. */
    public static class DeviceInfo {
        private final String imei;
        private final String name;
        private final String username;
        private int groupId;

        public DeviceInfo(String imei, String name, String username, int groupId) {
            this.imei = imei;
            this.name = name;
            this.username = username;
            this.groupId = groupId;
        }

        public String getImei() {
            return imei;
        }

        public String getName() {
            return name;
        }

        public String GetUsername() {
            return username;
        }

        public void setGroupId(int groupId) {
            this.groupId = groupId;
        }
    }

    public interface PermissionListener {
        void onResult(int result_code, boolean has_permission);
    }

    /**
     * Reads the device list kept in pref_devices_list: [{"imei", "name", "user", "group"}]. A
     * device without "user" is the account's own and gets R.string.mydevice as its user name;
     * withLinked false leaves out the devices that other users share.
     */
    public static ArrayList<DeviceInfo> ParseDevices(Context context, String json, boolean withLinked) throws JSONException {
        ArrayList<DeviceInfo> list = new ArrayList<>();
        if (json == null || json.isEmpty()) return list;
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            String user = o.optString("user", "");
            if (!user.isEmpty() && !withLinked) continue;
            list.add(new DeviceInfo(o.getString("imei"), o.optString("name", o.getString("imei")),
                    user.isEmpty() ? context.getString(R.string.mydevice) : user, o.optInt("group", 0)));
        }
        return list;
    }

    /** The devices whose imei is in imeis, in the order of devices. */
    public static List<DeviceInfo> searchDevices(List<DeviceInfo> devices, List<String> imeis) {
        List<DeviceInfo> found = new ArrayList<>();
        if (imeis == null) return found;
        for (DeviceInfo device : devices) {
            if (imeis.contains(device.getImei())) found.add(device);
        }
        return found;
    }

    public static String getCurrentLocale(Context context) {
        return Connection.getCurrentLocale(context);
    }

    /** Gives the context's resources the language stored in pref_language. */
    public static void initLocale(Context context) {
        String lang = getCurrentLocale(context);
        Locale locale = new Locale(lang.isEmpty() ? "en" : lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    /** The date in the form that the server takes and the journal cache compares: yyyy-MM-dd. */
    public static String dateToString(long time) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(time);
    }

    public static String dateToString(Calendar calendar) {
        return dateToString(calendar.getTimeInMillis());
    }

    /** The local midnight of the day that a date picker's UTC selection names. */
    public static Calendar localDay(long utcMillis) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(utcMillis);
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH));
        return day;
    }

    /** The login and password MD5 that every data call of the server takes. */
    public static Map<String, String> authValues(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String, String> values = new HashMap<>();
        values.put("login", preferences.getString("pref_lgt_login", ""));
        values.put("passmd", CustomTools.getMD5String(preferences.getString("pref_lgt_password", "")));
        return values;
    }

    /**
     * The events of the trackers (comma-joined imeis) within start..end as the server's JSON text;
     * noteType -1 and events "" ask for all.
     */
    public static String getTrackerEvents(Context context, String imeis, int noteType, String events, String lang,
                                          String start, String end) {
        Map<String, String> values = authValues(context);
        values.put("imei", imeis);
        values.put("notetype", String.valueOf(noteType));
        values.put("events", events);
        values.put("lang", lang);
        values.put("start", start);
        values.put("end", end);
        return HttpTools.get_https_post_response(context, WebApi.getHttpsDomainPath(context) + "/api/events.php", values);
    }

    /** Calls back at once with whether folders may be written: always on the tree route. */
    public static void checkWritePermission(Context context, PermissionListener listener) {
        boolean granted = FileUtils.isNewApiRequired()
                || CustomTools.check_permission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        listener.onResult(granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED, granted);
    }

    /** Whether maps may be saved: a kept tree permission for the mapsforge folder, or the storage permission. */
    public static boolean checkWriteMapsForgePermission(Context context) {
        if (!FileUtils.isNewApiRequired())
            return CustomTools.check_permission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String tree = FileUtils.getMapsForgeStorage(context);
        if (tree.isEmpty()) return false;
        for (android.content.UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            if (permission.getUri().equals(Uri.parse(tree)) && permission.isWritePermission()) return true;
        }
        return false;
    }

    /** The app's own folder on the external storage. */
    public static String getAppPath(Context context) {
        File folder = context.getExternalFilesDir(null);
        if (folder == null) folder = context.getFilesDir();
        return folder.getAbsolutePath();
    }
}
