// Stand-in for the host's net.minecraft.world.entity.player.Player: a profile-named living entity with inventory, open menu and reach.
package net.minecraft.world.entity.player;

import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private int containerCounter;
    public int experienceLevel;

    public Player(Level level, GameProfile profile) {
        super(level, 0.6F, 1.8F);
        this.gameProfile = profile;
        setUUID(profile.getId());
        this.inventoryMenu = new InventoryMenu(inventory);
        this.containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    @Override
    public float getEyeHeight() {
        // Fixed, unlike the game, where the eye height drops when the player crouches or swims.
        return 1.62F;
    }

    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return inventory.getItem(hand == InteractionHand.MAIN_HAND ? inventory.selected : Inventory.SLOT_OFFHAND);
    }

    @Override
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        inventory.setItem(hand == InteractionHand.MAIN_HAND ? inventory.selected : Inventory.SLOT_OFFHAND, stack);
    }

    public boolean isCreative() {
        // Always false here, while in the game the player's game mode decides.
        return false;
    }

    /** Reach for using blocks: 4.5, half a block more in creative. */
    public double blockInteractionRange() {
        // Fixed values here, while in the game the reach is an attribute that modifiers can
        // change.
        return isCreative() ? 5.0 : 4.5;
    }

    /** Shown in chat, or above the hotbar when {@code actionBar}; a player without a client sees nothing. */
    public void displayClientMessage(Component message, boolean actionBar) {
    }

    public Scoreboard getScoreboard() {
        return level().getScoreboard();
    }

    // ---- menus ----

    /** Opens the provider's menu as the player's current one (closing any other) and posts PlayerContainerEvent.Open. */
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        openScreen(menu, provider.getDisplayName());
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Open(this, menu));
        return OptionalInt.of(containerCounter);
    }

    /** Tells this player's client to open the menu's screen; a player without a client has none. */
    protected void openScreen(AbstractContainerMenu menu, Component title) {
    }

    /** Closes the open menu (posting PlayerContainerEvent.Close) and returns to the inventory menu. */
    public void closeContainer() {
        if (containerMenu == inventoryMenu) return;
        AbstractContainerMenu menu = containerMenu;
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Close(this, menu));
        menu.removed(this);
        containerMenu = inventoryMenu;
    }

    /** Throws the stack in front of the player; with {@code includeThrower} the drop remembers who threw it. */
    public ItemEntity drop(ItemStack stack, boolean includeThrower) {
        if (stack.isEmpty()) return null;
        // The drop gets no throw velocity or pickup delay, unlike the game's thrown items.
        ItemEntity entity = new ItemEntity(level(), getX(), getY() + getEyeHeight() - 0.3, getZ(), stack);
        if (includeThrower) entity.setThrower(this);
        level().addFreshEntity(entity);
        return entity;
    }
}
