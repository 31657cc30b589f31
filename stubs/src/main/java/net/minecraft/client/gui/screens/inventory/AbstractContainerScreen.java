// Stand-in for the host's net.minecraft.client.gui.screens.inventory.AbstractContainerScreen: a menu's screen, centred, firing ContainerScreenEvent.Render.Background; closing it closes the menu.
// It implements the mod's AbstractContainerScreenAccessor as the game's class does once that accessor mixin is applied: each member returns the field its @Accessor names.
package net.minecraft.client.gui.screens.inventory;

import com.galnetec.nutecclans.mixin.client.AbstractContainerScreenAccessor;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.client.event.ContainerScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements AbstractContainerScreenAccessor {
    /** Own default size: fits the stand-in ChestMenu's grid for three rows (nine 20-pixel columns, eight rows under the title). */
    protected int imageWidth = 190;
    protected int imageHeight = 182;
    protected int leftPos;
    protected int topPos;
    protected final T menu;

    public AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
    }

    public T getMenu() {
        return menu;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Only the Background event is posted, and only the title is drawn; the game's screen also
        // draws slots and items and posts ContainerScreenEvent.Render.Foreground.
        NeoForge.EVENT_BUS.post(new ContainerScreenEvent.Render.Background(this, graphics, mouseX, mouseY));
        graphics.drawString(font, title, leftPos + 5, topPos + 5, 0x303030, false);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Escape: the player's menu closes, on the server too, then the screen. */
    @Override
    public void onClose() {
        minecraft.player.closeContainer();
        super.onClose();
    }

    @Override
    public int nutecclans$leftPos() {
        return leftPos;
    }

    @Override
    public int nutecclans$topPos() {
        return topPos;
    }

    @Override
    public int nutecclans$imageWidth() {
        return imageWidth;
    }

    @Override
    public int nutecclans$imageHeight() {
        return imageHeight;
    }
}
