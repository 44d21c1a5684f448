/*
 * Fetches tracks, zones, statistics and events from the server API using the account values from
 * Commons.authValues, turns them into per-tracker row lists for each report type, and writes those
 * rows as ";"-separated UTF-8 files. Loading comes first: loadTracks tags each tracker's TrackData
 * with a result code. The create*Report builders then skip or read those tracks and fill a map,
 * passed in by the caller and keyed by tracker. The matching generate*ReportFile method flattens
 * that map through table and write. Times come from parsing each point's date and time strings,
 * distances from a great-circle formula, and sensor values from a point's extra parameters, looked
 * up by id.
 */
package com.app.rtt.reports;

import android.content.Context;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.DeviceModel;
import com.app.rtt.viewer.R;
import com.google.gson.Gson;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Loads what the reports need from the server, builds each report type's rows from it, and writes
 * them as a CSV file (";"-separated) in the Reports folder of the app folder. The builders return
 * null on success or the failure of their type; the writers return true when the file could not
 * be written.
 */
public class ReportMethods {
    /** Below this speed (km/h) a point counts as standing. */
    private static final double MOVING_SPEED = 3;
    /** A fuel level change of at least this much between two points is a fill or a drain. */
    private static final double OIL_JUMP = 5;

    /**
     * Reads the fuel type chosen in the form; a missing or non-numeric oil_type gives 0, since
     * Integer.parseInt also throws NumberFormatException for null.
     */
    public static int getOilType(Report report) {
        try {
            return Integer.parseInt(report.getFields().get("oil_type"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The points of one tracker from start to end day (yyyy-MM-dd), with the parameters named in
     * params (";"-joined, null for none); null when the server gives no answer.
     */
    public static List<DeviceModel> loadPoints(Context context, String imei, String start, String end, String params) {
        // Starts from the account's auth values and adds the tracker and period; a null params is
        // sent as an empty string.
        Map<String, String> values = Commons.authValues(context);
        values.put("imei", imei);
        values.put("start", start);
        values.put("end", end);
        values.put("params", params == null ? "" : params);
        String answer = HttpTools.get_https_post_response(context, WebApi.getHttpsDomainPath(context) + "/api/track.php", values);
        try {
            // Element 0 of the answer array carries the status, and every later element is one
            // point.
            JSONArray array = new JSONArray(answer);
            List<DeviceModel> points = new ArrayList<>();
            // A status other than 1000 gives an empty list, which loadTracks reports as
            // RESULT_NO_TRACK. A parse failure, including an empty array, gives null, which
            // loadTracks reports as RESULT_NO_INTERNET.
            if (array.getJSONObject(0).optInt("result") != 1000) return points;
            for (int i = 1; i < array.length(); i++) points.add(DeviceModel.fromJson(array.getJSONObject(i)));
            return points;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Loads each tracker's points with one request per tracker, so the list holds one TrackData
     * per tracker in input order; with isStop true it returns an empty list.
     */
    public static List<ReportViewModel.TrackData> loadTracks(Context context, List<Commons.DeviceInfo> trackers, Calendar start,
                                                            Calendar stop, String params, String tag, boolean isStop) {
        List<ReportViewModel.TrackData> tracks = new ArrayList<>();
        for (Commons.DeviceInfo tracker : trackers) {
            if (isStop) break;
            // Without a connection the tracker is marked RESULT_NO_INTERNET with no points, and no
            // request is made.
            if (!CustomTools.haveNetworkConnection(context, tag)) {
                tracks.add(new ReportViewModel.TrackData(tracker, new ArrayList<>(), ReportViewModel.TrackData.RESULT_NO_INTERNET));
                continue;
            }
            List<DeviceModel> points = loadPoints(context, tracker.getImei(), Commons.dateToString(start),
                    Commons.dateToString(stop), params);
            // Mapping: null points give RESULT_NO_INTERNET, an empty list gives RESULT_NO_TRACK,
            // anything else gives RESULT_OK; the point list stored next is never null.
            int result = points == null ? ReportViewModel.TrackData.RESULT_NO_INTERNET
                    : points.isEmpty() ? ReportViewModel.TrackData.RESULT_NO_TRACK : ReportViewModel.TrackData.RESULT_OK;
            Logger.v(tag, "Track of " + tracker.getImei() + ": result " + result, false);
            tracks.add(new ReportViewModel.TrackData(tracker, points == null ? new ArrayList<>() : points, result));
        }
        return tracks;
    }

    /** Each tracker's zones; a tracker whose zones could not be loaded gets result 0. */
    public static List<ReportViewModel.TrackerZones> loadGeoZones(Context context, List<Commons.DeviceInfo> trackers, String tag, boolean isStop) {
        List<ReportViewModel.TrackerZones> list = new ArrayList<>();
        for (Commons.DeviceInfo tracker : trackers) {
            if (isStop) break;
            Map<String, String> values = Commons.authValues(context);
            values.put("imei", tracker.getImei());
            String answer = HttpTools.get_https_post_response(context, WebApi.getHttpsDomainPath(context) + "/api/zones.php", values);
            List<ReportViewModel.Zone> zones = new ArrayList<>();
            // The result is the server's "result" value, or 0 when that field is missing or the
            // answer fails to parse; zones read before such a failure stay in the list.
            int result = 0;
            try {
                JSONObject o = new JSONObject(answer);
                result = o.optInt("result");
                JSONArray array = o.optJSONArray("zones");
                // A missing "zones" array just leaves the list empty.
                for (int i = 0; array != null && i < array.length(); i++) {
                    JSONObject z = array.getJSONObject(i);
                    // Each zone needs name, lat, lng and radius; a missing one throws and ends the
                    // reading of this tracker's zones.
                    zones.add(new ReportViewModel.Zone(z.getString("name"), z.getDouble("lat"), z.getDouble("lng"), z.getDouble("radius")));
                }
            } catch (JSONException e) {
                Logger.e(tag, "Zones of " + tracker.getImei() + " not loaded", false);
                result = 0;
            }
            list.add(new ReportViewModel.TrackerZones(tracker, zones, result));
        }
        return list;
    }

    /** The statistics that the server offers; null when it gives none. */
    public static StatObjects getStatObjects(Context context, String tag, boolean isStop) {
        // With isStop true nothing is requested.
        if (isStop) return null;
        Map<String, String> values = Commons.authValues(context);
        values.put("lang", Commons.getCurrentLocale(context));
        String answer = HttpTools.get_https_post_response(context, WebApi.getHttpsDomainPath(context) + "/api/statobjects.php", values);
        try {
            JSONObject o = new JSONObject(answer);
            // Any status other than 1000 and any parse failure both give null, so callers cannot
            // tell the two apart.
            if (o.optInt("result") != 1000) return null;
            StatObjects objects = new StatObjects();
            JSONArray array = o.getJSONArray("objects");
            for (int i = 0; i < array.length(); i++) {
                // The id is what statRows matches on, and the name becomes a column header in
                // generateStatReportFile.
                objects.getList().add(new StatObjects.StatObject(array.getJSONObject(i).getString("id"),
                        array.getJSONObject(i).getString("name")));
            }
            return objects;
        } catch (JSONException e) {
            Logger.e(tag, "Stat objects not loaded", false);
            return null;
        }
    }

    /** Adds the trackers' events with the chosen codes (all for none) of start..end to rows. */
    public static void getTrackerEvents(Context context, Report report, List<Commons.DeviceInfo> trackers, int noteType,
                                        String[] events, String lang, String start, String end,
                                        ArrayList<ReportViewModel.EventRow> rows, String tag, boolean isStop) {
        // All trackers go into one request as a comma-joined imei list, and the event codes
        // likewise; an empty codes array joins to an empty string.
        List<String> imeis = new ArrayList<>();
        for (Commons.DeviceInfo tracker : trackers) imeis.add(tracker.getImei());
        String answer = Commons.getTrackerEvents(context, String.join(",", imeis), noteType, String.join(",", events), lang, start, end);
        try {
            JSONArray array = new JSONArray(answer);
            // Same answer layout as loadPoints: element 0 is the status, and a status other than
            // 1000 adds no rows.
            if (array.getJSONObject(0).optInt("result") != 1000) return;
            for (int i = 1; i < array.length() && !isStop; i++) {
                JSONObject o = array.getJSONObject(i);
                ReportViewModel.EventRow row = new ReportViewModel.EventRow();
                row.setImei(o.optString("imei"));
                row.setDeviceName(o.optString("device"));
                row.setEventDate(o.optString("dEvent"));
                row.setEventTime(o.optString("tEvent"));
                row.setDescription(o.optString("text"));
                // -1 marks an event type or note type that is missing from the answer.
                row.setEvent(o.optInt("eventtype", -1));
                row.setNoteType(o.optInt("notetype", -1));
                // position is read as "lat,lng"; any other shape, or a part that is not a number,
                // leaves the row without an address.
                String[] position = o.optString("position").split(",");
                if (position.length == 2) {
                    try {
                        row.setLatitude(Double.parseDouble(position[0]));
                        row.setLongitude(Double.parseDouble(position[1]));
                        // The address is looked up once per event row, so the number of lookups
                        // grows with the number of events.
                        row.setAddress(ReportViewModel.getAddress(context, row.getLatitude(), row.getLongitude()));
                    } catch (NumberFormatException ignored) {
                    }
                }
                rows.add(row);
            }
        } catch (JSONException e) {
            Logger.e(tag, "Events not loaded: " + answer, false);
        }
    }

    /**
     * Milliseconds of the point's date and time, read in the device's default time zone; a stamp
     * that cannot be parsed gives 0.
     */
    static long time(DeviceModel point) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(point.getDate() + " " + point.getTime()).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * The same "date time" text that time() parses, used as a cell value.
     */
    static String stamp(DeviceModel point) {
        return point.getDate() + " " + point.getTime();
    }

    /** Great-circle distance in km. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        // Haversine formula with a mean Earth radius of 6371 km; for example, two points one
        // degree of latitude apart come out at about 111.19 km.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static double distance(DeviceModel a, DeviceModel b) {
        return distance(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude());
    }

    /** The value of the extra parameter id at the point; null when the point has none. */
    static String param(DeviceModel point, String id) {
        // Linear search of the point's extra parameters, where the first entry with a matching id
        // wins.
        for (DeviceModel.BigData data : point.getBigData()) {
            if (data.getId().equals(id)) return data.getValue();
        }
        return null;
    }

    /** Splits each track into runs of moving and standing points. */
    public static ReportViewModel.ReportResult createMoveReport(Context context, Report report, List<ReportViewModel.TrackData> tracks,
                                                                HashMap<Commons.DeviceInfo, List<ReportViewModel.MovementRow>> map,
                                                                String tag, boolean isStop) {
        // Only tracks with RESULT_OK and at least one point get an entry in map; the others are
        // left out rather than given an empty list.
        for (ReportViewModel.TrackData track : tracks) {
            if (isStop) break;
            List<DeviceModel> points = track.getPoints();
            if (track.getResult() != ReportViewModel.TrackData.RESULT_OK || points.isEmpty()) continue;
            List<ReportViewModel.MovementRow> rows = new ArrayList<>();
            int first = 0;
            // i runs one past the end so that the final run is closed by the same code as the
            // others.
            for (int i = 1; i <= points.size(); i++) {
                // Example with MOVING_SPEED 3 and speeds 0,0,5,6,0. This gives a stop run from
                // point 0 to point 2, then a move run from point 2 to point 4 with max 6 and
                // distance over legs 2–3 and 3–4. Point 4 then forms a stop run of its own lasting
                // 0 s.
                boolean moving = points.get(first).getSpeed() >= MOVING_SPEED;
                if (i < points.size() && (points.get(i).getSpeed() >= MOVING_SPEED) == moving) continue;
                // The run ends where the next one starts, so the runs cover the whole track.
                int last = i < points.size() ? i : i - 1;
                double km = 0, max = 0;
                // Distance and max speed are taken over legs first..last−1, so the end point's own
                // speed is not part of max.
                for (int k = first; k < last; k++) {
                    km += distance(points.get(k), points.get(k + 1));
                    max = Math.max(max, points.get(k).getSpeed());
                }
                long seconds = (time(points.get(last)) - time(points.get(first))) / 1000;
                DeviceModel start = points.get(first);
                // Stop rows keep distance and speeds at 0 and get the address of their first
                // point, while move rows have no address. Average speed is km per second × 3600,
                // e.g. 2 km in 300 s gives 24 km/h, and it is 0 when the run has no duration.
                rows.add(new ReportViewModel.MovementRow(moving ? "move" : "stop", stamp(start), stamp(points.get(last)), seconds,
                        moving ? km : 0, moving && seconds > 0 ? km / seconds * 3600 : 0, moving ? max : 0,
                        moving ? "" : ReportViewModel.getAddress(context, start.getLatitude(), start.getLongitude())));
                first = i;
            }
            map.put(track.getTracker(), rows);
        }
        // Movement always reports success; a track with no usable points is simply absent from
        // map.
        return null;
    }

    /** Each tracker's entries into and exits from its zones; failure 0 when no tracker has a zone. */
    public static ReportViewModel.ReportResult createGeozoneReport(Context context, Report report, List<ReportViewModel.TrackData> tracks,
                                                                   List<ReportViewModel.TrackerZones> zoneList,
                                                                   HashMap<Commons.DeviceInfo, List<ReportViewModel.GeoRow>> map,
                                                                   String tag, boolean isStop) {
        // anyZone records whether any tracker has zones, whether or not its track loaded, and
        // alone decides the failure at the end.
        boolean anyZone = false;
        for (ReportViewModel.TrackData track : tracks) {
            if (isStop) break;
            List<ReportViewModel.Zone> zones = new ArrayList<>();
            // Zones are matched to the track by imei; when several entries match, the last one
            // wins, and no match leaves an empty list.
            for (ReportViewModel.TrackerZones z : zoneList) {
                if (z.getTracker().getImei().equals(track.getTracker().getImei())) zones = z.getZones();
            }
            anyZone |= !zones.isEmpty();
            if (track.getResult() != ReportViewModel.TrackData.RESULT_OK || zones.isEmpty()) continue;
            List<ReportViewModel.GeoRow> rows = new ArrayList<>();
            for (ReportViewModel.Zone zone : zones) {
                DeviceModel entry = null;
                for (DeviceModel point : track.getPoints()) {
                    // distance is in km, so multiplying by 1000 compares metres against the
                    // radius; a point exactly on the border counts as inside.
                    boolean inside = distance(point.getLatitude(), point.getLongitude(), zone.lat, zone.lng) * 1000 <= zone.radius;
                    // A visit opens at the first inside point and closes at the first outside
                    // point after it, whose stamp becomes the exit; the duration is in whole
                    // seconds.
                    if (inside && entry == null) {
                        entry = point;
                    } else if (!inside && entry != null) {
                        rows.add(new ReportViewModel.GeoRow(zone.name, stamp(entry), stamp(point), (time(point) - time(entry)) / 1000));
                        entry = null;
                    }
                }
                // A visit still open at the end of the track gets an empty exit and lasts until
                // the track's last point.
                if (entry != null) {
                    DeviceModel last = track.getPoints().get(track.getPoints().size() - 1);
                    rows.add(new ReportViewModel.GeoRow(zone.name, stamp(entry), "", (time(last) - time(entry)) / 1000));
                }
            }
            map.put(track.getTracker(), rows);
        }
        return anyZone ? null : new ReportViewModel.GeoReportFailure(0, report);
    }

    /**
     * The fuel level from the parameter oil_input_num with its fills and drains. Failures: 0 the
     * parameter is not set, 1 no point has it, 3 a value is not a number, 2 anything else.
     */
    public static ReportViewModel.ReportResult createOilSensorReport(Context context, Report report, List<ReportViewModel.TrackData> tracks,
                                                                     HashMap<Commons.DeviceInfo, List<ReportViewModel.OilSensorRow>> map,
                                                                     String tag, boolean isStop) {
        // The parameter id comes from the form's oil_input_num field.
        String name = report.getFields().get("oil_input_num");
        if (name == null || name.isEmpty()) return new ReportViewModel.OilReportFailure(0, report);
        try {
            boolean found = false;
            for (ReportViewModel.TrackData track : tracks) {
                if (isStop) break;
                List<ReportViewModel.OilSensorRow> rows = new ArrayList<>();
                // previous holds the last level that had the parameter, so points without it are
                // skipped rather than breaking the comparison; it is reset for each track.
                Double previous = null;
                for (DeviceModel point : track.getPoints()) {
                    String value = param(point, name);
                    if (value == null) continue;
                    found = true;
                    double level = Double.parseDouble(value);
                    // Example: levels 40, 47, 45 give a change of 0 for the first reading, then
                    // +7, a "fill" with amount 7, then −2 with no event and amount 0. A track's
                    // first reading never has an event.
                    double change = previous == null ? 0 : level - previous;
                    String event = change >= OIL_JUMP ? "fill" : change <= -OIL_JUMP ? "drain" : "";
                    rows.add(new ReportViewModel.OilSensorRow(stamp(point), level, event, event.isEmpty() ? 0 : Math.abs(change)));
                    previous = level;
                }
                // Trackers without any reading get no entry; found spans all trackers, so failure
                // 1 needs every tracker to lack the parameter.
                if (!rows.isEmpty()) map.put(track.getTracker(), rows);
            }
            return found ? null : new ReportViewModel.OilReportFailure(1, report);
        } catch (NumberFormatException e) {
            // This catch must come before the RuntimeException one, because NumberFormatException
            // is a subclass of it; rows already put in map for earlier trackers stay there.
            return new ReportViewModel.OilReportFailure(3, report);
        } catch (RuntimeException e) {
            Logger.e(tag, "Oil report failed", e, false);
            return new ReportViewModel.OilReportFailure(2, report);
        }
    }

    /**
     * The intervals in which the parameter moto_param_name is on (a number above 0). Failures: 2
     * the parameter is not set, 0 no point has it, 1 anything else.
     */
    public static ReportViewModel.ReportResult createMotoReport(Context context, Report report, List<ReportViewModel.TrackData> tracks,
                                                                HashMap<Commons.DeviceInfo, List<ReportViewModel.MotoRow>> map,
                                                                String tag, boolean isStop) {
        String name = report.getFields().get("moto_param_name");
        if (name == null || name.isEmpty()) return new ReportViewModel.MotoReportFailure(2, report);
        try {
            boolean found = false;
            for (ReportViewModel.TrackData track : tracks) {
                if (isStop) break;
                List<ReportViewModel.MotoRow> rows = new ArrayList<>();
                // on is the first point of the open interval, and last is the latest point that
                // had the parameter, used to close an interval still open at the end.
                DeviceModel on = null, last = null;
                for (DeviceModel point : track.getPoints()) {
                    String value = param(point, name);
                    if (value == null) continue;
                    found = true;
                    // On means a value above 0, e.g. "1" or "0.5"; "0" or a negative value is off.
                    // A non-number throws NumberFormatException, which the RuntimeException catch
                    // turns into failure 1.
                    boolean isOn = Double.parseDouble(value) > 0;
                    if (isOn && on == null) on = point;
                    if (!isOn && on != null) {
                        // An interval runs from the first on point to the first off point after
                        // it, in whole seconds.
                        rows.add(new ReportViewModel.MotoRow(stamp(on), stamp(point), (time(point) - time(on)) / 1000));
                        on = null;
                    }
                    last = point;
                }
                if (on != null) rows.add(new ReportViewModel.MotoRow(stamp(on), stamp(last), (time(last) - time(on)) / 1000));
                if (!rows.isEmpty()) map.put(track.getTracker(), rows);
            }
            return found ? null : new ReportViewModel.MotoReportFailure(0, report);
        } catch (RuntimeException e) {
            Logger.e(tag, "Moto hours report failed", e, false);
            return new ReportViewModel.MotoReportFailure(1, report);
        }
    }

    /** The parameter names of a PARAMS report: param_field_name, or the list param_report_name_list. */
    static List<String> paramNames(Report report) {
        String type = report.getFields().get("param_report_type");
        // A missing, empty or "0" param_report_type selects the single name; any other value reads
        // param_report_name_list as a JSON array through Gson.
        if (type == null || type.isEmpty() || type.equals("0")) {
            String name = report.getFields().get("param_field_name");
            // Arrays.asList gives a fixed-size list; createParamReport only reads it.
            return name == null || name.isEmpty() ? new ArrayList<>() : Arrays.asList(name);
        }
        String list = report.getFields().get("param_report_name_list");
        List<String> names = list == null || list.isEmpty() ? null : new Gson().fromJson(list, ArrayList.class);
        return names == null ? new ArrayList<>() : names;
    }

    /** The values over time of each chosen parameter; failure 1 when no point has one. */
    public static ReportViewModel.ReportResult createParamReport(Context context, Report report, List<ReportViewModel.TrackData> tracks,
                                                                 HashMap<Commons.DeviceInfo, List<ReportViewModel.ParamRow>> map,
                                                                 String tag, boolean isStop) {
        List<String> names = paramNames(report);
        // Tracks that failed to load carry empty point lists, because loadTracks never stores
        // null, so they add nothing. Each point yields one row per named parameter it carries, in
        // the order of names.
        for (ReportViewModel.TrackData track : tracks) {
            if (isStop) break;
            List<ReportViewModel.ParamRow> rows = new ArrayList<>();
            for (DeviceModel point : track.getPoints()) {
                for (String name : names) {
                    String value = param(point, name);
                    if (value != null) rows.add(new ReportViewModel.ParamRow(stamp(point), name, value));
                }
            }
            if (!rows.isEmpty()) map.put(track.getTracker(), rows);
        }
        // The check covers the whole map, so an empty names list, or no matching parameter
        // anywhere, gives failure 1.
        return map.isEmpty() ? new ReportViewModel.ParamReportFailure(1, report) : null;
    }

    /**
     * Each tracker's value of each statistic; with stat_report_type and stat_calc_type both 1 one
     * row set over all the trackers together.
     */
    public static ReportViewModel.ReportResult createStatReport(Context context, Report report, List<ReportViewModel.TrackData> tracks,
                                                                StatObjects statObjects,
                                                                HashMap<Commons.DeviceInfo, List<ReportViewModel.StatRow>> map,
                                                                String tag, boolean isStop) {
        // Both fields must be exactly "1" for combined mode; any other value, including a missing
        // one, gives one row set per tracker.
        boolean together = "1".equals(report.getFields().get("stat_report_type")) && "1".equals(report.getFields().get("stat_calc_type"));
        List<List<DeviceModel>> all = new ArrayList<>();
        for (ReportViewModel.TrackData track : tracks) {
            if (isStop) break;
            // Tracks that did not load fully are left out of both modes.
            if (track.getResult() != ReportViewModel.TrackData.RESULT_OK) continue;
            if (together) {
                all.add(track.getPoints());
            } else {
                // Arrays.asList wraps the single track so statRows can treat one tracker the same
                // way as a group.
                map.put(track.getTracker(), statRows(statObjects, Arrays.asList(track.getPoints())));
            }
        }
        if (together && !all.isEmpty()) {
            // The combined rows are keyed by a DeviceInfo with an empty imei and the "all
            // trackers" label, which generateStatReportFile prints as the tracker name.
            map.put(new Commons.DeviceInfo("", context.getString(R.string.report_all_trackers), "", 0), statRows(statObjects, all));
        }
        return null;
    }

    /**
     * Each leg i→i+1 is classed by the speed at its start point: moving legs add their distance
     * and time, other legs add only stop time. Legs are never formed across tracks, so combining
     * trackers adds no jump between them. Max speed covers every point including each track's
     * last, and count is all points of all tracks.
     */
    private static List<ReportViewModel.StatRow> statRows(StatObjects statObjects, List<List<DeviceModel>> tracks) {
        double km = 0, maxSpeed = 0;
        long moveSeconds = 0, stopSeconds = 0, count = 0;
        for (List<DeviceModel> points : tracks) {
            count += points.size();
            for (int i = 0; i + 1 < points.size(); i++) {
                long seconds = (time(points.get(i + 1)) - time(points.get(i))) / 1000;
                if (points.get(i).getSpeed() >= MOVING_SPEED) {
                    km += distance(points.get(i), points.get(i + 1));
                    moveSeconds += seconds;
                } else {
                    stopSeconds += seconds;
                }
                maxSpeed = Math.max(maxSpeed, points.get(i).getSpeed());
            }
            if (!points.isEmpty()) maxSpeed = Math.max(maxSpeed, points.get(points.size() - 1).getSpeed());
        }
        List<ReportViewModel.StatRow> rows = new ArrayList<>();
        for (StatObjects.StatObject stat : statObjects.getList()) {
            String value;
            switch (stat.id) {
                case "mileage": value = format(km); break;
                case "max_speed": value = format(maxSpeed); break;
                // Example: 12 km over 1800 moving seconds gives "24.00"; no moving time gives
                // "0.00".
                case "avg_speed": value = format(moveSeconds > 0 ? km / moveSeconds * 3600 : 0); break;
                case "move_time": value = duration(moveSeconds); break;
                case "stop_time": value = duration(stopSeconds); break;
                case "points": value = String.valueOf(count); break;
                // An unknown stat id gets an empty cell, so every stat still yields one row, in
                // the order of statObjects' list.
                default: value = "";
            }
            rows.add(new ReportViewModel.StatRow(stat.id, value));
        }
        return rows;
    }

    static String format(double value) {
        // Locale.US keeps the decimal point whatever the device locale, e.g. 3.14159 gives "3.14".
        return String.format(Locale.US, "%.2f", value);
    }

    static String duration(long seconds) {
        // Hours are not wrapped at 24: 3725 s gives "1:02:05" and 90000 s gives "25:00:00".
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** The file of a report for a period, in the Reports folder of the app folder. */
    public static File getReportFile(Context context, Report report, String fileDates) {
        // The characters \ / : * ? " < > | in the name become "_". For example "A/B: x" becomes
        // "A_B_ x", and then "_", fileDates and ".csv" are appended.
        return new File(Commons.getAppPath(context) + "/Reports",
                report.getReportName().replaceAll("[\\\\/:*?\"<>|]", "_") + "_" + fileDates + ".csv");
    }

    /** Writes the report's title and lines; true when the file could not be written. */
    private static boolean write(Context context, Report report, String fileDates, String folder, String start, String stop,
                                 List<String[]> lines, String tag) {
        // A given folder replaces only the directory; the file name is still the one getReportFile
        // builds.
        File file = folder == null ? getReportFile(context, report, fileDates)
                : new File(folder, getReportFile(context, report, fileDates).getName());
        // A missing parent directory is created; if that fails, failure is reported without
        // writing.
        if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) return true;
        // FileOutputStream replaces an existing file of the same name, so running a report again
        // for the same name and period overwrites it.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            // The first line holds the report name and the start and stop texts exactly as the
            // caller passed them.
            out.write(report.getReportName() + ";" + start + ";" + stop + "\n");
            for (String[] line : lines) out.write(String.join(";", line) + "\n");
            Logger.v(tag, "Report file written: " + file, false);
            return false;
        } catch (Exception e) {
            // Any exception while opening or writing reports failure, and try-with-resources still
            // closes the writer.
            Logger.e(tag, "Report file not written: " + file, e, true);
            return true;
        }
    }

    /**
     * For each tracker this adds a name/imei line, then the header, then one line per row.
     * Trackers come out in the map's iteration order, which for a HashMap is unspecified.
     */
    private static <T> List<String[]> table(Map<Commons.DeviceInfo, List<T>> map, String[] header, RowFormat<T> format) {
        List<String[]> lines = new ArrayList<>();
        for (Map.Entry<Commons.DeviceInfo, List<T>> e : map.entrySet()) {
            lines.add(new String[]{e.getKey().getName(), e.getKey().getImei()});
            lines.add(header);
            for (T row : e.getValue()) lines.add(format.cells(row));
        }
        return lines;
    }

    /**
     * Turns one row object into its cells for table.
     */
    private interface RowFormat<T> {
        String[] cells(T row);
    }

    /**
     * Event rows form one flat table under a single header, not grouped by tracker; the event
     * column holds the numeric code, or -1 when it was missing.
     */
    public static boolean generateEventsReportFile(Context context, Report report, List<ReportViewModel.EventRow> rows, String fileDates,
                                                   String start, String stop, String tag) {
        List<String[]> lines = new ArrayList<>();
        lines.add(new String[]{"device", "imei", "date", "time", "event", "text", "address"});
        for (ReportViewModel.EventRow r : rows) {
            lines.add(new String[]{r.getDeviceName(), r.getImei(), r.getEventDate(), r.getEventTime(), String.valueOf(r.getEvent()),
                    r.getDescription(), r.getAddress()});
        }
        return write(context, report, fileDates, null, start, stop, lines, tag);
    }

    public static boolean generateMoveReportFile(Context context, Report report, HashMap<Commons.DeviceInfo, List<ReportViewModel.MovementRow>> map,
                                                 String fileDates, String start, String stop, String tag) {
        // Durations are printed as h:mm:ss and numbers with two decimals, as in statRows.
        return write(context, report, fileDates, null, start, stop, table(map,
                new String[]{"state", "start", "end", "duration", "km", "avg km/h", "max km/h", "address"},
                r -> new String[]{r.state, r.start, r.end, duration(r.seconds), format(r.distanceKm), format(r.avgSpeed),
                        format(r.maxSpeed), r.address}), tag);
    }

    public static boolean generateGeozoneReportFile(Context context, Report report, HashMap<Commons.DeviceInfo, List<ReportViewModel.GeoRow>> map,
                                                    String fileDates, String start, String stop, String tag) {
        return write(context, report, fileDates, null, start, stop, table(map,
                new String[]{"zone", "entry", "exit", "duration"},
                r -> new String[]{r.zone, r.entry, r.exit, duration(r.seconds)}), tag);
    }

    /**
     * The total line adds the seconds of every interval of every tracker together and is placed
     * after the last tracker's rows.
     */
    public static boolean generateMotoReportFile(Context context, Report report, HashMap<Commons.DeviceInfo, List<ReportViewModel.MotoRow>> map,
                                                 String fileDates, String start, String stop, String tag) {
        List<String[]> lines = table(map, new String[]{"on", "off", "duration"},
                r -> new String[]{r.start, r.end, duration(r.seconds)});
        long total = 0;
        for (List<ReportViewModel.MotoRow> rows : map.values()) for (ReportViewModel.MotoRow r : rows) total += r.seconds;
        lines.add(new String[]{"total", duration(total)});
        return write(context, report, fileDates, null, start, stop, lines, tag);
    }

    /**
     * This is the only writer that accepts a folder; a null folder keeps the default Reports
     * folder.
     */
    public static boolean generateOilSensorReportFile(Context context, Report report, HashMap<Commons.DeviceInfo, List<ReportViewModel.OilSensorRow>> map,
                                                      String fileDates, String start, String stop, String tag, String folder) {
        return write(context, report, fileDates, folder, start, stop, table(map,
                new String[]{"time", "level", "event", "amount"},
                r -> new String[]{r.time, format(r.level), r.event, r.event.isEmpty() ? "" : format(r.amount)}), tag);
    }

    public static boolean generateParamReportFile(Context context, Report report, HashMap<Commons.DeviceInfo, List<ReportViewModel.ParamRow>> map,
                                                  String fileDates, String start, String stop, String tag) {
        return write(context, report, fileDates, null, start, stop, table(map,
                new String[]{"time", "parameter", "value"}, r -> new String[]{r.time, r.name, r.value}), tag);
    }

    /**
     * Columns follow the order of stats, and each tracker's values are taken by position. They
     * line up when map was built by createStatReport from the same StatObjects list, since
     * statRows emits one row per stat in that list's order.
     */
    public static boolean generateStatReportFile(Context context, Report report, HashMap<Commons.DeviceInfo, List<ReportViewModel.StatRow>> map,
                                                 List<StatObjects.StatObject> stats, String fileDates, String start, String stop, String tag) {
        List<String[]> lines = new ArrayList<>();
        String[] header = new String[stats.size() + 1];
        header[0] = "tracker";
        for (int i = 0; i < stats.size(); i++) header[i + 1] = stats.get(i).name;
        lines.add(header);
        for (Map.Entry<Commons.DeviceInfo, List<ReportViewModel.StatRow>> e : map.entrySet()) {
            String[] line = new String[e.getValue().size() + 1];
            line[0] = e.getKey().getName();
            for (int i = 0; i < e.getValue().size(); i++) line[i + 1] = e.getValue().get(i).value;
            lines.add(line);
        }
        return write(context, report, fileDates, null, start, stop, lines, tag);
    }
}
