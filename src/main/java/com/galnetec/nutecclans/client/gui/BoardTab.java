/*
 * One static board snapshot is shared by all tab instances: handle stores the server's
 * BoardViewData and refreshes an open ClanScreen, which rebuilds this tab through init. init
 * throttles board requests, adds the post button and lays out a window of post cards starting at
 * the scroll index, adding pin and delete buttons for each card it places. render draws only those
 * cached cards, and mouseScrolled moves the start index by one post and refreshes. Post, pin and
 * delete only send requests, so the shown list changes only when handle receives new data.
 */
package com.galnetec.nutecclans.client.gui;

import com.galnetec.nutecclans.network.BoardServer;
import com.galnetec.nutecclans.network.BoardViewData;
import com.galnetec.nutecclans.network.ClanGuiData;
import com.galnetec.nutecclans.network.ClanGuiRequests;
import com.galnetec.nutecclans.term.Terms;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Posting board tab: posts in a scrollable card list; members allowed to
 * post see a post button, and pin or delete buttons appear per post when
 * permitted.
 */
public final class BoardTab implements ClanTab {
    /**
     * Formats post times in the system time zone; render reserves the width of a sample string
     * with the same layout after this text.
     */
    private static final DateTimeFormatter TIME
            = DateTimeFormatter.ofPattern("MM-dd HH:mm").withZone(ZoneId.systemDefault());
    private static final int TOP_H = 24;
    private static final int GAP = 4;
    private static final int LINE_H = 11;
    /**
     * Static so it survives screen rebuilds; it stays null until the first server response, and
     * render shows a loading line until then.
     */
    private static BoardViewData data;
    /**
     * Time in milliseconds of the last BoardRequest, shared by all instances for throttling.
     */
    private static long lastRequest;

    private ClanScreen screen;
    private int listX, listY, listW, listH, scroll;
    private final List<Card> cards = new ArrayList<>();

    /**
     * One laid-out post: y is its top edge, h its height, and lines is the body already wrapped to
     * the list width.
     */
    private record Card(BoardViewData.PostView post, int y, int h, List<FormattedCharSequence> lines) {
    }

    public static void handle(BoardViewData board, IPayloadContext context) {
        data = board;
        if (Minecraft.getInstance().screen instanceof ClanScreen screen) {
            screen.refresh();
        }
    }

    @Override
    public Component title() {
        return Component.translatable("nutecclans.gui.tab.board");
    }

    @Override
    public Component title(ClanGuiData.ClanView view) {
        // Shows the unread count in the tab title while it is above zero, otherwise the plain
        // title.
        return view.boardUnread() > 0
                ? Component.translatable("nutecclans.gui.tab.board_unread", view.boardUnread())
                : title();
    }

    @Override
    public boolean isVisible(ClanGuiData.ClanView view) {
        return true;
    }

    /**
     * Sends only when there is no data yet or more than 10 seconds have passed; for example, after
     * a request at 0 ms, a rebuild at 4000 ms with data present sends nothing.
     */
    private static void request() {
        long now = System.currentTimeMillis();
        if (data == null || now - lastRequest > 10_000L) {
            lastRequest = now;
            PacketDistributor.sendToServer(new ClanGuiRequests.BoardRequest());
        }
    }

    @Override
    public void init(ClanScreen screen, ClanGuiData.ClanView view, int x, int y, int w, int h) {
        this.screen = screen;
        // Unread posts reset the timestamp, so the request below goes out at once regardless of
        // the 10-second throttle.
        if (view.boardUnread() > 0) {
            lastRequest = 0;
        }
        request();
        listX = x;
        listY = y + TOP_H;
        listW = w;
        listH = h - TOP_H;
        cards.clear();
        // Until data arrives no buttons or cards are created.
        if (data == null) {
            return;
        }
        if (data.canPost()) {
            Component btn = Component.translatable("nutecclans.gui.board.new");
            // The post button is sized to its label plus 20 px and right-aligned in the top strip.
            int bw = screen.font().width(btn) + 20;
            screen.add(new ThemedButton(x + w - bw, y, bw, 18, btn, ThemedButton.Style.PRIMARY,
                    () -> {
                        Minecraft mc = screen.getMinecraft();
                        mc.setScreen(new TextEditScreen(screen,
                                Component.translatable("nutecclans.gui.board.new_title", Terms.singular()),
                                Component.translatable("nutecclans.gui.board.hint"), "",
                                data.maxLength(),
                                text -> {
                                    // Blank submissions are dropped instead of sent.
                                    if (!text.isBlank()) {
                                        PacketDistributor.sendToServer(new ClanGuiRequests.BoardPost(text));
                                    }
                                }).saveLabel(Component.translatable("nutecclans.gui.board.post")));
                    }));
        }

        Font font = screen.font();
        List<BoardViewData.PostView> posts = data.posts();
        // Clamps scroll to 0..size-1 in case posts were removed; for example, scroll 5 with 3
        // posts becomes 2, and an empty list gives 0.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, posts.size() - 1)));
        int cy = listY + GAP;
        for (int i = scroll; i < posts.size(); i++) {
            BoardViewData.PostView post = posts.get(i);
            List<FormattedCharSequence> lines = font.split(Component.literal(post.text()), listW - 24);
            // Card height is a 20 px header, 11 px per wrapped line, and 6 px padding; three lines
            // give 59 px.
            int ch = 20 + lines.size() * LINE_H + 6;
            // Stops once a card would pass the list bottom, but the first card is always added
            // even if too tall, so at least one post is shown.
            if (cy + ch > listY + listH - 2 && !cards.isEmpty()) {
                break;
            }
            cards.add(new Card(post, cy, ch, lines));
            // Action buttons are placed right to left from 10 px inside the right edge: delete
            // first, then pin 4 px to its left.
            int tx = listX + listW - 10;
            if (post.canDelete()) {
                Component del = Component.translatable("nutecclans.gui.board.delete");
                int dw = font.width(del) + 12;
                tx -= dw;
                screen.add(new ThemedButton(tx, cy + 3, dw, 14, del, ThemedButton.Style.DANGER,
                        () -> confirmDelete(post)));
                tx -= 4;
            }
            if (data.canPin()) {
                Component pin = Component.translatable(post.pinned() ? "nutecclans.gui.board.unpin" : "nutecclans.gui.board.pin");
                int pw = font.width(pin) + 12;
                tx -= pw;
                // The pin button toggles, sending OP_UNPIN for pinned posts and OP_PIN otherwise,
                // based on the state captured when the card was built.
                screen.add(new ThemedButton(tx, cy + 3, pw, 14, pin, ThemedButton.Style.SECONDARY,
                        () -> PacketDistributor.sendToServer(new ClanGuiRequests.BoardAction(post.id(), post.pinned() ? BoardServer.OP_UNPIN : BoardServer.OP_PIN))));
            }
            cy += ch + GAP;
        }
    }

    private void confirmDelete(BoardViewData.PostView post) {
        Minecraft mc = screen.getMinecraft();
        // Whether confirmed or cancelled, the callback returns to the clan screen.
        mc.setScreen(new ConfirmScreen(ok -> {
            if (ok) {
                PacketDistributor.sendToServer(new ClanGuiRequests.BoardAction(post.id(), BoardServer.OP_DELETE));
            }
            mc.setScreen(screen);
        }, Component.translatable("nutecclans.gui.board.delete_title"),
                Component.translatable("nutecclans.gui.board.delete_message", post.author()),
                Component.translatable("nutecclans.gui.board.delete"), Component.translatable("gui.cancel")));
    }

    @Override
    public boolean mouseScrolled(ClanGuiData.ClanView view, double mx, double my, double delta) {
        // Only scrolls when the pointer is over the list and data exists; the event is consumed
        // there even if the index is already at a limit.
        if (data != null && mx >= listX && mx < listX + listW && my >= listY && my < listY + listH) {
            int before = scroll;
            // Each event moves exactly one post whatever the delta size; a positive delta lowers
            // the index, and the result is clamped like in init.
            scroll = Math.max(0, Math.min(scroll - (int) Math.signum(delta), Math.max(0, data.posts().size() - 1)));
            if (scroll != before) {
                screen.refresh();
            }
            return true;
        }
        return false;
    }

    @Override
    public void render(ClanScreen screen, GuiGraphics g, ClanGuiData.ClanView view,
                        int x, int y, int w, int h, int mx, int my) {
        Font font = screen.font();
        Theme.label(g, font, Component.translatable("nutecclans.gui.board.header", Terms.singularCap()), x, y + 5);
        if (data == null) {
            Theme.text(g, font, Component.translatable("nutecclans.gui.claims.loading"), x, listY + 8, Theme.FAINT);
            return;
        }
        if (!data.canPost()) {
            Theme.rightAligned(g, font, Component.translatable("nutecclans.gui.board.no_post"), x + w, y + 5, Theme.FAINT);
        }
        Theme.surface(g, listX, listY, listW, listH);
        if (data.posts().isEmpty()) {
            Theme.centered(g, font, Component.translatable("nutecclans.gui.board.empty"),
                    listX + listW / 2, listY + listH / 2 - 4, Theme.FAINT);
            return;
        }
        for (Card c : cards) {
            int cx = listX + 4;
            int cw = listW - 8;
            // Pinned posts get an accent-tinted card background.
            Theme.roundRect(g, cx, c.y, cw, c.h, Theme.RADIUS_SMALL, c.post.pinned() ? Theme.accent(34) : Theme.SURFACE);
            int hx = cx + 8;
            Theme.text(g, font, c.post.author(), hx, c.y + 6, Theme.TEXT);
            hx += font.width(c.post.author()) + 8;
            Theme.text(g, font, TIME.format(Instant.ofEpochMilli(c.post.time())), hx, c.y + 6, Theme.MUTED);
            if (c.post.pinned()) {
                // The pinned tag is placed after the width of a sample time string, not the width
                // of the actual formatted time.
                hx += font.width("00-00 00:00") + 8;
                Theme.text(g, font, Component.translatable("nutecclans.gui.board.pinned"),
                        hx, c.y + 6, Theme.accentText());
            }
            // The body starts 20 px below the card top, matching the header part of the height
            // formula in init.
            int ly = c.y + 20;
            for (FormattedCharSequence line : c.lines) {
                g.drawString(font, line, cx + 8, ly, Theme.TEXT, false);
                ly += LINE_H;
            }
        }
        int shownTo = scroll + cards.size();
        // A range line appears under the list only when not every post fits; for example, scroll 2
        // with 4 cards out of 10 posts shows "3-6 / 10".
        if (data.posts().size() > cards.size()) {
            Theme.rightAligned(g, font,
                    Component.literal((scroll + 1) + "-" + shownTo + " / " + data.posts().size()),
                    listX + listW - 4, listY + listH + 3, Theme.FAINT);
        }
    }
}
