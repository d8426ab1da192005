/*
 * Wraps SeekBar's int progress: the bar runs from 0 to STEPS, and every change is mapped to a
 * float between mMin and mMax, kept in mValue and passed to the listener. ConfigBuilder snapshots
 * the current settings, lets callers change them and applies them all in build, which also pads
 * the bottom for labels and moves the thumb. On release, the value can snap to the nearest section
 * mark before the listener receives the final value.
 */
package com.lordetor.rmcontrol.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.SeekBar;

/**
 * SeekBar with a float value from min to max, split into sections whose values are drawn below
 * the track; optionally snaps to the nearest section mark when the finger is lifted.
 */
public class SignSeekBar extends SeekBar {

    // Internal int range the float value is mapped onto.
    private static final int STEPS = 1000;

    private float mMin = 0;
    private float mMax = 100;
    private float mValue = 0;
    private int mSectionCount = 10;
    private boolean mAutoAdjust;
    private int mTextPosition;
    private float mTextSizePx;
    // Bottom padding added for the section text.
    private int mTextSpace;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnProgressChangedListener mListener;

    public SignSeekBar(Context context) {
        this(context, null);
    }

    public SignSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public SignSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTextPaint.setColor(Color.GRAY);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        setMax(STEPS);
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Float arithmetic; for example, min 60, max 120 and progress 500 give 60 + 60 *
                // 500 / 1000 = 90.
                mValue = mMin + (mMax - mMin) * progress / STEPS;
                if (mListener != null) {
                    // The int argument is the float rounded, so 89.5 is reported as 90.
                    mListener.onProgressChanged(SignSeekBar.this, Math.round(mValue), mValue, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mAutoAdjust) {
                    // Snap to the nearest section mark.
                    float section = (mMax - mMin) / mSectionCount;
                    // For example, min 60, max 120 and 6 sections give a section of 10; a value of
                    // 94 gives round(3.4) = 3, so the mark is 90.
                    float mark = mMin + Math.round((mValue - mMin) / section) * section;
                    setValue(mark);
                }
                if (mListener != null) {
                    // Both callbacks receive the snapped value, because setValue has already
                    // replaced mValue.
                    mListener.getProgressOnActionUp(SignSeekBar.this, Math.round(mValue), mValue);
                    mListener.getProgressOnFinally(SignSeekBar.this, Math.round(mValue), mValue, true);
                }
            }
        });
    }

    public ConfigBuilder getConfigBuilder() {
        return new ConfigBuilder();
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        mListener = listener;
    }

    // Moves the thumb to the given value and keeps the exact float value.
    private void setValue(float value) {
        // Clamped to the range first, so an out-of-range builder progress lands on an end.
        value = Math.max(mMin, Math.min(mMax, value));
        // For example, 90 in 60..120 gives round(30 / 60 * 1000) = 500.
        setProgress(Math.round((value - mMin) / (mMax - mMin) * STEPS));
        // Assigned after setProgress because the progress callback recomputes mValue from the
        // rounded progress; this keeps the exact float.
        mValue = value;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A text size of zero draws no labels, and build reserves no space for them in that case.
        if (mTextSizePx <= 0) {
            return;
        }
        // Section values below the track (every text position is drawn below).
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // Ascent is negative, so the baseline sits |ascent| below the padded bottom, inside the
        // space build added to the bottom padding.
        float y = getHeight() - getPaddingBottom() - fm.ascent;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        // The inclusive bound draws sectionCount + 1 labels, one at each end and one at every
        // mark, evenly spaced across the padded width.
        for (int i = 0; i <= mSectionCount; i++) {
            float value = mMin + i * (mMax - mMin) / mSectionCount;
            float x = getPaddingLeft() + width * i / mSectionCount;
            canvas.drawText(String.valueOf(Math.round(value)), x, y, mTextPaint);
        }
    }

    public interface OnProgressChangedListener {
        void onProgressChanged(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUser);

        void getProgressOnActionUp(SignSeekBar signSeekBar, int progress, float progressFloat);

        void getProgressOnFinally(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUser);
    }

    /** Collects the bar's settings; build() applies them. */
    public class ConfigBuilder {
        /**
         * These start from the bar's settings at the time getConfigBuilder is called, so options
         * left unset keep their current values.
         */
        private float mBMin = mMin;
        private float mBMax = mMax;
        private float mBProgress = mValue;
        private int mBSectionCount = mSectionCount;
        private float mBTextSizePx = mTextSizePx;
        private boolean mBAutoAdjust = mAutoAdjust;
        private int mBTextPosition = mTextPosition;

        public ConfigBuilder min(float min) {
            mBMin = min;
            return this;
        }

        public ConfigBuilder max(float max) {
            mBMax = max;
            return this;
        }

        public ConfigBuilder progress(float progress) {
            mBProgress = progress;
            return this;
        }

        public ConfigBuilder sectionCount(int count) {
            mBSectionCount = count;
            return this;
        }

        public ConfigBuilder sectionTextSize(int sp) {
            // Converts sp to pixels with the display metrics, so the labels follow the user's font
            // scale.
            mBTextSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                    getResources().getDisplayMetrics());
            return this;
        }

        /**
         * Only switches snapping on; without this call the current setting is kept.
         */
        public ConfigBuilder autoAdjustSectionMark() {
            mBAutoAdjust = true;
            return this;
        }

        public ConfigBuilder sectionTextPosition(int position) {
            mBTextPosition = position;
            return this;
        }

        public void build() {
            mMin = mBMin;
            mMax = mBMax;
            mSectionCount = mBSectionCount;
            mTextSizePx = mBTextSizePx;
            mAutoAdjust = mBAutoAdjust;
            mTextPosition = mBTextPosition;
            mTextPaint.setTextSize(mTextSizePx);

            // Make room below the track for the section text.
            Paint.FontMetrics fm = mTextPaint.getFontMetrics();
            // Label height rounded up; for example, ascent -28.1 and descent 7.4 give 36 px.
            int space = mTextSizePx > 0 ? (int) Math.ceil(fm.descent - fm.ascent) : 0;
            setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(),
                    getPaddingBottom() - mTextSpace + space);
            mTextSpace = space;

            // Runs after the new range is set, so the progress is clamped and mapped against that
            // range.
            setValue(mBProgress);
            invalidate();
        }
    }
}
