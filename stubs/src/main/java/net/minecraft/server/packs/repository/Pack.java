// Stand-in for Minecraft (not the real game): a data pack, "vanilla" or "file/NAME".
package net.minecraft.server.packs.repository;

public record Pack(String id) {
    public String getId() {
        return id;
    }
}
