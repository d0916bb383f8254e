/*
 * Each test starts an ExampleHost on either a fresh temporary pack filled by writePrefab or the
 * fixed sample pack, types /gps lines as a player and compares the captured text line by line.
 * Host log lines and command replies both land in the shared out list, so type() clears it before
 * each line and returns a snapshot. Checks on the world read the host's World directly through
 * block ids from the asset map and through fluid sections.
 */
package de.fenmenex.prefab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.plugin.ExampleHost;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.ChunkColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.FluidSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the plugin as the example host loads it: manifest, Main class, setup(), typed /gps lines.
 */
class FenmenexPrefabTest {

    /**
     * Relative path, so it resolves against the working directory; the tests expect it to hold 5
     * prefabs, with #1 being Camp/Fountain.
     */
    private static final Path SAMPLE_PACK = Path.of("stubs/sample-pack");

    /**
     * Receives both the plugin's logger output and every reply, because start() hands out::add to
     * the host as its single output.
     */
    private final List<String> out = new ArrayList<>();

    /**
     * JUnit gives each test its own empty folder, so prefabs written by one test never show up in
     * another's index.
     */
    @TempDir
    Path pack;

    private ExampleHost start(Path packFolder) throws Exception {
        return new ExampleHost(List.of(packFolder), out::add);
    }

    /**
     * Clearing first keeps earlier log lines out of the result, and the copy stays fixed when a
     * later call clears out again.
     */
    private List<String> type(ExampleHost host, String line) {
        out.clear();
        host.type(host.player, line);
        return List.copyOf(out);
    }

    /**
     * The file is a minimal prefab with no blocks, 14 bytes before padding; the padding sets the
     * file size, e.g. 3000 spaces give 3014 bytes, which the plugin shows as [2KB] (3014 / 1024
     * rounded down).
     */
    private void writePrefab(String name, int padding) throws Exception {
        Path file = pack.resolve(name);
        // Needed for names with a folder such as sub/cedar.prefab.json.
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"blocks\": []}" + " ".repeat(padding));
    }

    /** apple, Birch (binary .lpf), sub/cedar and a file that is no prefab. */
    private ExampleHost startSmallPack() throws Exception {
        writePrefab("apple.prefab.json", 0);
        writePrefab("Birch.prefab.json.lpf", 0);
        writePrefab("sub/cedar.prefab.json", 0);
        // Not a prefab name, so the index count stays at 3.
        writePrefab("notes.txt", 0);
        return start(pack);
    }

    /**
     * Looks the name up in the shared asset map, where an unknown name is given a new id on first
     * use, so two lookups of the same name always agree.
     */
    private static int id(String name) {
        return BlockType.getAssetMap().getIndex(name);
    }

    /**
     * Finds the chunk holding (x, z), takes its ChunkColumn and then the section that contains y;
     * ensureAndGetComponent adds an empty FluidSection when there is none, so a section that never
     * held fluid reads as id 0.
     */
    private static FluidSection fluids(World world, int x, int y, int z) {
        Store<ChunkStore> store = world.getChunkStore().getStore();
        WorldChunk chunk = world.getNonTickingChunk(ChunkUtil.indexChunkFromBlock(x, z));
        ChunkColumn column = store.getComponent(chunk.getReference(), ChunkColumn.getComponentType());
        return store.ensureAndGetComponent(column.getSection(ChunkUtil.chunkCoordinate(y)), FluidSection.getComponentType());
    }

    @Test
    void loadIndexesBothExtensionsSortedIgnoringCaseAndLogs() throws Exception {
        ExampleHost host = startSmallPack();
        // Birch sorts between apple and sub/cedar only because case is ignored; in plain
        // code-point order the capital B would come first.
        assertEquals(List.of("[FenmenexPrefab] Plugin loaded! 3 prefabs indexed. Command: /gps"), out);
        assertEquals(List.of("=== Prefabs (Page 1/1, Total: 3) ===", "#1 apple [0KB]", "#2 Birch [0KB]", "#3 sub/cedar [0KB]"),
                type(host, "/gps list"));
        out.clear();
        host.stop();
        assertEquals(List.of("[FenmenexPrefab] Plugin stopped."), out);
    }

    @Test
    void bareGpsAndUnknownActionShowHelp() throws Exception {
        ExampleHost host = start(SAMPLE_PACK);
        List<String> help = type(host, "/gps");
        // The help header counts the prefabs in the sample pack.
        assertEquals("=== FenmenexPrefab (5 prefabs) ===", help.get(0));
        assertEquals(7, help.size());
        // An action the command does not know gets the same help text as the bare command.
        assertEquals(help, type(host, "/gps foo"));
    }

    @Test
    void playerWithoutStarIsRefused() throws Exception {
        ExampleHost host = start(SAMPLE_PACK);
        // The host grants "*" only to host.player, so this new player has no permissions and is
        // refused for every action.
        PlayerRef stranger = new PlayerRef(UUID.randomUUID());
        for (String line : List.of("/gps", "/gps list")) {
            out.clear();
            host.type(stranger, line);
            assertEquals(List.of("This command is OP-only!"), out);
        }
    }

    @Test
    void listPagesByTwenty() throws Exception {
        // 45 prefabs at 20 per page make 3 pages: 20, 20 and 5.
        for (int i = 0; i < 45; i++) writePrefab(String.format("rock_%02d.prefab.json", i), 0);
        ExampleHost host = start(pack);
        List<String> first = type(host, "/gps list");
        assertEquals("=== Prefabs (Page 1/3, Total: 45) ===", first.get(0));
        // Header, 20 entries and the Next hint make 22 lines.
        assertEquals(22, first.size());
        assertEquals("Next: /gps list 2", first.get(21));
        // A page that is not a number falls back to page 1.
        assertEquals(first, type(host, "/gps list x"));
        // Page 4 is past the end and is clamped to the last page, 3, whose final entry is #45.
        List<String> last = type(host, "/gps list 4");
        assertEquals("=== Prefabs (Page 3/3, Total: 45) ===", last.get(0));
        assertEquals("#45 rock_44 [0KB]", last.get(last.size() - 1));
    }

    @Test
    void searchMatchesNameIgnoringCaseWithMinimumSize() throws Exception {
        // 44 rocks plus Big_Rock give 45 matches; tree does not contain "rock" and is left out.
        for (int i = 0; i < 44; i++) writePrefab(String.format("rock_%02d.prefab.json", i), 0);
        writePrefab("Big_Rock.prefab.json", 3000);
        writePrefab("tree.prefab.json", 3000);
        ExampleHost host = start(pack);
        List<String> all = type(host, "/gps search ROCK");
        // The search text is echoed in lower case, and the match ignores case.
        assertEquals("=== Search: 'rock' (45 results) ===", all.get(0));
        // Header, 40 entries and the "... and 5 more." line make 42; 45 matches minus 40 shown
        // leaves 5.
        assertEquals(42, all.size());
        assertEquals("... and 5 more.", all.get(41));
        // Big_Rock has 3014 bytes (2 KB) and passes min 2, while each rock has 14 bytes (0 KB).
        assertEquals(List.of("=== Search: 'rock' (min 2 KB) (1 results) ===", "#1 Big_Rock [2KB]"), type(host, "/gps search rock 2"));
        assertEquals(List.of("No prefabs matching 'rock' (min 9 KB) found."), type(host, "/gps search rock 9"));
        assertEquals(List.of("No prefabs matching 'zzz' found."), type(host, "/gps search zzz"));
    }

    @Test
    void infoReadsThePrefabFile() throws Exception {
        ExampleHost host = start(SAMPLE_PACK);
        assertEquals(List.of("=== Prefab #1 ===", "Name: Camp/Fountain", "Pack: sample-pack", "Size: 2x1x1 blocks",
                "Anchor: 1, 0, 0", "Y-Range: 0 to 1 (relative to anchor)", "Columns: 5", "Spawn: /gps spawn 1 [N/E/S/W]"),
                type(host, "/gps info 1"));
    }

    @Test
    void reloadPicksUpNewFiles() throws Exception {
        ExampleHost host = startSmallPack();
        writePrefab("dune.prefab.json", 0);
        // The reply names the old count here because it changed from 3 to 4.
        assertEquals(List.of("Reloaded! 4 prefabs (was 3)."), type(host, "/gps reload"));
        // When the count is unchanged the "was" part is left out.
        assertEquals(List.of("Reloaded! 4 prefabs."), type(host, "/gps reload"));
    }

    @Test
    void spawnTurnedPastesChildAtItsSpawnerAndUndoRestoresTerrain() throws Exception {
        ExampleHost host = start(SAMPLE_PACK);
        World world = host.world;
        // Dirt placed under and beside the spawn spot lets undo prove that it puts back what was
        // there before.
        world.setBlock(0, 64, 0, id("Dirt"), null, 0, 0, 0);
        world.setBlock(-1, 65, 0, id("Dirt"), null, 0, 0, 0);
        // Lava at level 5 lies where a prefab rock will go, so both its removal and its restored
        // level can be checked.
        fluids(world, 1, 64, -1).setFluid(1, 64, -1, id("Lava"), (byte) 5);

        assertEquals(List.of("Spawning #1 Camp/Fountain (2x1x1)...", "Done! Ground at Y=64, Pos: 0, 64, 0",
                "Use /gps undo to restore terrain."), type(host, "/gps spawn 1 s"));
        // S turns local (x, z) to (-x, -z) about the player at (0, 64, 0): rocks at x 0..1, z -1..0
        assertEquals(id("Rock_Stone"), world.getBlock(0, 64, 0));
        // The rock replaces the lava cell, which now reads as no fluid.
        assertEquals(id("Rock_Stone"), world.getBlock(1, 64, -1));
        assertEquals(0, fluids(world, 1, 64, -1).getFluidId(1, 64, -1));
        assertEquals(id("Water"), fluids(world, 0, 65, 0).getFluidId(0, 65, 0));
        // The fountain's water is placed at level 8.
        assertEquals(8, fluids(world, 0, 65, 0).getFluidLevel(0, 65, 0));
        // The spawner block lands at x -1; its child statue (2 high) replaces it there
        int statue = world.getBlock(-1, 64, 0);
        // Which statue appears depends on a random choice, so either of the two is accepted.
        assertTrue(statue == id("Statue_Gold") || statue == id("Statue_Stone"), "statue at the spawner");
        // The statue is 2 high, so it also covers the dirt placed at (-1, 65, 0).
        assertEquals(statue, world.getBlock(-1, 65, 0));

        assertEquals(List.of("Restoring terrain (8 blocks, was: Camp/Fountain)...", "Done! Terrain restored."),
                type(host, "/gps undo"));
        assertEquals(id("Dirt"), world.getBlock(0, 64, 0));
        assertEquals(id("Dirt"), world.getBlock(-1, 65, 0));
        // Cells that were empty before the spawn become empty again, rather than keeping the
        // pasted blocks.
        assertEquals(0, world.getBlock(-1, 64, 0));
        assertEquals(0, world.getBlock(1, 64, -1));
        // Undo brings back both the lava and its level 5.
        assertEquals(id("Lava"), fluids(world, 1, 64, -1).getFluidId(1, 64, -1));
        assertEquals(5, fluids(world, 1, 64, -1).getFluidLevel(1, 64, -1));
        assertEquals(0, fluids(world, 0, 65, 0).getFluidId(0, 65, 0));
        // A second undo finds nothing stored, so only one spawn at a time can be undone.
        assertEquals(List.of("Nothing to undo!"), type(host, "/gps undo"));
    }

    @Test
    void badInputGetsItsReply() throws Exception {
        ExampleHost host = startSmallPack();
        assertEquals(List.of("Usage: /gps search <text> [minKB]"), type(host, "/gps search"));
        assertEquals(List.of("Usage: /gps info <nr>"), type(host, "/gps info"));
        assertEquals(List.of("Invalid number: x"), type(host, "/gps info x"));
        assertEquals(List.of("Invalid number! Range: 1-3"), type(host, "/gps info 4"));
        // Birch is #2 in the sorted index and is a binary .lpf file, which fails to load; the
        // reply passes on the loader's message.
        assertEquals(List.of("Error loading prefab: binary .lpf prefabs can't be read by the stand-in: Birch.prefab.json.lpf"),
                type(host, "/gps info 2"));
        assertEquals(List.of("Usage: /gps spawn <nr> [N/E/S/W]"), type(host, "/gps spawn"));
        assertEquals(List.of("Invalid number: x"), type(host, "/gps spawn x"));
        // Prefab numbers start at 1, so 0 is out of range just as 4 is.
        assertEquals(List.of("Invalid number! Range: 1-3"), type(host, "/gps spawn 0"));
        // The rotation letter is echoed in upper case and checked against N/E/S/W.
        assertEquals(List.of("Invalid rotation 'Q'! Use N/E/S/W."), type(host, "/gps spawn 1 q"));
        assertEquals(List.of("Nothing to undo!"), type(host, "/gps undo"));
    }
}
