// Stand-in for the Hytale server API: the weights by name of the prefabs a spawner picks from.
package com.hypixel.hytale.server.core.prefab;

import java.util.Map;
import java.util.Random;
import java.util.function.Function;

public class PrefabWeights {
    private final Map<String, Double> weights;

    public PrefabWeights(Map<String, Double> weights) {
        this.weights = weights == null ? Map.of() : weights;
    }

    public int size() {
        return weights.size();
    }

    /** Picks one item by the weight of its name; null when no item's name has a weight. */
    public <T> T get(T[] items, Function<T, String> nameOf, Random random) {
        double total = 0;
        for (T item : items) total += weights.getOrDefault(nameOf.apply(item), 0.0);
        double pick = random.nextDouble() * total;
        for (T item : items) {
            double weight = weights.getOrDefault(nameOf.apply(item), 0.0);
            if (weight > 0 && (pick -= weight) < 0) return item;
        }
        return null;
    }
}
