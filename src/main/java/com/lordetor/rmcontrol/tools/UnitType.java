/*
 * Enum of the two length units MM and INCH.
 */
package com.lordetor.rmcontrol.tools;

public enum UnitType {
    MM, INCH
}
