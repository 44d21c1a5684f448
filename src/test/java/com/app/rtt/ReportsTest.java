/*
 * Runs each report type through ReportWorker under Robolectric, against the TrackingServer from
 * Session.start and a WorkManager whose synchronous executor finishes each job inside enqueue. run
 * builds the worker input from a Gson-serialised Report plus start and stop dates, waits, and
 * returns the worker's output Data. file reads today's report file, and runOk adds the RESULT_OK
 * check. The tests compare the CSV lines of each report type, the worker's result codes and
 * messages, and the notification that the worker handler's state suppresses.
 */
package com.app.rtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.app.rtt.host.Screens;
import com.app.rtt.host.Session;
import com.app.rtt.reports.MainReportActivity;
import com.app.rtt.reports.Report;
import com.app.rtt.reports.ReportMethods;
import com.app.rtt.reports.ReportWorker;
import com.app.rtt.viewer.App_Application;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.TrackingServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    private Application app;
    private TrackingServer server;
    /**
     * Built once per test instance from the current time; it appears in file names and in the
     * expected date columns.
     */
    private final String today = Commons.dateToString(System.currentTimeMillis());

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Session.start(app);
        // SynchronousExecutor runs enqueued work on the calling thread, so run needs no polling.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * fields are key and value pairs. report(EVENTS, trackers, "events", "21, 22") names the
     * report "Report EVENTS" with the map {events="21, 22"}; an odd count runs past the array end.
     */
    private static Report report(Report.ReportType type, List<String> trackers, String... fields) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < fields.length; i += 2) map.put(fields[i], fields[i + 1]);
        return new Report("Report " + type, type, trackers, map);
    }

    /** Runs the report for today through WorkManager and gives the worker's output. */
    private Data run(Report report) throws Exception {
        Calendar day = Calendar.getInstance();
        // Only the hour is zeroed, so the current minutes and seconds stay; stopdate is 3 600 000
        // ms, one hour, after startdate.
        day.set(Calendar.HOUR_OF_DAY, 0);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ReportWorker.class)
                .setInputData(new Data.Builder().putString("report", new Gson().toJson(report))
                        .putLong("startdate", day.getTimeInMillis()).putLong("stopdate", day.getTimeInMillis() + 3600000).build())
                .build();
        // getResult().get() blocks until the request is enqueued; with the synchronous executor
        // the work has run by then, so getWorkInfoById sees its final output.
        WorkManager.getInstance(app).enqueue(request).getResult().get();
        return WorkManager.getInstance(app).getWorkInfoById(request.getId()).get().getOutputData();
    }

    private List<String> file(Report report) throws Exception {
        File file = ReportMethods.getReportFile(app, report, today);
        // A missing file gives an empty list, so failing reports can be checked without catching
        // an exception.
        return file.exists() ? Files.readAllLines(file.toPath()) : new ArrayList<>();
    }

    private List<String> runOk(Report report) throws Exception {
        // The default -9 appears only when the output carries no result.
        assertEquals(ReportWorker.RESULT_OK, run(report).getInt("result", -9));
        return file(report);
    }

    @Test
    public void formRunsTheReportAndShowsItsFile() {
        MainReportActivity form = Robolectric.buildActivity(MainReportActivity.class).setup().get();
        // State 1 is what the worker handler holds while the form is on screen; the notification
        // test sets the same value by hand.
        assertEquals(1, App_Application.getInstance().getWorkerHandler().getState());
        ((EditText) form.findViewById(R.id.report_name)).setText("Moves");
        ((Spinner) form.findViewById(R.id.report_type)).setSelection(Report.ReportType.MOVEMENT.ordinal());
        ((CheckBox) ((LinearLayout) form.findViewById(R.id.report_trackers)).getChildAt(0)).setChecked(true);
        form.findViewById(R.id.report_create).performClick();
        // The wait ends when the result text names a .csv file, which is named after the report
        // and today's date under Reports.
        Screens.idleUntil(() -> ((TextView) form.findViewById(R.id.report_result)).getText().toString().endsWith(".csv"));
        assertTrue(new File(Commons.getAppPath(app) + "/Reports/Moves_" + today + ".csv").exists());
    }

    @Test
    public void eventsReportWritesTheChosenEvents() throws Exception {
        List<String> lines = runOk(report(Report.ReportType.EVENTS, Arrays.asList(Session.CAR), "events", "21, 22"));
        // Two leading lines come first, then one line per event; the exit row has an empty
        // coordinates column.
        assertEquals(4, lines.size());
        assertEquals("Car;" + Session.CAR + ";" + today + ";08:20:05;21;Entered zone Office;59.441000, 24.775000", lines.get(2));
        assertEquals("Car;" + Session.CAR + ";" + today + ";08:50:10;22;Left zone Office;", lines.get(3));
    }

    @Test
    public void movementReportSplitsMovesAndStops() throws Exception {
        List<String> lines = runOk(report(Report.ReportType.MOVEMENT, Arrays.asList(Session.CAR)));
        // Index 3 is the first data row: a five-minute stop from 08:00:00 to 08:05:00 with zero
        // distance and speeds. A 15-minute move follows, and the five rows alternate between stop
        // and move.
        assertEquals("stop;" + today + " 08:00:00;" + today + " 08:05:00;0:05:00;0.00;0.00;0.00;59.437000, 24.745000", lines.get(3));
        assertTrue(lines.get(4).startsWith("move;" + today + " 08:05:00;" + today + " 08:20:00;0:15:00;"));
        assertEquals(Arrays.asList("stop", "move", "stop", "move", "stop"),
                Arrays.asList(lines.subList(3, 8).stream().map(l -> l.split(";")[0]).toArray()));
    }

    @Test
    public void geozoneReportListsEntriesAndExits() throws Exception {
        List<String> lines = runOk(report(Report.ReportType.GEOZONE, Arrays.asList(Session.CAR)));
        assertTrue(lines.contains("Office;" + today + " 08:20:00;" + today + " 08:50:00;0:30:00"));
        assertTrue(lines.contains("Home;" + today + " 08:00:00;" + today + " 08:05:00;0:05:00"));
        // A zone entered at 09:05:00 with no exit has an empty end column and duration 0:00:00.
        assertTrue(lines.contains("Home;" + today + " 09:05:00;;0:00:00"));
    }

    @Test
    public void workerResultCodes() throws Exception {
        // No trackers gives RESULT_NO_TRACKERS. An event code with no rows gives
        // RESULT_EVENT_EMPTY with report_load_empty_error. Car with Van gives
        // RESULT_PARTIALLY_CREATED, with Car's row still written. The other tracker id gives
        // RESULT_GEOZONE_LOAD_FAILED.
        assertEquals(ReportWorker.RESULT_NO_TRACKERS, run(report(Report.ReportType.MOVEMENT, new ArrayList<>())).getInt("result", -9));
        Data empty = run(report(Report.ReportType.EVENTS, Arrays.asList(Session.CAR), "events", "999"));
        assertEquals(ReportWorker.RESULT_EVENT_EMPTY, empty.getInt("result", -9));
        assertEquals(app.getString(R.string.report_load_empty_error), empty.getString("message"));
        Report both = report(Report.ReportType.MOVEMENT, Arrays.asList(Session.CAR, Session.VAN));
        assertEquals(ReportWorker.RESULT_PARTIALLY_CREATED, run(both).getInt("result", -9));
        assertTrue(file(both).get(1).startsWith("Car;"));
        assertEquals(ReportWorker.RESULT_GEOZONE_LOAD_FAILED,
                run(report(Report.ReportType.GEOZONE, Arrays.asList("356938035643841"))).getInt("result", -9));
    }

    @Test
    public void notificationIsHiddenWhileTheFormIsOnScreen() throws Exception {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        run(report(Report.ReportType.MOVEMENT, Arrays.asList(Session.CAR)));
        assertEquals(1, shadowOf(notifications).size());
        notifications.cancelAll();
        // With state 1, as while the form is shown, the same report posts no notification.
        App_Application.getInstance().getWorkerHandler().setState(1);
        run(report(Report.ReportType.MOVEMENT, Arrays.asList(Session.CAR)));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void tappingTheResultNotificationShowsTheResultInTheForm() throws Exception {
        run(report(Report.ReportType.MOVEMENT, Arrays.asList(Session.CAR)));
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // The form is started with the last intent that the notification's PendingIntent holds.
        Intent[] intents = shadowOf(posted.contentIntent).getSavedIntents();
        MainReportActivity form = Robolectric.buildActivity(MainReportActivity.class, intents[intents.length - 1]).setup().get();
        assertEquals(app.getString(R.string.create_report_file_complete),
                ((TextView) form.findViewById(R.id.report_result)).getText().toString());
    }

    @Test
    public void motoHoursReportSumsTheIntervalsOfTheParameter() throws Exception {
        List<String> lines = runOk(report(Report.ReportType.MOTO_HOURS, Arrays.asList(Session.CAR), "moto_param_name", "ign"));
        // The two intervals of ign, 20 and 15 minutes, add up to the total row 0:35:00.
        assertEquals(Arrays.asList(today + " 08:00:00;" + today + " 08:20:00;0:20:00",
                today + " 08:50:00;" + today + " 09:05:00;0:15:00", "total;0:35:00"), lines.subList(3, 6));
    }

    @Test
    public void oilReportFindsFillsAndDrains() throws Exception {
        List<String> lines = runOk(report(Report.ReportType.OIL, Arrays.asList(Session.CAR), "oil_type", "1", "oil_input_num", "fuel"));
        // The fill row at 08:30:00 and the drain row at 09:05:00 end with 20.50 and 8.90; a plain
        // row such as 08:05:00 leaves those last two columns empty.
        assertTrue(lines.contains(today + " 08:30:00;60.00;fill;20.50"));
        assertTrue(lines.contains(today + " 09:05:00;50.00;drain;8.90"));
        assertTrue(lines.contains(today + " 08:05:00;40.60;;"));
    }

    @Test
    public void paramsReportTakesOneNameOrAList() throws Exception {
        List<String> one = runOk(report(Report.ReportType.PARAMS, Arrays.asList(Session.CAR), "param_report_type", "0",
                "param_field_name", "tinternet"));
        // Three leading lines plus 11 rows for one name. Two names give 22 rows, 11 each, and the
        // ign row of 08:00:00 sits at index 4, right after the first data row.
        assertEquals(11 + 3, one.size());
        assertEquals(today + " 08:00:00;tinternet;4", one.get(3));
        List<String> list = runOk(report(Report.ReportType.PARAMS, Arrays.asList(Session.CAR), "param_report_type", "1",
                "param_report_name_list", "[\"fuel\",\"ign\"]"));
        assertEquals(22 + 3, list.size());
        assertEquals(today + " 08:00:00;ign;1", list.get(4));
    }

    @Test
    public void statsReportPerTrackerAndForAllTrackersTogether() throws Exception {
        List<String> lines = runOk(report(Report.ReportType.STATS, Arrays.asList(Session.CAR)));
        // The checked columns are name, max speed 52.00, moving 0:30:00, standing 0:35:00 and 11
        // points; mileage is compared only with the all-trackers row.
        assertEquals("tracker;Mileage, km;Max speed, km/h;Average speed, km/h;Moving time;Standing time;Points", lines.get(1));
        String[] car = lines.get(2).split(";");
        assertEquals(Arrays.asList("Car", "52.00", "0:30:00", "0:35:00", "11"),
                Arrays.asList(car[0], car[2], car[4], car[5], car[6]));
        // An empty tracker list with stat_report_type 1 and stat_calc_type 1 yields an All
        // trackers row whose mileage equals Car's and whose max speed is also 52.00.
        List<String> all = runOk(report(Report.ReportType.STATS, new ArrayList<>(), "stat_report_type", "1", "stat_calc_type", "1"));
        assertTrue(all.get(2).startsWith("All trackers;" + car[1] + ";52.00;"));
    }

    @Test
    public void builderFailuresGiveTheWorkersMessages() throws Exception {
        List<String> car = Arrays.asList(Session.CAR);
        // An empty parameter gives oil_param_is_empty for both oil and moto hours; unknown and
        // non-numeric names each get their own text.
        assertEquals(app.getString(R.string.oil_param_is_empty),
                run(report(Report.ReportType.OIL, car, "oil_type", "1", "oil_input_num", "")).getString("message"));
        assertEquals("The parameter nofuel is absent from the data.",
                run(report(Report.ReportType.OIL, car, "oil_type", "1", "oil_input_num", "nofuel")).getString("message"));
        assertEquals("The parameter driver is not a number.",
                run(report(Report.ReportType.OIL, car, "oil_type", "1", "oil_input_num", "driver")).getString("message"));
        assertEquals(app.getString(R.string.oil_param_is_empty),
                run(report(Report.ReportType.MOTO_HOURS, car, "moto_param_name", "")).getString("message"));
        assertEquals("The parameter nothing is absent from the data.",
                run(report(Report.ReportType.MOTO_HOURS, car, "moto_param_name", "nothing")).getString("message"));
        assertEquals(app.getString(R.string.event_report_error),
                run(report(Report.ReportType.PARAMS, car, "param_field_name", "nothing")).getString("message"));
        // A failed parameter report leaves no file for today.
        assertFalse(ReportMethods.getReportFile(app, report(Report.ReportType.PARAMS, car), today).exists());
    }
}
