// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.BlockCapability: a capability whose providers are asked in order.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockCapability<T, C> {
    private final List<IBlockCapabilityProvider<T, C>> providers = new ArrayList<>();

    private BlockCapability(ResourceLocation name) {
    }

    /**
     * A new instance is made on every call, and the name and type are ignored; NeoForge keeps one
     * instance per name.
     */
    public static <T> BlockCapability<T, Direction> createSided(ResourceLocation name, Class<T> type) {
        return new BlockCapability<>(name);
    }

    /** Adds a provider (what RegisterCapabilitiesEvent does in the host). */
    public void register(IBlockCapabilityProvider<T, C> provider) {
        providers.add(provider);
    }

    /** The first non-null answer of the providers, else null. */
    public T getCapability(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, C context) {
        // All providers are asked, whatever the block; NeoForge asks only the block's own.
        for (IBlockCapabilityProvider<T, C> provider : providers) {
            T found = provider.getCapability(level, pos, state, blockEntity, context);
            if (found != null) return found;
        }
        return null;
    }
}
