package com.galnetec.nutecclans.client.gui;

import com.mojang.authlib.GameProfile;
import com.galnetec.nutecclans.data.MemberAction;
import com.galnetec.nutecclans.network.ClanGuiData;
import com.galnetec.nutecclans.network.ClanGuiRequests;
import com.galnetec.nutecclans.term.Terms;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/** The member list: level, rank, online state, location, plus management controls for officers. */
public final class RosterTab implements ClanTab {

    private static final int ROW_H = 14;
    private static final int HEADER_H = 14;
    private static final int FOOTER_H = 18;
    private static final int INVITE_H = 26;

    /** Status-menu geometry, in GUI pixels. */
    private static final int MENU_W = 96;
    private static final int SUB_W = 104;
    private static final int ITEM_H = 15;
    private static final int MENU_PAD = 3;

    /** One management action; {@link #enabled} says which ones the viewer holds for {@code m}. */
    private enum Item {
        SET_RANK("nutecclans.gui.member.set_rank"),
        KICK("nutecclans.gui.member.kick"),
        TRANSFER("nutecclans.gui.member.transfer");

        final String key;

        Item(String key) {
            this.key = key;
        }

        boolean enabled(ClanGuiData.MemberView m) {
            return switch (this) {
                case SET_RANK -> m.assignableRanks() != 0L;
                case KICK -> MemberAction.KICK.in(m.actions());
                case TRANSFER -> MemberAction.TRANSFER.in(m.actions());
            };
        }
    }

    private static final Item[] ITEMS = Item.values();

    /**
     * Static, so the filter choice carries over to later instances of this tab for the rest of the
     * client session.
     */
    private static boolean showOffline = true;

    private ClanScreen screen;
    private int scroll;
    private final ScrollBar bar = new ScrollBar();
    private String inviteName = "";
    private EditBox inviteField;
    private int inviteX, inviteY, inviteW;

    /** Row height of the invite-suggestion dropdown. */
    private static final int SUGGEST_ROW_H = 13;

    private static final int MAX_SUGGESTIONS = 6;

    /** The pending-request box: a header plus rows of Accept/Decline, capped to a few. */
    private static final int REQUEST_ROW_H = 20;

    private static final int MAX_REQUEST_ROWS = 3;

    /** Height of the pending join-request box (0 when there are no requests). */
    private static int requestsH(ClanGuiData.ClanView view) {
        int rows = Math.min(MAX_REQUEST_ROWS, view.requests().size());
        // 13 px header, 20 px per shown request, and 6 px bottom margin. For example, two requests
        // give 13 + 40 + 6 = 59, and five requests are capped at three rows, giving 79.
        return rows == 0 ? 0 : 13 + rows * REQUEST_ROW_H + 6;
    }

    /** The member that currently has the status menu open. */
    private UUID menuFor;
    private int menuX, menuY, menuRowY;
    private boolean subOpen;
    private int subX, subY;
    private int listX, listY, listW, listH, top, requestsY;

    @Override
    public Component title() {
        return Component.translatable("nutecclans.gui.tab.roster");
    }

    @Override
    public boolean isVisible(ClanGuiData.ClanView view) {
        return true;
    }

    /** Only rows with something the viewer may do get the edit affordance. */
    private static boolean canEdit(ClanGuiData.MemberView m) {
        // Matches Item.enabled: any action bit or any assignable rank is enough to offer the menu.
        return m.actions() != 0 || m.assignableRanks() != 0L;
    }

    private static List<ClanGuiData.MemberView> rows(ClanGuiData.ClanView view) {
        // With offline members shown, the view's own list is returned as-is. Otherwise a filtered
        // list of online members is built.
        return showOffline
                ? view.members()
                : view.members().stream().filter(ClanGuiData.MemberView::online).toList();
    }

    private int visibleRows() {
        // Never less than one row, so scrolling and indexing stay defined in a very short window.
        // For example, listH = 146 gives (146 - 6) / 14 = 10 rows.
        return Math.max(1, (listH - 6) / ROW_H);
    }

    private static ClanGuiData.MemberView find(ClanGuiData.ClanView view, UUID id) {
        if (id == null) return null;
        for (ClanGuiData.MemberView m : view.members()) if (m.id().equals(id)) return m;
        return null;
    }

    private void closeMenu() {
        menuFor = null;
        subOpen = false;
    }

    @Override
    public void init(ClanScreen screen, ClanGuiData.ClanView view, int x, int y, int w, int h) {
        this.screen = screen;
        int inviteBand = view.viewerCanInvite() ? INVITE_H : 0;
        this.requestsY = y + inviteBand;
        this.top = requestsY + requestsH(view);
        this.listX = x;
        this.listY = top + HEADER_H;
        this.listW = w;
        // The list fills what is left between the header and the footer. The invite band and the
        // requests box push it down when they are present.
        this.listH = (y + h) - FOOTER_H - listY;
        // Clamp before laying out the bar and placing row buttons. The row count may have shrunk
        // since the last layout, for example after a member left or the filter changed.
        clampScroll(view);
        bar.layout(listX + listW - 5, listY + 4, listH - 8, rows(view).size(), visibleRows());

        // The open menu survives a refresh only while its member is still listed and still
        // editable. The lookup uses all members, not just the filtered rows.
        ClanGuiData.MemberView openMember = find(view, menuFor);
        if (openMember == null || !canEdit(openMember)) {
            closeMenu(); // the member left or lost their rights between refreshes
        }

        // init runs again on every refresh and rebuilds all widgets. The typed text lives in
        // inviteName and is put back into the new field just below.
        inviteField = null;
        if (view.viewerCanInvite()) {
            // free-form text field + a live dropdown of online players below it (see
            // {@link #suggestions}). Invites go by name, so the field may hold any name.
            EditBox field = screen.add(new EditBox(screen.font(), x + 8, y + 5, w - 96, 10,
                    Component.translatable("nutecclans.gui.roster.invite_hint")));
            inviteField = field;
            inviteX = x;
            inviteY = y;
            inviteW = w - 86;
            field.setBordered(false);
            field.setTextColor(Theme.TEXT);
            field.setTextShadow(false);
            // 16 characters is the longest Minecraft player name.
            field.setMaxLength(16);
            field.setHint(Component.translatable("nutecclans.gui.roster.invite_hint"));
            field.setValue(inviteName);
            field.setResponder(v -> inviteName = v);
            screen.add(new ThemedButton(x + w - 80, y, 80, 18,
                    Component.translatable("nutecclans.gui.roster.invite"),
                    ThemedButton.Style.PRIMARY,
                    () -> {
                        String name = inviteName.strip();
                        if (!name.isEmpty()) {
                            PacketDistributor.sendToServer(new ClanGuiRequests.Invite(name));
                            inviteName = "";
                        }
                    }));
        }

        // "pending join requests": Accept/Decline per row.
        int requestRowY = requestsY + 13;
        // Same three-row cap as requestsH, so the buttons line up with the rows drawn in render.
        for (int i = 0; i < Math.min(MAX_REQUEST_ROWS, view.requests().size()); i++) {
            ClanGuiData.RequestView request = view.requests().get(i);
            // Decline sits 6 px in from the right edge. Accept sits 4 px to its left, and both are
            // 58 px wide. render leaves this same span free for the request message.
            int btnY = requestRowY + 1;
            screen.add(new ThemedButton(x + w - 6 - 58, btnY, 58, 15,
                    Component.translatable("nutecclans.gui.request.decline"),
                    ThemedButton.Style.SECONDARY,
                    () -> PacketDistributor.sendToServer(
                            new ClanGuiRequests.RespondJoin(request.player(), false))));
            screen.add(new ThemedButton(x + w - 6 - 58 - 4 - 58, btnY, 58, 15,
                    Component.translatable("nutecclans.gui.request.accept"),
                    ThemedButton.Style.PRIMARY,
                    () -> PacketDistributor.sendToServer(
                            new ClanGuiRequests.RespondJoin(request.player(), true))));
            requestRowY += REQUEST_ROW_H;
        }

        // One edit button per row the viewer may act on; the menu itself draws on top.
        List<ClanGuiData.MemberView> rows = rows(view);
        int rowY = listY + 3;
        // Only rows currently on screen get an edit button. This relies on scroll already being
        // clamped above.
        for (int i = scroll; i < Math.min(rows.size(), scroll + visibleRows()); i++) {
            ClanGuiData.MemberView m = rows.get(i);
            if (canEdit(m)) {
                int bx = listX + listW - 24; // 14 px button inset 10 px from the edge
                int by = rowY + 1;
                screen.add(new ThemedButton(bx, by, 14, 12,
                        Component.translatable("nutecclans.gui.member.edit", m.name()),
                        ThemedButton.Style.EDIT,
                        () -> toggleMenu(view, m, bx + 14, by + ROW_H - 2))
                        .selected(m.id().equals(menuFor)));
            }
            rowY += ROW_H;
        }

        screen.add(new ThemedCheckbox(x, y + h - 11,
                Component.translatable("nutecclans.gui.roster.show_offline"),
                showOffline, v -> {
            showOffline = v;
            // The filter changes which rows exist, so the old scroll offset and the open menu no
            // longer point at the right members.
            scroll = 0;
            closeMenu();
            screen.refresh();
        }));
    }

    // ----- status menu -----

    private int menuH() {
        return ITEMS.length * ITEM_H + MENU_PAD * 2;
    }

    private static int subH(ClanGuiData.ClanView view) {
        return view.ranks().size() * ITEM_H + MENU_PAD * 2;
    }

    private void toggleMenu(ClanGuiData.ClanView view, ClanGuiData.MemberView m, int anchorRight, int anchorBottom) {
        if (m.id().equals(menuFor)) {
            closeMenu();
        } else {
            menuFor = m.id();
            subOpen = false;
            // This remembers the row the menu belongs to, so a later click on that same row can be
            // swallowed instead of reopening the menu through its edit button.
            menuRowY = anchorBottom - ROW_H + 1;
            menuX = anchorRight - MENU_W;
            menuY = anchorBottom + 2;
            // With three items the menu is 3 * 15 + 6 = 51 px tall. If that would run past the
            // list's bottom, the menu flips to sit above the member's row instead of below it.
            if (menuY + menuH() > listY + listH) menuY = anchorBottom - ROW_H - 2 - menuH();
            // The submenu opens to the left of the menu with a 3 px gap. It moves to the right
            // side only when the left side would cross the list's left edge.
            subX = menuX - SUB_W - 3;
            if (subX < listX) subX = menuX + MENU_W + 3; // no room left: on the right instead
            // The submenu is kept inside the list vertically. max is applied last, so when the
            // rank list is taller than the list, the top edge wins and the bottom overflows.
            subY = Math.min(menuY, listY + listH - subH(view));
            subY = Math.max(listY, subY);
        }
        screen.refresh();
    }

    /** Confirms a kick or leadership hand-off, then sends it on yes; either way, reopens the screen. */
    private void kickOrTransfer(ClanGuiData.ClanView view, ClanGuiData.MemberView member, MemberAction action) {
        closeMenu();
        Minecraft mc = screen.getMinecraft();
        String key = action == MemberAction.KICK ? "kick" : "transfer";
        // The confirm screen replaces this one. Either answer returns to the same clan screen.
        mc.setScreen(new ConfirmScreen(confirmed -> {
            if (confirmed) {
                PacketDistributor.sendToServer(
                        new ClanGuiRequests.Member(member.id(), action.ordinal()));
            }
            mc.setScreen(screen);
        },
                Component.translatable("nutecclans.gui.member." + key + "_title", member.name()),
                Component.translatable("nutecclans.gui.member." + key + "_message",
                        member.name(), Terms.singular(), view.name()),
                Component.translatable("nutecclans.gui.member." + key),
                Component.translatable("gui.cancel")));
    }

    private void clampScroll(ClanGuiData.ClanView view) {
        // For example, 25 rows with 10 visible allows scroll 0..15. With fewer rows than fit on
        // screen, it stays at 0.
        int maxScroll = Math.max(0, rows(view).size() - visibleRows());
        scroll = Math.max(0, Math.min(scroll, maxScroll));
    }

    @Override
    public boolean mouseScrolled(ClanGuiData.ClanView view, double mx, double my, double delta) {
        // Scrolling outside the list returns false, so other handlers can use the wheel.
        if (mx < listX || mx >= listX + listW || my < listY || my >= listY + listH) return false;
        int before = scroll;
        // Each wheel notch moves two rows. signum makes any delta size count as one notch.
        scroll -= (int) Math.signum(delta) * 2;
        clampScroll(view);
        if (scroll != before) {
            closeMenu(); // rows moved: never leave the menu pointing at the wrong member
            screen.refresh();
        }
        return true;
    }

    private boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public boolean mouseDragged(ClanGuiData.ClanView view, double mx, double my) {
        if (!bar.dragging()) return false;
        int next = bar.drag(my);
        if (next != scroll) {
            scroll = next;
            screen.refresh();
        }
        return true;
    }

    @Override
    public void mouseReleased(ClanGuiData.ClanView view) {
        bar.release();
    }

    // ----- invite-name suggestions (online players not already in the clan) -----

    /**
     * The live suggestion list under the invite field: online players who aren't already clan
     * members, narrowed by whatever has been typed so far (case-insensitive): names that start
     * with the text rank first, matches anywhere after them, each group alphabetical.  Empty
     * whenever the field isn't visible, unfocused, empty, or its text is already a player name
     * (suggesting what is already typed helps nobody).  Reads the player list live, so it needs
     * no refresh after the member list changes.
     */
    private List<String> suggestions(ClanGuiData.ClanView view) {
        String typed = inviteName.strip().toLowerCase(Locale.ROOT);
        ClientPacketListener connection = screen.getMinecraft().getConnection();
        // An empty list means no dropdown is drawn and no clicks are taken.
        if (inviteField == null || !inviteField.isFocused() || typed.isEmpty() || connection == null) {
            return List.of();
        }
        Set<UUID> members = new HashSet<>();
        view.members().forEach(m -> members.add(m.id()));
        LocalPlayer self = screen.getMinecraft().player;
        List<String> starts = new ArrayList<>();
        List<String> contains = new ArrayList<>();
        for (PlayerInfo info : connection.getOnlinePlayers()) {
            GameProfile profile = info.getProfile();
            if (members.contains(profile.getId())) continue; // already in the clan
            if (self != null && profile.getId().equals(self.getUUID())) continue; // not yourself
            String lower = profile.getName().toLowerCase(Locale.ROOT);
            // A case-insensitive exact match empties the whole list, even if other partial matches
            // were already collected.
            if (lower.equals(typed)) return List.of(); // it is already a complete name
            if (lower.startsWith(typed)) starts.add(profile.getName());
            else if (lower.contains(typed)) contains.add(profile.getName());
        }
        starts.sort(String.CASE_INSENSITIVE_ORDER);
        contains.sort(String.CASE_INSENSITIVE_ORDER);
        starts.addAll(contains);
        // At most six names are returned: prefix matches first, then the rest.
        return starts.size() > MAX_SUGGESTIONS ? starts.subList(0, MAX_SUGGESTIONS) : starts;
    }

    /** Top y of the suggestion panel (just under the invite field). */
    private int suggestY() {
        return inviteY + 20;
    }

    /** Clicks on a suggestion fill the field with it; a click anywhere on the panel is consumed. */
    private boolean pickSuggestion(ClanGuiData.ClanView view, double mx, double my) {
        List<String> names = suggestions(view);
        // The hit area uses the same height formula as drawSuggestions. Six names give 6 * 13 + 6
        // = 84 px. A click anywhere in it counts as handled.
        if (names.isEmpty() || !inside(mx, my, inviteX, suggestY(), inviteW, names.size() * SUGGEST_ROW_H + MENU_PAD * 2)) {
            return false;
        }
        int row = (int) ((my - suggestY() - MENU_PAD) / SUGGEST_ROW_H);
        if (row >= 0 && row < names.size()) {
            inviteField.setValue(names.get(row));
            inviteField.moveCursorToEnd(false);
        }
        return true;
    }

    /** The dropdown itself, in the themed menu look, its matched text rendered in the accent. */
    private void drawSuggestions(GuiGraphics g, Font font, ClanGuiData.ClanView view, int mx, int my) {
        List<String> names = suggestions(view);
        if (names.isEmpty()) return;
        int panelH = names.size() * SUGGEST_ROW_H + MENU_PAD * 2;
        menuPanel(g, inviteX, suggestY(), inviteW, panelH);
        int rowY = suggestY() + MENU_PAD;
        String typed = inviteName.strip().toLowerCase(Locale.ROOT);
        for (String name : names) {
            if (inside(mx, my, inviteX, rowY, inviteW, SUGGEST_ROW_H)) {
                Theme.roundRect(g, inviteX + MENU_PAD, rowY, inviteW - 2 * MENU_PAD,
                        SUGGEST_ROW_H, 3, Theme.SURFACE_HOVER);
            }
            Theme.dot(g, inviteX + 10, rowY + SUGGEST_ROW_H / 2f, 2f, Theme.GOOD);
            // The index comes from the lower-cased name, so the match is shown in the name's own
            // casing.
            int at = name.toLowerCase(Locale.ROOT).indexOf(typed); // typed is non-empty here
            int x = inviteX + 18;
            if (at >= 0 && !typed.isEmpty()) {
                String before = name.substring(0, at);
                String match = name.substring(at, at + typed.length());
                String after = name.substring(at + typed.length());
                Theme.text(g, font, before, x, rowY + 3, Theme.TEXT);
                x += font.width(before);
                Theme.text(g, font, match, x, rowY + 3, Theme.accentText());
                x += font.width(match);
                Theme.text(g, font, after, x, rowY + 3, Theme.TEXT);
            } else {
                Theme.text(g, font, name, x, rowY + 3, Theme.TEXT);
            }
            rowY += SUGGEST_ROW_H;
        }
    }

    @Override
    public boolean mouseClickedFirst(ClanGuiData.ClanView view, double mx, double my) {
        // the suggestion dropdown sits outside the field's own bounds: it must win the click first.
        if (pickSuggestion(view, mx, my)) return true;
        // The bar takes the click unless it lands on the open menu.
        if (bar.hit(mx, my) && !(menuFor != null
                && (inside(mx, my, menuX, menuY, MENU_W, menuH())
                || (subOpen && inside(mx, my, subX, subY, SUB_W, subH(view)))))) {
            closeMenu();
            scroll = bar.press(my, scroll);
            screen.refresh();
            return true;
        }

        ClanGuiData.MemberView member = find(view, menuFor);
        // No menu is open, so there is nothing more for this first pass to handle.
        if (member == null) return false;

        if (subOpen && inside(mx, my, subX, subY, SUB_W, subH(view))) {
            int row = (int) ((my - subY - MENU_PAD) / ITEM_H);
            // The bound keeps the shift inside a 64-bit mask. In Java a long shift uses only the
            // low six bits of the count, so 1L << 64 equals 1L and would test rank 0's bit
            // instead.
            if (row >= 0 && row < view.ranks().size() && row < 64
                    && (member.assignableRanks() & (1L << row)) != 0L) {
                PacketDistributor.sendToServer(
                        new ClanGuiRequests.SetRank(member.id(), view.ranks().get(row).id()));
                closeMenu();
                screen.refresh();
            }
            return true; // clicks on the open menu never reach the widgets underneath
        }

        if (inside(mx, my, menuX, menuY, MENU_W, menuH())) {
            int row = (int) ((my - menuY - MENU_PAD) / ITEM_H);
            // Disabled items and the padding still swallow the click.
            if (row >= 0 && row < ITEMS.length && ITEMS[row].enabled(member)) {
                switch (ITEMS[row]) {
                    case SET_RANK -> subOpen = !subOpen;
                    case KICK -> kickOrTransfer(view, member, MemberAction.KICK);
                    case TRANSFER -> kickOrTransfer(view, member, MemberAction.TRANSFER);
                }
            }
            return true;
        }

        // Outside every menu: the click closes the menu. A click on the menu's own row is
        // consumed so that row's button doesn't reopen it; any other click falls through to
        // the widgets.
        if (mx >= listX && mx < listX + listW && my >= menuRowY && my < menuRowY + ROW_H) {
            closeMenu();
            screen.refresh();
            return true;
        }
        closeMenu();
        screen.refresh();
        return false;
    }

    @Override
    public boolean mouseClicked(ClanGuiData.ClanView view, double mx, double my) {
        // The top padding of the list does not select a row.
        if (mx < listX || mx >= listX + listW || my < listY + MENU_PAD || my >= listY + listH) return false;
        int row = (int) ((my - listY - MENU_PAD) / ROW_H);
        List<ClanGuiData.MemberView> rows = rows(view);
        int index = scroll + row;
        // This rejects clicks below the last visible row or past the end of the list.
        if (row >= visibleRows() || index >= rows.size()) return false;
        ClanGuiData.MemberView m = rows.get(index);
        if (!canEdit(m)) return false;
        // open as if the member's edit button had been pressed
        int rowY = listY + MENU_PAD + row * ROW_H + 1;
        toggleMenu(view, m, listX + listW - 10, rowY + ROW_H - 2);
        return true;
    }

    // ----- rendering -----

    @Override
    public void render(ClanScreen screen, GuiGraphics g, ClanGuiData.ClanView view,
                        int x, int y, int w, int h, int mx, int my) {
        Font font = screen.font();

        // invite well behind the field, tucked left of the 80-wide Invite button
        if (view.viewerCanInvite()) {
            // The width matches inviteW (w - 86), leaving room for the 80 px Invite button and a
            // gap.
            Theme.surface(g, x, y, w - 86, 18);
        }

        // "pending join requests": each row behind its Accept/Decline buttons.
        if (!view.requests().isEmpty()) {
            Theme.label(g, font, Component.translatable("nutecclans.gui.request.header",
                    view.requests().size()), x, requestsY);
            int rowY = requestsY + 13;
            final int btnW = 58;
            for (int i = 0; i < Math.min(MAX_REQUEST_ROWS, view.requests().size()); i++) {
                ClanGuiData.RequestView request = view.requests().get(i);
                Theme.roundRect(g, x, rowY, w, 18, Theme.RADIUS_SMALL, Theme.SURFACE);
                Theme.dot(g, x + 10, rowY + 9, 2.5f, Theme.accent());
                int textY = rowY + 5;
                String who = Theme.fit(font, request.name(), 100);
                Theme.text(g, font, who, x + 18, textY, Theme.TEXT);
                int whoEnd = x + 18 + font.width(who);
                int msgX = whoEnd + 8;
                // The message gets the space between the name and the Accept button. For example,
                // with w = 300 the buttons start at x + 174, so msgW = x + 166 - msgX.
                int msgW = (x + w - 6 - btnW - 4 - btnW) - 8 - msgX;
                Component note = request.message().isEmpty()
                        ? Component.translatable("nutecclans.gui.request.no_message")
                        : Component.literal(Theme.fit(font, "\"" + request.message() + "\"", msgW));
                // The note is skipped when a long name leaves 20 px or less for it.
                if (msgW > 20) {
                    Theme.text(g, font, note, msgX, textY,
                            request.message().isEmpty() ? Theme.FAINT : Theme.MUTED);
                }
                rowY += REQUEST_ROW_H;
            }
            if (view.requests().size() > MAX_REQUEST_ROWS) {
                Theme.rightAligned(g, font,
                        Component.translatable("nutecclans.gui.request.more",
                                view.requests().size() - MAX_REQUEST_ROWS),
                        x + w, requestsY, Theme.FAINT);
            }
        }

        // column headers
        int colName = x + 18;
        // With w = 300: rank starts at x + 108, level right-aligns at x + 189, and location starts
        // at x + 201.
        int colRank = x + w * 36 / 100;
        int colLevelRight = x + w * 63 / 100; // level is right-aligned in its column
        int colWhere = x + w * 67 / 100;
        Theme.label(g, font, Component.translatable("nutecclans.gui.roster.col.name"), colName, top);
        Theme.label(g, font, Component.translatable("nutecclans.gui.roster.col.rank"), colRank, top);
        Theme.rightAligned(g, font, Component.translatable("nutecclans.gui.roster.col.level"), colLevelRight, top, Theme.FAINT);
        Theme.label(g, font, Component.translatable("nutecclans.gui.roster.col.where"), colWhere, top);

        // list surface
        Theme.surface(g, listX, listY, listW, listH);

        List<ClanGuiData.MemberView> rows = rows(view);
        int visible = visibleRows();
        int rowY = listY + MENU_PAD;
        // While a menu is open, no other row shows a hover highlight.
        final boolean menuOpen = menuFor != null;
        for (int i = scroll; i < Math.min(rows.size(), scroll + visible); i++) {
            ClanGuiData.MemberView m = rows.get(i);
            // hover means "this row can take a click" (so: manageable), everywhere but the open menu,
            // which owns its row with a solid highlight instead.
            if (m.id().equals(menuFor)) {
                Theme.roundRect(g, listX + MENU_PAD, rowY, listW - 2 * MENU_PAD, ROW_H, 4, Theme.accent(34));
            } else if (!menuOpen && canEdit(m)
                    && mx >= listX && mx < listX + listW && my >= rowY && my < rowY + ROW_H) {
                Theme.rowHover(g, listX + MENU_PAD, rowY, listW - 2 * MENU_PAD, ROW_H);
            }

            int textY = rowY + 3;

            // online dot; offline reads as muted rather than as an error
            Theme.dot(g, x + 10, rowY + ROW_H / 2f, 2.5f, m.online() ? Theme.GOOD : Theme.OFFLINE_DOT);

            Theme.text(g, font, Theme.fit(font, m.name(), colRank - colName - 8), colName, textY,
                    m.online() ? Theme.TEXT : Theme.MUTED);

            // the lead rank reads as the accent
            Theme.text(g, font, m.rank(), colRank, textY,
                    m.rankIndex() == 0 ? Theme.accentText() : Theme.MUTED);

            // A negative level is not drawn.
            if (m.level() >= 0) {
                Theme.rightAligned(g, font, Component.literal(Integer.toString(m.level())),
                        colLevelRight, textY, Theme.MUTED);
            }

            // The right 34 px of the list stay clear for the edit button and the scroll bar.
            int whereW = (listX + listW - 34) - colWhere; // leaves room for the edit button
            Theme.text(g, font, Theme.fit(font, where(m).getString(), whereW), colWhere, textY,
                    m.online() ? Theme.MUTED : Theme.FAINT);

            rowY += ROW_H;
        }

        // Shown when the current filter leaves no rows.
        if (rows.isEmpty()) {
            Theme.centered(g, font, Component.translatable("nutecclans.gui.roster.nobody_online"),
                    listX + listW / 2, listY + listH / 2 - 4, Theme.FAINT);
        }

        bar.draw(g, scroll);

        // footer: online count out of all members
        long online = view.members().stream().filter(ClanGuiData.MemberView::online).count();
        Component footer = Component.translatable("nutecclans.gui.roster.online", online, view.members().size());
        Theme.rightAligned(g, font, footer, x + w, y + h - 10, Theme.MUTED);
    }

    /** The shared dark menu look: shadow, edge and fill. */
    private static void menuPanel(GuiGraphics g, int x, int y, int w, int h) {
        // The shadow is one pixel wider on each side and two pixels taller, drawn before the edge
        // and the fill.
        Theme.roundRect(g, x - 1, y, w + 2, h + 2, 6, 0x50000000);
        Theme.roundRect(g, x, y, w, h, 5, Theme.MENU_EDGE);
        Theme.roundRect(g, x + 0.5f, y + 0.5f, w - 1, h - 1, 5, Theme.MENU_BG);
    }

    @Override
    public void renderOverlay(ClanScreen screen, GuiGraphics g, ClanGuiData.ClanView view, int mx, int my) {
        if (!suggestions(view).isEmpty()) {
            // Flush first so the dropdown is drawn on top of the rows already queued.
            g.flush();
            drawSuggestions(g, screen.font(), view, mx, my);
        }

        ClanGuiData.MemberView member = find(view, menuFor);
        if (member == null) return;

        g.flush(); // the menus float over the rows
        Font font = screen.font();

        menuPanel(g, menuX, menuY, MENU_W, menuH());
        int rowY = menuY + MENU_PAD;
        for (Item item : ITEMS) {
            boolean enabled = item.enabled(member);
            boolean hovered = enabled && inside(mx, my, menuX, rowY, MENU_W, ITEM_H);
            if (inside(mx, my, menuX, rowY, MENU_W, ITEM_H)) {
                // Hovering a row decides whether the rank submenu is open: hovering an enabled Set
                // rank opens it, and hovering any other item closes it. The click handler then
                // reads subOpen as set here.
                subOpen = item == Item.SET_RANK && enabled; // hovering the command opens its submenu
            }
            if (hovered || (item == Item.SET_RANK && subOpen)) {
                Theme.roundRect(g, menuX + MENU_PAD, rowY, MENU_W - 2 * MENU_PAD, ITEM_H, 3, Theme.SURFACE_HOVER);
            }
            int color = !enabled ? Theme.FAINT : (item == Item.KICK ? Theme.BAD : Theme.TEXT);
            Theme.text(g, font, Component.translatable(item.key), menuX + 9, rowY + 4, color);
            if (item == Item.SET_RANK) {
                Theme.rightAligned(g, font, Component.literal(">"), menuX + MENU_W - 8, rowY + 4,
                        enabled ? Theme.MUTED : Theme.FAINT);
            }
            rowY += ITEM_H;
        }

        if (subOpen) {
            menuPanel(g, subX, subY, SUB_W, subH(view));
            int subRowY = subY + MENU_PAD;
            for (int i = 0; i < view.ranks().size(); i++) {
                ClanGuiData.RankView rank = view.ranks().get(i);
                boolean current = i == member.rankIndex();
                // Same 64-bit limit as the click handler: rank i is assignable only when bit i of
                // assignableRanks is set, and ranks past index 63 are never enabled.
                boolean enabled = i < 64 && (member.assignableRanks() & (1L << i)) != 0L;
                if (enabled && inside(mx, my, subX, subRowY, SUB_W, ITEM_H)) {
                    Theme.roundRect(g, subX + MENU_PAD, subRowY, SUB_W - 2 * MENU_PAD, ITEM_H, 3, Theme.SURFACE_HOVER);
                }
                if (current) Theme.dot(g, subX + 10, subRowY + ITEM_H / 2f, 2f, Theme.accent());
                int color = current ? Theme.TEXT : (enabled ? Theme.TEXT : Theme.FAINT);
                Theme.text(g, font, rank.name(), subX + 18, subRowY + 4, color);
                subRowY += ITEM_H;
            }
        }
    }

    /** "Online" with its current dimension, or a last-seen time. */
    private static Component where(ClanGuiData.MemberView m) {
        if (m.online()) {
            if (m.dimension().isEmpty()) {
                return Component.translatable("nutecclans.gui.roster.online_status");
            }
            // fallback name: the id's path, capitalized, with underscores as spaces
            String id = m.dimension();
            int colon = id.indexOf(':');
            // For example, "minecraft:the_nether" gives the path "the_nether", the fallback "The
            // nether", and the key "nutecclans.dimension.minecraft.the_nether".
            String path = colon >= 0 ? id.substring(colon + 1) : id;
            // An id with nothing after its colon falls back to the raw id.
            String pretty = path.isEmpty() ? id
                    : Character.toUpperCase(path.charAt(0)) + path.substring(1).replace('_', ' ');
            return Component.translatableWithFallback("nutecclans.dimension." + id.replace(':', '.'), pretty);
        }
        // A last-seen value of zero or less means no time is known.
        if (m.lastSeen() <= 0L) return Component.translatable("nutecclans.gui.roster.offline");
        // Clamped at zero so a last-seen time in the future reads as "just now". For example, 90
        // minutes shows 1 hour, and 3000 minutes (50 hours) shows 2 days.
        long mins = Math.max(0, (System.currentTimeMillis() - m.lastSeen()) / 60_000L);
        if (mins < 1) return Component.translatable("nutecclans.gui.roster.seen_now");
        if (mins < 60) return Component.translatable("nutecclans.gui.roster.seen_minutes", mins);
        long hours = mins / 60;
        if (hours < 24) return Component.translatable("nutecclans.gui.roster.seen_hours", hours);
        return Component.translatable("nutecclans.gui.roster.seen_days", hours / 24);
    }
}
