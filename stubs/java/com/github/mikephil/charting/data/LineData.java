/*
 * Stand-in for MPAndroidChart's LineData: the lines that a chart shows, with their value range.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LineData {
    private final List<ILineDataSet> dataSets;
    private boolean drawValues = true;

    public LineData(ILineDataSet... dataSets) {
        this.dataSets = new ArrayList<>(Arrays.asList(dataSets));
    }

    public LineData(List<ILineDataSet> dataSets) {
        this.dataSets = new ArrayList<>(dataSets);
    }

    /**
     * Only records the flag here; MPAndroidChart's passes it on to every data set, and this stub's
     * chart never draws values anyway.
     */
    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public List<ILineDataSet> getDataSets() {
        return dataSets;
    }

    public int getEntryCount() {
        int count = 0;
        for (ILineDataSet set : dataSets) count += set.getEntryCount();
        return count;
    }

    /** [xMin, xMax, yMin, yMax] over every entry; all 0 without entries. */
    public float[] getRange() {
        float[] r = null;
        for (ILineDataSet set : dataSets) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (r == null) {
                    r = new float[]{e.getX(), e.getX(), e.getY(), e.getY()};
                } else {
                    r[0] = Math.min(r[0], e.getX());
                    r[1] = Math.max(r[1], e.getX());
                    r[2] = Math.min(r[2], e.getY());
                    r[3] = Math.max(r[3], e.getY());
                }
            }
        }
        return r == null ? new float[4] : r;
    }
}
