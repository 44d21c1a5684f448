/*
 * Builds a report form whose tracker checkboxes come from the stored device list and whose extra
 * inputs are rebuilt from FIELDS for each chosen type. On Create it reads the checked imeis, the
 * typed settings and the period into a Report. It serializes that Report with Gson into
 * WorkManager input data, together with the period in milliseconds, and enqueues ReportWorker. It
 * then watches that work for the view's lifetime and, once it ends, shows the worker's message,
 * plus the report file's path when the work succeeded and the file exists. showResult lets the
 * hosting activity show a result code handed over from outside.
 */
package com.app.rtt.reports;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.gson.Gson;

import org.json.JSONException;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The report form: name, type, trackers, period and the settings that the chosen type reads.
 * Create runs ReportWorker through WorkManager and shows its outcome and file.
 */
public class ReportFragment extends Fragment {
    /** The settings that each report type reads, with their labels. */
    private static final Map<Report.ReportType, String[]> FIELDS = new HashMap<>();
    static {
        // Only these types get extra inputs; MOVEMENT and GEOZONE have no entry, so showFields
        // shows none for them. Each key becomes both an EditText tag and a key in
        // Report.getFields().
        FIELDS.put(Report.ReportType.EVENTS, new String[]{"events"});
        FIELDS.put(Report.ReportType.OIL, new String[]{"oil_type", "oil_input_num"});
        FIELDS.put(Report.ReportType.MOTO_HOURS, new String[]{"moto_param_name"});
        FIELDS.put(Report.ReportType.PARAMS, new String[]{"param_report_type", "param_field_name", "param_report_name_list"});
        FIELDS.put(Report.ReportType.STATS, new String[]{"stat_report_type", "stat_calc_type"});
    }

    private EditText nameEdit, startEdit, stopEdit;
    private Spinner typeSpinner;
    private LinearLayout trackersLayout, fieldsLayout;
    private TextView resultText;
    /**
     * Filled from preferences in onCreateView; one checkbox is added per entry.
     */
    private final List<Commons.DeviceInfo> devices = new ArrayList<>();

    /** The event codes chosen in the form's "events" field; none means every event. */
    public static String[] getEvents(Report report) {
        // Example: " 12, 7 ,," splits into "12" and "7" after trimming, because split drops
        // trailing empty parts; an empty middle part, as in "12,,7", stays as "".
        String events = report.getFields().get("events");
        if (events == null || events.trim().isEmpty()) return new String[0];
        String[] codes = events.split(",");
        for (int i = 0; i < codes.length; i++) codes[i] = codes[i].trim();
        return codes;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.report_form, container, false);
        nameEdit = view.findViewById(R.id.report_name);
        typeSpinner = view.findViewById(R.id.report_type);
        trackersLayout = view.findViewById(R.id.report_trackers);
        startEdit = view.findViewById(R.id.report_start);
        stopEdit = view.findViewById(R.id.report_stop);
        fieldsLayout = view.findViewById(R.id.report_fields);
        resultText = view.findViewById(R.id.report_result);

        // Both ends start as today, so the default period is one day; day() later parses these
        // texts as yyyy-MM-dd.
        String today = Commons.dateToString(System.currentTimeMillis());
        startEdit.setText(today);
        stopEdit.setText(today);
        // Items are the enum values in declaration order, so a spinner position indexes
        // Report.ReportType.values() both here and in createReport.
        typeSpinner.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item,
                Report.ReportType.values()));
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Rebuilds the type-specific inputs, which drops whatever was typed for the
                // previous type.
                showFields(Report.ReportType.values()[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        try {
            // A stored list that fails to parse is ignored and leaves no tracker boxes, so a
            // report can then only be created with an empty tracker list.
            devices.addAll(Commons.ParseDevices(requireContext(),
                    PreferenceManager.getDefaultSharedPreferences(requireContext()).getString("pref_devices_list", ""), true));
        } catch (JSONException ignored) {
        }
        for (Commons.DeviceInfo device : devices) {
            CheckBox box = new CheckBox(requireContext());
            box.setText(device.getName());
            // The tag carries the imei that createReport collects from the checked boxes.
            box.setTag(device.getImei());
            trackersLayout.addView(box);
        }
        view.findViewById(R.id.report_create).setOnClickListener(v -> createReport());
        return view;
    }

    private void showFields(Report.ReportType type) {
        // Old inputs are removed first so fields never mix between types; a type with no FIELDS
        // entry leaves the area empty.
        fieldsLayout.removeAllViews();
        String[] keys = FIELDS.get(type);
        if (keys == null) return;
        for (String key : keys) {
            EditText edit = new EditText(requireContext());
            edit.setTag(key);
            // The hint is looked up by name, "report_field_" + key, among the app's string
            // resources.
            edit.setHint(getResources().getIdentifier("report_field_" + key, "string", requireContext().getPackageName()));
            fieldsLayout.addView(edit);
        }
    }

    private long day(EditText edit, boolean end) throws ParseException {
        // Parses yyyy-MM-dd in the device's default time zone, giving midnight of that day. With
        // end true it adds 24×3600×1000−1 = 86 399 999 ms, the day's last millisecond, so the stop
        // day is included whole.
        long start = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(edit.getText().toString().trim()).getTime();
        return end ? start + 24 * 3600 * 1000L - 1 : start;
    }

    private void createReport() {
        List<String> trackers = new ArrayList<>();
        // Every child here is cast to CheckBox, and every child of fieldsLayout to EditText,
        // matching what onCreateView and showFields add.
        for (int i = 0; i < trackersLayout.getChildCount(); i++) {
            CheckBox box = (CheckBox) trackersLayout.getChildAt(i);
            if (box.isChecked()) trackers.add((String) box.getTag());
        }
        Map<String, String> fields = new HashMap<>();
        for (int i = 0; i < fieldsLayout.getChildCount(); i++) {
            EditText edit = (EditText) fieldsLayout.getChildAt(i);
            // Values are trimmed, and an empty input still stores its key with "".
            fields.put((String) edit.getTag(), edit.getText().toString().trim());
        }
        Report report = new Report(nameEdit.getText().toString().trim(),
                Report.ReportType.values()[typeSpinner.getSelectedItemPosition()], trackers, fields);
        long start, stop;
        try {
            start = day(startEdit, false);
            stop = day(stopEdit, true);
        } catch (ParseException e) {
            // A bad date stops here, before any work is enqueued.
            resultText.setText(R.string.report_period_error);
            return;
        }
        // The worker gets the report as Gson JSON under "report" and the period as epoch
        // milliseconds under "startdate" and "stopdate".
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ReportWorker.class)
                .setInputData(new Data.Builder().putString("report", new Gson().toJson(report))
                        .putLong("startdate", start).putLong("stopdate", stop).build())
                .build();
        // Shown at once, then replaced when the observer sees the work finish.
        resultText.setText(R.string.report_create_message);
        WorkManager.getInstance(requireContext()).enqueue(request);
        // The observer is tied to the view's lifecycle, so it stops when the view is destroyed;
        // states that are not final are ignored.
        WorkManager.getInstance(requireContext()).getWorkInfoByIdLiveData(request.getId()).observe(getViewLifecycleOwner(), info -> {
            if (info == null || !info.getState().isFinished()) return;
            String message = info.getOutputData().getString("message");
            // The path is rebuilt from the same report and period rather than read from the
            // worker's output, and is shown only when the work SUCCEEDED and that file exists;
            // failed or cancelled work shows just the message.
            File file = ReportMethods.getReportFile(requireContext(), report,
                    ReportViewModel.getDatesForReportFile(Commons.dateToString(start), Commons.dateToString(stop)));
            resultText.setText(info.getState() == WorkInfo.State.SUCCEEDED && file.exists()
                    ? message + "\n" + file.getAbsolutePath() : message);
        });
    }

    /** Shows the message of a result code that the worker's notification hands over. */
    public void showResult(int result) {
        // Called from MainReportActivity.onPostCreate, after the view and resultText exist.
        int text;
        switch (result) {
            case ReportWorker.RESULT_OK: text = R.string.create_report_file_complete; break;
            case ReportWorker.RESULT_NO_INTERNET: text = R.string.report_load_error_no_internet; break;
            case ReportWorker.RESULT_NO_TRACKS: text = R.string.report_load_error_no_tracks; break;
            case ReportWorker.RESULT_GEOZONE_LOAD_FAILED: text = R.string.zones_load_error; break;
            case ReportWorker.RESULT_PARTIALLY_CREATED: text = R.string.report_load_error_no_track; break;
            case ReportWorker.RESULT_EVENT_EMPTY: text = R.string.report_load_empty_error; break;
            // Any code not listed falls back to the generic load error.
            default: text = R.string.report_load_error;
        }
        resultText.setText(text);
    }
}
