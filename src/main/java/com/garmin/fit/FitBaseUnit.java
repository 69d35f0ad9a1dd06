package com.garmin.fit;

/**
 * Implements the FIT Protocol base_unit types.
 */
public class FitBaseUnit {
    public static final int OTHER = 0;

    /**
     * Base units are 16-bit values, so invalid is the uint16 invalid marker.
     */
    public static final int INVALID = Fit.UINT16_INVALID;
}
