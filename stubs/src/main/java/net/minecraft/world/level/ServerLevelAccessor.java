// Stand-in for the host's net.minecraft.world.level.ServerLevelAccessor: a server-side world view that names its ServerLevel.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface ServerLevelAccessor extends LevelAccessor {
    ServerLevel getLevel();
}
