// Stand-in for the host's net.neoforged.api.distmarker.Dist: the physical side a @Mod class is loaded on.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
