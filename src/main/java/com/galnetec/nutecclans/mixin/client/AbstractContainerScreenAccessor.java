/*
 * Mixin accessor that reads the position and size fields of AbstractContainerScreen. A screen
 * instance is cast to this interface to call the generated getters, and the nutecclans$ prefix
 * keeps them apart from the screen's own methods.
 */
package com.galnetec.nutecclans.mixin.client;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes where a container screen's panel sits, so the lock panel can be drawn beside it. */
@Mixin(AbstractContainerScreen.class)
public interface AbstractContainerScreenAccessor {
    @Accessor("leftPos")
    int nutecclans$leftPos();

    @Accessor("topPos")
    int nutecclans$topPos();

    @Accessor("imageWidth")
    int nutecclans$imageWidth();

    @Accessor("imageHeight")
    int nutecclans$imageHeight();
}
