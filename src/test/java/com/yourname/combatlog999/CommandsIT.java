/*
 * Drives each admin subcommand from a player and from the console, checking permissions, name
 * lookup, paging and error replies. Other tests cover config reload, the saved message switch and
 * the placeholder expansion. Some checks restart the server, so lookups have to work from stored
 * rows alone.
 */
package com.yourname.combatlog999;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/**
 * The admin commands, routed by the stand-in as plugin.yml declares them, and the placeholders.
 */
class CommandsIT {

    @Test
    void everyCommandNeedsTheAdminPermissionAndZoneItsOwnToo() throws Exception {
        try (StandIn standIn = StandIn.start("join-grace-period: 0")) {
            // Bob has no permissions, so all three commands are refused and none of them takes
            // effect.
            standIn.run("join Alice", "join Bob", "cmd Bob /combatlog Alice", "cmd Bob /combatlogreload", "cmd Bob /combatlog999 messages disable")
                    .expect("[to Bob] You don't have permission for this command!", "!exemption", "!reloaded", "!disabled");
            // combatlog999.admin alone is not enough for zone subcommands.
            standIn.run("perm Bob combatlog999.admin", "cmd Bob /combatlog zone list").expect("[to Bob] You don't have permission");
            // With combatlog999.zone added, a bare zone command prints its usage and list gives
            // the not-implemented reply.
            standIn.run("perm Bob combatlog999.zone", "cmd Bob /combatlog zone", "cmd Bob /combatlog zone list").expect(
                    "[to Bob] Usage: /combatlog zone <create|remove|list|info> [name]", "[to Bob] Combat zone management is not yet fully implemented.");
            // While Alice is exempt, a hit does not tag her. Typing her name in lower case finds
            // her and toggles the exemption off. An offline name and a missing argument get their
            // own replies.
            standIn.run("cmd Bob /combatlog Alice", "hit Alice Bob 1", "cmd Bob /combatlog alice", "console combatlog Carol", "console combatlog")
                    .expect("[to Bob] Alice's combat exemption: GRANTED", "!entered combat", "[to Bob] Alice's combat exemption: REMOVED",
                            "[to console] Player not found or not online!", "[to console] Usage: /combatlog <player> OR");
            // Once the exemption is removed, the same hit tags Alice again.
            standIn.run("hit Alice Bob 1").expect("[to Alice] You entered combat!");
        }
    }

    @Test
    void profileStatsAndResetFindAPlayerByNameUuidOrStoredName() throws Exception {
        try (StandIn standIn = StandIn.start("join-grace-period: 0")) {
            // Lower-case "alice" finds the online Alice after she quits, and her single hit of 4
            // shows as 1 attack and 4.0 damage.
            standIn.run("join Alice", "join Bob", "hit Alice Bob 4", "die Bob", "quit Alice", "console combatlog profile alice")
                    .expect("[to console] === Combat Profile: Alice ===", "[to console] Total Attacks: 1", "[to console] Damage Dealt: 4.0");
            // After the restart nobody is online, so the lookups below must resolve a UUID string
            // or a stored name.
            standIn.restart();
            String bobId = standIn.sql("SELECT uuid FROM profiles WHERE last_name = 'Bob'").get(0);
            // Bob is looked up by his raw UUID and Alice by upper-case name. Deaths: 1 is Bob's
            // line and Kills: 1 is Alice's, since she was his attacker.
            standIn.run("console combatlog stats " + bobId, "console combatlog stats ALICE", "console combatlog profile Zed", "console combatlog stats")
                    .expect("[to console] === Combat Statistics: Bob ===", "[to console] Deaths: 1", "[to console] Kills: 1",
                            "[to console] Player profile not found!", "[to console] Usage: /combatlog stats <player>");
            standIn.run("console combatlog reset alice").expect("[to console] Reset combat profile for Alice.");
            // The reset zeroes every counter but keeps the stored name.
            assertEquals(List.of("Alice|0|0.0|0|0"), standIn.sql("SELECT last_name, total_attacks, damage_dealt, kills, best_streak"
                    + " FROM profiles WHERE last_name = 'Alice'"));
        }
    }

    @Test
    void theLeaderboardRanksTheTopTenByAMetricOrItsAlias() throws Exception {
        // P1 to P11 each hit Target once, dealing damage equal to their number.
        try (StandIn standIn = StandIn.start("join-grace-period: 0")) {
            standIn.run("join Target");
            for (int player = 1; player <= 11; player++) {
                standIn.run("join P" + player, "hit P" + player + " Target " + player);
            }
            // /spawn is blocked for the tagged Target, so it counts as one escape attempt and tops
            // the default total-offenses board.
            standIn.run("cmd Target /spawn", "console combatlog leaderboard").expect("[to console] === Combat Leaderboard: Total Offenses ===",
                    "[to console] 1. Target - 1");
            // "dealt" ranks by damage dealt: P11 first with 11.0 and P2 tenth, so P1 is cut off.
            // The header plus ten rows gives the 11 lines.
            List<String> board = standIn.run("console combatlog leaderboard dealt").expect("[to console] 1. P11 - 11.0", "[to console] 10. P2 - 2.0");
            assertEquals(11, board.size());
            // "kills" is not an accepted metric name here.
            standIn.run("console combatlog leaderboard kills").expect("[to console] Unknown leaderboard metric.");
        }
    }

    @Test
    void historyCountsEveryStoredPageAndReplayShowsTheSessionTyped() throws Exception {
        try (StandIn standIn = StandIn.start("join-grace-period: 0")) {
            standIn.run("join Alice", "join Bob");
            // Each round tags Bob and he quits at once, giving 11 combat logs and 11 sessions.
            for (int log = 1; log <= 11; log++) {
                standIn.run("hit Alice Bob 1", "quit Bob", "join Bob");
            }
            // Ten entries fit on a page, so 11 logs make two pages.
            standIn.run("console combatlog history Bob").expect("[to console] 10. ", "Total Logs: 2",
                    "[to console] Page 1 of 2. Use /combatlog history Bob <page> to view more.");
            // The eleventh log is alone on page 2, and Alice, who never logged, has no history.
            standIn.run("console combatlog history Bob 2", "console combatlog history Alice").expect("[to console] 11. ", "Total Logs: 1",
                    "[to console] Page 2 of 2.", "[to console] No combat history found for Alice.");
            // Session 1 is Bob's first round: it starts with his tag and ends with the log at 20
            // seconds, since he quit at once.
            standIn.run("console combatlog replay 1", "console combatlog replay 99", "console combatlog replay").expect(
                    "[to console] === Combat Replay: Session #1 ===", "[to console] Player: Bob", "[to console] Ended By: COMBAT_LOG",
                    "COMBAT_START: Entered combat in world", "COMBAT_LOG: Player quit while in combat with 20 seconds remaining",
                    "[to console] Combat session not found!", "[to console] Usage: /combatlog replay <session_id>");
        }
    }

    @Test
    void reloadRereadsTheConfigAndKeepsProfilesAndTags() throws Exception {
        try (StandIn standIn = StandIn.start("join-grace-period: 0")) {
            // /tpa is blocked for tagged players by default.
            standIn.run("join Alice", "join Bob", "join Carol", "join Dave", "hit Alice Bob 3", "cmd Alice /tpa").expect("(cancelled: Alice types /tpa)");
            File configFile = standIn.data.resolve("config.yml").toFile();
            YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
            // Both the top-level and the default world lists are replaced with only warp.
            config.set("world-settings.default.combat-time", 7);
            config.set("blocked-commands", List.of("warp"));
            config.set("world-settings.default.blocked-commands", List.of("warp"));
            config.save(configFile);
            // After reload /tpa passes and /warp is blocked. A new tag uses the 7-second time,
            // while Alice's existing tag and her 1 attack survive.
            standIn.run("console combatlogreload", "cmd Alice /tpa", "cmd Alice /warp", "hit Carol Dave 1",
                    "papi Alice %combatlog999_in_combat% %combatlog999_total_attacks%").expect("[to console] CombatLog999 config reloaded!",
                    "!(cancelled: Alice types /tpa)", "(cancelled: Alice types /warp)", "[to Carol] You entered combat! Stay for 7 seconds.", "true 1");
        }
    }

    @Test
    void messagesAndBarsCanBeSwitchedOffAndOnAndTheChoiceIsSaved() throws Exception {
        try (StandIn standIn = StandIn.start("join-grace-period: 0")) {
            // Disabling removes Alice's bar, and Carol's new tag sends her no message.
            standIn.run("join Alice", "join Bob", "hit Alice Bob 1", "console combatlog999 messages disable", "join Carol", "hit Carol Alice 1")
                    .expect("[boss bar Alice] removed", "[to console] All combat messages and bossbars have been disabled.", "![to Carol]");
            // The switch is written to config.yml, so it survives a restart.
            assertEquals(false, YamlConfiguration.loadConfiguration(standIn.data.resolve("config.yml").toFile()).getBoolean("show-combat-messages", true));
            // Enabling brings back Carol's bar for the tag she still has, and a missing argument
            // prints the usage.
            standIn.run("console combatlog999 messages enable", "console combatlog999 messages").expect(
                    "[to console] Combat messages and bossbars have been enabled.", "[boss bar Carol] Combat: 20",
                    "[to console] Usage: /combatlog999 messages <enable|disable>");
        }
    }

    @Test
    void placeholdersAnswerEveryParamAndLeaveUnknownOnesAsTyped() throws Exception {
        try (StandIn standIn = StandIn.start("join-grace-period: 0")) {
            // Bob takes 4 and then 2 damage, and between the hits he tries /spawn once.
            standIn.run("join Alice", "join Bob", "hit Alice Bob 4", "cmd Bob /spawn", "hit Alice Bob 2");
            // Bob shows 6.0 damage taken, 1 escape attempt and 1 total offense, with 0 attacks of
            // his own and a KDR of 0.00 shown to two decimals. Unknown names, in this or another
            // namespace, are printed unchanged.
            standIn.run("papi Bob %combatlog999_active_timer% %combatlog999_in_combat% %combatlog999_remaining_time% %combatlog999_profile_type%"
                    + " %combatlog999_combat_logs% %combatlog999_escape_attempts% %combatlog999_total_offenses% %combatlog999_total_attacks%"
                    + " %combatlog999_damage_dealt% %combatlog999_damage_taken% %combatlog999_kills% %combatlog999_deaths% %combatlog999_kdr%"
                    + " %combatlog999_longest_combat% %combatlog999_current_streak% %combatlog999_best_streak% %combatlog999_nope% %other_x%",
                    "papi Alice %COMBATLOG999_Total_Attacks% %combatlog999_damage_dealt%")
                    .expect("true true 20 Neutral 0 1 1 0 0.0 6.0 0 0 0.00 0 0 0 %combatlog999_nope% %other_x%", "2 6.0");
        }
    }
}
