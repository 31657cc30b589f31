/*
 * Draws a side panel beside an open container screen showing the lock state, the viewer's take and
 * put rights and a scrollable audit log, all taken from the ContainerInfoData the server sends.
 * handle stores the newest data and, if its container id matches the open menu, resizes the screen
 * so init runs again and onInit can add one lock mode button per mode for viewers who may manage
 * the lock. Every handler goes through infoFor, which returns data only for the screen whose menu
 * id matches, so data for another window is ignored. onClosing discards the data. The shared
 * scroll field counts log entries skipped from the newest end and is changed by onScroll and read
 * by onRender.
 */
package com.galnetec.nutecclans.client;

import com.galnetec.nutecclans.client.gui.Theme;
import com.galnetec.nutecclans.client.gui.ThemedButton;
import com.galnetec.nutecclans.containers.ContainerLock;
import com.galnetec.nutecclans.data.Clan;
import com.galnetec.nutecclans.mixin.client.AbstractContainerScreenAccessor;
import com.galnetec.nutecclans.network.ClanGuiRequests;
import com.galnetec.nutecclans.network.ContainerInfoData;
import com.galnetec.nutecclans.term.Terms;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ContainerScreenEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client-side glue for the container lock screens: receives the {@link ContainerInfoData}
 * pushed for the currently open menu and draws a themed side panel (lock state, the
 * viewer's effective rights, and the scrollable audit log) next to the open container
 * screen, plus lock mode buttons when the viewer may manage the lock. The panel appears
 * once the data for the open menu has arrived.
 */
public final class ClientContainerPanel {

    private ClientContainerPanel() {
    }

    /**
     * Panel width in pixels.
     */
    private static final int W = 156;
    private static final int ENTRY_H = 21;
    /**
     * Offset of the log header from the panel top; the scroll hit area and the row count are
     * measured from here.
     */
    private static final int LOG_TOP = 76;
    /**
     * Log timestamps are shown in the client's system time zone.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("MM-dd HH:mm")
            .withZone(ZoneId.systemDefault());

    private static ContainerInfoData info;
    /**
     * Number of log entries skipped from the newest end; 0 shows the newest entry first.
     */
    private static int scroll;

    public static void handle(ContainerInfoData data, IPayloadContext context) {
        // The scroll position survives an update for the same window but resets when data for
        // another container id arrives.
        boolean sameWindow = info != null && info.containerId() == data.containerId();
        info = data;
        if (!sameWindow) scroll = 0;
        // re-init the screen so freshly arrived lock buttons join the layout
        Screen screen = Minecraft.getInstance().screen;
        if (screen instanceof AbstractContainerScreen<?> acs
                && acs.getMenu().containerId == data.containerId()) {
            // resize runs the screen's init again, which rebuilds its widgets and fires
            // ScreenEvent.Init.Post, so onInit can add the lock buttons.
            screen.resize(Minecraft.getInstance(), screen.width, screen.height);
        }
    }

    /**
     * Returns the stored data only for a container screen whose menu id equals the data's
     * containerId; any other screen, or no data, gives null.
     */
    private static ContainerInfoData infoFor(Screen screen) {
        if (info != null && screen instanceof AbstractContainerScreen<?> acs
                && acs.getMenu().containerId == info.containerId()) {
            return info;
        }
        return null;
    }

    /** Panel box {x, y, h}: right of the container GUI, flipped to the left of it when it
     *  would go past the right edge of the screen. */
    private static int[] bounds(Screen screen) {
        // The mixin accessor exposes the container GUI's position and size; each caller has
        // already passed infoFor, so the cast target is an AbstractContainerScreen.
        var a = (AbstractContainerScreenAccessor) screen;
        int x = a.nutecclans$leftPos() + a.nutecclans$imageWidth() + 4;
        // Example: leftPos 100, imageWidth 176 and screen width 400 give x=280, and 280+156 > 398,
        // so the panel flips to max(2, 100-156-4)=2.
        if (x + W > screen.width - 2) x = Math.max(2, a.nutecclans$leftPos() - W - 4);
        // The panel is at least 140 px tall; y follows the GUI top but is clamped to keep a 2 px
        // margin, and the top margin wins when the panel is taller than the screen.
        int h = Math.max(140, a.nutecclans$imageHeight());
        int y = Math.max(2, Math.min(a.nutecclans$topPos(), screen.height - h - 2));
        return new int[]{x, y, h};
    }

    @SubscribeEvent
    public static void onInit(ScreenEvent.Init.Post event) {
        ContainerInfoData data = infoFor(event.getScreen());
        // Viewers who may not manage the lock get no buttons, only the read-only panel.
        if (data == null || !data.canManage()) return;
        // Accent and background are shared Theme state, set here to the same values onRender uses.
        Theme.setAccent(data.clanColor());
        Theme.setBackground(Clan.DEFAULT_BACKGROUND, Clan.DEFAULT_BACKGROUND_ALPHA);
        int[] b = bounds(event.getScreen());
        int bx = b[0] + 8;
        int bw = 45;
        for (ContainerLock.Mode mode : ContainerLock.Mode.values()) {
            // Buttons of 45x14 px form one row at panel y+46, 47 px apart; a click sends the
            // container id with the mode's ordinal, and the current mode is shown selected.
            ThemedButton button = new ThemedButton(bx, b[1] + 46, bw, 14,
                    Component.translatable(mode.translationKey(), Terms.singularCap()),
                    ThemedButton.Style.SEGMENT,
                    () -> PacketDistributor.sendToServer(
                            new ClanGuiRequests.ContainerLockEdit(data.containerId(), mode.ordinal())))
                    .selected(data.mode() == mode.ordinal());
            // Only the clan mode button depends on canClan; the other modes are always active.
            button.active = mode != ContainerLock.Mode.CLAN || data.canClan();
            button.setTooltip(Tooltip.create(Component.translatable(
                    "nutecclans.container.tip." + mode.id(), Terms.singular())));
            event.addListener(button);
            bx += bw + 2;
        }
    }

    @SubscribeEvent
    public static void onClosing(ScreenEvent.Closing event) {
        // Data is cleared only when the closing screen is the one it belongs to, so closing an
        // unrelated screen keeps it.
        if (infoFor(event.getScreen()) != null) info = null;
    }

    @SubscribeEvent
    public static void onScroll(ScreenEvent.MouseScrolled.Pre event) {
        ContainerInfoData data = infoFor(event.getScreen());
        if (data == null) return;
        int[] b = bounds(event.getScreen());
        // Only wheel events over the log area are handled; elsewhere the event passes to the
        // screen unchanged.
        if (event.getMouseX() < b[0] || event.getMouseX() >= b[0] + W
                || event.getMouseY() < b[1] + LOG_TOP || event.getMouseY() >= b[1] + b[2]) return;
        // Rows exclude 20 px below LOG_TOP, with at least one row; h=166 gives (166-76-20)/21 = 3
        // rows.
        int visible = Math.max(1, (b[2] - LOG_TOP - 20) / ENTRY_H);
        // Wheel up (positive delta) lowers scroll toward the newest entry and wheel down moves to
        // older ones, clamped to 0..size-visible; 10 entries with 3 rows allow at most 7.
        scroll = Math.max(0, Math.min(scroll - (int) Math.signum(event.getScrollDeltaY()),
                Math.max(0, data.log().size() - visible)));
        // Cancelled so the container screen does not also react to this scroll.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onRender(ContainerScreenEvent.Render.Background event) {
        ContainerInfoData data = infoFor(event.getContainerScreen());
        if (data == null) return;
        GuiGraphics g = event.getGuiGraphics();
        Font font = Minecraft.getInstance().font;
        Theme.setAccent(data.clanColor());
        Theme.setBackground(Clan.DEFAULT_BACKGROUND, Clan.DEFAULT_BACKGROUND_ALPHA);
        int[] b = bounds(event.getContainerScreen());
        int x = b[0], y = b[1], h = b[2];
        int tx = x + 8, tw = W - 16;

        Theme.panel(g, x, y, W, h);

        // --- lock state ---
        Theme.text(g, font, Component.translatable("nutecclans.container.access"), tx, y + 8, Theme.accentText());
        // A negative mode means unlocked; otherwise it indexes ContainerLock.Mode.values(), the
        // same ordinal the buttons send, and this switch without a default must cover every
        // constant, so Mode has exactly these three.
        Component state = data.mode() < 0
                ? Component.translatable("nutecclans.container.unlocked")
                : switch (ContainerLock.Mode.values()[data.mode()]) {
                    case PRIVATE -> Component.translatable("nutecclans.container.state.private", data.ownerName());
                    case CLAN -> Component.translatable("nutecclans.container.state.clan", data.clanName());
                    case PUBLIC -> Component.translatable("nutecclans.container.state.public");
                };
        Theme.text(g, font, Theme.fit(font, state.getString(), tw), tx, y + 20, Theme.TEXT);
        // The owner line is shown only for a locked container whose owner name is known.
        if (data.mode() >= 0 && !data.ownerName().isEmpty()) {
            Theme.text(g, font, Theme.fit(font,
                    Component.translatable("nutecclans.container.owner", data.ownerName()).getString(), tw),
                    tx, y + 32, Theme.MUTED);
        }
        if (!data.canManage()) {
            Theme.text(g, font, Theme.fit(font,
                    Component.translatable("nutecclans.container.no_manage").getString(), tw), tx, y + 48,
                    Theme.MUTED);
        }

        // --- the viewer's own rights on this container ---
        String you = data.canTake() && data.canPut() ? "both"
                : data.canTake() ? "take" : data.canPut() ? "put" : "view";
        // Only full take-and-put rights are drawn in normal text; any restriction is drawn in the
        // BAD color.
        Theme.text(g, font, Theme.fit(font,
                Component.translatable("nutecclans.container.you." + you).getString(), tw),
                tx, y + 63, you.equals("both") ? Theme.TEXT : Theme.BAD);

        // --- the audit log ---
        Theme.text(g, font, Component.translatable("nutecclans.container.log"), tx, y + LOG_TOP,
                Theme.accentText());
        List<ContainerInfoData.LogLine> log = data.log();
        int visible = Math.max(1, (h - LOG_TOP - 20) / ENTRY_H);
        int ly = y + LOG_TOP + 12;
        // With no entries an empty-log note replaces the list and rendering stops here, so no
        // range counter appears.
        if (log.isEmpty()) {
            Theme.text(g, font, Component.translatable("nutecclans.container.log_empty"), tx, ly, Theme.MUTED);
            return;
        }
        for (int i = 0; i < visible; i++) {
            // Newest first: row i shows entry size-1-scroll-i, so 10 entries with scroll 2 show
            // indexes 7, 6, 5; the loop stops early once the oldest entry is passed.
            int index = log.size() - 1 - scroll - i;
            if (index < 0) break;
            ContainerInfoData.LogLine line = log.get(index);
            String when = TIME.format(Instant.ofEpochMilli(line.time()));
            Theme.text(g, font, when, tx, ly, Theme.MUTED);
            // The name is fitted into the width left after the timestamp and a 6 px gap.
            Theme.text(g, font, Theme.fit(font, line.name(), tw - font.width(when) - 6),
                    tx + font.width(when) + 6, ly, Theme.TEXT);
            Component what = describe(line);
            // Added items (action 1) are drawn GOOD, taken items (action 2) BAD, and all other
            // actions in plain text.
            int color = line.action() == 1 ? Theme.GOOD : line.action() == 2 ? Theme.BAD : Theme.TEXT;
            Theme.text(g, font, Theme.fit(font, what.getString(), tw), tx, ly + 10, color);
            ly += ENTRY_H;
        }
        // The range counter appears only when the log overflows; 10 entries, scroll 2 and 3 rows
        // read 3-5/10.
        if (log.size() > visible) {
            Theme.rightAligned(g, font, Component.literal(
                    (scroll + 1) + "-" + Math.min(log.size(), scroll + visible) + "/" + log.size()),
                    x + W - 8, y + LOG_TOP, Theme.MUTED);
        }
    }

    /**
     * Actions 0 to 3 have fixed messages; any other code is shown as a mode change whose mode id
     * is carried in the item field.
     */
    private static Component describe(ContainerInfoData.LogLine line) {
        return switch (line.action()) {
            case 0 -> Component.translatable("nutecclans.container.log.placed");
            case 1 -> Component.translatable("nutecclans.container.log.added", line.count(), itemName(line.item()));
            case 2 -> Component.translatable("nutecclans.container.log.took", line.count(), itemName(line.item()));
            case 3 -> Component.translatable("nutecclans.container.log.broke");
            default -> Component.translatable("nutecclans.container.log.mode",
                    Component.translatable("nutecclans.container.mode." + line.item(), Terms.singularCap()));
        };
    }

    /**
     * Falls back to the raw id when it does not parse as a resource location or no item is
     * registered under it.
     */
    private static Component itemName(String id) {
        ResourceLocation key = ResourceLocation.tryParse(id);
        if (key == null) return Component.literal(id);
        return BuiltInRegistries.ITEM.getOptional(key)
                .map(item -> new ItemStack(item).getHoverName())
                .orElse(Component.literal(id));
    }
}
