// Stand-in for the game server's stack of items; potions carry a PotionMeta.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;

public class ItemStack {
    private final Material type;
    private final int amount;
    private final ItemMeta meta;

    public ItemStack(Material type, int amount) {
        this(type, amount, type.name().endsWith("POTION") ? new PotionMeta() : new ItemMeta());
    }

    private ItemStack(Material type, int amount, ItemMeta meta) {
        this.type = type;
        this.amount = amount;
        this.meta = meta;
    }

    public Material getType() {
        return type;
    }

    public ItemMeta getItemMeta() {
        // The stack's own meta object is returned, so edits change the item at once; Bukkit hands
        // out a copy that must be put back with setItemMeta.
        return meta;
    }

    @Override
    public ItemStack clone() {
        return new ItemStack(type, amount, meta.clone());
    }

    @Override
    public String toString() {
        return amount + " x " + type + meta;
    }
}
