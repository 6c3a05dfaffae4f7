// Stand-in for Minecraft's dedicated server with NeoForge (not the real game): started in a folder,
// it uses world/, config/ and the level-seed of server.properties (a random one is written there
// when none is set), loads the mods, and reads console lines until "stop" or end of input.
package net.minecraft.server;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        MinecraftServer server = start(Path.of("").toAbsolutePath(), System.out::println);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null && !line.trim().equals("stop"); ) handle(server, line);
    }

    /**
     * The start of a server in dir: the mods are constructed (once a process) and their configs
     * loaded from dir/config, then RegisterCommandsEvent and ServerStartingEvent are posted.
     */
    public static MinecraftServer start(Path dir, Consumer<String> console) throws Exception {
        Path propertiesFile = dir.resolve("server.properties");
        Properties properties = new Properties();
        if (Files.exists(propertiesFile)) try (Reader in = Files.newBufferedReader(propertiesFile)) {
            properties.load(in);
        }
        if (properties.getProperty("level-seed", "").isBlank()) {
            properties.setProperty("level-seed", String.valueOf(new Random().nextLong()));
            try (Writer out = Files.newBufferedWriter(propertiesFile)) {
                properties.store(out, "Minecraft server properties");
            }
        }
        ModList.get().start(dir.resolve("config"));
        MinecraftServer server = new MinecraftServer(dir.resolve("world"),
                Long.parseLong(properties.getProperty("level-seed").trim()), console);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.dispatcher));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        return server;
    }

    /**
     * One console line: a command (with or without /) run as the console; "join NAME";
     * "as NAME COMMAND", a joined player typing a command; "kill MOB ITEM...", a mob dying with
     * those drops. A command that ends in a TAB prints its completions instead.
     */
    public static void handle(MinecraftServer server, String line) {
        String[] words = line.trim().split(" +");
        try {
            switch (words[0]) {
                case "join" -> {
                    ServerPlayer player = new ServerPlayer(server.overworld, words[1]);
                    server.players.put(words[1], player);
                    NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
                }
                case "as" -> {
                    ServerPlayer player = server.players.get(words[1]);
                    if (player == null) server.print("No player " + words[1] + " has joined");
                    else run(line.stripLeading().split(" +", 3)[2], new CommandSourceStack(server, player, 0));
                }
                case "kill" -> {
                    EntityType type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(words[1]));
                    if (type == null) throw new IllegalArgumentException("Unknown mob: " + words[1]);
                    List<ItemEntity> drops = new ArrayList<>();
                    for (int i = 2; i < words.length; i++)
                        drops.add(new ItemEntity(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(words[i])), 1)));
                    NeoForge.EVENT_BUS.post(new LivingDropsEvent(new LivingEntity(type, server.overworld), drops));
                    server.print("Drops: " + drops.stream()
                            .map(drop -> BuiltInRegistries.ITEM.getKey(drop.getItem().getItem()) + " x" + drop.getItem().getCount())
                            .collect(Collectors.joining(", ")));
                }
                default -> run(line.stripLeading(), new CommandSourceStack(server, null, 4));
            }
        } catch (RuntimeException e) {
            server.print("Error: " + e.getMessage());
        }
    }

    private static void run(String command, CommandSourceStack source) {
        if (command.startsWith("/")) command = command.substring(1);
        try {
            if (command.endsWith("\t"))
                source.getServer().dispatcher.complete(command.substring(0, command.length() - 1), source)
                        .forEach(source.getServer()::print);
            else source.getServer().dispatcher.execute(command, source);
        } catch (Exception e) {
            source.sendFailure(Component.literal(e.getMessage()));
        }
    }
}
