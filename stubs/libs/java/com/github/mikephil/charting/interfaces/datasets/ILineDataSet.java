// Stand-in for MPAndroidChart's ILineDataSet (com.github.mikephil.charting): what a LineChart reads from a line data set.
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.drawable.Drawable;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import java.util.List;

public interface ILineDataSet {
    List<Entry> getEntries();

    String getLabel();

    int getColor();

    float getLineWidth();

    LineDataSet.Mode getMode();

    float getCircleRadius();

    int getCircleColor();

    int getCircleHoleColor();

    boolean isDrawValuesEnabled();

    int getValueTextColor();

    float getValueTextSize();

    boolean isDrawFilledEnabled();

    Drawable getFillDrawable();
}
