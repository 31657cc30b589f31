/*
 * Sizes a centred panel from the window, draws its chrome, and shows either one clan tab's content
 * or, for a player without a group, a create/join view or a claims map. Each tab switch, data
 * update or browse scroll calls rebuildWidgets, which reruns init and rebuilds every widget from
 * the fields, so the selection, typed name and scroll position survive. In the create view,
 * widgets are added in initCreateView and the matching text is drawn in renderCreateView; both
 * take their positions from the same layout helpers. Input goes first to the shown tab, then to
 * the browse scrollbar, then to the widgets.
 */
package com.galnetec.nutecclans.client.gui;

import com.galnetec.nutecclans.data.JoinPolicy;
import com.galnetec.nutecclans.data.JoinRequest;
import com.galnetec.nutecclans.network.ClanGuiData;
import com.galnetec.nutecclans.network.ClanGuiRequests;
import com.galnetec.nutecclans.term.Terms;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The clan panel: a title bar over a row of tab segments, showing one {@link ClanTab}'s content.
 *
 * <p>Without a group it offers the create/invite/browse view and a map instead.
 * UI state (selected tab, pending name, scroll) lives on the screen, so {@link #setData}
 * keeps it across widget rebuilds.</p>
 *
 * <p>This class owns the chrome and the layout math; the per-surface behaviour lives in the
 * {@link ClanTab}s, which receive this screen so they can call {@link #add},
 * {@link #font()} and {@link #data()}.</p>
 */
public class ClanScreen extends Screen {
    /**
     * Panel size bounds; init computes the actual size from the window, and the window margin can
     * push it below these minimums.
     */
    private static final int MIN_W = 425;
    private static final int MIN_H = 300;
    private static final int MAX_W = 760;
    private static final float WIDTH_SHARE = 0.75F;
    private static final float HEIGHT_SHARE = 0.90F;
    private int panelW = MIN_W;
    private int panelH = MIN_H;

    /**
     * Inner margin between the panel edge and the title, segments and content.
     */
    private static final int PAD = 14;
    private static final int SEGMENT_H = 16;
    private static final int ROW_H = 14;

    /**
     * List order is the order of the segments; the first visible tab is the fallback selection.
     */
    private final List<ClanTab> tabs = List.of(
            new RosterTab(), new InfoTab(), new ClaimsTab(), new LandTab(),
            new BoardTab(), new LogsTab(), new GroupsTab(), new RanksTab(), new ControlTab());

    /**
     * Replaced as a whole by setData; every layout and render path reads it afresh.
     */
    private ClanGuiData data;
    /**
     * Kept across rebuilds; init resets it when the current view hides it.
     */
    private ClanTab currentTab;

    /** The claims map shown while not in a group. */
    private final ClaimsTab soloMap = new ClaimsTab();
    /**
     * Chooses between the join view and the map while solo; ignored once in a group.
     */
    private boolean soloMapShown;
    /**
     * Width of the pill track behind the segments, measured in init and drawn in renderBackground.
     */
    private int segmentsW;

    /**
     * Panel origin, recomputed in every init so resizing recentres the panel.
     */
    private int left;
    private int top;

    /**
     * Mirrors the name box so typed text survives widget rebuilds.
     */
    private String pendingName = "";
    /**
     * Index of the first group row shown in the browse list, kept in range by clampBrowseScroll.
     */
    private int browseScroll;
    private final ScrollBar browseBar = new ScrollBar();

    /** Pending invites shown above the browse list, capped at {@link #MAX_INVITE_ROWS}. */
    private static final int INVITE_ROW_H = 22;
    private static final int MAX_INVITE_ROWS = 3;

    private static final int BROWSE_ROW_H = 19;
    private static final int JOIN_BTN_W = 64;

    /**
     * Starts on the first tab; init later swaps it if that tab is hidden for the view.
     */
    public ClanScreen(ClanGuiData data) {
        super(Component.translatable("nutecclans.gui.title", Terms.pluralCap()));
        this.data = data;
        this.currentTab = tabs.get(0);
    }

    /**
     * Rebuilding reruns init against the new data while keeping tab, scroll and pending name.
     */
    public void setData(ClanGuiData newData) {
        this.data = newData;
        rebuildWidgets();
    }

    /** Registers a renderable widget for the tabs. */
    @SuppressWarnings("unchecked")
    public <T extends GuiEventListener & Renderable & NarratableEntry> T add(T widget) {
        // Returns the widget itself so callers can keep configuring it after registering.
        return addRenderableWidget(widget);
    }

    public Font font() {
        return font;
    }

    public ClanGuiData data() {
        return data;
    }

    public void refresh() {
        rebuildWidgets();
    }

    private boolean inGroup() {
        return data.clan().isPresent();
    }

    /** The tab whose content is shown: the selected one in a group, the map when chosen while solo. */
    private ClanTab shownTab() {
        // A null result means the create view is showing, which the input handlers use to route
        // events to the browse list.
        return inGroup() ? currentTab : (soloMapShown ? soloMap : null);
    }

    /**
     * Null while solo, so the solo map's methods receive a null view.
     */
    private ClanGuiData.ClanView shownView() {
        return data.clan().orElse(null);
    }

    private int contentX() {
        return left + PAD;
    }

    /**
     * The offset 62 clears the title row at PAD and the segment row at PAD + 20.
     */
    private int contentY() {
        // Below the title and the tab segments.
        return top + 62;
    }

    private int contentW() {
        return panelW - PAD * 2;
    }

    /**
     * Leaves PAD plus 12 pixels at the bottom for the status line; for example top 20 and panelH
     * 300 give 20 + 300 - 14 - 12 - 82 = 212.
     */
    private int contentH() {
        return top + panelH - PAD - 12 - contentY();
    }

    @Override
    protected void init() {
        // A 1920-wide window wants 1440, which MAX_W caps at 760; a 400-wide window wants 425 but
        // is then held to 400 - 16 = 384.
        int wantedW = Math.max(MIN_W, (int) (width * WIDTH_SHARE));
        panelW = Math.min(width - 16, Math.min(MAX_W, wantedW));
        panelH = Math.min(height - 16, Math.max(MIN_H, (int) (height * HEIGHT_SHARE)));
        left = (width - panelW) / 2;
        top = (height - panelH) / 2;

        // The accent follows the clan colour in a group and is white while solo.
        Theme.setAccent(inGroup() ? data.clan().get().color() : 0xFFFFFF);
        if (inGroup()) {
            Theme.setBackground(data.clan().get().background(), data.clan().get().backgroundAlpha());
        } else {
            Theme.setBackground(0x171A20, 242);
        }

        // Close button at the top right of the panel, placed before the solo branch so both
        // layouts have it.
        add(new ThemedButton(left + panelW - PAD - 12, top + 11, 14, 14,
                Component.translatable("gui.done"), ThemedButton.Style.CLOSE, this::onClose));

        if (!inGroup()) {
            // Browsing and creating are solo activities; a player with a group never sees this.
            // Segments, like in a group, switch between the join view and the map.
            int segX = left + PAD + 2;
            int segY = top + PAD + 20;
            // Two segments: index 0 is the join view, index 1 is the map.
            for (int i = 0; i < 2; i++) {
                boolean map = i == 1;
                Component label = Component.translatable(map ? "nutecclans.gui.tab.map" : "nutecclans.gui.tab.join");
                int w = font.width(label) + 22;
                add(new ThemedButton(segX, segY, w, SEGMENT_H, label, ThemedButton.Style.SEGMENT,
                        () -> {
                            // Rebuilding is what moves the selected highlight and swaps the
                            // content below.
                            soloMapShown = map;
                            rebuildWidgets();
                        })
                        .selected(soloMapShown == map));
                segX += w + 2;
            }
            // The difference is the button widths plus 2 per button; the extra 2 gives a right
            // margin that matches the 2-pixel inset on the left.
            segmentsW = (segX - (left + PAD + 2)) + 2;

            if (soloMapShown) {
                soloMap.init(this, null, contentX(), contentY(), contentW(), contentH());
            } else {
                initCreateView();
            }
            // Returns early so the group tab layout below never runs while solo.
            return;
        }

        ClanGuiData.ClanView view = data.clan().get();
        List<ClanTab> visible = tabs.stream().filter(t -> t.isVisible(view)).toList();
        // Falls back to the first visible tab when the selected one is hidden for this view.
        if (!visible.contains(currentTab)) currentTab = visible.get(0);

        // Named tabs can outgrow the panel, so their padding shrinks to share the row
        // rather than run off the right edge.
        int segX = left + PAD + 2;
        int segY = top + PAD + 20;
        int textW = 0;
        for (ClanTab tab : visible) textW += font.width(tab.title(view));
        // Shares leftover row width evenly as per-segment padding, clamped to 4..22; for example
        // contentW 397, 9 tabs and 300 px of text give (393 - 18 - 300) / 9 = 8. Math.max(1, ...)
        // avoids dividing by zero.
        int pad = Math.max(4, Math.min(22, ((contentW() - 4) - 2 * visible.size() - textW) / Math.max(1, visible.size())));

        for (ClanTab tab : visible) {
            int w = font.width(tab.title(view)) + pad;
            add(new ThemedButton(segX, segY, w, SEGMENT_H, tab.title(view), ThemedButton.Style.SEGMENT,
                    () -> {
                        // Each lambda captures its own tab, so the click selects that tab and then
                        // rebuilds.
                        currentTab = tab;
                        rebuildWidgets();
                    })
                    .selected(tab == currentTab));
            segX += w + 2;
        }
        segmentsW = (segX - (left + PAD + 2)) + 2;

        // The selected tab lays out its own widgets inside the content region after the segments
        // exist.
        currentTab.init(this, view, contentX(), contentY(), contentW(), contentH());
    }

    // --- Create-view layout helpers, shared between init() and rendering --------

    /** Height of the pending-invites block; zero keeps the browse list where it was. */
    private int invitesBlockH() {
        // For example 2 invites give 14 + 44 + 6 = 64, and 5 invites are capped to 3 rows, giving
        // 86.
        int n = Math.min(MAX_INVITE_ROWS, data.invites().size());
        return n == 0 ? 0 : 14 + n * INVITE_ROW_H + 6;
    }

    private int invitesY() {
        // Starts below the prompt and the 20-tall name surface at y + 13.
        return contentY() + 14 + 32;
    }

    private int browseListY() {
        // Matches the browse header drawn at y + 46 + the invite block, which leaves 20 pixels for
        // the header line.
        return contentY() + 66 + invitesBlockH();
    }

    private int browseListH() {
        return (contentY() + contentH()) - browseListY();
    }

    private int browseVisibleRows() {
        // For example a 146-tall list fits (146 - 6) / 19 = 7 rows; there is always at least one.
        return Math.max(1, (browseListH() - 6) / BROWSE_ROW_H);
    }

    /**
     * This only adds widgets. renderCreateView draws the matching text and surfaces from the same
     * helpers, so the two must keep the same offsets.
     */
    private void initCreateView() {
        int x = contentX();
        int y = contentY();
        int w = contentW();

        // The borderless box sits inside the surface that renderCreateView draws at y + 13 with
        // width w - 92.
        EditBox name = add(new EditBox(font, x + 8, y + 32 - 13, w - 92 - 12, 10, Component.translatable("nutecclans.gui.create.name")));
        name.setBordered(false);
        name.setTextColor(Theme.TEXT);
        name.setTextShadow(false);
        name.setMaxLength(ClanGuiRequests.MAX_NAME_CHARS);
        // The hint uses the configured group term.
        name.setHint(Component.translatable("nutecclans.gui.create.name_hint", Terms.singular()));
        // Restores text typed before the last rebuild; the responder is attached afterwards.
        name.setValue(pendingName);
        name.setResponder(v -> pendingName = v);

        add(new ThemedButton(x + w - 84, y + 13, 84, 20,
                Component.translatable("nutecclans.gui.create.button"), ThemedButton.Style.PRIMARY,
                () -> {
                    // Whitespace-only names are never sent to the server.
                    String value = pendingName.strip();
                    if (!value.isEmpty()) {
                        PacketDistributor.sendToServer(new ClanGuiRequests.Create(value));
                    }
                }));

        // Pending invitations above the directory.
        int rowY = invitesY() + 14;
        for (int i = 0; i < Math.min(MAX_INVITE_ROWS, data.invites().size()); i++) {
            ClanGuiData.InviteView invite = data.invites().get(i);
            // Buttons are 15 tall and sit 2 pixels into each 20-tall row surface.
            int by = rowY + 2;
            add(new ThemedButton(x + w - 6 - 58, by, 58, 15, Component.translatable("nutecclans.gui.invite.decline"),
                    ThemedButton.Style.SECONDARY,
                    () -> PacketDistributor.sendToServer(new ClanGuiRequests.RespondInvite(invite.clanId(), false))));
            // Accept sits 4 pixels left of Decline; both carry the invite's clan id.
            add(new ThemedButton(x + w - 6 - 58 - 4 - 58, by, 58, 15, Component.translatable("nutecclans.gui.invite.accept"),
                    ThemedButton.Style.PRIMARY,
                    () -> PacketDistributor.sendToServer(new ClanGuiRequests.RespondInvite(invite.clanId(), true))));
            rowY += INVITE_ROW_H;
        }

        // Clamping first matters because new data may hold fewer groups than the old scroll
        // position assumed.
        clampBrowseScroll();
        browseBar.layout(x + w - 5, browseListY() + 4, browseListH() - 8,
                data.groups().size(), browseVisibleRows());

        int ry = browseListY() + 3;
        // Buttons exist only for the rows in view, which is why a scroll change rebuilds the
        // widgets.
        for (int i = browseScroll; i < Math.min(data.groups().size(), browseScroll + browseVisibleRows()); i++) {
            ClanGuiData.GroupSummary group = data.groups().get(i);
            ThemedButton button = joinButton(group, joinButtonX(), ry + 2);
            // Closed groups get no button; the row shows invite-only text in its place.
            if (button != null) add(button);
            ry += BROWSE_ROW_H;
        }

        setInitialFocus(name);
    }

    /** Left edge of the Join/Request button column, shared with the column-header alignment. */
    private int joinButtonX() {
        return contentX() + contentW() - 12 - JOIN_BTN_W;
    }

    private ThemedButton joinButton(ClanGuiData.GroupSummary group, int bx, int by) {
        // A pending request takes priority over the join policy and offers a withdraw, sent as
        // JoinGroup with the flag set to true.
        if (group.requested()) {
            return new ThemedButton(bx, by, JOIN_BTN_W, 15,
                    Component.translatable("nutecclans.gui.browse.withdraw"), ThemedButton.Style.SECONDARY,
                    () -> PacketDistributor.sendToServer(new ClanGuiRequests.JoinGroup(group.id(), true, "")));
        }
        // The policy arrives as an ordinal in the summary and is mapped back here.
        JoinPolicy policy = JoinPolicy.byOrdinal(group.joinPolicy());
        if (policy == JoinPolicy.OPEN) {
            return new ThemedButton(bx, by, JOIN_BTN_W, 15,
                    Component.translatable("nutecclans.gui.browse.join"), ThemedButton.Style.PRIMARY,
                    () -> PacketDistributor.sendToServer(new ClanGuiRequests.JoinGroup(group.id(), false, "")));
        }
        if (policy == JoinPolicy.REQUESTS) {
            // Opens a one-line message editor with this screen as its parent; the stripped text is
            // sent with the join request.
            return new ThemedButton(bx, by, JOIN_BTN_W, 15,
                    Component.translatable("nutecclans.gui.browse.request"), ThemedButton.Style.PRIMARY,
                    () -> minecraft.setScreen(new TextEditScreen(this,
                            Component.translatable("nutecclans.gui.browse.request_title", Terms.singular(), group.name()),
                            Component.translatable("nutecclans.gui.browse.request_hint"), "",
                            JoinRequest.MAX_MESSAGE,
                            text -> PacketDistributor.sendToServer(new ClanGuiRequests.JoinGroup(group.id(), false, text.strip())))
                            .lines(1).saveLabel(Component.translatable("nutecclans.gui.browse.send"))));
        }
        // Closed: invitation only, so no button.
        return null;
    }

    /**
     * Rebuilds only when clamping leaves a different value, since each rebuild recreates every
     * widget.
     */
    private void setBrowseScroll(int value) {
        int before = browseScroll;
        browseScroll = value;
        clampBrowseScroll();
        if (browseScroll != before) rebuildWidgets();
    }

    private void clampBrowseScroll() {
        // For example 20 groups with 7 visible rows allow scroll values 0 to 13.
        int max = Math.max(0, data.groups().size() - browseVisibleRows());
        browseScroll = Math.max(0, Math.min(browseScroll, max));
    }

    private void renderCreateView(GuiGraphics g, int mouseX, int mouseY) {
        int x = contentX();
        int y = contentY();
        int w = contentW();

        Theme.label(g, font, Component.translatable("nutecclans.gui.create.prompt", Terms.singular()),
                x, y);
        // Surface behind the name box, sharing its offsets with initCreateView.
        Theme.surface(g, x, y + 13, w - 92, 20);

        // The header counts every invite, though at most MAX_INVITE_ROWS are listed.
        if (!data.invites().isEmpty()) {
            int iy = invitesY();
            Theme.label(g, font,
                    Component.translatable("nutecclans.gui.invite.header", data.invites().size()), x, iy);
            int rowY = iy + 14;
            for (int i = 0; i < Math.min(MAX_INVITE_ROWS, data.invites().size()); i++) {
                ClanGuiData.InviteView invite = data.invites().get(i);
                Theme.roundRect(g, x, rowY, w, 20, Theme.RADIUS_SMALL, Theme.SURFACE);
                Theme.dot(g, x + 10, rowY + 10, 2.5F, 0xFF000000 | invite.color());
                // The 220-pixel reserve leaves room for the inviter text and the two buttons.
                String name = Theme.fit(font, invite.clanName(), w - 220);
                Theme.text(g, font, name, x + 18, rowY + 6, Theme.TEXT);
                Theme.text(g, font, Component.translatable("nutecclans.gui.invite.from", invite.inviterName()),
                        x + 18 + font.width(name) + 8, rowY + 6, Theme.FAINT);
                rowY += INVITE_ROW_H;
            }
        }

        // Same position as invitesY plus the invite block, so the browse header moves down when
        // invites appear.
        int headY = y + 32 + 14 + invitesBlockH();
        Theme.label(g, font,
                Component.translatable("nutecclans.gui.browse.header", Terms.pluralCap(), data.groups().size()), x, headY);

        // Column header for the member counts, aligned with them left of the Join buttons.
        Component membersCol = Component.translatable("nutecclans.gui.browse.col.members");

        int listY = browseListY();
        int listH = browseListH();
        Theme.surface(g, x, listY, w, listH);

        if (data.groups().isEmpty()) {
            Theme.centered(g, font, Component.translatable("nutecclans.list.empty", Terms.plural()),
                    x + w / 2, listY + listH / 2 - 4, Theme.FAINT);
        } else {
            // The column header is drawn only when there are rows for it to label.
            Theme.rightAligned(g, font, membersCol, joinButtonX() - 10, headY, Theme.FAINT);
        }

        int visible = browseVisibleRows();
        int rowY = listY + 3;
        // Uses the same bounds as initCreateView so each text row lines up with its button.
        for (int i = browseScroll; i < Math.min(data.groups().size(), browseScroll + visible); i++) {
            ClanGuiData.GroupSummary group = data.groups().get(i);
            if (mouseX >= x && mouseX < x + w && mouseY >= rowY && mouseY < rowY + BROWSE_ROW_H) {
                Theme.rowHover(g, x + 3, rowY, w - 6, BROWSE_ROW_H);
            }
            int ty = rowY + 6;
            // OR-ing in full alpha makes the colour opaque, since the group colour carries no
            // alpha.
            Theme.dot(g, x + 10, rowY + BROWSE_ROW_H / 2.0F, 2.5F, 0xFF000000 | group.color());
            String name = Theme.fit(font, group.name(), w - 200);
            Theme.text(g, font, name, x + 18, ty, Theme.TEXT);
            if (group.requested()) {
                Theme.text(g, font, Component.translatable("nutecclans.gui.browse.requested"),
                        x + 18 + font.width(name) + 8, ty, Theme.GOOD);
            }
            Theme.rightAligned(g, font, Component.literal(Integer.toString(group.memberCount())),
                    joinButtonX() - 10, ty, Theme.MUTED);

            // Where the button would have been, so every row still aligns.
            if (!group.requested() && JoinPolicy.byOrdinal(group.joinPolicy()) == JoinPolicy.CLOSED) {
                Theme.centered(g, font, Component.translatable("nutecclans.gui.browse.invite_only"),
                        joinButtonX() + JOIN_BTN_W / 2, ty, Theme.FAINT);
            }
            rowY += BROWSE_ROW_H;
        }

        // Drawn last so the scrollbar sits over the row content.
        browseBar.draw(g, browseScroll);
    }

    // --- Frame ------------------------------------------------------------------

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Panel and pill track are background, so the widgets drawn by super.render appear on top.
        super.renderBackground(g, mouseX, mouseY, partialTick);
        Theme.panel(g, left, top, panelW, panelH);
        // Pill track the segments sit in.
        Theme.roundRect(g, left + PAD, top + PAD + 18, segmentsW, 20, 10, Theme.SURFACE);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Widgets are drawn first, and the text below is drawn over them.
        super.render(g, mouseX, mouseY, partialTick);

        int hx = left + PAD;
        int hy = top + PAD;
        if (inGroup()) {
            ClanGuiData.ClanView view = data.clan().get();
            Theme.dot(g, hx + 3, hy + 3.5F, 3.0F, Theme.accent());
            Theme.text(g, font, Theme.fit(font, view.name(), panelW - 140), hx + 11, hy, Theme.TEXT);
            Component rank = view.viewerRank();
            // The rank follows the name at its fitted width plus 8 pixels.
            Theme.text(g, font, rank, hx + 11 + font.width(Theme.fit(font, view.name(), panelW - 140)) + 8, hy, Theme.FAINT);

            // The overlay is drawn after the content so popovers can cover it.
            currentTab.render(this, g, view, contentX(), contentY(), contentW(), contentH(), mouseX, mouseY);
            currentTab.renderOverlay(this, g, view, mouseX, mouseY);
        } else {
            Theme.text(g, font, title, hx, hy, Theme.TEXT);
            if (soloMapShown) {
                soloMap.render(this, g, null, contentX(), contentY(), contentW(), contentH(), mouseX, mouseY);
                soloMap.renderOverlay(this, g, null, mouseX, mouseY);
            } else {
                renderCreateView(g, mouseX, mouseY);
            }
        }

        // Drawn in the strip that contentH reserves at the bottom, green for success and red for
        // an error.
        data.status().ifPresent(status ->
                Theme.centered(g, font, status, left + panelW / 2, top + panelH - PAD - 7,
                        data.statusError() ? Theme.BAD : Theme.GOOD));
    }

    // --- Input, delegated to whichever surface is showing ------------------------

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The shown tab gets first chance; the browse list scrolls only in the create view and
        // only under the cursor.
        if (shownTab() != null) {
            if (shownTab().mouseScrolled(shownView(), mouseX, mouseY, scrollY)) return true;
        } else if (mouseX >= contentX() && mouseX < contentX() + contentW()
                && mouseY >= browseListY() && mouseY < browseListY() + browseListH()) {
            // Each notch moves two rows, and scrolling up (positive) moves toward the top.
            setBrowseScroll(browseScroll - (int) Math.signum(scrollY) * 2);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // In this method the local left means the primary mouse button and shadows the panel's
        // left field.
        boolean left = button == 0;
        // Order: the tab's any-button hook, its left-click pre-hook, the scrollbar, the widgets,
        // and then the tab's fallback for unclaimed left clicks.
        if (shownTab() != null && shownTab().mousePressed(shownView(), mouseX, mouseY, button)) return true;
        if (left && shownTab() != null && shownTab().mouseClickedFirst(shownView(), mouseX, mouseY)) return true;
        // Only reachable in the create view, where the scrollbar is laid out.
        if (left && shownTab() == null && browseBar.hit(mouseX, mouseY)) {
            setBrowseScroll(browseBar.press(mouseY, browseScroll));
            return true;
        }
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        if (left && shownTab() != null) return shownTab().mouseClicked(shownView(), mouseX, mouseY);
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Dragging the scrollbar takes precedence and only applies in the create view.
        if (button == 0 && shownTab() == null && browseBar.dragging()) {
            setBrowseScroll(browseBar.drag(mouseY));
            return true;
        }
        if (shownTab() != null && shownTab().mouseDragged(shownView(), mouseX, mouseY)) return true;
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Always ends a scrollbar drag, whichever view is shown, so a release never leaves it
        // stuck.
        browseBar.release();
        if (shownTab() != null) shownTab().mouseReleased(shownView());
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the panel is open.
        return false;
    }
}
