// Stand-in for the game server API's potion effect types.
package org.bukkit.potion;

public enum PotionEffectType {
    INVISIBILITY,
    SPEED
}
