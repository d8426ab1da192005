/*
 * Popup of four buttons for the massage timer; each button sends its timer code once and closes
 * the popup.
 */
package com.lordetor.rmcontrol.popupwindow;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.tools.Utils;

/**
 * 按摩定时选择: 关, 10, 20, 30 分钟
 */
public class PopWindow extends PopupWindow {
    /**
     * NAMES and CODES are parallel by index; CODES are string resources that hold hex codes.
     */
    private static final int[] NAMES = {R.string.f_off, R.string.f_10min, R.string.f_20min, R.string.f_30min};
    private static final int[] CODES = {R.string.com_msg_off3, R.string.com_msg_10min,
            R.string.com_msg_20min, R.string.com_msg_30min};

    public PopWindow(Activity activity) {
        super(activity);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < NAMES.length; i++) {
            // Parsed once per button at construction, so a malformed resource fails here rather
            // than on click.
            final int code = Utils.hexToInt(activity.getString(CODES[i]));
            Button button = new Button(activity);
            button.setText(NAMES[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same 6e 01 00 code frame as the other keys; sendBytesData adds the checksum
                    // and drops the frame when not connected.
                    Utils.sendBytesData(new Byte[]{(byte) 110, (byte) 0x01, (byte) 0x00, (byte) code});
                    dismiss();
                }
            });
            layout.addView(button);
        }
        setContentView(layout);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(0xFF455A64));
        // Together with the focusable flag and the background, this lets a touch outside the popup
        // dismiss it.
        setOutsideTouchable(true);
        setFocusable(true);
    }
}
