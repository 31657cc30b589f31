// Stand-in for the host's net.neoforged.neoforge.event.entity.living.MobSpawnEvent: a mob about to spawn at a position; PositionCheck lets listeners refuse the spot.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.neoforged.neoforge.event.entity.EntityEvent;

public abstract class MobSpawnEvent extends EntityEvent {
    private final ServerLevel level;
    private final double x, y, z;

    protected MobSpawnEvent(Mob mob, ServerLevel level, double x, double y, double z) {
        super(mob);
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Mob getEntity() {
        return (Mob) super.getEntity();
    }

    public ServerLevel getLevel() {
        return level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /** Fired before the spawn rules of a spot are checked; FAIL refuses it, DEFAULT leaves the rules. */
    public static class PositionCheck extends MobSpawnEvent {
        /**
         * There is no SUCCEED here, unlike NeoForge, where SUCCEED lets the spot pass without the
         * spawn rules; this stub also keeps no spawner.
         */
        public enum Result { DEFAULT, FAIL }

        private final MobSpawnType spawnType;
        private Result result = Result.DEFAULT;

        public PositionCheck(Mob mob, ServerLevel level, MobSpawnType spawnType) {
            super(mob, level, mob.getX(), mob.getY(), mob.getZ());
            this.spawnType = spawnType;
        }

        public MobSpawnType getSpawnType() {
            return spawnType;
        }

        public Result getResult() {
            return result;
        }

        public void setResult(Result result) {
            this.result = result;
        }
    }
}
