// Stand-in for Minecraft (not the real game): a count of one item.
package net.minecraft.world.item;

public record ItemStack(Item item, int count) {
    public Item getItem() {
        return item;
    }

    public int getCount() {
        return count;
    }
}
