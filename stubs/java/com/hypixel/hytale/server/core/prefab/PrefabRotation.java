// Stand-in for the Hytale server API: a prefab's quarter turn about the y axis, applied to local (x, z).
package com.hypixel.hytale.server.core.prefab;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.Rotation;

public enum PrefabRotation {
    ROTATION_0, ROTATION_90, ROTATION_180, ROTATION_270;

    public static PrefabRotation fromRotation(Rotation rotation) {
        return values()[rotation.ordinal()];
    }

    public int getX(int x, int z) {
        return switch (this) {
            case ROTATION_0 -> x;
            case ROTATION_90 -> z;
            case ROTATION_180 -> -x;
            case ROTATION_270 -> -z;
        };
    }

    public int getZ(int x, int z) {
        return switch (this) {
            case ROTATION_0 -> z;
            case ROTATION_90 -> -x;
            case ROTATION_180 -> -z;
            case ROTATION_270 -> x;
        };
    }
}
