// Stand-in for the game server API's base potion types.
package org.bukkit.potion;

public enum PotionType {
    WATER,
    AWKWARD,
    HEALING,
    INVISIBILITY,
    SWIFTNESS
}
