// Stand-in for the Hytale server API: finds the prefab files a prefab path names.
package com.hypixel.hytale.server.core.prefab.selection.buffer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.stream.Stream;

public final class PrefabLoader {
    private PrefabLoader() {
    }

    /** Hands on root/path.prefab.json when it exists, else each .prefab.json in the folder root/path. */
    public static void resolvePrefabs(Path root, String path, Consumer<Path> consumer) throws IOException {
        Path file = root.resolve(path + ".prefab.json");
        if (Files.isRegularFile(file)) {
            consumer.accept(file);
        } else if (Files.isDirectory(root.resolve(path))) {
            try (Stream<Path> files = Files.list(root.resolve(path))) {
                files.filter(p -> p.toString().endsWith(".prefab.json")).sorted().forEach(consumer);
            }
        }
    }
}
