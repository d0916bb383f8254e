// Stand-in for the Hytale server API: a block type, known by its name; the asset map gives each name an id (0 is Empty).
// Fluid names share this map in the stand-in.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import java.util.ArrayList;
import java.util.List;

public class BlockType {
    private static final AssetMap ASSET_MAP = new AssetMap();

    private final String name;

    private BlockType(String name) {
        this.name = name;
    }

    public static AssetMap getAssetMap() {
        return ASSET_MAP;
    }

    public static class AssetMap {
        private final List<BlockType> types = new ArrayList<>(List.of(new BlockType("Empty")));

        public synchronized BlockType getAsset(int id) {
            return types.get(id);
        }

        /** The id of the named type, registered on first use. */
        public synchronized int getIndex(String name) {
            for (int id = 0; id < types.size(); id++) {
                if (types.get(id).name.equals(name)) return id;
            }
            types.add(new BlockType(name));
            return types.size() - 1;
        }
    }
}
