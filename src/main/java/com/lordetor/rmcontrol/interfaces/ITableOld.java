/*
 * Callback through which Utils reports whether the table has memory keys.
 */
package com.lordetor.rmcontrol.interfaces;

/**
 * 桌子类型回调: true 有记忆按键, false 没有
 */
public interface ITableOld {
    void setBtnVisible(boolean flag);
}
