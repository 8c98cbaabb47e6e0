// Stand-in for the game server's player inventory: 36 slots.
package org.bukkit.inventory;

public class PlayerInventory {
    private final ItemStack[] contents = new ItemStack[36];

    public ItemStack[] getContents() {
        return contents.clone();
    }

    /**
     * Puts the stack in the first empty slot; false when none is left.
     */
    public boolean addItem(ItemStack item) {
        for (int slot = 0; slot < contents.length; slot++) {
            if (contents[slot] == null) {
                contents[slot] = item;
                return true;
            }
        }
        return false;
    }

    public void clear() {
        java.util.Arrays.fill(contents, null);
    }
}
