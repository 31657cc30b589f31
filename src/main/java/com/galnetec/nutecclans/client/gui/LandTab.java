package com.galnetec.nutecclans.client.gui;

import com.mojang.authlib.GameProfile;
import com.galnetec.nutecclans.config.ClanConfig;
import com.galnetec.nutecclans.data.ClaimService;
import com.galnetec.nutecclans.data.LandFlag;
import com.galnetec.nutecclans.data.RankPermission;
import com.galnetec.nutecclans.network.ClanGuiData;
import com.galnetec.nutecclans.network.ClanGuiRequests;
import com.galnetec.nutecclans.term.Terms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Land tab — switches between <em>settings</em> (land defaults + ally access)
 * and a <em>blocked</em> player list. The sub-tabs render as a compact segment
 * toggle; both share the body area below it.
 *
 * The blocked list has a name field with a block button beside it above the
 * list: typing shows a short suggestion pop-up of online players (clicking a
 * name fills the field), and the button blocks the typed name.
 */
public final class LandTab implements ClanTab {
    private static final int ROW_H = 14;
    /** Height of the settings / blocked segment-toggle row. */
    private static final int VIEW_H = 22;
    private static final int BLOCK_ROW_H = 18;
    /** Height of one pop-up suggestion row. */
    private static final int SUGGEST_ROW_H = 13;
    /** Max player suggestions shown. */
    private static final int MAX_SUGGESTIONS = 6;
    /** Which land sub-view is showing — kept across refreshes so toggling sticks. */
    private static boolean blockedView;

    private ClanScreen screen;

    // Settings view — scrollable, one option per row: land defaults in the left
    // column and clan-ally access in the right.
    private int settingsY;
    private int settingsScroll;
    private int settingsRows;
    private int settingsTotal;

    // Blocked-list view: name field with suggestions, block button beside it.
    private String blockName = "";
    /** The live name field, or null when the viewer can't block. */
    private EditBox blockField;
    private int fieldX, fieldY, fieldW;
    private int listX, listY, listW, listH;
    private int scroll;
    private final ScrollBar bar = new ScrollBar();

    @Override
    public Component title() {
        return Component.translatable("nutecclans.gui.tab.land");
    }

    @Override
    public boolean isVisible(ClanGuiData.ClanView view) {
        return true;
    }

    /** The land options this clan may configure — a server-set whitelist. */
    static List<LandFlag> allowedFlags() {
        List<? extends String> ids = ClanConfig.getOr(ClanConfig.ALLOWED_LAND_OPTIONS::get, List.of());
        // The result keeps LandFlag declaration order, not the order of ids in the config list, so
        // the settings rows are stable however the server lists them.
        return Arrays.stream(LandFlag.values()).filter(f -> ids.contains(f.id())).toList();
    }

    @Override
    public void init(ClanScreen screen, ClanGuiData.ClanView view, int x, int y, int width, int height) {
        this.screen = screen;

        // Settings / Blocked segment toggle, left-aligned.
        int sx = x;
        for (int i = 0; i < 2; i++) {
            final boolean blocked = i == 1;
            Component label = Component.translatable(
                    blocked ? "nutecclans.gui.land.view.blocked" : "nutecclans.gui.land.view.settings");
            // Segment width is the label width plus 16 px of padding; the second segment starts 2
            // px after the first.
            int w = screen.font().width(label) + 16;
            screen.add(new ThemedButton(sx, y, w, 16, label, ThemedButton.Style.SEGMENT, () -> {
                // blockedView is static, so the chosen sub-view survives the rebuild that refresh
                // triggers.
                blockedView = blocked;
                screen.refresh();
            }).selected(blockedView == blocked));
            sx += w + 2;
        }
        int cy = y + VIEW_H;
        int ch = height - VIEW_H;
        if (blockedView) {
            initBlocked(view, x, cy, width, ch);
        } else {
            initSettings(view, x, cy, width, ch);
        }
    }

    private void initSettings(ClanGuiData.ClanView view, int x, int y, int width, int height) {
        // Cleared so suggestions() and the click handler never use a field left over from the
        // blocked view.
        blockField = null;
        boolean canEdit = view.viewerHas(RankPermission.MANAGE_LAND);
        int colW = width / 2;
        // The right-hand list: ally-grantable permissions plus the clan-level "allies may enter" toggle.
        List<RankPermission> allyPerms = Arrays.stream(RankPermission.values())
                .filter(ClaimService::allyGrantable).toList();
        // The "allies may enter" row only shows when keep-out is an allowed option.
        boolean enterRow = allowedFlags().contains(LandFlag.KEEP_OUT);
        // Both columns share one scroll offset, so the scroll range is set by the taller column.
        // For example, 5 flags against 3 ally perms plus the enter row gives 5 rows.
        settingsTotal = Math.max(allowedFlags().size(), allyPerms.size() + (enterRow ? 1 : 0));
        // Leave room below the header so the last row isn't cut.
        settingsRows = Math.max(1, (height - 14 - 4) / ROW_H);
        // Clamps a scroll offset kept from before the data shrank. For example, with 10 rows and 4
        // visible the offset stays within 0–6.
        settingsScroll = Math.max(0, Math.min(settingsScroll, Math.max(0, settingsTotal - settingsRows)));
        settingsY = y;
        // Left column: land options, one per row.
        List<LandFlag> flags = allowedFlags();
        for (int i = settingsScroll; i < Math.min(flags.size(), settingsScroll + settingsRows); i++) {
            LandFlag flag = flags.get(i);
            ThemedCheckbox box = screen.add(new ThemedCheckbox(x, y + 14 + (i - settingsScroll) * ROW_H,
                    Component.translatable(flag.translationKey()), flag.in(view.landDefaults()),
                    v -> PacketDistributor.sendToServer(
                            new ClanGuiRequests.LandEdit(ClanGuiRequests.LandEdit.DEFAULT_FLAG, flag.ordinal(), v, 0L))));
            // Without MANAGE_LAND the boxes still show the current state but cannot be toggled.
            box.active = canEdit;
        }
        // Right column: rank permissions granted to allied clans, then clan-level toggles.
        int allyRows = allyPerms.size() + (enterRow ? 1 : 0);
        // Same offset as the left column, so row i on both sides lines up. Index allyPerms.size()
        // is the "allies may enter" row when it is shown.
        for (int i = settingsScroll; i < Math.min(allyRows, settingsScroll + settingsRows); i++) {
            int ry = y + 14 + (i - settingsScroll) * ROW_H;
            ThemedCheckbox box;
            if (i < allyPerms.size()) {
                RankPermission p = allyPerms.get(i);
                box = screen.add(new ThemedCheckbox(x + colW, ry, Component.translatable(p.translationKey()),
                        (view.allyPermissions() & p.bit()) != 0,
                        v -> PacketDistributor.sendToServer(
                                new ClanGuiRequests.LandEdit(ClanGuiRequests.LandEdit.ALLY_PERMISSION, p.ordinal(), v, 0L))));
            } else {
                // Clan-level toggle: allies may enter your land.
                box = screen.add(new ThemedCheckbox(x + colW, ry,
                        Component.translatable("nutecclans.gui.land.allies_enter"), view.alliesEnter(),
                        v -> PacketDistributor.sendToServer(new ClanGuiRequests.LandEdit(ClanGuiRequests.LandEdit.ALLY_ENTER, 0, v, 0L))));
            }
            box.active = canEdit;
        }
    }

    private boolean canBlock(ClanGuiData.ClanView view) {
        return view.viewerHas(RankPermission.BLOCK_PLAYERS);
    }

    /** How many block-list rows fit between the list top and bottom. */
    private int visibleRows() {
        // Takes off the 3 px top inset and some bottom padding. For example, listH 100 gives 94 /
        // 18 = 5 rows. It never drops below 1, even when listH is tiny or negative.
        return Math.max(1, (listH - 6) / BLOCK_ROW_H);
    }

    private void initBlocked(ClanGuiData.ClanView view, int x, int y, int width, int height) {
        blockField = null;
        int top = y;
        if (canBlock(view)) {
            fieldX = x;
            fieldY = y;
            fieldW = width - 86;
            // Borderless transparent field inside the drawn rounded plate.
            EditBox field = screen.add(new EditBox(screen.font(), x + 8, y + 5, fieldW - 16, 10,
                    Component.translatable("nutecclans.gui.land.block_hint")));
            this.blockField = field;
            field.setBordered(false);
            field.setTextColor(Theme.TEXT);
            field.setTextShadow(false);
            // 16 matches the longest Minecraft player name.
            field.setMaxLength(16);
            field.setHint(Component.translatable("nutecclans.gui.land.block_hint"));
            // init rebuilds the field on every refresh; blockName carries the typed text across
            // rebuilds.
            field.setValue(blockName);
            // Keeps blockName in step with every edit, which the restore above and suggestions()
            // both read.
            field.setResponder(v -> blockName = v);

            // Block button sits right of the field.
            screen.add(new ThemedButton(x + width - 80, y, 80, 18,
                    Component.translatable("nutecclans.gui.land.block"), ThemedButton.Style.PRIMARY, () -> {
                // The block request goes by name; unblocking below goes by the row's id with an
                // empty name.
                String name = blockName.strip();
                if (!name.isEmpty()) {
                    PacketDistributor.sendToServer(
                            new ClanGuiRequests.BlockPlayer(true, name, new UUID(0L, 0L)));
                    // The field only shows the cleared text once init runs again and calls
                    // setValue(blockName).
                    blockName = "";
                }
            }));
            top += 26;
        }
        listX = x;
        listY = top + 14;
        listW = width;
        // Leaves 24 px under the list for the info line drawn at listY + listH + 6.
        listH = y + height - 24 - listY;
        List<ClanGuiData.BlockedView> blocked = view.blocked();
        // Same clamp as the settings view, so an unblock that shortens the list cannot leave the
        // offset past the end.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, blocked.size() - visibleRows())));
        this.bar.layout(listX + listW - 5, listY + 4, listH - 8, blocked.size(), visibleRows());

        // Per-row unblock buttons, addressed by uuid.
        if (canBlock(view)) {
            int ry = listY + 3;
            for (int i = scroll; i < Math.min(blocked.size(), scroll + visibleRows()); i++) {
                ClanGuiData.BlockedView b = blocked.get(i);
                // The buttons sit 12 px in from the right edge so they clear the scroll bar at
                // listX + listW - 5.
                screen.add(new ThemedButton(listX + listW - 12 - 64, ry + 1, 64, 15,
                        Component.translatable("nutecclans.gui.land.unblock"), ThemedButton.Style.SECONDARY,
                        () -> PacketDistributor.sendToServer(
                                new ClanGuiRequests.BlockPlayer(false, "", b.id()))));
                ry += BLOCK_ROW_H;
            }
        }
    }

    // ---- suggestions ----------------------------------------------------------

    private List<String> suggestions(ClanGuiData.ClanView view) {
        String typed = blockName.strip().toLowerCase(Locale.ROOT);
        Minecraft mc = this.screen.getMinecraft();
        ClientPacketListener connection = mc.getConnection();
        // Only show while the name field is focused and has text.
        if (blockField == null || !blockField.isFocused() || typed.isEmpty() || connection == null) return List.of();

        // Members, already-blocked players and the viewer are never offered.
        Set<UUID> skip = new HashSet<>();
        view.members().forEach(m -> skip.add(m.id()));
        view.blocked().forEach(b -> skip.add(b.id()));
        if (mc.player != null) skip.add(mc.player.getUUID());

        List<String> starts = new ArrayList<>();
        List<String> contains = new ArrayList<>();
        for (PlayerInfo info : connection.getOnlinePlayers()) {
            GameProfile profile = info.getProfile();
            if (skip.contains(profile.getId())) continue;
            String name = profile.getName();
            String lower = name.toLowerCase(Locale.ROOT);
            // An exact match hides the whole pop-up, even if other names also contain the text.
            if (lower.equals(typed)) return List.of();          // exact name already typed — hide
            if (lower.startsWith(typed)) starts.add(name);
            else if (lower.contains(typed)) contains.add(name);
        }
        // Prefix matches come first, then substring matches, each sorted alphabetically, capped at
        // MAX_SUGGESTIONS.
        starts.sort(String.CASE_INSENSITIVE_ORDER);
        contains.sort(String.CASE_INSENSITIVE_ORDER);
        starts.addAll(contains);
        return starts.size() > MAX_SUGGESTIONS ? starts.subList(0, MAX_SUGGESTIONS) : starts;
    }

    /** Top y of the suggestion pop-up — anchored under the name field. */
    private int suggestY() {
        return fieldY + 20;
    }

    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public boolean mouseClickedFirst(ClanGuiData.ClanView view, double mouseX, double mouseY) {
        if (!blockedView) return false;
        List<String> names = suggestions(view);
        // This hit box must match the pop-up drawn in renderOverlay: names × 13 + 6 px tall. For
        // example, 3 names give 45 px.
        if (!names.isEmpty() && inside(mouseX, mouseY, fieldX, suggestY(), fieldW, names.size() * SUGGEST_ROW_H + 6)) {
            // The 3 subtracted is the pop-up's top inset. Clicks in the inset give -1 or size and
            // select nothing.
            int index = (int) ((mouseY - suggestY() - 3) / SUGGEST_ROW_H);
            if (index >= 0 && index < names.size()) {
                blockField.setValue(names.get(index));
                blockField.moveCursorToEnd(false);
            }
            return true; // a pop-up click is consumed even on blank space
        }
        if (this.bar.hit(mouseX, mouseY)) {
            scroll = bar.press(mouseY, scroll);
            screen.refresh();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(ClanGuiData.ClanView view, double mouseX, double mouseY) {
        // Drag events are only claimed while the blocked list's bar is being dragged.
        if (!blockedView || !this.bar.dragging()) return false;
        int next = this.bar.drag(mouseY);
        if (next != scroll) {
            scroll = next;
            screen.refresh();
        }
        return true;
    }

    @Override
    public void mouseReleased(ClanGuiData.ClanView view) {
        // Released in both views so a drag cannot stay stuck after a view switch.
        this.bar.release();
    }

    @Override
    public boolean mouseScrolled(ClanGuiData.ClanView view, double mouseX, double mouseY, double scrollY) {
        if (!blockedView) {
            // Settings view: scroll the option rows when they overflow the body.
            if (settingsTotal > settingsRows && mouseY >= settingsY) {
                int before = settingsScroll;
                // One row per wheel notch whatever the delta size. Consumed even at either end so
                // the event goes no further.
                settingsScroll = Math.max(0, Math.min(settingsScroll - (int) Math.signum(scrollY),
                        settingsTotal - settingsRows));
                if (settingsScroll != before) {
                    screen.refresh();
                }
                return true;
            }
            return false;
        }
        // The blocked list scrolls only under the pointer, two rows per notch.
        if (!inside(mouseX, mouseY, listX, listY, listW, listH)) return false;
        int before = scroll;
        scroll = Math.max(0, Math.min(scroll - (int) Math.signum(scrollY) * 2,
                Math.max(0, view.blocked().size() - visibleRows())));
        if (scroll != before) {
            screen.refresh();
        }
        return true;
    }

    // ---- render ---------------------------------------------------------------

    @Override
    public void render(ClanScreen screen, GuiGraphics g, ClanGuiData.ClanView view, int x, int y, int width, int height, int mouseX, int mouseY) {
        Font font = screen.font();
        // Mirrors init's VIEW_H offset so drawing lines up with the widgets placed there.
        y += VIEW_H;
        height -= VIEW_H;
        if (blockedView) {
            renderBlocked(g, font, view, x, y, width, height, mouseX, mouseY);
            return;
        }
        int colW = width / 2;
        Theme.label(g, font, Component.translatable("nutecclans.gui.land.defaults", Terms.singularCap()), x, y);
        Theme.label(g, font, Component.translatable("nutecclans.gui.land.allies"), x + colW, y);
        if (allowedFlags().isEmpty()) {
            Theme.text(g, font, Component.translatable("nutecclans.gui.land.none_allowed"), x, y + 16, Theme.FAINT);
        }
        // X of N indicator when the option rows scroll.
        if (settingsTotal > settingsRows) {
            // Shows the visible range, e.g. offset 2, 5 rows and 9 total reads 3–7 of 9.
            Theme.rightAligned(g, font, Component.translatable("nutecclans.gui.land.more",
                    settingsScroll + 1, Math.min(settingsTotal, settingsScroll + settingsRows), settingsTotal),
                    x + width, y, Theme.FAINT);
            return; // hint text is skipped while the rows scroll
        }
        // Placed under the left column: 14 px header, one ROW_H per flag, 8 px gap. For example, 3
        // flags put it at y + 64.
        int hintY = y + 14 + allowedFlags().size() * ROW_H + 8;
        hintY = Theme.wrapped(g, font, Component.translatable("nutecclans.gui.land.chunk_hint"),
                x, hintY, colW - 12, Theme.FAINT);
        if (!view.viewerHas(RankPermission.MANAGE_LAND)) {
            Theme.wrapped(g, font, Component.translatable("nutecclans.gui.land.locked"),
                    x, hintY + 4, colW - 12, Theme.FAINT);
        }
    }

    private void renderBlocked(GuiGraphics g, Font font, ClanGuiData.ClanView view, int x, int y, int width, int height, int mouseX, int mouseY) {
        if (canBlock(view)) {
            // The rounded field plate — the EditBox draws only its text inside.
            Theme.surface(g, x, y, width - 86, 18);
        }
        List<ClanGuiData.BlockedView> blocked = view.blocked();
        // The header sits in the 14 px gap initBlocked leaves above listY.
        Theme.label(g, font, Component.translatable("nutecclans.gui.land.blocked_header", blocked.size()), x, listY - 12);

        Theme.surface(g, listX, listY, listW, listH);
        int ry = listY + 3;
        for (int i = scroll; i < Math.min(blocked.size(), scroll + visibleRows()); i++) {
            ClanGuiData.BlockedView b = blocked.get(i);
            Theme.dot(g, listX + 10, ry + BLOCK_ROW_H / 2f, 2.5f, Theme.BAD);
            // 110 px are held back for the dot and the 64 px unblock button with its margin.
            Theme.text(g, font, Theme.fit(font, b.name(), listW - 110), listX + 18, ry + 5, Theme.TEXT);
            ry += BLOCK_ROW_H;
        }
        if (blocked.isEmpty()) {
            Theme.centered(g, font, Component.translatable("nutecclans.gui.land.blocked_none"),
                    listX + listW / 2, listY + listH / 2 - 4, Theme.FAINT);
        }
        this.bar.draw(g, scroll);

        int infoY = listY + listH + 6;
        Component info = canBlock(view)
                ? Component.translatable("nutecclans.gui.land.blocked_info")
                : Component.translatable("nutecclans.gui.land.blocked_locked");
        Theme.text(g, font, Theme.fit(font, info.getString(), width), x, infoY, Theme.FAINT);
    }

    /** Draw the player-name suggestion pop-up under the focused field, on top of the rest. */
    @Override
    public void renderOverlay(ClanScreen screen, GuiGraphics g, ClanGuiData.ClanView view, int mouseX, int mouseY) {
        if (!blockedView) return;
        List<String> names = suggestions(view);
        if (names.isEmpty()) return;
        g.flush(); // commit base UI before the raised layer
        Font font = screen.font();
        int h = names.size() * SUGGEST_ROW_H + 6;
        // Three layers: a slightly larger translucent shadow, then the edge, then the background
        // inset by half a pixel.
        Theme.roundRect(g, fieldX - 1, suggestY(), fieldW + 2, h + 2, 6, 0x50000000); // soft shadow
        Theme.roundRect(g, fieldX, suggestY(), fieldW, h, 5, Theme.MENU_EDGE);
        Theme.roundRect(g, fieldX + 0.5f, suggestY() + 0.5f, fieldW - 1, h - 1, 5, Theme.MENU_BG);
        int ry = suggestY() + 3;
        for (String name : names) {
            if (inside(mouseX, mouseY, fieldX, ry, fieldW, SUGGEST_ROW_H)) {
                Theme.roundRect(g, fieldX + 3, ry, fieldW - 6, SUGGEST_ROW_H, 3, Theme.SURFACE_HOVER);
            }
            Theme.dot(g, fieldX + 10, ry + SUGGEST_ROW_H / 2f, 2f, Theme.GOOD);
            Theme.text(g, font, name, fieldX + 18, ry + 3, Theme.TEXT);
            ry += SUGGEST_ROW_H;
        }
    }
}
