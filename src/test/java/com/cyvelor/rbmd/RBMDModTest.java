/*
 * Runs the mod end to end through Main.start and Main.handle, each test getting a fresh JUnit
 * temporary folder as the server directory. start writes the [general] settings and the level seed
 * before booting, and run sends one console line and returns only what that line printed. Calling
 * start again on the same folder restarts over the same world, datapack and config, which the
 * restart tests depend on. Most assertions read the generated files under
 * world/datapacks/rbmd_randomizer, pull item names out of them with a regex, and compare them with
 * RBMDMod.Permutation.map instead of fixed items, so they hold for whatever seed 42 produces.
 */
package com.cyvelor.rbmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.Item;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs RBMD in the stand-in server: each test starts a world of its own in a temporary folder. */
class RBMDModTest {

    /**
     * Captures the value of each "name": "…" pair, but only with exactly one space after the
     * colon, so "name": "minecraft:dirt" yields minecraft:dirt, while JSON laid out any other way
     * yields no names.
     */
    private static final Pattern NAME = Pattern.compile("\"name\": \"([^\"]+)\"");
    /**
     * The text the command dispatcher throws when a word matches no child the source is allowed to
     * use, which is how a permission-gated command looks to a player.
     */
    private static final String REFUSED = "Unknown or incomplete command";

    /**
     * A new folder for each test; theSameSeedGivesTheSameMapping reassigns it so that a later
     * start boots a second world.
     */
    @TempDir Path dir;
    /**
     * start passes console::add as the print sink, so this one list collects output across every
     * restart in a test.
     */
    private final List<String> console = new ArrayList<>();
    /**
     * Replaced on every start, so mapped and run always use the latest server.
     */
    private MinecraftServer server;

    /** Starts the server in dir with level-seed 42 (unless set already) and these [general] settings. */
    private MinecraftServer start(String... settings) throws Exception {
        // Created on every start, with or without settings, because the first test reads a config
        // file that exists after a bare start().
        Files.createDirectories(dir.resolve("config"));
        // With no settings, the existing config is left alone, so earlier starts and hand edits
        // carry over. With settings, the file is overwritten whole: start("chaos_mode = true")
        // writes "[general]\nchaos_mode = true\n", and every key not listed is absent.
        if (settings.length > 0)
            Files.writeString(config(), "[general]\n" + String.join("\n", settings) + "\n");
        // The seed is written only the first time in a folder, so a test that later sets
        // level-seed=7 keeps it for every following start.
        if (!Files.exists(dir.resolve("server.properties")))
            Files.writeString(dir.resolve("server.properties"), "level-seed=42\n");
        server = Main.start(dir, console::add);
        return server;
    }

    /** Runs a console line and returns what it printed. */
    private String run(String line) {
        // Cleared first so the result excludes startup lines and earlier commands.
        console.clear();
        Main.handle(server, line);
        // Gives "" when the command printed nothing, which the welcome test relies on.
        return String.join("\n", console);
    }

    private Path config() {
        return dir.resolve("config/rbmd-common.toml");
    }

    private Path pack(String file) {
        return dir.resolve("world/datapacks/rbmd_randomizer").resolve(file);
    }

    private Path table(String path) {
        // "blocks/dirt" becomes
        // world/datapacks/rbmd_randomizer/data/minecraft/loot_table/blocks/dirt.json.
        return pack("data/minecraft/loot_table/" + path + ".json");
    }

    private static List<String> names(String json) {
        List<String> names = new ArrayList<>();
        // Keeps file order and duplicates, so a table that names an item twice lists it twice, as
        // the gravel assertion expects.
        for (Matcher m = NAME.matcher(json); m.find(); ) names.add(m.group(1));
        return names;
    }

    private List<String> names(Path file) throws Exception {
        return names(Files.readString(file));
    }

    private static Item item(String id) {
        // An unknown id gives the registry default, minecraft:air, rather than null.
        return BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
    }

    private String mapped(String id) {
        // The expected value in most assertions. It sends the item through the mod's permutation
        // for this server and turns the result back into an id string.
        return BuiltInRegistries.ITEM.getKey(RBMDMod.Permutation.map(item(id), server)).toString();
    }

    private String killBat(String item) {
        return run("kill minecraft:bat " + item);
    }

    // ── Jobs ────────────────────────────────────────────────────────────────

    @Test
    void configFileIsWrittenWithDefaultsAndEditedValuesAreUsed() throws Exception {
        start();
        String toml = Files.readString(config());
        assertTrue(toml.startsWith("#RBMD — Randomized Block & Mob Drops\n[general]"), toml);
        // Each default line must be indented with a tab and end in a newline.
        for (String line : List.of("chaos_mode = false", "randomize_blocks = true", "randomize_mobs = true",
                "randomize_silk_touch = true", "mob_blacklist = []", "mod_blacklist = []",
                "reset_welcome_message = false", "#Set to false to always get the original item with Silk Touch."))
            assertTrue(toml.contains("\t" + line + "\n"), line);
        assertTrue(toml.contains("item_blacklist = [\"minecraft:bedrock\", "));

        // Edits the written file rather than passing settings, so the other defaults stay in place
        // for the second start.
        Files.writeString(config(), toml.replace("chaos_mode = false", "chaos_mode = true"));
        start();
        assertTrue(RBMDMod.Config.chaosMode());
    }

    @Test
    void firstStartWritesEveryTablePermutedAndSelectsThePack() throws Exception {
        start();
        assertTrue(Files.readString(pack("pack.mcmeta")).contains("\"pack_format\": 26"));
        Map<ResourceLocation, Resource> tables = server.getResourceManager().listResources("loot_table", id -> true);
        // The pack must cover all 12 tables the server lists. The loop takes the first resource of
        // each stack as the unrandomized table and expects its mapped names, in the same order, in
        // the generated file.
        assertEquals(12, tables.size());
        for (Map.Entry<ResourceLocation, Resource> table : tables.entrySet()) {
            try (InputStream in = server.getResourceManager().getResourceStack(table.getKey()).get(0).open()) {
                List<String> original = names(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                // The table key's path already starts with loot_table/ and ends in .json, so
                // prefixing data/minecraft/ gives the generated file.
                assertEquals(original.stream().map(this::mapped).toList(),
                        names(pack("data/minecraft/" + table.getKey().getPath())), table.getKey().toString());
            }
        }
        // Guards against an identity mapping for dirt under seed 42.
        assertNotEquals(names(table("blocks/dirt")), List.of("minecraft:dirt"));
        assertEquals("42", Files.readString(pack("rbmd_seed.txt")));
        assertTrue(Files.exists(pack("rbmd_config.txt")));
        assertTrue(server.getPackRepository().getSelectedPacks().stream().map(Pack::getId)
                .toList().contains("file/rbmd_randomizer"));
    }

    @Test
    void restartWithTheSameConfigRewritesNothingAndReusesTheSeed() throws Exception {
        start();
        // Tampers with a generated table; if the restart rewrote the pack, the empty pools would
        // be gone.
        Files.writeString(table("blocks/dirt"), "{\"pools\": []}");
        // Adds a bat table the pack did not have. With it present the bat counts as covered, so
        // the kill below keeps its bone.
        Files.writeString(table("entities/bat"), "{\"pools\": []}");
        // A new level seed that an unchanged config must ignore in favour of the saved 42.
        Files.writeString(dir.resolve("server.properties"), "level-seed=7\n");
        start();
        assertEquals("{\"pools\": []}", Files.readString(table("blocks/dirt")));
        assertEquals(42, RBMDMod.Permutation.getLastBuiltSeed());
        assertEquals("Drops: minecraft:bone x1", killBat("minecraft:bone"));
    }

    @Test
    void restartAfterAConfigChangeRebuildsWithTheSavedSeed() throws Exception {
        start();
        List<String> before = names(table("blocks/dirt"));
        Files.writeString(dir.resolve("server.properties"), "level-seed=7\n");
        // The config now differs, which forces a rebuild. The dirt table matching the one from
        // before shows that the saved seed is used, not 7.
        start("randomize_silk_touch = false");
        assertEquals(List.of("minecraft:glass"), names(table("blocks/glass")));
        assertEquals(before, names(table("blocks/dirt")));
        assertEquals("42", Files.readString(pack("rbmd_seed.txt")));
    }

    @Test
    void settingsLeaveTablesAndItemsOut() throws Exception {
        start();
        // The second start turns blocks off, and the blocks folder written by the first start must
        // be removed, not left stale.
        start("randomize_blocks = false", "item_blacklist = [\"minecraft:bone\"]", "mob_blacklist = [\"minecraft:zombie\"]");
        assertFalse(Files.exists(pack("data/minecraft/loot_table/blocks")));
        assertFalse(Files.exists(table("entities/zombie")));
        // The blacklisted bone stays first in the skeleton table and maps to itself.
        assertEquals("minecraft:bone", names(table("entities/skeleton")).get(0));
        assertEquals("minecraft:bone", mapped("minecraft:bone"));
    }

    @Test
    void dropsOfAMobTheDatapackMissesAreSwapped() throws Exception {
        start();
        // Bone is swapped, while diamond_sword, which lies outside the pool, drops unchanged.
        assertEquals("Drops: " + mapped("minecraft:bone") + " x1, minecraft:diamond_sword x1",
                killBat("minecraft:bone minecraft:diamond_sword"));
    }

    @Test
    void welcomeIsShownOncePerPlayerUntilReset() throws Exception {
        start();
        assertTrue(run("join alice").contains("[alice]  §7All block and mob drops have been randomized!"));
        // A second join by the same player prints nothing.
        assertEquals("", run("join alice"));
        Files.writeString(config(), Files.readString(config())
                .replace("reset_welcome_message = false", "reset_welcome_message = true"));
        start();
        assertTrue(run("join alice").contains("randomized"));
        // The reset flag is written back to false after use, so later restarts do not show the
        // welcome again.
        assertTrue(Files.readString(config()).contains("reset_welcome_message = false"));
        assertEquals("", run("join alice"));
    }

    @Test
    void helpListsTheCommandsAndTheChaosLines() throws Exception {
        start();
        String help = run("/rbmdhelp");
        assertTrue(help.contains("/rbmdfind §3<item>") && help.contains("/rbmddump"), help);
        assertFalse(help.contains("CHAOS MODE ON"));
        start("chaos_mode = true");
        assertTrue(run("rbmdhelp").contains("CHAOS MODE ON"));
    }

    @Test
    void debugRebuildsTheDatapack() throws Exception {
        start();
        Files.delete(table("blocks/dirt"));
        // Rebuilds all 12 tables, including the deleted one.
        assertTrue(run("rbmddebug").contains("§aRBMD: Done! §f12 §7loot tables written. Reloading..."));
        assertEquals(List.of(mapped("minecraft:dirt")), names(table("blocks/dirt")));
        assertEquals(List.of(mapped("minecraft:cobblestone")), names(table("blocks/cobblestone")));
    }

    @Test
    void reshuffleRewritesTablesWithTheNewSeed() throws Exception {
        start();
        // An explicit seed is saved to rbmd_seed.txt and reused on the next start.
        assertTrue(run("rbmdreshuffle 7").contains("tables written. Seed: §f7"));
        assertEquals("7", Files.readString(pack("rbmd_seed.txt")));
        assertEquals(List.of(mapped("minecraft:dirt")), names(table("blocks/dirt")));
        start();
        assertEquals(7, RBMDMod.Permutation.getLastBuiltSeed());
        assertTrue(run("rbmdreshuffle").contains("with a new random seed"));
        assertNotEquals("7", Files.readString(pack("rbmd_seed.txt")));
    }

    @Test
    void findNamesTheTablesThatNowDropTheItem() throws Exception {
        start();
        // A trailing tab asks for completions of the last word instead of running the command.
        assertEquals(Set.of("minecraft:diamond", "minecraft:diamond_ore", "minecraft:diamond_sword"),
                Set.copyOf(List.of(run("rbmdfind diam\t").split("\n"))));
        for (String item : names(table("blocks/dirt"))) {
            Set<String> expected = new TreeSet<>();
            try (Stream<Path> files = Files.walk(pack("data/minecraft/loot_table"))) {
                // Only block and entity tables count, and the expected id drops the folder, so
                // blocks/dirt.json becomes minecraft:dirt.
                for (Path file : files.filter(f -> f.toString().contains("/blocks/") || f.toString().contains("/entities/")).toList())
                    if (names(file).contains(item))
                        expected.add("minecraft:" + file.getFileName().toString().replace(".json", ""));
            }
            // Table lines start with two spaces and §7; substring(4) strips those four characters.
            Set<String> found = run("rbmdfind " + item).lines().filter(l -> l.startsWith("  §7"))
                    .map(l -> l.substring(4)).collect(Collectors.toCollection(TreeSet::new));
            assertEquals(expected, found, item);
        }
        assertTrue(run("rbmdfind minecraft:nope").contains("§cUnknown item: §fminecraft:nope"));
    }

    @Test
    void mobListsWhatItsTableNowDrops() throws Exception {
        start();
        String zombie = run("rbmdmob minecraft:zombie");
        for (String drop : names(table("entities/zombie"))) assertTrue(zombie.contains("  §f" + drop), zombie);
        assertTrue(run("rbmdmob minecraft:zombee").contains("§cUnknown mob: §fminecraft:zombee"));
        // A trailing tab completes entity ids as well.
        assertTrue(run("rbmdmob minecraft:ba\t").contains("minecraft:bat"));
        start("randomize_mobs = false");
        assertTrue(run("rbmdmob minecraft:zombie").contains("Mob randomization is disabled"));
    }

    @Test
    void checkReportsEachBlacklistAndThePool() throws Exception {
        start("item_blacklist = [\"minecraft:bone\", \"minecraft:bonee\"]",
                "mob_blacklist = [\"minecraft:zombie\", \"minecraft:zombee\"]", "mod_blacklist = [\"nomod\"]");
        String check = run("rbmdcheck");
        // The misspelt id is reported as unknown, and only the real bone counts as excluded.
        assertTrue(check.contains(" §e? §7minecraft:bonee §8(unknown item — typo?)"), check);
        assertTrue(check.contains("§e§lItems: §a1 excluded§7, §c0 still in pool"), check);
        assertTrue(check.contains("minecraft:zombee §c— unknown entity (typo?)"), check);
        assertTrue(check.contains("§e§lMobs: §a1 valid§7, §c1 unknown"), check);
        assertTrue(check.contains("§c✗ §fmod_blacklist: §cnomod §c— no items or mobs found (typo?)"), check);
        assertTrue(check.contains(" §7Pool: §f18§7 / 20 items active"), check);
    }

    @Test
    void dumpListsEveryTableWithWhatItNowDrops() throws Exception {
        start();
        assertTrue(run("rbmddump").contains("§712 entries written."));
        String dump = Files.readString(pack("rbmd_dump.txt"));
        assertTrue(dump.contains("BLOCK DROPS (8)") && dump.contains("MOB DROPS (3)"), dump);
        // The exact line format: two-space indent, Mine, table id, arrow, and the mapped item.
        assertTrue(dump.contains("  Mine minecraft:blocks/dirt  →  " + mapped("minecraft:dirt") + "\n"), dump);
        assertTrue(dump.contains("  Kill minecraft:entities/zombie  →  "
                + String.join(", ", names(table("entities/zombie"))) + "\n"), dump);
    }

    // ── The rules the jobs rest on ──────────────────────────────────────────

    @Test
    void thePermutationIsOneCycleOverThePool() throws Exception {
        start();
        Item first = item("minecraft:stone");
        Set<String> cycle = new TreeSet<>();
        Item at = first;
        // Follows the mapping from stone until it returns to stone. Items are compared by
        // identity, which works because the registry hands out one Item object per id.
        do {
            cycle.add(BuiltInRegistries.ITEM.getKey(at).getPath());
            at = RBMDMod.Permutation.map(at, server);
        } while (at != first);
        assertEquals(Set.of("stone", "cobblestone", "dirt", "gravel", "flint", "glass", "diamond", "oak_log",
                "rotten_flesh", "iron_ingot", "bone", "arrow", "beef", "leather"), cycle);
        // These lie outside the 14-item cycle and map to themselves; bedrock is in the default
        // item_blacklist.
        for (String outside : List.of("minecraft:zombie_spawn_egg", "minecraft:diamond_sword", "minecraft:bedrock", "minecraft:air"))
            assertEquals(outside, mapped(outside));
    }

    @Test
    void theSameSeedGivesTheSameMapping() throws Exception {
        start();
        String first = Files.readString(table("entities/cow")) + Files.readString(table("blocks/stone"));
        // The new subfolder has no server.properties, so start writes level-seed=42 again for a
        // second world that must produce identical files.
        dir = dir.resolve("other");
        start();
        assertEquals(first, Files.readString(table("entities/cow")) + Files.readString(table("blocks/stone")));
    }

    @Test
    void chaosModePutsEveryItemButAirInThePool() throws Exception {
        start("chaos_mode = true");
        for (String id : List.of("minecraft:zombie_spawn_egg", "minecraft:diamond_sword", "minecraft:bedrock"))
            assertNotEquals(id, mapped(id));
        // Air maps to itself even in chaos mode.
        assertSame(item("minecraft:air"), RBMDMod.Permutation.map(item("minecraft:air"), server));
        // In chaos mode chest tables are randomized too: the dungeon's second named entry must be
        // the mapped spawn egg.
        assertEquals(mapped("minecraft:zombie_spawn_egg"), names(table("chests/simple_dungeon")).get(1));
        start("chaos_mode = false");
        // These are outside the normal pool, so once chaos is off they map to themselves again.
        for (String unnamed : List.of("minecraft:grass_block", "minecraft:diamond_ore", "minecraft:diamond_sword"))
            assertEquals(unnamed, mapped(unnamed));
    }

    @Test
    void aMissingConfigHashRebuildsWithTheSavedSeed() throws Exception {
        start();
        // Without the config hash the pack is rebuilt, restoring dirt, but the kept seed file
        // still gives 42.
        Files.delete(pack("rbmd_config.txt"));
        Files.delete(table("blocks/dirt"));
        Files.writeString(dir.resolve("server.properties"), "level-seed=7\n");
        start();
        assertEquals(List.of(mapped("minecraft:dirt")), names(table("blocks/dirt")));
        assertEquals(42, RBMDMod.Permutation.getLastBuiltSeed());
        assertTrue(Files.exists(pack("rbmd_config.txt")));
    }

    @Test
    void anUnreadableSeedFileStartsAfresh() throws Exception {
        start();
        // An unparseable seed file is replaced by the current level-seed, 7.
        Files.writeString(pack("rbmd_seed.txt"), "not a seed");
        Files.writeString(dir.resolve("server.properties"), "level-seed=7\n");
        start();
        assertEquals("7", Files.readString(pack("rbmd_seed.txt")));
    }

    @Test
    void bothTogglesOffWriteNoDatapack() throws Exception {
        start("randomize_blocks = false", "randomize_mobs = false");
        // With both toggles off, not even pack.mcmeta is written, and mob drops stay untouched.
        assertFalse(Files.exists(pack("pack.mcmeta")));
        assertEquals("Drops: minecraft:bone x1", killBat("minecraft:bone"));
        // Writing a pack and then turning both toggles off must remove its data folder.
        start("randomize_blocks = true");
        start("randomize_blocks = false", "randomize_mobs = false");
        assertFalse(Files.exists(pack("data")));
    }

    @Test
    void silkTouchOffKeepsGuardedPoolsAndEntries() throws Exception {
        start("randomize_silk_touch = false");
        // With silk touch off, guarded pools and entries keep their original items, while
        // unguarded entries in the same table are still mapped.
        assertEquals(List.of("minecraft:glass"), names(table("blocks/glass")));
        assertEquals(List.of("minecraft:stone", mapped("minecraft:cobblestone")), names(table("blocks/stone")));
        assertEquals(List.of("minecraft:gravel", mapped("minecraft:flint"), mapped("minecraft:gravel")),
                names(table("blocks/gravel")));
        // Cobblestone is still permuted; only the guarded entries are exempt.
        assertNotEquals("minecraft:cobblestone", mapped("minecraft:cobblestone"));
    }

    @Test
    void mobDropsAreLeftAloneForBlacklistedOrCoveredMobsAndWithMobsOff() throws Exception {
        start("mob_blacklist = [\"minecraft:bat\"]");
        assertEquals("Drops: minecraft:bone x1", killBat("minecraft:bone"));
        // The zombie is not blacklisted, but the pack has its table, so its drops stay untouched.
        assertEquals("Drops: minecraft:bone x1", run("kill minecraft:zombie minecraft:bone"));
        // The padded, capitalized mod id still excludes the minecraft namespace, even in chaos
        // mode.
        start("chaos_mode = true", "mod_blacklist = [\" Minecraft \"]");
        assertEquals("Drops: minecraft:bone x1", killBat("minecraft:bone"));
        start("randomize_mobs = false");
        assertEquals("Drops: minecraft:bone x1", killBat("minecraft:bone"));
    }

    @Test
    void operatorCommandsAreRefusedToAPlayer() throws Exception {
        start();
        run("join alice");
        Files.delete(table("blocks/dirt"));
        // Each operator command is refused with the dispatcher's message, shown to the player with
        // its [alice] prefix.
        for (String command : List.of("rbmddebug", "rbmdreshuffle", "rbmdreshuffle 7", "rbmdcheck", "rbmddump"))
            assertEquals("[alice] " + REFUSED, run("as alice " + command), command);
        // The deleted table and the missing dump show that the refused commands did nothing.
        assertFalse(Files.exists(table("blocks/dirt")));
        assertFalse(Files.exists(pack("rbmd_dump.txt")));
        // Help stays open to players.
        assertTrue(run("as alice rbmdhelp").contains("[alice]  §6§lRBMD"));
    }

    @Test
    void aMalformedBlacklistIdIsDropped() throws Exception {
        start("item_blacklist = [\"Not An Id!\", \"minecraft:bone\"]");
        // The malformed id is dropped from the set, while the valid one is kept.
        assertEquals(Set.of(ResourceLocation.parse("minecraft:bone")), RBMDMod.Config.itemBlacklist());
        assertEquals("minecraft:bone", mapped("minecraft:bone"));
    }
}
