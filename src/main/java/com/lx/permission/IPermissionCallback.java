/*
 * Single-method callback invoked when the requested permissions are granted.
 */
package com.lx.permission;

/**
 * description：权限被同意回调
 */
public interface IPermissionCallback {

    void granted();
}
