package com.lx.permission;

/**
 * description：权限申请失败回调
 */
public interface FailedCallBack {

    // 权限被拒绝,可以再次向用户说明
    void shouldShowRational(String[] permissions, boolean never);

    // 权限被拒绝并勾选了不再提示
    void onPermissonReject(String[] permissions);
}
