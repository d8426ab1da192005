/*
 * Shows a list of fan levels and sends one command for the chosen level; the title depends on
 * whether fanCode equals the head_fan string.
 */
package com.lordetor.rmcontrol.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.tools.Utils;

/**
 * 风扇档位选择, 选中后发送 6e 01 档位 风扇
 */
public class FanDialog {

    public static void show(Activity activity, final String fanCode) {
        // Index-aligned with the fan_levels items shown below, so which selects the matching level
        // code.
        final String[] levels = activity.getResources().getStringArray(R.array.fan_level_codes);
        boolean head = fanCode.equals(activity.getString(R.string.head_fan));
        new AlertDialog.Builder(activity)
                .setTitle(head ? R.string.f_head_fan : R.string.f_foot_fan)
                .setItems(R.array.fan_levels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // For example, level code "02" with fan code "0a" sends 6e 01 02 0a plus
                        // the checksum.
                        Utils.sendBytesData(new Byte[]{(byte) 110, (byte) 0x01,
                                (byte) Utils.hexToInt(levels[which]), (byte) Utils.hexToInt(fanCode)});
                    }
                })
                .show();
    }
}
