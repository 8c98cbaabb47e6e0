// Stand-in for the game server API's boss bar styles.
package org.bukkit.boss;

public enum BarStyle {
    SOLID
}
