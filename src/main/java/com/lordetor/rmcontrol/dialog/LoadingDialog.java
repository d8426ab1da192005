/*
 * Modal progress dialog with a message. Utils.showLoading shows it during reconnection, and Utils
 * dismisses it once services are found.
 */
package com.lordetor.rmcontrol.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载框 (如重连中)
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, String message) {
        super(context);
        // Back presses and outside taps can't close it, so only code can dismiss it.
        setCancelable(false);
        LinearLayout layout = new LinearLayout(context);
        layout.setPadding(40, 40, 40, 40);
        layout.addView(new ProgressBar(context));
        TextView tvMessage = new TextView(context);
        tvMessage.setText(message);
        layout.addView(tvMessage);
        setContentView(layout);
    }

    public boolean isShow() {
        return isShowing();
    }
}
