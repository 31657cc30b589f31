// Stand-in for the host's net.minecraft.client.Minecraft: the one client, holding player, level, screen, font and options; the host drives it through the methods marked "Host side".
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public final Font font = new Font();
    public final Options options = new Options();
    /**
     * Fixed size and GUI scale here; the real window follows the display and the GUI scale option.
     */
    private final Window window = new Window(1280, 720, 2.0);
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final TextureManager textureManager = new TextureManager();
    private ClientPacketListener connection;
    private GuiGraphics lastGraphics;
    private List<String> levelText = List.of();
    /** Packed light for full daylight; the stand-in has no lighting. */
    private static final int FULL_BRIGHT = 0xF000F0;
    private final java.util.ArrayDeque<Runnable> tasks = new java.util.ArrayDeque<>();
    private int acting;

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public Window getWindow() {
        return window;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    /** Closes the open screen (posting ScreenEvent.Closing) and opens the next, sized to the GUI window. */
    public void setScreen(Screen next) {
        Screen old = screen;
        if (old != null && old != next) {
            old.removed();
            NeoForge.EVENT_BUS.post(new ScreenEvent.Closing(old));
        }
        // A null screen stays null here; the real client opens the title screen when no level is
        // loaded, and NeoForge's ScreenEvent.Opening may replace or cancel the screen.
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    // ---- Host side ----

    /** Host side: runs a task on the client thread (a received payload): at once when idle, else once the input or tick in progress has finished. */
    public void execute(Runnable task) {
        if (acting > 0) tasks.add(task);
        else task.run();
    }

    private <T> T act(java.util.function.Supplier<T> action) {
        acting++;
        try {
            return action.get();
        } finally {
            // Still acting while the queue drains, so a task queued by a running task runs after it, not inside it.
            try {
                if (acting == 1) while (!tasks.isEmpty()) tasks.poll().run();
            } finally {
                acting--;
            }
        }
    }

    /** Host side: posts RegisterKeyMappingsEvent on the mod bus, so the mappings land in the options. */
    public void registerKeyMappings(IEventBus modBus) {
        modBus.post(new RegisterKeyMappingsEvent(options));
    }

    /** Host side: the local player joins (listed as online); the client level is the player's level. */
    public void login(LocalPlayer localPlayer) {
        player = localPlayer;
        level = (ClientLevel) localPlayer.level();
        connection = new ClientPacketListener();
        connection.addPlayer(localPlayer.getGameProfile());
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(localPlayer));
    }

    /** Host side: the local player leaves; the screen closes and player, level and connection are cleared. */
    public void logout() {
        if (connection == null) return;
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
        setScreen(null);
        player = null;
        level = null;
        connection = null;
    }

    /** Host side: one client tick. */
    public void tick() {
        // Only the two events are posted; the real tick also runs the screen, level, player and
        // key handling between them.
        act(() -> {
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
            return NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        });
    }

    /** Host side: draws the level stages (camera at the player's eyes) and the other players' name tags, then the open screen; returns the screen's strings. */
    public List<String> render(int mouseX, int mouseY) {
        return act(() -> draw(mouseX, mouseY));
    }

    private List<String> draw(int mouseX, int mouseY) {
        if (player != null && level != null) {
            entityRenderDispatcher.camera.setPosition(new Vec3(player.getX(), player.getY() + player.getEyeHeight(), player.getZ()));
            for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.ORDER) {
                NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, new PoseStack(), entityRenderDispatcher.camera, 1.0f));
            }
            int drawn = font.drawnInBatch.size();
            for (Player other : level.players()) {
                if (!other.getUUID().equals(player.getUUID())) {
                    // Every other player is drawn here at any distance; the real renderer skips
                    // entities outside the view frustum.
                    entityRenderDispatcher.render(other, 1.0f, new PoseStack(), renderBuffers.bufferSource(), FULL_BRIGHT);
                }
            }
            levelText = List.copyOf(font.drawnInBatch.subList(drawn, font.drawnInBatch.size()));
        } else {
            levelText = List.of();
        }
        lastGraphics = new GuiGraphics();
        if (screen != null) screen.render(lastGraphics, mouseX, mouseY, 1.0f);
        return lastGraphics.strings();
    }

    /** Host side: the text drawn into the level (name tags and what the mod adds to them) in the last render. */
    public List<String> levelText() {
        return levelText;
    }

    /** Host side: the graphics of the last render, with everything drawn into it. */
    public GuiGraphics lastGraphics() {
        return lastGraphics;
    }

    /** Host side: a left click (press and release) at a GUI position on the open screen. */
    public boolean click(double x, double y) {
        if (screen == null) return false;
        Screen target = screen;
        return act(() -> {
            // No ScreenEvent mouse, key or character events are posted here, unlike NeoForge,
            // which posts Pre and Post events around these screen calls; only scroll gets its Pre
            // event.
            boolean used = target.mouseClicked(x, y, 0);
            target.mouseReleased(x, y, 0);
            return used;
        });
    }

    /** Host side: a left-button drag on the open screen: press, moves of at most 2 px each, release. */
    public boolean drag(double x1, double y1, double x2, double y2) {
        if (screen == null) return false;
        Screen target = screen;
        return act(() -> {
            boolean used = target.mouseClicked(x1, y1, 0);
            int steps = (int) Math.ceil(Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)) / 2);
            double x = x1, y = y1;
            for (int i = 1; i <= steps; i++) {
                double nx = x1 + (x2 - x1) * i / steps, ny = y1 + (y2 - y1) * i / steps;
                target.mouseDragged(nx, ny, 0, nx - x, ny - y);
                x = nx;
                y = ny;
            }
            target.mouseReleased(x2, y2, 0);
            return used;
        });
    }

    /** Host side: the mouse wheel at a GUI position; ScreenEvent.MouseScrolled.Pre may cancel it. */
    public boolean scroll(double x, double y, double delta) {
        if (screen == null) return false;
        ScreenEvent.MouseScrolled.Pre event = new ScreenEvent.MouseScrolled.Pre(screen, x, y, 0, delta);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) return true;
        return act(() -> screen.mouseScrolled(x, y, 0, delta));
    }

    /** Host side: characters typed into the open screen. */
    public void type(String text) {
        if (screen == null) return;
        act(() -> {
            for (char c : text.toCharArray()) if (screen != null) screen.charTyped(c, 0);
            return null;
        });
    }

    /** Host side: a key press: to the open screen if any, else a click of each key mapping bound to it. */
    public void pressKey(int keyCode) {
        if (screen != null) {
            act(() -> screen.keyPressed(keyCode, 0, 0));
            return;
        }
        for (KeyMapping mapping : options.keyMappings) {
            if (mapping.getKey() == keyCode) mapping.click();
        }
    }

    /** Host side: the GLFW key code for a key name: a letter, digit, "escape", "enter", "backspace", "tab", "space", "left", "right", "delete", "home", "end"; -1 if unknown. */
    public static int keyCode(String name) {
        String n = name.toLowerCase(java.util.Locale.ROOT);
        if (n.length() == 1) {
            char c = n.charAt(0);
            if (c >= 'a' && c <= 'z') return GLFW.GLFW_KEY_A + (c - 'a');
            if (c >= '0' && c <= '9') return GLFW.GLFW_KEY_0 + (c - '0');
        }
        return switch (n) {
            case "escape", "esc" -> GLFW.GLFW_KEY_ESCAPE;
            case "enter", "return" -> GLFW.GLFW_KEY_ENTER;
            case "backspace" -> GLFW.GLFW_KEY_BACKSPACE;
            case "tab" -> GLFW.GLFW_KEY_TAB;
            case "space" -> GLFW.GLFW_KEY_SPACE;
            case "left" -> GLFW.GLFW_KEY_LEFT;
            case "right" -> GLFW.GLFW_KEY_RIGHT;
            case "delete" -> GLFW.GLFW_KEY_DELETE;
            case "home" -> GLFW.GLFW_KEY_HOME;
            case "end" -> GLFW.GLFW_KEY_END;
            default -> -1;
        };
    }
}
