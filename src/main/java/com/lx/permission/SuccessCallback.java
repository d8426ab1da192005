/*
 * Base PermissionCallback whose subclasses implement only onPermissionGranted; both denial
 * callbacks are left empty and do nothing.
 */
package com.lx.permission;

/**
 * description：只关心成功的回调,失败方法为空实现
 */
public abstract class SuccessCallback implements PermissionCallback {

    @Override
    public abstract void onPermissionGranted();

    @Override
    public void shouldShowRational(String[] permissions, boolean rational) {

    }

    @Override
    public void onPermissonReject(String[] permissions) {

    }
}
