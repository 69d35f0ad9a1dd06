/*
 * Maps the FIT bike light beam angle mode values 0 and 1 to constants, with 255 as INVALID.
 */
package com.garmin.fit;

/**
 * Implements the BikeLightBeamAngleMode type.
 */
public enum BikeLightBeamAngleMode {
    MANUAL((short) 0),
    AUTO((short) 1),
    INVALID((short) 255);

    protected short value;

    private BikeLightBeamAngleMode(short value) {
        this.value = value;
    }

    /**
     * Unboxes its argument, so null throws NullPointerException; unmatched values return INVALID.
     */
    public static BikeLightBeamAngleMode getByValue(final Short value) {
        for (final BikeLightBeamAngleMode type : BikeLightBeamAngleMode.values()) {
            if (value == type.value) {
                return type;
            }
        }

        return INVALID;
    }

    public short getValue() {
        return this.value;
    }
}
