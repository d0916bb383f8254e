// Stand-in for the Hytale server API: the kind of the world's entities (players among them).
package com.hypixel.hytale.server.core.universe.world.storage;

public class EntityStore {
}
