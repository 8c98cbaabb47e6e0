// Stand-in for the game server's world: a name, its rules, and items dropped in it.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.inventory.ItemStack;

public class World {
    private final Server server;
    private final String name;
    private final Map<GameRule<?>, Object> rules = new HashMap<>();

    World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) {
        return (T) rules.getOrDefault(rule, rule == GameRule.KEEP_INVENTORY ? Boolean.FALSE : null);
    }

    public <T> void setGameRule(GameRule<T> rule, T value) {
        rules.put(rule, value);
    }

    /**
     * This only prints the drop; the server API spawns an item entity and returns it.
     */
    public void dropItemNaturally(Location location, ItemStack item) {
        server.print("[drop " + name + "] " + item);
    }
}
