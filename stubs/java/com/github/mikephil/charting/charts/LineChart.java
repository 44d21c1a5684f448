/*
 * Stand-in for MPAndroidChart's LineChart (served by no registry here): draws each data set as a
 * plain polyline over labelled axes, with a legend; a tap selects the nearest entry and tells
 * the OnChartValueSelectedListener.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

/**
 * Unlike MPAndroidChart, draws no description, right axis, entry circles, value texts or highlight
 * lines, and reads neither the axes' enabled flags nor granularity nor the x-axis position, so x
 * labels always sit below the plot.
 */
public class LineChart extends View {
    private static final int TICKS = 4;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private String noDataText = "No chart data available.";
    private int noDataTextColor = Color.rgb(247, 189, 51);
    private float visibleXRangeMaximum = Float.MAX_VALUE;
    private OnChartValueSelectedListener selectionListener;
    private float downX, downY;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setNoDataTextColor(int color) {
        noDataTextColor = color;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setVisibleXRangeMaximum(float range) {
        visibleXRangeMaximum = range;
    }

    /**
     * Only asks for a redraw here, as do centerViewTo and animateX below; in MPAndroidChart these
     * set a minimum zoom, move the viewport and animate the lines in.
     */
    public void setScaleMinima(float scaleX, float scaleY) {
        invalidate();
    }

    public void centerViewTo(float xValue, float yValue, YAxis.AxisDependency axis) {
        invalidate();
    }

    public void animateX(int durationMillis) {
        invalidate();
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public void clear() {
        data = null;
        invalidate();
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectionListener = listener;
    }

    public float getXChartMin() {
        return data == null ? 0 : data.getRange()[0];
    }

    public float getXChartMax() {
        return data == null ? 0 : data.getRange()[1];
    }

    /**
     * Always the smallest x in the data here, since the view never scrolls; MPAndroidChart gives
     * the x at the left edge of the visible area.
     */
    public float getLowestVisibleX() {
        return getXChartMin();
    }

    public float getHighestVisibleX() {
        return Math.min(getXChartMax(), getXChartMin() + visibleXRangeMaximum);
    }

    private float left() {
        return 48 * getResources().getDisplayMetrics().density;
    }

    private float bottom() {
        return getHeight() - 36 * getResources().getDisplayMetrics().density;
    }

    private float screenX(float x, float[] r) {
        float span = r[1] - r[0];
        return left() + (span == 0 ? 0.5f : (x - r[0]) / span) * (getWidth() - left() - 8);
    }

    private float screenY(float y, float min, float max) {
        float span = max - min;
        return bottom() - (span == 0 ? 0.5f : (y - min) / span) * (bottom() - 8);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        paint.setTextSize(11 * density);
        if (data == null || data.getEntryCount() == 0) {
            paint.setColor(noDataTextColor);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        float[] r = data.getRange();
        float yMin = axisLeft.getAxisMinimum(r[2]);
        float yMax = axisLeft.getAxisMaximum(r[3]);
        paint.setStrokeWidth(density);
        paint.setColor(Color.GRAY);
        canvas.drawLine(left(), 8, left(), bottom(), paint);
        canvas.drawLine(left(), bottom(), getWidth() - 8, bottom(), paint);
        for (int i = 0; i <= TICKS; i++) {
            float y = yMin + (yMax - yMin) * i / TICKS;
            float x = r[0] + (r[1] - r[0]) * i / TICKS;
            paint.setColor(axisLeft.getTextColor());
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(axisLeft.getValueFormatter().getFormattedValue(y), left() - 4, screenY(y, yMin, yMax), paint);
            paint.setColor(xAxis.getTextColor());
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(xAxis.getValueFormatter().getFormattedValue(x), screenX(x, r), bottom() + 14 * density, paint);
        }
        float legendX = left();
        paint.setTextAlign(Paint.Align.LEFT);
        for (ILineDataSet set : data.getDataSets()) {
            paint.setColor(set.getColor());
            paint.setStrokeWidth(2 * density);
            for (int i = 1; i < set.getEntryCount(); i++) {
                Entry a = set.getEntryForIndex(i - 1);
                Entry b = set.getEntryForIndex(i);
                canvas.drawLine(screenX(a.getX(), r), screenY(a.getY(), yMin, yMax),
                        screenX(b.getX(), r), screenY(b.getY(), yMin, yMax), paint);
            }
            canvas.drawRect(legendX, getHeight() - 12 * density, legendX + 8 * density, getHeight() - 4 * density, paint);
            paint.setColor(legend.getTextColor());
            canvas.drawText(set.getLabel(), legendX + 11 * density, getHeight() - 4 * density, paint);
            legendX += paint.measureText(set.getLabel()) + 24 * density;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP && Math.abs(event.getX() - downX) < 20
                && Math.abs(event.getY() - downY) < 20) {
            selectNearest(event.getX());
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * A tap only calls the listener, choosing by horizontal screen distance with the first entry
     * kept on ties; MPAndroidChart also draws highlight lines at the chosen value.
     */
    private void selectNearest(float touchX) {
        if (selectionListener == null) return;
        if (data == null || data.getEntryCount() == 0) {
            selectionListener.onNothingSelected();
            return;
        }
        float[] r = data.getRange();
        Entry best = null;
        int bestSet = 0;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            ILineDataSet set = data.getDataSets().get(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (best == null || Math.abs(screenX(e.getX(), r) - touchX) < Math.abs(screenX(best.getX(), r) - touchX)) {
                    best = e;
                    bestSet = s;
                }
            }
        }
        selectionListener.onValueSelected(best, new Highlight(best.getX(), best.getY(), bestSet));
    }
}
