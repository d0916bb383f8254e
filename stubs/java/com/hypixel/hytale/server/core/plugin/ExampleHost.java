// Stand-in for the Hytale server (an example host, not the server): loads the plugin by its manifest and feeds it typed lines.
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonParser;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.prefab.PrefabStore;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

public class ExampleHost {
    public final World world = new World();
    public final Store<EntityStore> entities = new Store<>();
    public final Ref<EntityStore> playerEntity = entities.addEntity();
    public final PlayerRef player = new PlayerRef(UUID.randomUUID());
    public final JavaPlugin plugin;
    private final Consumer<String> output;

    /**
     * Registers the asset packs (each a folder of prefab files), creates the plugin that manifest.json names,
     * calls setup(), and places one player holding "*" at (0.5, 64, 0.5). Log lines and replies go to output.
     */
    public ExampleHost(List<Path> packs, Consumer<String> output) throws Exception {
        this.output = output;
        List<PrefabStore.AssetPackPrefabPath> assetPacks = PrefabStore.get().getAllAssetPrefabPaths();
        assetPacks.clear();
        for (Path pack : packs) assetPacks.add(new PrefabStore.AssetPackPrefabPath(pack.getFileName().toString(), pack));
        String main;
        try (Reader manifest = new InputStreamReader(ExampleHost.class.getResourceAsStream("/manifest.json"), StandardCharsets.UTF_8)) {
            main = JsonParser.parseReader(manifest).getAsJsonObject().get("Main").getAsString();
        }
        plugin = (JavaPlugin) Class.forName(main).getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit(output));
        plugin.setup();
        PermissionsModule.get().grant(player.getUuid(), "*");
        entities.ensureAndGetComponent(playerEntity, TransformComponent.getComponentType()).getPosition().set(0.5, 64, 0.5);
    }

    /** Runs a line such as "/gps list 2" typed by the given player. */
    public void type(PlayerRef playerRef, String line) {
        plugin.getCommandRegistry().dispatch(line, output, entities, playerEntity, playerRef, world);
    }

    public void stop() {
        plugin.shutdown();
    }

    /** Arguments: asset pack folders (default stubs/sample-pack). Reads /gps lines from standard input. */
    public static void main(String[] args) throws Exception {
        List<Path> packs = args.length == 0 ? List.of(Path.of("stubs/sample-pack")) : Stream.of(args).map(Path::of).toList();
        ExampleHost host = new ExampleHost(packs, System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            host.type(host.player, line);
        }
        host.stop();
    }
}
