/*
 * Holds the journal filter: a list of device IMEI strings, a sort type, 17 event flags and 6
 * channel flags. The constructor loads them from the default SharedPreferences under keys that
 * start with "journal_filter_". Callers then change the fields in memory through the device
 * methods and the CheckBox-keyed getters and setters, and nothing is stored until commit() runs.
 * clearAll() removes the stored keys but leaves the in-memory fields as they are. getEventsList
 * and getChannelsList turn the flags into integer code arrays.
 */
package com.app.rtt.journal;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.logger.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class JournalFilter {
    private final String Tag = getClass().getName();

    public final static int SORT_BY_DATE_UP = 0;
    public final static int SORT_BY_DATE_DOWN = 1;

    /**
     * Every key read in the constructor, written in commit and removed in clearAll is built from
     * this prefix, so changing it leaves values already stored under the old keys unreachable.
     */
    private final String JOURNAL_FILTER_PREFIX = "journal_filter_";
    private SharedPreferences preferences;

    private List<String> devices;
    private boolean[] mainEvents;
    private boolean[] channels;
    private int sortType;
    private Context context;

    public JournalFilter(Context context){
        this.context = context;

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Devices are stored as a Gson JSON array. An empty string, which is what commit writes
        // for an empty list, skips parsing entirely.
        String str = preferences.getString(JOURNAL_FILTER_PREFIX+"devices", "");
        if (str != null && !str.isEmpty()) {
            Type type = new TypeToken<List<String>>() {}.getType();
            devices = new Gson().fromJson(str, type);
        }
        // Keeps the list non-null, both when nothing was stored and when parsing yields null, so
        // every device method can use it without checks.
        if (devices == null) devices = new ArrayList<>();

        sortType = preferences.getInt(JOURNAL_FILTER_PREFIX+"sort_type", SORT_BY_DATE_UP);

        // The sizes 17 and 6 must match the loops in commit and clearAll and the indices used by
        // the switch statements and getEventsList. Missing keys default to true, so a filter that
        // was never saved has every event and channel enabled.
        mainEvents = new boolean[17];
        channels = new boolean[6];
        for (int i = 0; i < 17; i++) {
            mainEvents[i] = preferences.getBoolean(JOURNAL_FILTER_PREFIX+"event_" + i, true);
        }
        for (int i = 0; i < 6; i++) {
            channels[i] = preferences.getBoolean(JOURNAL_FILTER_PREFIX+"channel_" + i, true);
        }
    }

    /**
     * Returns the live list, so changes the caller makes show up in this filter and are saved by
     * the next commit.
     */
    public List<String> getDevices() {
        return devices;
    }

    /**
     * Duplicates are rejected, and true is returned only when the IMEI was actually appended.
     */
    public boolean addDevice(String imei) {
        if (!devices.contains(imei)) {
            devices.add(imei);
            return true;
        } else return false;
    }
    public boolean containsDevice(String imei){
        return devices.contains(imei);
    }
    /**
     * Replaces the whole contents with the given list and does not filter out duplicates, unlike
     * the single-IMEI overload.
     */
    public void addDevice(ArrayList<String> devices){
        this.devices.clear();
        this.devices.addAll(devices);
    }
    /**
     * Removes only the first matching entry and returns false if the IMEI was absent.
     */
    public boolean removeDevice(String imei){
        if (devices.contains(imei)){
            devices.remove(imei);
            return true;
        } else {
            return false;
        }
    }


    public int deviceCount(){
        return devices.size();
    }
    /**
     * Joins with bare commas and no spaces, so ["A","B"] gives "A,B" and an empty list gives "".
     */
    public String devicesToString() {
        String d = "";
        for (String str : devices) {
            if (!d.isEmpty())d += ",";
            d += str;
        }
        return d;
    }
    /**
     * Builds the same comma-joined form, but from the IMEIs of DeviceInfo objects instead of this
     * filter's list.
     */
    public static String getDevicesImei(List<Commons.DeviceInfo> devices) {
        String d = "";
        for (Commons.DeviceInfo info : devices) {
            if (!d.isEmpty()) d += ",";
            d += info.getImei();
        }
        return d;
    }
    public static ArrayList<String> getDevicesImeiList(List<Commons.DeviceInfo> devices){
        ArrayList<String> list = new ArrayList<>();
        for (Commons.DeviceInfo info: devices){
            list.add(info.getImei());
        }
        return list;
    }

    public int getSortType() {
        return sortType;
    }
    /**
     * Stores any int as given, without checking it against the SORT_BY_DATE constants.
     */
    public void setSortType(int type) {
        sortType = type;
    }

    public void commit() {
        SharedPreferences.Editor editor = preferences.edit();
        // An empty list is saved as "" rather than "[]", and the constructor reads "" as no
        // devices.
        if (devices.size() != 0) {
            // Set the list of devices
            editor.putString(JOURNAL_FILTER_PREFIX+"devices", new Gson().toJson(devices));
        } else {
            editor.putString(JOURNAL_FILTER_PREFIX+"devices", "");
        }
        editor.putInt(JOURNAL_FILTER_PREFIX+"sort_type", sortType);

        for (int i = 0; i < 17; i++) {
            editor.putBoolean(JOURNAL_FILTER_PREFIX+"event_" + i, mainEvents[i]);
        }
        for (int i = 0; i < 6; i++) {
            editor.putBoolean(JOURNAL_FILTER_PREFIX+"channel_" + i, channels[i]);
        }

        // Writes synchronously and blocks until the values are stored, unlike clearAll, which uses
        // apply().
        editor.commit();
    }
    /**
     * After this runs, a new JournalFilter gets the defaults: no devices, sort type 0 and all
     * flags true. This instance keeps its current values, though, and a later commit() on it
     * writes them all back.
     */
    public void clearAll() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(JOURNAL_FILTER_PREFIX+"devices");
        editor.remove(JOURNAL_FILTER_PREFIX+"sort_type");

        for (int i = 0; i < 17; i++) {
            editor.remove(JOURNAL_FILTER_PREFIX+"event_" + i);
        }
        for (int i = 0; i < 6; i++) {
            editor.remove(JOURNAL_FILTER_PREFIX+"channel_" + i);
        }
        editor.apply();
    }

    /**
     * Maps checkbox ids ch1..ch6 to channel indices 0..5. Any other id returns false.
     */
    public boolean getChannelCheck(CheckBox checkBox) {
        switch (checkBox.getId()) {
            case R.id.ch1:
                return channels[0];
            case R.id.ch2:
                return channels[1];
            case R.id.ch3:
                return channels[2];
            case R.id.ch4:
                return channels[3];
            case R.id.ch5:
                return channels[4];
            case R.id.ch6:
                return channels[5];
        }
        return false;
    }
    /**
     * A checkbox whose id is not one of ch1..ch6 is ignored and changes nothing.
     */
    public void setChannelCheck(CheckBox checkBox, boolean state) {
        switch (checkBox.getId()) {
            case R.id.ch1:
                channels[0] = state;
                break;
            case R.id.ch2:
                channels[1] = state;
                break;
            case R.id.ch3:
                channels[2] = state;
                break;
            case R.id.ch4:
                channels[3] = state;
                break;
            case R.id.ch5:
                channels[4] = state;
                break;
            case R.id.ch6:
                channels[5] = state;
                break;
        }
    }

    /**
     * The index each checkbox id maps to here is the same index getEventsList uses to pick event
     * codes, so the two methods must change together.
     */
    public boolean getEventCheck(CheckBox checkBox) {
        switch (checkBox.getId()) {
            case R.id.geozone_check:
                return mainEvents[0];
            case R.id.enable_check:
                return mainEvents[1];
            case R.id.disable_check:
                return mainEvents[2];
            case R.id.other_events_check:
                return mainEvents[3];
            case R.id.rtt_check:
                return mainEvents[4];
            case R.id.start_check:
                return mainEvents[5];
            case R.id.stop_check:
                return mainEvents[6];
            case R.id.change_check:
                return mainEvents[7];
            case R.id.charge_check:
                return mainEvents[8];
            case R.id.accel_check:
                return mainEvents[9];
            case R.id.sos_check:
                return mainEvents[10];
            case R.id.settings_check:
                return mainEvents[11];
            case R.id.screen_check:
                return mainEvents[12];
            case R.id.inet_check:
                return mainEvents[13];
            case R.id.gps_check:
                return mainEvents[14];
            case R.id.gpslost_check:
                return mainEvents[15];
            case R.id.custom_check:
                return mainEvents[16];
        }
        return false;
    }
    /**
     * Index 3 is the flag set through other_events_check.
     */
    public boolean isOtherEventEnabled(){
        return mainEvents[3];
    }
    /**
     * Uses the same id-to-index mapping as getEventCheck, and an unrecognised id is ignored.
     */
    public void setEventCheck(CheckBox checkBox, boolean state) {
        switch (checkBox.getId()) {
            case R.id.geozone_check:
                mainEvents[0] = state;
                break;
            case R.id.enable_check:
                mainEvents[1] = state;
                break;
            case R.id.disable_check:
                mainEvents[2] = state;
                break;
            case R.id.other_events_check:
                mainEvents[3] = state;
                break;
            case R.id.rtt_check:
                mainEvents[4] = state;
                break;
            case R.id.start_check:
                mainEvents[5] = state;
                break;
            case R.id.stop_check:
                mainEvents[6] = state;
                break;
            case R.id.change_check:
                mainEvents[7] = state;
                break;
            case R.id.charge_check:
                mainEvents[8] = state;
                break;
            case R.id.accel_check:
                mainEvents[9] = state;
                break;
            case R.id.sos_check:
                mainEvents[10] = state;
                break;
            case R.id.settings_check:
                mainEvents[11] = state;
                break;
            case R.id.screen_check:
                mainEvents[12] = state;
                break;
            case R.id.inet_check:
                mainEvents[13] = state;
                break;
            case R.id.gps_check:
                mainEvents[14] = state;
                break;
            case R.id.gpslost_check:
                mainEvents[15] = state;
                break;
            case R.id.custom_check:
                mainEvents[16] = state;
                break;
        }
    }

    /**
     * Indices 0 to 3 each add a fixed group of codes. Indices 5 to 16 each add one code, but only
     * while index 4 is set, and index 4 adds no code of its own. For example, if only flags 1 and
     * 2 are set the result is [3,31,3,32], with code 3 appearing twice. If flags 4 and 5 are set
     * the result is [100]. If flag 5 is set but flag 4 is not, flag 5 contributes nothing.
     */
    public Integer[] getEventsList() {
        List<Integer> list = new ArrayList<>();
        // Terminal events are included only when the RTT group is enabled
        boolean isRttEnabled = mainEvents[4];
        for (int i = 0; i < mainEvents.length; i++) {
            if (!mainEvents[i]) continue;

            if (i == 0) {
                list.add(2);
                list.add(21);
                list.add(22);
                list.add(23);
            }
            if (i == 1) {
                list.add(3);
                list.add(31);
            }
            if (i == 2) {
                list.add(3);
                list.add(32);
            }
            if (i == 3) {
                list.add(4);
                list.add(5);
                list.add(6);
                list.add(7);
                list.add(8);
            }
            if (isRttEnabled) {
                if (i == 5) list.add(100);
                if (i == 6) list.add(101);
                if (i == 7) list.add(120);
                if (i == 8) list.add(102);
                if (i == 9) list.add(104);
                if (i == 10) list.add(106);
                if (i == 11) list.add(107);
                if (i == 12) list.add(110);
                if (i == 13) list.add(112);
                if (i == 14) list.add(114);
                if (i == 15) list.add(116);
                if (i == 16) list.add(121);
            }
        }

        Integer[] integers = new Integer[list.size()];
        list.toArray(integers);
        Logger.v(Tag, "Get events list: " + (integers != null ? integers.toString() : "null"), false);
        return integers;
    }
    /**
     * Channel index i becomes code i+2, so checkboxes ch1..ch6 give codes 2..7. For example, with
     * only channels[0] and channels[5] set the result is [2,7].
     */
    public Integer[] getChannelsList() {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < channels.length; i++) {
            if (channels[i]) {
                list.add(i + 2);
            }
        }
        Integer[] integers = new Integer[list.size()];
        list.toArray(integers);
        Logger.v(Tag, "Get channels list: " + (integers != null ? integers.toString() : "null"), false);
        return integers;
    }

    /**
     * Returns true when the sizes differ, or when any stored IMEI is missing from the argument.
     * Order is ignored. Only membership of stored entries is checked, so ["A","A"] compared with
     * ["A","B"] returns false.
     */
    public boolean isDevicesChanged(List<String> devices) {
        if (this.devices.size() != devices.size()) return true;
        boolean b = false;
        for (String imei1 : this.devices) {
            for (String imei2 : devices) {
                if (imei1.equals(imei2)) {
                    b = true;
                }
            }
            if (!b) return true;
            // Resets the match flag before the next stored IMEI, so one match cannot carry over to
            // the next entry.
            b = false;
        }
        return false;
    }

}
