// Stand-in for the Hytale server API: math helpers.
package com.hypixel.hytale.math.util;

public final class MathUtil {
    private MathUtil() {
    }

    public static long fastFloor(double value) {
        return (long) Math.floor(value);
    }
}
