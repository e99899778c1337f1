// Stand-in for MPAndroidChart's axis base (com.github.mikephil.charting): label step, grid lines and label format of an axis.
package com.github.mikephil.charting.components;

import java.util.Locale;

public class AxisBase extends ComponentBase {
    public interface ValueFormatter {
        String getFormattedValue(float value);
    }

    private boolean drawGridLines = true;
    /**
     * Starts at 0 in this stub; the library's AxisBase starts granularity at 1.
     */
    private float granularity;
    private ValueFormatter formatter;

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public float getGranularity() {
        return granularity;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        this.formatter = formatter;
    }

    public String getFormattedLabel(float value) {
        return formatter != null ? formatter.getFormattedValue(value) : format(value);
    }

    public static String format(float value) {
        return value == Math.round(value) ? String.valueOf(Math.round(value)) : String.format(Locale.US, "%.1f", value);
    }
}
