// Stand-in for the Hytale server API: the kind of the chunk entities, and their store.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.Store;

public class ChunkStore {
    private final Store<ChunkStore> store = new Store<>();

    public Store<ChunkStore> getStore() {
        return store;
    }
}
