// Stand-in for the host's net.minecraft.world.entity.Entity: UUID, name, level, position, rotation, motion, box, removal; isPassenger/stopRiding answer from a vehicle that nothing here sets, so no entity rides.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static int nextId;

    private final int id = ++nextId;
    private UUID uuid = UUID.randomUUID();
    private Level level;
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    private final float width, height;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private RemovalReason removalReason;
    private boolean shiftKeyDown;

    public Entity(Level level) {
        // Every entity is 0.6 wide and 1.8 tall unless a subclass passes other sizes; real
        // entities take their size from their entity type.
        this(level, 0.6F, 1.8F);
    }

    /** A stand-in constructor for entity kinds of another size. */
    protected Entity(Level level, float width, float height) {
        this.level = level;
        this.width = width;
        this.height = height;
        this.bb = makeBoundingBox();
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    // ---- name ----

    public Component getName() {
        return getTypeName();
    }

    /** "entity.minecraft.<kind>", the kind taken from the class name (WanderingTrader -> wandering_trader). */
    protected Component getTypeName() {
        Class<?> c = getClass();
        while (c.getSimpleName().isEmpty()) c = c.getSuperclass();
        return Component.translatable("entity.minecraft."
                + c.getSimpleName().replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase());
    }

    public Component getDisplayName() {
        return getName();
    }

    /** Messages to a plain entity go nowhere; players keep theirs. */
    public void sendSystemMessage(Component message) {
    }

    // ---- position ----

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.bb = makeBoundingBox();
        for (Entity passenger : passengers) passenger.setPos(x, y + height, z);
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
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

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(getBlockX() >> 4, getBlockZ() >> 4);
    }

    // ---- rotation and motion ----

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    /** No ticking interpolation here, so every partial tick sees the current rotation. */
    public float getViewYRot(float partialTick) {
        return yRot;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    // ---- size ----

    public float getEyeHeight() {
        return height * 0.85F;
    }

    public AABB getBoundingBox() {
        return bb;
    }

    protected AABB makeBoundingBox() {
        double r = width / 2.0;
        return new AABB(x - r, y, z - r, x + r, y + height, z + r);
    }

    public EntityAttachments getAttachments() {
        return new EntityAttachments(height);
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, y + getEyeHeight(), z);
    }

    /** Unit vector of where the entity looks (yaw 0 faces +Z, pitch 90 faces down). */
    public Vec3 getViewVector(float partialTick) {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        double cosPitch = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cosPitch, -Math.sin(pitch), Math.cos(yaw) * cosPitch);
    }

    /**
     * The first block the view ray meets within {@code distance}, every non-air block counting as a
     * full cube; fluid blocks are hit only when {@code hitFluids}. A miss ends at the ray's far point.
     */
    public HitResult pick(double distance, float partialTick, boolean hitFluids) {
        // The eye position ignores partialTick here, while the real pick interpolates it between
        // the last and the current tick.
        Vec3 from = getEyePosition();
        Vec3 dir = getViewVector(partialTick);
        Vec3 to = from.add(dir.x * distance, dir.y * distance, dir.z * distance);
        int bx = (int) Math.floor(from.x), by = (int) Math.floor(from.y), bz = (int) Math.floor(from.z);
        int sx = (int) Math.signum(dir.x), sy = (int) Math.signum(dir.y), sz = (int) Math.signum(dir.z);
        double tdx = sx == 0 ? Double.MAX_VALUE : Math.abs(1 / dir.x);
        double tdy = sy == 0 ? Double.MAX_VALUE : Math.abs(1 / dir.y);
        double tdz = sz == 0 ? Double.MAX_VALUE : Math.abs(1 / dir.z);
        double tx = sx == 0 ? Double.MAX_VALUE : (sx > 0 ? bx + 1 - from.x : from.x - bx) * tdx;
        double ty = sy == 0 ? Double.MAX_VALUE : (sy > 0 ? by + 1 - from.y : from.y - by) * tdy;
        double tz = sz == 0 ? Double.MAX_VALUE : (sz > 0 ? bz + 1 - from.z : from.z - bz) * tdz;
        double t = 0;
        Direction face = Direction.UP;
        while (t <= distance) {
            BlockPos pos = new BlockPos(bx, by, bz);
            BlockState state = level.getBlockState(pos);
            boolean fluid = !state.getFluidState().isEmpty();
            if (!state.isAir() && (hitFluids || !fluid)) {
                Vec3 at = from.add(dir.x * t, dir.y * t, dir.z * t);
                return new BlockHitResult(at, face, pos, t == 0);
            }
            if (tx <= ty && tx <= tz) {
                t = tx;
                tx += tdx;
                bx += sx;
                face = sx > 0 ? Direction.WEST : Direction.EAST;
            } else if (ty <= tz) {
                t = ty;
                ty += tdy;
                by += sy;
                face = sy > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = tz;
                tz += tdz;
                bz += sz;
                face = sz > 0 ? Direction.NORTH : Direction.SOUTH;
            }
        }
        return BlockHitResult.miss(to, nearest(dir), BlockPos.containing(to.x, to.y, to.z));
    }

    private static Direction nearest(Vec3 v) {
        double ax = Math.abs(v.x), ay = Math.abs(v.y), az = Math.abs(v.z);
        if (ay >= ax && ay >= az) return v.y > 0 ? Direction.UP : Direction.DOWN;
        if (ax >= az) return v.x > 0 ? Direction.EAST : Direction.WEST;
        return v.z > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    // ---- state ----

    /** Crouching hides the name tag behind walls. */
    public boolean isDiscrete() {
        return shiftKeyDown;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    // ---- riding ----

    public void stopRiding() {
        if (vehicle == null) return;
        vehicle.passengers.remove(this);
        vehicle = null;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    // ---- removal ----

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    /** Marks the entity removed; its level no longer counts removed entities. */
    public void remove(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        for (Entity passenger : List.copyOf(passengers)) passenger.stopRiding();
        stopRiding();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "' " + uuid + " at "
                + String.format("%.2f, %.2f, %.2f", x, y, z) + "]";
    }

    public enum RemovalReason {
        DISCARDED
    }
}
