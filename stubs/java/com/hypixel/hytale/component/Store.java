// Stand-in for the Hytale server API: the entities of one kind (S) and their components.
package com.hypixel.hytale.component;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

public class Store<S> {
    private final List<Ref<S>> refs = new ArrayList<>();

    public Ref<S> addEntity() {
        Ref<S> ref = new Ref<>();
        refs.add(ref);
        return ref;
    }

    public <C> C getComponent(Ref<S> ref, ComponentType<S, C> type) {
        return ref.getComponent(type);
    }

    public <C> C ensureAndGetComponent(Ref<S> ref, ComponentType<S, C> type) {
        C component = ref.getComponent(type);
        if (component == null) {
            component = type.factory.get();
            ref.putComponent(type, component);
        }
        return component;
    }

    /**
     * Calls action once for the archetype chunk of the entities that hold the component,
     * given as their list; this store serves as the command buffer.
     */
    public void forEachChunk(ComponentType<S, ?> type, BiConsumer<List<Ref<S>>, Store<S>> action) {
        List<Ref<S>> chunk = refs.stream().filter(ref -> ref.getComponent(type) != null).toList();
        if (!chunk.isEmpty()) action.accept(chunk, this);
    }
}
