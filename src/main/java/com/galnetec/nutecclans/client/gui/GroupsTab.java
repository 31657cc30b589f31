package com.galnetec.nutecclans.client.gui;

import com.galnetec.nutecclans.data.ClanService;
import com.galnetec.nutecclans.data.RankPermission;
import com.galnetec.nutecclans.data.Relation;
import com.galnetec.nutecclans.data.RelationType;
import com.galnetec.nutecclans.network.ClanGuiData;
import com.galnetec.nutecclans.network.ClanGuiData.GroupPage;
import com.galnetec.nutecclans.network.ClanGuiData.GroupSummary;
import com.galnetec.nutecclans.network.ClanGuiData.PageMember;
import com.galnetec.nutecclans.network.ClanGuiRequests;
import com.galnetec.nutecclans.term.Terms;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Split view over every group: the directory on the left, the selected group's page on the
 * right. Selecting a group requests its page from the server ({@link ClanGuiRequests.ViewGroup}).
 * Relation actions on the page need the manage-relations permission, and ending an alliance runs
 * through a {@link ConfirmScreen} first. Neutral reads grey, ally green.
 */
public final class GroupsTab implements ClanTab {

    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault());

    private static final int LEFT_W = 132;
    private static final int ROW_H = 15;
    // Member row: status dot and name on the left, rank in the second half of the pane.
    private static final int MEMBER_ROW_H = 12;
    private static final int ACTIONS_H = 42;

    /**
     * Cached once so the per-frame lookups don't copy values() each time.
     */
    private static final RelationType[] RELATIONS = RelationType.values();
    private static final Relation.Kind[] KINDS = Relation.Kind.values();

    private ClanScreen screen;
    /** The group whose page is on the right, or {@code null} before the first load. */
    private UUID selected;
    /** The last group whose page was requested, so the same page is not requested twice in a row. */
    private UUID requested;
    private int listScroll;
    private int memberScroll;
    /** Both lists are fixed-size panes, so their scroll is drawn rather than relying on the wheel alone. */
    private final ScrollBar listBar = new ScrollBar();
    private final ScrollBar memberBar = new ScrollBar();
    /** The statement wraps into as many rows as it takes, so the pane scrolls long ones. */
    private int statementScroll;
    private final ScrollBar statementBar = new ScrollBar();
    private int statementVisible = 3;

    // Geometry from init, reused by mouse handling so it always matches what was drawn.
    /** Where the statement block starts, and how tall it is, both scrolled by the statement bar. */
    private int statementY;
    private int statementH = 40;
    private int listX;
    private int listY;
    private int listH;
    private int pageX;
    private int pageW;
    private int membersY;
    private int membersH;

    private int visibleListRows() {
        // 6px is the 3px inset at top and bottom. Never fewer than 1, so the scroll clamps and bar
        // layout always have a positive page size.
        return Math.max(1, (listH - 6) / ROW_H);
    }

    private int visibleMemberRows() {
        return Math.max(1, (membersH - 6) / MEMBER_ROW_H);
    }

    /** Selects a group and requests its page from the server: the one network trip on the page. */
    private void select(UUID id) {
        selected = id;
        memberScroll = 0;
        statementScroll = 0;
        // init calls select on every refresh, so this guard keeps a re-layout from re-sending
        // ViewGroup. It only remembers the last request, so switching A, B, A asks for A again.
        if (!id.equals(requested)) {
            requested = id;
            PacketDistributor.sendToServer(new ClanGuiRequests.ViewGroup(id));
        }
    }

    private ClanGuiData.GroupPage page() {
        // A page for any other group counts as not loaded. Until the requested page arrives, the
        // pane shows the loading text rather than the previous group's details.
        return screen.data().page().filter(p -> p.id().equals(selected)).orElse(null);
    }

    private ClanGuiData.GroupSummary summary(UUID id) {
        for (ClanGuiData.GroupSummary group : screen.data().groups()) {
            if (group.id().equals(id)) {
                return group;
            }
        }
        return null;
    }

    @Override
    public Component title() {
        return Component.translatable("nutecclans.gui.tab.groups", Terms.pluralCap());
    }

    @Override
    public boolean isVisible(ClanGuiData.ClanView clan) {
        return true;
    }

    @Override
    public void init(ClanScreen screen, ClanGuiData.ClanView clan, int x, int y, int w, int h) {
        this.screen = screen;
        List<ClanGuiData.GroupSummary> groups = screen.data().groups();
        listX = x;
        listY = y + 12;
        listH = h - 12;
        pageX = x + LEFT_W + 10;
        pageW = w - LEFT_W - 10;

        int actions = ACTIONS_H;
        // The body under the page header is shared: the statement takes 45% of it (at least 40),
        // the members section takes the rest.
        int shared = h - 24 - 12 - 8 - 12 - actions - 4;
        statementH = Math.max(40, shared * 45 / 100);
        // Wrapping needs re-splitting whenever the width changes (the panel resizes), so the
        // whole layout recomputes every init, not just on first open.
        statementVisible = Math.max(3, (statementH - 8) / (screen.font().lineHeight + 2));
        // Must match the drawing offsets: the statement surface starts at y+36, then the 8px gap
        // and the 12px members label follow.
        membersY = y + 24 + 12 + statementH + 8 + 12;
        membersH = y + h - actions - 4 - membersY;

        // Default to the loaded page's group if it's still listed, otherwise the first group that
        // isn't the viewer's own, otherwise the first row: there is always a page to show when
        // there is a group at all.
        if (selected == null || summary(selected) == null) {
            // Prefer the page already received, so a re-init after a resize keeps showing it
            // without another request.
            UUID pick = screen.data().page().map(ClanGuiData.GroupPage::id)
                    .filter(id -> summary(id) != null).orElse(null);
            if (pick == null) {
                for (ClanGuiData.GroupSummary group : groups) {
                    if (!group.id().equals(clan.id())) {
                        pick = group.id();
                        break;
                    }
                }
            }
            if (pick == null && !groups.isEmpty()) {
                pick = groups.get(0).id();
            }
            // Clearing first means that with no pick at all, page() returns null and the pane
            // shows the loading text instead of a stale group.
            selected = null; // stays empty unless a pick is found
            if (pick != null) {
                select(pick);
            }
        }

        // The outer max(0, …) covers lists shorter than the pane, where size minus visible rows is
        // negative.
        listScroll = Math.max(0, Math.min(listScroll, groups.size() - visibleListRows()));
        listBar.layout(listX + LEFT_W - 5, listY + 4, listH - 8, groups.size(), visibleListRows());
        GroupPage p = page();
        int memberCount = p == null ? 0 : p.members().size();
        memberScroll = Math.max(0, Math.min(memberScroll, memberCount - visibleMemberRows()));
        memberBar.layout(pageX + pageW - 5, membersY + 4, membersH - 8, memberCount, visibleMemberRows());
        statementY = y + 24 + 12;
        int statementLineCount = p == null ? 0 : statementLines(p).size();
        statementScroll = Math.max(0, Math.min(statementScroll, statementLineCount - statementVisible));
        statementBar.layout(pageX + pageW - 5, statementY + 4, statementH - 8, statementLineCount, statementVisible);

        // The viewer's own group and viewers without the permission get no buttons. render draws
        // the reason text for the latter.
        if (p == null || p.id().equals(clan.id()) || !clan.viewerHas(RankPermission.MANAGE_RELATIONS)) {
            return; // neither pending offers nor actions make sense on these
        }
        addActions(clan, p, y + h - actions + 2);
    }

    /**
     * The action row: answers to a pending offer first, then what we can do to this group. Only
     * ending an alliance asks for confirmation before it lands.
     * Buttons right-align against the page's right edge and chain leftwards.
     */
    private void addActions(ClanGuiData.ClanView clan, GroupPage p, int ay) {
        // Clamp the wire value into the enum's range: a negative value maps to the first constant
        // and a large one to the last, instead of throwing.
        RelationType relation = RELATIONS[Math.max(0, Math.min(RELATIONS.length - 1, p.relation()))];
        // Row one: accept or decline an incoming offer, or cancel our own outgoing one.
        int banner = ay;
        int row2 = ay + 22;

        int x = pageX + pageW;
        // An incoming offer takes precedence: while one is pending, no cancel button is shown for
        // an outgoing offer.
        if (p.incoming() != ClanGuiData.NONE) {
            x = addButton(x, banner, "nutecclans.gui.groups.decline", ThemedButton.Style.SECONDARY,
                    ClanService.RelationOp.DECLINE, p, null);
            addButton(x, banner, "nutecclans.gui.groups.accept", ThemedButton.Style.PRIMARY,
                    ClanService.RelationOp.ACCEPT, p, null);
        } else if (p.outgoing() != ClanGuiData.NONE) {
            addButton(x, banner, "nutecclans.gui.groups.cancel", ThemedButton.Style.SECONDARY,
                    ClanService.RelationOp.CANCEL, p, null);
        }

        // Row two: what we can do. Anything already on offer in the row above is not repeated here.
        x = pageX + pageW;
        // Each entry is {translation key, style, op, confirm key or null}, cast back by position
        // below.
        List<Object[]> actions = new java.util.ArrayList<>();
        switch (relation) {
            case NEUTRAL -> actions.add(new Object[]{"nutecclans.gui.groups.propose_ally",
                    ThemedButton.Style.SECONDARY, ClanService.RelationOp.PROPOSE_ALLY, null});
            case ALLY -> actions.add(new Object[]{"nutecclans.gui.groups.end_ally",
                    ThemedButton.Style.DANGER, ClanService.RelationOp.END, "end_ally"});
            default -> { } // other relations offer no action here
        }
        for (Object[] a : actions) {
            ClanService.RelationOp op = (ClanService.RelationOp) a[2];
            // Bounds-check the outgoing kind before indexing. Since proposalOp always returns
            // PROPOSE_ALLY, any outgoing offer hides the propose button.
            if (p.outgoing() != ClanGuiData.NONE && p.outgoing() < KINDS.length
                    && proposalOp(KINDS[p.outgoing()]) == op) {
                // Already on offer in the row above. proposeAlly is the only proposal, so this
                // hides propose_ally once the offer is out.
                continue;
            }
            x = addButton(x, row2, (String) a[0], (ThemedButton.Style) a[1], op, p, (String) a[3]);
        }
    }

    // The op that would re-file an existing outgoing proposal of this kind. proposeAlly is the
    // only proposal, so every kind maps to it.
    private static ClanService.RelationOp proposalOp(Relation.Kind kind) {
        return ClanService.RelationOp.PROPOSE_ALLY;
    }

    private int addButton(int rightEdge, int y, String key, ThemedButton.Style style,
            ClanService.RelationOp op, GroupPage p, String confirmKey) {
        Component label = Component.translatable(key);
        // 12px of horizontal padding around the label text.
        int w = screen.font().width(label) + 12;
        int x = rightEdge - w;
        screen.add(new ThemedButton(x, y, w, 18, label, style, () -> {
            if (confirmKey == null) {
                send(p, op);
                return;
            }
            Minecraft mc = screen.getMinecraft();
            // Either answer returns to this screen; only a confirmed answer sends the request.
            mc.setScreen(new ConfirmScreen(confirmed -> {
                if (confirmed) {
                    send(p, op);
                }
                mc.setScreen(screen);
            },
                    Component.translatable("nutecclans.gui.groups.confirm." + confirmKey + "_title", p.name()),
                    Component.translatable("nutecclans.gui.groups.confirm." + confirmKey + "_message",
                            p.name(), Terms.singular()),
                    label, Component.translatable("gui.cancel")));
        }));
        // Leave a 3px gap so the next button chains to the left of this one.
        return x - 3;
    }

    private static void send(GroupPage p, ClanService.RelationOp op) {
        // The op travels as its ordinal, so RelationOp must keep the same declaration order on
        // both sides of the connection.
        PacketDistributor.sendToServer(
                new ClanGuiRequests.RelationRequest(p.id(), op.ordinal()));
    }

    @Override
    public boolean mouseClickedFirst(ClanGuiData.ClanView clan, double mouseX, double mouseY) {
        // The scroll bars get first claim on a press, so a click on a bar over the directory never
        // selects a row.
        if (listBar.hit(mouseX, mouseY)) {
            listScroll = listBar.press(mouseY, listScroll);
            return true;
        }
        if (memberBar.hit(mouseX, mouseY)) {
            memberScroll = memberBar.press(mouseY, memberScroll);
            return true;
        }
        if (statementBar.hit(mouseX, mouseY)) {
            statementScroll = statementBar.press(mouseY, statementScroll);
            return true;
        }
        return false;
    }

    /** Re-wrap the statement to the pane width (cheap, and correct across resizes). */
    private List<net.minecraft.util.FormattedCharSequence> statementLines(GroupPage p) {
        // Split width is the pane less the 8px text inset and room for the scroll bar. An empty
        // statement yields no lines, which leaves the bar with nothing to scroll.
        return p.statement().isEmpty() ? List.of()
                : screen.font().split(Component.literal(p.statement()), pageW - 22);
    }

    @Override
    public boolean mouseDragged(ClanGuiData.ClanView clan, double mouseX, double mouseY) {
        if (listBar.dragging()) {
            listScroll = listBar.drag(mouseY);
            return true;
        }
        if (memberBar.dragging()) {
            memberScroll = memberBar.drag(mouseY);
            return true;
        }
        if (statementBar.dragging()) {
            statementScroll = statementBar.drag(mouseY);
            return true;
        }
        return false;
    }

    @Override
    public void mouseReleased(ClanGuiData.ClanView clan) {
        listBar.release();
        memberBar.release();
        statementBar.release();
    }

    @Override
    public boolean mouseScrolled(ClanGuiData.ClanView clan, double mouseX, double mouseY, double scrollY) {
        // One wheel notch moves the directory and the member list by two rows. The statement below
        // moves by a single line.
        int clicks = (int) Math.signum(scrollY) * 2;
        // The scroll lands on the directory, the member list or the statement depending on which pane it's over.
        if (mouseX >= listX && mouseX < listX + LEFT_W && mouseY >= listY && mouseY < listY + listH) {
            int max = Math.max(0, screen.data().groups().size() - visibleListRows());
            listScroll = Math.max(0, Math.min(max, listScroll - clicks));
            return true;
        }
        GroupPage p = page();
        if (p != null && mouseX >= pageX && mouseX < pageX + pageW
                && mouseY >= membersY && mouseY < membersY + membersH) {
            int max = Math.max(0, p.members().size() - visibleMemberRows());
            memberScroll = Math.max(0, Math.min(max, memberScroll - clicks));
            return true;
        }
        if (p != null && mouseX >= pageX && mouseX < pageX + pageW
                && mouseY >= statementY && mouseY < statementY + statementH) {
            int max = Math.max(0, statementLines(p).size() - statementVisible);
            statementScroll = Math.max(0, Math.min(max, statementScroll - (int) Math.signum(scrollY)));
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseClicked(ClanGuiData.ClanView clan, double mouseX, double mouseY) {
        if (mouseX < listX || mouseX >= listX + LEFT_W || mouseY < listY + 3 || mouseY >= listY + listH) {
            return false;
        }
        // Rows start 3px below listY, matching rowY in render, so the click maps to the same row
        // that was drawn.
        int offset = (int) ((mouseY - listY - 3) / ROW_H);
        int index = listScroll + offset;
        List<GroupSummary> groups = screen.data().groups();
        // Rejects the leftover strip below the last full row and the empty space past the end of
        // the list.
        if (offset >= visibleListRows() || index >= groups.size()) {
            return false;
        }
        select(groups.get(index).id());
        // A re-init is needed so the action buttons are rebuilt for the new group's relation and
        // offers.
        screen.refresh(); // re-init to lay out the newly-selected group's page
        return true;
    }

    private static int relationColor(RelationType relation) {
        // ALLY reads GOOD; everything else stays FAINT.
        return switch (relation) {
            case ALLY -> Theme.GOOD;
            default -> Theme.FAINT;
        };
    }

    @Override
    public void render(ClanScreen screen, GuiGraphics g, ClanGuiData.ClanView clan,
            int x, int y, int w, int h, int mouseX, int mouseY) {
        var font = screen.font();
        List<GroupSummary> groups = screen.data().groups();

        Theme.label(g, font, Component.translatable("nutecclans.gui.browse.header",
                Terms.pluralCap(), groups.size()), x, y);

        // Directory
        Theme.surface(g, listX, listY, LEFT_W, listH);
        int rowY = listY + 3;
        for (int i = listScroll; i < Math.min(groups.size(), listScroll + visibleListRows()); i++) {
            GroupSummary group = groups.get(i);
            boolean isSelected = group.id().equals(selected);
            if (isSelected) {
                Theme.roundRect(g, listX + 3, rowY, LEFT_W - 6, ROW_H, 4, Theme.accent(0x26));
            } else if (mouseX >= listX && mouseX < listX + LEFT_W - 8 && mouseY >= rowY && mouseY < rowY + ROW_H) {
                Theme.rowHover(g, listX + 3, rowY, LEFT_W - 6, ROW_H);
            }
            // Group colours are plain RGB; OR-ing in full alpha keeps them from drawing
            // transparent.
            Theme.dot(g, listX + 10, rowY + ROW_H / 2f, 2.5f, 0xFF000000 | group.color());

            boolean own = group.id().equals(clan.id());
            RelationType relation = RELATIONS[Math.max(0, Math.min(RELATIONS.length - 1, group.relation()))];
            // The badge is drawn after, the name fitted to what's left of it: a long group name
            // otherwise draws on top of "Ally".
            Component badge = own ? Component.translatable("nutecclans.gui.groups.you")
                    : relation == RelationType.NEUTRAL ? null
                    : Component.translatable(relation.translationKey());
            // Neutral groups have no badge, so their names get the full width.
            int badgeW = badge == null ? 0 : font.width(badge) + 6;
            Theme.text(g, font, Theme.fit(font, group.name(), LEFT_W - 30 - badgeW),
                    listX + 18, rowY + 4, Theme.TEXT);
            if (badge != null) {
                Theme.rightAligned(g, font, badge, listX + LEFT_W - 10, rowY + 4,
                        own ? Theme.FAINT : relationColor(relation));
            }
            // Pending offer, inward: a small accent dot before the badge.
            if (group.incoming() != ClanGuiData.NONE) {
                // Sits just left of the badge, or at the right edge when there is no badge.
                Theme.dot(g, listX + LEFT_W - 12 - badgeW, rowY + ROW_H / 2f, 2f,
                        Theme.accent());
            }
            rowY += ROW_H;
        }
        listBar.draw(g, listScroll);

        GroupPage p = page();
        if (p == null) {
            Theme.text(g, font,
                    Component.translatable("nutecclans.gui.groups.loading", Terms.singular()),
                    pageX, y + 20, Theme.FAINT);
            return;
        }

        boolean own = p.id().equals(clan.id());
        RelationType relation = RELATIONS[Math.max(0, Math.min(RELATIONS.length - 1, p.relation()))];

        // Header: colour swatch, name, relation to us / "your group"
        Theme.dot(g, pageX + 3, y + 3.5f, 3f, 0xFF000000 | p.color());
        Theme.text(g, font, Theme.fit(font, p.name(), pageW - 110), pageX + 11, y, Theme.TEXT);
        Component status = own
                ? Component.translatable("nutecclans.gui.groups.yours", Terms.singular())
                : Component.translatable("nutecclans.gui.groups.status." + relation.id());
        Theme.rightAligned(g, font, status, pageX + pageW, y,
                own ? Theme.FAINT : relationColor(relation));

        // A non-positive creation time is shown as "-". Dates are formatted in the local system
        // time zone.
        String founded = p.createdAt() > 0 ? DATE.format(Instant.ofEpochMilli(p.createdAt())) : "-";
        Theme.text(g, font, Component.translatable("nutecclans.gui.groups.meta",
                p.ownerName(), founded), pageX, y + 12, Theme.FAINT);

        // Statement followed by the member list
        int sy = y + 24;
        Theme.label(g, font, Component.translatable("nutecclans.gui.info.statement"), pageX, sy);
        Theme.surface(g, pageX, sy + 12, pageW, statementH);
        if (p.statement().isEmpty()) {
            Theme.text(g, font, Component.translatable("nutecclans.gui.groups.no_statement"),
                    pageX + 8, sy + 18, Theme.FAINT);
        } else {
            List<net.minecraft.util.FormattedCharSequence> lines = statementLines(p);
            for (int i = statementScroll; i < Math.min(lines.size(), statementScroll + statementVisible); i++) {
                g.drawString(font, lines.get(i), pageX + 8,
                        sy + 17 + (i - statementScroll) * (font.lineHeight + 2), Theme.TEXT, false);
            }
            statementBar.draw(g, statementScroll);
        }

        long onlineCount = p.members().stream().filter(PageMember::online).count();
        int my = membersY;
        Theme.label(g, font, Component.translatable("nutecclans.gui.groups.members",
                p.members().size(), onlineCount), pageX, my - 12);
        // The member list gets a surface of its own to scroll within.
        Theme.surface(g, pageX, membersY, pageW, membersH);
        my = membersY + 3;
        for (int i = memberScroll; i < Math.min(p.members().size(), memberScroll + visibleMemberRows()); i++) {
            PageMember m = p.members().get(i);
            Theme.dot(g, pageX + 10, my + MEMBER_ROW_H / 2f, 2f,
                    m.online() ? Theme.GOOD : Theme.OFFLINE_DOT);
            Theme.text(g, font, Theme.fit(font, m.name(), pageW / 2 - 24), pageX + 18, my + 2,
                    m.online() ? Theme.TEXT : Theme.MUTED);
            Theme.text(g, font, m.rank(), pageX + pageW / 2, my + 2, Theme.MUTED);
            my += MEMBER_ROW_H;
        }
        memberBar.draw(g, memberScroll);

        int ay = y + h - ACTIONS_H + 2;
        // Offers and the permission notice only concern other groups.
        if (own) {
            return; // no relation with our own group
        }
        // A pending offer in either direction is the thing most worth saying.
        if (p.incoming() != ClanGuiData.NONE) {
            Theme.text(g, font, Component.translatable("nutecclans.gui.groups.offer_in",
                    Component.translatable("nutecclans.relation.kind." + KINDS[p.incoming()].id())),
                    pageX, ay + 5, Theme.accentText());
        } else if (p.outgoing() != ClanGuiData.NONE) {
            Theme.text(g, font, Component.translatable("nutecclans.gui.groups.offer_out",
                    Component.translatable("nutecclans.relation.kind." + KINDS[p.outgoing()].id())),
                    pageX, ay + 5, Theme.FAINT);
        }
        if (!clan.viewerHas(RankPermission.MANAGE_RELATIONS)) {
            Theme.text(g, font, Component.translatable("nutecclans.gui.groups.no_relation_permission"),
                    pageX, ay + 27, Theme.FAINT);
        }
    }
}
