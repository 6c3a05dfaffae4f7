// Stand-in for Minecraft (not the real game): the id of a registered thing, here a loot table.
package net.minecraft.resources;

public record ResourceKey(ResourceLocation location) {
}
