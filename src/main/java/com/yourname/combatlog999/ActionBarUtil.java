package com.yourname.combatlog999;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

/**
 * Puts a line of text on a player's action bar, above the hotbar.
 */
public final class ActionBarUtil {

    private ActionBarUtil() {
    }

    public static void sendActionBar(Player player, String message) {
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(message));
    }
}
