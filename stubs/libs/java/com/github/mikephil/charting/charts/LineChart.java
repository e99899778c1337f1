// Stand-in for MPAndroidChart's LineChart (com.github.mikephil.charting): draws LineData with axes, fill, circles and values.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import java.util.List;

public class LineChart extends Chart<LineData> {
    private final AxisBase axisLeft = new AxisBase(), axisRight = new AxisBase();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG), text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path line = new Path(), fill = new Path();
    private float xMin, xMax, yMin, yMax, left, top, right, bottom;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AxisBase getAxisLeft() {
        return axisLeft;
    }

    public AxisBase getAxisRight() {
        return axisRight;
    }

    @Override
    protected boolean hasContent() {
        if (mData != null) for (ILineDataSet set : mData.getDataSets()) if (!set.getEntries().isEmpty()) return true;
        return false;
    }

    @Override
    protected void drawContent(Canvas c) {
        xMin = yMin = Float.MAX_VALUE;
        xMax = yMax = -Float.MAX_VALUE;
        for (ILineDataSet set : mData.getDataSets())
            for (Entry e : set.getEntries()) {
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        if (xMax == xMin) { xMin -= 1; xMax += 1; }
        if (yMax == yMin) { yMin -= 1; yMax += 1; }
        float space = (yMax - yMin) * 0.1f, gap = 4 * density;
        yMin -= space;
        yMax += space;
        text.setTextSize(10 * density);
        text.setColor(Color.DKGRAY);
        float th = text.getTextSize(), labelW = 0;
        for (int i = 0; i <= 4; i++) labelW = Math.max(labelW, text.measureText(axisLeft.getFormattedLabel(yAt(i))));
        boolean xLabels = xAxis.isEnabled(), xBottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        left = getPaddingLeft() + extraLeft + (axisLeft.isEnabled() ? labelW + gap : 0);
        right = getWidth() - getPaddingRight() - extraRight - (axisRight.isEnabled() ? labelW + gap : 0);
        top = getPaddingTop() + th * 2 + (xLabels && !xBottom ? th + gap : 0);
        bottom = getHeight() - getPaddingBottom() - (xLabels && xBottom ? th + gap : 0) - (legend.isEnabled() ? th + gap : 0);
        paint.setStyle(Paint.Style.FILL);
        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            c.drawRect(left, top, right, bottom, paint);
        }
        paint.setStrokeWidth(density);
        // This stub always draws five levels at quarter steps of the padded range, while
        // MPAndroidChart's axes default to six labels.
        for (int i = 0; i <= 4; i++) {
            float v = yAt(i), y = mapY(v);
            paint.setColor(Color.LTGRAY);
            if (axisLeft.isEnabled() && axisLeft.isDrawGridLinesEnabled() || axisRight.isEnabled() && axisRight.isDrawGridLinesEnabled())
                c.drawLine(left, y, right, y, paint);
            text.setTextAlign(Paint.Align.RIGHT);
            if (axisLeft.isEnabled()) c.drawText(axisLeft.getFormattedLabel(v), left - gap, y + th / 3, text);
            text.setTextAlign(Paint.Align.LEFT);
            if (axisRight.isEnabled()) c.drawText(axisRight.getFormattedLabel(v), right + gap, y + th / 3, text);
        }
        if (xLabels) {
            float step = xAxis.getGranularity() > 0 ? xAxis.getGranularity() : (xMax - xMin) / 5;
            float shift = xAxis.isCenterAxisLabelsEnabled() ? step / 2 : 0, ly = xBottom ? bottom + gap + th : top - gap;
            text.setTextAlign(Paint.Align.CENTER);
            for (float x = (float) Math.ceil(xMin / step) * step; x + shift <= xMax; x += step) {
                float px = mapX(x + shift);
                if (xAxis.isDrawGridLinesEnabled()) c.drawLine(px, top, px, bottom, paint);
                c.drawText(xAxis.getFormattedLabel(x), px, ly, text);
            }
        }
        c.save();
        c.clipRect(0, 0, left + (right - left) * phaseX + 10 * density, getHeight());
        for (ILineDataSet set : mData.getDataSets()) drawSet(c, set);
        c.restore();
        if (legend.isEnabled()) {
            float x = left;
            text.setTextAlign(Paint.Align.LEFT);
            for (ILineDataSet set : mData.getDataSets()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getColor());
                c.drawRect(x, getHeight() - getPaddingBottom() - th, x + th, getHeight() - getPaddingBottom(), paint);
                c.drawText(String.valueOf(set.getLabel()), x + th + gap, getHeight() - getPaddingBottom() - th / 5, text);
                x += th + 3 * gap + text.measureText(String.valueOf(set.getLabel()));
            }
        }
    }

    private void drawSet(Canvas c, ILineDataSet set) {
        List<Entry> entries = set.getEntries();
        int n = entries.size();
        if (n == 0) return;
        float[] px = new float[n], py = new float[n];
        for (int i = 0; i < n; i++) {
            px[i] = mapX(entries.get(i).getX());
            py[i] = mapY(entries.get(i).getY());
        }
        line.reset();
        line.moveTo(px[0], py[0]);
        for (int i = 1; i < n; i++) {
            if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                int a = Math.max(i - 2, 0), b = i - 1, d = Math.min(i + 1, n - 1);
                line.cubicTo(px[b] + (px[i] - px[a]) * 0.2f, py[b] + (py[i] - py[a]) * 0.2f,
                        px[i] - (px[d] - px[b]) * 0.2f, py[i] - (py[d] - py[b]) * 0.2f, px[i], py[i]);
            } else line.lineTo(px[i], py[i]);
        }
        if (set.isDrawFilledEnabled()) {
            fill.set(line);
            fill.lineTo(px[n - 1], bottom);
            fill.lineTo(px[0], bottom);
            fill.close();
            Drawable drawable = set.getFillDrawable();
            if (drawable != null) {
                c.save();
                c.clipPath(fill);
                drawable.setBounds((int) left, (int) top, (int) right, (int) bottom);
                drawable.draw(c);
                c.restore();
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getColor());
                paint.setAlpha(85);
                c.drawPath(fill, paint);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(set.getLineWidth() * density);
        paint.setColor(set.getColor());
        c.drawPath(line, paint);
        float r = set.getCircleRadius() * density;
        paint.setStyle(Paint.Style.FILL);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(set.getValueTextSize() * density);
        text.setColor(set.getValueTextColor());
        for (int i = 0; i < n; i++) {
            if (r > 0) {
                paint.setColor(set.getCircleColor());
                c.drawCircle(px[i], py[i], r, paint);
                paint.setColor(set.getCircleHoleColor());
                c.drawCircle(px[i], py[i], r / 2, paint);
            }
            if (set.isDrawValuesEnabled()) c.drawText(AxisBase.format(entries.get(i).getY()), px[i], py[i] - r - 2 * density, text);
        }
    }

    private float yAt(int i) {
        return yMin + (yMax - yMin) * i / 4;
    }

    private float mapX(float x) {
        return left + (x - xMin) / (xMax - xMin) * (right - left);
    }

    private float mapY(float y) {
        return bottom - (y - yMin) / (yMax - yMin) * (bottom - top);
    }
}
