/*
 * Tags players, then tries commands, items, teleports and world changes, checking which are
 * cancelled. It also counts how many refused actions became escape attempts, and which command
 * events a session recorded.
 */
package com.yourname.combatlog999;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * What a tagged player may not do: blocked commands, restricted items, and teleports or world
 * changes out of combat.
 */
class LimitsIT {

    @Test
    void blockedCommandsFollowTheListsAliasesWorldListsAndBypassPermissions() throws Exception {
        // The invalid "(" pattern sits next to a valid regex, and the aliases chain: gohome to h
        // to home, and homes to spawn2 to home.
        try (StandIn standIn = StandIn.start("join-grace-period: 0", "blocked-commands: [home]", "blocked-command-contains: [tp]",
                "blocked-command-regex: ['^warp\\d*$', '(']", "command-aliases: {h: home, gohome: h, homes: spawn2, spawn2: home}",
                "blocked-command-bypass-permissions: ['cl.bypass.%command%']", "world-settings: {arena: {blocked-commands: [kit]}}")) {
            // The bad pattern is reported at startup and the plugin still loads.
            standIn.expect("Invalid blocked-command-regex pattern: (");
            // Carol is untagged, so /home reaches the server unchanged.
            standIn.run("join Alice", "join Bob", "join Carol", "cmd Carol /home").expect("[to Carol] Unknown command.");
            // /gohome and /HOMES resolve through the alias chains regardless of case, /rtp
            // contains "tp", and /warp12 matches the warp regex.
            standIn.run("hit Alice Bob 1", "cmd Alice /home", "cmd Alice /gohome now", "cmd Alice /HOMES", "cmd Alice /rtp", "cmd Alice /warp12")
                    .expect("(cancelled: Alice types /home)", "(cancelled: Alice types /gohome now)", "(cancelled: Alice types /HOMES)",
                            "(cancelled: Alice types /rtp)", "(cancelled: Alice types /warp12)",
                            "[to Alice] You cannot use that command while in combat!");
            // /kit is listed only for the arena world, so Alice's /kit passes. A bare "/" passes
            // too. /warp matches because \d* allows zero digits, and Bob's /kit in arena is
            // blocked.
            standIn.run("cmd Alice /kit", "cmd Alice /", "cmd Alice /warp", "world Bob arena", "cmd Bob /kit")
                    .expect("[to Alice] Unknown command.", "(cancelled: Bob types /kit)");
            // The bypass permission is checked against the resolved name, so Bob's /h passes with
            // cl.bypass.home. Exempting Alice lets her /home through.
            standIn.run("perm Bob cl.bypass.home", "cmd Bob /h", "console combatlog Alice", "cmd Alice /home")
                    .expect("!(cancelled: Bob types /h)", "!(cancelled: Alice types /home)");
            // Alice's six blocked commands and Bob's one each count as an escape attempt; the bare
            // "/" does not.
            standIn.run("papi Alice Alice: %combatlog999_escape_attempts%", "papi Bob Bob: %combatlog999_escape_attempts%").expect("Alice: 6", "Bob: 1");
            // Each event stores the first word as typed, such as /gohome, not the command it
            // resolves to.
            assertEquals(List.of("Blocked command: /home", "Blocked command: /gohome", "Blocked command: /HOMES", "Blocked command: /rtp",
                            "Blocked command: /warp12", "Blocked command: /warp", "Blocked command: /kit"),
                    standIn.sql("SELECT event_data FROM combat_session_events WHERE event_type = 'COMMAND_BLOCKED' ORDER BY id"));
        }
    }

    @Test
    void restrictedItemsAreBlockedOnlyWhileTaggedAndOnlyWhenTheirKeyIsOn() throws Exception {
        // All six restriction keys are switched on.
        try (StandIn standIn = StandIn.start("join-grace-period: 0", "combat-item-restrictions: {pearls: true, rockets: true,"
                + " elytra: true, invisibility: true, milk: true, flight-toggles: true}")) {
            // Before any tag, the pearl and the milk are allowed.
            standIn.run("join Alice", "join Bob", "click Alice ENDER_PEARL", "consume Alice MILK_BUCKET").expect("!cancelled");
            // Invisibility is found among several effects and on splash and lingering potions.
            // Gliding and toggling flight are refused as well.
            standIn.run("hit Alice Bob 1", "click Alice ENDER_PEARL", "click Alice FIREWORK_ROCKET", "consume Alice POTION INVISIBILITY",
                    "consume Alice POTION AWKWARD INVISIBILITY", "consume Alice MILK_BUCKET", "throw Bob SPLASH_POTION WATER INVISIBILITY",
                    "throw Bob LINGERING_POTION INVISIBILITY", "glide Bob", "fly Bob").expect(
                    "[to Alice] You cannot use ender pearls while in combat!", "[to Alice] You cannot use firework rockets while in combat!",
                    "(cancelled: Alice consumes 1 x POTION (INVISIBILITY))", "(cancelled: Alice consumes 1 x POTION (AWKWARD + INVISIBILITY))",
                    "[to Alice] You cannot use milk while in combat!", "(cancelled: Bob throws 1 x SPLASH_POTION (WATER + INVISIBILITY))",
                    "(cancelled: Bob throws 1 x LINGERING_POTION (INVISIBILITY))", "[to Bob] You cannot use elytra while in combat!",
                    "[to Bob] You cannot use flight while in combat!");
            // Items and potions without a restricted effect pass even while tagged.
            standIn.run("click Alice DIAMOND", "consume Alice POTION SWIFTNESS SPEED", "throw Bob SPLASH_POTION HEALING").expect("!cancelled");
            // Alice counts 5 attempts (pearl, rocket, two potions, milk) and Bob 4 (two thrown
            // potions, glide, fly).
            standIn.run("papi Alice Alice: %combatlog999_escape_attempts%", "papi Bob Bob: %combatlog999_escape_attempts%").expect("Alice: 5", "Bob: 4");
        }
        // With the default config none of these uses is blocked, even while tagged.
        try (StandIn standIn = StandIn.start("join-grace-period: 0")) {
            standIn.run("join Alice", "join Bob", "hit Alice Bob 1", "click Alice ENDER_PEARL", "consume Alice MILK_BUCKET", "glide Alice", "fly Bob")
                    .expect("!cancelled");
        }
    }

    @Test
    void aTaggedPlayerCannotTeleportToASafeWorldAndEnteringOneClearsTheTag() throws Exception {
        try (StandIn standIn = StandIn.start("join-grace-period: 0", "world-settings: {lobby: {combat-enabled: false},"
                + " hub: {clear-combat-on-enter: true}}")) {
            // Teleporting into lobby, where combat is off, is cancelled. Teleporting into hub
            // succeeds and clears Bob's tag with a message.
            standIn.run("join Alice", "join Bob", "hit Alice Bob 1", "teleport Alice lobby", "teleport Bob hub").expect(
                    "[to Alice] You cannot teleport to a safe world while in combat!", "(cancelled: Alice teleports to lobby)",
                    "Bob is now in hub", "[boss bar Bob] removed", "[to Bob] Combat cleared upon entering hub!");
            // A direct world change into lobby clears Alice's tag without the hub message. Her 1
            // escape attempt is the teleport refused above.
            standIn.run("world Alice lobby", "papi Alice Alice: %combatlog999_in_combat% %combatlog999_escape_attempts%")
                    .expect("[boss bar Alice] removed", "Alice: false 1", "!Combat cleared");
        }
    }
}
