// Stand-in for the Hytale server API: a set of components, one per ComponentType.
package com.hypixel.hytale.component;

import java.util.HashMap;
import java.util.Map;

public class Holder<S> {
    private final Map<ComponentType<S, ?>, Object> components = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <C> C getComponent(ComponentType<S, C> type) {
        return (C) components.get(type);
    }

    public <C> void putComponent(ComponentType<S, C> type, C component) {
        components.put(type, component);
    }
}
