/*
 * Loads a tracker event journal on a background thread and publishes the parsed rows and a result
 * code through LiveData. getJournal starts a JournalThread. If the default SharedPreferences hold
 * a response saved less than 120 seconds ago, the thread reuses it; otherwise it asks
 * Commons.getTrackerEvents when a network connection is available. The JSON array is parsed with
 * element 0 as a status object and the remaining elements as ReportViewModel.EventRow entries. A
 * response for a range whose start and end are both today is saved as the cache, while any other
 * range clears it through resetLoadTime. The static getDevices reads the saved device list and
 * keeps only the user's own devices.
 */
package com.app.rtt.journal;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import com.app.rtt.reports.ReportViewModel;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JournalViewModel extends AndroidViewModel {
    private final String Tag = getClass().getName();

    /**
     * These are the values posted to journalResultData.
     */
    public final static int RESULT_OK = 0;
    public final static int RESULT_FAILURE = 1;

    private Calendar startDate;
    private Calendar stopDate;
    private Pair<Long, Long> datesRange;
    /**
     * Receives a list, possibly empty, on success and null on failure, always posted from the
     * worker thread.
     */
    private MutableLiveData<List<ReportViewModel.EventRow>> eventRows = new MutableLiveData<>();
    private MutableLiveData<Integer> journalResultData = new MutableLiveData<>();

    public JournalViewModel(@NonNull Application application) {
        super(application);
    }

    public Calendar getStartDate() {
        return startDate;
    }
    public void setStartDate(Calendar date) {
        startDate = date;
    }
    public Calendar getStopDate() {
        return stopDate;
    }
    public void setStopDate(Calendar date) {
        stopDate = date;
    }
    public Pair<Long, Long> getDatesRange() {
        return datesRange;
    }
    public void setDatesRange(Pair<Long, Long> datesRange) {
        this.datesRange = datesRange;
    }

    public MutableLiveData<List<ReportViewModel.EventRow>> getEventRows() {
        return eventRows;
    }
    public MutableLiveData<Integer> getJournalResultData() {
        return journalResultData;
    }

    /**
     * Every call starts a new thread, and no reference to it is kept. Earlier threads are not
     * cancelled, and whichever thread finishes last posts last.
     */
    public void getJournal(String imei, int noteEvent, String[] eventChannels, String start, String end, boolean isHosting) {
        JournalThread thread = new JournalThread(imei, noteEvent, eventChannels, start, end, isHosting);
        thread.start();
    }

    /**
     * Removes both cache keys synchronously, so the next JournalThread started after this returns
     * always loads from the server. It is also called from the worker thread for ranges that are
     * not today.
     */
    public void resetLoadTime() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("journal_load_time");
        editor.remove("journal_data_request");
        editor.commit();
    }

    /**
     * If parsing throws a JSONException, the result is an empty list. The loop runs backwards so
     * that removing an entry does not shift the indices still to be visited. Each entry has its
     * group id set to 0 before the check, and only entries whose username equals the mydevice
     * string are kept.
     */
    public static ArrayList<Commons.DeviceInfo> getDevices(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        ArrayList<Commons.DeviceInfo> list = null;
        try {
            list = Commons.ParseDevices(context, preferences.getString("pref_devices_list", ""), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (list == null) list = new ArrayList<>();
        if (list.size() != 0) {
            for (int i = list.size() - 1; i >= 0; i--) {
                list.get(i).setGroupId(0);
                if (!list.get(i).GetUsername().equals(context.getString(R.string.mydevice))) {
                    list.remove(i);
                }
            }
        }
        return list == null ? new ArrayList<Commons.DeviceInfo>() : list;
    }


    private class JournalThread extends Thread {
        String start = "";
        String end = "";
        String imeis;
        int noteType;
        String[] eventType;
        Context context;
        String lang;
        boolean needCancel = false;
        int result = RESULT_OK;
        boolean isHosting = false;
        SharedPreferences preferences;

        List<ReportViewModel.EventRow> rows;

        /**
         * Runs on the caller's thread and captures the application context, the current locale and
         * the preferences before start().
         */
        public JournalThread(String imei, int noteType, String[] eventType, String start, String end, boolean isHosting) {
            context = getApplication().getApplicationContext();

            lang = Commons.getCurrentLocale(context);

            preferences = PreferenceManager.getDefaultSharedPreferences(context);

            this.start = start;
            this.end = end;
            this.isHosting = isHosting;
            imeis = imei;
            this.noteType = noteType;
            this.eventType = eventType;
        }

        @Override
        public void interrupt() {
            needCancel = true;
            super.interrupt();
        }


        @Override
        public void run() {
            super.run();
            Logger.v(Tag, "Get tracker journal for period: " + start + "..." + end, false);
            String events = "";

            // The cached response and its load time (ms) are stored as a pair. For example, a load
            // at time T is reused for a request at T+90000 but not at T+130000. The cache holds
            // one response, with no imei or dates attached to it, so any request inside the window
            // gets that same response.
            String json = preferences.getString("journal_data_request", "");
            long curtime = System.currentTimeMillis();
            boolean fromCache = false;
            if (curtime - preferences.getLong("journal_load_time", 0) < 120000 && !json.isEmpty()) {
                Logger.v(Tag, "Time less than 120 sec, load from cache.", false);
                events = json;
                fromCache = true;
            } else {
                Logger.v(Tag, "Load from server.", false);
                // Have internet connection
                if (CustomTools.haveNetworkConnection(context, Tag)) {
                    // Without a network connection, events stays "", so parsing is skipped and
                    // null is posted with RESULT_FAILURE.
                    events = Commons.getTrackerEvents(context, imeis, noteType, "", lang, start, end);
                } else {
                    Logger.e(Tag, "Load from server failure. No internet connection.", false);
                    result = RESULT_FAILURE;
                }
            }

            rows = new ArrayList<>();

            // A null or empty response with the result still OK leads to an empty list being
            // posted.
            if (events != null && !events.isEmpty()) {
                try {
                    JSONArray jr = new JSONArray(events);
                    // If the array is empty or element 0 is not an object, this throws a
                    // JSONException and the request fails. A status other than 1000 leaves rows
                    // empty but still reports RESULT_OK.
                    JSONObject j = jr.getJSONObject(0);
                    if (j != null && !j.isNull("result")) {
                        int res = j.getInt("result");
                        if (res == 1000) {
                            for (int k = 1; k < jr.length(); k++) {
                                JSONObject jo = jr.getJSONObject(k);
                                if (jo != null) {
                                    ReportViewModel.EventRow row = new ReportViewModel.EventRow();
                                    if (!jo.isNull("imei")) row.setImei(jo.getString("imei"));
                                    if (!jo.isNull("device"))
                                        row.setDeviceName(jo.getString("device"));
                                    if (!jo.isNull("d")) row.setDate(jo.getString("d"));
                                    if (!jo.isNull("t")) row.setTime(jo.getString("t"));
                                    if (!jo.isNull("dEvent")) row.setEventDate(jo.getString("dEvent"));
                                    if (!jo.isNull("tEvent")) row.setEventTime(jo.getString("tEvent"));
                                    if (!jo.isNull("text")) row.setDescription(jo.getString("text"));
                                    // notetype and eventtype arrive as strings. A value that does
                                    // not parse is logged, and the field is left unset.
                                    if (!jo.isNull("notetype")) {
                                        String str = jo.getString("notetype");
                                        if (!str.isEmpty()) {
                                            try {
                                                row.setNoteType(Integer.parseInt(str));
                                            } catch (NumberFormatException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    if (!jo.isNull("eventtype")) {
                                        String str = jo.getString("eventtype");
                                        if (!str.isEmpty()) {
                                            try {
                                                row.setEvent(Integer.parseInt(str));
                                            } catch (NumberFormatException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    if (!jo.isNull("position")) {
                                        String str = jo.getString("position");
                                        if (!str.isEmpty()) {
                                            // Position is "lat,lng" with exactly two parts, for
                                            // example "55.75,37.61" gives lat 55.75 and lng 37.61.
                                            // If the second number fails to parse, lng stays 0 and
                                            // the location is skipped.
                                            String[] sp = str.split(",");
                                            if (sp != null && sp.length == 2) {
                                                double lat = 0;
                                                double lng = 0;
                                                try {
                                                    lat = Double.parseDouble(sp[0]);
                                                    lng = Double.parseDouble(sp[1]);
                                                } catch (NumberFormatException e) {
                                                    e.printStackTrace();
                                                    Logger.e(Tag, "Error of converting coords of event.", true);
                                                }
                                                // A zero in either coordinate is treated as having
                                                // no location, so such rows get no coordinates,
                                                // address or map link.
                                                if (lat != 0 && lng != 0) {
                                                    row.setLatitude(lat);
                                                    row.setLongitude(lng);
                                                    // The address and link lookups run on this worker
                                                    // thread, once for each located row.
                                                    row.setAddress(ReportViewModel.getAddress(context, lat, lng));
                                                    row.setLink(ReportViewModel.getMapLink(context, lat, lng, isHosting));
                                                }
                                            }
                                        }
                                    }
                                    rows.add(row);
                                }
                            }
                        }
                    }
                    // Кешировать если сегодня
                    if (start.equals(end) && start.equals(Commons.dateToString(System.currentTimeMillis()))) {
                        SharedPreferences.Editor editor = preferences.edit();
                        // A cache hit keeps the server load's time, so the cache ends 120 s after that load
                        if (!fromCache) editor.putLong("journal_load_time", System.currentTimeMillis());
                        editor.putString("journal_data_request", events);
                        editor.apply();
                    } else {
                        resetLoadTime();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = RESULT_FAILURE;
                }
            }
            // postValue is used because this runs off the main thread. On failure, rows is
            // replaced by null so that observers see no partial data.
            if (result == RESULT_OK) {
                eventRows.postValue(rows);
                journalResultData.postValue(result);
            } else {
                eventRows.postValue(null);
                journalResultData.postValue(result);
            }
        }
    }

}
