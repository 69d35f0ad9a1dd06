/*
 * Maps workout sensor readings to discrete level indices. dataTolevel chooses a mapper by Type and
 * unboxes the value as Float for speed and slope, and as Integer for cadence, power and heart
 * rate. A differently boxed value throws ClassCastException, and null fails on unboxing. Types
 * with no mapper, such as altitude or logpos, give -1. Every threshold is a strict greater-than
 * (or less-than for negative slope), so a value equal to a bound falls into the lower level.
 */
package com.belleria.video.data;

public class FitLevel {
    public enum Type {
        speed,
        heartratebg,
        heartrate,
        power,
        cadence,
        logpos,
        altitude,
        tempture,
        slope
    }

    /**
     * For speed, cadence, power, slope and heartratebg, this equals the number of levels the
     * mapper can return (highest index plus one). Unmapped types give -1.
     */
    public static int getMaxLevel(Type type) {
        if (type == Type.speed)
            return 17;
        if (type == Type.cadence)
            return 10;
        if (type == Type.power)
            return 11;
        if (type == Type.heartratebg)
            return 5;
        if (type == Type.heartrate)
            return 6;
        if (type == Type.slope)
            return 7;
        return -1;
    }

    /**
     * Both heart-rate types share one mapper returning 0 to 4.
     */
    public static int dataTolevel(Type type, Object value) {
        if (type == Type.speed) {
            return getSpeedLevel((Float) value);
        }
        if (type == Type.cadence) {
            return getCadenceLevel((Integer) value);
        }
        if (type == Type.power) {
            return getPowerLevel((Integer) value);
        }
        if (type == Type.slope) {
            return getSlopeLevel((Float) value);
        }
        if (type == Type.heartrate || type == Type.heartratebg) {
            return getHeartRateLevel((Integer) value);
        }
        return -1;
    }

    /**
     * Example: 90 is not above 90 but is above 80, giving level 6. Zero and negative values give
     * 0.
     */
    private static int getCadenceLevel(int value) {
        if (value > 120) {
            return 9;
        }
        if (value > 100) {
            return 8;
        }
        if (value > 90) {
            return 7;
        }
        if (value > 80) {
            return 6;
        }
        if (value > 70) {
            return 5;
        }
        if (value > 60) {
            return 4;
        }
        if (value > 50) {
            return 3;
        }
        if (value > 40) {
            return 2;
        }
        if (value > 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Example: 150 gives 3, and 100 or below gives 0.
     */
    private static int getHeartRateLevel(int value) {
        if (value > 160) {
            return 4;
        }
        if (value > 140) {
            return 3;
        }
        if (value > 120) {
            return 2;
        }
        if (value > 100) {
            return 1;
        }
        return 0;
    }

    /**
     * Steps are uneven: 50 wide up to 150, 25 wide up to 250, then 50 and 100. Example: 260 gives
     * 8.
     */
    private static int getPowerLevel(int value) {
        if (value > 400) {
            return 10;
        }
        if (value > 300) {
            return 9;
        }
        if (value > 250) {
            return 8;
        }
        if (value > 225) {
            return 7;
        }
        if (value > 200) {
            return 6;
        }
        if (value > 175) {
            return 5;
        }
        if (value > 150) {
            return 4;
        }
        if (value > 100) {
            return 3;
        }
        if (value > 50) {
            return 2;
        }
        if (value > 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Symmetric around zero: anything from -2 to 2 inclusive gives the middle level 3. Example: -6
     * gives 1.
     */
    private static int getSlopeLevel(float value) {
        if (value > 8) {
            return 6;
        }
        if (value > 5) {
            return 5;
        }
        if (value > 2) {
            return 4;
        }
        if (value < -8) {
            return 0;
        }
        if (value < -5) {
            return 1;
        }
        if (value < -2) {
            return 2;
        }
        return 3;
    }

    /**
     * Steps are 3 wide up to 39, then 45 and 50. FitLevelData passes m/s times 3.6, so values are
     * in km/h. Example: 25 gives 9.
     */
    private static int getSpeedLevel(float value) {
        if (value > 50) {
            return 16;
        }
        if (value > 45) {
            return 15;
        }
        if (value > 39) {
            return 14;
        }
        if (value > 36) {
            return 13;
        }
        if (value > 33) {
            return 12;
        }
        if (value > 30) {
            return 11;
        }
        if (value > 27) {
            return 10;
        }
        if (value > 24) {
            return 9;
        }
        if (value > 21) {
            return 8;
        }
        if (value > 18) {
            return 7;
        }
        if (value > 15) {
            return 6;
        }
        if (value > 12) {
            return 5;
        }
        if (value > 9) {
            return 4;
        }
        if (value > 6) {
            return 3;
        }
        if (value > 3) {
            return 2;
        }
        if (value > 0) {
            return 1;
        }
        return 0;
    }

}
