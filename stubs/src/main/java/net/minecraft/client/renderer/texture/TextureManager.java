// Stand-in for the host's net.minecraft.client.renderer.texture.TextureManager: textures by location in a map.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    public void register(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture old = textures.put(location, texture);
        if (old != null && old != texture) old.close();
    }

    public void release(ResourceLocation location) {
        AbstractTexture old = textures.remove(location);
        if (old != null) old.close();
    }
}
