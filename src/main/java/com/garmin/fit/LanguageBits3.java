/*
 * A fourth byte of language flags; CHINESE | JAPANESE | KOREAN combine to 0x1C, since each holds
 * its own bit.
 */
package com.garmin.fit;

/**
 * Implements the LanguageBits3 type.
 */
public class LanguageBits3 {
    public static final short BULGARIAN = 0x01;
    public static final short ROMANIAN = 0x02;
    public static final short CHINESE = 0x04;
    public static final short JAPANESE = 0x08;
    public static final short KOREAN = 0x10;
    public static final short TAIWANESE = 0x20;
    public static final short THAI = 0x40;
    public static final short HEBREW = 0x80;

    public static final short INVALID = Fit.UINT8Z_INVALID;
}
