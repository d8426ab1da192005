/*
 * Common base for screens: it registers the visible activity with Utils on resume so incoming
 * frames reach it, and it offers the Bluetooth-enable request and a toast helper.
 */
package com.lordetor.rmcontrol.base;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.lordetor.rmcontrol.tools.Utils;

public class BaseActivity extends Activity implements View.OnClickListener {
    /**
     * Request code that subclasses match in onActivityResult to detect the enable-Bluetooth
     * result.
     */
    protected static final int REQUEST_ENABLE_BT = 0x11;
    protected Utils utils = Utils.getInstance();

    @Override
    protected void onResume() {
        super.onResume();
        // 控制盒的数据交给当前显示的界面
        utils.setCurrentActivity(this);
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * 收到控制盒的一帧数据 (小写十六进制), 在蓝牙线程调用
     */
    public void onUpdate(String hex) {
    }

    /**
     * 蓝牙未打开时请求打开
     */
    public void checkBluetoothStatus() {
        // Does nothing when Bluetooth is already on.
        if (!utils.getBluetoothStatus()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
