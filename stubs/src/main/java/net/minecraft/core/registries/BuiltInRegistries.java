// Stand-in for Minecraft (not the real game): the item, block and mob registries.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>("item", Item::new, "minecraft:air");
    public static final Registry<Block> BLOCK = new Registry<>("block", Block::new, null);
    public static final Registry<EntityType> ENTITY_TYPE = new Registry<>("entity_type", EntityType::new, null);

    private BuiltInRegistries() {
    }
}
