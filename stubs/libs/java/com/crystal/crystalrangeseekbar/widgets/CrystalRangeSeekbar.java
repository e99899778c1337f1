// Stand-in for CrystalRangeSeekbar (com.crystal.crystalrangeseekbar): a two-thumb range seekbar reporting whole numbers (Integer).
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;

public class CrystalRangeSeekbar extends View {
    private float minValue = 0, maxValue = 100, minStart = Float.NaN, maxStart = Float.NaN, selMin = 0, selMax = 100;
    private int dragging; // 0 none, 1 min thumb, 2 max thumb
    private OnRangeSeekbarChangeListener changeListener;
    private OnRangeSeekbarFinalValueListener finalListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final int accent;

    public CrystalRangeSeekbar(Context context) {
        this(context, null);
    }

    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 10 * getResources().getDisplayMetrics().density;
        // Only the theme's accent colour is read in this stub, while the library also reads its
        // own XML attributes, such as the range, the start values and the bar and thumb colours,
        // which are ignored here.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        accent = a.getColor(0, Color.DKGRAY);
        a.recycle();
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * These setters return nothing in this stub, unlike the library, whose setters return the
     * seekbar so that calls can be chained before apply().
     */
    public void setMinValue(float value) {
        minValue = value;
    }

    public void setMaxValue(float value) {
        maxValue = value;
    }

    public void setMinStartValue(float value) {
        minStart = value;
    }

    public void setMaxStartValue(float value) {
        maxStart = value;
    }

    // Takes the start values (the range ends when unset) as the selection, clamped to the range.
    public void apply() {
        selMin = clamp(Float.isNaN(minStart) ? minValue : minStart, minValue, maxValue);
        selMax = clamp(Float.isNaN(maxStart) ? maxValue : maxStart, selMin, maxValue);
        invalidate();
        notifyChange();
    }

    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        changeListener = listener;
    }

    public void setOnRangeSeekbarFinalValueListener(OnRangeSeekbarFinalValueListener listener) {
        finalListener = listener;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int h = (int) (radius * 2 + radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec), resolveSize(h, heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float x1 = toX(selMin), x2 = toX(selMax);
        paint.setStrokeWidth(radius / 2);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(left(), cy, left() + span(), cy, paint);
        paint.setColor(accent);
        canvas.drawLine(x1, cy, x2, cy, paint);
        canvas.drawCircle(x1, cy, radius, paint);
        canvas.drawCircle(x2, cy, radius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float v = maxValue <= minValue ? minValue : clamp(minValue + (e.getX() - left()) / span() * (maxValue - minValue), minValue, maxValue);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = Math.abs(v - selMin) < Math.abs(v - selMax) || (selMin == selMax && v < selMin) ? 1 : 2;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            case MotionEvent.ACTION_MOVE:
                if (dragging == 1) selMin = Math.min(v, selMax);
                else if (dragging == 2) selMax = Math.max(v, selMin);
                invalidate();
                notifyChange();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = 0;
                notifyChange();
                if (finalListener != null) finalListener.finalValue(Math.round(selMin), Math.round(selMax));
                return true;
        }
        return false;
    }

    private void notifyChange() {
        if (changeListener != null) changeListener.valueChanged(Math.round(selMin), Math.round(selMax));
    }

    private float left() {
        return getPaddingLeft() + radius;
    }

    private float span() {
        return Math.max(1, getWidth() - getPaddingRight() - radius - left());
    }

    private float toX(float value) {
        return left() + (maxValue <= minValue ? 0 : (value - minValue) / (maxValue - minValue) * span());
    }

    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
