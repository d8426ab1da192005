/*
 * Callbacks through which Utils passes desk height in centimetres and inches, the unit code and
 * the range.
 */
package com.lordetor.rmcontrol.tools;

/**
 * 升降桌数据回调, 高度单位 cm
 */
public interface LiftingLisenter {
    void setHeight(float mm, float inch);

    void setUnit(String unit);

    void setInitHeight(float mm, float inch);

    void setRange(float min, float max);
}
