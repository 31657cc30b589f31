/*
 * Draws the clan info tab: a row of four fact cards (owner, viewer rank, member and online counts,
 * founding date) above a scrollable page with MOTD, information and statement sections. init
 * caches the page geometry, measures each section's wrapped height into sectionTop and boxH,
 * clamps scroll, lays out the scroll bar and adds edit buttons; render then draws from those
 * cached values. Wheel and scroll bar input all go through scrollTo, which clamps the offset and
 * calls screen.refresh only when it changes. Edit buttons open a TextEditScreen whose result is
 * sent to the server as an EditText request carrying the field's ordinal.
 */
package com.galnetec.nutecclans.client.gui;

import com.galnetec.nutecclans.config.ClanConfig;
import com.galnetec.nutecclans.data.ClanService;
import com.galnetec.nutecclans.data.RankPermission;
import com.galnetec.nutecclans.network.ClanGuiData;
import com.galnetec.nutecclans.network.ClanGuiData.ClanView;
import com.galnetec.nutecclans.network.ClanGuiRequests;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

/** Overview with clan facts plus MOTD, information, and statement sections. */
public final class InfoTab implements ClanTab {

    /**
     * An Instant has no date fields of its own, so the pattern needs the system zone to format
     * createdAt.
     */
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault());
    /**
     * Card height; init starts the scrollable page CARD_H + 8 pixels below the top of the area.
     */
    private static final int CARD_H = 30;
    private static final int PAD_X = 8;
    private static final int PAD_Y = 6;
    private static final int HEADER_H = 13;
    private static final int SECTION_GAP = 10;
    private static final int GUTTER = 9;
    /**
     * Pixels moved per wheel event, since mouseScrolled uses only the sign of the delta.
     */
    private static final int WHEEL_STEP = 12;

    /**
     * Ties a field to its header key, to the placeholder key shown when the text is empty (also
     * the editor's hint), and to the permission needed to edit it.
     */
    private record Section(ClanService.InfoField field, String labelKey,
                           String emptyKey, RankPermission permission) {}

    /**
     * Array order is the top-to-bottom order, and indexes here match sectionTop and boxH.
     */
    private static final Section[] SECTIONS = {
            new Section(ClanService.InfoField.MOTD, "nutecclans.gui.info.motd",
                    "nutecclans.gui.info.no_motd", RankPermission.EDIT_MOTD),
            new Section(ClanService.InfoField.DESCRIPTION, "nutecclans.gui.info.information",
                    "nutecclans.gui.info.no_description", RankPermission.EDIT_DESCRIPTION),
            new Section(ClanService.InfoField.STATEMENT, "nutecclans.gui.info.statement",
                    "nutecclans.gui.info.no_statement", RankPermission.EDIT_STATEMENT)
    };

    /**
     * Set by init; lineH, lines and scrollTo dereference it, so they need init to have run first.
     */
    private ClanScreen screen;
    /**
     * Pixel offset into the page content, kept within 0..maxScroll; it survives init calls and is
     * re-clamped there.
     */
    private int scroll;
    private final ScrollBar bar = new ScrollBar();

    /** Info-page scrolling geometry, computed in init from the current view. */
    private int pageX, pageY, pageW, pageH, contentH;
    /**
     * Filled by init, so render depends on init having run for the same view.
     */
    private final int[] sectionTop = new int[SECTIONS.length];
    /**
     * Height in pixels of each section's text box, below its header.
     */
    private final int[] boxH = new int[SECTIONS.length];

    @Override
    public Component title() {
        return Component.translatable("nutecclans.gui.tab.info");
    }

    @Override
    public boolean isVisible(ClanView view) {
        return true;
    }

    private static String text(ClanView view, ClanService.InfoField field) {
        return switch (field) {
            case MOTD -> view.motd();
            case DESCRIPTION -> view.description();
            case STATEMENT -> view.statement();
        };
    }

    /**
     * Length limit handed to the editor, read from config with 200, 500 or 300 passed to getOr.
     */
    private static int maxChars(ClanService.InfoField field) {
        return switch (field) {
            case MOTD -> ClanConfig.getOr(ClanConfig.MOTD_MAX_LENGTH::get, 200);
            case DESCRIPTION -> ClanConfig.getOr(ClanConfig.DESCRIPTION_MAX_LENGTH::get, 500);
            case STATEMENT -> ClanConfig.getOr(ClanConfig.STATEMENT_MAX_LENGTH::get, 300);
        };
    }

    /**
     * Font line height plus 2px leading; box heights subtract the leading of the last line.
     */
    private int lineH() {
        return screen.font().lineHeight + 2;
    }

    /**
     * Box width leaves GUTTER free at the right so the scroll bar, drawn 5px from the page edge,
     * does not overlap the boxes.
     */
    private int boxW() {
        return pageW - GUTTER;
    }

    private List<FormattedCharSequence> lines(ClanView view, int section) {
        String s = text(view, SECTIONS[section].field());
        // Empty text yields no lines, which is what makes render draw the emptyKey placeholder.
        // The wrap width leaves PAD_X on both sides of the box.
        return s.isEmpty() ? List.of()
                : screen.font().split(Component.literal(s), boxW() - PAD_X * 2);
    }

    /**
     * Zero when the content fits, which pins scroll at 0.
     */
    private int maxScroll() {
        return Math.max(0, contentH - pageH);
    }

    @Override
    public void init(ClanScreen screen, ClanView view, int x, int y, int width, int height) {
        this.screen = screen;
        // Cache the info-page geometry for scrolling.
        pageX = x;
        // The 8 is the gap under the cards.
        pageY = y + CARD_H + 8; // below the card row
        pageW = width;
        pageH = y + height - pageY;
        int top = 0;
        for (int i = 0; i < SECTIONS.length; i++) {
            sectionTop[i] = top;
            // An empty section still reserves one line for its placeholder.
            int n = Math.max(1, lines(view, i).size());
            // With a 9px font lineH is 11, so three lines give 12 + 33 - 2 = 43px and an empty
            // section gives 21px.
            boxH[i] = PAD_Y * 2 + n * lineH() - 2;
            top += HEADER_H + boxH[i] + SECTION_GAP;
        }
        // The last section has no gap below it; three empty sections give 3 × (13 + 21 + 10) - 10
        // = 122.
        contentH = top - SECTION_GAP;
        // Shorter content after a view change can leave scroll beyond the new maximum, so it is
        // clamped here.
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
        bar.layout(pageX + pageW - 5, pageY + 2, pageH - 4, contentH, pageH);

        // One edit button per editable section whose header is on screen.
        for (int i = 0; i < SECTIONS.length; i++) {
            Section s = SECTIONS[i];
            // Buttons are placed for the current scroll only. They are added only while the section
            // header (2px below the button's top) and the button's bottom lie inside the page.
            int by = pageY + sectionTop[i] - scroll - 2;
            // by + 2 is the header's top, so a button is skipped once its header scrolls above the
            // page or its 12px bottom passes the page's lower edge.
            if (!view.viewerHas(s.permission()) || by + 2 < pageY || by + 12 > pageY + pageH) continue;
            Component title = Component.translatable("nutecclans.gui.edit.title",
                    Component.translatable(s.labelKey()));
            screen.add(new ThemedButton(pageX + boxW() - 14, by, 14, 12,
                    title, ThemedButton.Style.EDIT, () -> {
                // The editor is prefilled from the view captured when init ran, not from any later
                // view.
                screen.getMinecraft().setScreen(new TextEditScreen(screen, title,
                        Component.translatable(s.emptyKey()), text(view, s.field()),
                        maxChars(s.field()),
                        value -> PacketDistributor.sendToServer(
                                new ClanGuiRequests.EditText(s.field().ordinal(), value))));
            }));
        }
    }

    /**
     * Bounds are half-open, so the right and bottom edge pixels count as outside.
     */
    private boolean onPage(double mouseX, double mouseY) {
        return mouseX >= pageX && mouseX < pageX + pageW
                && mouseY >= pageY && mouseY < pageY + pageH;
    }

    private void scrollTo(int value) {
        int next = Math.max(0, Math.min(maxScroll(), value));
        if (next != scroll) {
            scroll = next;
            screen.refresh();
        }
    }

    @Override
    public boolean mouseScrolled(ClanView view, double mouseX, double mouseY, double scrollY) {
        if (!onPage(mouseX, mouseY)) return false;
        // A positive scrollY (wheel up) subtracts 12, moving toward the top; scrollTo clamps the
        // result.
        scrollTo(scroll - (int) Math.signum(scrollY) * WHEEL_STEP);
        return true;
    }

    @Override
    public boolean mouseClickedFirst(ClanView view, double mouseX, double mouseY) {
        // The bar checks the click before other handlers; press returns the new scroll value for
        // the press point.
        if (bar.hit(mouseX, mouseY)) {
            scrollTo(bar.press(mouseY, scroll));
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(ClanView view, double mouseX, double mouseY) {
        if (bar.dragging()) {
            scrollTo(bar.drag(mouseY));
            return true;
        }
        return false;
    }

    @Override
    public void mouseReleased(ClanView view) {
        bar.release();
    }

    @Override
    public void render(ClanScreen screen, GuiGraphics g, ClanView view,
                        int x, int y, int width, int height, int mouseX, int mouseY) {
        Font font = screen.font();
        // Counts only members flagged online; the card shows it next to the total.
        long online = view.members().stream().filter(ClanGuiData.MemberView::online).count();

        int gap = 6;
        // Four cards share the width with three 6px gaps; a width of 300 gives (300 - 18) / 4 =
        // 70, with any remainder dropped.
        int cardW = (width - gap * 3) / 4;
        // A createdAt of zero or less shows "-" instead of a date.
        String founded = view.createdAt() > 0L
                ? DATE.format(Instant.ofEpochMilli(view.createdAt())) : "-";
        card(g, font, x, y, cardW, "nutecclans.gui.info.owner",
                Component.literal(view.ownerName()));
        card(g, font, x + (cardW + gap), y, cardW, "nutecclans.gui.info.your_rank",
                view.viewerRank());
        card(g, font, x + (cardW + gap) * 2, y, cardW, "nutecclans.gui.info.members",
                Component.translatable("nutecclans.gui.info.members_value",
                        view.members().size(), online));
        card(g, font, x + (cardW + gap) * 3, y, cardW, "nutecclans.gui.info.founded",
                Component.literal(founded));

        // The remaining sections are scrollable, with the scrollbar pinned to the page's
        // right edge and clear of the section boxes.
        g.enableScissor(pageX, pageY, pageX + pageW, pageY + pageH);
        for (int i = 0; i < SECTIONS.length; i++) {
            Section s = SECTIONS[i];
            // Header top in screen space; the box starts HEADER_H below it.
            int hy = pageY + sectionTop[i] - scroll;
            int by = hy + HEADER_H;
            // Skips a section only when its box ends above the page or its header starts below it;
            // partly visible ones are drawn and clipped by the scissor.
            if (by + boxH[i] < pageY || hy > pageY + pageH) continue;

            Component label = Component.translatable(s.labelKey());
            Theme.label(g, font, label, pageX, hy);
            // The statement gets the public hint, the other two sections the members hint.
            String hintKey = s.field() == ClanService.InfoField.STATEMENT
                    ? "nutecclans.gui.info.public_hint"
                    : "nutecclans.gui.info.members_hint";
            Theme.text(g, font, Component.translatable(hintKey),
                    pageX + font.width(label) + 6, hy, Theme.FAINT);
            Theme.surface(g, pageX, by, boxW(), boxH[i]);
            List<FormattedCharSequence> lines = lines(view, i);
            if (lines.isEmpty()) {
                Theme.text(g, font, Component.translatable(s.emptyKey()),
                        pageX + PAD_X, by + PAD_Y, Theme.FAINT);
            } else {
                // Only MOTD lines use the theme accent colour.
                int color = s.field() == ClanService.InfoField.MOTD ? Theme.accentText() : Theme.TEXT;
                int ly = by + PAD_Y;
                for (FormattedCharSequence line : lines) {
                    // Clip each wrapped line to the visible region, too.
                    if (ly + lineH() >= pageY && ly <= pageY + pageH)
                        g.drawString(font, line, pageX + PAD_X, ly, color, false);
                    // Advances for every line, drawn or not, so lines below keep their positions.
                    ly += lineH();
                }
            }
        }
        // The scissor is closed before the bar is drawn, so the bar is not clipped by it.
        g.disableScissor();
        bar.draw(g, scroll);
    }

    private static void card(GuiGraphics g, Font font, int x, int y, int w,
                             String labelKey, Component value) {
        Theme.surface(g, x, y, w, CARD_H);
        Theme.text(g, font, Component.translatable(labelKey), x + 7, y + 6, Theme.FAINT);
        // The value is trimmed to the card width minus 7px of padding on each side.
        Theme.text(g, font, Theme.fit(font, value.getString(), w - 14), x + 7, y + 17, Theme.TEXT);
    }
}
