// Stand-in for the Hytale server API: an entity's position.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

public class TransformComponent {
    private static final ComponentType<EntityStore, TransformComponent> TYPE = new ComponentType<>(TransformComponent::new);

    private final Vector3d position = new Vector3d();

    public static ComponentType<EntityStore, TransformComponent> getComponentType() {
        return TYPE;
    }

    public Vector3d getPosition() {
        return position;
    }
}
