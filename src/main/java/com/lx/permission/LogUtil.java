/*
 * Writes error-level messages to Logcat under one fixed tag.
 */
package com.lx.permission;

import android.util.Log;

/**
 * description：日志工具类
 */
public class LogUtil {
    private static final String TAG = "PermissionManager";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
