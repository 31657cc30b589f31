// Stand-in for the host's net.minecraft.world.entity.MobSpawnType: why a mob is being spawned.
package net.minecraft.world.entity;

public enum MobSpawnType {
    /**
     * The game's enum has many more reasons, such as BREEDING and SPAWN_EGG.
     */
    NATURAL, CHUNK_GENERATION, SPAWNER
}
