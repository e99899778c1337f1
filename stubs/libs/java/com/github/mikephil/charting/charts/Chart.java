// Stand-in for MPAndroidChart's Chart base view (com.github.mikephil.charting): data, x axis, legend, offsets and the "no data" text.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.XAxis;

public abstract class Chart<T> extends View {
    public static final int PAINT_INFO = 7;

    protected T mData;
    protected final float density = getResources().getDisplayMetrics().density;
    protected final Paint infoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final XAxis xAxis = new XAxis();
    protected final ComponentBase legend = new ComponentBase(), description = new ComponentBase();
    protected float extraLeft, extraRight, phaseX = 1f;
    protected boolean drawGridBackground;

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        infoPaint.setColor(Color.DKGRAY);
        infoPaint.setTextAlign(Paint.Align.CENTER);
        infoPaint.setTextSize(12 * density);
    }

    public void setData(T data) {
        mData = data;
        invalidate();
    }

    public T getData() {
        return mData;
    }

    public void clear() {
        mData = null;
        invalidate();
    }

    /**
     * In this stub the call only redraws. MPAndroidChart instead recalculates ranges and offsets
     * here and does not redraw by itself.
     */
    public void notifyDataSetChanged() {
        invalidate();
    }

    /**
     * Only the info paint is given here. MPAndroidChart also returns its description paint for its
     * description constant, which gives null in this stub.
     */
    public Paint getPaint(int which) {
        return which == PAINT_INFO ? infoPaint : null;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public ComponentBase getLegend() {
        return legend;
    }

    public ComponentBase getDescription() {
        return description;
    }

    public void setExtraLeftOffset(float dp) {
        extraLeft = dp * density;
    }

    public void setExtraRightOffset(float dp) {
        extraRight = dp * density;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    // This stand-in has no zooming or dragging, so these settings have nothing to act on.
    public void setTouchEnabled(boolean enabled) {}
    public void setDragEnabled(boolean enabled) {}
    public void setScaleEnabled(boolean enabled) {}
    public void setPinchZoom(boolean enabled) {}
    public void fitScreen() {}

    // Reveals the content from left to right over the given time.
    public void animateX(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(durationMillis);
        animator.addUpdateListener(a -> {
            phaseX = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    protected abstract boolean hasContent();

    protected abstract void drawContent(Canvas canvas);

    @Override
    protected void onDraw(Canvas canvas) {
        if (hasContent()) drawContent(canvas);
        else canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, infoPaint);
    }
}
