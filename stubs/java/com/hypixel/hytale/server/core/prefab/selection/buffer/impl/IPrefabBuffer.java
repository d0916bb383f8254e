// Stand-in for the Hytale server API: a loaded prefab, its blocks and fluids held relative to its anchor.
package com.hypixel.hytale.server.core.prefab.selection.buffer.impl;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.prefab.PrefabRotation;
import com.hypixel.hytale.server.core.prefab.selection.buffer.PrefabBufferCall;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.ToIntFunction;

public class IPrefabBuffer {
    private final int anchorX, anchorY, anchorZ;
    private final List<Cell> cells;

    /** One block or fluid position; blockId or fluidId is 0 where it has none; holder is null for a plain block. */
    public record Cell(int x, int y, int z, int blockId, Holder<ChunkStore> holder, int fluidId, int fluidLevel) {
    }

    public interface BlockConsumer {
        void accept(int x, int y, int z, int blockId, Holder<ChunkStore> holder, int rotation, int filler, int settings,
                    PrefabBufferCall call, int fluidId, int fluidLevel);
    }

    public IPrefabBuffer(int anchorX, int anchorY, int anchorZ, List<Cell> cells) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.anchorZ = anchorZ;
        this.cells = cells;
    }

    /** Selects columns by their local (x, z): all of them. */
    public static BiPredicate<Integer, Integer> iterateAllColumns() {
        return (x, z) -> true;
    }

    public int getAnchorX() {
        return anchorX;
    }

    public int getAnchorY() {
        return anchorY;
    }

    public int getAnchorZ() {
        return anchorZ;
    }

    public int getMinX() {
        return getMinX(PrefabRotation.ROTATION_0);
    }

    public int getMaxX() {
        return getMaxX(PrefabRotation.ROTATION_0);
    }

    public int getMinY() {
        return bound(Cell::y, false);
    }

    public int getMaxY() {
        return bound(Cell::y, true);
    }

    public int getMinZ() {
        return getMinZ(PrefabRotation.ROTATION_0);
    }

    public int getMaxZ() {
        return getMaxZ(PrefabRotation.ROTATION_0);
    }

    public int getMinX(PrefabRotation rotation) {
        return bound(c -> rotation.getX(c.x(), c.z()), false);
    }

    public int getMaxX(PrefabRotation rotation) {
        return bound(c -> rotation.getX(c.x(), c.z()), true);
    }

    public int getMinZ(PrefabRotation rotation) {
        return bound(c -> rotation.getZ(c.x(), c.z()), false);
    }

    public int getMaxZ(PrefabRotation rotation) {
        return bound(c -> rotation.getZ(c.x(), c.z()), true);
    }

    private int bound(ToIntFunction<Cell> coordinate, boolean max) {
        return (max ? cells.stream().mapToInt(coordinate).max() : cells.stream().mapToInt(coordinate).min()).orElse(0);
    }

    /** The number of distinct (x, z) columns. */
    public int getColumnCount() {
        return (int) cells.stream().map(c -> List.of(c.x(), c.z())).distinct().count();
    }

    /**
     * Calls blocks once for each cell in the selected columns, its local (x, z) turned by the call's rotation.
     * Entities and child prefabs are not held by the stand-in: those consumers are not called.
     */
    public void forEach(BiPredicate<Integer, Integer> columns, BlockConsumer blocks, Object entities, Object children,
                        PrefabBufferCall call) {
        PrefabRotation rotation = call.rotation;
        for (Cell c : cells) {
            if (!columns.test(c.x(), c.z())) continue;
            blocks.accept(rotation.getX(c.x(), c.z()), c.y(), rotation.getZ(c.x(), c.z()), c.blockId(), c.holder(),
                    0, 0, 0, call, c.fluidId(), c.fluidLevel());
        }
    }
}
