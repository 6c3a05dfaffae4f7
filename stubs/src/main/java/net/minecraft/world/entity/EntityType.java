// Stand-in for Minecraft (not the real game): a kind of mob; its id is its key in BuiltInRegistries.ENTITY_TYPE.
package net.minecraft.world.entity;

public class EntityType {
}
