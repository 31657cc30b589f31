// Stand-in for the host's net.minecraft.client.renderer.texture.AbstractTexture: a texture kept by the texture manager.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public void close() {
    }
}
