/*
 * Exposes a player's combat timer and stored profile statistics as PlaceholderAPI placeholders
 * under the combatlog999 identifier. For each request, onRequest looks up the player's
 * CombatProfile by UUID in the plugin's profile map, then maps the lowercased parameter to a
 * string. Timer values come straight from the plugin, profile counters fall back to zero when no
 * profile exists, and unrecognised keys return null.
 */
package com.yourname.combatlog999;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

public class CombatPlaceholderExpansion extends PlaceholderExpansion {

    private final CombatLog999 plugin;

    public CombatPlaceholderExpansion(CombatLog999 plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "combatlog999";
    }

    @Override
    public @NotNull String getAuthor() {
        return String.join(", ", plugin.getDescription().getAuthors());
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        // A missing player, such as a placeholder parsed without a player context, yields an empty
        // string rather than null.
        if (player == null || params == null) {
            return "";
        }

        // The profile may be null for a player with no stored profile, so every counter case below
        // checks it before reading.
        CombatProfile profile = plugin.getPlayerProfiles().get(player.getUniqueId());
        // Lowercasing makes keys case-insensitive, so a request for KDR matches the kdr case.
        return switch (params.toLowerCase()) {
            case "active_timer", "in_combat" -> String.valueOf(plugin.hasActiveCombatState(player.getUniqueId()));
            case "remaining_time" -> String.valueOf(plugin.getRemainingCombatTime(player.getUniqueId()));
            // This is the only case that hands a possibly null profile on to the plugin instead of
            // substituting a default.
            case "profile_type" -> plugin.getProfileType(profile);
            case "combat_logs" -> String.valueOf(profile != null ? profile.getCombatLogs() : 0);
            case "escape_attempts" -> String.valueOf(profile != null ? profile.getEscapeAttempts() : 0);
            case "total_offenses" -> String.valueOf(profile != null ? profile.getTotalOffenses() : 0);
            case "total_attacks" -> String.valueOf(profile != null ? profile.getTotalAttacks() : 0);
            // Damage totals are formatted to one decimal, so 12.345 becomes 12.3, while kdr below
            // uses two.
            case "damage_dealt" -> String.format("%.1f", profile != null ? profile.getDamageDealt() : 0D);
            case "damage_taken" -> String.format("%.1f", profile != null ? profile.getDamageTaken() : 0D);
            case "kills" -> String.valueOf(profile != null ? profile.getKills() : 0);
            case "deaths" -> String.valueOf(profile != null ? profile.getDeaths() : 0);
            case "kdr" -> String.format("%.2f", profile != null ? profile.getKDR() : 0D);
            case "longest_combat" -> String.valueOf(profile != null ? profile.getLongestCombat() : 0);
            case "current_streak" -> String.valueOf(profile != null ? profile.getCurrentStreak() : 0);
            case "best_streak" -> String.valueOf(profile != null ? profile.getBestStreak() : 0);
            // Null tells PlaceholderAPI the key is unknown, so the placeholder text is left
            // unreplaced.
            default -> null;
        };
    }
}
