// Stand-in for the game server's entity: an id and the world it is in.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.World;

public class Entity {
    private final UUID uniqueId;
    private World world;

    public Entity(UUID uniqueId, World world) {
        this.uniqueId = uniqueId;
        this.world = world;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public World getWorld() {
        return world;
    }

    public void setWorld(World world) {
        this.world = world;
    }
}
