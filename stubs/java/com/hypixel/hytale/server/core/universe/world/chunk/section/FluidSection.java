// Stand-in for the Hytale server API: the fluids of one chunk section, id and level at world coordinates.
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.HashMap;
import java.util.Map;

import org.joml.Vector3i;

public class FluidSection {
    private static final ComponentType<ChunkStore, FluidSection> TYPE = new ComponentType<>(FluidSection::new);
    private static final int[] NONE = {0, 0};

    private final Map<Vector3i, int[]> fluids = new HashMap<>();

    public static ComponentType<ChunkStore, FluidSection> getComponentType() {
        return TYPE;
    }

    public int getFluidId(int x, int y, int z) {
        return fluids.getOrDefault(new Vector3i(x, y, z), NONE)[0];
    }

    public byte getFluidLevel(int x, int y, int z) {
        return (byte) fluids.getOrDefault(new Vector3i(x, y, z), NONE)[1];
    }

    /** Fluid id 0 empties the cell. */
    public void setFluid(int x, int y, int z, int id, byte level) {
        if (id == 0) fluids.remove(new Vector3i(x, y, z));
        else fluids.put(new Vector3i(x, y, z), new int[]{id, level});
    }
}
