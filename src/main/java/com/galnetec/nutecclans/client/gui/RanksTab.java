/*
 * Shows a clan's ranks as a clickable list on the left and the selected rank's permissions as a
 * scrollable checklist of toggles on the right, and turns clicks into rank-edit packets for the
 * server. init rebuilds all widgets from the current view on each refresh: it repairs the
 * selection, computes the list and checklist rectangles, then lays out either the naming form or
 * the create/rename/delete/move buttons with their enabled state. mouseClicked, mouseScrolled and
 * render all read the rectangles that init stores, so init must run first. Selection is kept as a
 * rank id, and edits are only sent: the tab never changes the view it is given.
 */
package com.galnetec.nutecclans.client.gui;

import com.galnetec.nutecclans.data.ClanService;
import com.galnetec.nutecclans.data.PermissionCategory;
import com.galnetec.nutecclans.data.RankPermission;
import com.galnetec.nutecclans.network.ClanGuiData;
import com.galnetec.nutecclans.network.ClanGuiRequests;
import com.galnetec.nutecclans.term.Terms;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * "Ranks" interface: a reorderable/renamable rank list on the left, and the
 * selected rank's permission checklist on the right.
 *
 * <p>Every control lists itself only when the viewer could ever use it, and is
 * greyed out (not hidden) when the action is unavailable on the <em>selected</em>
 * rank — so operations stay discoverable without being clickable. The top rank
 * is shown read-only with checked boxes.
 */
public final class RanksTab implements ClanTab {
    /**
     * Width of the rank list column, which also sizes the buttons below it; for example a rank
     * name may use LEFT_W - 9 - 27 = 88 px before it is trimmed.
     */
    private static final int LEFT_W = 124;
    private static final int RANK_ROW_H = 15;
    private static final int PERM_ROW_H = 14;
    private static final int TOGGLE_W = 16;
    private static final int TOGGLE_H = 9;

    /** One checklist row: either a category header or a permission. */
    private record Line(PermissionCategory header, RankPermission permission) {}

    /**
     * Built once from the enum order. A header is inserted each time the category changes, so
     * permissions of one category must be adjacent in RankPermission or that header appears twice.
     */
    private static final List<Line> LINES = buildLines();

    private static List<Line> buildLines() {
        List<Line> lines = new ArrayList<>();
        PermissionCategory current = null;
        for (RankPermission p : RankPermission.values()) {
            // current starts as null, so the first permission always emits a header; for the order
            // A1, A2, B1 the result is [A header, A1, A2, B header, B1].
            if (p.category() != current) {
                current = p.category();
                lines.add(new Line(current, null));
            }
            lines.add(new Line(null, p));
        }
        return lines;
    }

    /**
     * NONE shows the action buttons; CREATE and RENAME both show the naming form, and Save reads
     * the mode to choose which op to send.
     */
    private enum Mode { NONE, CREATE, RENAME }

    private ClanScreen screen;
    /**
     * Stored as an id rather than an index, so the selection follows a rank when it moves; if the
     * rank disappears, selectedIndex returns -1 and init picks a new one.
     */
    private UUID selected;
    private Mode mode = Mode.NONE;
    /**
     * Kept across refreshes because init recreates the edit box from it each time.
     */
    private String pendingName = "";
    private int permScroll;
    private final ScrollBar permBar = new ScrollBar();

    /**
     * Geometry written by init and read by the mouse handlers and by render.
     */
    private int listX, listY, listH;
    private int permX, permY, permW, permH;

    @Override public Component title() { return Component.translatable("nutecclans.gui.tab.ranks"); }

    @Override public boolean isVisible(ClanGuiData.ClanView view) {
        // The tab is offered if the viewer holds any one of the three rank permissions.
        return view.viewerHas(RankPermission.MANAGE_RANKS)
                || view.viewerHas(RankPermission.REORDER_RANKS)
                || view.viewerHas(RankPermission.EDIT_RANK_PERMISSIONS);
    }

    // -------------------------------------------------------------- state

    private int selectedIndex(ClanGuiData.ClanView view) {
        // Linear search by id; it returns -1 when selected is null or the rank is no longer in the
        // view.
        for (int i = 0; i < view.ranks().size(); i++) {
            if (view.ranks().get(i).id().equals(selected)) return i;
        }
        return -1;
    }

    private int visiblePermRows() {
        // Subtracts 3 px of padding at the top and bottom; for example permH = 150 gives 144 / 14
        // = 10 rows. The minimum of 1 keeps the scroll bounds non-negative.
        return Math.max(1, (permH - 6) / PERM_ROW_H);
    }

    private void send(ClanService.RankOp op, UUID rankId, String name, int permission, boolean value) {
        // Op and permission are sent as enum ordinals, so reordering ClanService.RankOp or
        // RankPermission changes what the packet encodes; a null rank id becomes the NONE value.
        PacketDistributor.sendToServer(new ClanGuiRequests.RankEdit(op.ordinal(),
                rankId == null ? ClanGuiRequests.RankEdit.NONE : rankId, name, permission, value));
    }

    // ------------------------------------------------------------- layout

    @Override
    public void init(ClanScreen screen, ClanGuiData.ClanView view, int x, int y, int width, int height) {
        this.screen = screen;
        // Runs on first open and whenever the selected rank has vanished, such as after a delete.
        if (selectedIndex(view) < 0) {
            // Default to the first rank the viewer can actually act on, so the
            // panel opens with something useful rather than something locked.
            selected = null;
            // Starts at 1 so the top rank is skipped. If nothing is touchable it falls back to
            // index 1; with a single rank, selected stays null and no checklist is drawn.
            for (int i = 1; i < view.ranks().size(); i++) {
                if (view.viewerCanTouchRank(i)) { selected = view.ranks().get(i).id(); break; }
            }
            if (selected == null && view.ranks().size() > 1) selected = view.ranks().get(1).id();
            // A new rank starts the checklist at the top.
            permScroll = 0;
        }
        int sel = selectedIndex(view);

        listX = x;
        // The list sits below the 12 px header label and leaves 42 px underneath for two 15 px
        // button rows, at by and by + 18.
        listY = y + 12;
        listH = height - 12 - 42;
        permX = x + LEFT_W + 10;
        permY = y + 12;
        permW = width - LEFT_W - 10;
        permH = height - 12;
        // Bounds may have shrunk since the last layout, so the offset is clamped before the bar is
        // given its range.
        clampPermScroll();
        // Headers count as content units, since the bar's total is every LINES entry.
        permBar.layout(permX + permW - 5, permY + 4, permH - 8, LINES.size(),
                visiblePermRows());

        int by = listY + listH + 6;
        int bw = 40;

        // The naming form replaces every action button, and the return skips building them.
        if (mode != Mode.NONE) {
            // Naming sub-form: an edit box plus Save / Cancel.
            EditBox field = screen.add(new EditBox(screen.font(), x + 6, by + 4, LEFT_W - 12, 10,
                    Component.translatable("nutecclans.gui.ranks.name_hint")));
            field.setBordered(false);
            field.setTextColor(Theme.TEXT);
            field.setTextShadow(false);
            field.setMaxLength(ClanService.RANK_NAME_MAX);
            field.setHint(Component.translatable("nutecclans.gui.ranks.name_hint"));
            field.setValue(pendingName);
            // Mirrors each keystroke into pendingName so the typed text survives a refresh.
            field.setResponder(v -> pendingName = v);
            screen.add(new ThemedButton(x, by + 20, (LEFT_W - 2) / 2, 15,
                    Component.translatable("nutecclans.gui.ranks.save"), ThemedButton.Style.PRIMARY, () -> {
                        // A name that is blank after strip closes the form without sending. CREATE
                        // also sends selected, which becomes NONE when nothing is selected.
                        String name = pendingName.strip();
                        if (!name.isEmpty()) {
                            send(mode == Mode.CREATE ? ClanService.RankOp.CREATE : ClanService.RankOp.RENAME,
                                    selected, name, 0, false);
                        }
                        mode = Mode.NONE;
                        screen.refresh();
                    }));
            screen.add(new ThemedButton(x + (LEFT_W + 2) / 2, by + 20, (LEFT_W - 2) / 2, 15,
                    Component.translatable("gui.cancel"), ThemedButton.Style.SECONDARY, () -> {
                        mode = Mode.NONE;
                        screen.refresh();
                    }));
            return;
        }

        boolean manage = view.viewerHas(RankPermission.MANAGE_RANKS);
        boolean reorder = view.viewerHas(RankPermission.REORDER_RANKS);
        boolean touchable = sel >= 0 && view.viewerCanTouchRank(sel);
        int size = view.ranks().size();

        // Row 1: create + rename. Create needs room for another rank and
        // authority over the current bottom rank.
        ThemedButton create = screen.add(new ThemedButton(x, by, bw, 15,
                Component.translatable("nutecclans.gui.ranks.new"), ThemedButton.Style.SECONDARY, () -> {
                    mode = Mode.CREATE;
                    pendingName = "";
                    screen.refresh();
                }));
        // size - 1 is the bottom rank's index; with 5 ranks and a maximum of 8, the viewer must be
        // able to touch rank 4.
        create.active = manage && size < view.maxRanks() && view.viewerCanTouchRank(size - 1);

        ThemedButton rename = screen.add(new ThemedButton(x + bw + 2, by, bw, 15,
                Component.translatable("nutecclans.gui.ranks.rename"), ThemedButton.Style.SECONDARY, () -> {
                    mode = Mode.RENAME;
                    // The index is looked up again at click time because the view may have changed
                    // since the button was built.
                    pendingName = view.ranks().get(selectedIndex(view)).name().getString();
                    screen.refresh();
                }));
        // The top rank is renameable by the owner.
        rename.active = manage && (touchable || (sel == 0 && view.viewerIsOwner()));

        // Delete: strictly-above, and never below 2 ranks.
        ThemedButton delete = screen.add(new ThemedButton(x + (bw + 2) * 2, by, bw, 15,
                Component.translatable("nutecclans.gui.ranks.delete"), ThemedButton.Style.DANGER,
                () -> confirmDelete(view)));
        // The button opens a confirmation dialog rather than sending directly.
        delete.active = manage && touchable && size > 2;

        // Row 2: reorder.
        int half = (LEFT_W - 2) / 2;
        ThemedButton up = screen.add(new ThemedButton(x, by + 18, half, 15,
                Component.translatable("nutecclans.gui.ranks.move_up"), ThemedButton.Style.SECONDARY,
                () -> send(ClanService.RankOp.MOVE_UP, selected, "", 0, false)));
        // Moving up swaps with the rank above, so the viewer also needs authority over that rank;
        // when sel is 1, this checks the top rank at index 0.
        up.active = reorder && touchable && view.viewerCanTouchRank(sel - 1);

        ThemedButton down = screen.add(new ThemedButton(x + half + 2, by + 18, half, 15,
                Component.translatable("nutecclans.gui.ranks.move_down"), ThemedButton.Style.SECONDARY,
                () -> send(ClanService.RankOp.MOVE_DOWN, selected, "", 0, false)));
        // Moving down is enabled whenever a rank exists below the selected one.
        down.active = reorder && touchable && sel + 1 < size;
    }

    private void confirmDelete(ClanGuiData.ClanView view) {
        // The rank is resolved and captured now, so the dialog and the packet both refer to the
        // rank that was named.
        int sel = selectedIndex(view);
        if (sel < 0) return;
        ClanGuiData.RankView rank = view.ranks().get(sel);
        Minecraft mc = screen.getMinecraft();
        mc.setScreen(new ConfirmScreen(confirmed -> {
            if (confirmed) {
                send(ClanService.RankOp.DELETE, rank.id(), "", 0, false);
                // Cleared so the next init picks a new default instead of pointing at the deleted
                // rank.
                selected = null;
            }
            // Returns to the clan screen whichever answer was given.
            mc.setScreen(screen);
        }, Component.translatable("nutecclans.gui.ranks.delete_title", rank.name()),
           Component.translatable("nutecclans.gui.ranks.delete_message", rank.memberCount()),
           Component.translatable("nutecclans.gui.ranks.delete"),
           Component.translatable("gui.cancel")));
    }

    // ------------------------------------------------------- permissions

    private void clampPermScroll() {
        // Keeps the offset within 0 to LINES.size() - visible; with 20 lines and 10 visible, that
        // is 0 to 10.
        permScroll = Math.max(0, Math.min(permScroll, Math.max(0, LINES.size() - visiblePermRows())));
    }

    private static boolean canToggle(ClanGuiData.ClanView view, int rankIndex, RankPermission p, boolean currentlyOn) {
        if (!view.viewerHas(RankPermission.EDIT_RANK_PERMISSIONS)) return false;
        if (!view.viewerCanTouchRank(rankIndex)) return false;
        // Granting needs the viewer to hold the permission; revoking doesn't.
        return currentlyOn || view.viewerHas(p);
    }

    @Override
    public boolean mouseScrolled(ClanGuiData.ClanView view, double mouseX, double mouseY, double scrollY) {
        if (mouseX < permX || mouseX >= permX + permW || mouseY < permY || mouseY >= permY + permH) return false;
        // Each notch moves exactly 3 rows whatever the delta, because signum drops the magnitude;
        // a positive scrollY (scrolling up) lowers the offset.
        permScroll -= (int) Math.signum(scrollY) * 3;
        clampPermScroll();
        return true;
    }

    @Override public boolean mouseClickedFirst(ClanGuiData.ClanView view, double mouseX, double mouseY) {
        // The bar lies inside the checklist's right edge, so it is tested here and claims the
        // press by returning true.
        if (permBar.hit(mouseX, mouseY)) { permScroll = permBar.press(mouseY, permScroll); return true; }
        return false;
    }

    @Override public boolean mouseDragged(ClanGuiData.ClanView view, double mouseX, double mouseY) {
        // Keeps following the pointer even after it leaves the bar, as long as the press lasts.
        if (permBar.dragging()) { permScroll = permBar.drag(mouseY); return true; }
        return false;
    }

    @Override public void mouseReleased(ClanGuiData.ClanView view) { permBar.release(); }

    @Override
    public boolean mouseClicked(ClanGuiData.ClanView view, double mouseX, double mouseY) {
        // Rank list selection.
        if (mouseX >= listX && mouseX < listX + LEFT_W && mouseY >= listY + 3 && mouseY < listY + listH) {
            // Rows start 3 px below listY; for example mouseY = listY + 35 gives 32 / 15 = 2, the
            // third rank.
            int index = (int) ((mouseY - listY - 3) / RANK_ROW_H);
            if (index >= 0 && index < view.ranks().size()) {
                selected = view.ranks().get(index).id();
                // Picking a rank abandons any naming form that was open.
                mode = Mode.NONE;
                permScroll = 0;
                screen.refresh();
                return true;
            }
            return false;
        }

        // Permission toggles.
        if (mouseX >= permX && mouseX < permX + permW && mouseY >= permY + 3 && mouseY < permY + permH) {
            int sel = selectedIndex(view);
            // The row is offset by the scroll position; with permScroll 4 and mouseY = permY + 33,
            // row = 4 + 2 = 6.
            int row = permScroll + (int) ((mouseY - permY - 3) / PERM_ROW_H);
            // Rejects the leftover pixels below the last fully shown row, which lie inside the
            // surface but hold no drawn row.
            if (sel < 0 || row < 0 || row >= LINES.size() || row >= permScroll + visiblePermRows()) return false;

            RankPermission p = LINES.get(row).permission();
            if (p == null) return false; // a category header
            // permissions is a bitmask, and each permission supplies its own bit.
            boolean on = (view.ranks().get(sel).permissions() & p.bit()) != 0;
            if (canToggle(view, sel, p, on)) {
                // Only the inverted value is requested; the toggle changes once a refreshed view
                // arrives. A locked row still returns true, so it takes the click.
                send(ClanService.RankOp.SET_PERMISSION, selected, "", p.ordinal(), !on);
            }
            return true;
        }
        return false;
    }

    // -------------------------------------------------------------- render

    @Override
    public void render(ClanScreen screen, GuiGraphics g, ClanGuiData.ClanView view, int x, int y,
                        int width, int height, int mouseX, int mouseY) {
        Font font = screen.font();
        int sel = selectedIndex(view);

        Theme.label(g, font, Component.translatable("nutecclans.gui.ranks.header",
                view.ranks().size(), view.maxRanks()), x, y);

        // --- rank list ---
        Theme.surface(g, listX, listY, LEFT_W, listH);
        int ry = listY + 3;
        // Stops once a row would overflow the list surface, so ranks past that point are not
        // drawn.
        for (int i = 0; i < view.ranks().size() && ry + RANK_ROW_H <= listY + listH; i++, ry += RANK_ROW_H) {
            ClanGuiData.RankView rank = view.ranks().get(i);
            boolean isSel = i == sel;
            if (isSel) {
                Theme.roundRect(g, listX + 3, ry, LEFT_W - 6, RANK_ROW_H, 4, Theme.accent(38));
            } else if (mouseX >= listX && mouseX < listX + LEFT_W && mouseY >= ry && mouseY < ry + RANK_ROW_H) {
                Theme.rowHover(g, listX + 3, ry, LEFT_W - 6, RANK_ROW_H);
            }
            // The top rank uses the accent colour, ranks the viewer can act on use normal text,
            // and the rest are muted.
            int color = i == 0 ? Theme.accentText()
                    : view.viewerCanTouchRank(i) ? Theme.TEXT : Theme.MUTED;
            // Reserves 27 px on the right for the member count.
            Theme.text(g, font, Theme.fit(font, rank.name().getString(), LEFT_W - 9 - 27), listX + 9, ry + 4, color);
            Theme.rightAligned(g, font, Component.literal(Integer.toString(rank.memberCount())),
                    listX + LEFT_W - 9, ry + 4, Theme.FAINT);
        }

        if (mode != Mode.NONE) {
            int by = listY + listH + 6;
            // Backdrop for the edit box row of the naming form.
            Theme.surface(g, x, by, LEFT_W, 18);
            // The edit box and buttons are real widgets.
        }

        // --- permission checklist ---
        if (sel < 0) return;
        ClanGuiData.RankView rank = view.ranks().get(sel);

        Component title = Component.translatable("nutecclans.gui.ranks.permissions_of", rank.name());
        Theme.label(g, font, title, permX, y);
        final Component note;
        // The top rank's note wins even when the viewer could otherwise edit.
        if (sel == 0) {
            note = Component.translatable("nutecclans.gui.ranks.top_locked");
        } else if (!view.viewerHas(RankPermission.EDIT_RANK_PERMISSIONS) || !view.viewerCanTouchRank(sel)) {
            note = Component.translatable("nutecclans.gui.ranks.read_only");
        } else {
            note = null;
        }
        if (note != null) Theme.rightAligned(g, font, note, permX + permW, y, Theme.FAINT);

        Theme.surface(g, permX, permY, permW, permH);

        int visible = visiblePermRows();
        int py = permY + 3;
        for (int row = permScroll; row < Math.min(LINES.size(), permScroll + visible); row++, py += PERM_ROW_H) {
            Line line = LINES.get(row);
            if (line.header() != null) {
                Theme.text(g, font, Component.translatable(line.header().translationKey(), Terms.singularCap()),
                        permX + 8, py + 3, Theme.FAINT);
                continue;
            }

            RankPermission p = line.permission();
            // The top rank is drawn with every box checked whatever its bits, and is never
            // editable.
            boolean on = sel == 0 || (rank.permissions() & p.bit()) != 0;
            boolean editable = sel != 0 && canToggle(view, sel, p, on);

            // Only editable rows highlight on hover, which matches rows whose clicks send a
            // packet.
            boolean hovered = editable
                    && mouseX >= permX && mouseX < permX + permW
                    && mouseY >= py && mouseY < py + PERM_ROW_H;
            if (hovered) Theme.rowHover(g, permX + 3, py, permW - 6, PERM_ROW_H);

            Theme.text(g, font,
                    Theme.fit(font, Component.translatable(p.translationKey(), Terms.singularCap()).getString(),
                            permW - 48),
                    permX + 16, py + 3, editable ? Theme.TEXT : Theme.MUTED);
            // Placed 12 px in from the right edge, which keeps it clear of the scrollbar at permW
            // - 5.
            drawToggle(g, permX + permW - 12 - TOGGLE_W, py + 2, on, editable);
        }

        permBar.draw(g, permScroll);
    }

    /**
     * The track colour encodes four states (on or off, editable or locked); the knob sits half a
     * track height in from whichever end matches the state.
     */
    private static void drawToggle(GuiGraphics g, int x, int y, boolean on, boolean editable) {
        int track;
        if (on) track = editable ? Theme.accent() : Theme.accent(0x66);
        else track = editable ? Theme.TRACK_HOVER : Theme.TRACK;
        Theme.roundRect(g, x, y, TOGGLE_W, TOGGLE_H, TOGGLE_H / 2f, track);

        float knobX = on ? x + TOGGLE_W - TOGGLE_H / 2f : x + TOGGLE_H / 2f;
        // Locked knobs keep their colour but have the alpha byte replaced: 0x99 when on, 0x66 when
        // off.
        int knob = on
                ? (editable ? Theme.onAccent() : Theme.onAccent() & 0x00FFFFFF | 0x99000000)
                : (editable ? Theme.TEXT : Theme.TEXT & 0x00FFFFFF | 0x66000000);
        Theme.circle(g, knobX, y + TOGGLE_H / 2f, 3f, knob);
    }
}
