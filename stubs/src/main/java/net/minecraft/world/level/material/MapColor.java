// Stand-in for the host's net.minecraft.world.level.material.MapColor: a block's map colour and its shaded ABGR pixel.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor FIRE = new MapColor(4, 0xFF0000);
    public static final MapColor PLANT = new MapColor(7, 0x007C00);
    public static final MapColor DIRT = new MapColor(10, 0x976D4D);
    public static final MapColor STONE = new MapColor(11, 0x707070);
    public static final MapColor WATER = new MapColor(12, 0x4040FF);
    public static final MapColor WOOD = new MapColor(13, 0x8F7748);
    public static final MapColor COLOR_ORANGE = new MapColor(15, 0xD87F33);
    public static final MapColor COLOR_LIGHT_GREEN = new MapColor(19, 0x7FCC19);
    public static final MapColor COLOR_RED = new MapColor(28, 0x993333);

    public final int col;

    private MapColor(int id, int col) { this.col = col; }

    /** The colour scaled by the brightness, opaque, packed as ABGR (the pixel order of images). */
    public int calculateRGBColor(Brightness brightness) {
        if (this == NONE) return 0;
        int m = brightness.modifier;
        int r = (col >> 16 & 0xFF) * m / 255;
        int g = (col >> 8 & 0xFF) * m / 255;
        int b = (col & 0xFF) * m / 255;
        return 0xFF000000 | b << 16 | g << 8 | r;
    }

    public enum Brightness {
        LOW(180), NORMAL(220), HIGH(255);

        public final int modifier;

        Brightness(int modifier) { this.modifier = modifier; }
    }
}
