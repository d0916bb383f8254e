// Stand-in for the Hytale server API: chunk coordinates of chunks and sections 32 blocks wide and high.
package com.hypixel.hytale.math.util;

public final class ChunkUtil {
    private ChunkUtil() {
    }

    public static int chunkCoordinate(int block) {
        return block >> 5;
    }

    public static long indexChunkFromBlock(int x, int z) {
        return ((long) chunkCoordinate(x) << 32) | (chunkCoordinate(z) & 0xFFFFFFFFL);
    }
}
