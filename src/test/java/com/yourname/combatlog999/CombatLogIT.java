/*
 * Each try block starts a fresh server, replays scripted player actions, and checks the printed
 * lines, placeholder values, combat-logs.txt and the SQLite tables. Each expect call sees only
 * lines printed since the previous check, and each server is closed before the next block starts.
 */
package com.yourname.combatlog999;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Quitting while tagged and dying while tagged.
 */
class CombatLogIT {

    @Test
    void quittingWhileTaggedIsLoggedStoredPunishedAndDropsTheInventory() throws Exception {
        // The punishments put the player name and multiplier into console commands, and the
        // threshold makes two combat logs the escape-prone mark.
        try (StandIn standIn = StandIn.start("join-grace-period: 0", "punishments: ['kill %player%', 'fine %player% x%multiplier%']",
                "combat-profiles: {thresholds: {escape-prone: {combat-logs: 2}}}")) {
            // Bob is tagged for 20 seconds and quits 1.5 s later, so he is logged with 19 seconds
            // left, his diamonds drop, and the fine uses multiplier 1.0.
            standIn.run("join Alice", "join Bob", "join Carol", "give Bob DIAMOND 3", "wait 0.5", "hit Alice Bob 2", "wait 1.5", "quit Bob")
                    .expect("[drop world] 3 x DIAMOND", "[console command] kill Bob", "[console command] fine Bob x1.0");
            // Bob quits right after attacking, so 20 seconds remain and the fine now uses
            // multiplier 1.5. Carol was never tagged, so quitting does not punish her.
            standIn.run("join Bob", "hit Bob Alice 1", "quit Bob", "quit Carol", "papi Bob logs=%combatlog999_combat_logs%")
                    .expect("[console command] fine Bob x1.5", "!kill Carol", "logs=2");
            List<String> log = Files.readAllLines(standIn.data.resolve("combat-logs.txt"));
            assertEquals(2, log.size());
            assertEquals(true, log.get(0).endsWith("Player Bob combat logged in world world with 19 seconds remaining (Profile: Neutral, Total Logs: 1)"));
            // Both violations store the Neutral profile with running log totals of 1 and 2, in
            // time order.
            assertEquals(List.of("Bob|19|Neutral|1", "Bob|20|Neutral|2"),
                    standIn.sql("SELECT player_name, remaining_time, profile_type, total_combat_logs FROM combat_violations ORDER BY created_at"));
            assertEquals(List.of("Bob|COMBAT_LOG|19|Neutral|1", "Bob|COMBAT_LOG|20|Neutral|2"),
                    standIn.sql("SELECT player_name, event_type, remaining_time, profile_type, total_logs FROM combat_history ORDER BY id"));
            assertEquals(List.of("COMBAT_LOG|1|Player quit while in combat with 19 seconds remaining"),
                    standIn.sql("SELECT s.ended_by, s.duration_seconds, e.event_data FROM combat_sessions s"
                            + " JOIN combat_session_events e ON e.session_id = s.id WHERE s.id = 1 AND e.event_type = 'COMBAT_LOG'"));
        }
        // With custom punishments off, no console command runs, but the inventory still drops.
        try (StandIn standIn = StandIn.start("join-grace-period: 0", "bypass-keep-inventory: false", "use-custom-punishments: false")) {
            standIn.run("join Alice", "join Bob", "give Bob DIAMOND", "hit Alice Bob 2", "quit Bob")
                    .expect("[drop world] 1 x DIAMOND", "![console command]");
        }
    }

    @Test
    void dyingWhileTaggedDropsKeptItemsEndsTheSessionWithItsKillerAndCountsKillsAndStreaks() throws Exception {
        try (StandIn standIn = StandIn.start("join-grace-period: 0")) {
            // The world keeps inventories and Carol first dies untagged. Bob dies 2.2 s after
            // Alice's hit, with no killer named, and his sword still drops.
            standIn.run("join Alice", "join Bob", "join Carol", "keepinventory world true", "give Bob DIAMOND_SWORD", "die Carol",
                    "hit Alice Bob 3", "wait 2.2", "die Bob").expect("[drop world] 1 x DIAMOND_SWORD");
            // Alice gets 2 kills because Bob's death is credited to her as his attacker, and her
            // death resets her current streak to 0. Carol's untagged death does not count, so she
            // shows 1 death and a KDR of 0.00. Bob's longest combat is the 2 s he lasted.
            standIn.run("hit Alice Carol 1", "die Carol Alice", "hit Bob Alice 1", "die Alice Bob",
                    "papi Alice Alice: %combatlog999_kills% %combatlog999_deaths% %combatlog999_current_streak% %combatlog999_best_streak%",
                    "papi Bob Bob: %combatlog999_kills% %combatlog999_deaths% %combatlog999_current_streak% %combatlog999_longest_combat%",
                    "papi Carol Carol: %combatlog999_deaths% %combatlog999_kdr%").expect("Alice: 2 1 0 2", "Bob: 1 1 1 2", "Carol: 1 0.00");
            // Bob's session names Alice as its killer even though his death action gave no killer.
            assertEquals(List.of("Bob|DEATH|Alice|Died in combat (killed by Alice)", "Carol|DEATH|Alice|Died in combat (killed by Alice)",
                            "Alice|DEATH|Bob|Died in combat (killed by Bob)"),
                    standIn.sql("SELECT s.player_name, s.ended_by, s.killer_name, e.event_data FROM combat_sessions s"
                            + " JOIN combat_session_events e ON e.session_id = s.id WHERE e.event_type = 'COMBAT_END' ORDER BY e.id"));
        }
    }
}
