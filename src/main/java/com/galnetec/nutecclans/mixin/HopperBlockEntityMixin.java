/*
 * Stops hoppers from moving items across protected land or into locked containers by intercepting
 * the three points where a hopper touches the world. Picking up a loose item entity is refused
 * through Protection.crossingBlocked, using the building-protection setting and the public-pickup
 * flag. Pulling from a source and pushing into a target both ask Locks.automationBlocked, passing
 * the hopper's position and the other block's position. When it says no, the hook answers as
 * though no container were there.
 */
package com.galnetec.nutecclans.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.galnetec.nutecclans.config.ClanConfig;
import com.galnetec.nutecclans.containers.Locks;
import com.galnetec.nutecclans.data.LandFlag;
import com.galnetec.nutecclans.protection.Protection;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.entity.Hopper;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(HopperBlockEntity.class)
abstract class HopperBlockEntityMixin {

    // Hoppers may not pick up item entities across a protected border
    @Inject(method = "addItem(Lnet/minecraft/world/Container;Lnet/minecraft/world/entity/item/ItemEntity;)Z",
            at = @At("HEAD"), cancellable = true)
    private static void nutecclans$protectPickup(Container container, ItemEntity item, CallbackInfoReturnable<Boolean> cir) {
        // Only Hopper containers are gated; any other caller of addItem keeps vanilla behaviour.
        if (!(container instanceof Hopper hopper)) return;
        // Hopper coordinates are doubles, and containing floors them to a block, e.g. x = 10.5
        // gives 10 and x = -0.5 gives -1.
        BlockPos from = BlockPos.containing(hopper.getLevelX(), hopper.getLevelY(), hopper.getLevelZ());
        // Returning false at the head reports that nothing was taken, so the item entity stays in
        // the world.
        if (Protection.crossingBlocked(item.level(), from, item.blockPosition(),
                ClanConfig.PROTECT_BUILDING.get(), LandFlag.PUBLIC_PICKUP)) cir.setReturnValue(false);
    }

    // Pulling from a container: gate the SOURCE
    @Inject(method = "getSourceContainer", at = @At("RETURN"), cancellable = true)
    private static void nutecclans$protectSource(Level level, Hopper hopper, BlockPos pos, BlockState state,
                                                 CallbackInfoReturnable<Container> cir) {
        // A null source already means there is nothing to pull from, so there is nothing to guard.
        if (cir.getReturnValue() == null) return;
        if (Locks.automationBlocked(level, BlockPos.containing(hopper.getLevelX(), hopper.getLevelY(), hopper.getLevelZ()), pos)) {
            // Swapping the found container for null makes the hopper behave as though no source
            // exists.
            cir.setReturnValue(null);
        }
    }

    // Pushing into a container: gate the TARGET
    @WrapOperation(method = "ejectItems", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/block/entity/HopperBlockEntity;getAttachedContainer(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/entity/HopperBlockEntity;)Lnet/minecraft/world/Container;"))
    private static Container nutecclans$protectTarget(Level level, BlockPos hopperPos, HopperBlockEntity hopper, Operation<Container> original) {
        Container result = original.call(level, hopperPos, hopper);
        if (result == null) return null;
        // The target is the neighbour in the direction of the hopper's FACING property, e.g. a
        // hopper at (0,64,0) facing east checks (1,64,0).
        BlockPos target = hopperPos.relative(hopper.getBlockState().getValue(HopperBlock.FACING));
        return Locks.automationBlocked(level, hopperPos, target) ? null : result;
    }
}
