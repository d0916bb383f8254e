// Stand-in for the Hytale server API: a chunk's sections, 32 blocks high, each an entity of the chunk store.
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.HashMap;
import java.util.Map;

public class ChunkColumn {
    private static final ComponentType<ChunkStore, ChunkColumn> TYPE = new ComponentType<>(null);

    private final Store<ChunkStore> store;
    private final Map<Integer, Ref<ChunkStore>> sections = new HashMap<>();

    public ChunkColumn(Store<ChunkStore> store) {
        this.store = store;
    }

    public static ComponentType<ChunkStore, ChunkColumn> getComponentType() {
        return TYPE;
    }

    /** The section at ChunkUtil.chunkCoordinate(y). */
    public Ref<ChunkStore> getSection(int sectionY) {
        return sections.computeIfAbsent(sectionY, s -> store.addEntity());
    }
}
