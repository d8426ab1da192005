/*
 * Custom view that draws a vertical scale and a red marker line, mapping a float value between
 * mMin (bottom) and mMax (top) to a y position inside the top and bottom padding. valueToY turns a
 * value into a pixel, and onTouchEvent does the reverse; both use span(), the pixel height between
 * the paddings, and both fall back when span is not positive. While a drag is in progress,
 * listeners get the pixel and the rounded value, and on release they get the raw value.
 * setLinePosition reports only the pixel.
 */
package com.lordetor.rmcontrol.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical centimetre scale from min (bottom) to max (top) with a red line marking the current
 * value; the line can be dragged by touch while the view is scrollable.
 */
public class RulerView extends View {

    private float mMin = 60;
    private float mMax = 125;
    /**
     * The value starts at the lower bound; setNumRange later clamps it into any new range.
     */
    private float mValue = mMin;
    private float mTopPadding;
    private float mBottomPadding;
    // Written from a background thread too, so volatile.
    private volatile boolean mScrollable = true;
    private OnScaleValueChangeListener mListener;

    private final Paint mTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDp;

    public RulerView(Context context) {
        this(context, null);
    }

    public RulerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RulerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDp = getResources().getDisplayMetrics().density;
        mTickPaint.setColor(Color.LTGRAY);
        mTickPaint.setStrokeWidth(mDp);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
        mLinePaint.setColor(Color.RED);
        mLinePaint.setStrokeWidth(2 * mDp);
    }

    public void setTopPadding(float px) {
        mTopPadding = px;
        invalidate();
    }

    public void setBottomPadding(float px) {
        mBottomPadding = px;
        invalidate();
    }

    public void setNumRange(float min, float max) {
        mMin = min;
        mMax = max;
        // clamp(v, lo, hi) is max(lo, min(hi, v)), so with min greater than max the result is
        // always min.
        mValue = clamp(mValue, min, max);
        invalidate();
    }

    /** Current value in cm, rounded to one decimal. */
    public float getPositionMm() {
        // For example, 87.46 becomes Math.round(874.6) = 875, which gives 87.5.
        return round1(mValue);
    }

    /** Moves the line to the value; only the px callback is reported. */
    public void setLinePosition(float mm) {
        // The value is clamped before it is reported, so an out-of-range argument puts the line at
        // the nearest end. Only onScaleValueChangePx fires here, never the mm callbacks.
        mValue = clamp(mm, mMin, mMax);
        if (mListener != null) {
            mListener.onScaleValueChangePx(valueToY(mValue));
        }
        invalidate();
    }

    public void setScrollable(boolean scrollable) {
        mScrollable = scrollable;
    }

    public void setOnScaleValueChangeListener(OnScaleValueChangeListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on ACTION_DOWN means the rest of the gesture is not delivered to this
        // view.
        if (!mScrollable) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // A finger above or below the padded band pins y to its edge, and so pins the
                // value to mMax or mMin.
                float y = clamp(event.getY(), mTopPadding, getHeight() - mBottomPadding);
                float span = span();
                // When there is no room between the paddings, the value stays unchanged, but
                // listeners still get the clamped y.
                if (span > 0) {
                    // Worked example: height 700, both paddings 50, span 600, range 60..125, y
                    // 350. The value is 60 + 65 * (700 - 50 - 350) / 600 = 92.5.
                    mValue = mMin + (mMax - mMin) * (getHeight() - mBottomPadding - y) / span;
                }
                if (mListener != null) {
                    mListener.onScaleValueChangePx(y);
                    mListener.onScaleValueChangeMm(round1(mValue));
                }
                invalidate();
                break;
            // Release reports the unrounded value. ACTION_CANCEL is not handled, so it sends no
            // final callback.
            case MotionEvent.ACTION_UP:
                if (mListener != null) {
                    mListener.onScaleValueLastChange(mValue);
                }
                break;
        }
        // Every event is consumed while the view is scrollable, including actions the switch
        // ignores.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The axis sits at 70% of the width, and the right-aligned labels end to the left of the
        // longest ticks.
        float axisX = getWidth() * 0.7f;
        canvas.drawLine(axisX, valueToY(mMax), axisX, valueToY(mMin), mTickPaint);
        // A tick each cm, longer every 5, numbered every 10.
        for (int cm = (int) Math.ceil(mMin); cm <= mMax; cm++) {
            float y = valueToY(cm);
            // For example, cm 65 gets a 14dp tick, cm 63 gets 8dp, and cm 70 is overridden below
            // to 20dp with a label.
            float len = (cm % 5 == 0 ? 14 : 8) * mDp;
            if (cm % 10 == 0) {
                len = 20 * mDp;
                canvas.drawText(String.valueOf(cm), axisX - len - 4 * mDp,
                        y + mTextPaint.getTextSize() / 3, mTextPaint);
            }
            canvas.drawLine(axisX - len, y, axisX, y, mTickPaint);
        }
        float lineY = valueToY(mValue);
        canvas.drawLine(0, lineY, getWidth(), lineY, mLinePaint);
    }

    // Pixel height between the max and min positions.
    private float span() {
        return getHeight() - mBottomPadding - mTopPadding;
    }

    private float valueToY(float value) {
        float span = span();
        if (span <= 0) {
            // Without room, every value maps to the top padding.
            return mTopPadding;
        }
        // Checking the ends: mMin gives height - bottomPadding, and mMax gives height -
        // bottomPadding - span, which is the top padding.
        return getHeight() - mBottomPadding - (value - mMin) / (mMax - mMin) * span;
    }

    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static float round1(float v) {
        return Math.round(v * 10) / 10f;
    }

    public interface OnScaleValueChangeListener {
        void onScaleValueChangePx(float px);

        void onScaleValueChangeMm(float mm);

        void onScaleValueLastChange(float mm);
    }
}
