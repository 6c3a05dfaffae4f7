// Stand-in for Minecraft (not the real game): a server with one world folder and its seed. It runs
// tasks at once; a resource reload selects the packs, whose data the resource manager then reads.
// What it prints goes to its console.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The world folder, seed and console are fixed at construction, and the pack repository and
 * resource manager both use <world>/datapacks. Unlike Minecraft's reloadResources, which returns a
 * future and re-reads the game's data, this one returns nothing and only changes the selected
 * packs.
 */
public class MinecraftServer {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");

    public final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    public final Map<String, ServerPlayer> players = new HashMap<>();
    public final Level overworld = new Level(this);
    private final Path world;
    private final long seed;
    private final Consumer<String> console;
    private final ResourceManager resourceManager;
    private final PackRepository packRepository;

    public MinecraftServer(Path world, long seed, Consumer<String> console) throws Exception {
        this.world = world;
        this.seed = seed;
        this.console = console;
        this.packRepository = new PackRepository(getWorldPath(LevelResource.DATAPACK_DIR));
        this.resourceManager = new ResourceManager(getWorldPath(LevelResource.DATAPACK_DIR), packRepository);
    }

    public Path getWorldPath(LevelResource resource) {
        return world.resolve(resource.id());
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public WorldData getWorldData() {
        return new WorldData(new WorldOptions(seed));
    }

    public void execute(Runnable task) {
        task.run();
    }

    public PackRepository getPackRepository() {
        return packRepository;
    }

    public void reloadResources(Collection<String> packs) {
        packRepository.setSelected(packs);
        LOGGER.info("Reloaded resources with packs {}", packRepository.getSelectedPacks().stream().map(Pack::getId).toList());
    }

    public void print(String line) {
        console.accept(line);
    }

    public record WorldData(WorldOptions worldGenOptions) {
    }

    public record WorldOptions(long seed) {
    }
}
