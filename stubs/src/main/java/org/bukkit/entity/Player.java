// Stand-in for the game server's player: what it is sent is printed by the stand-in server as that player's screen.
package org.bukkit.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.projectiles.ProjectileSource;

/**
 * Player is a class here, while Bukkit declares it as an interface; setOnline, setPlayedBefore and
 * addPermission exist only in this stub, to set state that a real server supplies.
 */
public class Player extends Entity implements OfflinePlayer, CommandSender, ProjectileSource {
    private final Server server;
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Set<String> permissions = new HashSet<>();
    private final Spigot spigot = new Spigot();
    private boolean online;
    private boolean playedBefore;
    private Player killer;
    private EntityDamageEvent lastDamageCause;

    public Player(Server server, String name, UUID uniqueId, World world) {
        super(uniqueId, world);
        this.server = server;
        this.name = name;
    }

    public Server getServer() {
        return server;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    public void setPlayedBefore(boolean playedBefore) {
        this.playedBefore = playedBefore;
    }

    @Override
    public void sendMessage(String message) {
        // Colour codes are stripped and the line is printed by the server object rather than sent
        // to a client.
        server.print("[to " + name + "] " + ChatColor.stripColor(message));
    }

    /**
     * A player holds only the permissions granted to it.
     */
    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    public void addPermission(String permission) {
        permissions.add(permission);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public Location getLocation() {
        return new Location(getWorld());
    }

    public Player getKiller() {
        return killer;
    }

    public void setKiller(Player killer) {
        this.killer = killer;
    }

    public EntityDamageEvent getLastDamageCause() {
        return lastDamageCause;
    }

    public void setLastDamageCause(EntityDamageEvent lastDamageCause) {
        this.lastDamageCause = lastDamageCause;
    }

    public Spigot spigot() {
        return spigot;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Sends chat components; the action bar is printed apart from chat.
     */
    public class Spigot {
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            String text = ChatColor.stripColor(TextComponent.toLegacyText(components));
            server.print((position == ChatMessageType.ACTION_BAR ? "[action bar " : "[to ") + name + "] " + text);
        }
    }
}
