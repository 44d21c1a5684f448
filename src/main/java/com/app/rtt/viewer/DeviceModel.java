/*
 * Holds one track point; fromJson is the only place its fields are filled. Every key is read with
 * opt getters, so missing keys give 0 or "" rather than an exception. For the inputs, a null slot
 * means the key was absent: the hasIn methods report that, and the getIn methods turn null into
 * "".
 */
package com.app.rtt.viewer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One track point of a tracker as the server's track JSON gives it: date "d", time "t", position,
 * speed, altitude, battery, satellites "gps", temperature, GSM level, inputs "in" {"1".."9"},
 * external battery "ext" and the extra parameters "big" [{id, name, value, type}].
 */
public class DeviceModel {
    private String date = "";
    private String time = "";
    private double latitude;
    private double longitude;
    private double speed;
    private double altitude;
    private String battery = "";
    private int gpsquantity;
    private int temper;
    private int gsmlevel;
    /**
     * Slot n-1 holds input n, for n from 1 to 9.
     */
    private final String[] inputs = new String[9];
    private String extbattery = "";
    private final ArrayList<BigData> bigData = new ArrayList<>();

    public static class BigData {
        private final String id;
        private final String name;
        private final String value;
        private final String dataType;

        public BigData(String id, String name, String value, String dataType) {
            this.id = id;
            this.name = name;
            this.value = value;
            this.dataType = dataType;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public String getDataType() {
            return dataType;
        }
    }

    public static DeviceModel fromJson(JSONObject o) {
        DeviceModel m = new DeviceModel();
        // optString without a fallback gives "" when the key is missing.
        m.date = o.optString("d");
        m.time = o.optString("t");
        // A missing or non-numeric value falls back to 0.
        m.latitude = o.optDouble("lat", 0);
        m.longitude = o.optDouble("lng", 0);
        m.speed = o.optDouble("speed", 0);
        m.altitude = o.optDouble("alt", 0);
        m.battery = o.optString("bat");
        // optInt gives 0 for a missing key.
        m.gpsquantity = o.optInt("gps");
        m.temper = o.optInt("temper");
        m.gsmlevel = o.optInt("gsm");
        m.extbattery = o.optString("ext");
        JSONObject in = o.optJSONObject("in");
        for (int i = 0; i < 9; i++) {
            // Example: "in" {"1":"0","3":"1"} sets slot 0 to "0", slot 1 to null and slot 2 to
            // "1". When there is no "in" object, all nine slots are null.
            m.inputs[i] = in != null && in.has(String.valueOf(i + 1)) ? in.optString(String.valueOf(i + 1)) : null;
        }
        JSONArray big = o.optJSONArray("big");
        // Without a "big" array the loop runs zero times and bigData stays empty.
        for (int i = 0; big != null && i < big.length(); i++) {
            JSONObject b = big.optJSONObject(i);
            m.bigData.add(new BigData(b.optString("id"), b.optString("name"), b.optString("value"), b.optString("type")));
        }
        return m;
    }

    public String getDate() {
        return date;
    }

    /** "HH:mm:ss". */
    public String getTime() {
        return time;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getSpeed() {
        return speed;
    }

    public double getAltitude() {
        return altitude;
    }

    public String getBattery() {
        return battery;
    }

    public int getGpsquantity() {
        return gpsquantity;
    }

    public int getTemper() {
        return temper;
    }

    public int getGsmlevel() {
        return gsmlevel;
    }

    public String getExtbattery() {
        return extbattery;
    }

    /**
     * Returns the list held by this object, so changes to it change the model.
     */
    public ArrayList<BigData> getBigData() {
        return bigData;
    }

    /**
     * n must be 1..9; other values go outside the array.
     */
    private String in(int n) {
        return inputs[n - 1] == null ? "" : inputs[n - 1];
    }

    public String getIn1() { return in(1); }
    public String getIn2() { return in(2); }
    public String getIn3() { return in(3); }
    public String getIn4() { return in(4); }
    public String getIn5() { return in(5); }
    public String getIn6() { return in(6); }
    public String getIn7() { return in(7); }
    public String getIn8() { return in(8); }
    public String getIn9() { return in(9); }

    /**
     * Unlike getIn1, this tells an absent input apart from one with an empty value.
     */
    public boolean hasIn1() { return inputs[0] != null; }
    public boolean hasIn2() { return inputs[1] != null; }
    public boolean hasIn3() { return inputs[2] != null; }
    public boolean hasIn4() { return inputs[3] != null; }
    public boolean hasIn5() { return inputs[4] != null; }
    public boolean hasIn6() { return inputs[5] != null; }
    public boolean hasIn7() { return inputs[6] != null; }
    public boolean hasIn8() { return inputs[7] != null; }
    public boolean hasIn9() { return inputs[8] != null; }
}
