// Stand-in for Minecraft (not the real game): a block; its id is its key in BuiltInRegistries.BLOCK.
package net.minecraft.world.level.block;

public class Block {
}
