/*
 * Runs the plug-in on StandIn, a scripted server started with configuration lines, and checks the
 * chat lines, boss and action bars, PlaceholderAPI values and database rows that tagging produces.
 * Each test opens its own StandIn in try-with-resources and feeds it script lines in order: joins,
 * hits, waits, console commands and reloads. restart brings the server back with the stored tags
 * still in place, so they can be checked across runs. Most tests set join-grace-period to 0 so
 * that players can be tagged as soon as they join.
 */
package com.yourname.combatlog999;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Tagging, the timer, the start delay, join grace, stored tags and per-world settings. Hits come
 * half a second after a timer run ("wait 0.5"), so the countdown never sits on a second boundary.
 */
class TaggingIT {

    @Test
    void aHitTagsBothPlayersCountsTheProfilesAndOpensSessions() throws Exception {
        try (StandIn standIn = StandIn.start("join-grace-period: 0")) {
            standIn.run("join Alice", "join Bob", "hit Alice Bob 4").expect(
                    "[to Bob] You entered combat! Stay for 20 seconds.", "[to Alice] You entered combat! Stay for 20 seconds.",
                    "[boss bar Bob] Combat: 20 seconds remaining | 1.00 | RED", "[boss bar Alice] Combat: 20 seconds remaining | 1.00 | RED");
            // The statistics add up over both hits: Alice has 2 attacks and 4 + 2.5 = 6.5 damage
            // dealt, and Bob has the same 6.5 taken.
            standIn.run("hit Alice Bob 2.5", "papi Alice Alice: %combatlog999_total_attacks% %combatlog999_damage_dealt% %combatlog999_in_combat%",
                    "papi Bob Bob: %combatlog999_damage_taken%").expect("Alice: 2 6.5 true", "Bob: 6.5");
            // Bob's COMBAT_START row comes before Alice's, in the same victim-first order as the
            // chat lines above; only sessions that have not ended are read.
            assertEquals(List.of("Bob|COMBAT_START|Entered combat in world", "Alice|COMBAT_START|Entered combat in world",
                            "Alice|ATTACK|Attacked Bob for 4.0 damage", "Alice|ATTACK|Attacked Bob for 2.5 damage"),
                    standIn.sql("SELECT s.player_name, e.event_type, e.event_data FROM combat_session_events e"
                            + " JOIN combat_sessions s ON s.id = e.session_id WHERE s.ended_at IS NULL ORDER BY e.id"));
        }
    }

    @Test
    void arrowsAndCloudsCreditTheShooterOnlyWithProjectileTaggingAndTheActionBarShowsTheTimer() throws Exception {
        try (StandIn standIn = StandIn.start("join-grace-period: 0", "timer-display-mode: ACTION_BAR")) {
            // The 0.5 s wait puts both hits between timer runs; the arrow tags Alice and Bob, the
            // cloud tags Carol and Dave, and with ACTION_BAR the timer goes to the action bar.
            standIn.run("join Alice", "join Bob", "join Carol", "join Dave", "wait 0.5", "hit Alice Bob 2 arrow", "hit Carol Dave 1 cloud").expect(
                    "[to Alice] You entered combat!", "[to Bob] You entered combat!", "[to Carol] You entered combat!",
                    "[to Dave] You entered combat!", "[action bar Alice] Combat: 20 seconds remaining", "![boss bar");
            // Dave, hit only through Carol's cloud, gets the action-bar countdown too; 1.5 s later
            // it reads 19.
            standIn.run("wait 1.5").expect("[action bar Dave] Combat: 19 seconds remaining", "![boss bar");
        }
        try (StandIn standIn = StandIn.start("join-grace-period: 0", "projectile-tagging: false")) {
            // With projectile-tagging false, the test checks that neither the arrow nor the cloud
            // tags anyone.
            standIn.run("join Alice", "join Bob", "hit Alice Bob 2 arrow", "hit Alice Bob 2 cloud").expect("!entered combat");
        }
    }

    @Test
    void selfDamageExemptPlayersAndCombatDisabledWorldsNeverTag() throws Exception {
        // The safe world has combat-enabled false, so the hit between Carol and Dave, who join
        // there, is not checked for tagging; Alice's arrow at herself is self-damage.
        try (StandIn standIn = StandIn.start("join-grace-period: 0", "world-settings:", "  safe:", "    combat-enabled: false")) {
            standIn.run("join Alice", "join Bob", "join Carol safe", "join Dave safe", "hit Alice Alice 3 arrow", "hit Carol Dave 3");
            // The console grants Bob an exemption, so the hits that follow in either direction
            // leave Alice out of combat as well.
            standIn.run("console combatlog Bob").expect("[to console] Bob's combat exemption: GRANTED");
            standIn.run("hit Alice Bob 3", "hit Bob Alice 3", "papi Alice in combat: %combatlog999_in_combat%").expect("!entered combat", "in combat: false");
        }
    }

    @Test
    void theStartDelayCountsFromTheFirstHitOfTheFight() throws Exception {
        try (StandIn standIn = StandIn.start("join-grace-period: 0", "combat-start-delay: 2")) {
            // With the first hit at 0 s, Bob's return hit lands at 1.0 s and the check comes at
            // 1.6 s, still under the 2-second delay, so no one is tagged yet.
            standIn.run("join Alice", "join Bob", "wait 0.5", "hit Alice Bob 1", "wait 1", "hit Bob Alice 1", "wait 0.6")
                    .expect("!entered combat");
            // At 2.6 s the delay has run out counted from the first hit, though only 1.6 s have
            // passed since the second, so both players now enter combat.
            standIn.run("wait 1").expect("[to Alice] You entered combat!", "[to Bob] You entered combat!");
        }
    }

    @Test
    void theTimerCountsDownRecoloursAndEndsCombat() throws Exception {
        try (StandIn standIn = StandIn.start("join-grace-period: 0", "combat-timer-duration: 4", "bossbar-color: BLUE",
                "medium-time-threshold: 3", "low-time-threshold: 1")) {
            // With a 4-second timer the bar reads 4/4 = 1.00 in BLUE, then 3/4 = 0.75 and 2/4 =
            // 0.50 in YELLOW at or under the medium threshold of 3, then 1/4 = 0.25 in RED at the
            // low threshold of 1, and is then removed.
            standIn.run("join Alice", "join Bob", "wait 0.5", "hit Alice Bob 1", "wait 5").expect(
                    "[boss bar Bob] Combat: 4 seconds remaining | 1.00 | BLUE", "[boss bar Bob] Combat: 3 seconds remaining | 0.75 | YELLOW",
                    "[boss bar Bob] Combat: 2 seconds remaining | 0.50 | YELLOW", "[boss bar Bob] Combat: 1 seconds remaining | 0.25 | RED",
                    "[boss bar Bob] removed", "[to Bob] Combat timer expired. You may now leave safely.", "[to Alice] Combat timer expired.");
            // The longest combat is the 4-second fight that has just ended.
            standIn.run("papi Bob longest: %combatlog999_longest_combat%").expect("longest: 4");
            // Both players' sessions end as TIMER_EXPIRED after 4 seconds, and session 1 logs one
            // COMBAT_END besides its start.
            assertEquals(List.of("TIMER_EXPIRED|4", "TIMER_EXPIRED|4"),
                    standIn.sql("SELECT ended_by, duration_seconds FROM combat_sessions ORDER BY id"));
            assertEquals(List.of("COMBAT_END|Combat timer expired after 4 seconds"),
                    standIn.sql("SELECT event_type, event_data FROM combat_session_events WHERE session_id = 1 AND event_type <> 'COMBAT_START'"));
        }
    }

    @Test
    void joinGraceCancelsHitsOnTheNewcomerUntilItEndsOrTheNewcomerAttacks() throws Exception {
        try (StandIn standIn = StandIn.start("join-grace-period: 2")) {
            // At 2.6 s after joining, past the 2-second grace, Alice is told her protection has
            // expired.
            standIn.run("join Alice", "wait 2.6").expect("[to Alice] Your join protection has expired. You can now be attacked.");
            // Bob has just joined, so Alice's hit on him is cancelled and she is told how long his
            // protection lasts.
            standIn.run("join Bob", "hit Alice Bob 1").expect("(cancelled: Alice hits Bob",
                    "[to Alice] That player just joined and has spawn protection for 2 more seconds.");
            // By attacking, Bob ends his own protection at once, so both players are tagged.
            standIn.run("hit Bob Alice 1").expect("[to Bob] You attacked a player and lost your join protection!",
                    "[to Alice] You entered combat!", "[to Bob] You entered combat!");
            // With Bob's protection already gone, the test checks that a further hit goes through
            // and that no expiry notice comes 2.1 s later, when his grace would have ended.
            standIn.run("hit Alice Bob 1", "wait 2.1").expect("!cancelled", "![to Bob] Your join protection has expired");
        }
    }

    @Test
    void aTagOutlivesARestartAndComesBackOnJoinWithoutGraceAndAtEnable() throws Exception {
        try (StandIn standIn = StandIn.start("join-grace-period: 1", "combat-timer-duration: 30")) {
            // The 1.1 s wait outlasts the 1-second grace, so the hit tags both players, and the
            // tag runs for about another second before the restart.
            standIn.run("join Alice", "join Bob", "wait 1.1", "hit Alice Bob 1", "wait 1.1").expect("[to Alice] You entered combat!");
            standIn.restart();
            // After the restart Alice rejoins with her stored 30-second tag, so her bar resumes,
            // and Carol's hit on her meets no join protection.
            standIn.run("join Alice", "join Carol", "hit Carol Alice 1").expect("[boss bar Alice] Combat: 2",
                    "[to Carol] You entered combat!", "!spawn protection", "![to Alice] You entered combat!");
            // A reload puts back the bars of both tagged players who are online.
            standIn.run("reload").expect("[boss bar Alice] Combat: ", "[boss bar Carol] Combat: ");
            // Three tags are stored: Alice's, Carol's and that of Bob, who stays offline.
            assertEquals(3, standIn.sql("SELECT uuid FROM active_tags WHERE combat_ends_at > 0").size());
        }
    }

    @Test
    void aPendingDelayOutlivesARestartAndExpiredTagsArePruned() throws Exception {
        try (StandIn standIn = StandIn.start("join-grace-period: 0", "combat-start-delay: 2", "combat-timer-duration: 1")) {
            standIn.run("join Alice", "join Bob", "hit Alice Bob 1");
            // The 2-second start delay is still pending, so both rows have a delay end but no
            // combat end.
            assertEquals(2, standIn.sql("SELECT uuid FROM active_tags WHERE delay_ends_at > 0 AND combat_ends_at = 0").size());
            standIn.restart();
            // Alice's pending delay resumes when she rejoins, and her 1-second timer also runs out
            // within the 4.5 s.
            standIn.run("join Alice", "wait 4.5").expect("[to Alice] You entered combat!", "[to Alice] Combat timer expired.");
            standIn.restart();
            // After the next restart no tag is left, Bob's included, although he never rejoined.
            assertTrue(standIn.sql("SELECT uuid FROM active_tags").isEmpty());
        }
    }

    @Test
    void worldSettingsInheritOverTheDefaultsAndALoopFallsBackToThem() throws Exception {
        try (StandIn standIn = StandIn.start("join-grace-period: 0", "world-settings:", "  pvp:", "    combat-time: 12",
                "    bossbar-color: GREEN", "  arena:", "    inherit: pvp", "    bossbar-color: PINK",
                "  loop1:", "    inherit: loop2", "  loop2:", "    inherit: loop1")) {
            // loop1 and loop2 inherit from each other, and the cycle is reported when the server
            // starts.
            standIn.expect("Detected circular world inheritance");
            // arena takes combat-time 12 from pvp but overrides its colour with PINK.
            standIn.run("join Alice arena", "join Bob arena", "hit Alice Bob 1").expect("[to Alice] You entered combat! Stay for 12 seconds.",
                    "[boss bar Alice] Combat: 12 seconds remaining | 1.00 | PINK");
            // The looping worlds fall back to the defaults: 20 seconds and a RED bar.
            standIn.run("join Carol loop1", "join Dave loop1", "hit Carol Dave 1").expect("[to Carol] You entered combat! Stay for 20 seconds.",
                    "[boss bar Carol] Combat: 20 seconds remaining | 1.00 | RED");
        }
    }
}
