// Stand-in for Minecraft (not the real game): an item; its id is its key in BuiltInRegistries.ITEM.
package net.minecraft.world.item;

public class Item {
}
