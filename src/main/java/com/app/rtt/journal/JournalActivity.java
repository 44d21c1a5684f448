/*
 * Shows the event journal of the devices chosen in a JournalFilter over a date period, with the
 * rows filtered and sorted on the client. onCreate sets up the list and the view model, starts the
 * filter with all known devices and the period at today when they are empty, and observes the
 * result code. load sends the request through JournalViewModel; showResult keeps the EventRows
 * whose event and channel are checked, sorts them by date and time and fills the list. pickPeriod
 * and showFilter change the period or the filter and then call load again.
 */
package com.app.rtt.journal;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;
import androidx.lifecycle.ViewModelProvider;

import com.app.rtt.reports.ReportViewModel;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.datepicker.MaterialDatePicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

/**
 * The event journal of the filter's devices for a period, shown through the filter's event
 * groups, channels and sort order.
 */
public class JournalActivity extends AppCompatActivity {
    /**
     * Checkbox ids in the journal_filter layout, one per event group; showFilter and its OK
     * handler both walk this array, so a box is read and saved only if it is listed here.
     */
    static final int[] EVENT_BOXES = {R.id.geozone_check, R.id.enable_check, R.id.disable_check, R.id.other_events_check,
            R.id.rtt_check, R.id.start_check, R.id.stop_check, R.id.change_check, R.id.charge_check, R.id.accel_check,
            R.id.sos_check, R.id.settings_check, R.id.screen_check, R.id.inet_check, R.id.gps_check, R.id.gpslost_check,
            R.id.custom_check};
    /**
     * Checkbox ids of the channels, handled the same way as the event boxes.
     */
    static final int[] CHANNEL_BOXES = {R.id.ch1, R.id.ch2, R.id.ch3, R.id.ch4, R.id.ch5, R.id.ch6};

    private JournalViewModel viewModel;
    private JournalFilter filter;
    private ArrayAdapter<String> adapter;
    private TextView periodText, statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_journal);
        periodText = findViewById(R.id.journal_period);
        statusText = findViewById(R.id.journal_status);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ((ListView) findViewById(R.id.journal_list)).setAdapter(adapter);

        // The view model is scoped to the activity, and the dates are set only while they are
        // null, so a recreated activity keeps the period already chosen.
        viewModel = new ViewModelProvider(this).get(JournalViewModel.class);
        filter = new JournalFilter(this);
        // With no devices stored, the filter starts with every device in the stored device list.
        if (filter.deviceCount() == 0) filter.addDevice(JournalFilter.getDevicesImeiList(JournalViewModel.getDevices(this)));
        if (viewModel.getStartDate() == null) {
            // Two separate Calendar instances, both now, so the period starts as a single day.
            viewModel.setStartDate(Calendar.getInstance());
            viewModel.setStopDate(Calendar.getInstance());
        }
        viewModel.getJournalResultData().observe(this, this::showResult);
        periodText.setOnClickListener(v -> pickPeriod());
        findViewById(R.id.journal_filter).setOnClickListener(v -> showFilter());
        load();
    }

    private void load() {
        String start = Commons.dateToString(viewModel.getStartDate());
        String stop = Commons.dateToString(viewModel.getStopDate());
        // One date is shown when start and stop fall on the same day, otherwise "start - stop".
        periodText.setText(start.equals(stop) ? start : start + " - " + stop);
        statusText.setText(R.string.journal_loading);
        Integer[] codes = filter.getChannelsList();
        String[] channels = new String[codes.length];
        // Channel codes are sent as strings.
        for (int i = 0; i < codes.length; i++) channels[i] = String.valueOf(codes[i]);
        viewModel.getJournal(filter.devicesToString(), -1, channels, start, stop, false);
    }

    private void showResult(Integer result) {
        List<ReportViewModel.EventRow> rows = viewModel.getEventRows().getValue();
        adapter.clear();
        // A null or non-OK result, or missing rows, leaves the list empty and shows the error
        // text.
        if (result == null || result != JournalViewModel.RESULT_OK || rows == null) {
            statusText.setText(R.string.journal_load_error);
            return;
        }
        // Arrays.asList over the Integer arrays gives lists whose contains compares boxed values;
        // a row is shown only if both its event and its note type are checked.
        List<Integer> events = Arrays.asList(filter.getEventsList());
        List<Integer> channels = Arrays.asList(filter.getChannelsList());
        List<ReportViewModel.EventRow> shown = new ArrayList<>();
        for (ReportViewModel.EventRow row : rows) {
            if (events.contains(row.getEvent()) && channels.contains(row.getNoteType())) shown.add(row);
        }
        // Rows are ordered by their date and time text joined with a space and compared as
        // strings; the filter's down sort reverses that order.
        Comparator<ReportViewModel.EventRow> byDate = Comparator.comparing(r -> r.getEventDate() + " " + r.getEventTime());
        shown.sort(filter.getSortType() == JournalFilter.SORT_BY_DATE_DOWN ? byDate.reversed() : byDate);
        for (ReportViewModel.EventRow row : shown) {
            // Each entry has the date, time and device on its first line, then the description,
            // then the address only when it is not empty.
            adapter.add(row.getEventDate() + " " + row.getEventTime() + "  " + row.getDeviceName() + "\n" + row.getDescription()
                    + (row.getAddress().isEmpty() ? "" : "\n" + row.getAddress()));
        }
        // The count covers the rows shown after filtering, not all the rows returned.
        statusText.setText(getString(R.string.journal_count, shown.size()));
    }

    private void pickPeriod() {
        MaterialDatePicker<Pair<Long, Long>> picker = MaterialDatePicker.Builder.dateRangePicker().build();
        // The picked range is stored as it is, and its two ends are also turned into start and
        // stop days through Commons.localDay before reloading.
        picker.addOnPositiveButtonClickListener(range -> {
            viewModel.setDatesRange(range);
            viewModel.setStartDate(Commons.localDay(range.first));
            viewModel.setStopDate(Commons.localDay(range.second));
            viewModel.resetLoadTime();
            load();
        });
        picker.show(getSupportFragmentManager(), "period");
    }

    private void showFilter() {
        View view = getLayoutInflater().inflate(R.layout.journal_filter, null);
        // The filter reports each box's state when given the view itself.
        for (int id : EVENT_BOXES) ((CheckBox) view.findViewById(id)).setChecked(filter.getEventCheck(view.findViewById(id)));
        for (int id : CHANNEL_BOXES) ((CheckBox) view.findViewById(id)).setChecked(filter.getChannelCheck(view.findViewById(id)));
        CheckBox sort = view.findViewById(R.id.sort_down_check);
        sort.setChecked(filter.getSortType() == JournalFilter.SORT_BY_DATE_DOWN);
        LinearLayout devicesLayout = view.findViewById(R.id.journal_devices);
        // One checkbox per known device, tagged with its IMEI so the OK handler can read the
        // choice back.
        for (Commons.DeviceInfo device : JournalViewModel.getDevices(this)) {
            CheckBox box = new CheckBox(this);
            box.setText(device.getName());
            box.setTag(device.getImei());
            box.setChecked(filter.containsDevice(device.getImei()));
            devicesLayout.addView(box);
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.journal_filter)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // The dialog's state is written to the filter only on OK; Cancel leaves the
                    // filter unchanged.
                    for (int id : EVENT_BOXES) filter.setEventCheck(view.findViewById(id), ((CheckBox) view.findViewById(id)).isChecked());
                    for (int id : CHANNEL_BOXES) filter.setChannelCheck(view.findViewById(id), ((CheckBox) view.findViewById(id)).isChecked());
                    filter.setSortType(sort.isChecked() ? JournalFilter.SORT_BY_DATE_DOWN : JournalFilter.SORT_BY_DATE_UP);
                    ArrayList<String> chosen = new ArrayList<>();
                    for (int i = 0; i < devicesLayout.getChildCount(); i++) {
                        CheckBox box = (CheckBox) devicesLayout.getChildAt(i);
                        if (box.isChecked()) chosen.add((String) box.getTag());
                    }
                    // The comparison runs before addDevice, so it compares against the devices
                    // stored before this change.
                    if (filter.isDevicesChanged(chosen)) viewModel.resetLoadTime();
                    filter.addDevice(chosen);
                    // The filter is saved before load, which then requests the journal with the
                    // new settings.
                    filter.commit();
                    load();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
