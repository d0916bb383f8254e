// Stand-in for the Hytale server API: one chunk's block ids, at world coordinates; its entity in the chunk store holds its ChunkColumn.
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.HashMap;
import java.util.Map;

import org.joml.Vector3i;

public class WorldChunk {
    private final Ref<ChunkStore> reference;
    private final Map<Vector3i, Integer> blocks = new HashMap<>();

    public WorldChunk(Store<ChunkStore> store) {
        this.reference = store.addEntity();
        reference.putComponent(ChunkColumn.getComponentType(), new ChunkColumn(store));
    }

    public Ref<ChunkStore> getReference() {
        return reference;
    }

    public int getBlock(int x, int y, int z) {
        return blocks.getOrDefault(new Vector3i(x, y, z), 0);
    }

    /** Keeps the id; the stand-in has no use for rotation, filler and settings. */
    public void setBlock(int x, int y, int z, int id, BlockType type, int rotation, int filler, int settings) {
        blocks.put(new Vector3i(x, y, z), id);
    }
}
