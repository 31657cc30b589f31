// Stand-in for the host's net.minecraft.core.RegistryAccess: access to the registries; none are needed by codecs here.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {};
}
