/*
 * A third byte of language flags with one bit per language, so 0xFF would select all eight,
 * SLOVENIAN through FARSI.
 */
package com.garmin.fit;

/**
 * Implements the LanguageBits2 type.
 */
public class LanguageBits2 {
    public static final short SLOVENIAN = 0x01;
    public static final short SWEDISH = 0x02;
    public static final short RUSSIAN = 0x04;
    public static final short TURKISH = 0x08;
    public static final short LATVIAN = 0x10;
    public static final short UKRAINIAN = 0x20;
    public static final short ARABIC = 0x40;
    public static final short FARSI = 0x80;

    public static final short INVALID = Fit.UINT8Z_INVALID;
}
