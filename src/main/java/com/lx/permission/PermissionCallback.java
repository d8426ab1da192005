package com.lx.permission;

/**
 * description：权限申请结果回调
 */
public interface PermissionCallback {

    // 权限全部被同意
    void onPermissionGranted();

    // 权限被拒绝,可以再次向用户说明
    void shouldShowRational(String[] permissions, boolean rational);

    // 权限被拒绝并勾选了不再提示
    void onPermissonReject(String[] permissions);
}
