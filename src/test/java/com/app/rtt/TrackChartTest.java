/*
 * Drives the main screen's track and chart screens under Robolectric against the local server. A
 * test picks today in the day picker, waits for the track fragment's points, opens the chart
 * dialog, flips series and applies it, then checks the LineChart's data sets, its left axis and
 * how a tap on it moves the map. setUp builds a new Activity_Main for each test with map tile
 * downloads off. The decorator test checks TrackDayDecorator's colours on its own, without the
 * activity.
 */
package com.app.rtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.host.Screens;
import com.app.rtt.host.Session;
import com.app.rtt.trackstat.TrackStatFragment;
import com.app.rtt.viewer.Activity_Main;
import com.app.rtt.viewer.DeviceModel;
import com.app.rtt.viewer.R;
import com.app.rtt.viewer.TrackDayDecorator;
import com.github.mikephil.charting.charts.LineChart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stub.server.TrackingServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackChartTest {
    private Application app;
    private TrackingServer server;
    private Activity_Main main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Session.start(app);
        // setup() takes the activity through create, start and resume, so its views can be clicked
        // right away.
        main = Robolectric.buildActivity(Activity_Main.class).setup().get();
        ((MapView) main.findViewById(R.id.map)).setUseDataConnection(false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Opens the track panel, confirms the picker's preselected day and returns the track fragment
     * once its points have arrived.
     */
    private TrackStatFragment loadToday() {
        // The chart is drawn only for tariff 3; the start leaves the tariff unset.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("tarif_type", 3).commit();
        main.findViewById(R.id.btn_track).performClick();
        main.findViewById(R.id.track_day).performClick();
        // The picker is shown asynchronously, so the test waits for its fragment before reading
        // its dialog.
        Screens.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("daypicker") != null);
        Dialog picker = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("daypicker")).getDialog();
        // Pressing confirm without choosing a day keeps the picker's preselected day.
        picker.findViewById(com.google.android.material.R.id.confirm_button).performClick();
        TrackStatFragment track = (TrackStatFragment) main.getSupportFragmentManager().findFragmentByTag("trackfragment");
        // The points come from the server in the background, so an empty list means they are still
        // loading.
        Screens.idleUntil(() -> !track.getPoints().isEmpty());
        return track;
    }

    @Test
    public void pickingADayLoadsItsPointsAndTheDialogListsTheSeriesPresent() {
        // The server returns eleven points for the day.
        assertEquals(11, loadToday().getPoints().size());
        main.findViewById(R.id.btn_chart).performClick();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.paam_recycler);
        List<String> names = new ArrayList<>();
        // Each row is created and bound by hand through the adapter, so its name can be read
        // without laying out the list.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(holder, i);
            names.add(((TextView) holder.itemView.findViewById(R.id.text_item)).getText().toString());
        }
        // These positions are the ones the flips below refer to: 0 is speed, 1 altitude, 4
        // temperature and 9 fuel.
        assertEquals(Arrays.asList("Speed", "Altitude", "Battery", "Satellites", "Temperature", "GSM level", "Input 1", "Input 3",
                "External battery", "Fuel, l", "Ignition", "Connection"), names);
    }

    @Test
    public void applyingDrawsOneLinePerSeriesAndATapMovesTheMap() {
        loadToday();
        // With nothing flipped, the default selection of speed and altitude stays, which gives two
        // data sets.
        LineChart chart = apply(true);
        assertEquals(2, chart.getData().getDataSetCount());
        // The right edge holds the last point's entry, so the map centres on that point's
        // coordinates.
        MapView map = tapRightEdge(chart);
        assertEquals(59.437, map.getMapCenter().getLatitude(), 1e-4);
        assertEquals(24.745, map.getMapCenter().getLongitude(), 1e-4);
    }

    /** Taps the chart at its right edge, which selects the entry with the largest x, and returns the map. */
    private MapView tapRightEdge(LineChart chart) {
        MapView map = main.findViewById(R.id.map);
        // The centre is reset first, so a centre that has changed shows the tap moved it.
        map.getController().setCenter(new GeoPoint(0.0, 0.0));
        long now = SystemClock.uptimeMillis();
        // The tap lands five pixels inside the right edge, halfway down the chart.
        float x = chart.getWidth() - 5, y = chart.getHeight() / 2f;
        // A down event and an up event 50 ms apart at the same spot make up a single tap.
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        return map;
    }

    /** Opens the chart dialog, sets the time axis box, flips the series at the given positions and applies. */
    private LineChart apply(boolean timeAxis, int... flipped) {
        main.findViewById(R.id.btn_chart).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.xaxis_checbox)).setChecked(timeAxis);
        RecyclerView list = dialog.findViewById(R.id.paam_recycler);
        // A flip builds and binds a row at that position and clicks its checkbox, so it selects a
        // series that is off and clears one that is on.
        for (int position : flipped) {
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(holder, position);
            holder.itemView.findViewById(R.id.check_item).performClick();
        }
        dialog.findViewById(R.id.apply_button).performClick();
        // Running the main looper lets the drawing posted by apply finish before the chart is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return main.findViewById(R.id.chart);
    }

    @Test
    public void aSeriesWithMinimumZeroDropsTheEarlierAxisBound() {
        loadToday();
        // Temperature alone (18 to 21) gives an axis from 16. Each opening selects speed and
        // altitude again, so flipping altitude and temperature leaves speed, which starts at 0.
        assertEquals(16f, apply(true, 0, 1, 4).getAxisLeft().getAxisMinimum(-1f), 0);
        // Here speed stays selected, and the bound set by the previous apply does not carry over
        // to this one.
        assertEquals(-1f, apply(true, 1, 4).getAxisLeft().getAxisMinimum(-1f), 0);
    }

    @Test
    public void inIndexModeATapOnAnEntryShiftedPastTheLastPointSelectsThatPoint() {
        List<DeviceModel> points = loadToday().getPoints();
        // A fuel value is added to the last point only after the track has loaded, so fuel is on
        // the series list when the dialog opens.
        points.get(points.size() - 1).getBigData().add(new DeviceModel.BigData("fuel", "Fuel, l", "39.5", "1"));
        // With the time axis off and fuel selected, the right-edge tap lands on the fuel entry and
        // still centres the map on the last point.
        assertEquals(59.437, tapRightEdge(apply(false, 9)).getMapCenter().getLatitude(), 1e-4);
    }

    @Test
    public void decoratorMarksTrackDaysAndTheSelectedDay() {
        Context context = app;
        Calendar trackDay = Calendar.getInstance();
        trackDay.set(2026, Calendar.DECEMBER, 5);
        Calendar selected = Calendar.getInstance();
        selected.set(2026, Calendar.DECEMBER, 6);
        // Only the first day is a track day, while the selected day is the one after it.
        TrackDayDecorator decorator = new TrackDayDecorator(context, Arrays.asList(trackDay));
        decorator.setSelectedDates(Arrays.asList(selected));
        // A track day takes the tertiary container colour, and the selected day takes the button
        // tint.
        assertEquals(context.getColor(R.color.md_theme_tertiaryContainer),
                decorator.getBackgroundColor(context, 2026, Calendar.DECEMBER, 5, true, false).getDefaultColor());
        assertEquals(context.getColor(R.color.colorButtonTint),
                decorator.getBackgroundColor(context, 2026, Calendar.DECEMBER, 6, true, false).getDefaultColor());
        // A day that is neither gets no colour, and so does the track day when the last flag is
        // set.
        assertNull(decorator.getBackgroundColor(context, 2026, Calendar.DECEMBER, 7, true, false));
        assertNull(decorator.getBackgroundColor(context, 2026, Calendar.DECEMBER, 5, true, true));
    }

    @Test
    public void theStartsChartScreenShowsOnlyTheTariffWarning() {
        // loadToday is not called, so the tariff is unset and the chart button shows only the
        // warning.
        main.findViewById(R.id.btn_chart).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.warning_text).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.chart).getVisibility());
    }
}
