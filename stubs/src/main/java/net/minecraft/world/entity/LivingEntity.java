// Stand-in for the host's net.minecraft.world.entity.LivingEntity: an entity with health and hand items.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public abstract class LivingEntity extends Entity {
    private float health = 20.0F;
    private ItemStack mainHand = ItemStack.EMPTY;
    private ItemStack offHand = ItemStack.EMPTY;

    protected LivingEntity(Level level) {
        super(level);
    }

    protected LivingEntity(Level level, float width, float height) {
        super(level, width, height);
    }

    public float getMaxHealth() {
        // Fixed at 20, unlike the game, which reads the max-health attribute.
        return 20.0F;
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0, Math.min(getMaxHealth(), health));
    }

    public boolean isDeadOrDying() {
        return health <= 0;
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && !isDeadOrDying();
    }

    /** Posts LivingIncomingDamageEvent; unless a listener cancels it, the health drops by the amount. */
    public boolean hurt(DamageSource source, float amount) {
        if (!isAlive()) return false;
        if (NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount)).isCanceled()) return false;
        // Uses the original amount, so a listener's changed amount is ignored, and the game's
        // armor and invulnerability time are not applied.
        setHealth(getHealth() - amount);
        return true;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? mainHand : offHand;
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) mainHand = stack;
        else offHand = stack;
    }
}
