// Stand-in for the Hytale server API: loads .prefab.json files (a plain subset of the format) into buffers, cached by path.
package com.hypixel.hytale.server.core.prefab.selection.buffer;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.prefabspawner.PrefabSpawnerBlock;
import com.hypixel.hytale.server.core.prefab.PrefabWeights;
import com.hypixel.hytale.server.core.prefab.selection.buffer.impl.IPrefabBuffer;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3i;

public final class PrefabBufferUtil {
    private static final Map<Path, IPrefabBuffer> CACHE = new ConcurrentHashMap<>();

    private PrefabBufferUtil() {
    }

    public static IPrefabBuffer getCached(Path path) throws IOException {
        IPrefabBuffer buffer = CACHE.get(path);
        if (buffer == null) {
            buffer = load(path);
            CACHE.put(path, buffer);
        }
        return buffer;
    }

    private static IPrefabBuffer load(Path path) throws IOException {
        if (path.toString().endsWith(".lpf")) {
            throw new IOException("binary .lpf prefabs can't be read by the stand-in: " + path.getFileName());
        }
        PrefabJson json = new Gson().fromJson(Files.readString(path), PrefabJson.class);
        BlockType.AssetMap ids = BlockType.getAssetMap();
        Map<Vector3i, IPrefabBuffer.Cell> cells = new LinkedHashMap<>();
        for (BlockJson b : json.blocks) {
            Holder<ChunkStore> holder = null;
            if (b.components != null && b.components.spawner != null) {
                holder = new Holder<>();
                holder.putComponent(PrefabSpawnerBlock.getComponentType(), new PrefabSpawnerBlock(
                        b.components.spawner.prefabPath, new PrefabWeights(b.components.spawner.prefabWeights)));
            }
            int x = b.x - json.anchorX, y = b.y - json.anchorY, z = b.z - json.anchorZ;
            cells.put(new Vector3i(x, y, z), new IPrefabBuffer.Cell(x, y, z, ids.getIndex(b.name), holder, 0, 0));
        }
        for (FluidJson f : json.fluids) {
            int x = f.x - json.anchorX, y = f.y - json.anchorY, z = f.z - json.anchorZ;
            IPrefabBuffer.Cell block = cells.get(new Vector3i(x, y, z));
            cells.put(new Vector3i(x, y, z), new IPrefabBuffer.Cell(x, y, z, block == null ? 0 : block.blockId(),
                    block == null ? null : block.holder(), ids.getIndex(f.name), f.level));
        }
        return new IPrefabBuffer(json.anchorX, json.anchorY, json.anchorZ, new ArrayList<>(cells.values()));
    }

    private static class PrefabJson {
        int anchorX, anchorY, anchorZ;
        List<BlockJson> blocks = List.of();
        List<FluidJson> fluids = List.of();
    }

    private static class BlockJson {
        int x, y, z;
        String name;
        ComponentsJson components;
    }

    private static class ComponentsJson {
        @SerializedName("PrefabSpawnerBlock")
        SpawnerJson spawner;
    }

    private static class SpawnerJson {
        @SerializedName("PrefabPath")
        String prefabPath;
        @SerializedName("PrefabWeights")
        Map<String, Double> prefabWeights;
    }

    private static class FluidJson {
        int x, y, z;
        String name;
        int level;
    }
}
