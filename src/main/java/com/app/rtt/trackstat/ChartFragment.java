/*
 * Plots chosen telemetry readings of a track's points as lines, and for a tapped point moves the
 * map to it and shows its values. setAllParams takes the point list from the fragment tagged
 * "trackfragment", getChartParams builds an ordered map of the series the track actually carries,
 * and showChartParamsDialog lets the user tick series and pick the x scale before createChart
 * rebuilds the chart. A series is identified by its position in that map's insertion order. The
 * same positions key the selection array, the dialog rows, the line colors and the tap label, so
 * all of them must come from the same map content. The chart stays hidden behind a help layout
 * until the first apply, and its x axis is either the point index or the point time parsed as
 * HH:mm:ss.
 */
package com.app.rtt.trackstat;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.viewer.Activity_Main;
import com.app.rtt.viewer.DeviceModel;
import com.app.rtt.viewer.R;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.lib.customtools.CustomTools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.osmdroid.util.GeoPoint;

/**
 * The point list, the series map, the selection and the x mode live in fields, so the dialog, the
 * adapter, both axis formatters and createChart all read and write the same objects.
 */
public class ChartFragment extends Fragment {
    private View mView;
    private SharedPreferences mPreferences;
    private LineChart lineChart;
    private TextView availableText;
    private RelativeLayout helpLayout;
    private TextView pointLabel;
    /**
     * Track points supplied by the track fragment. The field stays null until setAllParams finds
     * that fragment, and each method that walks it checks for null or empty first.
     */
    private ArrayList<DeviceModel> points;
    /**
     * Maps series key to display name, in insertion order. That order gives each series the
     * position used by selectedAxis, the adapter rows and the key array in createChart.
     */
    private LinkedHashMap<String, String>chartValues = new LinkedHashMap<>();
    /**
     * Selected series, keyed by position in chartValues; an entry holding true means the series is
     * drawn. The dialog rows and the y-axis formatter both read it directly, and entries are
     * deleted rather than set false, so its size is the number of ticked series.
     */
    private SparseBooleanArray selectedAxis = new SparseBooleanArray();
    private XAxis xAxis;
    private YAxis yAxisLeft, yAxisRight;
    /**
     * One x value per point, parallel to points: either the index or the parsed time in
     * milliseconds. It is rebuilt at the start of every createChart.
     */
    private ArrayList<Long> xValues = new ArrayList<>();
    /**
     * True plots against time of day and false against the point index. The dialog checkbox sets
     * it, and both formatters and the tap handler read it.
     */
    private boolean isXaxis = false;
    /**
     * Data sets built by the latest createChart, which clears and refills the list.
     */
    private ArrayList<ILineDataSet> dataList = new ArrayList<>();
    /**
     * Line colors, used in series order. createChart and the tap label both wrap their counter at
     * this list's size, so a label part's color matches its line.
     */
    private ArrayList<Integer>colorList = new ArrayList<>();

    /**
     * Public no-argument constructor, which the fragment framework needs to re-create the
     * fragment.
     */
    public ChartFragment() {    }

    /**
     * Inflates the layout, fills the color list, sets up the axes, formatters and touch handling,
     * then calls setAllParams to load the points. It must run before the other methods, since they
     * use the views and preferences found here.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.chart_pager_layout, container, false);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        colorList.add(Color.rgb(31, 119, 180));
        colorList.add(Color.rgb(255, 127, 14));
        colorList.add(Color.rgb(44, 160, 44));
        colorList.add(Color.rgb(214, 39, 40));
        colorList.add(Color.rgb(148, 103, 189));
        colorList.add(Color.rgb(140, 86, 75));
        colorList.add(Color.rgb(227, 119, 194));
        colorList.add(Color.rgb(127, 127, 127));
        colorList.add(Color.rgb(188, 189, 34));

        lineChart = mView.findViewById(R.id.chart);
        availableText = mView.findViewById(R.id.warning_text);
        helpLayout = mView.findViewById(R.id.help_layout);
        pointLabel = mView.findViewById(R.id.point_text);

        // The chart shows this text whenever it holds no data, including before the first apply
        // and for a track with no points.
        lineChart.setNoDataText(getString(R.string.track_info_nodata));
        lineChart.setNoDataTextColor(Color.parseColor("#868686"));
        lineChart.getLegend().setWordWrapEnabled(true);
        xAxis = lineChart.getXAxis();
        xAxis.setGranularity(1f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Builds the x label. In time mode the float is taken as milliseconds and formatted back
        // to HH:mm:ss. In index mode the label is the stored time string of the point at that
        // index.
        ValueFormatter xAxisFormatter = new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // A new pattern object is made for each label with the default time zone, like the
                // parse in createChart, so a parsed time formats back to its original text.
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
                if(isXaxis){
                    try {
                        return dateFormat.format((long)value);
                    }catch (Exception ex){return "";}
                }else {
                    try {
                        // The cast truncates the position, so 3.7 is labeled with points.get(3). A
                        // value past the end of the list, or a null list, throws; the exception is
                        // caught and gives an empty label.
                        return String.valueOf(points.get((int) value).getTime());
                    } catch (Exception ex) {
                        return "";
                    }
                }
            }
        };
        xAxis.setValueFormatter(xAxisFormatter);
        xAxis.setTextColor(getResources().getColor(R.color.color_text));
        // This call replaces the granularity of 1 set above, so the axis may put labels at tenths.
        // In index mode each of them takes the label of the truncated index.
        xAxis.setGranularity(0.1f);
        lineChart.setVisibleXRangeMaximum(10);

        yAxisRight = lineChart.getAxisRight();
        yAxisLeft = lineChart.getAxisLeft();
        // Only the left axis is shown. Data sets are plotted against the left axis by default, so
        // all selected series share one scale.
        yAxisRight.setEnabled(false);
        yAxisLeft.setEnabled(true);
        yAxisLeft.setTextColor(getResources().getColor(R.color.color_text));
        // The y label normally uses the default number format. When exactly one series is ticked,
        // counter walks chartValues in order, so it matches the positions in selectedAxis. If that
        // one selected position holds "tinternet", whole codes become names: with "tinternet" at
        // position 7 and only position 7 ticked, a tick at 5 reads "4G LTE". A tick between codes,
        // such as 2.5, gets an empty label.
        yAxisLeft.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // With only the connection type selected, show its names instead of numbers
                if(selectedAxis.size() == 1){
                    int counter = 0;
                    for (Map.Entry<String, String> item : chartValues.entrySet()){
                        if(item.getKey().equals("tinternet")){
                            if(selectedAxis.get(counter)){
                                String state = "";
                                // Each comparison is an exact float test, so only the whole values
                                // 0 to 6 get a name; any other tick value keeps the empty string.
                                if(value == 0){
                                    state = "WiFi";
                                }if(value == 1){
                                    state = "Mobile";
                                }if(value == 2){
                                    state = "GPRS";
                                }if(value == 3){
                                    state = "2G";
                                }if(value == 4){
                                    state = "3G";
                                }if(value == 5){
                                    state = "4G LTE";
                                }if(value == 6){
                                    state = "5G";
                                }
                                return state;
                            }
                        }
                        counter++;
                    }
                }
                return super.getFormattedValue(value);
            }
        });

        lineChart.getDescription().setText("");
        lineChart.getLegend().setTextColor(getResources().getColor(R.color.color_text));
        // Decides for each gesture whether the parent view may take the touch away from the chart.
        // On press, if neither end of the data is in view, the parent is blocked so a sideways
        // drag pans the chart. An end counts as in view after rounding the visible bound: a
        // highest visible x of 48.6 against a data maximum of 49 counts as being at the right end.
        lineChart.setOnTouchListener(new View.OnTouchListener() {
            private float x = 0, y = 0;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Keep the parent from intercepting swipes while the chart can still scroll
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    x = event.getX(); y = event.getY();
                    if((lineChart.getXChartMax() != Math.round(lineChart.getHighestVisibleX())
                                    && (lineChart.getXChartMin() != Math.round(lineChart.getLowestVisibleX())))){
                        lineChart.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                // During a move the parent is blocked in two cases: at the right end with the
                // finger moving right, or at the left end with the finger moving left. Both drags
                // pan back into the data. A drag toward an end already reached leaves the parent
                // free to take the gesture.
                if(event.getAction() == MotionEvent.ACTION_MOVE){
                    if(lineChart.getXChartMax() == Math.round(lineChart.getHighestVisibleX()) && event.getX() > x){
                        lineChart.getParent().requestDisallowInterceptTouchEvent(true);
                    } else if (lineChart.getXChartMin() == Math.round(lineChart.getLowestVisibleX()) && event.getX() < x){
                        lineChart.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                // Release hands the touch back to the parent for the next gesture.
                if(event.getAction() == MotionEvent.ACTION_UP){
                    lineChart.getParent().requestDisallowInterceptTouchEvent(false);
                }

                // Returning false leaves the event unconsumed, so the chart's own pan and zoom
                // handling still receives it.
                return false;
            }
        });

        // Accepts every drag-and-drop event sent to the chart view.
        lineChart.setOnDragListener((v, event) -> {
            return true;
        });

        setAllParams();
        return  mView;
    }

    /**
     * Two stored preferences decide whether the chart may be shown. A "tarif_type" of 3 or an
     * empty "pref_lgt_login" allows it; otherwise the warning text replaces the chart. When
     * allowed, the method fetches the points, builds the series map, preselects two series and
     * shows the help layout in place of the chart until the user applies. With no login stored,
     * the empty default selects the chart branch.
     */
    public void setAllParams(){
        final int free = mPreferences.getInt("tarif_type", 4);
        if(free == 3 || mPreferences.getString("pref_lgt_login", "").equals("")){
            availableText.setVisibility(View.GONE);
            lineChart.setVisibility(View.VISIBLE);

            // The cast assumes the fragment under that tag is a TrackStatFragment. When no such
            // fragment is found, points keeps any list it already held.
            TrackStatFragment fragment = (TrackStatFragment)getActivity().getSupportFragmentManager().findFragmentByTag("trackfragment");
            if(fragment != null){
                points = fragment.getPoints();
            }
            // With no points nothing is built, and the chart stays visible showing its no-data
            // text.
            if(points != null && points.size() != 0) {
                getChartParams();
                if(chartValues.size() != 0){
                    // Positions 0 and 1 are always "speed" and "altitude": getChartParams puts
                    // those two first and only ever removes numbered inputs. So those two series
                    // start selected.
                    selectedAxis.append(0, true);
                    selectedAxis.append(1, true);
                    helpLayout.setVisibility(View.VISIBLE);
                    lineChart.setVisibility(View.GONE);
                }
            }
        }else {
            availableText.setVisibility(View.VISIBLE);
            availableText.setText(getString(R.string.delete_tarif_error));
            lineChart.setVisibility(View.GONE);
        }
    }

    /**
     * Running minimum. On the first step it returns the new value; after that it returns the
     * smaller of the two. Values 10, 4, 7 give 10, then 4, then 4.
     */
    private int minValue(int min, int currentValue, boolean firstStep){
        if(firstStep){
            return currentValue;
        }
        if(min > currentValue){
            return currentValue;
        }else {
            return min;
        }
    }

    /**
     * Running maximum, the mirror of minValue: values 3, 9, 5 give 3, then 9, then 9. Both take
     * ints, so callers truncate first and a speed of 12.9 counts as 12.
     */
    private int maxValue(int max, int currentValue, boolean firstStep){
        if(firstStep){
            return currentValue;
        }
        if(max < currentValue){
            return currentValue;
        }else {
            return max;
        }
    }

    /**
     * Rebuilds the chart from points and the current selection. It first fills the x values, then
     * builds one data set per ticked series in chartValues order while tracking one y range across
     * all of them, and finally sets the axis bounds. The dialog's apply button calls it.
     */
    private void createChart() {
        pointLabel.setText("");
        // The help layout is swapped for the chart before the empty check, so a track without
        // points shows the chart's no-data text.
        helpLayout.setVisibility(View.GONE);
        lineChart.setVisibility(View.VISIBLE);
        if(points == null || points.size() == 0) return;

        xValues.clear();
        dataList.clear();
        // Clearing the chart, together with dataList, removes every series from an earlier apply
        // before the new ones are added.
        lineChart.clear();
        // Both stay 0 when no series is selected, and the bounds step at the end treats 0 as
        // unset.
        float axisMin = 0;
        float axisMax = 0;
        int index = 0;
        // Same HH:mm:ss pattern as the x formatter. The tap handler below also uses it to turn a
        // selected x back into text.
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
        // Shared by all selected series, so the axis range covers every one of them
        boolean firstIndex = true;
        for (int i = 0; i < points.size(); i++){
            // Parsing only HH:mm:ss gives a millisecond value within a single day. A time string
            // that fails to parse leaves that point's x at 0.
            if(isXaxis){
                long time = 0;
                try {
                    time = df.parse(points.get(i).getTime()).getTime();
                } catch (Exception e) { e.printStackTrace(); }
                xValues.add(time);
            }else {
                xValues.add((long)i);
            }
        }

        // Keys come in the same order as the adapter's snapshot, so index i here is the row
        // position whose tick is stored in selectedAxis.
        Object[] keys = chartValues.keySet().toArray();
        for (int i = 0; i < keys.length; i++) {
            if (selectedAxis.get(i)) {
                ArrayList<Entry> entryList = new ArrayList<>();
                for (int j = 0; j < this.points.size(); j++) {
                    DeviceModel point = points.get(j);
                    // x is read from xValues at the same index, so every series of one point
                    // shares one x.
                    long x = xValues.get(j);
                    if (keys[i].toString().equals("speed")) {
                        // Each reading is truncated to int before comparison, so the running range
                        // is kept in whole units.
                        axisMin = minValue((int)axisMin, (int) point.getSpeed(), firstIndex);
                        axisMax = maxValue((int)axisMax, (int) point.getSpeed(), firstIndex);
                        entryList.add(new Entry(x, (float) point.getSpeed()));
                    }else
                    if (keys[i].toString().equals("altitude")) {
                        axisMin = minValue((int)axisMin, (int) point.getAltitude(), firstIndex);
                        axisMax = maxValue((int)axisMax, (int) point.getAltitude(), firstIndex);
                        entryList.add(new Entry(x, (float) point.getAltitude()));
                    }else
                    if (keys[i].toString().equals("battery")) {
                        // A text reading that fails to parse is plotted as 0 and also enters the
                        // range as 0.
                        float value = 0;
                        try {
                            value = Float.valueOf(point.getBattery());
                        }catch (NumberFormatException ex){ex.printStackTrace();}
                        axisMin = minValue((int)axisMin, (int) value, firstIndex);
                        axisMax = maxValue((int)axisMax, (int) value, firstIndex);
                        entryList.add(new Entry(x, value));
                    }else
                    if (keys[i].toString().equals("gps")) {
                        axisMin = minValue((int)axisMin, (int) point.getGpsquantity(), firstIndex);
                        axisMax = maxValue((int)axisMax, (int) point.getGpsquantity(), firstIndex);
                        entryList.add(new Entry(x, (float) point.getGpsquantity()));
                    }else
                    if (keys[i].toString().equals("temper")) {
                        axisMin = minValue((int)axisMin, (int) point.getTemper(), firstIndex);
                        axisMax = maxValue((int)axisMax, (int) point.getTemper(), firstIndex);
                        entryList.add(new Entry(x, (float) point.getTemper()));
                    }else
                    if (keys[i].toString().equals("gsm")) {
                        axisMin = minValue((int)axisMin, (int) point.getGsmlevel(), firstIndex);
                        axisMax = maxValue((int)axisMax, (int) point.getGsmlevel(), firstIndex);
                        entryList.add(new Entry(x, (float) point.getGsmlevel()));
                    }else
                    if (keys[i].toString().equals("in1")) {
                        float value = 0;
                        try {
                            value = Float.valueOf(point.getIn1());
                        }catch (NumberFormatException ex){ex.printStackTrace();}
                        axisMin = minValue((int)axisMin, (int) value, firstIndex);
                        axisMax = maxValue((int)axisMax, (int) value, firstIndex);
                        entryList.add(new Entry(x, value));
                    }else
                    if (keys[i].toString().equals("in2")) {
                        float value = 0;
                        try {
                            value = Float.valueOf(point.getIn2());
                        }catch (NumberFormatException ex){ex.printStackTrace();}
                        axisMin = minValue((int)axisMin, (int) value, firstIndex);
                        axisMax = maxValue((int)axisMax, (int) value, firstIndex);
                        entryList.add(new Entry(x, value));
                    }else
                    if (keys[i].toString().equals("in3")) {
                        float value = 0;
                        try {
                            value = Float.valueOf(point.getIn3());
                        }catch (NumberFormatException ex){ex.printStackTrace();}
                        axisMin = minValue((int)axisMin, (int) value, firstIndex);
                        axisMax = maxValue((int)axisMax, (int) value, firstIndex);
                        entryList.add(new Entry(x, value));
                    }else
                    if (keys[i].toString().equals("in4")) {
                        float value = 0;
                        try {
                            value = Float.valueOf(point.getIn4());
                        }catch (NumberFormatException ex){ex.printStackTrace();}
                        axisMin = minValue((int)axisMin, (int) value, firstIndex);
                        axisMax = maxValue((int)axisMax, (int) value, firstIndex);
                        entryList.add(new Entry(x, value));
                    }else if (keys[i].toString().equals("in5")) {
                        float value = 0;
                        try {
                            value = Float.valueOf(point.getIn5());
                        }catch (NumberFormatException ex){ex.printStackTrace();}
                        axisMin = minValue((int)axisMin, (int) value, firstIndex);
                        axisMax = maxValue((int)axisMax, (int) value, firstIndex);
                        entryList.add(new Entry(x, value));
                    }else
                    if (keys[i].toString().equals("in6")) {
                        float value = 0;
                        try {
                            value = Float.valueOf(point.getIn6());
                        }catch (NumberFormatException ex){ex.printStackTrace();}
                        axisMin = minValue((int)axisMin, (int) value, firstIndex);
                        axisMax = maxValue((int)axisMax, (int) value, firstIndex);
                        entryList.add(new Entry(x, value));
                    }else
                    if (keys[i].toString().equals("in7")) {
                        float value = 0;
                        try {
                            value = Float.valueOf(point.getIn7());
                        }catch (NumberFormatException ex){ex.printStackTrace();}
                        axisMin = minValue((int)axisMin, (int) value, firstIndex);
                        axisMax = maxValue((int)axisMax, (int) value, firstIndex);
                        entryList.add(new Entry(x, value));
                    }else
                    if (keys[i].toString().equals("in8")) {
                        float value = 0;
                        try {
                            value = Float.valueOf(point.getIn8());
                        }catch (NumberFormatException ex){ex.printStackTrace();}
                        axisMin = minValue((int)axisMin, (int) value, firstIndex);
                        axisMax = maxValue((int)axisMax, (int) value, firstIndex);
                        entryList.add(new Entry(x, value));
                    }else
                    if (keys[i].toString().equals("in9")) {
                        float value = 0;
                        try {
                            value = Float.valueOf(point.getIn9());
                        }catch (NumberFormatException ex){ex.printStackTrace();}
                        axisMin = minValue((int)axisMin, (int) value, firstIndex);
                        axisMax = maxValue((int)axisMax, (int) value, firstIndex);
                        entryList.add(new Entry(x, value));
                    }else
                    if (keys[i].toString().equals("extbattery")) {
                        float value = 0;
                        try {
                            value = Float.valueOf(point.getExtbattery());
                        }catch (NumberFormatException ex){ex.printStackTrace();}
                        axisMin = minValue((int)axisMin, (int) value, firstIndex);
                        axisMax = maxValue((int)axisMax, (int) value, firstIndex);
                        entryList.add(new Entry(x, value));
                    } else {
                        // Any other key reads its value from the point's extra data entries with a
                        // matching id, and an empty value becomes 0. Each match advances x by one,
                        // so a second matching entry in the same point is plotted one unit further
                        // right. A point with no match adds no entry to that series.
                        for (DeviceModel.BigData data : point.getBigData()) {
                            if (keys[i].toString().equals(data.getId())) {
                                float value = 0;
                                if (!data.getValue().equals("")) {
                                    try {
                                        value = Float.valueOf(data.getValue());
                                    } catch (NumberFormatException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                axisMin = minValue((int)axisMin, (int) value, firstIndex);
                                axisMax = maxValue((int)axisMax, (int) value, firstIndex);
                                entryList.add(new Entry(x, value));
                                x++;
                            }
                        }
                    }
                    // Cleared after the first point of the first selected series, so later series
                    // widen the same range instead of starting a new one. For example, speed 0 to
                    // 60 and altitude 120 to 180 selected together give 0 to 180 before padding.
                    firstIndex = false;
                }

                // The legend shows the display name, not the key.
                LineDataSet dataSet = new LineDataSet(entryList, chartValues.get(keys[i]));
                dataSet.setColor(colorList.get(index));
                dataSet.setValueTextColor(colorList.get(index));
                // Lines are drawn without point markers.
                dataSet.setDrawCircles(false);
                dataSet.setCircleColor(getResources().getColor(R.color.colorPrimaryGreen));
                LineData lineData = new LineData(dataSet);
                lineData.setDrawValues(false);
                dataList.add(dataSet);
                index++;
                // Wraps the color counter. With nine colors, the tenth series gets the first color
                // again.
                if(index == colorList.size()) index = 0;

                // The chart is given the growing list after each series, so after the loop it
                // holds every selected series. The listener is likewise set again for each series,
                // and the last one set stays.
                LineData data = new LineData(dataList);
                lineChart.setData(data);
                lineChart.animateX(100);
                lineChart.setScaleMinima(1f, 1f);
                // Centers the view on x equal to the point count. In index mode that is just past
                // the last point, so the chart opens at the end of the track.
                lineChart.centerViewTo(points.size(), 1, yAxisLeft.getAxisDependency());
                // Finds the point behind the selected entry and moves the map to it through the
                // host activity. It then writes a label with the point's time and each selected
                // series' value, with each series name in its line color.
                lineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                    @Override
                    public void onValueSelected(Entry e, Highlight h) {
                        if(isXaxis){
                            // The x is rounded to whole milliseconds and formatted back to
                            // HH:mm:ss, and the first point with the same time text is used. When
                            // two points share a second, the earlier one wins. With no match, the
                            // method returns and neither the map nor the label changes.
                            long time = Math.round(e.getX());
                            String date = df.format(time);
                            DeviceModel point = null;
                            for (DeviceModel item : points){
                                if(item.getTime().equals(date)){
                                    point = item;
                                    break;
                                }
                            }
                            if(point == null) return;
                            GeoPoint geoPoint = new GeoPoint(point.getLatitude(), point.getLongitude());
                            // The cast requires the host activity to be an Activity_Main.
                            if (getActivity() != null){
                                ((Activity_Main)getActivity()).moveToMapPosition(geoPoint, new DeviceModel());
                            }

                            SpannableStringBuilder builder = new SpannableStringBuilder();
                            builder.append(date);
                            builder.append(" - ");

                            // index walks every position in chartValues to test its selection.
                            // itemIndex counts only selected series, so it follows the same color
                            // order as createChart.
                            int index = 0;
                            int itemIndex =0;
                            for (Map.Entry<String, String> item : chartValues.entrySet()){
                                if(selectedAxis.get(index++)){
                                    SpannableString spannableString = new SpannableString(item.getValue() + ": ");
                                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(colorList.get(itemIndex));
                                    StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                                    spannableString.setSpan(colorSpan, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    spannableString.setSpan(boldSpan, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    builder.append(spannableString);
                                    itemIndex++;
                                    if(itemIndex == colorList.size()) itemIndex = 0;

                                    // Values come from the point object, not from the chart entry,
                                    // so a speed of 12.9 shows as 12.9 even though the axis range
                                    // used 12.
                                    if(item.getKey().equals("speed")){
                                        builder.append(String.valueOf(point.getSpeed()));
                                    }else if(item.getKey().equals("altitude")){
                                        builder.append(String.valueOf(point.getAltitude()));
                                    }else if(item.getKey().equals("battery")){
                                        float value = 0;
                                        try {
                                            value = Float.valueOf(point.getBattery());
                                        }catch (NumberFormatException ex){ex.printStackTrace();}
                                        builder.append(String.valueOf(value));
                                    }else if(item.getKey().equals("gps")){
                                        builder.append(String.valueOf(point.getGpsquantity()));
                                    }else if(item.getKey().equals("temper")){
                                        builder.append(String.valueOf(point.getTemper()));
                                    }else if(item.getKey().equals("gsm")){
                                        builder.append(String.valueOf(point.getGsmlevel()));
                                    }else if(item.getKey().equals("in1")){
                                        float value = 0;
                                        try {
                                            value = Float.valueOf(point.getIn1());
                                        }catch (NumberFormatException ex){ex.printStackTrace();}
                                        builder.append(String.valueOf(value));
                                    }else if(item.getKey().equals("in2")){
                                        float value = 0;
                                        try {
                                            value = Float.valueOf(point.getIn2());
                                        }catch (NumberFormatException ex){ex.printStackTrace();}
                                        builder.append(String.valueOf(value));
                                    }else if(item.getKey().equals("in3")){
                                        float value = 0;
                                        try {
                                            value = Float.valueOf(point.getIn3());
                                        }catch (NumberFormatException ex){ex.printStackTrace();}
                                        builder.append(String.valueOf(value));
                                    }else if(item.getKey().equals("in4")){
                                        float value = 0;
                                        try {
                                            value = Float.valueOf(point.getIn4());
                                        }catch (NumberFormatException ex){ex.printStackTrace();}
                                        builder.append(String.valueOf(value));
                                    }else if(item.getKey().equals("in5")){
                                        float value = 0;
                                        try {
                                            value = Float.valueOf(point.getIn5());
                                        }catch (NumberFormatException ex){ex.printStackTrace();}
                                        builder.append(String.valueOf(value));
                                    }else if(item.getKey().equals("in6")){
                                        float value = 0;
                                        try {
                                            value = Float.valueOf(point.getIn6());
                                        }catch (NumberFormatException ex){ex.printStackTrace();}
                                        builder.append(String.valueOf(value));
                                    }else if(item.getKey().equals("in7")){
                                        float value = 0;
                                        try {
                                            value = Float.valueOf(point.getIn7());
                                        }catch (NumberFormatException ex){ex.printStackTrace();}
                                        builder.append(String.valueOf(value));
                                    }else if(item.getKey().equals("in8")){
                                        float value = 0;
                                        try {
                                            value = Float.valueOf(point.getIn8());
                                        }catch (NumberFormatException ex){ex.printStackTrace();}
                                        builder.append(String.valueOf(value));
                                    }else if(item.getKey().equals("in9")){
                                        float value = 0;
                                        try {
                                            value = Float.valueOf(point.getIn9());
                                        }catch (NumberFormatException ex){ex.printStackTrace();}
                                        builder.append(String.valueOf(value));
                                    }else if(item.getKey().equals("extbattery")){
                                        float value = 0;
                                        try {
                                            value = Float.valueOf(point.getExtbattery());
                                        }catch (NumberFormatException ex){ex.printStackTrace();}
                                        builder.append(String.valueOf(value));
                                    }else {
                                        for (DeviceModel.BigData data : point.getBigData()){
                                            if(item.getKey().equals(data.getId())){
                                                float value = 0;
                                                if(!data.getValue().equals("")){
                                                    try {
                                                        value = Float.valueOf(data.getValue());
                                                    }catch (NumberFormatException ex){ex.printStackTrace();}
                                                }
                                                // For "tinternet", whole codes 0 to 6 are shown as
                                                // names; any other value keeps the starting text
                                                // "2G".
                                                if(item.getKey().equals("tinternet")){
                                                    String state = "2G";
                                                    if(value == 0){
                                                        state = "WiFi";
                                                    }if(value == 1){
                                                        state = "Mobile";
                                                    }if(value == 2){
                                                        state = "GPRS";
                                                    }if(value == 3){
                                                        state = "2G";
                                                    }if(value == 4){
                                                        state = "3G";
                                                    }if(value == 5){
                                                        state = "4G LTE";
                                                    }if(value == 6){
                                                        state = "5G";
                                                    }

                                                    builder.append(state);
                                                }else {
                                                    builder.append(String.valueOf(value));
                                                }
                                            }
                                        }
                                    }
                                    // Each series part ends with "; ", the last one included.
                                    builder.append("; ");
                                }
                            }
                            // Each tap replaces the label text rather than adding to it.
                            pointLabel.setText(builder);
                        }else {
                            // In index mode x rounds to the point's position, e.g. 4.0 selects
                            // points.get(4); an entry shifted past the last point selects the last.
                            DeviceModel point = points.get(Math.min(Math.round(e.getX()), points.size() - 1));
                            GeoPoint geoPoint = new GeoPoint(point.getLatitude(), point.getLongitude());
                            if (getActivity() != null){
                                ((Activity_Main)getActivity()).moveToMapPosition(geoPoint, new DeviceModel());
                            }
                            // Builds the label in the same format as the time branch, but takes
                            // the time text straight from the point.
                            SpannableStringBuilder builder = new SpannableStringBuilder();
                            builder.append(point.getTime());
                            builder.append(" - ");

                            int index = 0;
                            int itemIndex = 0;
                            for (Map.Entry<String, String> item : chartValues.entrySet()){
                                if(selectedAxis.get(index++)){
                                    SpannableString spannableString = new SpannableString(item.getValue() + ": ");
                                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(colorList.get(itemIndex));
                                    StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                                    spannableString.setSpan(colorSpan, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    spannableString.setSpan(boldSpan, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    builder.append(spannableString);
                                    itemIndex++;
                                    if(itemIndex == colorList.size()) itemIndex = 0;
                                    if(item.getKey().equals("speed")){
                                        builder.append(String.valueOf(point.getSpeed()));
                                    }else if(item.getKey().equals("altitude")){
                                        builder.append(String.valueOf(point.getAltitude()));
                                    }else if(item.getKey().equals("battery")){
                                        float value = 0;
                                        try {
                                            value = Float.valueOf(point.getBattery());
                                        }catch (NumberFormatException ex){ex.printStackTrace();}
                                        builder.append(String.valueOf(value));
                                    }else if(item.getKey().equals("gps")){
                                        builder.append(String.valueOf(point.getGpsquantity()));
                                    }else if(item.getKey().equals("temper")){
                                        builder.append(String.valueOf(point.getTemper()));
                                    }else if(item.getKey().equals("gsm")){
                                        builder.append(String.valueOf(point.getGsmlevel()));
                                    }else if(item.getKey().equals("in1")){
                                        float value = 0;
                                        try {
                                            value = Float.valueOf(point.getIn1());
                                        }catch (NumberFormatException ex){ex.printStackTrace();}
                                        builder.append(String.valueOf(value));
                                    }else if(item.getKey().equals("in2")){
                                        float value = 0;
                                        try {
                                            value = Float.valueOf(point.getIn2());
                                        }catch (NumberFormatException ex){ex.printStackTrace();}
                                        builder.append(String.valueOf(value));
                                    }else if(item.getKey().equals("in3")){
                                        float value = 0;
                                        try {
                                            value = Float.valueOf(point.getIn3());
                                        }catch (NumberFormatException ex){ex.printStackTrace();}
                                        builder.append(String.valueOf(value));
                                    }else if(item.getKey().equals("in4")){
                                        float value = 0;
                                        try {
                                            value = Float.valueOf(point.getIn4());
                                        }catch (NumberFormatException ex){ex.printStackTrace();}
                                        builder.append(String.valueOf(value));
                                    }else if(item.getKey().equals("in5")){
                                        float value = 0;
                                        try {
                                            value = Float.valueOf(point.getIn5());
                                        }catch (NumberFormatException ex){ex.printStackTrace();}
                                        builder.append(String.valueOf(value));
                                    }else if(item.getKey().equals("in6")){
                                        float value = 0;
                                        try {
                                            value = Float.valueOf(point.getIn6());
                                        }catch (NumberFormatException ex){ex.printStackTrace();}
                                        builder.append(String.valueOf(value));
                                    }else if(item.getKey().equals("in7")){
                                        float value = 0;
                                        try {
                                            value = Float.valueOf(point.getIn7());
                                        }catch (NumberFormatException ex){ex.printStackTrace();}
                                        builder.append(String.valueOf(value));
                                    }else if(item.getKey().equals("in8")){
                                        float value = 0;
                                        try {
                                            value = Float.valueOf(point.getIn8());
                                        }catch (NumberFormatException ex){ex.printStackTrace();}
                                        builder.append(String.valueOf(value));
                                    }else if(item.getKey().equals("in9")){
                                        float value = 0;
                                        try {
                                            value = Float.valueOf(point.getIn9());
                                        }catch (NumberFormatException ex){ex.printStackTrace();}
                                        builder.append(String.valueOf(value));
                                    }else if(item.getKey().equals("extbattery")){
                                        float value = 0;
                                        try {
                                            value = Float.valueOf(point.getExtbattery());
                                        }catch (NumberFormatException ex){ex.printStackTrace();}
                                        builder.append(String.valueOf(value));
                                    }else {
                                        for (DeviceModel.BigData data : point.getBigData()){
                                            if(item.getKey().equals(data.getId())){
                                                float value = 0;
                                                if(!data.getValue().equals("")){
                                                    try {
                                                        value = Float.valueOf(data.getValue());
                                                    }catch (NumberFormatException ex){ex.printStackTrace();}
                                                }
                                                if(item.getKey().equals("tinternet")){
                                                    String state = "2G";
                                                    if(value == 0){
                                                        state = "WiFi";
                                                    }if(value == 1){
                                                        state = "Mobile";
                                                    }if(value == 2){
                                                        state = "GPRS";
                                                    }if(value == 3){
                                                        state = "2G";
                                                    }if(value == 4){
                                                        state = "3G";
                                                    }if(value == 5){
                                                        state = "4G LTE";
                                                    }if(value == 6){
                                                        state = "5G";
                                                    }

                                                    builder.append(state);
                                                }else {
                                                    builder.append(String.valueOf(value));
                                                }
                                            }
                                        }
                                    }
                                    builder.append("; ");
                                }
                            }
                            pointLabel.setText(builder);
                        }
                    }

                    @Override
                    public void onNothingSelected() {
                        // Clearing the selection empties the label, while the map stays where the
                        // last tap moved it.
                        pointLabel.setText("");
                    }
                });
            }
        }
        // Pads the range by 2 on each side, so min 10 and max 55 give an axis from 8 to 57. A
        // bound that came out exactly 0 is left to the data, not to an earlier apply.
        if(axisMin != 0) yAxisLeft.setAxisMinimum(axisMin - 2); else yAxisLeft.resetAxisMinimum();
        if(axisMax != 0) yAxisLeft.setAxisMaximum(axisMax + 2); else yAxisLeft.resetAxisMaximum();
        lineChart.invalidate();
    }

    /**
     * Opens the bottom sheet for choosing series and the x mode, or shows a toast and returns when
     * there are no points. The adapter edits selectedAxis directly, so ticks change the selection
     * even if the sheet is closed without applying. Only the apply button redraws the chart.
     */
    public void showChartParamsDialog(){
        if(points == null || points.size() == 0){
            CustomTools.ShowToast(getContext(), getString(R.string.track_data_error));
            return;
        }
        final BottomSheetDialog dialog = new BottomSheetDialog(requireActivity());
        dialog.setContentView(R.layout.chart_dialog_layout);
        // A peek height of 0, skipping the collapsed state and starting expanded make the sheet
        // open fully and close in one step instead of stopping half-way.
        dialog.getBehavior().setPeekHeight(0);
        dialog.getBehavior().setSkipCollapsed(true);
        dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

        final Button btnOk = dialog.findViewById(R.id.apply_button);
        RecyclerView recyclerView = dialog.findViewById(R.id.paam_recycler);
        CheckBox xAxisCheckBox = dialog.findViewById(R.id.xaxis_checbox);

        ChartParamsAdapter adapter = new ChartParamsAdapter(chartValues);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        // The listener is set before setChecked, so the stored value reaches isXaxis whenever it
        // changes the box's state, and commit writes the preference synchronously. If the stored
        // value equals the box's current state, the listener does not run and isXaxis keeps its
        // earlier value.
        xAxisCheckBox.setOnCheckedChangeListener((compoundButton, b) -> {
            isXaxis = b;
            mPreferences.edit().putBoolean("sogl_chart_check", b).commit();
        });
        // Defaults to time mode when nothing is stored.
        xAxisCheckBox.setChecked(mPreferences.getBoolean("sogl_chart_check", true));

        btnOk.setOnClickListener(v -> {
            if (dialog != null) {
                dialog.dismiss();
                // The sheet is dismissed first, then the chart is rebuilt with the selection made
                // in it.
                createChart();
            }
        });
        dialog.show();
    }

    /**
     * Rebuilds the series map. The fixed keys go in first, in a set order. Then each extra data
     * entry of type "1" or "2" with a non-empty value is added. Finally the numbered inputs that
     * no point reports are removed, which keeps the remaining entries in their relative order. An
     * extra key seen in several points keeps the name from its first occurrence, and an empty name
     * falls back to the id.
     */
    private void getChartParams(){
        if(points == null || points.size() == 0) return;
        chartValues.clear();
        chartValues.put("speed", getString(R.string.device_info_speed));
        chartValues.put("altitude", getString(R.string.device_info_altitude));
        chartValues.put("battery", getString(R.string.device_chart_battery));
        chartValues.put("gps", getString(R.string.device_info_gps));
        chartValues.put("temper", getString(R.string.device_temp_title));
        chartValues.put("gsm", getString(R.string.device_info_gsm));
        chartValues.put("in1", getString(R.string.device_info_in1));
        chartValues.put("in2", getString(R.string.device_info_in2));
        chartValues.put("in3", getString(R.string.device_info_in3));
        chartValues.put("in4", getString(R.string.device_info_in4));
        chartValues.put("in5", getString(R.string.device_info_in5));
        chartValues.put("in6", getString(R.string.device_info_in6));
        chartValues.put("in7", getString(R.string.device_info_in7));
        chartValues.put("in8", getString(R.string.device_info_in8));
        chartValues.put("in9", getString(R.string.device_info_in9));
        chartValues.put("extbattery", getString(R.string.device_info_extbattery));

        // One flag per numbered input. A flag is set if any point has that input, so an input
        // present in a single point keeps its series.
        boolean in1Param = false;
        boolean in2Param = false;
        boolean in3Param = false;
        boolean in4Param = false;
        boolean in5Param = false;
        boolean in6Param = false;
        boolean in7Param = false;
        boolean in8Param = false;
        boolean in9Param = false;
        for (DeviceModel model : points){
            ArrayList<DeviceModel.BigData> list = model.getBigData();
            if(model.hasIn1()) in1Param = true;
            if(model.hasIn2()) in2Param = true;
            if(model.hasIn3()) in3Param = true;
            if(model.hasIn4()) in4Param = true;
            if(model.hasIn5()) in5Param = true;
            if(model.hasIn6()) in6Param = true;
            if(model.hasIn7()) in7Param = true;
            if(model.hasIn8()) in8Param = true;
            if(model.hasIn9()) in9Param = true;
            for (DeviceModel.BigData data : list){
                // Entries of any other type are never offered as series, and an entry with an
                // empty value is skipped at that point only.
                if (data.getDataType().equals("1") || data.getDataType().equals("2")){
                    if(data.getValue().equals("")) continue;
                    if(!chartValues.containsKey(data.getId())) {
                        chartValues.put(data.getId(), data.getName().equals("") ? data.getId() : data.getName());
                    }
                }
            }
        }

        // Drop the inputs that no point of the track reports
        if(!in1Param) chartValues.remove("in1");
        if(!in2Param) chartValues.remove("in2");
        if(!in3Param) chartValues.remove("in3");
        if(!in4Param) chartValues.remove("in4");
        if(!in5Param) chartValues.remove("in5");
        if(!in6Param) chartValues.remove("in6");
        if(!in7Param) chartValues.remove("in7");
        if(!in8Param) chartValues.remove("in8");
        if(!in9Param) chartValues.remove("in9");
    }


    /**
     * Lists the series map as checkable rows. Each checkbox reads and writes the fragment's
     * selectedAxis at its row position.
     */
    public class ChartParamsAdapter extends RecyclerView.Adapter<ChartFragment.ChartParamsAdapter.ViewHolder> {
        private LinkedHashMap<String, String> list;
        private Object[] keys;

        public ChartParamsAdapter(LinkedHashMap<String, String> params) {
            list = params;
            // Keys are copied once, so the rows follow the map as it was when the adapter was
            // created; the dialog builds a new adapter each time it opens.
            keys = params.keySet().toArray();
        }

        @Override
        public ChartFragment.ChartParamsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chart_recycle_item, parent, false);

            return new ChartFragment.ChartParamsAdapter.ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final ChartFragment.ChartParamsAdapter.ViewHolder holder, final int position) {
            // The row text is the display name, looked up through the key at this position.
            holder.nameText.setText(list.get(keys[position]));
            // Detach the listener of a recycled row so setting its state does not toggle another position
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(selectedAxis.get(position));
            // The listener flips the stored selection instead of reading the new checked state, so
            // it relies on the box and selectedAxis agreeing when it fires. Deleting an entry
            // rather than storing false keeps selectedAxis.size() equal to the number of ticked
            // rows.
            holder.checkBox.setOnCheckedChangeListener((compoundButton, b) -> {
                if(selectedAxis.get(position)) {
                    selectedAxis.delete(position);
                }else {
                    selectedAxis.append(position, true);
                }
            });

            // Tapping the row sets the box to the opposite of the stored selection, which in turn
            // runs the checkbox listener that updates selectedAxis.
            holder.layout.setOnClickListener(view -> {
                if(selectedAxis.get(position)) {
                    holder.checkBox.setChecked(false);
                }else {
                    holder.checkBox.setChecked(true);
                }
            });
        }

        @Override
        public int getItemCount() {
            // One row per map entry, matching the key snapshot taken at construction.
            return list.size();
        }

        /**
         * Finds the row's name text, checkbox and clickable layout in the inflated row view.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView numText, nameText, coordsText, dateText;
            CheckBox checkBox;
            RelativeLayout layout;
            public ViewHolder(View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.text_item);
                checkBox = itemView.findViewById(R.id.check_item);
                layout = itemView.findViewById(R.id.param_layout);
            }
        }

    }
}
