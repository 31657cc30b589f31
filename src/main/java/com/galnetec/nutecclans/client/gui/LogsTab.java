/*
 * Shows the clan's audit log or container log as a scrollable, filterable list fetched from the
 * server. Incoming LogsData replaces a static cache through handle. The view, time range, filter
 * texts and request timestamp are also static, so they persist across instances of the tab. init
 * picks a permitted view, asks for data, and builds the view, refresh, filter and range controls.
 * render filters the cached lines, clamps the scroll offset and draws each visible row as time,
 * actor and translated text, colored by entry type.
 */
package com.galnetec.nutecclans.client.gui;

import com.galnetec.nutecclans.data.RankPermission;
import com.galnetec.nutecclans.network.ClanGuiData;
import com.galnetec.nutecclans.network.ClanGuiRequests;
import com.galnetec.nutecclans.network.LogsData;
import com.galnetec.nutecclans.term.Terms;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Logs tab: the audit log (clan member actions) and the container log (item in/out),
 * as color-coded, filterable, time-ranged lists.
 */
public final class LogsTab implements ClanTab {
    private static final int ROW_H = 12;
    /**
     * Uses the system time zone; the "00-00 00:00" sample measured in render must stay as wide as
     * this pattern's output.
     */
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("MM-dd HH:mm").withZone(ZoneId.systemDefault());
    /**
     * 86,400,000 ms is one day, 604,800,000 is seven days and 2,592,000,000 is thirty days;
     * indices line up with RANGE_KEYS, and filtered never subtracts the last entry because it
     * treats the last index as no cutoff.
     */
    private static final long[] RANGES_MS = {86_400_000L, 604_800_000L, 2_592_000_000L, Long.MAX_VALUE};
    private static final String[] RANGE_KEYS = {"today", "week", "month", "all"};

    private static int view = LogsData.VIEW_HISTORY; // 0 = audit, 1 = containers
    private static int range = 3; // default: all
    private static String playerFilter = "";
    private static String itemFilter = "";
    private static String whereFilter = "";
    private static LogsData data;
    /**
     * Time of the last LogsRequest sent, used by request for its five-second throttle.
     */
    private static long lastRequest;

    private ClanScreen screen;
    /**
     * List geometry is set in init and read by render and the mouse handlers; scroll is the index
     * of the first visible filtered line and, unlike the filters, is per instance.
     */
    private int listX, listY, listW, listH, scroll;

    /** Called from the networking handler. */
    public static void handle(LogsData logs, IPayloadContext context) {
        // Overwrites the cache whichever view it holds; filtered and render ignore it while its
        // view differs from the selected one.
        data = logs;
    }

    @Override
    public Component title() {
        return Component.translatable("nutecclans.gui.tab.logs");
    }

    @Override
    public boolean isVisible(ClanGuiData.ClanView view) {
        return view.viewerHas(RankPermission.VIEW_AUDIT_LOG)
                || view.viewerHas(RankPermission.VIEW_CONTAINER_LOGS);
    }

    private static boolean canView(ClanGuiData.ClanView v, int which) {
        return v.viewerHas(which == LogsData.VIEW_HISTORY ? RankPermission.VIEW_AUDIT_LOG : RankPermission.VIEW_CONTAINER_LOGS);
    }

    /**
     * Sends unless every skip condition holds: not forced, data present, data for the current
     * view, and no more than 5000 ms since the last send. With a send at 1000 ms and the same view
     * cached, a call at 4000 is skipped and one at 6001 goes out.
     */
    private static void request(boolean force) {
        long now = System.currentTimeMillis();
        if (force || data == null || data.view() != view || now - lastRequest > 5000) {
            lastRequest = now;
            PacketDistributor.sendToServer(new ClanGuiRequests.LogsRequest(view));
        }
    }

    @Override
    public void init(ClanScreen screen, ClanGuiData.ClanView v, int x, int y, int width, int height) {
        this.screen = screen;
        // If the viewer cannot see the remembered view, it flips to the other one without checking
        // that permission.
        if (!canView(v, view)) view = view == LogsData.VIEW_HISTORY ? LogsData.VIEW_CONTAINERS : LogsData.VIEW_HISTORY;
        request(false);

        // Audit / Containers view switch.
        int sx = x;
        // Index 0 and 1 are used directly as view ids, so they must match VIEW_HISTORY and
        // VIEW_CONTAINERS.
        for (int which = 0; which < 2; which++) {
            final int chosenView = which;
            Component label = Component.translatable(which == LogsData.VIEW_HISTORY
                    ? "nutecclans.gui.logs.history" : "nutecclans.gui.logs.containers");
            int w = screen.font().width(label) + 16;
            ThemedButton b = screen.add(new ThemedButton(sx, y, w, 16, label, ThemedButton.Style.SEGMENT, () -> {
                view = chosenView;
                scroll = 0;
                request(true);
                screen.refresh();
            }).selected(view == which));
            // A button for a view the viewer lacks permission for is still laid out but cannot be
            // pressed.
            b.active = canView(v, which);
            sx += w + 2;
        }
        Component refresh = Component.translatable("nutecclans.gui.logs.refresh");
        int rw = screen.font().width(refresh) + 16;
        // Refresh always forces a request, bypassing the throttle.
        screen.add(new ThemedButton(x + width - rw, y, rw, 16, refresh, ThemedButton.Style.SECONDARY, () -> request(true)));

        // Filters.
        int fy = y + 22;
        int fx = x;
        // Each addFilter returns the x for the next box. The widths here (90, then 90 and 80 in
        // the container view) must match the widths array in render, which draws the boxes'
        // backgrounds.
        fx = addFilter(fx, fy, 90, "nutecclans.gui.logs.player", playerFilter, s -> playerFilter = s);
        if (view == LogsData.VIEW_CONTAINERS) {
            fx = addFilter(fx, fy, 90, "nutecclans.gui.logs.item", itemFilter, s -> itemFilter = s);
            fx = addFilter(fx, fy, 80, "nutecclans.gui.logs.where", whereFilter, s -> whereFilter = s);
        }

        // Time-range segmented buttons, right aligned.
        int dx = x + width;
        // Walks the ranges from last to first while moving dx leftwards, so "all" ends up at the
        // far right with 2 px gaps between buttons.
        for (int i = RANGE_KEYS.length - 1; i >= 0; i--) {
            final int r = i;
            Component label = Component.translatable("nutecclans.gui.logs.range." + RANGE_KEYS[i]);
            int w = screen.font().width(label) + 12;
            dx -= w;
            screen.add(new ThemedButton(dx, fy, w, 16, label, ThemedButton.Style.SEGMENT, () -> {
                range = r;
                scroll = 0;
                screen.refresh();
            }).selected(range == i));
            dx -= 2;
        }

        listX = x;
        // The list starts below the two 16 px control rows at y and y + 22.
        listY = y + 46;
        listW = width;
        listH = (y + height) - listY;
    }

    private final ScrollBar bar = new ScrollBar();

    private int addFilter(int x, int y, int w, String hintKey, String value, Consumer<String> onChange) {
        EditBox box = screen.add(new EditBox(screen.font(), x + 6, y + 4, w - 10, 10,
                Component.translatable(hintKey)));
        box.setBordered(false);
        box.setTextColor(Theme.TEXT);
        box.setTextShadow(false);
        // Limits typed filter text to 32 characters.
        box.setMaxLength(32);
        box.setHint(Component.translatable(hintKey));
        box.setValue(value);
        // Writes the text back into the matching static filter and jumps to the top, since the
        // filtered list may shrink.
        box.setResponder(s -> {
            onChange.accept(s);
            scroll = 0;
        });
        return x + w + 4;
    }

    // ---- entry text

    /** Audit placeholders look up the correct terminology at render time. */
    private static Component arg(String a) {
        // Arguments starting with "@" are translation keys given the capitalized clan term as
        // their argument; "@some.key" becomes key "some.key", and anything else is shown
        // literally.
        return a.startsWith("@")
                ? Component.translatable(a.substring(1), Terms.singularCap())
                : Component.literal(a);
    }

    private static Component itemName(String id) {
        // Falls back to the raw id text when it does not parse as a resource location or names no
        // registered item.
        ResourceLocation key = ResourceLocation.tryParse(id);
        return key == null ? Component.literal(id)
                : BuiltInRegistries.ITEM.getOptional(key)
                        .<Component>map(item -> new ItemStack(item).getHoverName())
                        .orElse(Component.literal(id));
    }

    private static Component text(LogsData.Line line) {
        if (data != null && data.view() == LogsData.VIEW_CONTAINERS) {
            // The first argument is the item count; with no arguments the text shows "0".
            String count = line.args().isEmpty() ? "0" : line.args().get(0);
            return switch (line.type()) {
                case "added" -> Component.translatable("nutecclans.logs.c.added",
                        count, itemName(line.item()), line.where());
                case "took" -> Component.translatable("nutecclans.logs.c.took",
                        count, itemName(line.item()), line.where());
                case "mode" -> Component.translatable("nutecclans.logs.c.mode",
                        Component.translatable("nutecclans.container.mode." + line.item(), Terms.singularCap()),
                        line.where());
                // Any other container entry type is looked up as its own key with only the
                // location as argument.
                default -> Component.translatable("nutecclans.logs.c." + line.type(), line.where());
            };
        }
        // Slot 0 always holds the lowercase clan term, so log argument i lands at placeholder i +
        // 1. If the key has no translation, the fallback shows the type followed by the raw
        // arguments joined by ", ".
        Object[] args = new Object[line.args().size() + 1];
        args[0] = Terms.singular();
        for (int i = 0; i < line.args().size(); i++) args[i + 1] = arg(line.args().get(i));
        return Component.translatableWithFallback("nutecclans.audit." + line.type(),
                line.type() + " " + String.join(", ", line.args()), args);
    }

    // ---- filtering

    private static boolean matches(String filter, String text) {
        // Blank or whitespace-only filters match everything; otherwise it is a case-insensitive
        // substring test.
        String f = filter.strip().toLowerCase(Locale.ROOT);
        return f.isEmpty() || text.toLowerCase(Locale.ROOT).contains(f);
    }

    private static List<LogsData.Line> filtered() {
        // Returns nothing while the cache is missing or belongs to the other view.
        if (data == null || data.view() != view) return List.of();
        // The "all" index gives a cutoff of Long.MIN_VALUE, so no line is dropped; "week" keeps
        // lines newer than now minus 604,800,000 ms.
        long cutoff = range >= RANGES_MS.length - 1 ? Long.MIN_VALUE
                : System.currentTimeMillis() - RANGES_MS[range];
        List<LogsData.Line> out = new ArrayList<>();
        for (LogsData.Line l : data.lines()) {
            if (l.time() < cutoff) continue;
            if (!matches(playerFilter, l.who())) continue;
            if (view == LogsData.VIEW_CONTAINERS) {
                // The item filter matches either the display name or the raw id. Lines with no
                // item yield an empty string, so any non-blank item filter hides them.
                String itemName = l.item().isEmpty() ? "" : itemName(l.item()).getString() + " " + l.item();
                if (!matches(itemFilter, itemName) || !matches(whereFilter, l.where())) continue;
            }
            out.add(l);
        }
        return out;
    }

    private int visibleRows() {
        // Six pixels of padding are excluded, and at least one row is always reported; a 130 px
        // list gives (130 - 6) / 12 = 10 rows.
        return Math.max(1, (listH - 6) / ROW_H);
    }

    @Override
    public boolean mouseScrolled(ClanGuiData.ClanView v, double mouseX, double mouseY, double scrollY) {
        // Scrolling outside the list area is left for other handlers.
        if (mouseX < listX || mouseX >= listX + listW || mouseY < listY || mouseY >= listY + listH) return false;
        // Each wheel notch moves three rows, upward for positive scrollY, clamped between 0 and
        // lines minus visible rows; 25 lines with 10 visible allow offsets 0 to 15.
        scroll = Math.max(0, Math.min(scroll - (int) Math.signum(scrollY) * 3,
                Math.max(0, filtered().size() - visibleRows())));
        return true;
    }

    @Override
    public boolean mouseClickedFirst(ClanGuiData.ClanView v, double mouseX, double mouseY) {
        if (bar.hit(mouseX, mouseY)) {
            // The scroll bar computes the new offset from the click position and the current
            // offset.
            scroll = bar.press(mouseY, scroll);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(ClanGuiData.ClanView v, double mouseX, double mouseY) {
        if (!bar.dragging()) return false;
        scroll = bar.drag(mouseY);
        return true;
    }

    @Override
    public void mouseReleased(ClanGuiData.ClanView v) {
        bar.release();
    }

    @Override
    public void render(ClanScreen screen, GuiGraphics g, ClanGuiData.ClanView v,
                        int x, int y, int width, int height, int mouseX, int mouseY) {
        Font font = screen.font();

        // Filter bar (plain fields; the backdrop shows through the inputs).
        int fy = y + 22;
        int fx = x;
        int[] widths = view == LogsData.VIEW_CONTAINERS ? new int[] {90, 90, 80} : new int[] {90};
        for (int w : widths) {
            Theme.surface(g, fx, fy, w, 16);
            fx += w + 4;
        }

        List<LogsData.Line> lines = filtered();
        // Clamped again every frame because filter edits or a new cache can shrink the list below
        // the stored offset.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, lines.size() - visibleRows())));
        // Places the scroll bar in a strip at the list's right edge, inset 4 px top and bottom.
        bar.layout(listX + listW - 5, listY + 4, listH - 8, lines.size(), visibleRows());

        Theme.surface(g, listX, listY, listW, listH);

        // Shows loading text until data for the selected view arrives.
        if (data == null || data.view() != view) {
            Theme.centered(g, font, Component.translatable("nutecclans.gui.claims.loading"),
                    listX + listW / 2, listY + listH / 2 - 4, Theme.FAINT);
            return;
        }
        if (lines.isEmpty()) {
            Theme.centered(g, font, Component.translatable("nutecclans.gui.logs.empty"),
                    listX + listW / 2, listY + listH / 2 - 4, Theme.FAINT);
            return;
        }

        final int timeW = font.width("00-00 00:00") + 8;
        final int whoW = 90;
        int ry = listY + 4;
        for (int i = scroll; i < Math.min(lines.size(), scroll + visibleRows()); i++) {
            LogsData.Line l = lines.get(i);
            // The hover test stops 8 px short of the right edge, leaving the scroll bar column
            // unhighlighted.
            if (mouseX >= listX && mouseX < listX + listW - 8
                    && mouseY >= ry - 1 && mouseY < ry + ROW_H - 1) {
                Theme.rowHover(g, listX + 3, ry - 1, listW - 10, ROW_H);
            }
            Theme.text(g, font, TIME.format(Instant.ofEpochMilli(l.time())), listX + 6, ry + 1, Theme.MUTED);
            // An empty actor is shown as the server label.
            MutableComponent who = l.who().isEmpty()
                    ? Component.translatable("nutecclans.gui.logs.server")
                    : Component.literal(l.who());
            Theme.text(g, font, Theme.fit(font, who.getString(), whoW - 6), listX + 6 + timeW, ry + 1, Theme.TEXT);
            int tx = listX + 6 + timeW + whoW;
            // The entry text is trimmed to end 14 px before the list's right edge, clear of the
            // scroll bar.
            Theme.text(g, font, Theme.fit(font, text(l).getString(), (listX + listW - 14) - tx), tx, ry + 1, colorOf(l));
            ry += ROW_H;
        }
        bar.draw(g, scroll);
    }

    /**
     * One mapping serves both views: "added" and "took" come from container entries, the rest from
     * audit entries, and any unlisted type is drawn muted.
     */
    private static int colorOf(LogsData.Line l) {
        return switch (l.type()) {
            case "added", "joined", "claimed", "ally_formed", "ally_accepted", "ally_accepted_by", "request_approved" -> Theme.GOOD;
            case "took", "left", "kicked", "unclaimed", "auto_unclaimed", "ally_ended", "ally_ended_by", "broke", "blocked" -> Theme.BAD;
            case "request_sent", "request_sent_note", "ally_offer_received" -> Theme.accentText();
            default -> Theme.MUTED;
        };
    }
}
