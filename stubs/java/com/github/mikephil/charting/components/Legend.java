/*
 * Stand-in for MPAndroidChart's Legend: the line names drawn under the chart.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class Legend {
    private boolean wordWrap = false;
    private int textColor = Color.BLACK;

    public void setWordWrapEnabled(boolean enabled) {
        wordWrap = enabled;
    }

    public boolean isWordWrapEnabled() {
        return wordWrap;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }
}
