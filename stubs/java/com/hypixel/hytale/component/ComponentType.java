// Stand-in for the Hytale server API: the key of one kind of component C in a store of kind S.
package com.hypixel.hytale.component;

import java.util.function.Supplier;

public class ComponentType<S, C> {
    final Supplier<C> factory;

    /** factory makes a new component for ensureAndGetComponent; null where none can be made empty. */
    public ComponentType(Supplier<C> factory) {
        this.factory = factory;
    }
}
