/*
 * Gives eight languages one bit each in a byte, 0x01 to 0x80, so a set of them is their bitwise
 * OR; for example, ENGLISH | GERMAN = 0x09.
 */
package com.garmin.fit;

/**
 * Implements the LanguageBits0 type.
 */
public class LanguageBits0 {
    public static final short ENGLISH = 0x01;
    public static final short FRENCH = 0x02;
    public static final short ITALIAN = 0x04;
    public static final short GERMAN = 0x08;
    public static final short SPANISH = 0x10;
    public static final short CROATIAN = 0x20;
    public static final short CZECH = 0x40;
    public static final short DANISH = 0x80;

    public static final short INVALID = Fit.UINT8Z_INVALID;
}
