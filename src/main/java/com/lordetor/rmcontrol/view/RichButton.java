/*
 * Button subclass that reads two custom XML attributes when inflated. pressStatus arrives as text
 * and is stored as an int, with -1 when it is absent or empty. alarmClock is kept as the raw
 * string.
 */
package com.lordetor.rmcontrol.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

import com.lordetor.rmcontrol.R;

/**
 * 遥控按键: pressStatus 按压类型 (press_*), alarmClock 闹钟可用的指令 (com_*)
 */
public class RichButton extends Button {
    private int mPressStatus = -1;
    private String mAlarmClock;

    public RichButton(Context context) {
        this(context, null);
    }

    public RichButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public RichButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RichButton);
        setPressStatus(a.getString(R.styleable.RichButton_pressStatus));
        mAlarmClock = a.getString(R.styleable.RichButton_alarmClock);
        // The TypedArray is recycled only after both attributes have been read.
        a.recycle();
    }

    public int getPressStatus() {
        return mPressStatus;
    }

    public void setPressStatus(String pressStatus) {
        // Integer.parseInt throws NumberFormatException on non-digit text, so the attribute must
        // hold a number. For example, "2" gives 2, and null or "" gives -1.
        mPressStatus = TextUtils.isEmpty(pressStatus) ? -1 : Integer.parseInt(pressStatus);
    }

    public String getAlarmClock() {
        return mAlarmClock;
    }
}
