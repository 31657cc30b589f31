// Stand-in for the host's net.minecraft.core.GlobalPos: a block position in a dimension, with its codec.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record GlobalPos(ResourceKey<Level> dimension, BlockPos pos) {
    /**
     * Fewer than three pos ints throw here; the game's codec returns an error instead.
     */
    public static final Codec<GlobalPos> CODEC = RecordCodecBuilder.create(i -> i.group(
            Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(GlobalPos::dimension),
            Codec.INT.listOf().xmap(l -> new BlockPos(l.get(0), l.get(1), l.get(2)),
                    p -> java.util.List.of(p.getX(), p.getY(), p.getZ())).fieldOf("pos").forGetter(GlobalPos::pos)
    ).apply(i, GlobalPos::new));

    public static GlobalPos of(ResourceKey<Level> dimension, BlockPos pos) {
        return new GlobalPos(dimension, pos);
    }
}
