// Stand-in for the Hytale server API: the asset packs the host registered, each with its folder of prefab files.
package com.hypixel.hytale.server.core.prefab;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class PrefabStore {
    private static final PrefabStore INSTANCE = new PrefabStore();

    private final List<AssetPackPrefabPath> assetPacks = new ArrayList<>();

    public static PrefabStore get() {
        return INSTANCE;
    }

    /** The host adds and removes packs through this list. */
    public List<AssetPackPrefabPath> getAllAssetPrefabPaths() {
        return assetPacks;
    }

    public record AssetPackPrefabPath(String name, Path prefabsPath) {
        public String getDisplayName() {
            return name;
        }
    }
}
