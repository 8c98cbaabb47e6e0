// Stand-in for the game server API's item types: those the plug-in checks and a few to hand out.
package org.bukkit;

public enum Material {
    DIAMOND,
    DIAMOND_SWORD,
    ELYTRA,
    ENDER_PEARL,
    FIREWORK_ROCKET,
    GOLDEN_APPLE,
    LINGERING_POTION,
    MILK_BUCKET,
    POTION,
    SPLASH_POTION
}
