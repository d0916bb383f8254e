// Stand-in for the Hytale server API: a prefab block that names a child prefab (a file, or a folder to pick from).
package com.hypixel.hytale.server.core.modules.prefabspawner;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.prefab.PrefabWeights;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public class PrefabSpawnerBlock {
    private static final ComponentType<ChunkStore, PrefabSpawnerBlock> TYPE = new ComponentType<>(null);

    private final String prefabPath;
    private final PrefabWeights prefabWeights;

    public PrefabSpawnerBlock(String prefabPath, PrefabWeights prefabWeights) {
        this.prefabPath = prefabPath;
        this.prefabWeights = prefabWeights;
    }

    public static ComponentType<ChunkStore, PrefabSpawnerBlock> getComponentType() {
        return TYPE;
    }

    public String getPrefabPath() {
        return prefabPath;
    }

    public PrefabWeights getPrefabWeights() {
        return prefabWeights;
    }
}
