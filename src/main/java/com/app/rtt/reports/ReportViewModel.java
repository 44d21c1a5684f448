/*
 * Holds the plain data types that the report code passes around: a row type for each kind of
 * report, the loaded inputs (a tracker's points with a result code, and a tracker's zones), and
 * the result wrapper with its failure subclasses. It also has three static helpers for an address,
 * a map link and a report file name. The ViewModel keeps no state of its own, since every member
 * is a nested static class or a static method. Every row type except EventRow is immutable, with
 * public final fields set once in its constructor.
 */
package com.app.rtt.reports;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import androidx.lifecycle.ViewModel;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.DeviceModel;

import java.util.List;
import java.util.Locale;

/**
 * The rows of each report type, the loaded data they are built from, and the failures that the
 * builders return.
 */
public class ReportViewModel extends ViewModel {

    /**
     * A mutable row filled one setter at a time. Its strings start as "" and noteType and event
     * start as -1, so a field that is never set reads as empty or -1 rather than null. Latitude
     * and longitude start at 0.0.
     */
    public static class EventRow {
        private String imei = "";
        private String deviceName = "";
        private String date = "";
        private String time = "";
        private String eventDate = "";
        private String eventTime = "";
        private String description = "";
        private int noteType = -1;
        private int event = -1;
        private double latitude;
        private double longitude;
        private String address = "";
        private String link = "";

        public String getImei() { return imei; }
        public void setImei(String imei) { this.imei = imei; }
        public String getDeviceName() { return deviceName; }
        public void setDeviceName(String deviceName) { this.deviceName = deviceName; }
        public String getDate() { return date; }
        public void setDate(String date) { this.date = date; }
        public String getTime() { return time; }
        public void setTime(String time) { this.time = time; }
        public String getEventDate() { return eventDate; }
        public void setEventDate(String eventDate) { this.eventDate = eventDate; }
        public String getEventTime() { return eventTime; }
        public void setEventTime(String eventTime) { this.eventTime = eventTime; }
        public String getDescription() { return description; }
        public void setDescription(String description) { this.description = description; }
        public int getNoteType() { return noteType; }
        public void setNoteType(int noteType) { this.noteType = noteType; }
        public int getEvent() { return event; }
        public void setEvent(int event) { this.event = event; }
        public double getLatitude() { return latitude; }
        public void setLatitude(double latitude) { this.latitude = latitude; }
        public double getLongitude() { return longitude; }
        public void setLongitude(double longitude) { this.longitude = longitude; }
        public String getAddress() { return address; }
        public void setAddress(String address) { this.address = address; }
        public String getLink() { return link; }
        public void setLink(String link) { this.link = link; }
    }

    /** A movement ("move") or stop ("stop") interval of a track. */
    public static class MovementRow {
        /**
         * Set only through the constructor, so a row never changes after it is built.
         */
        public final String state, start, end, address;
        public final long seconds;
        public final double distanceKm, avgSpeed, maxSpeed;

        public MovementRow(String state, String start, String end, long seconds, double distanceKm,
                           double avgSpeed, double maxSpeed, String address) {
            this.state = state;
            this.start = start;
            this.end = end;
            this.seconds = seconds;
            this.distanceKm = distanceKm;
            this.avgSpeed = avgSpeed;
            this.maxSpeed = maxSpeed;
            this.address = address;
        }
    }

    /** One stay inside a zone: entry and exit time ("" while still inside at the track's end). */
    public static class GeoRow {
        public final String zone, entry, exit;
        public final long seconds;

        public GeoRow(String zone, String entry, String exit, long seconds) {
            this.zone = zone;
            this.entry = entry;
            this.exit = exit;
            this.seconds = seconds;
        }
    }

    /** One interval in which the engine parameter is on. */
    public static class MotoRow {
        public final String start, end;
        public final long seconds;

        public MotoRow(String start, String end, long seconds) {
            this.start = start;
            this.end = end;
            this.seconds = seconds;
        }
    }

    /** The fuel level at a point; event "fill" or "drain" with its amount where the level jumps. */
    public static class OilSensorRow {
        public final String time, event;
        public final double level, amount;

        public OilSensorRow(String time, double level, String event, double amount) {
            this.time = time;
            this.level = level;
            this.event = event;
            this.amount = amount;
        }
    }

    public static class ParamRow {
        public final String time, name, value;

        public ParamRow(String time, String name, String value) {
            this.time = time;
            this.name = name;
            this.value = value;
        }
    }

    public static class StatRow {
        public final String id, value;

        public StatRow(String id, String value) {
            this.id = id;
            this.value = value;
        }
    }

    /** The points of one tracker for the period, or why there are none. */
    public static class TrackData {
        /**
         * These are the three codes a TrackData result can hold. Only RESULT_OK is meant to come
         * with usable points; the other two say why the point list gives no track.
         */
        public static final int RESULT_OK = 0;
        public static final int RESULT_NO_TRACK = 1;
        public static final int RESULT_NO_INTERNET = 2;

        private final Commons.DeviceInfo tracker;
        private final List<DeviceModel> points;
        private final int result;

        public TrackData(Commons.DeviceInfo tracker, List<DeviceModel> points, int result) {
            this.tracker = tracker;
            this.points = points;
            this.result = result;
        }

        public Commons.DeviceInfo getTracker() { return tracker; }
        public List<DeviceModel> getPoints() { return points; }
        public int getResult() { return result; }
    }

    /** A circular zone: centre and radius in metres. */
    public static class Zone {
        public final String name;
        public final double lat, lng, radius;

        public Zone(String name, double lat, double lng, double radius) {
            this.name = name;
            this.lat = lat;
            this.lng = lng;
            this.radius = radius;
        }
    }

    /** The zones of one tracker; result 1 when they were loaded. */
    public static class TrackerZones {
        private final Commons.DeviceInfo tracker;
        private final List<Zone> zones;
        /**
         * Unlike TrackData, where 0 means success, the class comment gives 1 as success here. The
         * two classes' codes must not be mixed or compared with each other.
         */
        private final int result;

        public TrackerZones(Commons.DeviceInfo tracker, List<Zone> zones, int result) {
            this.tracker = tracker;
            this.zones = zones;
            this.result = result;
        }

        public Commons.DeviceInfo getTracker() { return tracker; }
        public List<Zone> getZones() { return zones; }
        public int getResult() { return result; }
    }

    /** What a report builder returns; null means success, a subclass names the failure. */
    public static class ReportResult {
        /**
         * A failure keeps the builder's numeric code together with the Report it concerns.
         */
        public final int result;
        public final Report report;

        public ReportResult(int result, Report report) {
            this.result = result;
            this.report = report;
        }
    }

    /**
     * Each failure subclass only forwards to ReportResult and adds no fields. Its class alone
     * tells the caller which builder failed, for example by an instanceof test.
     */
    public static class ParamReportFailure extends ReportResult {
        public ParamReportFailure(int result, Report report) { super(result, report); }
    }

    public static class EventReportFailure extends ReportResult {
        public EventReportFailure(int result, Report report) { super(result, report); }
    }

    public static class OilReportFailure extends ReportResult {
        public OilReportFailure(int result, Report report) { super(result, report); }
    }

    public static class MotoReportFailure extends ReportResult {
        public MotoReportFailure(int result, Report report) { super(result, report); }
    }

    public static class GeoReportFailure extends ReportResult {
        public GeoReportFailure(int result, Report report) { super(result, report); }
    }

    /** The address of a position from Android's Geocoder; its coordinates when none is found. */
    public static String getAddress(Context context, double lat, double lng) {
        // Any exception from the geocoder is swallowed and leads to the coordinate fallback below.
        // For example, Geocoder throws IOException when the network or its service fails, and
        // IllegalArgumentException for out-of-range coordinates.
        try {
            // Where no geocoder backend exists, the lookup is skipped and the coordinates are
            // returned.
            if (Geocoder.isPresent()) {
                // Asks for at most one match. This Geocoder call is synchronous and may use the
                // network, so callers should run it off the UI thread.
                List<Address> found = new Geocoder(context, Locale.getDefault()).getFromLocation(lat, lng, 1);
                // A null list, an empty list and a first match without an address line all fall
                // through to the coordinate string.
                if (found != null && !found.isEmpty() && found.get(0).getAddressLine(0) != null)
                    return found.get(0).getAddressLine(0);
            }
        } catch (Exception ignored) {
        }
        // Locale.US keeps '.' as the decimal separator on any device locale. For example, 55.7558
        // and 37.6173 become "55.755800, 37.617300".
        return String.format(Locale.US, "%.6f, %.6f", lat, lng);
    }

    /** A link that opens the position on a map. */
    public static String getMapLink(Context context, double lat, double lng, boolean isHosting) {
        // Formatted with Locale.US so that the decimal points stay valid in the URL. Each
        // coordinate is inserted twice: once for the marker and once for the map's centre.
        return String.format(Locale.US, "https://www.openstreetmap.org/?mlat=%.6f&mlon=%.6f#map=16/%.6f/%.6f", lat, lng, lat, lng);
    }

    /** The period part of a report file's name: "start" for one day, else "start_stop". */
    public static String getDatesForReportFile(String start, String stop) {
        // For equal dates the result is just start, and otherwise the two are joined with an
        // underscore, so "A" and "B" give "A_B". A null start throws NullPointerException.
        return start.equals(stop) ? start : start + "_" + stop;
    }
}
