// Stand-in for the game server's lingering potion cloud, with whoever threw the potion.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.projectiles.ProjectileSource;

public class AreaEffectCloud extends Entity {
    private final ProjectileSource source;

    public AreaEffectCloud(ProjectileSource source, org.bukkit.World world) {
        super(UUID.randomUUID(), world);
        this.source = source;
    }

    public ProjectileSource getSource() {
        return source;
    }
}
