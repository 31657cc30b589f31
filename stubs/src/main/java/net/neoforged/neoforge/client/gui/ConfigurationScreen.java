// Stand-in for NeoForge's net.neoforged.neoforge.client.gui.ConfigurationScreen: lists the mod's config files; closing returns to the parent screen.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;

public class ConfigurationScreen extends Screen {
    private final ModContainer mod;
    private final Screen parent;

    public ConfigurationScreen(ModContainer mod, Screen parent) {
        super(Component.literal(mod.getModId() + " configuration"));
        this.mod = mod;
        this.parent = parent;
    }

    /**
     * This stub only draws each config's type and file name as plain text, while NeoForge's screen
     * offers buttons for editing config values.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 15, 0xFFFFFF);
        int y = 40;
        for (ModConfig config : mod.getConfigs()) {
            graphics.drawString(font, config.getType() + ": " + config.getFileName(), width / 2 - 100, y, 0xFFFFFF);
            y += font.lineHeight + 2;
        }
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
