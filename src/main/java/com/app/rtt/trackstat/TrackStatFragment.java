/*
 * Lets the user pick a device and a day, then loads that day's track points into a list that a
 * sibling ChartFragment reads. The spinner is filled from the saved device list. The day button
 * starts a thread that fetches the current month's days with tracks, and then shows a date picker
 * marking those days. Confirming a day starts a second thread that loads the points, replaces the
 * list on the UI thread and asks the chart to redraw. Each background result is posted back only
 * if the fragment is still added.
 */
package com.app.rtt.trackstat;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.app.rtt.reports.ReportMethods;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.DeviceModel;
import com.app.rtt.viewer.R;
import com.app.rtt.viewer.TrackDayDecorator;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * The track of a device for a day: the user picks a device and a day (the days with tracks are
 * marked) and the day's points are loaded from the server.
 */
public class TrackStatFragment extends Fragment {
    /**
     * Shared with ChartFragment through getPoints. It is changed only on the UI thread inside
     * loadDay.
     */
    private final ArrayList<DeviceModel> points = new ArrayList<>();
    /**
     * Kept in the same order as the spinner's names, so a spinner position indexes this list
     * directly.
     */
    private final List<Commons.DeviceInfo> devices = new ArrayList<>();
    private Spinner deviceSpinner;
    private TextView infoText;
    /**
     * Created on the first picker and reused afterwards, with only its marked dates replaced.
     */
    private TrackDayDecorator decorator;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.track_stat_layout, container, false);
        deviceSpinner = view.findViewById(R.id.track_device);
        infoText = view.findViewById(R.id.track_info);
        // If parsing fails, devices stays empty. The spinner then shows nothing, selectedDevice
        // returns null and the day button does nothing.
        try {
            devices.addAll(Commons.ParseDevices(requireContext(),
                    PreferenceManager.getDefaultSharedPreferences(requireContext()).getString("pref_devices_list", ""), true));
        } catch (JSONException ignored) {
        }
        List<String> names = new ArrayList<>();
        for (Commons.DeviceInfo device : devices) names.add(device.getName());
        deviceSpinner.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item, names));
        view.findViewById(R.id.track_day).setOnClickListener(v -> pickDay());
        return view;
    }

    public ArrayList<DeviceModel> getPoints() {
        return points;
    }

    private Commons.DeviceInfo selectedDevice() {
        int position = deviceSpinner.getSelectedItemPosition();
        // Returns null for -1, which the spinner reports when nothing is selected, and for any
        // index past the list.
        return position < 0 || position >= devices.size() ? null : devices.get(position);
    }

    /** Asks the server for the days of this month with a track, then opens the day picker. */
    private void pickDay() {
        Commons.DeviceInfo device = selectedDevice();
        if (device == null) return;
        // Only the current month's days are requested. Calendar.MONTH is zero-based, so the + 1
        // turns March's 2 into 3 for the server.
        Calendar now = Calendar.getInstance();
        // The application context is taken on the UI thread, so the worker thread does not need
        // the fragment to stay attached.
        Context context = requireContext().getApplicationContext();
        new Thread(() -> {
            List<Calendar> days = loadTrackDays(context, device.getImei(), now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
            // Once the fragment is detached, requireActivity would throw, so the result is
            // dropped.
            if (isAdded()) requireActivity().runOnUiThread(() -> showPicker(device, days));
        }).start();
    }

    /**
     * Posts the auth values plus imei, year and month. It expects a JSON object whose "days" array
     * lists day-of-month numbers.
     */
    private static List<Calendar> loadTrackDays(Context context, String imei, int year, int month) {
        Map<String, String> values = Commons.authValues(context);
        values.put("imei", imei);
        values.put("year", String.valueOf(year));
        values.put("month", String.valueOf(month));
        List<Calendar> days = new ArrayList<>();
        try {
            JSONArray array = new JSONObject(HttpTools.get_https_post_response(context,
                    WebApi.getHttpsDomainPath(context) + "/api/trackdays.php", values)).getJSONArray("days");
            for (int i = 0; i < array.length(); i++) {
                Calendar day = Calendar.getInstance();
                // clear() drops the current time fields, so each entry is exactly midnight of that
                // date. For example, day 5 with month 3 becomes set(year, 2, 5).
                day.clear();
                day.set(year, month - 1, array.getInt(i));
                days.add(day);
            }
        } catch (JSONException ignored) {
        }
        return days;
    }

    private void showPicker(Commons.DeviceInfo device, List<Calendar> days) {
        if (decorator == null) {
            decorator = new TrackDayDecorator(requireContext(), days);
        } else {
            decorator.setDates(days);
        }
        // The picker opens on today's date, given in UTC milliseconds as MaterialDatePicker
        // requires.
        MaterialDatePicker<Long> picker = MaterialDatePicker.Builder.datePicker()
                .setSelection(MaterialDatePicker.todayInUtcMilliseconds())
                .setDayViewDecorator(decorator)
                .build();
        picker.addOnPositiveButtonClickListener(selection -> {
            // The picker reports the chosen day as UTC milliseconds, and Commons.localDay turns
            // that into the Calendar used below.
            Calendar day = Commons.localDay(selection);
            List<Calendar> selected = new ArrayList<>();
            selected.add(day);
            // The pick is stored on the shared decorator, so the next picker opened still shows
            // it.
            decorator.setSelectedDates(selected);
            loadDay(device, day);
        });
        picker.show(getParentFragmentManager(), "daypicker");
    }

    /** Loads the points of the day and tells the chart beside it. */
    void loadDay(Commons.DeviceInfo device, Calendar day) {
        // The same date is passed as both start and end below, so the request covers exactly one
        // day.
        String date = Commons.dateToString(day);
        infoText.setText(R.string.track_loading);
        Context context = requireContext().getApplicationContext();
        new Thread(() -> {
            // A null result is treated as a failed load. An empty list counts as success with zero
            // points.
            List<DeviceModel> loaded = ReportMethods.loadPoints(context, device.getImei(), date, date, null);
            if (!isAdded()) return;
            requireActivity().runOnUiThread(() -> {
                // The list is cleared before the null check, so a failed load leaves no stale
                // points from an earlier day for the chart.
                points.clear();
                if (loaded == null) {
                    infoText.setText(R.string.track_load_error);
                    return;
                }
                points.addAll(loaded);
                infoText.setText(getString(R.string.track_loaded, device.getName(), date, points.size()));
                // The chart is looked up by tag in the parent's fragment manager. If it is absent
                // or of another type, nothing is redrawn.
                Fragment chart = getParentFragmentManager().findFragmentByTag("chartfragment");
                if (chart instanceof ChartFragment) ((ChartFragment) chart).setAllParams();
            });
        }).start();
    }
}
