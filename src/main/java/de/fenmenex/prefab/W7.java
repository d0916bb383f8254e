package de.fenmenex.prefab;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;

/**
 * W7 - World access used by spawn and undo.
 *
 * Each method hands on to the World and the chunk that holds the block.
 */
final class W7 {

    private W7() {
    }

    /**
     * Returns the chunk with the given index, or null when it is not loaded.
     */
    static WorldChunk getNonTickingChunk(World world, long chunkIndex) {
        return world.getNonTickingChunk(chunkIndex);
    }

    static int getBlock(World world, int x, int y, int z) {
        return getNonTickingChunk(world, ChunkUtil.indexChunkFromBlock(x, z)).getBlock(x, y, z);
    }

    static void setBlock(World world, int x, int y, int z, int id, BlockType type, int rotation, int filler, int settings) {
        getNonTickingChunk(world, ChunkUtil.indexChunkFromBlock(x, z)).setBlock(x, y, z, id, type, rotation, filler, settings);
    }
}
