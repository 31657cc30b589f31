// Stand-in for the host's com.mojang.blaze3d.platform.NativeImage: a width x height array of pixels in memory.
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        // The clear flag is ignored, since a Java array always starts zeroed; the real NativeImage
        // allocates native memory and, when clear is false, leaves whatever that memory held.
        this.pixels = new int[width * height];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        check(x, y);
        pixels[y * width + x] = abgr;
    }

    private void check(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
    }

    @Override
    public void close() {
        pixels = null;
    }
}
