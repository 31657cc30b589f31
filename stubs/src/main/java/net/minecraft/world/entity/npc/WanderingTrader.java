// Stand-in for the host's net.minecraft.world.entity.npc.WanderingTrader: the travelling trader.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class WanderingTrader extends Mob {
    public WanderingTrader(Level level) {
        super(level, 0.6F, 1.95F);
    }
}
