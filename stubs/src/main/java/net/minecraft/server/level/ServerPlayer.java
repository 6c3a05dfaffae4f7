// Stand-in for Minecraft (not the real game): a player on this server, in offline mode (the UUID
// follows from the name). What the player is sent is printed behind the name.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class ServerPlayer extends Player {
    private final String name;

    public ServerPlayer(Level level, String name) {
        super(level);
        this.name = name;
    }

    public UUID getUUID() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public void sendSystemMessage(Component message) {
        getServer().print("[" + name + "] " + message.getString());
    }
}
