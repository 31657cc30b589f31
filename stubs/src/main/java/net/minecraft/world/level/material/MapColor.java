// Stand-in for the host's net.minecraft.world.level.material.MapColor: a block's map colour and that colour shaded to an opaque ABGR pixel.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0);
    public static final MapColor FIRE = new MapColor(0xE04020);
    public static final MapColor PLANT = new MapColor(0x308830);
    public static final MapColor DIRT = new MapColor(0x8A6040);
    public static final MapColor STONE = new MapColor(0x808080);
    public static final MapColor WATER = new MapColor(0x3050D0);
    public static final MapColor WOOD = new MapColor(0x9A7850);
    public static final MapColor COLOR_ORANGE = new MapColor(0xE08030);
    public static final MapColor COLOR_LIGHT_GREEN = new MapColor(0x80D030);
    public static final MapColor COLOR_RED = new MapColor(0xA03030);

    private final int rgb;

    private MapColor(int rgb) { this.rgb = rgb; }

    /**
     * The colour shaded by the brightness, opaque, packed as ABGR (the pixel order of images); NONE
     * gives 0. NORMAL keeps each channel, LOW takes a quarter off it, HIGH moves it a quarter of the
     * way towards 255.
     */
    public int calculateRGBColor(Brightness brightness) {
        if (this == NONE) return 0;
        int r = brightness.shade(rgb >> 16 & 0xFF);
        int g = brightness.shade(rgb >> 8 & 0xFF);
        int b = brightness.shade(rgb & 0xFF);
        return 0xFF000000 | b << 16 | g << 8 | r;
    }

    public enum Brightness {
        LOW, NORMAL, HIGH;

        /**
         * Minecraft multiplies each channel by 180, 220 or 255 over 255 for LOW, NORMAL and HIGH,
         * so its HIGH keeps the colour; here HIGH brightens it and NORMAL keeps it.
         */
        int shade(int channel) {
            return switch (this) {
                case LOW -> channel - channel / 4;
                case NORMAL -> channel;
                case HIGH -> channel + (255 - channel) / 4;
            };
        }
    }
}
