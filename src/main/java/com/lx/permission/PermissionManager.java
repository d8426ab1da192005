/*
 * Runs Android runtime permission requests through one shared instance. requestPermission records
 * the permissions and the Activity, uses checkArguments to pick or wrap a callback, and hands the
 * request to PermissionActivity. The default callback has three outcomes. On success it forwards
 * to the registered IPermissionCallback. On a denial it shows a rationale dialog whose confirm
 * button asks for the same permissions again. On a blocked permission it shows a dialog that opens
 * this app's system settings page. The context, the permission list and the callbacks all live in
 * fields, so setIPermissionCallback must be called before any request, and every request shares
 * that state.
 */
package com.lx.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

/**
 * description：权限管理类
 */

//最外层权限管理类 , 单例模式
public class PermissionManager {
    private SuccessCallback mSuccessCallback;
    private FailedCallBack mFailedCallBack;
    private Context mContext;
    private String[] mPermissions;
    private IPermissionCallback mIPermissionCallback;


    /**
     * Default result handler, passed by requestPermission. It reads mContext and mPermissions from
     * the latest request, and its casts to Activity hold because checkArguments rejects any
     * context that is not an Activity.
     */
    private PermissionCallback mPermissionCallback = new PermissionCallback() {
        @Override
        public void onPermissionGranted() {
            if(mIPermissionCallback != null){
                mIPermissionCallback.granted();
            }

        }

        @Override
        public void shouldShowRational(String[] permissions,boolean rational) {
            showDialog((Activity) mContext, getPermissionMsg(permissions,MSG_RATIONAL), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    // Passes this same handler back, so the result of the retry is handled by
                    // these three methods again.
                    requestAgain(mContext,mPermissionCallback);
                }
            });
        }

        @Override
        public void onPermissonReject(String[] permissions) {
            // This dialog passes explicit cancel and go-to-settings labels, so the positive button
            // opens the app details page instead of asking again.
            showDialog((Activity) mContext, getPermissionMsg(permissions,MSG_REJECT),
                    mContext.getString(R.string.dialog_cancel),
                    mContext.getString(R.string.dialog_go_setting),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            startSettingsActivity(mContext);

                        }
                    });
        }
    };
    /**
     * Created eagerly, so getInstance never returns null and every caller shares the fields above.
     */
    private static final PermissionManager mPermissionManager = new PermissionManager();
    /**
     * Message types for getPermissionMsg. Only MSG_REJECT changes the text, by adding the closing
     * settings hint.
     */
    private final int MSG_RATIONAL = 0x01;
    private final int MSG_REJECT = 0x02;

    private PermissionManager() {

    }
    public static  PermissionManager getInstance(){
        return mPermissionManager;
    }

    public void setIPermissionCallback(IPermissionCallback iPermissionCallback) {
        this.mIPermissionCallback = iPermissionCallback;
    }

    /**
     *
     * @param permissions 申请的权限
     * @param messageType MSG_RATIONAL:用户拒绝了权限,MSG_REJECT:用户拒绝并勾选了不再提示
     * @return 权限说明文字
     */
    private String getPermissionMsg(String[] permissions,int messageType) {
        // Builds a header, a blank line, then one numbered line per permission. For {CAMERA,
        // RECORD_AUDIO} this gives "1." with the camera text and "2." with the audio text, each
        // ending in a newline.
        String SPILT = "\n";
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("需要权限:").append(SPILT+SPILT);
        for(int i = 0; i<permissions.length; i++) {
            stringBuilder.append(i+1).append(".");
            // A permission not matched by this chain still gets its number and newline, but no
            // description.
            if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[i])) {
                stringBuilder.append("获取读取外部存储权限");
            } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
                stringBuilder.append("获取读写外部存储权限");
            } else if (Manifest.permission.CAMERA.equals(permissions[i])) {
                stringBuilder.append("获取摄像头权限");
            } else if (Manifest.permission.READ_PHONE_STATE.equals(permissions[i])) {
                stringBuilder.append("获取读取手机状态权限");
            } else if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])) {
                stringBuilder.append("获取精确位置权限");
            } else if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[i])) {
                stringBuilder.append("获取粗略位置权限");
            } else if (Manifest.permission.RECORD_AUDIO.equals(permissions[i])) {
                stringBuilder.append("获取录音权限");
            }
            stringBuilder.append(SPILT);
        }
        // Only the reject dialog gets this final line, because only that dialog leads to the
        // settings page.
        if(messageType == MSG_REJECT) {
            stringBuilder.append(SPILT+"权限被设置为禁止,请到这里手动开启权限");
        }

        return stringBuilder.toString();
    }

    /**
     * 权限是否申请
     *
     * @param context 上下文
     * @param permissions 所需权限
     */
    public boolean hasRequestPermission(Context context, String[] permissions) {
        // Delegates the check to PermissionActivity. No fields here are read or changed.
        return PermissionActivity.hasRequestPermission(context, permissions);
    }

    /**
     * 权限申请
     * @param context 上下文
     * @param permissions 所需权限
     */
    public void requestPermission(Context context, String[] permissions) {
        // Stored before validation so that requestAgain(Context) and the rationale retry can reuse
        // the list. The first request passes false as the last argument to PermissionActivity, and
        // the retries pass true.
        mPermissions = permissions;
        // 权限回调
        PermissionCallback permissionCallbackProxy = checkArguments(context, permissions, mPermissionCallback); //如果参数不合法，崩溃

        // 申请含有危险权限的 Activity
        PermissionActivity.requestPermission(context.getApplicationContext(), permissions, permissionCallbackProxy, false);
    }

    /**
     * 参数检查
     * SuccessCallback 是 PermissionCallback 的子类,所以接口可以是SuccessCallback的对象.这里做了判断
     * @param context  上下文
     * @param permissions 所需权限
     * @param permissionCallback 权限监听
     */
    private PermissionCallback checkArguments(Context context, String[] permissions, PermissionCallback permissionCallback){
        // The checks run in a fixed order: context null, context not an Activity, missing
        // IPermissionCallback, then null permissions. Each failure throws
        // IllegalArgumentException.
        if (context == null) {
            throw new IllegalArgumentException("context 不能为空");
        }

        if (!(context instanceof Activity)) {
            throw new IllegalArgumentException("context 必须为activity");
        }

        // Kept for dialogs and retries. Because it is assigned before the later checks, it changes
        // even when one of those checks then throws.
        this.mContext = context;
        if (mIPermissionCallback == null)
            throw new  IllegalArgumentException("IPermissionCallback 权限回调接口不能为空");

        if (permissions == null) {
            throw new IllegalArgumentException("permissions 不能为空");
        }

        // requestAgain(Context) passes null here, so it reuses the SuccessCallback stored by an
        // earlier call, or else the internal callback that requestPermission uses.
        if(permissionCallback == null) {
            permissionCallback = mSuccessCallback != null ? mSuccessCallback : mPermissionCallback;
        }

        if (permissionCallback == null) {
            throw new IllegalArgumentException("PermissionCallback 不能为空");
        }

        //判断permissionCallback 是否是 SuccessCallback 的子类
        if(permissionCallback instanceof SuccessCallback) {
            mSuccessCallback = (SuccessCallback) permissionCallback;

            PermissionCallback permissionCallbackProxy = new PermissionCallback() {
                @Override
                public void onPermissionGranted() {
                    if (mSuccessCallback != null) { //权限被用户同意后回调
                        mSuccessCallback.onPermissionGranted();
                    }
                }

                @Override
                public void shouldShowRational(String[] permissions, boolean never) {
                    if(mFailedCallBack != null) {
                        mFailedCallBack.shouldShowRational(permissions, never);
                    }else {
                        LogUtil.e("没有设置权限申请失败的回调");
                    }

                }
                @Override
                public void onPermissonReject(String[] permissions) {
                    if(mFailedCallBack != null) {
                        mFailedCallBack.onPermissonReject(permissions);
                    }else {
                        LogUtil.e("没有设置权限申请失败的回调");
                    }

                }

            };
            return permissionCallbackProxy;
        }
        // Any other callback, including the default handler, goes to PermissionActivity unchanged.
        return permissionCallback;
    }

    /**
     * 再次申请权限
     * @param context 上下文
     */
    public void requestAgain(Context context) {
        // Depends on mPermissions from an earlier requestPermission. If none was made, the list is
        // null and checkArguments throws.
        PermissionCallback permissionCallbackProxy = checkArguments(context, mPermissions, null); //如果参数不合法，崩溃
        // PermissionActivity receives only the application context. The Activity saved in mContext
        // is what the dialogs use.
        PermissionActivity.requestPermission(context.getApplicationContext(), mPermissions, permissionCallbackProxy, true);
    }

    /**
     * 方便自己使用
     * 再次申请权限
     *
     * @param context 上下文
     */
    private void requestAgain(Context context, PermissionCallback permissionCallback) {
        // Used by the rationale dialog with the default handler, so the retry keeps that handler
        // rather than falling back to mSuccessCallback.
        PermissionCallback permissionCallbackProxy = checkArguments(context, mPermissions, permissionCallback); //如果参数不合法，崩溃
        PermissionActivity.requestPermission(context.getApplicationContext(), mPermissions, permissionCallbackProxy, true);
    }

    /**
     * 再次申请权限
     *
     * @param context 上下文
     */
    @Deprecated
    public void requestAgain(Context context, String[] permissions, PermissionCallback permissionCallback) {
        // Uses the given permissions directly and does not store them in mPermissions, so a later
        // requestAgain(Context) still uses the old list.
        PermissionCallback permissionCallbackProxy = checkArguments(context, permissions, permissionCallback); //如果参数不合法，崩溃
        PermissionActivity.requestPermission(context.getApplicationContext(), permissions, permissionCallbackProxy, true);
    }

    /**
     * 设置失败回调
     */
    public void setFailedCallBack(FailedCallBack failedCallBack) {
        // Read only by the SuccessCallback proxy. The default handler shows its own dialogs
        // instead.
        this.mFailedCallBack = failedCallBack;
    }

    /**
     * 对话框显示
     */
    private  void showDialog(Activity activity,String message,DialogInterface.OnClickListener listener){
        // Null labels make the full overload fall back to the default cancel and confirm strings.
        showDialog(activity,message,null,null,listener);
    }

    /**
     * 对话框显示
     */
    private  void showDialog(Activity activity,String message,String cancel,String confirm,DialogInterface.OnClickListener listener){
        // A null message is only logged, and the dialog is still shown.
        if(message == null) {
            LogUtil.e("message==null");
        }
        if(cancel == null ) {
            cancel = activity.getResources().getString(R.string.dialog_cancel);
        }
        if(confirm == null) {
            confirm = activity.getResources().getString(R.string.dialog_comfirm);
        }
        // With no listener, the positive button simply dismisses the dialog.
        if(listener == null) {
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            };
        }

        // The negative button always just dismisses, whatever its label. Only the positive button
        // runs the caller's listener.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton(confirm, listener)
                .show();
    }

    /**
     * 设置页面,让用户手动设置权限
     * @param context 上下文
     */
    private void startSettingsActivity(Context context) {
        // The "package:" URI with this action opens the details page for this app. NEW_TASK lets
        // that settings screen start in its own task.
        Uri uri = Uri.parse("package:" + context.getPackageName());
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
