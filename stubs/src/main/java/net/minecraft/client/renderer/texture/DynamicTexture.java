// Stand-in for the host's net.minecraft.client.renderer.texture.DynamicTexture: an in-memory image; upload only counts.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;
    private int uploads;

    public DynamicTexture(int width, int height, boolean clear) {
        this.pixels = new NativeImage(width, height, clear);
    }

    public NativeImage getPixels() {
        return pixels;
    }

    /**
     * Only counts calls; the game sends the pixels to the GPU.
     */
    public void upload() {
        uploads++;
    }

    @Override
    public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
    }
}
