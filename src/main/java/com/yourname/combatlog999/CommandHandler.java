/*
 * Handles the plugin's admin commands: the combatlog subcommands (profile, reset, leaderboard,
 * stats, history, replay, zone and the single-name exemption toggle), combatlogreload and
 * combatlog999 messages. handleCommand picks a branch by command name and then by the first
 * argument, checks permissions before doing anything else, and answers every handled command with
 * a chat reply and a true return. Profile, stats, reset and history first turn the typed name into
 * a UUID through the plugin. History and replay read rows from the plugin's storage and report any
 * exception to both the sender and the server log. The only state held here is the plugin
 * reference.
 */
package com.yourname.combatlog999;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CommandHandler {
    /**
     * Every read and change goes through this plugin object: profiles, exemptions, boss bars,
     * config and storage.
     */
    private final CombatLog999 plugin;
    
    public CommandHandler(CombatLog999 plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Returns true for every branch it answers, including usage and permission errors, so a sender
     * who lacks permission sees only the red message.
     */
    public boolean handleCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Command names are compared ignoring case, and each of the three names has its own
        // permission check at the top of its branch.
        if (cmd.getName().equalsIgnoreCase("combatlog")) {
            if (!sender.hasPermission("combatlog999.admin")) {
                sender.sendMessage(ChatColor.RED + "You don't have permission for this command!");
                return true;
            }
            
            // Subcommand words are tested in a fixed order before the exemption toggle, so a lone
            // word such as "stats" or "reset" gets that subcommand's usage line and is never
            // treated as a player name.
            if (args.length >= 1 && args[0].equalsIgnoreCase("profile")) {
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /combatlog profile <player>");
                    return true;
                }
                showPlayerProfile(sender, args[1]);
                return true;
            }

            if (args.length >= 1 && args[0].equalsIgnoreCase("reset")) {
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /combatlog reset <player>");
                    return true;
                }
                resetPlayerProfile(sender, args[1]);
                return true;
            }

            if (args.length >= 1 && args[0].equalsIgnoreCase("leaderboard")) {
                // With no metric given the leaderboard ranks by offenses; an unknown word is
                // rejected later by showLeaderboard.
                String metricInput = args.length >= 2 ? args[1] : "offenses";
                showLeaderboard(sender, metricInput);
                return true;
            }
            
            if (args.length >= 1 && args[0].equalsIgnoreCase("stats")) {
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /combatlog stats <player>");
                    return true;
                }
                showPlayerStats(sender, args[1]);
                return true;
            }
            
            if (args.length >= 1 && args[0].equalsIgnoreCase("history")) {
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /combatlog history <player> [page]");
                    return true;
                }
                // Pages start at 1; zero or a negative number is raised to 1, and a page that is no
                // number gets the usage.
                int page;
                try {
                    page = args.length >= 3 ? Math.max(1, Integer.parseInt(args[2])) : 1;
                } catch (NumberFormatException e) {
                    sender.sendMessage(ChatColor.RED + "Usage: /combatlog history <player> [page]");
                    return true;
                }
                showCombatHistory(sender, args[1], page);
                return true;
            }
            
            // The session id must parse as an int; text or a value outside the int range gets the
            // usage line instead of a lookup.
            if (args.length >= 1 && args[0].equalsIgnoreCase("replay")) {
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /combatlog replay <session_id>");
                    return true;
                }
                int sessionId;
                try {
                    sessionId = Integer.parseInt(args[1]);
                } catch (NumberFormatException e) {
                    sender.sendMessage(ChatColor.RED + "Usage: /combatlog replay <session_id>");
                    return true;
                }
                showCombatReplay(sender, sessionId);
                return true;
            }
            
            // Zone commands need combatlog999.zone on top of the admin permission already checked
            // above.
            if (args.length >= 1 && args[0].equalsIgnoreCase("zone")) {
                if (!sender.hasPermission("combatlog999.zone")) {
                    sender.sendMessage(ChatColor.RED + "You don't have permission for this command!");
                    return true;
                }
                handleZoneCommand(sender, args);
                return true;
            }
            
            // Toggle exemption for another player
            if (args.length == 1) {
                // Only an online player whose name matches exactly is found, so offline players
                // cannot be toggled here.
                Player target = Bukkit.getPlayerExact(args[0]);
                if (target != null) {
                    // The current exemption state decides the new one, so running the same command
                    // twice grants and then removes the exemption.
                    boolean wasExempt = plugin.getExemptPlayers().contains(target.getUniqueId());
                    plugin.setExempt(target, !wasExempt);
                    
                    sender.sendMessage(ChatColor.GREEN + target.getName() + "'s combat exemption: " + (wasExempt ? "REMOVED" : "GRANTED"));
                } else {
                    sender.sendMessage(ChatColor.RED + "Player not found or not online!");
                }
                return true;
            }
            
            // Reached when there are no arguments, or when the first argument is not a subcommand
            // and more than one argument was given.
            sender.sendMessage(ChatColor.RED + "Usage: /combatlog <player> OR /combatlog profile <player> OR /combatlog reset <player> OR /combatlog leaderboard [metric] OR /combatlog stats <player> OR /combatlog history <player> [page] OR /combatlog replay <session_id> OR /combatlog zone <create|remove|list|info> [name]");
            return true;
        }
        
        if (cmd.getName().equalsIgnoreCase("combatlogreload")) {
            if (!sender.hasPermission("combatlog999.admin")) {
                sender.sendMessage(ChatColor.RED + "You don't have permission for this command!");
                return true;
            }
            
            // The sender is told the reload succeeded once reloadPluginConfig returns; this branch
            // sends no failure message.
            plugin.reloadPluginConfig();
            sender.sendMessage(ChatColor.GREEN + "CombatLog999 config reloaded!");
            return true;
        }
        
        if (cmd.getName().equalsIgnoreCase("combatlog999")) {
            if (!sender.hasPermission("combatlog999.admin")) {
                sender.sendMessage(ChatColor.RED + "You don't have permission for this command!");
                return true;
            }
            
            // Only "messages enable" and "messages disable" are handled here; any other argument
            // falls through to the usage line below.
            if (args.length >= 2 && args[0].equalsIgnoreCase("messages")) {
                if (args[1].equalsIgnoreCase("disable")) {
                    // The in-memory flag and the saved config are both updated, so the setting
                    // takes effect at once and also persists through a reload.
                    plugin.setShowCombatMessages(false);
                    plugin.getConfig().set("show-combat-messages", false);
                    plugin.saveConfig();

                    // The confirmation text comes from the config key messages.messages-disabled,
                    // with & colour codes translated; the enable branch uses a fixed message.
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                        plugin.getConfig().getString("messages.messages-disabled", 
                        "&cAll combat messages and bossbars have been disabled.")));

                    // Clear all current bossbars immediately
                    for (BossBar bossBar : plugin.getBossBars().values()) {
                        bossBar.removeAll();
                    }
                    plugin.getBossBars().clear();

                    return true;
                } else if (args[1].equalsIgnoreCase("enable")) {
                    plugin.setShowCombatMessages(true);
                    plugin.getConfig().set("show-combat-messages", true);
                    plugin.saveConfig();
                    // After enabling, displays are rebuilt, because disabling cleared the boss bar
                    // map.
                    plugin.refreshCombatDisplays();

                    sender.sendMessage(ChatColor.GREEN + "Combat messages and bossbars have been enabled.");
                    return true;
                }
            }
            
            sender.sendMessage(ChatColor.RED + "Usage: /combatlog999 messages <enable|disable>");
            return true;
        }

        // No command name matched, and returning false lets Bukkit send the command's registered
        // usage message.
        return false;
    }

    /**
     * Prints the offense-related counters and the punishment multiplier for a player resolved by
     * name or id.
     */
    private void showPlayerProfile(CommandSender sender, String input) {
        UUID uuid = plugin.resolveProfileId(input);
        if (uuid == null) {
            sender.sendMessage(ChatColor.RED + "Player profile not found!");
            return;
        }
        // A player who resolves to a UUID but has no stored profile gets a blank local profile so
        // that every line still prints; it is not put into the map.
        CombatProfile profile = plugin.getPlayerProfiles().get(uuid);
        if (profile == null) {
            profile = new CombatProfile();
            profile.setLastKnownName(plugin.getPlayerName(uuid));
        }
        // The header name comes from the plugin's name lookup rather than the profile, so the
        // blank profile and a stored one show the same name.
        String displayName = plugin.getPlayerName(uuid);
        
        sender.sendMessage(ChatColor.GOLD + "=== Combat Profile: " + ChatColor.WHITE + displayName + ChatColor.GOLD + " ===");
        sender.sendMessage(ChatColor.YELLOW + "Profile Type: " + ChatColor.WHITE + plugin.getProfileType(profile));
        sender.sendMessage(ChatColor.YELLOW + "Total Attacks: " + ChatColor.WHITE + profile.getTotalAttacks());
        sender.sendMessage(ChatColor.YELLOW + "Damage Dealt: " + ChatColor.WHITE + String.format(Locale.ROOT, "%.1f", profile.getDamageDealt()));
        sender.sendMessage(ChatColor.YELLOW + "Damage Taken: " + ChatColor.WHITE + String.format(Locale.ROOT, "%.1f", profile.getDamageTaken()));
        sender.sendMessage(ChatColor.YELLOW + "Combat Logs: " + ChatColor.WHITE + profile.getCombatLogs());
        sender.sendMessage(ChatColor.YELLOW + "Escape Attempts: " + ChatColor.WHITE + profile.getEscapeAttempts());
        sender.sendMessage(ChatColor.YELLOW + "Total Offenses: " + ChatColor.WHITE + profile.getTotalOffenses());
        sender.sendMessage(ChatColor.YELLOW + "Punishment Multiplier: " + ChatColor.WHITE + String.format(Locale.ROOT, "%.1fx", plugin.getPunishmentMultiplier(profile)));
    }

    /**
     * Resets the stored profile and confirms using the player's name looked up after the reset.
     */
    private void resetPlayerProfile(CommandSender sender, String input) {
        UUID uuid = plugin.resolveProfileId(input);
        if (uuid == null) {
            sender.sendMessage(ChatColor.RED + "Player profile not found!");
            return;
        }

        plugin.resetProfile(uuid);
        sender.sendMessage(ChatColor.GREEN + "Reset combat profile for " + plugin.getPlayerName(uuid) + ".");
    }

    /**
     * Ranks profiles by one metric and prints at most the top ten, numbered from 1.
     */
    private void showLeaderboard(CommandSender sender, String metricInput) {
        LeaderboardMetric metric = LeaderboardMetric.fromInput(metricInput);
        if (metric == null) {
            sender.sendMessage(ChatColor.RED + "Unknown leaderboard metric. Use: offenses, combatlogs, escapeattempts, attacks, damagedealt, damagetaken");
            return;
        }

        List<Map.Entry<UUID, CombatProfile>> entries = new ArrayList<>(plugin.getPlayerProfiles().entrySet());
        // Profiles scoring zero or less on the chosen metric are dropped, so a player with no
        // recorded offenses never appears on the offenses board.
        entries.removeIf(entry -> metric.value(entry.getValue()) <= 0.0D);
        // Sorts by descending metric value; List.sort is stable, so ties keep the order in which
        // the profile map yielded them.
        entries.sort(Comparator.comparingDouble((Map.Entry<UUID, CombatProfile> entry) -> metric.value(entry.getValue())).reversed());

        sender.sendMessage(ChatColor.GOLD + "=== Combat Leaderboard: " + ChatColor.WHITE + metric.displayName + ChatColor.GOLD + " ===");
        if (entries.isEmpty()) {
            sender.sendMessage(ChatColor.YELLOW + "No profile data has been recorded yet.");
            return;
        }

        // For example, with 14 qualifying profiles the limit is 10, and with 3 profiles all 3 are
        // printed.
        int limit = Math.min(10, entries.size());
        for (int index = 0; index < limit; index++) {
            Map.Entry<UUID, CombatProfile> entry = entries.get(index);
            String playerName = plugin.getPlayerName(entry.getKey());
            String value = metric.format(entry.getValue());
            // The rank is index plus one, so the first entry shows as "1.".
            sender.sendMessage(ChatColor.YELLOW + String.valueOf(index + 1) + ". "
                    + ChatColor.WHITE + playerName
                    + ChatColor.GRAY + " - "
                    + ChatColor.WHITE + value);
        }
    }

    /**
     * Each constant pairs a numeric value used for filtering and sorting with a text form used for
     * display; counters print as whole numbers and damage prints to one decimal place.
     */
    private enum LeaderboardMetric {
        OFFENSES("Total Offenses") {
            @Override
            double value(CombatProfile profile) {
                return profile.getTotalOffenses();
            }

            @Override
            String format(CombatProfile profile) {
                return String.valueOf(profile.getTotalOffenses());
            }
        },
        COMBAT_LOGS("Combat Logs") {
            @Override
            double value(CombatProfile profile) {
                return profile.getCombatLogs();
            }

            @Override
            String format(CombatProfile profile) {
                return String.valueOf(profile.getCombatLogs());
            }
        },
        ESCAPE_ATTEMPTS("Escape Attempts") {
            @Override
            double value(CombatProfile profile) {
                return profile.getEscapeAttempts();
            }

            @Override
            String format(CombatProfile profile) {
                return String.valueOf(profile.getEscapeAttempts());
            }
        },
        ATTACKS("Total Attacks") {
            @Override
            double value(CombatProfile profile) {
                return profile.getTotalAttacks();
            }

            @Override
            String format(CombatProfile profile) {
                return String.valueOf(profile.getTotalAttacks());
            }
        },
        DAMAGE_DEALT("Damage Dealt") {
            @Override
            double value(CombatProfile profile) {
                return profile.getDamageDealt();
            }

            @Override
            String format(CombatProfile profile) {
                return String.format(Locale.ROOT, "%.1f", profile.getDamageDealt());
            }
        },
        DAMAGE_TAKEN("Damage Taken") {
            @Override
            double value(CombatProfile profile) {
                return profile.getDamageTaken();
            }

            @Override
            String format(CombatProfile profile) {
                return String.format(Locale.ROOT, "%.1f", profile.getDamageTaken());
            }
        };

        /**
         * Heading text shown at the top of the leaderboard.
         */
        private final String displayName;

        LeaderboardMetric(String displayName) {
            this.displayName = displayName;
        }

        /**
         * Numeric score used to drop entries at zero or below and to order the rest.
         */
        abstract double value(CombatProfile profile);

        /**
         * Display text for the score; damage metrics are fixed to one decimal in Locale.ROOT.
         */
        abstract String format(CombatProfile profile);

        /**
         * Maps user input to a metric, ignoring case; null gives OFFENSES, and an unknown word
         * gives null, which the caller reports as an error.
         */
        static LeaderboardMetric fromInput(String input) {
            if (input == null) {
                return OFFENSES;
            }

            // Several aliases map to each metric, for example "logs" and "combatlog" both select
            // COMBAT_LOGS.
            return switch (input.toLowerCase(Locale.ROOT)) {
                case "offenses", "offence", "offences", "totaloffenses" -> OFFENSES;
                case "combatlogs", "combatlog", "logs" -> COMBAT_LOGS;
                case "escapeattempts", "escapes" -> ESCAPE_ATTEMPTS;
                case "attacks", "totalattacks" -> ATTACKS;
                case "damagedealt", "dealt" -> DAMAGE_DEALT;
                case "damagetaken", "taken" -> DAMAGE_TAKEN;
                default -> null;
            };
        }
    }
    
    /**
     * Prints the fuller statistics view: kills, deaths, K/D, streaks and longest combat together
     * with the profile counters.
     */
    private void showPlayerStats(CommandSender sender, String input) {
        UUID uuid = plugin.resolveProfileId(input);
        if (uuid == null) {
            sender.sendMessage(ChatColor.RED + "Player profile not found!");
            return;
        }
        CombatProfile profile = plugin.getPlayerProfiles().get(uuid);
        if (profile == null) {
            profile = new CombatProfile();
            profile.setLastKnownName(plugin.getPlayerName(uuid));
        }
        String displayName = plugin.getPlayerName(uuid);
        
        // The K/D value is read from the profile and printed to two decimal places.
        double kdr = profile.getKDR();
        
        sender.sendMessage(ChatColor.GOLD + "=== Combat Statistics: " + ChatColor.WHITE + displayName + ChatColor.GOLD + " ===");
        sender.sendMessage(ChatColor.YELLOW + "Profile Type: " + ChatColor.WHITE + plugin.getProfileType(profile));
        sender.sendMessage(ChatColor.YELLOW + "Kills: " + ChatColor.WHITE + profile.getKills());
        sender.sendMessage(ChatColor.YELLOW + "Deaths: " + ChatColor.WHITE + profile.getDeaths());
        sender.sendMessage(ChatColor.YELLOW + "K/D Ratio: " + ChatColor.WHITE + String.format(Locale.ROOT, "%.2f", kdr));
        sender.sendMessage(ChatColor.YELLOW + "Total Attacks: " + ChatColor.WHITE + profile.getTotalAttacks());
        sender.sendMessage(ChatColor.YELLOW + "Damage Dealt: " + ChatColor.WHITE + String.format(Locale.ROOT, "%.1f", profile.getDamageDealt()));
        sender.sendMessage(ChatColor.YELLOW + "Damage Taken: " + ChatColor.WHITE + String.format(Locale.ROOT, "%.1f", profile.getDamageTaken()));
        sender.sendMessage(ChatColor.YELLOW + "Combat Logs: " + ChatColor.WHITE + profile.getCombatLogs());
        sender.sendMessage(ChatColor.YELLOW + "Escape Attempts: " + ChatColor.WHITE + profile.getEscapeAttempts());
        sender.sendMessage(ChatColor.YELLOW + "Total Offenses: " + ChatColor.WHITE + profile.getTotalOffenses());
        // The longest combat is turned into text by the plugin's time formatter.
        sender.sendMessage(ChatColor.YELLOW + "Longest Combat: " + ChatColor.WHITE + plugin.formatTime(profile.getLongestCombat()));
        sender.sendMessage(ChatColor.YELLOW + "Current Streak: " + ChatColor.WHITE + profile.getCurrentStreak());
        sender.sendMessage(ChatColor.YELLOW + "Best Streak: " + ChatColor.WHITE + profile.getBestStreak());
        sender.sendMessage(ChatColor.YELLOW + "Punishment Multiplier: " + ChatColor.WHITE + String.format(Locale.ROOT, "%.1fx", plugin.getPunishmentMultiplier(profile)));
    }
    
    /**
     * Shows one page of ten history rows, numbered across pages so that page 2 starts at 11.
     */
    private void showCombatHistory(CommandSender sender, String input, int page) {
        UUID uuid = plugin.resolveProfileId(input);
        if (uuid == null) {
            sender.sendMessage(ChatColor.RED + "Player profile not found!");
            return;
        }
        
        try {
            // Fetches only the first 10 × page rows and then slices out the last ten; for page 2
            // it loads 20 rows and shows indexes 10 to 19.
            List<CombatHistoryEntry> history = plugin.getStorage().getCombatHistory(uuid.toString(), 10 * page);
            // If storage returns fewer rows than start, the loop below prints nothing, but the
            // header and page footer are still sent; for example, page 3 with 15 rows.
            int start = (page - 1) * 10;
            int end = Math.min(start + 10, history.size());
            
            // An empty result is checked before the header is sent, so a player with no history
            // gets a single line.
            if (history.isEmpty()) {
                sender.sendMessage(ChatColor.YELLOW + "No combat history found for " + plugin.getPlayerName(uuid) + ".");
                return;
            }
            
            sender.sendMessage(ChatColor.GOLD + "=== Combat History: " + ChatColor.WHITE + plugin.getPlayerName(uuid) + ChatColor.GOLD + " (Page " + page + ") ===");
            
            for (int i = start; i < end; i++) {
                CombatHistoryEntry entry = history.get(i);
                // Timestamps are formatted in the JVM's default time zone, and a new formatter is
                // created for each row.
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(entry.createdAt()));
                sender.sendMessage(ChatColor.YELLOW + String.valueOf(i + 1) + ". " 
                    + ChatColor.WHITE + time
                    + ChatColor.GRAY + " - " + ChatColor.AQUA + entry.eventType() + ChatColor.GRAY + " in " + ChatColor.WHITE + entry.worldName()
                    + ChatColor.GRAY + " | Remaining: " + ChatColor.RED + entry.remainingTime() + "s"
                    + ChatColor.GRAY + " | Profile: " + ChatColor.YELLOW + entry.profileType()
                    + ChatColor.GRAY + " | Total Logs: " + ChatColor.RED + entry.totalLogs());
            }
            
            // The page count comes from every row stored for the player, for example 15 rows give 2
            // pages.
            int totalPages = (int) Math.ceil(plugin.getStorage().countCombatHistory(uuid.toString()) / 10.0);
            if (totalPages > 1) {
                sender.sendMessage(ChatColor.GRAY + "Page " + page + " of " + totalPages + ". Use /combatlog history " + input + " <page> to view more.");
            }
        } catch (Exception e) {
            // Any failure, including one from the row count query, is shown to the sender and
            // logged at severe level with only the exception message.
            sender.sendMessage(ChatColor.RED + "Failed to load combat history: " + e.getMessage());
            plugin.getLogger().severe("Failed to load combat history: " + e.getMessage());
        }
    }
    
    /**
     * Prints a stored combat session's summary followed by its recorded events in the order
     * storage returns them.
     */
    private void showCombatReplay(CommandSender sender, int sessionId) {
        try {
            // Events are loaded before the session is checked, so an unknown id still costs one
            // events query before the "not found" message.
            List<CombatSessionEvent> events = plugin.getStorage().getCombatSessionEvents(sessionId);
            CombatSession session = plugin.getStorage().getCombatSession(sessionId);
            
            if (session == null) {
                sender.sendMessage(ChatColor.RED + "Combat session not found!");
                return;
            }
            
            sender.sendMessage(ChatColor.GOLD + "=== Combat Replay: Session #" + sessionId + " ===");
            sender.sendMessage(ChatColor.YELLOW + "Player: " + ChatColor.WHITE + session.playerName());
            sender.sendMessage(ChatColor.YELLOW + "World: " + ChatColor.WHITE + session.worldName());
            sender.sendMessage(ChatColor.YELLOW + "Duration: " + ChatColor.WHITE + plugin.formatTime(session.durationSeconds()));
            sender.sendMessage(ChatColor.YELLOW + "Attacks: " + ChatColor.WHITE + session.attacks());
            sender.sendMessage(ChatColor.YELLOW + "Damage Dealt: " + ChatColor.WHITE + String.format(Locale.ROOT, "%.1f", session.damageDealt()));
            sender.sendMessage(ChatColor.YELLOW + "Damage Taken: " + ChatColor.WHITE + String.format(Locale.ROOT, "%.1f", session.damageTaken()));
            sender.sendMessage(ChatColor.YELLOW + "Commands Blocked: " + ChatColor.WHITE + session.commandsBlocked());
            sender.sendMessage(ChatColor.YELLOW + "Escape Attempts: " + ChatColor.WHITE + session.escapeAttempts());
            sender.sendMessage(ChatColor.YELLOW + "Ended By: " + ChatColor.WHITE + session.endedBy());
            // The killer line is shown only when the session has a killer name.
            if (session.killerName() != null) {
                sender.sendMessage(ChatColor.YELLOW + "Killer: " + ChatColor.WHITE + session.killerName());
            }
            
            sender.sendMessage(ChatColor.GOLD + "--- Events ---");
            for (CombatSessionEvent event : events) {
                // Only the time of day is shown for each event, again using the default time zone.
                String time = new SimpleDateFormat("HH:mm:ss").format(new Date(event.timestamp()));
                sender.sendMessage(ChatColor.GRAY + "[" + time + "] "
                    + ChatColor.AQUA + event.eventType() + ChatColor.GRAY + ": "
                    + ChatColor.WHITE + event.eventData());
            }
            
        } catch (Exception e) {
            // As with history, errors are reported in chat and logged without the stack trace.
            sender.sendMessage(ChatColor.RED + "Failed to load combat replay: " + e.getMessage());
            plugin.getLogger().severe("Failed to load combat replay: " + e.getMessage());
        }
    }
    
    /**
     * With fewer than two arguments the sender gets the zone usage line; otherwise they get a
     * notice pointing to config.yml.
     */
    private void handleZoneCommand(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "Usage: /combatlog zone <create|remove|list|info> [name]");
            return;
        }
        
        sender.sendMessage(ChatColor.YELLOW + "Combat zone management is not yet fully implemented. Use the config.yml to configure regional combat zones.");
    }
}
