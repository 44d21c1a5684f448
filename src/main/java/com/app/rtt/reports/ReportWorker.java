/*
 * Runs one report-generation job as a WorkManager worker. doWork reads a JSON report template and
 * a date range from the input data and finds the tracker devices saved in preferences. It then
 * loads tracks, zones, statistics objects or events according to the report type and passes them
 * to the observe methods, which build per-device row maps and write the report file. All steps
 * share the fields result and resultMessage, and later steps overwrite earlier ones; onStopped
 * sets the volatile isStop flag that each stage checks before doing more work. While running, the
 * worker is registered with the application's WorkerHandler so onChange can show, refresh or
 * cancel the status notification, and its only return is Result.success carrying the result code,
 * message and notification id.
 */
package com.app.rtt.reports;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.app.rtt.viewer.App_Application;
import com.app.rtt.viewer.Commons;
import com.google.gson.Gson;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;
import com.lib.logger.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;

/**
 * Serves as its own LifecycleObserver: doWork registers it with the WorkerHandler before any
 * loading starts and removes it just before returning, so onChange only acts during a run.
 */
public class ReportWorker extends Worker implements WorkerHandler.LifecycleObserver {

    /**
     * Result codes go out as the "result" output value and as the "result" extra of the final
     * notification intent; RESULT_CANCEL is the one code that suppresses the final notification
     * and cancels the progress one instead.
     */
    public final static int RESULT_FAILURE = 1;
    public final static int RESULT_OK = 0;
    public final static int RESULT_CANCEL = -1;
    public final static int RESULT_NO_TRACKERS = 2; //Данные не загружены не сохранены
    public final static int RESULT_NO_INTERNET = 3; //Данные не загружены не сохранены
    public final static int RESULT_NO_TRACKS = 4; //Данные не загружены по причине не наличия треков
    public final static int RESULT_GEOZONE_LOAD_FAILED = 5;
    public final static int RESULT_REPORT_TEMPLATE_CORRUPTED = 6;
    public final static int RESULT_PARTIALLY_CREATED = 7; //Файл создан не полностью
    public final static int RESULT_EVENT_EMPTY = 8; //Выбранные события не найдены
    /**
     * Put in the "action" extra of the in-progress notification intent, which opens
     * MainReportActivity.
     */
    public final static int OPEN_FORM = 1;
    /**
     * Values of notifyStep, which onChange uses to pick which notification to redraw.
     */
    public final static int NOTIFY_REPORT_IN_PROCESS = 0;
    public final static int NOTIFY_REPORT_COMPLETE = 1;
    public final static int NOTIFY_REPORT_CANCELED = 2;
    private final String Tag = getClass().getName();
    private Report report;
    private Calendar startDate;
    private Calendar stopDate;
    /**
     * Starts as RESULT_OK and is overwritten by whichever step reports a problem last; at the end
     * of doWork a set isStop replaces it with RESULT_CANCEL.
     */
    private int result = RESULT_OK;
    private List<ReportViewModel.TrackData> tracks;
    private final CountDownLatch syncLatch = new CountDownLatch(1);
    private boolean generateStatMode = false;
    private StatObjects statObjects;
    /**
     * Per-device row maps for each report type; startGenerateReports assigns a new empty map just
     * before the ReportMethods call that fills it, so a map holds only the current run's rows.
     */
    HashMap<Commons.DeviceInfo, List<ReportViewModel.MotoRow>> motoMap;
    private HashMap<Commons.DeviceInfo, List<ReportViewModel.GeoRow>> geozoneMap;
    HashMap<Commons.DeviceInfo, List<ReportViewModel.StatRow>> statMap;
    private HashMap<Commons.DeviceInfo, List<ReportViewModel.MovementRow>> moveReportMap;
    private HashMap<Commons.DeviceInfo, List<ReportViewModel.OilSensorRow>> oilSensorMap;
    HashMap<Commons.DeviceInfo, List<ReportViewModel.ParamRow>> paramMap;
    private List<ReportViewModel.TrackerZones> geozoneList;
    /**
     * Empty means no message yet. The file-writing steps only set their error text when it is
     * still empty, so the first specific message wins; doWork replaces a still empty value with
     * the completion text.
     */
    private String resultMessage = "";
    /**
     * Written by onStopped and read by the thread running doWork, hence volatile so the change is
     * seen between checks.
     */
    private volatile boolean isStop = false;
    /**
     * Set just before a report file is written; once true, onStopped no longer sets isStop, so a
     * stop that arrives during writing does not mark the run as cancelled.
     */
    private volatile boolean isFileCreated = false;
    private int notifyStep = NOTIFY_REPORT_IN_PROCESS;
    /**
     * Shared by the progress and result notifications, so posting the result replaces the progress
     * entry under the same id.
     */
    private int reportNotifyId;
    private Context context;
    private PendingIntent processPendingIntent;
    private PendingIntent resultPendingIntent;
    /**
     * False while the WorkerHandler state is 1; with no handler it stays true.
     */
    private boolean showNotify = true;
    /**
     * True only for a statistics report whose stat_report_type and stat_calc_type both parse to 1;
     * it enables the fallback to the user's own devices and stops partial-load warnings in
     * observeTrackDataList.
     */
    private boolean isAllTrackers = false;
    private SharedPreferences preferences;
    private WorkerHandler workerHandler;

    public ReportWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * A stop before any file is written sets isStop, which each later stage checks and which turns
     * the final result into RESULT_CANCEL; after writing has started, the flag is left alone.
     */
    @Override
    public void onStopped() {
        super.onStopped();
        Logger.v(Tag, "Report worker stopped. The report hasn't been created.", false);
        if (!isFileCreated) {
             Logger.v(Tag, "Report worker stopped. File not created. Stop true.", false);
            isStop = true;
        } else {
             Logger.v(Tag, "Report worker stopped. File was created. Stop false.", false);
        }
    }

    /**
     * Runs the whole job on the worker thread: it sets up notification state, decodes the template
     * and dates, resolves devices, branches on report type to load data, then posts the outcome
     * and returns it. Generation results arrive through the shared fields rather than return
     * values, so the final block reads result and resultMessage as left by the deepest step
     * reached.
     */
    @NonNull
    @Override
    public Result doWork() {
        // Called before any context.getString below, so every notification and message string is
        // fetched after this locale setup.
        Commons.initLocale(getApplicationContext());
        Logger.v(Tag, "Start report create worker", true);
        ArrayList<Commons.DeviceInfo> devices;
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        context = getApplicationContext();
        // The handler may be null; then no observer is registered, setShowState is skipped and
        // showNotify keeps its default of true.
        workerHandler = App_Application.getInstance().getWorkerHandler();
        if (workerHandler != null) {
            workerHandler.observe(this);
            setShowState();
        }
        startDate = Calendar.getInstance();
        stopDate = Calendar.getInstance();
        // The long time is cast to int, keeping only its low 32 bits, so the id may be negative;
        // it only has to stay the same for the life of this run.
        reportNotifyId = (int) System.currentTimeMillis();
        String rpt;
        ArrayList<ReportViewModel.EventRow> eventRows = new ArrayList<>();
        // Posts an ongoing progress notification right away, before any input is parsed, so it is
        // visible even if the template later turns out to be missing.
        if (showNotify) {
            Intent processIntent = new Intent(getApplicationContext(), MainReportActivity.class)
                    .putExtra("action", OPEN_FORM);
            final TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
            stackBuilder.addNextIntentWithParentStack(processIntent);
            // Request code 0 with FLAG_UPDATE_CURRENT makes a matching PendingIntent for the same
            // activity replace its extras rather than create a second one; FLAG_IMMUTABLE keeps
            // other apps from altering the intent.
            processPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            showNotification(reportNotifyId, context.getString(R.string.app_name), context.getString(com.app.rtt.viewer.R.string.report_create_message), true, processPendingIntent);
        }
        final Data inputData = getInputData();
        if (inputData != null) {
            rpt = inputData.getString("report");
            // With no template string, report stays null and the whole generation block below is
            // skipped.
            if (rpt != null && !rpt.isEmpty()) {
                report = new Gson().fromJson(rpt, Report.class);
            }

            // A missing date defaults to the current time, so both missing gives a range that
            // starts and ends at the moment of reading.
            long start = inputData.getLong("startdate", System.currentTimeMillis());
            long stop = inputData.getLong("stopdate", System.currentTimeMillis());
            startDate.setTimeInMillis(start);
            stopDate.setTimeInMillis(stop);
        }

        // startDate and stopDate were assigned above, so in practice this gate rests on the
        // template being present and no stop having arrived.
        if (report != null && startDate != null && stopDate != null && !isStop) {
            Logger.v(Tag, "Report name: " + report.getReportName() + "\n Report type :" + report.getReportType(), true);
            Logger.v(Tag, "Start date: " + startDate + " End date: " + stopDate, true);
            Logger.v(Tag, "Report not null. Start generating...", false);
            try {
                // The device list is JSON stored under pref_devices_list; a parse error leaves
                // devices null, which leads to RESULT_NO_TRACKERS below.
                devices = Commons.ParseDevices(getApplicationContext(), preferences.getString("pref_devices_list", ""), true);
            } catch (JSONException e) {
                devices = null;
                e.printStackTrace();
            }

            if (devices != null && !isStop) {
                Logger.v(Tag, "Devices list not null. Start next step generating...", false);
                // Narrows the full device list to the trackers assigned in the template.
                final List<Commons.DeviceInfo> filteredIds = Commons.searchDevices(devices, report.getAssignedTrackers());
                Map<String, String> fields = report.getFields();

                isAllTrackers = false;
                // Only statistics reports can set isAllTrackers. For example stat_report_type "1"
                // with stat_calc_type "1" sets it; "1" with "x" fails to parse, calcType stays 0
                // and it stays false.
                if (report.getReportType() == Report.ReportType.STATS) {
                    String rptTypeSt;
                    int statType = 0;
                    rptTypeSt = fields.get("stat_report_type");
                    if (rptTypeSt != null && !rptTypeSt.isEmpty()) {
                        try {
                            statType = Integer.parseInt(rptTypeSt);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }

                    if (statType == 1) {
                        String calcTypeSt;
                        int calcType = 0;
                        calcTypeSt = fields.get("stat_calc_type");
                        if (calcTypeSt != null && !calcTypeSt.isEmpty()) {
                            try {
                                calcType = Integer.parseInt(calcTypeSt);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        if (calcType == 1) {
                            isAllTrackers = true;
                        }
                    }
                }

                // A null search result becomes an empty list, so the later size checks run without
                // a null dereference.
                List<Commons.DeviceInfo> assignedIds = filteredIds;
                if (assignedIds == null) {
                    assignedIds = new ArrayList<>();
                }

                // When all trackers are wanted but none are assigned, the list falls back to
                // devices whose username equals the localized mydevice string.
                if (isAllTrackers && assignedIds != null && assignedIds.size() == 0) {
                    for (Commons.DeviceInfo dev : devices) {
                        if (dev.GetUsername().equals(getApplicationContext().getString(com.app.rtt.viewer.R.string.mydevice))) {
                            assignedIds.add(dev);
                        }
                    }
                }

                // From here each branch loads data only while isStop is clear, then hands it to an
                // observe method that sets result and resultMessage.
                if (assignedIds != null && assignedIds.size() != 0) {
                    // Zones are loaded first; observeGeozone then checks them and loads tracks for
                    // the trackers they name.
                    if (report.getReportType() == Report.ReportType.GEOZONE) {
                        if (!isStop) {
                            geozoneList = ReportMethods.loadGeoZones(getApplicationContext(), assignedIds, Tag, isStop);
                        }
                        if (!isStop) {
                            observeGeozone(geozoneList);
                        }
                    } else if (report.getReportType() == Report.ReportType.STATS) {
                        // Statistics objects are fetched before tracks, because
                        // startGenerateReports skips the statistics report when statObjects is
                        // null.
                        generateStatMode = true;
                        statObjects = ReportMethods.getStatObjects(getApplicationContext(), Tag, isStop);
                        if (assignedIds != null) {
                            if (!isStop) {
                                tracks = ReportMethods.loadTracks(context, assignedIds, startDate, stopDate, null, Tag, isStop);
                            }
                            if (!isStop) {
                                observeTrackDataList(tracks);
                            }
                        } else {
                            result = RESULT_REPORT_TEMPLATE_CORRUPTED;
                            resultMessage = context.getString(com.app.rtt.viewer.R.string.report_load_error);
                        }
                    } else if (report.getReportType() == Report.ReportType.EVENTS) {
                        // Copies the assigned trackers one at a time so a stop during copying
                        // leaves a shorter list and the size check skips the event request.
                        List<Commons.DeviceInfo> tracker = new ArrayList<>();
                        for (Commons.DeviceInfo s : assignedIds) {
                            if (isStop)
                                break;
                            tracker.add(s);
                        }
                        if (tracker.size() != 0 && !isStop) {
                            // The selected event types come from the template; a null array skips
                            // the whole event step and leaves result unchanged.
                            String[] events = ReportFragment.getEvents(report);
                            if (events != null) {
                                if (!isStop) {
                                    // eventRows is handed to ReportMethods.getTrackerEvents
                                    // together with the date range as strings, and
                                    // observeEventReport reads that same list afterwards.
                                    ReportMethods.getTrackerEvents(getApplicationContext(), report, tracker, -1, events,
                                            Commons.getCurrentLocale(getApplicationContext()), Commons.dateToString(startDate).toString(),
                                            Commons.dateToString(stopDate).toString(), eventRows, Tag, isStop);
                                }
                                if (!isStop) {
                                    observeEventReport(eventRows);
                                }
                            }
                        }
                    } else if (report.getReportType() == Report.ReportType.OIL && ReportMethods.getOilType(report) == 1) {
                        if (!isStop) {
                            tracks = ReportMethods.loadTracks(context, assignedIds, startDate, stopDate, report.getFields().get("oil_input_num"), Tag, isStop);
                        }
                        if (!isStop) {
                            observeTrackDataList(tracks);
                        }
                    } else if (report.getReportType() == Report.ReportType.MOTO_HOURS) {
                        // Motor-hours reports load tracks with the moto_param_name parameter from
                        // the template.
                        if (!isStop) {
                            tracks = ReportMethods.loadTracks(context, assignedIds, startDate, stopDate, report.getFields().get("moto_param_name"), Tag, isStop);
                        }
                        if (!isStop) {
                            observeTrackDataList(tracks);
                        }
                    } else if (report.getReportType() == Report.ReportType.PARAMS) {
                        // param_report_type 0, or a value that does not parse, selects a single
                        // field name; any other value reads a JSON list of names and joins them
                        // with semicolons, so ["a","b"] gives "a;b".
                        String rptParamTypeS = report.getFields().get("param_report_type");
                        String paramName = "";
                        int rptParamType = 0;

                        if (rptParamTypeS != null && !rptParamTypeS.isEmpty()) {
                            try {
                                rptParamType = Integer.parseInt(rptParamTypeS);
                            } catch (NumberFormatException ignored) {
                            }
                        }

                        ArrayList<String> paramSettings = new ArrayList<>();

                        if (rptParamType == 0) {
                            paramName = report.getFields().get("param_field_name");
                        } else {
                            rpt = report.getFields().get("param_report_name_list");
                            if (rpt != null && !rpt.isEmpty()) {
                                // Gson returns null for JSON null, so paramSettings is checked
                                // again before it is joined.
                                paramSettings = new Gson().fromJson(rpt, ArrayList.class);
                            }
                            if (paramSettings != null) {
                                for (String s : paramSettings) {
                                    if (!paramName.isEmpty()) {
                                        paramName += ";";
                                    }
                                    paramName += s;
                                }
                            }
                        }

                        if (!isStop) {
                            tracks = ReportMethods.loadTracks(context, assignedIds, startDate, stopDate, paramName, Tag, isStop);
                        }
                        if (!isStop) {
                            observeTrackDataList(tracks);
                        }
                    } else {
                        // Movement reports and oil reports of a type other than 1 load plain
                        // tracks with no parameter name.
                        if (!isStop) {
                            tracks = ReportMethods.loadTracks(context, assignedIds, startDate, stopDate, null, Tag, isStop);
                        }
                        if (!isStop) {
                            observeTrackDataList(tracks);
                        }
                    }
                } else {
                    // Reached when neither the assigned trackers nor the fallback produced any
                    // device.
                    result = RESULT_NO_TRACKERS;
                    resultMessage = context.getString(com.app.rtt.viewer.R.string.report_load_error);
                }
            } else {
                // Reached when the saved device list could not be parsed.
                result = RESULT_NO_TRACKERS;
                resultMessage = context.getString(com.app.rtt.viewer.R.string.report_load_error);
            }
        }

        // A stop overrides every code set above, including failures.
        if (isStop)
            result = RESULT_CANCEL;

        Logger.v(Tag, "Stop task. Result code = " + result, false);

        // A step can set a code without a message, for example the corrupted-template code in
        // observeStatReport; such runs are posted with the completion text.
        if (resultMessage.isEmpty()) {
            resultMessage = context.getString(com.app.rtt.viewer.R.string.create_report_file_complete);
        }

        // The result intent carries the code to MainReportActivity, and the notification reuses
        // the progress id with ongoing off, so it replaces the progress entry and can be swiped
        // away.
        if (result != RESULT_CANCEL) {
            Intent nextIntent = new Intent(getApplicationContext(), MainReportActivity.class).putExtra("result", result);
            final TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
            stackBuilder.addNextIntentWithParentStack(nextIntent);
            resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            if (showNotify)
                showNotification(reportNotifyId, context.getString(R.string.app_name), resultMessage, false, resultPendingIntent);
        } else {
            // On cancel the progress notification is removed instead of being replaced.
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
            if (notificationManager != null)
                notificationManager.cancel(reportNotifyId);
        }
        // Outputs result, message and notification id, so the caller receives the message even
        // when the notification is hidden.
        Data out = new Data.Builder()
                .putInt("result", result)
                .putString("message", resultMessage)
                .putInt("notify", reportNotifyId)
                .build();
        // Unregistered before returning, so onChange no longer redraws notifications once the run
        // is over.
        if (workerHandler != null)
            workerHandler.removeObserver();
        // Clears the two template-mode keys once the job ends; commit writes synchronously before
        // the worker returns.
        preferences.edit().remove("report_create_template_mode").commit();
        preferences.edit().remove("report_create_template_pos").commit();
        return Result.success(out);
    }

    /**
     * Handler state 1 hides notifications and any other state shows them; both doWork and onChange
     * re-read it here.
     */
    private void setShowState() {
        if (workerHandler.getState() == 1) {
            showNotify = false;
        } else {
            showNotify = true;
        }
    }

    /**
     * A null list is ignored and leaves result unchanged, an empty list gives RESULT_EVENT_EMPTY,
     * and a non-empty list is written to a file unless a stop has arrived.
     */
    private void observeEventReport(List<ReportViewModel.EventRow> eventRows) {
        if (eventRows != null) {
            if (eventRows.size() != 0) {
                if (!isStop) {
                    isFileCreated = true;
                    // A true result means the report file could not be generated
                    if (ReportMethods.generateEventsReportFile(context, report, eventRows, ReportViewModel.getDatesForReportFile(Commons.dateToString(startDate).toString(),
                            Commons.dateToString(stopDate).toString()), Commons.dateToString(startDate).toString(), Commons.dateToString(stopDate).toString(), Tag)) {
                        result = RESULT_FAILURE;
                        if (resultMessage.isEmpty()) {
                            resultMessage = context.getString(com.app.rtt.viewer.R.string.report_load_error);
                        }
                    }
                }
            } else {
                result = RESULT_EVENT_EMPTY;
                resultMessage = context.getString(com.app.rtt.viewer.R.string.report_load_empty_error);
            }
        }
    }

    /**
     * Turns a failure object from a ReportMethods create call into a user message; it never
     * changes result. Each failure type is checked separately and an unknown code leaves the
     * message as it was, so a message set here also keeps the later file-writing step from
     * replacing it.
     */
    private void observeReportResult(ReportViewModel.ReportResult reportResult) {
        if (reportResult != null) {
            if (reportResult instanceof ReportViewModel.ParamReportFailure) {
                ReportViewModel.ParamReportFailure reportFailure = (ReportViewModel.ParamReportFailure) reportResult;
                if (reportFailure.result == 1) {
                    resultMessage = context.getString(com.app.rtt.viewer.R.string.event_report_error);
                }
            }
            if (reportResult instanceof ReportViewModel.EventReportFailure) {
                ReportViewModel.EventReportFailure reportFailure = (ReportViewModel.EventReportFailure) reportResult;
                if (reportFailure.result == 1) {
                    resultMessage = context.getString(com.app.rtt.viewer.R.string.event_report_error);
                }
                if (reportFailure.result == 2) {
                    resultMessage = context.getString(com.app.rtt.viewer.R.string.event_report_json_error);
                }
            }
            if (reportResult instanceof ReportViewModel.OilReportFailure) {
                ReportViewModel.OilReportFailure reportFailure = (ReportViewModel.OilReportFailure) reportResult;
                if (reportFailure.result == 0) {
                    resultMessage = context.getString(com.app.rtt.viewer.R.string.oil_param_is_empty);
                }
                if (reportFailure.result == 1) {
                    // String.valueOf turns a missing field into the text "null" in the message
                    // rather than throwing.
                    Object paramName = reportFailure.report.getFields().get("oil_input_num");
                    resultMessage = context.getString(com.app.rtt.viewer.R.string.oil_param_is_epsent, String.valueOf(paramName));
                }
                if (reportFailure.result == 3) {
                    Object paramName = reportFailure.report.getFields().get("oil_input_num");
                    resultMessage = context.getString(com.app.rtt.viewer.R.string.oil_param_format_error, String.valueOf(paramName));
                }

                if (reportFailure.result == 2) {
                    resultMessage = context.getString(com.app.rtt.viewer.R.string.oil_report_failure);
                }
            }

            if (reportResult instanceof ReportViewModel.MotoReportFailure) {
                ReportViewModel.MotoReportFailure reportFailure = (ReportViewModel.MotoReportFailure) reportResult;
                if (reportFailure.result == 2) {
                    resultMessage = context.getString(com.app.rtt.viewer.R.string.oil_param_is_empty);
                }
                if (reportFailure.result == 0) {
                    Object paramName = reportFailure.report.getFields().get("moto_param_name");
                    resultMessage = context.getString(com.app.rtt.viewer.R.string.oil_param_is_epsent, String.valueOf(paramName));
                }

                if (reportFailure.result == 1) {
                    resultMessage = context.getString(com.app.rtt.viewer.R.string.oil_report_failure);
                }
            }

            if (reportResult instanceof ReportViewModel.GeoReportFailure) {
                ReportViewModel.GeoReportFailure reportFailure = (ReportViewModel.GeoReportFailure) reportResult;
                if (reportFailure.result == 0) {
                    resultMessage = context.getString(com.app.rtt.viewer.R.string.no_zones_report_error);
                }
                if (reportFailure.result == 1) {
                    resultMessage = context.getString(com.app.rtt.viewer.R.string.oil_report_failure);
                }
            }
        }
    }

    /**
     * Writes the statistics file from the statMap field filled by createStatReport; the
     * statObjects argument supplies the object list. An empty or null map writes nothing and
     * leaves result unchanged, while a missing template sets RESULT_REPORT_TEMPLATE_CORRUPTED
     * without a message.
     */
    private void observeStatReport(StatObjects statObjects) {
        Logger.v(Tag, "Observe stat report", false);
        String file = ReportViewModel.getDatesForReportFile(Commons.dateToString(startDate).toString(),
                Commons.dateToString(stopDate).toString());

        if (report != null) {
            if (statMap != null && statMap.size() != 0) {
                if (!isStop) {
                    isFileCreated = true;
                    if (ReportMethods.generateStatReportFile(context, report, statMap, statObjects.getList(),
                            file, Commons.dateToString(startDate).toString(), Commons.dateToString(stopDate).toString(), Tag)) {
                        result = RESULT_FAILURE;
                        if (resultMessage.isEmpty()) {
                            resultMessage = context.getString(com.app.rtt.viewer.R.string.report_load_error);
                        }
                    }
                }
            }
        } else {
            result = RESULT_REPORT_TEMPLATE_CORRUPTED;
        }
    }

    /**
     * Posts or replaces the notification with the given id; state marks it ongoing, which is true
     * only for progress and cancel-state entries. On Android O and above the channel is created on
     * every call, which the system treats as an update when the channel already exists.
     * BigTextStyle shows the full message and autoCancel removes it when tapped.
     */
    private void showNotification(int notifyId, String title, String message, boolean state, PendingIntent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(com.app.rtt.viewer.R.string.channel_name);
            NotificationChannel channel = new NotificationChannel("MobileDispatcher", name, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(getApplicationContext(), "MobileDispatcher");
        notBuilder.setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(com.app.rtt.viewer.R.mipmap.ic_launcher)
                .setAutoCancel(true)
                .setOngoing(state)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))
                .setPriority(NotificationCompat.PRIORITY_LOW);
        if (intent != null)
            notBuilder.setContentIntent(intent);
        notificationManager.notify(notifyId, notBuilder.build());
    }

    /**
     * Chooses the row builder and file writer for the report type. It returns false for a null
     * template, a geozone report with no zones, or a type it does not handle such as events; any
     * other path returns true, including a statistics report with null statObjects, where nothing
     * is built.
     */
    private boolean startGenerateReports(List<ReportViewModel.TrackData> tracks) {
        if (report == null)
            return false;
        // Oil reports of type 1 use the oil sensor builder; any other oil type is built as a
        // movement report.
        if (report.getReportType() == Report.ReportType.MOVEMENT || report.getReportType() == Report.ReportType.OIL) {
            if (report.getReportType() == Report.ReportType.OIL) {
                int oilType = ReportMethods.getOilType(report);
                if (oilType == 1) {
                    oilSensorMap = new HashMap<>();
                    observeReportResult(ReportMethods.createOilSensorReport(context, report, tracks, oilSensorMap, Tag, isStop));
                    observeOilSensorReport(oilSensorMap);
                } else {
                    moveReportMap = new HashMap<>();
                    ReportMethods.createMoveReport(context, report, tracks, moveReportMap, Tag, isStop);
                    observeMoveReport(moveReportMap);
                }
            } else {
                moveReportMap = new HashMap<>();
                ReportMethods.createMoveReport(context, report, tracks, moveReportMap, Tag, isStop);
                observeMoveReport(moveReportMap);
            }
        } else {
            if (report.getReportType() == Report.ReportType.MOTO_HOURS) {
                motoMap = new HashMap<>();
                observeReportResult(ReportMethods.createMotoReport(context, report, tracks, motoMap, Tag, isStop));
                observeMotoReport(motoMap);
            } else {
                if (report.getReportType() == Report.ReportType.GEOZONE) {
                    if (geozoneList != null) {
                        geozoneMap = new HashMap<>();
                        observeReportResult(ReportMethods.createGeozoneReport(context, report, tracks, geozoneList, geozoneMap, Tag, isStop));
                        observeGeoZoneReport(geozoneMap);
                    } else {
                        return false;
                    }
                } else {
                    if (report.getReportType() == Report.ReportType.STATS) {
                        if (statObjects != null) {
                            statMap = new HashMap<>();
                            observeReportResult(ReportMethods.createStatReport(context, report, tracks, statObjects, statMap, Tag, isStop));
                            observeStatReport(statObjects);
                        }
                    } else {
                        if (report.getReportType() == Report.ReportType.PARAMS) {
                            paramMap = new HashMap<>();
                            observeReportResult(ReportMethods.createParamReport(context, report, tracks, paramMap, Tag, isStop));
                            observeParamReport(paramMap);
                        } else {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Writes the parameter report file when the map has rows and no stop has arrived; the argument
     * shadows the report field, so the template is reached through this.report.
     */
    private void observeParamReport(HashMap<Commons.DeviceInfo, List<ReportViewModel.ParamRow>> report) {
        String file = ReportViewModel.getDatesForReportFile(Commons.dateToString(startDate).toString(),
                Commons.dateToString(stopDate).toString());
        if (report != null && report.size() != 0) {
            if (!isStop) {
                isFileCreated = true;
                if (ReportMethods.generateParamReportFile(context, this.report, report, file, Commons.dateToString(startDate).toString(),
                        Commons.dateToString(stopDate).toString(), Tag)) {
                    result = RESULT_FAILURE;
                    if (resultMessage.isEmpty()) {
                        resultMessage = context.getString(com.app.rtt.viewer.R.string.report_load_error);
                    }
                }
            }
        }
    }

    /**
     * Same pattern for motor-hours rows: an empty map leaves result unchanged, and a failed write
     * sets RESULT_FAILURE with the generic error text if no message is set yet.
     */
    private void observeMotoReport(HashMap<Commons.DeviceInfo, List<ReportViewModel.MotoRow>> report) {
        String file = ReportViewModel.getDatesForReportFile(Commons.dateToString(startDate).toString(),
                Commons.dateToString(stopDate).toString());
        if (report != null && report.size() != 0) {
            if (!isStop) {
                isFileCreated = true;
                if (ReportMethods.generateMotoReportFile(context, this.report, report, file, Commons.dateToString(startDate).toString(),
                        Commons.dateToString(stopDate).toString(), Tag)) {
                    result = RESULT_FAILURE;
                    if (resultMessage.isEmpty()) {
                        resultMessage = context.getString(com.app.rtt.viewer.R.string.report_load_error);
                    }
                }
            }
        }
    }

    /**
     * Writes the movement report, which is also used for oil reports of a type other than 1.
     */
    private void observeMoveReport(HashMap<Commons.DeviceInfo, List<ReportViewModel.MovementRow>> report) {
        String file = ReportViewModel.getDatesForReportFile(Commons.dateToString(startDate).toString(),
                Commons.dateToString(stopDate).toString());
        if (report != null && report.size() != 0) {
            if (!isStop) {
                isFileCreated = true;
                if (ReportMethods.generateMoveReportFile(context, this.report, report, file, Commons.dateToString(startDate).toString(),
                        Commons.dateToString(stopDate).toString(), Tag)) {
                    result = RESULT_FAILURE;
                    if (resultMessage.isEmpty()) {
                        resultMessage = context.getString(com.app.rtt.viewer.R.string.report_load_error);
                    }
                }
            }
        }
    }

    /**
     * Writes the oil sensor report for oil type 1, passing one extra null argument to the writer
     * that the other writers do not take.
     */
    private void observeOilSensorReport(HashMap<Commons.DeviceInfo, List<ReportViewModel.OilSensorRow>> report) {
        String file = ReportViewModel.getDatesForReportFile(Commons.dateToString(startDate).toString(),
                Commons.dateToString(stopDate).toString());
        if (report != null && report.size() != 0) {
            if (!isStop) {
                isFileCreated = true;
                if (ReportMethods.generateOilSensorReportFile(context, this.report, report, file, Commons.dateToString(startDate).toString(),
                        Commons.dateToString(stopDate).toString(), Tag, null)) {
                    result = RESULT_FAILURE;
                    if (resultMessage.isEmpty()) {
                        resultMessage = context.getString(com.app.rtt.viewer.R.string.report_load_error);
                    }
                }
            }
        }
    }

    /**
     * Writes the geozone report from rows that createGeozoneReport built from tracks and the
     * loaded zones.
     */
    private void observeGeoZoneReport(HashMap<Commons.DeviceInfo, List<ReportViewModel.GeoRow>> report) {
        String file = ReportViewModel.getDatesForReportFile(Commons.dateToString(startDate).toString(),
                Commons.dateToString(stopDate).toString());
        if (report != null && report.size() != 0) {
            if (!isStop) {
                isFileCreated = true;
                if (ReportMethods.generateGeozoneReportFile(context, this.report, report, file,
                        Commons.dateToString(startDate).toString(), Commons.dateToString(stopDate).toString(), Tag)) {
                    result = RESULT_FAILURE;
                    if (resultMessage.isEmpty()) {
                        resultMessage = context.getString(com.app.rtt.viewer.R.string.report_load_error);
                    }
                }
            }
        }
    }

    /**
     * Checks the loaded zones before tracks are fetched. Any entry whose result is not 1 fails the
     * whole step with RESULT_GEOZONE_LOAD_FAILED, and a missing network connection gives
     * RESULT_NO_INTERNET. Tracks are loaded only for the trackers listed in the zone results.
     */
    private void observeGeozone(final List<ReportViewModel.TrackerZones> trackerZones) {
        if (isStop) {
            // A stop seen here is still reported as a zone failure, but doWork later replaces the
            // code with RESULT_CANCEL.
            result = RESULT_GEOZONE_LOAD_FAILED;
            resultMessage = context.getString(com.app.rtt.viewer.R.string.zones_load_error);
        } else {
            if (trackerZones != null && startDate != null && stopDate != null) {
                List<Commons.DeviceInfo> filteredTrackers = new ArrayList<>();
                boolean isResultOK = true;

                for (ReportViewModel.TrackerZones zone : trackerZones) {
                    if (zone.getResult() != 1) {
                        isResultOK = false;
                    }
                    filteredTrackers.add(zone.getTracker());
                }

                if (isResultOK) {
                    if (CustomTools.haveNetworkConnection(getApplicationContext(), Tag)) {
                        if (!isStop) {
                            tracks = ReportMethods.loadTracks(context, filteredTrackers, startDate, stopDate, null, Tag, isStop);
                        }
                        if (!isStop) {
                            observeTrackDataList(tracks);
                        }
                    } else {
                        result = RESULT_NO_INTERNET;
                        resultMessage = context.getString(com.app.rtt.viewer.R.string.report_load_error_no_internet);
                    }
                } else {
                    result = RESULT_GEOZONE_LOAD_FAILED;
                    resultMessage = context.getString(com.app.rtt.viewer.R.string.zones_load_error);
                }
            } else {
                result = RESULT_FAILURE;
                resultMessage = context.getString(com.app.rtt.viewer.R.string.event_report_error);
            }
        }
    }

    /**
     * Counts the per-tracker load results to decide the outcome. If every tracker failed, the code
     * follows the priority no internet, then no tracks, then a generic failure, and nothing is
     * generated. For example, 4 tracks with 2 no-track, 1 no-internet and 1 other failure gives
     * RESULT_NO_INTERNET. If only some failed for lack of tracks or internet, the run is marked
     * partial and reports are built from what loaded.
     */
    private boolean observeTrackDataList(List<ReportViewModel.TrackData> tracks) {
        boolean isPartial = true;
        if (tracks != null) {
            boolean generated;
            int errorCount = 0;
            int noTrackCount = 0;
            int noInternet = 0;
            for (ReportViewModel.TrackData track : tracks) {
                if (track.getResult() != ReportViewModel.TrackData.RESULT_OK) {
                    if (track.getResult() == ReportViewModel.TrackData.RESULT_NO_TRACK) {
                        noTrackCount++;
                    }

                    if (track.getResult() == ReportViewModel.TrackData.RESULT_NO_INTERNET) {
                        noInternet++;
                    }

                    errorCount++;
                }
            }

            if (errorCount != 0) {
                if (errorCount == tracks.size()) {
                    if (noInternet != 0) {
                        resultMessage = context.getString(com.app.rtt.viewer.R.string.report_load_error_no_internet);
                        result = RESULT_NO_INTERNET;
                    } else {
                        if (noTrackCount != 0) {
                            resultMessage = context.getString(com.app.rtt.viewer.R.string.report_load_error_no_tracks);
                            result = RESULT_NO_TRACKS;
                        } else {
                            resultMessage = context.getString(com.app.rtt.viewer.R.string.report_load_error);
                            result = RESULT_FAILURE;
                        }
                    }

                    isPartial = false;
                } else {
                    // With isAllTrackers set, a partial load sets no warning, so the message may
                    // stay empty and generation still runs through the last return below.
                    if (noTrackCount != 0 || noInternet != 0) {
                        if (!isAllTrackers) {
                            resultMessage = context.getString(com.app.rtt.viewer.R.string.report_load_error_no_track);
                            result = RESULT_PARTIALLY_CREATED;
                        }
                    } else {
                        isPartial = false;
                    }
                }
                generated = false;
            } else {
                generated = false;
                isPartial = false;
            }

            // Once any message exists, whether set here or by an earlier step, reports are built
            // only in the partial case. With no message, generation runs, which covers the
            // all-successful load; for example 3 tracks with 1 no-track gives
            // RESULT_PARTIALLY_CREATED and still builds from the other 2.
            if (!resultMessage.isEmpty()) {
                if (isPartial) {
                    generated = startGenerateReports(tracks);
                }
                return generated;
            }
            return startGenerateReports(tracks);
        } else {
            // A null track list counts as a generic failure.
            result = RESULT_FAILURE;
            resultMessage = context.getString(com.app.rtt.viewer.R.string.report_load_error);
        }

        return false;
    }

    /**
     * The visibility is recomputed from the handler's own state through setShowState. When shown,
     * the notification for the current notifyStep is redrawn with the same id; when hidden, it is
     * cancelled.
     */
    @Override
    public void onChange(int state) {
        if (workerHandler != null) {
            setShowState();
            if (showNotify) {
                if (notifyStep == NOTIFY_REPORT_IN_PROCESS) {
                    Intent processIntent = new Intent(getApplicationContext(), MainReportActivity.class)
                            .putExtra("action", OPEN_FORM);
                    final TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
                    stackBuilder.addNextIntentWithParentStack(processIntent);
                    processPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    showNotification(reportNotifyId, context.getString(R.string.app_name), context.getString(com.app.rtt.viewer.R.string.report_create_message), true, processPendingIntent);
                } else {
                    if (notifyStep == NOTIFY_REPORT_CANCELED) {
                        // The stopped-in-background text is posted as ongoing and without a tap
                        // action.
                        showNotification(reportNotifyId, context.getString(R.string.app_name), context.getString(com.app.rtt.viewer.R.string.report_background_stopped), true, null);
                    } else {
                        if (notifyStep == NOTIFY_REPORT_COMPLETE) {
                            // The completion notification is redrawn only after doWork has built
                            // the result intent and a message exists, and never for a cancelled
                            // run.
                            if (result != RESULT_CANCEL && resultPendingIntent != null && resultMessage != null && !resultMessage.isEmpty()) {
                                showNotification(reportNotifyId, context.getString(R.string.app_name), resultMessage, false, resultPendingIntent);
                            }
                        }
                    }
                }
            } else {
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
                if (notificationManager != null)
                    notificationManager.cancel(reportNotifyId);
            }
        }
    }
}
