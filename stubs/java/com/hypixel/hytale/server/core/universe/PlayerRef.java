// Stand-in for the Hytale server API: a connected player.
package com.hypixel.hytale.server.core.universe;

import java.util.UUID;

public class PlayerRef {
    private final UUID uuid;

    public PlayerRef(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }
}
