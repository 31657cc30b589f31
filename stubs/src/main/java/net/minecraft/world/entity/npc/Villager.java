// Stand-in for the host's net.minecraft.world.entity.npc.Villager: a trading villager.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Villager extends Mob {
    public Villager(Level level) {
        super(level, 0.6F, 1.95F);
    }
}
