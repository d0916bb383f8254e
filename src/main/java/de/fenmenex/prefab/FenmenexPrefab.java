/*
 * Indexes the prefab files under every asset pack's prefab folder into one sorted static list, and
 * serves it through an operator-only /gps command for browsing, searching, inspecting, spawning
 * and undoing. setup() builds the list once and registers the command, and /gps reload rebuilds
 * it. The one-based numbers players type are positions in that list, so they can point to other
 * prefabs after a reload. A spawn loads the prefab buffer and collects nested prefab spawner
 * blocks, records the blocks and fluids it is about to overwrite, then pastes the parent and its
 * children on the world thread. That record is kept per player in a shared map, which undo reads
 * and writes back to the world.
 */
package de.fenmenex.prefab;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.util.MathUtil;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.Rotation;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.prefabspawner.PrefabSpawnerBlock;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.prefab.PrefabRotation;
import com.hypixel.hytale.server.core.prefab.PrefabStore;
import com.hypixel.hytale.server.core.prefab.PrefabWeights;
import com.hypixel.hytale.server.core.prefab.selection.buffer.PrefabBufferCall;
import com.hypixel.hytale.server.core.prefab.selection.buffer.PrefabBufferUtil;
import com.hypixel.hytale.server.core.prefab.selection.buffer.PrefabLoader;
import com.hypixel.hytale.server.core.prefab.selection.buffer.impl.IPrefabBuffer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.ChunkColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.FluidSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.PrefabUtil;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * FenmenexPrefab - Prefab spawner plugin for Hytale.
 *
 * Commands (OP only):
 *   /gps list [page]              - Browse prefab list (20 per page)
 *   /gps search <text> [minKB]    - Search by name, optional min size in KB
 *   /gps info <nr>                - Show prefab info (bounds, columns)
 *   /gps spawn <nr> [N/E/S/W]     - Spawn at your position with rotation
 *   /gps undo                     - Restore the terrain from before the last spawn
 *   /gps reload                   - Rescan asset paths for prefabs
 *   /gps                          - Show help
 *
 * Prefabs are indexed by file path.
 */
public class FenmenexPrefab extends JavaPlugin {

    /**
     * Rows per page for list; the page count is the ceiling of the list size over this value.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Removed from file names to form display names, and from child spawner paths before the
     * loader resolves them.
     */
    private static final String PREFAB_EXTENSION = ".prefab.json";
    /**
     * The second recognised suffix. Files ending in it are listed alongside plain prefab files,
     * with the whole suffix removed from the display name.
     */
    private static final String LPF_EXTENSION = ".prefab.json.lpf";

    // Master list of prefabs (indexed at startup + /gps reload)
    static List<PrefabEntry> prefabList = new ArrayList<>();

    // Block snapshot for undo support (one per player)
    static Map<UUID, BlockSnapshot> lastSpawnMap = new ConcurrentHashMap<>();

    /**
     * Holds one player's pre-spawn state. Each entry in blocks is six ints in the order given,
     * with fluidLevel widened from a byte. The center is the paste position, and radius is the
     * farthest horizontal distance from it to any captured block, plus 2.
     */
    static class BlockSnapshot {
        final String name;
        final int centerX, centerZ, radius;
        final List<int[]> blocks; // {x, y, z, blockId, fluidId, fluidLevel}
        BlockSnapshot(String name, int cx, int cz, int radius, List<int[]> blocks) {
            this.name = name; this.centerX = cx; this.centerZ = cz;
            this.radius = radius; this.blocks = blocks;
        }
    }

    public FenmenexPrefab(@Nonnull JavaPluginInit init) {
        super(init);
    }

    @Override
    protected void setup() {
        // The list is filled before the command is registered, so the first /gps already sees
        // indexed prefabs.
        loadPrefabList();
        this.getCommandRegistry().registerCommand(new GpsCommand(this));
        // Reports the count found at startup; it is zero if no pack has a prefab folder.
        log("Plugin loaded! " + prefabList.size() + " prefabs indexed. Command: /gps");
    }

    @Override
    protected void shutdown() {
        log("Plugin stopped.");
    }

    private void log(String message) {
        // Every message gets the plugin prefix and goes out at info level.
        this.getLogger().atInfo().log("[FenmenexPrefab] %s", message);
    }

    static boolean isOp(PlayerRef playerRef) {
        // Operator status here means holding the permission "*" for the player's UUID. Both
        // command classes check it before doing anything else.
        return PermissionsModule.get().hasPermission(playerRef.getUuid(), "*");
    }

    /**
     * Converts PrefabRotation to block Rotation.
     */
    static Rotation rotFromPrefabRot(PrefabRotation pr) {
        // Maps each of the four quarter turns one to one. Any other value, including null, falls
        // through to TwoSeventy because none of the identity checks match.
        if (pr == PrefabRotation.ROTATION_0) return Rotation.None;
        if (pr == PrefabRotation.ROTATION_90) return Rotation.Ninety;
        if (pr == PrefabRotation.ROTATION_180) return Rotation.OneEighty;
        return Rotation.TwoSeventy;
    }

    /**
     * Resolves a child prefab path using weights, falling back to random selection.
     */
    static Path resolveChildPath(ChildSpawnerInfo child, List<Path> prefabPaths, Random random) {
        // Tries each prefab root in turn and returns from the first root where the child path
        // resolves to at least one file. Roots that match nothing or throw are skipped, and null
        // means no root matched.
        for (Path pp : prefabPaths) {
            try {
                List<Path> resolved = new ArrayList<>();
                // The suffix is stripped so the loader gets a bare name; for example,
                // "trees/oak.prefab.json" becomes "trees/oak".
                PrefabLoader.resolvePrefabs(pp, child.prefabPath.replace(PREFAB_EXTENSION, ""), resolved::add);
                if (!resolved.isEmpty()) {
                    // A single match needs no weighting and consumes no random number.
                    if (resolved.size() == 1) return resolved.get(0);

                    // Try weights first
                    if (child.weights != null && child.weights.size() > 0) {
                        Path[] pathsArray = resolved.toArray(new Path[0]);
                        // Weights are looked up by file name without the suffix, so a resolved
                        // "x/oak_2.prefab.json" is weighted as "oak_2". A null pick falls through
                        // to the uniform choice below.
                        Path selected = child.weights.get(pathsArray, p -> p.getFileName().toString().replace(PREFAB_EXTENSION, ""), random);
                        if (selected != null) return selected;
                    }
                    // Fallback: random selection
                    return resolved.get(random.nextInt(resolved.size()));
                }
            } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * Records where a prefab spawner block inside the parent sits in the world, together with that
     * spawner's path and weights. Children inherit the parent's rotation.
     */
    static class ChildSpawnerInfo {
        final int worldX, worldY, worldZ;
        final String prefabPath;
        final PrefabWeights weights;
        final PrefabRotation rotation;
        ChildSpawnerInfo(int worldX, int worldY, int worldZ, String prefabPath, PrefabWeights weights, PrefabRotation rotation) {
            this.worldX = worldX; this.worldY = worldY; this.worldZ = worldZ;
            this.prefabPath = prefabPath; this.weights = weights; this.rotation = rotation;
        }
    }

    /**
     * Scans all prefab directories from PrefabStore and builds the internal list.
     * Uses PrefabStore.getAllAssetPrefabPaths() so all asset packs are included.
     */
    static void loadPrefabList() {
        // Builds a fresh list and swaps the static reference only at the end, so readers never see
        // a half-filled or unsorted list.
        List<PrefabEntry> newList = new ArrayList<>();

        for (PrefabStore.AssetPackPrefabPath appp : PrefabStore.get().getAllAssetPrefabPaths()) {
            Path prefabsRoot = appp.prefabsPath();
            // The pack's display name is kept per entry and shown by info.
            String packName = appp.getDisplayName();
            // A pack whose prefab folder is missing is skipped instead of failing the whole scan.
            if (!Files.isDirectory(prefabsRoot)) continue;

            try {
                Files.walkFileTree(prefabsRoot, new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(Path filePath, BasicFileAttributes attrs) {
                        // Only the file name is tested for a suffix; directories are walked but
                        // never listed.
                        String fileName = filePath.getFileName().toString();
                        String displayName = null;

                        if (fileName.endsWith(LPF_EXTENSION)) {
                            // Display names are paths relative to the pack's prefab root with
                            // forward slashes, so "houses\hut.prefab.json" on Windows lists as
                            // "houses/hut".
                            String relative = prefabsRoot.relativize(filePath).toString().replace('\\', '/');
                            displayName = relative.substring(0, relative.length() - LPF_EXTENSION.length());
                        } else if (fileName.endsWith(PREFAB_EXTENSION)) {
                            String relative = prefabsRoot.relativize(filePath).toString().replace('\\', '/');
                            displayName = relative.substring(0, relative.length() - PREFAB_EXTENSION.length());
                        }

                        if (displayName != null) {
                            // Integer division truncates: a 1500-byte file shows as 1 KB, and
                            // anything under 1024 bytes shows as 0 KB.
                            long sizeKB = attrs.size() / 1024;
                            newList.add(new PrefabEntry(displayName, filePath, packName, sizeKB));
                        }
                        // Files with neither suffix are ignored, and the walk goes on.
                        return FileVisitResult.CONTINUE;
                    }
                });
            } catch (IOException ignored) {}
        }

        // The sort is case-insensitive by display name. Entries with equal names from different
        // packs are all kept as separate numbers.
        newList.sort(Comparator.comparing(e -> e.displayName.toLowerCase()));
        prefabList = newList;
    }

    /**
     * Represents a discovered prefab file.
     *
     * The prefab buffer itself is loaded on demand via PrefabBufferUtil.getCached().
     */
    static class PrefabEntry {
        final String displayName;
        final Path filePath;
        final String packName;
        /**
         * File size taken at scan time. Search filters against it and list shows it, without
         * reading the file again.
         */
        final long sizeKB;

        PrefabEntry(String displayName, Path filePath, String packName, long sizeKB) {
            this.displayName = displayName;
            this.filePath = filePath;
            this.packName = packName;
            this.sizeKB = sizeKB;
        }
    }

    /**
     * Main /gps command with subcommands: list, search, info, spawn, undo, reload.
     *
     * Spawning uses PrefabUtil.paste() with the world and a command buffer.
     */
    public static class GpsCommand extends AbstractPlayerCommand {
        private final FenmenexPrefab plugin;
        /**
         * A single greedy string catches everything after /gps; execute splits it into the action
         * word and the rest itself.
         */
        private final RequiredArg<String> argsArg;

        public GpsCommand(FenmenexPrefab plugin) {
            super("gps", "Fenmenex Prefab Spawn");
            this.plugin = plugin;
            this.argsArg = this.withRequiredArg("args", "action + arguments", ArgTypes.GREEDY_STRING);
            // Registers the argument-free form of /gps, which GpsHelpCommand handles.
            this.addUsageVariant(new GpsHelpCommand());
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Checked before any parsing, so a non-operator gets only this message.
            if (!isOp(playerRef)) {
                context.sendMessage(Message.raw("This command is OP-only!"));
                return;
            }

            String input = this.argsArg.get(context);
            // Splits at most once: "search red barn 5" gives the action "search" and the rest "red
            // barn 5".
            String[] parts = input.trim().split("\\s+", 2);
            // Actions are matched case-insensitively; any unknown word shows help.
            String action = parts[0].toLowerCase();
            // With no second word the rest is empty, which each handler treats as missing input.
            String rest = parts.length > 1 ? parts[1].trim() : "";

            switch (action) {
                case "list":
                    handleList(context, rest);
                    break;
                case "search":
                    handleSearch(context, rest);
                    break;
                case "info":
                    handleInfo(context, rest);
                    break;
                case "spawn":
                    handleSpawn(context, store, ref, playerRef, world, rest);
                    break;
                case "undo":
                    handleUndo(context, playerRef, world);
                    break;
                case "reload":
                    handleReload(context);
                    break;
                default:
                    showHelp(context);
                    break;
            }
        }

        /**
         * Same text as GpsHelpCommand; a change to one needs the same change in the other.
         */
        private void showHelp(CommandContext context) {
            context.sendMessage(Message.raw("=== FenmenexPrefab (" + prefabList.size() + " prefabs) ==="));
            context.sendMessage(Message.raw("/gps list [page] - Browse prefabs"));
            context.sendMessage(Message.raw("/gps search <text> - Search by name"));
            context.sendMessage(Message.raw("/gps info <nr> - Show prefab details"));
            context.sendMessage(Message.raw("/gps spawn <nr> [N/E/S/W] - Spawn at your position"));
            context.sendMessage(Message.raw("/gps undo - Remove last spawned structure"));
            context.sendMessage(Message.raw("/gps reload - Rescan prefab list"));
        }

        private void handleList(CommandContext context, String arg) {
            int page = 1;
            if (!arg.isEmpty()) {
                // A non-numeric page falls back to page 1.
                try { page = Integer.parseInt(arg); } catch (NumberFormatException e) { page = 1; }
            }
            if (page < 1) page = 1;

            // Ceiling division with a floor of one page. For example, 41 prefabs give (41 + 19) /
            // 20 = 3 pages, and an empty list still shows page 1 of 1 with no rows.
            int totalPages = Math.max(1, (prefabList.size() + PAGE_SIZE - 1) / PAGE_SIZE);
            // A page past the end is clamped to the last page instead of showing nothing.
            if (page > totalPages) page = totalPages;

            // For page 3 this prints indices 40 up to min(60, size), shown as #41 onward.
            int startIdx = (page - 1) * PAGE_SIZE;
            int endIdx = Math.min(startIdx + PAGE_SIZE, prefabList.size());

            context.sendMessage(Message.raw("=== Prefabs (Page " + page + "/" + totalPages + ", Total: " + prefabList.size() + ") ==="));
            for (int i = startIdx; i < endIdx; i++) {
                PrefabEntry e = prefabList.get(i);
                // The numbers shown are global list positions plus one, the same numbers info and
                // spawn accept.
                context.sendMessage(Message.raw("#" + (i + 1) + " " + e.displayName + " [" + e.sizeKB + "KB]"));
            }
            // The next-page hint is left off the last page.
            if (page < totalPages) {
                context.sendMessage(Message.raw("Next: /gps list " + (page + 1)));
            }
        }

        private void handleSearch(CommandContext context, String arg) {
            if (arg.isEmpty()) {
                context.sendMessage(Message.raw("Usage: /gps search <text> [minKB]"));
                return;
            }

            // Parse optional minKB from last argument
            long minKB = 0;
            String searchText;
            // With two or more words, a numeric last word becomes the size floor and is cut from
            // the search text. So "tree 50" searches "tree" with a minimum of 50 KB, while "tree
            // big" searches the whole string.
            String[] searchParts = arg.trim().split("\\s+");
            if (searchParts.length > 1) {
                try {
                    minKB = Long.parseLong(searchParts[searchParts.length - 1]);
                    // Last part is numeric -> it's the minKB filter
                    searchText = arg.substring(0, arg.lastIndexOf(searchParts[searchParts.length - 1])).trim().toLowerCase();
                } catch (NumberFormatException e) {
                    // Not numeric, use full string as search text
                    searchText = arg.toLowerCase();
                }
            } else {
                // A single word is always search text, even if it is a number.
                searchText = arg.toLowerCase();
            }

            // Each result stores its index into prefabList, so the printed number matches the list
            // numbering.
            List<int[]> results = new ArrayList<>();
            for (int i = 0; i < prefabList.size(); i++) {
                PrefabEntry e = prefabList.get(i);
                // A match needs a case-insensitive substring hit and a size at or above minKB. The
                // default minKB of 0 lets every size through.
                if (e.displayName.toLowerCase().contains(searchText) && e.sizeKB >= minKB) {
                    results.add(new int[]{i});
                }
            }

            if (results.isEmpty()) {
                String msg = "No prefabs matching '" + searchText + "'";
                // The size floor is named only when one was given.
                if (minKB > 0) msg += " (min " + minKB + " KB)";
                context.sendMessage(Message.raw(msg + " found."));
                return;
            }

            // At most 40 results are printed; the rest are only counted.
            int show = Math.min(results.size(), 40);
            String header = "=== Search: '" + searchText + "'";
            if (minKB > 0) header += " (min " + minKB + " KB)";
            context.sendMessage(Message.raw(header + " (" + results.size() + " results) ==="));
            for (int i = 0; i < show; i++) {
                int idx = results.get(i)[0];
                PrefabEntry e = prefabList.get(idx);
                context.sendMessage(Message.raw("#" + (idx + 1) + " " + e.displayName + " [" + e.sizeKB + "KB]"));
            }
            if (results.size() > show) {
                context.sendMessage(Message.raw("... and " + (results.size() - show) + " more."));
            }
        }

        private void handleInfo(CommandContext context, String arg) {
            if (arg.isEmpty()) {
                context.sendMessage(Message.raw("Usage: /gps info <nr>"));
                return;
            }

            int nr;
            try { nr = Integer.parseInt(arg.trim()); } catch (NumberFormatException e) {
                context.sendMessage(Message.raw("Invalid number: " + arg));
                return;
            }

            // Checked against the current list, so a number from before a reload is accepted if
            // still in range.
            if (nr < 1 || nr > prefabList.size()) {
                context.sendMessage(Message.raw("Invalid number! Range: 1-" + prefabList.size()));
                return;
            }

            PrefabEntry entry = prefabList.get(nr - 1);
            try {
                // Loads the buffer or reuses the cached one; any load or read failure is reported
                // with the exception message.
                IPrefabBuffer buffer = PrefabBufferUtil.getCached(entry.filePath);
                // Sizes are max minus min of the unrotated bounds; for example, min -3 and max 4
                // give 7.
                int sizeX = buffer.getMaxX() - buffer.getMinX();
                int sizeY = buffer.getMaxY() - buffer.getMinY();
                int sizeZ = buffer.getMaxZ() - buffer.getMinZ();
                int columns = buffer.getColumnCount();

                context.sendMessage(Message.raw("=== Prefab #" + nr + " ==="));
                context.sendMessage(Message.raw("Name: " + entry.displayName));
                context.sendMessage(Message.raw("Pack: " + entry.packName));
                context.sendMessage(Message.raw("Size: " + sizeX + "x" + sizeY + "x" + sizeZ + " blocks"));
                context.sendMessage(Message.raw("Anchor: " + buffer.getAnchorX() + ", " + buffer.getAnchorY() + ", " + buffer.getAnchorZ()));
                // Bounds are relative to the anchor, so a negative minY means blocks below the
                // anchor.
                context.sendMessage(Message.raw("Y-Range: " + buffer.getMinY() + " to " + buffer.getMaxY() + " (relative to anchor)"));
                context.sendMessage(Message.raw("Columns: " + columns));
                context.sendMessage(Message.raw("Spawn: /gps spawn " + nr + " [N/E/S/W]"));
            } catch (Exception e) {
                context.sendMessage(Message.raw("Error loading prefab: " + e.getMessage()));
            }
        }

        private void handleSpawn(CommandContext context, Store<EntityStore> store,
                                  Ref<EntityStore> ref, PlayerRef playerRef, World world, String arg) {
            if (arg.isEmpty()) {
                context.sendMessage(Message.raw("Usage: /gps spawn <nr> [N/E/S/W]"));
                return;
            }

            String[] parts = arg.trim().split("\\s+");
            int nr;
            // Only the first word is the number; a second word is read as the direction.
            try { nr = Integer.parseInt(parts[0]); } catch (NumberFormatException e) {
                context.sendMessage(Message.raw("Invalid number: " + parts[0]));
                return;
            }

            if (nr < 1 || nr > prefabList.size()) {
                context.sendMessage(Message.raw("Invalid number! Range: 1-" + prefabList.size()));
                return;
            }

            // Parse rotation (N=None, W=90, S=180, E=270)
            Rotation prefabRotation = Rotation.None;
            if (parts.length > 1) {
                // Direction letters are case-insensitive. Any word other than N, E, S or W aborts
                // before anything is loaded.
                String dir = parts[1].toUpperCase();
                switch (dir) {
                    case "N": prefabRotation = Rotation.None; break;
                    case "E": prefabRotation = Rotation.TwoSeventy; break;
                    case "S": prefabRotation = Rotation.OneEighty; break;
                    case "W": prefabRotation = Rotation.Ninety; break;
                    default:
                        context.sendMessage(Message.raw("Invalid rotation '" + dir + "'! Use N/E/S/W."));
                        return;
                }
            }

            PrefabEntry entry = prefabList.get(nr - 1);

            // Get player position
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            // Without a transform there is no position to spawn at, so the command stops here.
            if (transform == null) {
                context.sendMessage(Message.raw("Could not determine your position!"));
                return;
            }

            Vector3d playerPos = transform.getPosition();
            // Flooring keeps negative coordinates in the right block: x = -0.5 becomes -1, not 0.
            int centerX = (int) Math.floor(playerPos.x());
            int groundY = (int) Math.floor(playerPos.y());
            int centerZ = (int) Math.floor(playerPos.z());

            try {
                IPrefabBuffer buffer = PrefabBufferUtil.getCached(entry.filePath);

                // Moves the anchor so the prefab's lowest layer lands at the player's feet. With
                // groundY 64 and minY -3, the anchor goes to 67 and the bottom layer to 64.
                int anchorY = groundY - buffer.getMinY();

                Vector3i position = new Vector3i(centerX, anchorY, centerZ);

                // Calculate bounding box
                PrefabRotation pRot = PrefabRotation.fromRotation(prefabRotation);
                // X and Z extents use the rotated bounds because a quarter turn swaps them; the
                // height does not change with rotation.
                int lx = buffer.getMaxX(pRot) - buffer.getMinX(pRot);
                int ly = buffer.getMaxY() - buffer.getMinY();
                int lz = buffer.getMaxZ(pRot) - buffer.getMinZ(pRot);

                context.sendMessage(Message.raw("Spawning #" + nr + " " + entry.displayName + " (" + lx + "x" + ly + "x" + lz + ")..."));

                // Copied into effectively final locals so the world-thread task can capture them.
                Rotation rot = prefabRotation;
                UUID playerUUID = playerRef.getUuid();
                String prefabName = entry.displayName;

                // Every world read and write below runs inside world.execute. The messages after
                // this call are sent without waiting for the task.
                world.execute(() -> {
                    try {
                        PrefabRotation pr = PrefabRotation.fromRotation(rot);
                        // This one Random drives child selection and the iteration calls within
                        // this task.
                        Random random = new Random();

                        // Scan for prefab spawner blocks and collect child info
                        List<ChildSpawnerInfo> childSpawners = new ArrayList<>();
                        // These three lists grow together, and only for children that resolved and
                        // loaded, so index i in each one refers to the same child.
                        List<IPrefabBuffer> childBuffers = new ArrayList<>();
                        List<Vector3i> childPositions = new ArrayList<>();
                        List<Rotation> childRotations = new ArrayList<>();
                        ComponentType<ChunkStore, PrefabSpawnerBlock> psbType = PrefabSpawnerBlock.getComponentType();

                        // The first pass over every column of the rotated parent only collects
                        // prefab spawner blocks with a non-empty path. Each world position is the
                        // paste position plus the local offset the iteration reports.
                        buffer.forEach(IPrefabBuffer.iterateAllColumns(),
                            (localX, localY, localZ, filler, holder, value, tag, ordinal, call, arg1, arg2) -> {
                                // An error on one block is swallowed, so one broken spawner does
                                // not stop the scan.
                                try {
                                    if (holder != null) {
                                        PrefabSpawnerBlock psb = holder.getComponent(psbType);
                                        if (psb != null) {
                                            String childPath = psb.getPrefabPath();
                                            if (childPath != null && !childPath.isEmpty()) {
                                                int worldX = position.x + localX;
                                                int worldY = position.y + localY;
                                                int worldZ = position.z + localZ;
                                                childSpawners.add(new ChildSpawnerInfo(worldX, worldY, worldZ, childPath, psb.getPrefabWeights(), pr));
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }, null, null, new PrefabBufferCall(random, pr));

                        // Pre-load child prefabs
                        List<Path> prefabPaths = new ArrayList<>();
                        // Child paths are resolved against the prefab root of every asset pack, in
                        // the order PrefabStore lists them.
                        for (PrefabStore.AssetPackPrefabPath appp : PrefabStore.get().getAllAssetPrefabPaths()) {
                            prefabPaths.add(appp.prefabsPath());
                        }

                        for (ChildSpawnerInfo child : childSpawners) {
                            try {
                                // A child that resolves to no file, or fails to load, is dropped
                                // with no message, and nothing is pasted for it.
                                Path childFile = resolveChildPath(child, prefabPaths, random);
                                if (childFile != null) {
                                    childBuffers.add(PrefabBufferUtil.getCached(childFile));
                                    childPositions.add(new Vector3i(child.worldX, child.worldY, child.worldZ));
                                    childRotations.add(rotFromPrefabRot(child.rotation));
                                }
                            } catch (Exception e) {
                                // Skip this child
                            }
                        }

                        // Capture blocks before spawn for undo support
                        List<int[]> blockSnapshot = new ArrayList<>();
                        int lx2 = buffer.getMaxX(pr) - buffer.getMinX(pr);
                        int lz2 = buffer.getMaxZ(pr) - buffer.getMinZ(pr);
                        // The starting radius is half the diagonal of the rotated footprint: a 10
                        // by 24 footprint gives floor(0.5 * 26) = 13.
                        int rad = (int) MathUtil.fastFloor(0.5 * Math.sqrt((double) lx2 * lx2 + (double) lz2 * lz2));

                        // This second pass, before anything is pasted, records the current block
                        // id, fluid id and fluid level at every position the parent will fill.
                        // Positions in chunks that getNonTickingChunk does not return are left out
                        // and cannot be undone.
                        buffer.forEach(IPrefabBuffer.iterateAllColumns(),
                            (localX, localY, localZ, filler, holder, value, tag, ordinal, call, arg1, arg2) -> {
                                int worldX = position.x + localX;
                                int worldY = position.y + localY;
                                int worldZ = position.z + localZ;
                                try {
                                    long chunkIndex = ChunkUtil.indexChunkFromBlock(worldX, worldZ);
                                    WorldChunk chunk = world.getNonTickingChunk(chunkIndex);
                                    if (chunk != null) {
                                        int blockId = world.getBlock(worldX, worldY, worldZ);
                                        int fluidId = 0;
                                        byte fluidLevel = 0;
                                        try {
                                            // Fluid lives in a separate FluidSection component of
                                            // the vertical section that holds worldY. If any step
                                            // fails or the section is absent, the fluid stays 0
                                            // and the block is still recorded.
                                            Store<ChunkStore> cs = world.getChunkStore().getStore();
                                            ChunkColumn col = cs.getComponent(chunk.getReference(), ChunkColumn.getComponentType());
                                            FluidSection fs = cs.getComponent(col.getSection(ChunkUtil.chunkCoordinate(worldY)), FluidSection.getComponentType());
                                            if (fs != null) {
                                                fluidId = fs.getFluidId(worldX, worldY, worldZ);
                                                fluidLevel = fs.getFluidLevel(worldX, worldY, worldZ);
                                            }
                                        } catch (Exception e) {}
                                        blockSnapshot.add(new int[]{worldX, worldY, worldZ, blockId, fluidId, fluidLevel});
                                    }
                                } catch (Exception e) {}
                            }, null, null, new PrefabBufferCall(random, pr));

                        // Capture child blocks
                        for (int ci = 0; ci < childBuffers.size(); ci++) {
                            IPrefabBuffer cb = childBuffers.get(ci);
                            Vector3i cp = childPositions.get(ci);
                            PrefabRotation cpr = PrefabRotation.fromRotation(childRotations.get(ci));
                            cb.forEach(IPrefabBuffer.iterateAllColumns(),
                                (localX, localY, localZ, filler, holder, value, tag, ordinal, call, arg1, arg2) -> {
                                    int worldX = cp.x + localX, worldY = cp.y + localY, worldZ = cp.z + localZ;
                                    try {
                                        long chunkIndex = ChunkUtil.indexChunkFromBlock(worldX, worldZ);
                                        WorldChunk chunk = world.getNonTickingChunk(chunkIndex);
                                        if (chunk != null) {
                                            int blockId = world.getBlock(worldX, worldY, worldZ);
                                            int fluidId = 0; byte fluidLevel = 0;
                                            try {
                                                Store<ChunkStore> cs = world.getChunkStore().getStore();
                                                ChunkColumn col = cs.getComponent(chunk.getReference(), ChunkColumn.getComponentType());
                                                FluidSection fs = cs.getComponent(col.getSection(ChunkUtil.chunkCoordinate(worldY)), FluidSection.getComponentType());
                                                if (fs != null) { fluidId = fs.getFluidId(worldX, worldY, worldZ); fluidLevel = fs.getFluidLevel(worldX, worldY, worldZ); }
                                            } catch (Exception e) {}
                                            blockSnapshot.add(new int[]{worldX, worldY, worldZ, blockId, fluidId, fluidLevel});
                                        }
                                    } catch (Exception e) {}
                                }, null, null, new PrefabBufferCall(random, cpr));
                        }

                        // Paste main structure (once: the first entity chunk only lends its command buffer)
                        int[] pastes = {0};
                        // The counter is a one-element array because the lambda cannot assign a
                        // local. Only the first callback pastes, and every later one returns at
                        // once.
                        store.forEachChunk(TransformComponent.getComponentType(), (chunk, cmdBuf) -> {
                            if (pastes[0]++ > 0) return;
                            // The parent is pasted at the anchor-adjusted position with the
                            // player's rotation. It uses a fresh Random rather than the task's
                            // one.
                            PrefabUtil.paste(buffer, world, position, rot, true, new Random(), 0, false, false, false, cmdBuf);
                        });

                        // Paste child structures right after the parent
                        for (int i = 0; i < childBuffers.size(); i++) {
                            final IPrefabBuffer cb = childBuffers.get(i);
                            final Vector3i cp = childPositions.get(i);
                            final Rotation cr = childRotations.get(i);
                            final int[] childPastes = {0};
                            store.forEachChunk(TransformComponent.getComponentType(), (chunk, cmdBuf) -> {
                                if (childPastes[0]++ > 0) return;
                                PrefabUtil.paste(cb, world, cp, cr, true, new Random(), 0, false, false, false, cmdBuf);
                            });
                        }

                        // Calculate actual radius from snapshot blocks (includes children)
                        int actualRadius = rad;
                        // Widens the radius to the farthest captured block from the paste position
                        // in the horizontal plane, which children can push past the parent's
                        // footprint. For example, a block 30 east and 40 south gives 50.
                        for (int[] b : blockSnapshot) {
                            int dist = Math.abs(b[0] - position.x);
                            int distZ = Math.abs(b[2] - position.z);
                            int d = (int) Math.sqrt(dist * dist + distZ * distZ);
                            if (d > actualRadius) actualRadius = d;
                        }

                        // This line runs only after every paste returns; an exception anywhere in
                        // the task skips it and leaves the player's previous snapshot in place. A
                        // new spawn replaces the old snapshot, so undo goes back one spawn only.
                        lastSpawnMap.put(playerUUID, new BlockSnapshot(prefabName, position.x, position.z, actualRadius + 2, blockSnapshot));

                    } catch (Exception e) {
                        // Prefab spawn may fail on some prefabs
                    }
                });

                // Reports the floored player position, not the anchor-adjusted paste height.
                context.sendMessage(Message.raw("Done! Ground at Y=" + groundY + ", Pos: " + centerX + ", " + groundY + ", " + centerZ));
                context.sendMessage(Message.raw("Use /gps undo to restore terrain."));

            } catch (Exception e) {
                context.sendMessage(Message.raw("Error: " + e.getMessage()));
            }
        }

        private void handleUndo(CommandContext context, PlayerRef playerRef, World world) {
            // Only the calling player's own last spawn can be undone.
            BlockSnapshot snapshot = lastSpawnMap.get(playerRef.getUuid());
            if (snapshot == null) {
                context.sendMessage(Message.raw("Nothing to undo!"));
                return;
            }

            context.sendMessage(Message.raw("Restoring terrain (" + snapshot.blocks.size() + " blocks, was: " + snapshot.name + ")..."));

            // Restores entries in capture order on the world thread: parent positions first, then
            // each child's. Duplicate positions get the same value twice.
            world.execute(() -> {
                try {
                    for (int[] b : snapshot.blocks) {
                        int x = b[0], y = b[1], z = b[2], originalId = b[3];
                        // The length checks let shorter entries restore with no fluid; entries
                        // built by handleSpawn always hold six values.
                        int fluidId = b.length > 4 ? b[4] : 0;
                        // The byte cast reverses the widening done when the level was stored.
                        byte fluidLevel = b.length > 5 ? (byte) b[5] : 0;
                        long chunkIndex = ChunkUtil.indexChunkFromBlock(x, z);
                        // Positions whose chunk is not returned here are skipped and keep their
                        // current block.
                        WorldChunk chunk = world.getNonTickingChunk(chunkIndex);
                        if (chunk != null) {
                            // The block type asset is looked up from the stored id and passed to
                            // setBlock alongside it.
                            BlockType originalType = BlockType.getAssetMap().getAsset(originalId);
                            // Restore block
                            world.setBlock(x, y, z, originalId, originalType, 0, 0, 0);
                            // Restore fluid component
                            try {
                                Store<ChunkStore> cs = world.getChunkStore().getStore();
                                ChunkColumn col = cs.getComponent(chunk.getReference(), ChunkColumn.getComponentType());
                                // ensureAndGetComponent creates the fluid section when it is
                                // absent, so the stored fluid is written back even where the spawn
                                // left no section.
                                FluidSection fs = cs.ensureAndGetComponent(col.getSection(ChunkUtil.chunkCoordinate(y)), FluidSection.getComponentType());
                                fs.setFluid(x, y, z, fluidId, fluidLevel);
                            } catch (Exception fe) {}
                        }
                    }
                } catch (Exception e) {
                    // Undo may fail partially
                }
            });

            // The snapshot is removed as soon as the task is queued, so a second undo reports
            // nothing to undo. The queued task keeps its own reference to the removed snapshot.
            lastSpawnMap.remove(playerRef.getUuid());
            context.sendMessage(Message.raw("Done! Terrain restored."));
        }

        private void handleReload(CommandContext context) {
            // The counts are compared only to report the change. Numbers players saw before the
            // reload may now point to other prefabs.
            int oldCount = prefabList.size();
            FenmenexPrefab.loadPrefabList();
            int newCount = prefabList.size();
            context.sendMessage(Message.raw("Reloaded! " + newCount + " prefabs" +
                    (newCount != oldCount ? " (was " + oldCount + ")" : "") + "."));
        }
    }

    /**
     * Usage variant for /gps without arguments: prints the help text.
     */
    public static class GpsHelpCommand extends AbstractPlayerCommand {
        /**
         * Built with only a description, as the usage variant for /gps with no arguments.
         */
        public GpsHelpCommand() {
            super("Show FenmenexPrefab help");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // This variant does its own operator check rather than relying on GpsCommand.execute.
            if (!isOp(playerRef)) {
                context.sendMessage(Message.raw("This command is OP-only!"));
                return;
            }
            context.sendMessage(Message.raw("=== FenmenexPrefab (" + prefabList.size() + " prefabs) ==="));
            context.sendMessage(Message.raw("/gps list [page] - Browse prefabs"));
            context.sendMessage(Message.raw("/gps search <text> - Search by name"));
            context.sendMessage(Message.raw("/gps info <nr> - Show prefab details"));
            context.sendMessage(Message.raw("/gps spawn <nr> [N/E/S/W] - Spawn at your position"));
            context.sendMessage(Message.raw("/gps undo - Remove last spawned structure"));
            context.sendMessage(Message.raw("/gps reload - Rescan prefab list"));
        }
    }
}
