/*
 * Lists the FIT base type identifiers as short constants.
 */
package com.garmin.fit;

/**
 * Implements the FIT Protocol base_type types.
 */
public class FitBaseType {
    // enum
    public static final short ENUM = (short) 0x00;

    // string
    public static final short STRING = (short) 0x07;

    // byte
    public static final short BYTE = (short) 0x0D;

    // Signed int
    public static final short SINT8 = (short) 0x01;
    /**
     * The 16-, 32- and 64-bit constants set bit 0x80 over a small type number, for example SINT16
     * = 0x80 | 0x03. The 8-bit, string and byte types stay below 0x80.
     */
    public static final short SINT16 = (short) 0x83;
    public static final short SINT32 = (short) 0x85;

    // Unsigned int
    public static final short UINT8 = (short) 0x02;
    public static final short UINT16 = (short) 0x84;
    public static final short UINT32 = (short) 0x86;

    // Float
    public static final short FLOAT32 = (short) 0x88;
    public static final short FLOAT64 = (short) 0x89;

    // Unsigned int (Z variants)
    public static final short UINT8Z = (short) 0x0A;
    public static final short UINT16Z = (short) 0x8B;
    public static final short UINT32Z = (short) 0x8C;

    public static final short INVALID = Fit.UINT8_INVALID;
}
