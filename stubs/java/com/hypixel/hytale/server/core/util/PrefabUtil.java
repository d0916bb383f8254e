// Stand-in for the Hytale server API: writes a prefab's blocks and fluids into a world.
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.Rotation;
import com.hypixel.hytale.server.core.prefab.PrefabRotation;
import com.hypixel.hytale.server.core.prefab.selection.buffer.PrefabBufferCall;
import com.hypixel.hytale.server.core.prefab.selection.buffer.impl.IPrefabBuffer;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.ChunkColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.FluidSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Random;

import org.joml.Vector3i;

public final class PrefabUtil {
    private PrefabUtil() {
    }

    /**
     * Writes every block and fluid of the buffer at position + its local coordinates turned by rotation.
     * The stand-in has no use for the flags and setting that follow random.
     */
    public static void paste(IPrefabBuffer buffer, World world, Vector3i position, Rotation rotation, boolean force,
                             Random random, int setting, boolean flagA, boolean flagB, boolean flagC,
                             Store<EntityStore> commandBuffer) {
        Store<ChunkStore> chunks = world.getChunkStore().getStore();
        buffer.forEach(IPrefabBuffer.iterateAllColumns(), (x, y, z, blockId, holder, blockRotation, filler, settings, call, fluidId, fluidLevel) -> {
            int wx = position.x + x, wy = position.y + y, wz = position.z + z;
            WorldChunk chunk = world.getNonTickingChunk(ChunkUtil.indexChunkFromBlock(wx, wz));
            chunk.setBlock(wx, wy, wz, blockId, BlockType.getAssetMap().getAsset(blockId), blockRotation, filler, settings);
            ChunkColumn column = chunks.getComponent(chunk.getReference(), ChunkColumn.getComponentType());
            chunks.ensureAndGetComponent(column.getSection(ChunkUtil.chunkCoordinate(wy)), FluidSection.getComponentType())
                    .setFluid(wx, wy, wz, fluidId, (byte) fluidLevel);
        }, null, null, new PrefabBufferCall(random, PrefabRotation.fromRotation(rotation)));
    }
}
