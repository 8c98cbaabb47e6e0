// Stand-in for the game server API's player death: the drops and whether the inventory is kept.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Only drops and keep-inventory are held; Bukkit's event also carries the death message and the
 * experience.
 */
public class PlayerDeathEvent extends EntityEvent {
    private final List<ItemStack> drops;
    private boolean keepInventory;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, boolean keepInventory) {
        super(player);
        this.drops = drops;
        this.keepInventory = keepInventory;
    }

    @Override
    public Player getEntity() {
        return (Player) entity;
    }

    public List<ItemStack> getDrops() {
        return drops;
    }

    public boolean getKeepInventory() {
        return keepInventory;
    }

    public void setKeepInventory(boolean keepInventory) {
        this.keepInventory = keepInventory;
    }
}
