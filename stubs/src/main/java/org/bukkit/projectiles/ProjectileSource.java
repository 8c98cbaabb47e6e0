// Stand-in for the game server API's marker for whatever can fire a projectile.
package org.bukkit.projectiles;

public interface ProjectileSource {
}
