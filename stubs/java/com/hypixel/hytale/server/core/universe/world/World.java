// Stand-in for the Hytale server API: a world of chunks 32 blocks wide, all kept in memory; tasks run at once.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.HashMap;
import java.util.Map;

public class World {
    private final ChunkStore chunkStore = new ChunkStore();
    private final Map<Long, WorldChunk> chunks = new HashMap<>();

    public void execute(Runnable task) {
        task.run();
    }

    public ChunkStore getChunkStore() {
        return chunkStore;
    }

    /** The chunk with this index (ChunkUtil.indexChunkFromBlock), made empty on first request. */
    public WorldChunk getNonTickingChunk(long index) {
        return chunks.computeIfAbsent(index, i -> new WorldChunk(chunkStore.getStore()));
    }

    public int getBlock(int x, int y, int z) {
        return getNonTickingChunk(ChunkUtil.indexChunkFromBlock(x, z)).getBlock(x, y, z);
    }

    public void setBlock(int x, int y, int z, int id, BlockType type, int rotation, int filler, int settings) {
        getNonTickingChunk(ChunkUtil.indexChunkFromBlock(x, z)).setBlock(x, y, z, id, type, rotation, filler, settings);
    }
}
