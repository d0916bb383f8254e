// Stand-in for the Hytale server API: the settings of one pass over a prefab buffer; here, its rotation.
package com.hypixel.hytale.server.core.prefab.selection.buffer;

import com.hypixel.hytale.server.core.prefab.PrefabRotation;

import java.util.Random;

public class PrefabBufferCall {
    public final PrefabRotation rotation;

    public PrefabBufferCall(Random random, PrefabRotation rotation) {
        this.rotation = rotation;
    }
}
