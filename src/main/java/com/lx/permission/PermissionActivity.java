/*
 * Activity launched only to request runtime permissions and report the outcome to a
 * PermissionCallback held in a static field. requestPermission stores the callback and the again
 * flag, then starts this activity in a new task with the permission array as an extra. onCreate
 * either reports an immediate grant or calls requestPermissions. onRequestPermissionsResult then
 * splits the answer into a full grant, a denial that may still be explained, or a denial that may
 * not. After reporting, the static callback is cleared only if the callback has not put a new one
 * there.
 */
package com.lx.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

/**
 * description：透明的权限申请 Activity
 */
public class PermissionActivity extends Activity {
    private static final String KEY_PERMISSIONS = "permissions";
    private static final int REQUEST_CODE = 0x10;

    // 权限回调,上报后清空
    private static PermissionCallback mPermissionCallback;
    // 是否为再次申请
    private static boolean mAgain;

    /**
     * 权限是否都已被同意
     *
     * @param context 上下文
     * @param permissions 所需权限
     */
    public static boolean hasRequestPermission(Context context, String[] permissions) {
        // 6.0 以下安装时已授权
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // The loop stops at the first permission not granted. An empty array yields true.
        for (String permission : permissions) {
            if (context.checkPermission(permission, Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 启动 Activity 申请权限
     *
     * @param context 上下文(application context)
     * @param permissions 所需权限
     * @param callback 权限回调
     * @param again 是否为再次申请
     */
    public static void requestPermission(Context context, String[] permissions, PermissionCallback callback, boolean again) {
        // Both values are static, so a second call before the first result overwrites them, and
        // only the latest callback and flag are answered.
        mPermissionCallback = callback;
        mAgain = again;

        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra(KEY_PERMISSIONS, permissions);
        // 非 Activity 的 context 启动需要新任务栈
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String[] permissions = getIntent().getStringArrayExtra(KEY_PERMISSIONS);
        // 已全部授权,直接返回
        if (hasRequestPermission(this, permissions)) {
            // The activity finishes first and reports afterwards, so the callback runs while this
            // instance is already closing.
            finish();
            PermissionCallback callback = mPermissionCallback;
            if (callback != null) {
                callback.onPermissionGranted();
            }
            // 上报后清空回调(回调里可能已发起新的申请,不能清掉新回调)
            if (mPermissionCallback == callback) {
                mPermissionCallback = null;
            }
            return;
        }
        // hasRequestPermission 在 6.0 以下返回 true,这里一定是 API 23+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 收集被拒绝的权限
        List<String> deniedList = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                deniedList.add(permissions[i]);
            }
        }

        finish();

        // The callback is copied to a local so the identity check at the end can tell whether the
        // callback replaced the static field with a new request's callback.
        PermissionCallback callback = mPermissionCallback;
        boolean again = mAgain;
        if (callback == null) {
            return;
        }

        if (deniedList.isEmpty()) {
            callback.onPermissionGranted();
        } else {
            String[] denied = deniedList.toArray(new String[0]);
            // 是否还能向用户说明(没有勾选不再提示)
            boolean rational = false;
            // rational becomes true if any single denied permission may still be explained. For
            // example, two denials where only one allows explanation send both through
            // shouldShowRational.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                for (String permission : denied) {
                    if (shouldShowRequestPermissionRationale(permission)) {
                        rational = true;
                        break;
                    }
                }
            }
            if (rational) {
                // The again flag stored by requestPermission is passed on as the second argument.
                callback.shouldShowRational(denied, again);
            } else {
                callback.onPermissonReject(denied);
            }
        }
        // 上报后清空回调(回调里可能已发起新的申请,不能清掉新回调)
        if (mPermissionCallback == callback) {
            mPermissionCallback = null;
        }
    }
}
