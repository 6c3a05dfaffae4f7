/*
 * Shuffles which item every loot table and mob death gives, using one seeded cycle over the item
 * registry, and puts the result into play by writing rewritten copies of the game's loot tables
 * into a datapack folder inside the world and then reloading server resources. At server start, a
 * stored seed and a hash of the settings and mod list decide whether the pack on disk is reused,
 * rebuilt with the same seed, or generated anew from the world seed. A mob death whose table is
 * not in the written pack is remapped directly in the drop event through the same permutation.
 * Every path that writes tables first settles the permutation, then calls makeDatapack, which
 * refills COVERED_TABLES; when at least one table was written, a reload follows, scheduled on the
 * server thread. The commands read the written tables back from disk to answer lookups, and let
 * operators rebuild, reseed, verify blacklists or export a listing.
 */
package com.cyvelor.rbmd;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NeoForge constructs this class by the id in MODID. The state shared across handlers and commands
 * lives in static fields and nested classes, not in the instance.
 */
@Mod(RBMDMod.MODID)
public class RBMDMod {

    public static final String MODID = "rbmd";
    static final Logger LOGGER = LoggerFactory.getLogger("RBMD");

    // =========================================================
    // Lifecycle
    // =========================================================

    public RBMDMod(IEventBus modBus) {
        // Registering the instance on the game bus is what routes server start, drop, login and
        // command-registration events to the @SubscribeEvent methods below. The config spec is
        // built and registered here, during mod construction, so the Config getters have a spec to
        // read once those server events arrive.
        NeoForge.EVENT_BUS.register(this);
        Config.register();
    }

    /**
     * Chooses between three paths using the files kept beside the datapack. A seed file with a
     * matching settings hash reuses the pack and only rebuilds the in-memory state. A seed file
     * with a different hash rebuilds the tables with the stored seed. No seed file, or an
     * unreadable one, starts over from the world seed. Every reload goes through server.execute,
     * so it runs as a later task on the server thread rather than inside this event.
     */
    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        MinecraftServer server = event.getServer();
        // dpRoot is the datapack folder itself. Its name has to match the folder part of PACK_ID,
        // or triggerReload would select a pack id that the repository does not know.
        Path dpRoot = server.getWorldPath(LevelResource.DATAPACK_DIR).resolve("rbmd_randomizer");
        Path seedFile = dpRoot.resolve("rbmd_seed.txt");

        LOGGER.info("Config — chaos_mode={} randomize_blocks={} randomize_mobs={} randomize_silk_touch={} item_blacklist_size={} mob_blacklist_size={} mod_blacklist_size={}",
                Config.chaosMode(), Config.randomizeBlocks(), Config.randomizeMobs(), Config.randomizeSilkTouch(),
                Config.itemBlacklist().size(), Config.mobBlacklist().size(), Config.modBlacklist().size());
        if (Config.chaosMode()) {
            LOGGER.warn("CHAOS MODE is enabled — all blacklists and filters are skipped!");
        }

        // Holds the config hash used to detect changes on the next restart
        Path configHashFile = dpRoot.resolve("rbmd_config.txt");

        if (Files.exists(seedFile)) {
            try {
                // The seed file holds a decimal long. A malformed value throws
                // NumberFormatException, and the catch below turns that into a fresh generation.
                long storedSeed = Long.parseLong(Files.readString(seedFile).trim());

                // Check if config or mod list has changed since last generation
                String currentConfigHash = buildConfigHash();
                // A missing hash file counts as a mismatch, because buildConfigHash never returns
                // an empty string.
                String storedConfigHash  = Files.exists(configHashFile)
                        ? Files.readString(configHashFile).trim() : "";

                if (!currentConfigHash.equals(storedConfigHash)) {
                    LOGGER.info("Config or mod list changed since last generation — rebuilding datapack.");
                    // The world keeps its stored seed through a settings change. The cycle can
                    // still come out different, because blacklists, chaos mode and the mod list
                    // change which items enter the pool.
                    Permutation.clearAndSetSeed(storedSeed);
                    Permutation.ensureBuilt(server);
                    // Returning here leaves the stored hash untouched, so every later start takes
                    // this branch again until a randomize toggle is turned back on. The tables of
                    // the earlier build are removed first, so the original drops come back.
                    if (!Config.randomizeBlocks() && !Config.randomizeMobs()) {
                        deleteTables(dpRoot);
                        // Reloading after the delete makes the server stop using the randomized
                        // tables it loaded from the pack at startup.
                        server.execute(() -> triggerReload(server, "auto-start (config changed)"));
                        return;
                    }
                    // This point is reached only with at least one toggle on. The seed and hash
                    // are saved only when a table was written. With zero tables the old hash
                    // stays, so the next start tries the rebuild again.
                    int written = makeDatapack(server, server.getResourceManager());
                    if (written > 0) {
                        Files.writeString(seedFile, String.valueOf(storedSeed));
                        Files.writeString(configHashFile, currentConfigHash);
                        LOGGER.info("Rebuilt {} loot tables with updated config.", written);
                        server.execute(() -> triggerReload(server, "auto-start (config changed)"));
                    }
                    return;
                }

                LOGGER.info("Found existing datapack for this world (seed: {}) — reusing.", storedSeed);
                // The in-memory map is rebuilt from the same seed the tables on disk were written
                // with. That way /rbmdfind, /rbmdcheck and the drop fallback work from the seed
                // that produced the pack.
                Permutation.clearAndSetSeed(storedSeed);

                // Build the in-memory permutation without re-writing the datapack files.
                Permutation.ensureBuilt(server);

                // The datapack files on disk ARE the randomized tables — just
                // read the damn thing to figure out which tables Minecraft
                // will replace.
                populateCoveredTablesFromDisk(dpRoot);

                // Reload so the resource system uses the existing datapack
                if (!Config.randomizeBlocks() && !Config.randomizeMobs()) {
                    LOGGER.info("Both randomize_blocks and randomize_mobs are false — skipping reload.");
                } else {
                    // triggerReload also appends the pack to the selected list if it is missing,
                    // so a pack folder the server has not picked up yet still gets loaded.
                    server.execute(() -> triggerReload(server, "auto-start (existing)"));
                }
                return;

            } catch (Exception e) {
                // Reached for any exception in the block above, including a failed delete or write
                // in the rebuild branch. Execution then falls through to the fresh generation
                // below, whose seed replaces the stored one once tables are written.
                LOGGER.warn("Could not read rbmd_seed.txt, regenerating. Reason: {}", e.getMessage());
            }
        }

        // First run for this world — generate everything
        Permutation.clear();
        // After clear() nothing is built and no override seed is set, so this always builds, using
        // the world's own generation seed.
        Permutation.ensureBuiltForSeed(server);

        // Returns before anything is written, so no seed or hash file is created here.
        if (!Config.randomizeBlocks() && !Config.randomizeMobs()) {
            LOGGER.info("Both randomize_blocks and randomize_mobs are false — skipping datapack generation.");
            return;
        }

        LOGGER.info("Auto-generating randomized loot table datapack...");
        int written = makeDatapack(server, server.getResourceManager());

        // With zero tables written no seed is saved, so the next start generates again from the
        // world seed instead of reusing anything.
        if (written > 0) {
            try {
                // getLastBuiltSeed reports 0 when the item pool was empty and no permutation was
                // linked.
                Files.writeString(seedFile, String.valueOf(Permutation.getLastBuiltSeed()));
                Files.writeString(configHashFile, buildConfigHash());
                LOGGER.info("Saved seed {} to disk.", Permutation.getLastBuiltSeed());
            } catch (Exception e) {
                LOGGER.warn("Could not save rbmd_seed.txt: {}", e.getMessage());
            }
            LOGGER.info("Auto-generated {} loot tables. Scheduling reload...", written);
            server.execute(() -> triggerReload(server, "auto-start"));
        } else {
            LOGGER.error("0 loot tables were written! Check the log lines above for details.");
        }
    }

    // =========================================================
    // Mob drop randomization
    // =========================================================

    @SubscribeEvent
    public void onLivingDrops(LivingDropsEvent event) {
        if (!Config.randomizeMobs()) return;

        MinecraftServer server = event.getEntity().level().getServer();
        // A level with no server, as on the client side, ends the handler here.
        if (server == null) return;

        // Check mob/mod blacklist
        ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(event.getEntity().getType());
        // mobBlacklist and modBlacklist build fresh sets on each call, so the config lists are
        // parsed again for every death that reaches this point.
        if (Config.mobBlacklist().contains(entityId)) return;
        if (entityId != null && Config.modBlacklist().contains(entityId.getNamespace())) return;

        // lootTableId carries no folder or extension, for example minecraft:entities/zombie.
        ResourceLocation lootTableId = event.getEntity().getLootTable().location();

        // Skip if Minecraft's loot table system already swapped drops for us
        ResourceLocation withJson = ResourceLocation.fromNamespaceAndPath(
                lootTableId.getNamespace(), lootTableId.getPath() + ".json");
        // COVERED_TABLES holds paths in two possible spellings, and both are tried.
        // minecraft:entities/zombie is looked up as minecraft:entities/zombie.json and as
        // minecraft:loot_table/entities/zombie.json. A hit on either means the datapack's table
        // already produced the remapped drops, so remapping again here would shift them a second
        // step along the cycle.
        if (COVERED_TABLES.contains(withJson)) return;

        // This second spelling, with the loot_table/ folder and the .json extension, is the shape
        // populateCoveredTablesFromDisk stores and the shape listResources hands to makeDatapack.
        ResourceLocation withPrefix = ResourceLocation.fromNamespaceAndPath(
                lootTableId.getNamespace(), "loot_table/" + lootTableId.getPath() + ".json");
        if (COVERED_TABLES.contains(withPrefix)) return;

        // Fallback — swap drops ourselves for mobs not covered by the datapack
        for (ItemEntity itemEntity : event.getDrops()) {
            // Each drop keeps its count but is rebuilt as a plain stack of the mapped item, so
            // data components on the original stack are not carried over. An item outside the
            // permutation maps to itself and its entity is left as it was.
            ItemStack stack = itemEntity.getItem();
            Item original   = stack.getItem();
            Item remapped   = Permutation.map(original, server);
            if (remapped != original) {
                itemEntity.setItem(new ItemStack(remapped, stack.getCount()));
            }
        }
    }

    // =========================================================
    // Welcome message — shown once per player per world
    // =========================================================

    @SubscribeEvent
    public void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        // The marker file sits inside this world's datapack folder, so "once per player" is
        // counted separately for each world.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        MinecraftServer server = player.getServer();
        if (server == null) return;

        // Store one marker file per player UUID inside the datapack folder
        Path welcomeFile = server.getWorldPath(LevelResource.DATAPACK_DIR)
                .resolve("rbmd_randomizer")
                .resolve("rbmd_welcomed_" + player.getUUID() + ".txt");

        // Show if this is a new player OR if reset_welcome_message was set
        boolean shouldShow = !Files.exists(welcomeFile) || Config.resetWelcome();
        // When the reset flag is on, shouldShow is true even for a player who already has a
        // marker.
        if (!shouldShow) return;

        // If resetting, clear the flag first so it only shows once
        if (Config.resetWelcome()) Config.clearResetWelcome();

        // Mark as welcomed so it doesn't repeat on next join (unless reset again)
        try {
            // The flag is cleared and saved for the first player who joins after it was set. A
            // player with a marker who joins later does not get the repeat message.
            // createDirectories covers a world where the pack folder was never written, as happens
            // with both randomize toggles off.
            Files.createDirectories(welcomeFile.getParent());
            Files.writeString(welcomeFile, "welcomed", StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOGGER.warn("Could not write welcome marker: {}", e.getMessage());
        }

        // The messages are queued on the server thread. The § codes are Minecraft's legacy colour
        // and format codes, and the struck-through runs of spaces draw the divider lines.
        server.execute(() -> {
            player.sendSystemMessage(Component.literal("§8§m                                        "));
            player.sendSystemMessage(Component.literal(" §6§lRBMD §8— §7Randomized Block & Mob Drops"));
            player.sendSystemMessage(Component.literal("§8§m                                        "));
            player.sendSystemMessage(Component.literal(" §7All block and mob drops have been randomized!"));
            if (Config.chaosMode()) {
                player.sendSystemMessage(Component.literal(" §c§l⚠ CHAOS MODE is ON — all filters skipped!"));
            }
            player.sendSystemMessage(Component.literal(" §7Run §f/rbmdhelp §7for commands and info."));
            player.sendSystemMessage(Component.literal("§8§m                                        "));
        });
    }

    // =========================================================
    // Commands
    // =========================================================

    // Tab-completers — pull IDs straight from the live registries
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_ITEMS =
            (ctx, builder) -> {
                // Matching is a substring test on the full id, not a prefix test. Typing ore
                // offers every item id containing it, such as minecraft:iron_ore and
                // minecraft:coal_ore. Lowercasing the typed text makes it compare against ids,
                // which are always lowercase.
                String remaining = builder.getRemaining().toLowerCase();
                for (ResourceLocation id : BuiltInRegistries.ITEM.keySet()) {
                    String full = id.toString();
                    if (full.contains(remaining)) builder.suggest(full);
                }
                return builder.buildFuture();
            };

    /**
     * Uses the same substring matching as SUGGEST_ITEMS, here over entity type ids.
     */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_MOBS =
            (ctx, builder) -> {
                String remaining = builder.getRemaining().toLowerCase();
                for (ResourceLocation id : BuiltInRegistries.ENTITY_TYPE.keySet()) {
                    String full = id.toString();
                    if (full.contains(remaining)) builder.suggest(full);
                }
                return builder.buildFuture();
            };

    /**
     * Each helper registers one root literal. Debug, reshuffle, check and dump require permission
     * level 2; help, find and mob are open to every source.
     */
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
        registerHelp(d);
        registerDebug(d);
        registerReshuffle(d);
        registerFind(d);
        registerMob(d);
        registerBlacklistCheck(d);
        registerDump(d);
    }

    // ── /rbmdhelp ────────────────────────────────────────────────────────────
    private static void registerHelp(CommandDispatcher<CommandSourceStack> d) {
        // The text is fixed except for the chaos-mode block, which is added only while chaos mode
        // is on. Returning 1 reports one success to Brigadier.
        d.register(Commands.literal("rbmdhelp")
                .requires(src -> true)
                .executes(ctx -> {
                    CommandSourceStack src = ctx.getSource();
                    send(src, "§8§m                                    ");
                    send(src, " §6§lRBMD §8— §7Randomized Block & Mob Drops");
                    send(src, "§8§m                                    ");
                    send(src, " §f/rbmdreshuffle         §8» §7Re-randomize this world");
                    send(src, " §f/rbmdreshuffle §3<seed>  §8» §7Use a specific seed");
                    send(src, " §f/rbmdfind §3<item>       §8» §7What mines or drops this item");
                    send(src, " §f/rbmdmob §3<mob>         §8» §7What a mob drops now");
                    send(src, "§8§m                                    ");
                    if (Config.chaosMode()) {
                        send(src, " §c§l⚠ CHAOS MODE ON §c— all filters & blacklists skipped");
                        send(src, " §7Every item is in the pool. Unobtainables may appear.");
                        send(src, "§8§m                                    ");
                    }
                    send(src, " §8§oDebug §8— §8§orequires OP");
                    send(src, " §7/rbmddebug  §8» §8Force rebuild if drops seem broken");
                    send(src, " §7/rbmdcheck  §8» §8Verify blacklists are applied correctly");
                    send(src, " §7/rbmddump   §8» §8Export all drop changes to a file");
                    send(src, "§8§m                                    ");
                    send(src, " §7Config: §fconfig/rbmd-common.toml");
                    send(src, " §8chaos_mode, blacklists, toggles §8— see the file for details");
                    send(src, "§8§m                                    ");
                    return 1;
                }));
    }

    // ── /rbmddebug ───────────────────────────────────────────────────────────
    private static void registerDebug(CommandDispatcher<CommandSourceStack> d) {
        // Rewrites the tables with the permutation already in memory, building it lazily if there
        // is none, so the seed stays the same. Unlike doReshuffle, it leaves the seed and hash
        // files as they are.
        d.register(Commands.literal("rbmddebug")
                .requires(src -> src.hasPermission(2))
                .executes(ctx -> {
                    MinecraftServer server = ctx.getSource().getServer();
                    CommandSourceStack src = ctx.getSource();

                    // Build the permutation if it hasn't been built yet
                    Permutation.ensureBuilt(server);

                    send(src, "§6RBMD: §7Building datapack...");
                    LOGGER.info("Manual /rbmddebug triggered.");
                    int written = makeDatapack(server, server.getResourceManager());

                    // Zero can come from both toggles being off, from every table being skipped,
                    // or from an IOException in makeDatapack. No reload is scheduled in any of
                    // these cases.
                    if (written == 0) {
                        send(src, "§cRBMD: No loot tables written — search 'RBMD' in server logs.");
                        return 1;
                    }

                    send(src, "§aRBMD: Done! §f" + written + " §7loot tables written. Reloading...");
                    server.execute(() -> triggerReload(server, "/rbmddebug"));
                    return 1;
                }));
    }

    // ── /rbmdreshuffle [seed] ────────────────────────────────────────────────
    private static void registerReshuffle(CommandDispatcher<CommandSourceStack> d) {
        // Without seed — generate a new random one
        d.register(Commands.literal("rbmdreshuffle")
                .requires(src -> src.hasPermission(2))
                .executes(ctx -> {
                    // An unseeded Random picks a different seed on each run. doReshuffle saves it
                    // to the seed file when tables are written, so it survives restarts.
                    long seed = new Random().nextLong();
                    return doReshuffle(ctx.getSource(), seed, false);
                })
                // With seed — use the provided seed
                .then(Commands.argument("seed", LongArgumentType.longArg())
                        .executes(ctx -> {
                            // longArg accepts the full signed 64-bit range, so any seed shown by
                            // /rbmddump or kept in the seed file can be replayed here.
                            long seed = LongArgumentType.getLong(ctx, "seed");
                            return doReshuffle(ctx.getSource(), seed, true);
                        })));
    }

    /**
     * clearAndSetSeed drops the old cycle and marks the map unbuilt. The build below therefore
     * uses the new seed, and so does every Permutation.map call that makeDatapack then makes.
     */
    private static int doReshuffle(CommandSourceStack src, long seed, boolean userProvided) {
        MinecraftServer server = src.getServer();

        Permutation.clearAndSetSeed(seed);
        Permutation.ensureBuilt(server);

        send(src, "§6RBMD: §7Re-shuffling drops...");
        LOGGER.info("Reshuffle triggered. Seed: {}", seed);

        int written = makeDatapack(server, server.getResourceManager());

        if (written == 0) {
            send(src, "§cRBMD: No loot tables written — search 'RBMD' in server logs.");
            return 1;
        }

        // Update the saved seed so the next server start reuses it
        Path seedFile = server.getWorldPath(LevelResource.DATAPACK_DIR)
                .resolve("rbmd_randomizer").resolve("rbmd_seed.txt");
        // The hash is saved with the seed. On the next start the settings then compare as
        // unchanged, and this pack is reused instead of rebuilt.
        try {
            Files.writeString(seedFile, String.valueOf(Permutation.getLastBuiltSeed()));
            Files.writeString(
                    server.getWorldPath(LevelResource.DATAPACK_DIR)
                            .resolve("rbmd_randomizer").resolve("rbmd_config.txt"),
                    buildConfigHash());
        } catch (Exception e) {
            LOGGER.warn("Could not save rbmd_seed.txt: {}", e.getMessage());
        }

        // userProvided only changes the wording. A random seed is not echoed to chat, but it is
        // logged above and saved in the seed file.
        if (userProvided) {
            send(src, "§aRBMD: Done! §f" + written + " §7tables written. Seed: §f" + seed);
        } else {
            send(src, "§aRBMD: Done! §f" + written + " §7tables written with a new random seed.");
        }
        send(src, "§7Reloading...");

        server.execute(() -> triggerReload(server, "/rbmdreshuffle"));
        return 1;
    }

    // ── /rbmdfind <item> ─────────────────────────────────────────────────────
    private static void registerFind(CommandDispatcher<CommandSourceStack> d) {
        // Answers what now gives an item in two steps. It finds the items whose mapped image is
        // the target, then searches the written tables for the target's own name.
        d.register(Commands.literal("rbmdfind")
                .requires(src -> true)
                .then(Commands.argument("item", ResourceLocationArgument.id())
                        .suggests(SUGGEST_ITEMS)
                        .executes(ctx -> {
                    CommandSourceStack src = ctx.getSource();
                    MinecraftServer server = src.getServer();

                    ResourceLocation itemId = ResourceLocationArgument.getId(ctx, "item");
                    // An id missing from the item registry comes back as minecraft:air, the
                    // registry's default, which is why the AIR comparison below serves as the
                    // unknown-item test.
                    Item targetItem = BuiltInRegistries.ITEM.get(itemId);

                    if (targetItem == Items.AIR) {
                        send(src, "§cUnknown item: §f" + itemId);
                        send(src, "§7Use the registry ID, e.g. §fdiamond §7or §fmymod:gem");
                        return 1;
                    }

                    List<String> blockSources = new ArrayList<>();
                    List<String> mobSources   = new ArrayList<>();

                    // Permutation sources — the items whose drops now turn into this item
                    Set<Item> sourceItems = new HashSet<>();
                    // The cycle built in Permutation.ensureBuilt gives an item in the pool exactly
                    // one predecessor, and an item outside the pool maps to itself. Either way
                    // this scan over the whole registry ends with one item in the set.
                    for (Item candidate : BuiltInRegistries.ITEM) {
                        if (Permutation.map(candidate, server) == targetItem)
                            sourceItems.add(candidate);
                    }

                    if (sourceItems.isEmpty()) {
                        send(src, "§eNothing currently drops §f" + BuiltInRegistries.ITEM.getKey(targetItem) + "§e.");
                        return 1;
                    }

                    // Single-pass scan — collect what every datapack table now drops at once
                    Map<String, List<String>> itemToBlocks = new HashMap<>();
                    Map<String, List<String>> itemToMobs   = new HashMap<>();

                    // Reads each covered table back from the datapack and indexes every item name
                    // it holds against the table's short name. Names go into a block index or a
                    // mob index according to the folder in the path. Tables of other kinds, such
                    // as chests, are passed over, and a table that fails to parse is left out.
                    for (ResourceLocation tableId : COVERED_TABLES) {
                        String path = tableId.getPath();
                        boolean isBlockTable  = path.contains("/blocks/");
                        boolean isEntityTable = path.contains("/entities/") || path.contains("/entity/");
                        if (!isBlockTable && !isEntityTable) continue;
                        Path tableFile = server.getWorldPath(LevelResource.DATAPACK_DIR)
                                .resolve("rbmd_randomizer").resolve("data")
                                .resolve(tableId.getNamespace()).resolve(tableId.getPath());
                        if (!Files.exists(tableFile)) continue;
                        // Short names remove everything up to the last blocks/, entities/ or
                        // entity/ folder, plus the extension.
                        // minecraft:loot_table/entities/sheep/white.json becomes
                        // minecraft:sheep/white, and minecraft:loot_table/blocks/stone.json
                        // becomes minecraft:stone.
                        String tableName = tableId.getNamespace() + ":" + path
                                .replaceAll(".*(blocks|entities|entity)/", "")
                                .replace(".json", "");
                        try {
                            String json = Files.readString(tableFile, StandardCharsets.UTF_8);
                            JsonObject tbl = GSON.fromJson(json, JsonObject.class);
                            List<String> names = new ArrayList<>();
                            if (tbl.has("pools"))
                                for (JsonElement pe : tbl.getAsJsonArray("pools")) {
                                    if (!pe.isJsonObject()) continue;
                                    JsonObject pool = pe.getAsJsonObject();
                                    if (pool.has("entries"))
                                        for (JsonElement ee : pool.getAsJsonArray("entries"))
                                            if (ee.isJsonObject())
                                                collectDropNames(ee.getAsJsonObject(), names);
                                }
                            for (String droppedItem : names) {
                                if (isBlockTable)
                                    itemToBlocks.computeIfAbsent(droppedItem, k -> new ArrayList<>()).add(tableName);
                                else
                                    itemToMobs.computeIfAbsent(droppedItem, k -> new ArrayList<>()).add(tableName);
                            }
                        } catch (Exception ignored) {}
                    }

                    // The tables on disk already hold the mapped names, so the tables that now
                    // drop the target are found under the target's own name, not the source's.
                    String targetName = BuiltInRegistries.ITEM.getKey(targetItem).toString();
                    for (Item sourceItem : sourceItems) {
                        ResourceLocation srcId = BuiltInRegistries.ITEM.getKey(sourceItem);
                        String idStr = srcId.toString();
                        // A table name can appear more than once in these lists when several of
                        // its entries name the target, because collectDropNames keeps duplicates.
                        List<String> blocks = itemToBlocks.get(targetName);
                        List<String> mobs   = itemToMobs.get(targetName);
                        if (blocks != null) blockSources.addAll(blocks);
                        if (mobs   != null) mobSources.addAll(mobs);

                        // Fall back to real registry if this source item wasn't in any loot table
                        // (mod may drop it without a loot table, or it's a creative‑only item)
                        if (blocks == null && mobs == null) {
                            // containsKey is used rather than get because the block registry
                            // returns a default block for unknown ids, which would make every
                            // source look like a block.
                            if (BuiltInRegistries.BLOCK.containsKey(srcId))
                                blockSources.add(idStr);
                            else
                                mobSources.add(idStr);
                        }
                    }

                    send(src, "§8§m                              ");
                    send(src, " §6Drops for: §f" + targetName);
                    send(src, "§8§m                              ");
                    if (!blockSources.isEmpty()) {
                        Collections.sort(blockSources);
                        send(src, " §e⛏ Mine");
                        for (String s : blockSources) send(src, "  §7" + s);
                    }
                    if (!mobSources.isEmpty()) {
                        Collections.sort(mobSources);
                        send(src, " §e☠ Kill");
                        for (String s : mobSources) send(src, "  §7" + s);
                    }
                    // A list that is empty because its toggle is off is replaced by a hint. The
                    // not-found line appears only when both toggles are on and both lists are
                    // empty.
                    if (blockSources.isEmpty() && !Config.randomizeBlocks())
                        send(src, " §8Mine results hidden — randomize_blocks is disabled in config.");
                    if (mobSources.isEmpty() && !Config.randomizeMobs())
                        send(src, " §8Kill results hidden — randomize_mobs is disabled in config.");
                    if (blockSources.isEmpty() && mobSources.isEmpty()
                            && Config.randomizeBlocks() && Config.randomizeMobs())
                        send(src, " §7Nothing found — may be from a special loot table.");
                    send(src, "§8§m                              ");
                    return 1;
                })));
    }

    // ── /rbmdmob <mob> ───────────────────────────────────────────────────────
    private static void registerMob(CommandDispatcher<CommandSourceStack> d) {
        // Reports only what makeDatapack wrote for this mob. With mob randomization off, or with
        // the mob or its mod blacklisted, no entity table for it is covered, and the empty branch
        // below answers.
        d.register(Commands.literal("rbmdmob")
                .requires(src -> true)
                .then(Commands.argument("mob", ResourceLocationArgument.id())
                        .suggests(SUGGEST_MOBS)
                        .executes(ctx -> {
                    CommandSourceStack src = ctx.getSource();
                    MinecraftServer server = src.getServer();

                    ResourceLocation mobId = ResourceLocationArgument.getId(ctx, "mob");
                    if (!BuiltInRegistries.ENTITY_TYPE.containsKey(mobId)) {
                        send(src, "§cUnknown mob: §f" + mobId);
                        send(src, "§7Use the registry ID, e.g. §fzombie §7or §fmymod:boss");
                        return 1;
                    }

                    // Find the loot table for this mob in COVERED_TABLES
                    String mobPath = mobId.getPath();
                    String mobNamespace = mobId.getNamespace();
                    List<ResourceLocation> mobTables = new ArrayList<>();
                    for (ResourceLocation tableId : COVERED_TABLES) {
                        String path = tableId.getPath();
                        // A table matches only when it has the same namespace, an entity folder,
                        // and a file named after the mob's path. minecraft:zombie matches
                        // minecraft:loot_table/entities/zombie.json, but a variant table such as
                        // minecraft:loot_table/entities/sheep/white.json does not match
                        // minecraft:sheep.
                        if ((path.contains("/entities/") || path.contains("/entity/"))
                                && path.endsWith("/" + mobPath + ".json")
                                && tableId.getNamespace().equals(mobNamespace)) {
                            mobTables.add(tableId);
                        }
                    }

                    send(src, "§8§m                              ");
                    send(src, " §6§l" + mobId + " §8— §7Randomized drops");
                    send(src, "§8§m                              ");

                    // An empty list means no written entity table fits this mob. Which message is
                    // shown depends only on the mob toggle.
                    if (mobTables.isEmpty()) {
                        if (!Config.randomizeMobs()) {
                            send(src, " §7Mob randomization is disabled in config (randomize_mobs=false).");
                        } else {
                            send(src, " §7This mob drops nothing or its drops cannot be randomized.");
                            send(src, " §7Try §f/rbmdfind §7to search for a specific item instead.");
                        }
                        send(src, "§8§m                              ");
                        return 1;
                    }

                    // Read the matching loot tables from the datapack on disk
                    List<String> drops = new ArrayList<>();
                    for (ResourceLocation tableId : mobTables) {
                        Path tableFile = server.getWorldPath(LevelResource.DATAPACK_DIR)
                                .resolve("rbmd_randomizer")
                                .resolve("data")
                                .resolve(tableId.getNamespace())
                                .resolve(tableId.getPath());
                        if (!Files.exists(tableFile)) continue;
                        try {
                            String json = Files.readString(tableFile, StandardCharsets.UTF_8);
                            // Only parsing is needed here, so a plain Gson serves. getAsJsonObject
                            // throws for a non-object entry; the catch then logs it, and that
                            // table adds no further names.
                            JsonObject table = new Gson().fromJson(json, JsonObject.class);
                            if (table.has("pools")) {
                                for (JsonElement poolEl : table.getAsJsonArray("pools")) {
                                    if (!poolEl.isJsonObject()) continue;
                                    JsonObject pool = poolEl.getAsJsonObject();
                                    if (!pool.has("entries")) continue;
                                    for (JsonElement entryEl : pool.getAsJsonArray("entries"))
                                        collectDropNames(entryEl.getAsJsonObject(), drops);
                                }
                            }
                        } catch (Exception e) {
                            LOGGER.warn("Could not read loot table for {}: {}", mobId, e.getMessage());
                        }
                    }

                    if (drops.isEmpty()) {
                        send(src, " §7No drops found for this mob.");
                    } else {
                        // Names are sorted alphabetically. Duplicates across pools and tables are
                        // kept, so an item named by two entries is listed twice.
                        Collections.sort(drops);
                        send(src, " §e☠ Drops");
                        for (String s : drops) send(src, "  §f" + s);
                    }

                    send(src, "§8§m                              ");
                    return 1;
                })));
    }

    // =========================================================
    // Command utilities
    // =========================================================

    /** Recursively collects item names from a single entry JSON object. */
    private static void collectDropNames(JsonObject entry, List<String> out) {
        // Walks one entry depth-first. An item entry adds its name, and any entries or children
        // arrays are descended into, so an alternatives entry whose children are items A then B
        // yields [A, B]. Only the type minecraft:item adds a name; tag, loot_table and empty
        // entries add nothing themselves. Names are appended to out without removing duplicates.
        if (!entry.isJsonObject()) return;
        // A missing type reads as empty and matches nothing. An item entry without a name adds
        // nothing.
        String type = entry.has("type") ? entry.get("type").getAsString() : "";
        if (type.equals("minecraft:item") && entry.has("name"))
            out.add(entry.get("name").getAsString());
        // Only these two keys are followed. Pools are handled by the callers, which pass in each
        // entry of each pool.
        for (String key : List.of("entries", "children")) {
            if (entry.has(key))
                for (JsonElement child : entry.getAsJsonArray(key))
                    if (child.isJsonObject()) collectDropNames(child.getAsJsonObject(), out);
        }
    }

    /**
     * Rebuilds {@link #COVERED_TABLES} from the datapack on disk.
     * Used when the datapack already exists but the in-memory set is empty
     * (e.g. after a server restart that reuses an existing datapack).
     */
    private static void populateCoveredTablesFromDisk(Path dpRoot) {
        // Keys come out in the same shape makeDatapack records: the namespace, plus a path that
        // starts with loot_table/ and ends with .json, which is what onLivingDrops looks up. Each
        // call starts from an empty set, and a missing data folder leaves it empty.
        COVERED_TABLES.clear();
        Path dataDir = dpRoot.resolve("data");
        if (!Files.exists(dataDir)) return;

        try (Stream<Path> walk = Files.walk(dataDir)) {
            walk.filter(p -> p.toString().endsWith(".json"))
                .filter(p -> p.toString().replace("\\", "/").contains("/loot_table/"))
                .forEach(p -> {
                    // Separators are normalised so the split also works with Windows paths.
                    // data/minecraft/loot_table/blocks/stone.json relativises to
                    // minecraft/loot_table/blocks/stone.json, which gives namespace minecraft and
                    // path loot_table/blocks/stone.json.
                    String rel = dataDir.relativize(p).toString().replace("\\", "/");
                    int nsEnd = rel.indexOf("/");
                    if (nsEnd < 0) return;
                    String ns = rel.substring(0, nsEnd);
                    String rest = rel.substring(nsEnd + 1); // loot_table/...
                    COVERED_TABLES.add(ResourceLocation.fromNamespaceAndPath(ns, rest));
                });
        } catch (Exception e) {
            // If the walk fails, the set keeps the entries added before the failure, and the count
            // below is still logged.
            LOGGER.warn("Could not scan existing datapack for COVERED_TABLES: {}", e.getMessage());
        }
        LOGGER.info("Repopulated COVERED_TABLES with {} entries from disk.", COVERED_TABLES.size());
    }

    // =========================================================
    // /rbmdcheck — verify blacklists are being respected
    // =========================================================

    private static void registerBlacklistCheck(CommandDispatcher<CommandSourceStack> d) {
        // Reports without changing anything. It checks each blacklisted item against the live
        // permutation, each blacklisted mob against the entity registry, and each blacklisted mod
        // id against both registries, then prints a pool count.
        d.register(Commands.literal("rbmdcheck")
                .requires(src -> src.hasPermission(2))
                .executes(ctx -> {
                    CommandSourceStack src = ctx.getSource();
                    MinecraftServer server = src.getServer();

                    Set<ResourceLocation> itemBL = Config.itemBlacklist();
                    Set<ResourceLocation> mobBL  = Config.mobBlacklist();
                    Set<String>           modBL  = Config.modBlacklist();

                    send(src, "§8§m                                    ");
                    send(src, " §6§lRBMD Blacklist Check");
                    send(src, "§8§m                                    ");

                    // ── Item blacklist: verify each entry doesn't appear in the pool ──
                    int itemOk = 0, itemFail = 0;
                    for (ResourceLocation id : itemBL) {
                        Item item = BuiltInRegistries.ITEM.get(id);
                        // An unknown id counts as neither excluded nor still in the pool, so
                        // itemOk plus itemFail can be smaller than the size of the list.
                        if (item == Items.AIR) {
                            send(src, " §e? §7" + id + " §8(unknown item — typo?)");
                            continue;
                        }
                        Item mapped = Permutation.map(item, server);
                        // An item outside the permutation maps to itself, so mapped == item counts
                        // as excluded. In chaos mode blacklisted items are in the pool and show up
                        // here as still in it.
                        if (mapped != item) {
                            send(src, " §c✗ §f" + id + " §cis still in the pool! Mapped to: "
                                    + BuiltInRegistries.ITEM.getKey(mapped));
                            itemFail++;
                        } else {
                            itemOk++;
                        }
                    }
                    if (itemBL.isEmpty()) {
                        send(src, " §7item_blacklist is empty.");
                    } else {
                        send(src, " §e§lItems: §a" + itemOk + " excluded§7, §c" + itemFail + " still in pool");
                    }

                    // ── Mob blacklist: verify each ID is a real entity ────────────────
                    int mobOk = 0, mobFail = 0;
                    for (ResourceLocation id : mobBL) {
                        // Only registry existence is checked here. Whether the mob's drops are
                        // left alone is decided in onLivingDrops and makeDatapack.
                        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
                            send(src, " §c✗ §f" + id + " §c— unknown entity (typo?)");
                            mobFail++;
                        } else {
                            mobOk++;
                        }
                    }
                    if (mobBL.isEmpty()) {
                        send(src, " §7mob_blacklist is empty.");
                    } else {
                        send(src, " §e§lMobs: §a" + mobOk + " valid§7, §c" + mobFail + " unknown");
                    }

                    // ── Mod blacklist: verify mod IDs appear in the registry ──────────
                    for (String modId : modBL) {
                        // Counting goes by namespace alone: for mymod, every item id and entity id
                        // under mymod: is counted. The mod ids arrive already trimmed and
                        // lowercased by modBlacklist.
                        long itemCount = 0, mobCount = 0;
                        for (ResourceLocation id : BuiltInRegistries.ITEM.keySet())
                            if (id.getNamespace().equals(modId)) itemCount++;
                        for (ResourceLocation id : BuiltInRegistries.ENTITY_TYPE.keySet())
                            if (id.getNamespace().equals(modId)) mobCount++;
                        if (itemCount == 0 && mobCount == 0) {
                            send(src, " §c✗ §fmod_blacklist: §c" + modId + " §c— no items or mobs found (typo?)");
                        } else {
                            send(src, " §a✓ §fmod_blacklist: §f" + modId
                                    + " §8(" + itemCount + " items, " + mobCount + " mobs excluded)");
                        }
                    }
                    if (modBL.isEmpty()) send(src, " §7mod_blacklist is empty.");

                    // ── Summary ───────────────────────────────────────────────────────
                    long totalItems = BuiltInRegistries.ITEM.keySet().size();
                    // Only the spawn-egg suffix and the two blacklists are applied to the registry
                    // here. The loot-table filter and the chaos-mode switch used by
                    // Permutation.ensureBuilt are not part of this count.
                    long poolSize   = BuiltInRegistries.ITEM.stream()
                            .filter(registeredItem -> {
                                ResourceLocation registeredId = BuiltInRegistries.ITEM.getKey(registeredItem);
                                return registeredId != null
                                        && !registeredId.getPath().endsWith("_spawn_egg")
                                        && !modBL.contains(registeredId.getNamespace())
                                        && !itemBL.contains(registeredId);
                            }).count();
                    send(src, "§8§m                                    ");
                    send(src, " §7Pool: §f" + poolSize + "§7 / " + totalItems + " items active");
                    send(src, "§8§m                                    ");
                    return 1;
                }));
    }

    // =========================================================
    // /rbmddump — export all mappings to a text file
    // =========================================================

    private static void registerDump(CommandDispatcher<CommandSourceStack> d) {
        // Builds the report from the table files on disk rather than from the in-memory map, so it
        // lists the names the written tables hold. The seed line, by contrast, comes from the
        // in-memory permutation.
        d.register(Commands.literal("rbmddump")
                .requires(src -> src.hasPermission(2))
                .executes(ctx -> {
                    CommandSourceStack src = ctx.getSource();
                    MinecraftServer server = src.getServer();

                    send(src, "§6RBMD: §7Writing permutation dump...");

                    Path dumpFile = server.getWorldPath(LevelResource.DATAPACK_DIR)
                            .resolve("rbmd_randomizer").resolve("rbmd_dump.txt");

                    try {
                        StringBuilder sb = new StringBuilder();
                        sb.append("RBMD Permutation Dump\n");
                        sb.append("Seed: ").append(Permutation.getLastBuiltSeed()).append("\n");
                        sb.append("Chaos mode: ").append(Config.chaosMode()).append("\n");
                        sb.append("=".repeat(60)).append("\n\n");

                        // For each loot table file on disk, record what drops
                        Map<String, String> blockMappings = new LinkedHashMap<>();
                        Map<String, String> mobMappings   = new LinkedHashMap<>();
                        Map<String, String> otherMappings = new LinkedHashMap<>();

                        Path dataDir = server.getWorldPath(LevelResource.DATAPACK_DIR)
                                .resolve("rbmd_randomizer").resolve("data");

                        if (Files.exists(dataDir)) {
                            try (Stream<Path> walk = Files.walk(dataDir)) {
                                // sorted() puts paths in lexicographic order, and the
                                // LinkedHashMaps keep that insertion order, so each section lists
                                // its tables in path order.
                                walk.filter(p -> p.toString().endsWith(".json"))
                                    .sorted()
                                    .forEach(p -> {
                                        String rel = dataDir.relativize(p).toString().replace("\\", "/");
                                        int nsEnd = rel.indexOf("/");
                                        if (nsEnd < 0) return;
                                        String ns = rel.substring(0, nsEnd);
                                        String rest = rel.substring(nsEnd + 1);
                                        // The display name removes the loot_table/ folder and the
                                        // extension but keeps the kind folder, so
                                        // minecraft/loot_table/blocks/stone.json is listed as
                                        // minecraft:blocks/stone.
                                        String tableName = ns + ":" + rest.replaceAll("loot_table/", "").replace(".json", "");
                                        try {
                                            String json = Files.readString(p, StandardCharsets.UTF_8);
                                            JsonObject tbl = GSON.fromJson(json, JsonObject.class);
                                            List<String> drops = new ArrayList<>();
                                            if (tbl.has("pools")) {
                                                for (JsonElement pe : tbl.getAsJsonArray("pools")) {
                                                    if (!pe.isJsonObject()) continue;
                                                    JsonObject pool = pe.getAsJsonObject();
                                                    if (pool.has("entries"))
                                                        for (JsonElement ee : pool.getAsJsonArray("entries"))
                                                            if (ee.isJsonObject())
                                                                collectDropNames(ee.getAsJsonObject(), drops);
                                                }
                                            }
                                            // A table whose entries name no item, for example one
                                            // with only tag or empty entries, is left out of the
                                            // report. An unreadable file is skipped silently.
                                            if (!drops.isEmpty()) {
                                                String dropStr = String.join(", ", drops);
                                                // A table in neither a blocks folder nor an entity
                                                // folder, such as a chest or gameplay table, goes to
                                                // OTHER, which is printed only when it is not empty.
                                                if (rest.contains("/blocks/"))
                                                    blockMappings.put(tableName, dropStr);
                                                else if (rest.contains("/entities/") || rest.contains("/entity/"))
                                                    mobMappings.put(tableName, dropStr);
                                                else
                                                    otherMappings.put(tableName, dropStr);
                                            }
                                        } catch (Exception ignored) {}
                                    });
                            }
                        }

                        sb.append("BLOCK DROPS (").append(blockMappings.size()).append(")\n");
                        sb.append("-".repeat(60)).append("\n");
                        blockMappings.forEach((table, drops) ->
                                sb.append("  Mine ").append(table).append("  →  ").append(drops).append("\n"));

                        sb.append("\nMOB DROPS (").append(mobMappings.size()).append(")\n");
                        sb.append("-".repeat(60)).append("\n");
                        mobMappings.forEach((table, drops) ->
                                sb.append("  Kill ").append(table).append("  →  ").append(drops).append("\n"));

                        if (!otherMappings.isEmpty()) {
                            sb.append("\nOTHER (").append(otherMappings.size()).append(")\n");
                            sb.append("-".repeat(60)).append("\n");
                            otherMappings.forEach((table, drops) ->
                                    sb.append("  ").append(table).append("  →  ").append(drops).append("\n"));
                        }

                        // Overwrites any earlier dump. The file sits at the pack root, outside
                        // data/, so deleteTables never removes it and the walk above never reads
                        // it.
                        Files.writeString(dumpFile, sb.toString(), StandardCharsets.UTF_8);

                        send(src, "§aRBMD: Dump written to:");
                        send(src, "§f" + dumpFile.toAbsolutePath());
                        send(src, "§7" + (blockMappings.size() + mobMappings.size() + otherMappings.size()) + " entries written.");

                    } catch (Exception e) {
                        send(src, "§cFailed to write dump: " + e.getMessage());
                        LOGGER.error("Failed to write rbmd_dump.txt", e);
                    }

                    return 1;
                }));
    }


    /**
     * Builds a stable hash of all settings that should trigger a datapack rebuild
     * on next restart when changed. If this string changes between runs, the
     * datapack is regenerated with the new settings.
     */
    private static String buildConfigHash() {
        // Sort everything so the hash is stable regardless of load order
        TreeSet<String> mods = new TreeSet<>();
        // Each mod adds id@version, so adding, removing or updating a mod changes what gets
        // hashed. The TreeSet copies give every set a fixed iteration order. Objects.hash folds
        // all the inputs into one int, which is stored as its decimal text.
        ModList.get().getMods().forEach(info -> mods.add(info.getModId() + "@" + info.getVersion()));
        return String.valueOf(Objects.hash(
                Config.chaosMode(),
                Config.randomizeBlocks(),
                Config.randomizeMobs(),
                Config.randomizeSilkTouch(),
                new TreeSet<>(Config.itemBlacklist()),
                new TreeSet<>(Config.mobBlacklist()),
                new TreeSet<>(Config.modBlacklist()),
                mods
        ));
    }

    /** Rescans the pack repository and reloads resources with our datapack selected. */
    private static void triggerReload(MinecraftServer server, String triggeredBy) {
        // Rescanning first lets the repository see the pack folder if it was created after the
        // last scan. The selected ids are then copied into an ArrayList, because the stream's
        // toList result cannot be modified and PACK_ID may need to be appended.
        server.getPackRepository().reload();

        // Make sure our datapack is actually selected before reloading.
        // On a fresh world it should already be there, but if the pack
        // repository hasn't been scanned yet it can be missing.
        List<String> packs = new ArrayList<>(
                server.getPackRepository().getSelectedPacks().stream()
                        .map(net.minecraft.server.packs.repository.Pack::getId)
                        .toList()
        );

        if (!packs.contains(PACK_ID)) {
            packs.add(PACK_ID);
            LOGGER.info("Force-added {} to pack list.", PACK_ID);
        }

        LOGGER.info("Reloading with packs: {}", packs);
        // reloadResources takes the full list of pack ids to enable, so the current selection is
        // passed along with this pack to keep the other packs enabled. Every caller in this class
        // schedules this method through server.execute.
        server.reloadResources(packs);
        LOGGER.info("Reload complete (triggered by {}) — drops are now randomized!", triggeredBy);
    }

    /**
     * A folder pack in the world's datapacks directory gets an id of the form file/<folder>, so
     * this id follows from the rbmd_randomizer folder name used wherever the pack path is built.
     * originalTable relies on the same id to skip this pack's own tables.
     */
    private static final String PACK_ID = "file/rbmd_randomizer";

    // =========================================================
    // Private constants & state
    // =========================================================

    /**
     * Loot-table locations that the server's loot table system will use
     * instead of our own mob-drop listener. Tracked so we don't double-randomize.
     */
    private static final Set<ResourceLocation> COVERED_TABLES = new HashSet<>();

    /**
     * One instance serves for reading and for writing. Pretty printing and disabled HTML escaping
     * only shape the written JSON, keeping characters such as < and = literal in the files.
     */
    private static final Gson GSON = new GsonBuilder()
            .disableHtmlEscaping()
            .setPrettyPrinting()
            .create();

    // =========================================================
    // Datapack generation
    // =========================================================

    private static int makeDatapack(MinecraftServer server, ResourceManager rm) {
        // Writes the whole pack from scratch and returns the number of tables written. Each listed
        // table is read from beneath this pack through originalTable, filtered by the toggles and
        // blacklists, passed through transformTable, and saved under data/<namespace>/<path>.
        // Failures on single tables are counted and skipped; an IOException in the setup steps
        // returns 0.
        try {
            Path dpRoot = server.getWorldPath(LevelResource.DATAPACK_DIR).resolve("rbmd_randomizer");
            LOGGER.info("Writing datapack to: {}", dpRoot);

            Files.createDirectories(dpRoot);

            // pack.mcmeta marks the folder as a datapack. Its format number tells the game which
            // data layout the pack was written for.
            String meta = """
                    {
                      "pack": {
                        "pack_format": 26,
                        "description": "RBMD randomized block & mob drops (auto-generated)"
                      }
                    }
                    """;
            Files.writeString(dpRoot.resolve("pack.mcmeta"), meta, StandardCharsets.UTF_8);

            // The set is cleared before the loop, so afterwards it names exactly the tables
            // written in this run. The files of an earlier run are deleted too, so a table skipped
            // this run falls back to its original.
            COVERED_TABLES.clear();
            deleteTables(dpRoot);
            // listResources returns every loot table visible through the loaded packs, including
            // ones this pack already overrides. Keys carry the loot_table/ folder and the .json
            // extension, for example minecraft:loot_table/blocks/stone.json.
            Map<ResourceLocation, Resource> found = rm.listResources(
                    "loot_table", rl -> rl.getPath().endsWith(".json"));

            LOGGER.info("Found {} loot table files to process.", found.size());

            int count = 0, skipped = 0;
            boolean randomizeBlocks = Config.randomizeBlocks();
            boolean randomizeMobs   = Config.randomizeMobs();
            Set<ResourceLocation> mobBlacklist = Config.mobBlacklist();
            Set<String>           modBlacklist = Config.modBlacklist();

            for (var entry : found.entrySet()) {
                ResourceLocation loc = entry.getKey();

                // Skip tables we're not randomizing
                String locPath = loc.getPath();
                // The toggles only gate block and entity tables. Tables in other folders, such as
                // chests or gameplay, are processed whatever the toggles say.
                if (!randomizeMobs && (locPath.contains("/entities/") || locPath.contains("/entity/"))) {
                    skipped++; continue;
                }
                if (!randomizeBlocks && locPath.contains("/blocks/")) {
                    skipped++; continue;
                }
                // A blacklisted mob's or mod's table is left out as well, as onLivingDrops leaves
                // those drops alone. minecraft:loot_table/entities/sheep/white.json is minecraft:sheep's.
                if (locPath.contains("/entities/") || locPath.contains("/entity/")) {
                    // The mob name is the first folder after entities/ or entity/, with the
                    // extension removed. mymod:loot_table/entity/boss/phase2.json yields
                    // mymod:boss, and minecraft:loot_table/entities/zombie.json yields
                    // minecraft:zombie.
                    String mob = locPath.replaceFirst("^.*?/(entities|entity)/", "").replace(".json", "").split("/")[0];
                    if (modBlacklist.contains(loc.getNamespace())
                            || mobBlacklist.contains(ResourceLocation.fromNamespaceAndPath(loc.getNamespace(), mob))) {
                        skipped++; continue;
                    }
                }

                // An empty result means every copy of the table comes from this pack. Such a table
                // is passed over without being counted as written or skipped.
                Optional<Resource> opt = originalTable(rm, loc);
                if (opt.isEmpty()) continue;

                try (InputStream in = opt.get().open();
                     Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {

                    // transformTable edits the parsed object in place. A null result means the
                    // table has no pools array, and it counts as skipped.
                    JsonObject table = GSON.fromJson(r, JsonObject.class);
                    JsonObject transformed = transformTable(table, server);
                    if (transformed == null) {
                        skipped++;
                        continue;
                    }

                    // The output path mirrors the resource path inside data/, so after the reload
                    // the pack provides a table under the same id as the original.
                    Path out = dpRoot.resolve("data")
                            .resolve(loc.getNamespace())
                            .resolve(loc.getPath());
                    Files.createDirectories(out.getParent());
                    Files.writeString(out, GSON.toJson(transformed), StandardCharsets.UTF_8);

                    // Only tables actually written are recorded. onLivingDrops relies on this to
                    // leave the matching mob deaths to the datapack.
                    COVERED_TABLES.add(loc);
                    count++;

                } catch (Exception ex) {
                    skipped++;
                    LOGGER.warn("Skipped {} — {}", loc, ex.getMessage());
                }
            }

            // The skipped count lumps together toggles, blacklists, tables without pools, and read
            // or write errors.
            LOGGER.info("Done. Written: {} | Skipped (no pools/errors): {}", count, skipped);
            return count;

        } catch (IOException e) {
            LOGGER.error("IOException during datapack generation!", e);
            return 0;
        }
    }

    /** The table as the game and the other packs give it, read past this mod's own pack. */
    private static Optional<Resource> originalTable(ResourceManager rm, ResourceLocation loc) {
        // getResourceStack lists each pack's copy of the table from lowest to highest priority.
        // Once this pack's copy is filtered out, reduce keeps the last element, the
        // highest-priority copy left. A rebuild therefore starts from the game's or another pack's
        // version, never from an earlier randomized one.
        return rm.getResourceStack(loc).stream()
                .filter(res -> !res.sourcePackId().equals(PACK_ID))
                .reduce((lower, upper) -> upper);
    }

    /** Deletes the tables an earlier run wrote under data/. */
    private static void deleteTables(Path dpRoot) throws IOException {
        // Deletes everything under data/, the folder included, whatever put it there. Files at the
        // pack root, such as pack.mcmeta, the seed, hash, marker and dump files, stay.
        Path dataDir = dpRoot.resolve("data");
        if (!Files.exists(dataDir)) return;
        try (Stream<Path> walk = Files.walk(dataDir)) {
            // A child path sorts after its parent, so reverse order deletes every file before its
            // folder, and each directory is empty by the time its turn comes. A failed delete
            // throws, and deleting stops part-way.
            for (Path p : walk.sorted(Collections.reverseOrder()).toList()) Files.delete(p);
        }
    }

    // =========================================================
    // Loot table transformation
    // =========================================================

    /** Returns true if the given JSON object contains a silk_touch enchantment condition. */
    private static boolean hasSilkTouchCondition(JsonObject obj) {
        // Only the conditions array of the object passed in is examined. Children are checked
        // one by one as recurseEntries reaches them.
        if (!obj.has("conditions")) return false;
        // Returns true at the first matching condition. Conditions of other types, and match_tool
        // conditions without a predicate object, are passed over.
        for (JsonElement condEl : obj.getAsJsonArray("conditions")) {
            if (!condEl.isJsonObject()) continue;
            JsonObject cond = condEl.getAsJsonObject();
            // Loot tables name the condition under "condition"; "type" is read as well.
            String condType = cond.has("condition") ? cond.get("condition").getAsString()
                    : cond.has("type") ? cond.get("type").getAsString() : "";
            if (!condType.equals("minecraft:match_tool")) continue;
            JsonObject predicate = cond.has("predicate") ? cond.getAsJsonObject("predicate") : null;
            if (predicate == null) continue;
            // The enchantments array is the older predicate layout. An entry matches only when it
            // names minecraft:silk_touch exactly.
            if (predicate.has("enchantments")) {
                for (JsonElement enchEl : predicate.getAsJsonArray("enchantments")) {
                    if (!enchEl.isJsonObject()) continue;
                    JsonObject ench = enchEl.getAsJsonObject();
                    String enchId = ench.has("enchantment") ? ench.get("enchantment").getAsString() : "";
                    if (enchId.equals("minecraft:silk_touch")) return true;
                }
            }
            // Also catch the newer component- and sub-predicate-based formats
            if (predicate.has("components") || predicate.has("predicates")) {
                // For these predicates this is a plain substring search of the predicate text, so
                // any mention of silk_touch counts as a match.
                String raw = predicate.toString();
                if (raw.contains("silk_touch")) return true;
            }
        }
        return false;
    }

    /**
     * Returns the same object it was given, edited in place, or null when there is no pools array.
     * With randomize_silk_touch off, a pool or entry guarded by silk touch keeps its original item
     * names, so a pool whose only drop needs silk touch still drops the original item.
     */
    private static JsonObject transformTable(JsonObject table, MinecraftServer server) {
        if (table == null || !table.has("pools")) return null;

        for (JsonElement poolEl : table.getAsJsonArray("pools")) {
            if (!poolEl.isJsonObject()) continue;
            JsonObject pool = poolEl.getAsJsonObject();

            // Skip pools guarded by silk_touch when randomize_silk_touch is false
            if (!Config.randomizeSilkTouch() && hasSilkTouchCondition(pool)) continue;

            if (!pool.has("entries")) continue;

            for (JsonElement entryEl : pool.getAsJsonArray("entries")) {
                if (!entryEl.isJsonObject()) continue;
                JsonObject entry = entryEl.getAsJsonObject();

                // Skip entries guarded by silk_touch when randomize_silk_touch is false
                if (!Config.randomizeSilkTouch() && hasSilkTouchCondition(entry)) continue;

                rewriteEntry(entry, server);
            }
        }

        return table;
    }

    /**
     * Only the name of item entries is rewritten; counts, functions and conditions stay as they
     * are, so a table that dropped 2 to 4 of one item now drops 2 to 4 of its mapped item.
     * ResourceLocation.parse throws on a malformed name, and makeDatapack's per-table catch then
     * skips the whole table. A well-formed but unregistered name reads as AIR and is left alone.
     */
    private static void rewriteEntry(JsonObject e, MinecraftServer server) {
        String type = e.has("type") ? e.get("type").getAsString() : "";
        switch (type) {
            case "minecraft:item" -> {
                if (e.has("name")) {
                    ResourceLocation fromId = ResourceLocation.parse(e.get("name").getAsString());
                    Item from = BuiltInRegistries.ITEM.get(fromId);
                    if (from != Items.AIR) {
                        ResourceLocation fromKey = BuiltInRegistries.ITEM.getKey(from);
                        boolean blacklisted = Config.itemBlacklist().contains(fromKey);
                        // Outside chaos mode, blacklisted items and spawn eggs keep their original
                        // name, as the permutation never hands them out either.
                        boolean isSpawnEgg  = fromKey.getPath().endsWith("_spawn_egg");
                        if (Config.chaosMode() || (!blacklisted && !isSpawnEgg)) {
                            Item to = Permutation.map(from, server);
                            e.addProperty("name", BuiltInRegistries.ITEM.getKey(to).toString());
                        }
                    }
                }
            }
            // Composite types are searched under both keys. The default branch covers every other
            // entry type and descends into entries only when they are present, so a leaf such as
            // minecraft:tag or minecraft:empty is left untouched.
            case "minecraft:alternatives",
                 "minecraft:sequence",
                 "minecraft:group" -> {
                recurseEntries(e, "children", server);
                recurseEntries(e, "entries",  server);
            }
            default -> recurseEntries(e, "entries", server);
        }
    }

    /**
     * A missing key does nothing. Each child goes back through rewriteEntry, so this mutual
     * recursion reaches nesting of any depth.
     */
    private static void recurseEntries(JsonObject e, String key, MinecraftServer server) {
        if (e.has(key)) {
            for (JsonElement ch : e.getAsJsonArray(key)) {
                // A child guarded by silk_touch is skipped like a top-level entry.
                if (ch.isJsonObject() && (Config.randomizeSilkTouch() || !hasSilkTouchCondition(ch.getAsJsonObject())))
                    rewriteEntry(ch.getAsJsonObject(), server);
            }
        }
    }

    // =========================================================
    // Permutation — seeded 1:1 mapping of items to items
    // =========================================================

    static final class Permutation {

        /**
         * Keeps AIR out of the pool in every mode, chaos mode included. No item is ever mapped to
         * air, and air itself maps to air.
         */
        private static final Set<Item> EXCLUDED = Set.of(Items.AIR);
        /**
         * Maps each pool item to the next item in the shuffled cycle. Items not in the pool have
         * no key, and Permutation.map returns them unchanged.
         */
        private static final Map<Item, Item> MAP = new HashMap<>();
        /**
         * Set once ensureBuilt has finished, even for an empty pool. The two clear methods reset
         * it, and ensureBuiltForSeed resets it before rebuilding.
         */
        private static boolean built = false;
        /**
         * Null means the world seed is used; only clearAndSetSeed sets a value.
         */
        private static Long overrideSeed = null;
        /**
         * The seed behind the current MAP. It stays null after a build with an empty pool, and
         * getLastBuiltSeed then reports 0.
         */
        private static Long lastBuiltSeed = null;

        /**
         * Does not rebuild anything itself. The next ensureBuilt or map call builds the map with
         * this seed.
         */
        static synchronized void clearAndSetSeed(long seed) {
            MAP.clear(); built = false; overrideSeed = seed; lastBuiltSeed = null;
        }

        /**
         * Drops any override, so the next build goes back to the world seed.
         */
        static synchronized void clear() {
            MAP.clear(); built = false; overrideSeed = null; lastBuiltSeed = null;
        }

        /**
         * Rebuilds the permutation only when the effective seed has changed since
         * the last build. Returns true if a rebuild actually happened.
         * Safe to call on every ServerStartingEvent.
         */
        static synchronized boolean ensureBuiltForSeed(MinecraftServer server) {
            // Only the effective seed is compared when deciding whether to reuse the map; the
            // Config settings are not part of that test.
            if (server == null) return false;
            long worldSeed   = server.getWorldData().worldGenOptions().seed();
            long effectiveSeed = overrideSeed != null ? overrideSeed : worldSeed;
            // lastBuiltSeed is unboxed for the == comparison; the null check before it prevents a
            // NullPointerException there.
            if (built && lastBuiltSeed != null && lastBuiltSeed == effectiveSeed) {
                LOGGER.info("World seed {} unchanged — reusing existing permutation.", effectiveSeed);
                return false;
            }
            MAP.clear();
            built = false;
            ensureBuilt(server);
            return true;
        }

        /**
         * Returns at once after the first build, so the repeated calls through Permutation.map
         * cost little. The pool comes from the registry in registry order, is shuffled with a
         * seeded Random, and is then linked into one cycle. The same seed and the same pool in the
         * same order therefore always give the same mapping.
         */
        static synchronized void ensureBuilt(MinecraftServer server) {
            if (built || server == null) return;

            Set<ResourceLocation> itemBlacklist = Config.itemBlacklist();
            Set<String>           modBlacklist  = Config.modBlacklist();

            // Build the set of items that appear in any loot table — items
            // that can never actually drop anywhere (modded blocks with empty
            // loot tables, creative-only items, etc.) are excluded from the
            // permutation pool so they never show up as drops.
            // The filter is skipped in chaos mode so every registered item is eligible.
            Set<ResourceLocation> naturallyObtainable = new HashSet<>();
            {
                // Scans the tables beneath this pack through originalTable, so names written by an
                // earlier randomized pack do not feed back into the pool. Every kind of table
                // counts, chests and gameplay tables as well as blocks and entities, and so do
                // silk-touch pools.
                Map<ResourceLocation, Resource> found = server.getResourceManager()
                        .listResources("loot_table", rl -> rl.getPath().endsWith(".json"));
                for (Map.Entry<ResourceLocation, Resource> entry : found.entrySet()) {
                    Optional<Resource> opt = originalTable(server.getResourceManager(), entry.getKey());
                    if (opt.isEmpty()) continue;
                    try (InputStream in = opt.get().open();
                         InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                        // Failures to read or parse a table, and names that are not valid ids, are
                        // skipped silently, so one bad table only removes its own names from the
                        // set.
                        JsonObject tbl = new Gson().fromJson(reader, JsonObject.class);
                        if (tbl == null || !tbl.has("pools")) continue;
                        for (JsonElement pe : tbl.getAsJsonArray("pools")) {
                            if (!pe.isJsonObject()) continue;
                            JsonObject lootPool = pe.getAsJsonObject();
                            if (!lootPool.has("entries")) continue;
                            List<String> names = new ArrayList<>();
                            for (JsonElement ee : lootPool.getAsJsonArray("entries"))
                                if (ee.isJsonObject()) collectDropNames(ee.getAsJsonObject(), names);
                            for (String name : names) {
                                try { naturallyObtainable.add(ResourceLocation.parse(name)); } catch (Exception ignored) {}
                            }
                        }
                    } catch (Exception ignored) {}
                }
                LOGGER.info("Found {} naturally obtainable items from loot tables.", naturallyObtainable.size());
            }

            List<Item> pool = new ArrayList<>();
            for (Item item : BuiltInRegistries.ITEM) {
                if (item == null || EXCLUDED.contains(item)) continue;
                ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
                // Outside chaos mode an item must pass all four checks. A modded item that no loot
                // table names is left out even if nothing blacklists it.
                if (!Config.chaosMode()) {
                    if (id.getPath().endsWith("_spawn_egg")) continue;
                    if (modBlacklist.contains(id.getNamespace())) continue;
                    if (itemBlacklist.contains(id)) continue;
                    if (!naturallyObtainable.contains(id)) continue;
                }
                pool.add(item);
            }

            LOGGER.info("Building item permutation from {} items.", pool.size());
            // An empty pool leaves MAP empty but marks it built, so every item maps to itself and
            // lastBuiltSeed stays null.
            if (pool.isEmpty()) { built = true; return; }

            long worldSeed = server.getWorldData().worldGenOptions().seed();
            long seed = (overrideSeed != null) ? overrideSeed : worldSeed;
            // The same effective seed always yields the same shuffle. XOR with the fixed constant
            // only changes which seed Random receives.
            Random rng = new Random(seed ^ 0xa2d15eefL);
            Collections.shuffle(pool, rng);
            // Each item is linked to its successor, with the last wrapping round to the first,
            // which makes one cycle through the whole pool. A shuffled [A, B, C] gives A→B, B→C,
            // C→A. Every pool item is produced by exactly one other, and no item maps to itself
            // unless the pool holds a single item.
            for (int i = 0; i < pool.size(); i++)
                MAP.put(pool.get(i), pool.get((i + 1) % pool.size()));
            lastBuiltSeed = seed;
            LOGGER.info("Permutation built with seed: {}", seed);
            built = true;
        }

        static synchronized long getLastBuiltSeed() {
            return lastBuiltSeed != null ? lastBuiltSeed : 0L;
        }

        /**
         * The first call after a clear builds the map through ensureBuilt. Any item missing from
         * MAP, such as a blacklisted item or AIR, comes back unchanged.
         */
        static Item map(Item in, MinecraftServer server) {
            ensureBuilt(server);
            return MAP.getOrDefault(in, in);
        }
    }

    // =========================================================
    // Config
    // =========================================================

    public static final class Config {

        /**
         * These handles are filled by init and stay null until register has run. The getters below
         * therefore depend on Config.register having been called, as the mod constructor does.
         */
        private static ModConfigSpec.BooleanValue CHAOS_MODE;
        private static ModConfigSpec.BooleanValue RANDOMIZE_BLOCKS;
        private static ModConfigSpec.BooleanValue RANDOMIZE_MOBS;
        private static ModConfigSpec.BooleanValue RANDOMIZE_SILK_TOUCH;
        private static ModConfigSpec.BooleanValue RESET_WELCOME;
        private static ModConfigSpec.ConfigValue<List<? extends String>> ITEM_BLACKLIST;
        private static ModConfigSpec.ConfigValue<List<? extends String>> MOB_BLACKLIST;
        private static ModConfigSpec.ConfigValue<List<? extends String>> MOD_BLACKLIST;

        /**
         * Built once in register. clearResetWelcome saves it after clearing the reset flag.
         */
        static ModConfigSpec SPEC;

        static void init(ModConfigSpec.Builder b) {
            // Every key below sits under a general section that the pop at the end closes, so in
            // the file the keys appear inside a [general] table.
            b.comment("RBMD — Randomized Block & Mob Drops").push("general");

            CHAOS_MODE = b
                    .comment("Chaos Mode — skips ALL blacklists and the natural drop filter.",
                             "Every registered item (including spawn eggs, unobtainables, modded items) is in the pool.",
                             "WARNING: some items may become unobtainable or break the drop cycle.")
                    .define("chaos_mode", false);

            RANDOMIZE_BLOCKS = b
                    .comment("Randomize block loot tables (stone, ores, trees, etc).")
                    .define("randomize_blocks", true);

            RANDOMIZE_MOBS = b
                    .comment("Randomize mob drops (zombies, skeletons, modded mobs, etc).")
                    .define("randomize_mobs", true);

            RANDOMIZE_SILK_TOUCH = b
                    .comment("Randomize Silk Touch drops.",
                             "When true (default), Silk Touch drops are randomized like everything else.",
                             "Set to false to always get the original item with Silk Touch.")
                    .define("randomize_silk_touch", true);

            // Each validator here only checks that an element is a string. The ids are parsed
            // later by itemBlacklist, which drops any entry that does not parse.
            ITEM_BLACKLIST = b
                    .comment(
                        "Items that always drop as themselves and are never randomized.",
                        "Defaults include unobtainable/unbreakable blocks so they never appear as drops.",
                        "Remove any entry if you want that item to be included in the randomization.",
                        "Use registry IDs, e.g. \"minecraft:diamond\"")
                    .defineListAllowEmpty("item_blacklist",
                        List.of(
                            "minecraft:bedrock",
                            "minecraft:barrier",
                            "minecraft:command_block",
                            "minecraft:chain_command_block",
                            "minecraft:repeating_command_block",
                            "minecraft:structure_block",
                            "minecraft:structure_void",
                            "minecraft:jigsaw",
                            "minecraft:light",
                            "minecraft:debug_stick",
                            "minecraft:knowledge_book",
                            "minecraft:bundle"
                        ),
                    e -> e instanceof String);

            MOB_BLACKLIST = b
                    .comment(
                        "Mobs whose drops will never be randomized.",
                        "Use registry IDs, e.g. [\"minecraft:zombie\", \"mymod:boss\"]")
                    .defineListAllowEmpty("mob_blacklist", List.of(), e -> e instanceof String);

            MOD_BLACKLIST = b
                    .comment(
                        "Mod IDs to fully exclude from randomization.",
                        "All items and mob drops from these mods are excluded.",
                        "Use the mod ID e.g. [\"mymod\", \"anothermod\"]")
                    .defineListAllowEmpty("mod_blacklist", List.of(), e -> e instanceof String);

            RESET_WELCOME = b
                    .comment("Set to true to show the welcome message again on the next world join (per player).",
                             "Resets itself back to false automatically after showing.")
                    .define("reset_welcome_message", false);

            b.pop();
        }

        /**
         * Builds the spec, then registers it as a COMMON config on this mod's container, which
         * names the file after the mod id with a -common suffix.
         */
        static void register() {
            ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
            init(builder);
            SPEC = builder.build();
            ModList.get().getModContainerById(MODID).ifPresent(c ->
                    c.registerConfig(ModConfig.Type.COMMON, SPEC));
        }

        /**
         * Each getter reads the current value on every call, so callers see an edit as soon as the
         * config system has loaded it. Tables already written only change when they are rebuilt.
         */
        public static boolean chaosMode()           { return CHAOS_MODE.get(); }
        public static boolean randomizeBlocks()     { return RANDOMIZE_BLOCKS.get(); }
        public static boolean randomizeMobs()       { return RANDOMIZE_MOBS.get(); }
        public static boolean randomizeSilkTouch()  { return RANDOMIZE_SILK_TOUCH.get(); }
        public static boolean resetWelcome()        { return RESET_WELCOME.get(); }

        /** Clears the reset flag so the welcome message only shows once. */
        public static void clearResetWelcome() {
            // save writes the cleared flag back to the config file, so it is still false after a
            // restart.
            RESET_WELCOME.set(false);
            SPEC.save();
        }

        /**
         * Builds a new set on every call. An id without a namespace gets minecraft's, so diamond
         * and minecraft:diamond are the same entry. Case is not changed here, so an entry with
         * upper-case letters fails to parse and is dropped without a warning.
         */
        public static Set<ResourceLocation> itemBlacklist() {
            Set<ResourceLocation> set = new HashSet<>();
            for (String s : ITEM_BLACKLIST.get()) {
                try { set.add(ResourceLocation.parse(s)); } catch (Exception ignored) {}
            }
            return set;
        }

        /**
         * Follows the same parsing rules as itemBlacklist, applied to entity ids.
         */
        public static Set<ResourceLocation> mobBlacklist() {
            Set<ResourceLocation> set = new HashSet<>();
            for (String s : MOB_BLACKLIST.get()) {
                try { set.add(ResourceLocation.parse(s)); } catch (Exception ignored) {}
            }
            return set;
        }

        public static Set<String> modBlacklist() {
            Set<String> set = new HashSet<>();
            // Mod ids are trimmed and lowercased, so " MyMod " matches the namespace mymod. Unlike
            // the id lists, no entry is rejected here.
            for (String s : MOD_BLACKLIST.get()) set.add(s.trim().toLowerCase());
            return set;
        }
    }

    // =========================================================
    // Command helpers
    // =========================================================

    /** Sends a message to a player, or back to the command source otherwise (console, command block). */
    private static void send(CommandSourceStack src, String msg) {
        if (src.getEntity() instanceof ServerPlayer player) {
            player.sendSystemMessage(Component.literal(msg));
        } else {
            // Passing false to sendSuccess keeps the message from also being broadcast to other
            // operators.
            src.sendSuccess(() -> Component.literal(msg), false);
        }
    }
}
