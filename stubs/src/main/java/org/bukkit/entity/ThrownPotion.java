// Stand-in for the game server's thrown splash or lingering potion.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;
import org.bukkit.projectiles.ProjectileSource;

public class ThrownPotion extends Projectile {
    private final ItemStack item;

    public ThrownPotion(ProjectileSource shooter, org.bukkit.World world, ItemStack item) {
        super(shooter, world);
        this.item = item;
    }

    public ItemStack getItem() {
        return item.clone();
    }
}
