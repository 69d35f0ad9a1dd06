/*
 * A fifth flag byte that uses only bits 0x01 and 0x02.
 */
package com.garmin.fit;

/**
 * Implements the LanguageBits4 type.
 */
public class LanguageBits4 {
    public static final short BRAZILIAN_PORTUGUESE = 0x01;
    public static final short INDONESIAN = 0x02;

    public static final short INVALID = Fit.UINT8Z_INVALID;
}
