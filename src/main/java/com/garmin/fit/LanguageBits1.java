/*
 * Continues the language flags with eight more bits in a second byte; for example, DUTCH | POLISH
 * is 0x21.
 */
package com.garmin.fit;

/**
 * Implements the LanguageBits1 type.
 */
public class LanguageBits1 {
    public static final short DUTCH = 0x01;
    public static final short FINNISH = 0x02;
    public static final short GREEK = 0x04;
    public static final short HUNGARIAN = 0x08;
    public static final short NORWEGIAN = 0x10;
    public static final short POLISH = 0x20;
    public static final short PORTUGUESE = 0x40;
    public static final short SLOVAKIAN = 0x80;

    public static final short INVALID = Fit.UINT8Z_INVALID;
}
