/*
 * Builds and draws the clan settings tab: color and background swatch grids with hex entry fields,
 * a background opacity slider, join-policy segment buttons, and a disband-or-leave button behind a
 * confirmation screen. init() adds the widgets and records the positions (colorY, bgY, the slider
 * origin, baseX) that render() and the mouse handlers reuse, so init must run before them. Edits
 * reach the server only as request packets. During a slider drag the theme background is changed
 * locally as a preview, and a packet is sent on release. Editing controls appear only when the
 * viewer holds the matching rank permission.
 */
package com.galnetec.nutecclans.client.gui;

import com.galnetec.nutecclans.data.JoinPolicy;
import com.galnetec.nutecclans.data.RankPermission;
import com.galnetec.nutecclans.network.ClanGuiData.ClanView;
import com.galnetec.nutecclans.network.ClanGuiRequests.Disband;
import com.galnetec.nutecclans.network.ClanGuiRequests.Leave;
import com.galnetec.nutecclans.network.ClanGuiRequests.SetBackground;
import com.galnetec.nutecclans.network.ClanGuiRequests.SetColor;
import com.galnetec.nutecclans.network.ClanGuiRequests.SetJoinPolicy;
import com.galnetec.nutecclans.term.Terms;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ControlTab implements ClanTab {
    /**
     * Height of the danger box at the bottom of the tab; init and render both place it at y +
     * height - DANGER_H, so the button and the box line up.
     */
    private static final int DANGER_H = 40;
    
    /**
     * Each swatch is SWATCH pixels square and sits SWATCH_GAP apart, giving an 18 pixel pitch in
     * both directions.
     */
    private static final int SWATCH = 14;
    
    private static final int SWATCH_GAP = 4;
    
    
    /**
     * With 12 per row the 24 palette colors take two rows and the 12 backgrounds take one.
     */
    private static final int PER_ROW = 12;
    
    private static final int SLIDER_W = 110;

    /**
     * Lowest alpha the slider can produce; 102 out of 255 shows as 40%.
     */
    private static final int MIN_ALPHA = 102;
    
    /**
     * Width of the join-policy column, which is right-aligned against the tab's right edge.
     */
    private static final int JOIN_W = 168;

    private static final int[] PALETTE = {
        0xFFFFFF, 0xAAAAAA, 0x555555, 0x000000,
        0xFF5555, 0xAA0000, 0xFFAA00, 0xFFFF55,
        0x55FF55, 0x00AA00, 0x55FFFF, 0x00AAAA,
        0x5555FF, 0x0000AA, 0xFF55FF, 0xAA00AA,
        0xFF8C1A, 0x1ABC9C, 0xC0392B, 0x4169E1,
        0xA4DE02, 0xFF7EB6, 0x8B5A2B, 0x607D8B
    };

    private static final int[] BACKGROUNDS = {
        0x171A20, 0x0F172A, 0x1E1B2E, 0x2A1215,
        0x13261B, 0x1C2A33, 0x2B2118, 0x000000,
        0xE5E7EB, 0xFFF7E6, 0xE0F2FE, 0xFFFFFF

    };
    
    private ClanScreen screen;
    
    /**
     * Text typed into the color hex field; hexFor is the clan color it was last seeded from, and
     * -1 can never equal a masked color, so the first init always seeds it.
     */
    private String hex ="";
    
    private int hexFor = -1;

    /**
     * Same pairing as hex and hexFor, for the background field.
     */
    private String bgHex ="";
    
    private int bgHexFor = -1;

    /**
     * True between a press on the slider and the release; dragAlpha holds the alpha under the
     * mouse while it is true.
     */
    private boolean dragging;
    
    private int dragAlpha;

    /**
     * Top of the color section; bgY is set 92 pixels below it in init.
     */
    private int colorY;
    private int bgY;
    
    /**
     * Slider origin, set only in init when the viewer can change colors.
     */
    private int sliderX, sliderY;
    
    private int baseX;

    @Override
    public Component title() { return Component.translatable("nutecclans.gui.tab.control"); }

    @Override
    public boolean isVisible(ClanView view) { return true; }

    private static String toHex(int rgb) {
        // Masks away any alpha byte, so 0xFFFF5555 and 0xFF5555 both give "#FF5555".
        return String.format(Locale.ROOT, "#%06X", rgb & 0xFFFFFF);
    }

    /**
     * Accepts an optional leading '#' and exactly six hex digits, so "#ff5555" gives 0xFF5555
     * while "FFF" or "#GG0000" give null.
     */
    private static Integer parseHex(String text) {
        String s = text.strip();
        if (s.startsWith("#")) s = s.substring(1);
        if (s.length() != 6) return null;
        try {
            return Integer.parseInt(s, 16);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public void init(ClanScreen screen, ClanView view, int x, int y, int width, int height) {
        this.screen = screen;
        this.baseX = x;

        this.colorY = y;
        this.bgY = y + 92;

        boolean canEdit = view.viewerHas(RankPermission.CHANGE_COLOR);
        if (canEdit) {
            // Reseeds the text only when the clan color differs from the one it was seeded from,
            // so text the user typed survives later init calls while the color is unchanged.
            if (hexFor != (view.color() & 0xFFFFFF)) {
                hexFor = view.color() & 0xFFFFFF;
                hex = toHex(hexFor);
            }

            // Row below the palette: 12 for the label, then 36 for two swatch rows (24 colors at
            // 12 per row, each row SWATCH + SWATCH_GAP = 18), then a 4 gap. render() repeats this
            // sum and must stay in step.
            int fy = colorY + 12 + 36 + 4;
            // Places the color hex field on the row below the palette.
            addHexField(x, fy, hex, v -> hex = v);
            screen.add(new ThemedButton(x + 92, fy, 60, 18, Component.translatable("nutecclans.gui.settings.apply"), ThemedButton.Style.SECONDARY,
                    () -> {
                        Integer rgb = parseHex(hex);
                        // Invalid text sends nothing; render shows the bad_hex warning under the
                        // field instead.
                        if (rgb != null) PacketDistributor.sendToServer(new SetColor(rgb));
                    }));
            if (bgHexFor != (view.background() & 0xFFFFFF)) {
                bgHexFor = view.background() & 0xFFFFFF;
                bgHex = toHex(bgHexFor);
            }

            // The background set has 12 entries, which fit in one swatch row of SWATCH + 4, plus a
            // 4 gap. render() uses the same offset.
            int by = bgY + 12 + SWATCH + 4 + 4;
            addHexField(x, by, bgHex, v -> bgHex = v);
            screen.add(new ThemedButton(x + 92, by, 60, 18, Component.translatable("nutecclans.gui.settings.apply"), ThemedButton.Style.SECONDARY,
                    () -> {
                        Integer rgb = parseHex(bgHex);
                        if (rgb != null) {
                            // Only the background color changes here; the current alpha from the
                            // view is sent back unchanged.
                            PacketDistributor.sendToServer(new SetBackground(rgb, view.backgroundAlpha()));
                        }
                    }));

            // Right-aligns the slider 34 pixels from the edge, leaving room for the percent label,
            // and puts it on the background hex field's row.
            sliderX = x + width - SLIDER_W - 34;
            sliderY = by + 5;
        }

        if (view.viewerHas(RankPermission.CHANGE_JOIN_POLICY)) {
            JoinPolicy[] policies = JoinPolicy.values();
            // Splits JOIN_W among the policies with 2 pixel gaps between them; with three
            // policies, (168 - 4) / 3 = 54 pixels each.
            int segW = (JOIN_W - 2 * (policies.length - 1)) / policies.length;
            
            int sx = x + width - JOIN_W;
            for (JoinPolicy policy : policies) {
                screen.add(new ThemedButton(sx, colorY + 12, segW, 16,
                                Component.translatable(policy.translationKey()), ThemedButton.Style.SEGMENT,
                                () -> PacketDistributor.sendToServer(new SetJoinPolicy(policy.ordinal())))
                        .selected(policy.ordinal() == view.joinPolicy()));
                sx += segW + 2;
            }
        }

        // The danger box sits DANGER_H above the bottom of the tab area; the button is inset 10
        // pixels inside it.
        int boxY = y + height - DANGER_H;

        boolean owner = view.viewerIsOwner();
        Component label = owner ? Component.translatable("nutecclans.gui.settings.disband", Terms.singularCap())
                : Component.translatable("nutecclans.gui.settings.leave", Terms.singularCap());
        // The button is at least 88 pixels wide, or the label width plus 20 pixels of padding if
        // that is larger.
        int w = Math.max(88, screen.font().width(label) + 20);
        screen.add(new ThemedButton(x + width - w - 10, boxY + 10, w, 20,
                label, ThemedButton.Style.DANGER, () -> {
            Minecraft mc = screen.getMinecraft();
                
            // The packet type is fixed by ownership at init time, and the confirmation dialog's
            // text keys follow the same choice.
            CustomPacketPayload request = owner ? new Disband() : new Leave();
                
            String key = owner ? "disband" : "leave";
            // The callback returns to this clan screen whether the user confirms or cancels; the
            // packet is sent only on confirm.
            mc.setScreen(new ConfirmScreen(confirmed -> {
                if (confirmed) PacketDistributor.sendToServer(request);
                mc.setScreen(screen);
            }, Component.translatable("nutecclans.gui.settings." + key + "_title", Terms.singularCap(), view.name()), Component.translatable(
                    "nutecclans.gui.settings." + key + "_message", Terms.singular()), Component.translatable("nutecclans.gui.settings." + key + "_yes"), Component.translatable("gui.cancel")));
        }));
    }

    private void addHexField(int x, int y, String value, Consumer<String> onChange) {
        // Offset 8 and 5 into the 84 by 18 surface that render draws at the same origin; with no
        // border, that surface serves as the field's frame.
        var field = screen.add(new EditBox(screen.font(), x + 8, y + 5, 70, 10, Component.translatable("nutecclans.gui.settings.hex")));
        field.setBordered(false);
        field.setTextColor(Theme.TEXT);
        field.setTextShadow(false);
        // Seven characters fit a '#' plus six digits.
        field.setMaxLength(7);
        field.setValue(value);
        // Each keystroke writes the text back into hex or bgHex, which the apply button and the
        // render preview then read.
        field.setResponder(onChange);
    }

    /**
     * Returns the index of the swatch under the mouse, or -1, using the same grid math as
     * drawSwatches; index 13 sits in column 1, row 1, so 18 pixels right of and 18 below the base.
     */
    private static int swatchAt(int[] colors, int baseX, int baseY, double mouseX, double mouseY) {
        for (int i = 0; i < colors.length; i++) {
            int sx = baseX + (i % PER_ROW) * (SWATCH + SWATCH_GAP);
            int sy = baseY + (i / PER_ROW) * (SWATCH + SWATCH_GAP);
            if (mouseX >= sx && mouseX < sx + SWATCH && mouseY >= sy && mouseY < sy + SWATCH) return i;
        }
        return -1;
    }

    private static void drawSwatches(GuiGraphics g, int[] colors, int baseX, int baseY, int current, int mouseX, int mouseY) {
        for (int i = 0; i < colors.length; i++) {
            int sx = baseX + (i % PER_ROW) * (SWATCH + SWATCH_GAP);
            int sy = baseY + (i / PER_ROW) * (SWATCH + SWATCH_GAP);
            boolean selected = colors[i] == current;
            boolean hovered = mouseX >= sx && mouseX < sx + SWATCH
                    && mouseY >= sy && mouseY < sy + SWATCH;
            // A selected swatch gets a full-strength ring and a hovered one a half-alpha ring; the
            // inner rectangle in the opaque background leaves only a 1 pixel ring showing.
            if (selected || hovered) {
                Theme.roundRect(g, sx - 2, sy - 2, SWATCH + 4, SWATCH + 4, 5,
                        selected ? Theme.TEXT : (Theme.TEXT & 0xFFFFFF) | 0x80000000);
                Theme.roundRect(g, sx - 1, sy - 1, SWATCH + 2, SWATCH + 2, 4, Theme.backgroundOpaque());
            }
            Theme.roundRect(g, sx, sy, SWATCH, SWATCH, 4, Theme.MENU_EDGE);
            // Forces full alpha so the entry's color shows at full opacity.
            Theme.roundRect(g, sx + 0.5f, sy + 0.5f, SWATCH - 1, SWATCH - 1, 3.5f, 0xFF000000 | colors[i]);
        }
    }

    /**
     * The hit area is padded 4 pixels past each end of the track and runs from 4 pixels above the
     * slider row to 12 below it.
     */
    private boolean onSlider(double mouseX, double mouseY) {
        return mouseX >= sliderX - 4 && mouseX < sliderX + SLIDER_W + 4
                && mouseY >= sliderY - 4 && mouseY < sliderY + 12;
    }

    // Maps the slider position to a background alpha between MIN_ALPHA and 255.
    private int alphaAt(double mouseX) {
        // Clamps the position to the track; a mouse at sliderX + 55 gives t = 0.5, so 102 + 76.5 =
        // 178.5, which rounds to 179.
        double t = Math.max(0, Math.min(1, (mouseX - sliderX) / SLIDER_W));
        return (int) Math.round(MIN_ALPHA + t * (255 - MIN_ALPHA));
    }

    @Override
    public boolean mouseClickedFirst(ClanView view, double mouseX, double mouseY) {
        if (view.viewerHas(RankPermission.CHANGE_COLOR) && onSlider(mouseX, mouseY)) {
            dragging = true;
            dragAlpha = alphaAt(mouseX);
            // Local preview only; the server is told once, on release.
            Theme.setBackground(view.background(), dragAlpha);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(ClanView view, double mouseX, double mouseY) {
        if (!dragging) return false;
        dragAlpha = alphaAt(mouseX);
        Theme.setBackground(view.background(), dragAlpha);
        return true;
    }

    @Override
    public void mouseReleased(ClanView view) {
        if (dragging) {
            dragging = false;
            // Sends a single packet with the final dragged alpha, not one per drag step.
            PacketDistributor.sendToServer(new SetBackground(view.background(), dragAlpha));
        }
    }

    @Override
    public boolean mouseClicked(ClanView view, double mouseX, double mouseY) {
        // Without the color permission, clicks on swatches do nothing.
        if (!view.viewerHas(RankPermission.CHANGE_COLOR)) return false;
        
        // Palette rows span colorY + 12 to colorY + 48 and background rows start at colorY + 104,
        // so the two grids cannot both be hit.
        int i = swatchAt(PALETTE, colorBaseX(), colorY + 12, mouseX, mouseY);
        if (i >= 0) {
            PacketDistributor.sendToServer(new SetColor(PALETTE[i]));
            return true;
        }
        
        i = swatchAt(BACKGROUNDS, colorBaseX(), bgY + 12, mouseX, mouseY);
        if (i >= 0) {
            // Keeps the current alpha; only the color is replaced.
            PacketDistributor.sendToServer(new SetBackground(BACKGROUNDS[i], view.backgroundAlpha()));
            return true;
        }
        
        return false;
    }

    private int colorBaseX() {
        return baseX;
    }

    @Override
    public void render(ClanScreen screen, GuiGraphics g, ClanView view, int x, int y, int width, int height, int mouseX, int mouseY) {
        // Refreshes baseX every frame so click hit tests use the x where the swatches were last
        // drawn.
        this.baseX = x;
        var font = screen.font();
        boolean canEdit = view.viewerHas(RankPermission.CHANGE_COLOR);
        int color = view.color() & 0xFFFFFF;
        int bg = view.background() & 0xFFFFFF;

        Theme.label(g, font, Component.translatable("nutecclans.gui.settings.color", Terms.singularCap()), x, colorY);
        if (canEdit) {
            drawSwatches(g, PALETTE, x, colorY + 12, color, mouseX, mouseY);
            // Must match the offset used in init, or the surface and the hex field separate.
            int fy = colorY + 12 + 36 + 4;
            Theme.surface(g, x, fy, 84, 18);
            // The preview shows the typed color when it parses and falls back to the current clan
            // color when it does not.
            Integer preview = parseHex(hex);
            drawPreview(g, font, x + 160, fy, preview, color);
            if (preview == null) {
                Theme.text(g, font, Component.translatable("nutecclans.gui.settings.bad_hex"), x + 2, fy + 21, Theme.BAD);
            }
        } else {
            // Without the permission, a single read-only swatch of the current color is shown with
            // the locked note.
            Theme.roundRect(g, x, colorY + 14, 14, 14, 4, 0xFF000000 | color);
            Theme.text(g, font, Component.translatable("nutecclans.gui.settings.color_locked"), x + 20, colorY + 17, Theme.FAINT);
        }

        Theme.label(g, font, Component.translatable("nutecclans.gui.settings.background"), x, bgY);
        if (canEdit) {
            drawSwatches(g, BACKGROUNDS, x, bgY + 12, bg, mouseX, mouseY);
            int by = bgY + 12 + SWATCH + 4 + 4;
            Theme.surface(g, x, by, 84, 18);
            Integer bgPreview = parseHex(bgHex);
            if (bgPreview == null) Theme.text(g, font, Component.translatable("nutecclans.gui.settings.bad_hex"), x + 2, by + 21, Theme.BAD);
            // While dragging, the thumb follows dragAlpha instead of waiting for the view to
            // change.
            drawSlider(g, font, dragging ? dragAlpha : view.backgroundAlpha(), mouseX, mouseY);
        } else {
            Theme.roundRect(g, x, bgY + 14, 14, 14, 4, 0xFF000000 | bg);
            Theme.text(g, font, Component.translatable("nutecclans.gui.settings.color_locked"), x + 20, bgY + 17, Theme.FAINT);
        }

        int jx = x + width - JOIN_W;
        Theme.label(g, font, Component.translatable("nutecclans.gui.settings.joining"), jx, colorY);
        
        JoinPolicy policy = JoinPolicy.byOrdinal(view.joinPolicy());
        // An unknown policy number falls back to REQUESTS so the name and description still
        // render.
        if (policy == null) policy = JoinPolicy.REQUESTS;
        int dy = colorY + 12;
        // The policy name is drawn as text only when the viewer has no segment buttons in its
        // place.
        if (!view.viewerHas(RankPermission.CHANGE_JOIN_POLICY)) Theme.text(g, font, Component.translatable(policy.translationKey()), jx, dy + 4, Theme.TEXT);
        Theme.wrapped(g, font, Component.translatable(policy.translationKey() + ".desc", Terms.singular()), jx, dy + 22, JOIN_W, Theme.MUTED);

        int boxY = y + height - DANGER_H;
        Theme.label(g, font, Component.translatable("nutecclans.gui.settings.danger"), x, boxY - 12);
        // Alpha byte 0x14 gives the box a faint red tint.
        Theme.roundRect(g, x, boxY, width, DANGER_H, Theme.RADIUS_SMALL, 0x14DC4B4B);
        String messageKey = view.viewerIsOwner() ? "nutecclans.gui.settings.disband_message" : "nutecclans.gui.settings.leave_message";
        // The wrap width stops 130 pixels short of the right edge, keeping the message clear of
        // the button.
        Theme.wrapped(g, font, Component.translatable(messageKey, Terms.singular()), x + 8, boxY + 9, width - 130, Theme.MUTED);
    }

    private static void drawPreview(GuiGraphics g, Font font, int x, int y, Integer preview, int current) {
        Theme.roundRect(g, x, y + 2, 14, 14, 4, 0xFF000000 | (preview != null ? preview : current));
        Theme.text(g, font, Component.translatable("nutecclans.gui.settings.preview"), x + 20, y + 5, Theme.MUTED);
    }

    private void drawSlider(GuiGraphics g, Font font, int alpha, int mouseX, int mouseY) {
        Component label = Component.translatable("nutecclans.gui.settings.opacity");
        Theme.text(g, font, label, sliderX - font.width(label) - 8, sliderY, Theme.MUTED);

        // Maps alpha back onto the track: 102 gives t = 0 and 255 gives t = 1.
        float t = (alpha - MIN_ALPHA) / (float) (255 - MIN_ALPHA);
        Theme.roundRect(g, sliderX, sliderY + 2, SLIDER_W, 4, 2, Theme.TRACK);
        // The fill is at least 4 pixels wide, so it stays visible at the minimum alpha.
        Theme.roundRect(g, sliderX, sliderY + 2, Math.max(4, SLIDER_W * t), 4, 2, Theme.accent());

        boolean hot = dragging || onSlider(mouseX, mouseY);
        Theme.circle(g, sliderX + SLIDER_W * t, sliderY + 4, hot ? 4.5f : 4, Theme.TEXT);

        // Percentage of full opacity, so 102 shows 40% and 255 shows 100%.
        int percent = Math.round(alpha * 100f / 255f);
        Theme.text(g, font, percent + "%", sliderX + SLIDER_W + 8, sliderY, Theme.MUTED);
    }
}
