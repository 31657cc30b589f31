// Stand-in for the host's net.minecraft.tags.BlockTags: the block tags the mod checks, each the set of stand-in blocks it covers.
package net.minecraft.tags;

import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BlockTags {
    private BlockTags() {}

    /**
     * Each tag holds only the blocks listed here; the real crops tag has many more.
     */
    public static final TagKey<Block> CROPS = create("crops", Blocks.WHEAT);
    public static final TagKey<Block> FIRE = create("fire", Blocks.FIRE);

    private static TagKey<Block> create(String name, Block... blocks) {
        return new TagKey<>(ResourceLocation.withDefaultNamespace(name), Set.of(blocks));
    }
}
