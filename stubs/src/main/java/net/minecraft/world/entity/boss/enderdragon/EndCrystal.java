// Stand-in for the host's net.minecraft.world.entity.boss.enderdragon.EndCrystal: the end crystal entity.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class EndCrystal extends Entity {
    public EndCrystal(Level level) {
        super(level, 2.0F, 2.0F);
    }
}
