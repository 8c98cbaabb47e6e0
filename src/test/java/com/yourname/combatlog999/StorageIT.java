/*
 * Runs the plugin on MySQL, on legacy files dropped into a stopped server's folder, and with a
 * short autosave interval. Each case reads the stored rows back directly or after a restart.
 */
package com.yourname.combatlog999;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * MySQL storage on the MariaDB that .ci/run prepares, legacy migration and autosave.
 */
class StorageIT {
    /**
     * The URL names no database, so the test can drop and recreate its own.
     */
    private static final String MYSQL = "jdbc:mysql://127.0.0.1:3306/";
    private static final String USER = "combatlog999";

    @Test
    void mysqlStorageKeepsProfilesTagsHistoryAndSessionsAcrossARestart() throws Exception {
        try (Connection connection = DriverManager.getConnection(MYSQL, USER, USER); Statement statement = connection.createStatement()) {
            // Dropping the database first means the plugin must create its schema from nothing.
            statement.executeUpdate("DROP DATABASE IF EXISTS combatlog999_test");
        }
        try (StandIn standIn = StandIn.start("join-grace-period: 0", "storage: {type: MYSQL, mysql: {host: 127.0.0.1,"
                + " database: combatlog999_test, username: combatlog999, password: combatlog999}}")) {
            standIn.expect("CombatLog999 has been enabled!", "!Failed");
            // Bob is tagged, tries a blocked command, attacks, then quits tagged, making one
            // escape attempt, one combat log and session 1.
            standIn.run("join Alice", "join Bob", "hit Alice Bob 3", "cmd Bob /home", "hit Bob Alice 2", "quit Bob");
            standIn.restart();
            // Alice's boss bar returning after the restart shows her tag was restored from MySQL.
            standIn.run("join Alice", "console combatlog profile Bob", "console combatlog history Bob", "console combatlog replay 1").expect(
                    "[boss bar Alice] Combat: ", "[to console] Combat Logs: 1", "[to console] Escape Attempts: 1",
                    "COMBAT_LOG in world | Remaining: 20s | Profile: Neutral | Total Logs: 1", "[to console] Ended By: COMBAT_LOG",
                    "COMMAND_BLOCKED: Blocked command: /home", "ATTACK: Attacked Alice for 2.0 damage", "!Failed");
            String database = MYSQL + "combatlog999_test";
            assertEquals(List.of("Alice|1|3.0", "Bob|1|2.0"),
                    StandIn.rows(database, USER, USER, "SELECT last_name, total_attacks, damage_dealt FROM profiles ORDER BY last_name"));
            assertEquals(List.of("Bob|20|1"), StandIn.rows(database, USER, USER,
                    "SELECT player_name, remaining_time, total_combat_logs FROM combat_violations"));
            // After the restart exactly one tag is still stored.
            assertEquals(1, StandIn.rows(database, USER, USER, "SELECT uuid FROM active_tags").size());
        }
    }

    @Test
    void legacyProfilesAndTagsMoveIntoEmptyStorageAndABadKeyStopsTheMigration() throws Exception {
        String alice = "10920508-d5d8-3eed-93d2-92f193afe7d7";
        String bob = "faa5dca3-c3d4-354b-ae1b-dde9e5a14b3b";
        try (StandIn standIn = StandIn.start("join-grace-period: 0")) {
            standIn.close();
            // Fields left out of a legacy profile are stored as zero.
            Files.writeString(standIn.data.resolve("profiles.yml"), alice + ": {totalAttacks: 12, damageDealt: 40.5, combatLogs: 2, escapeAttempts: 1}\n"
                    + bob + ": {combatLogs: 4}\n");
            // A tag of 0 is migrated but stored as not active.
            Files.writeString(standIn.data.resolve("combat-tags.dat"), alice + "=30\n" + bob + "=0\n");
            standIn.restart();
            assertEquals(List.of(alice + "|12|40.5|2|1", bob + "|0|0.0|4|0"), standIn.sql("SELECT uuid, total_attacks, damage_dealt,"
                    + " combat_logs, escape_attempts FROM profiles ORDER BY uuid"));
            assertEquals(List.of(alice), standIn.sql("SELECT uuid FROM active_tags WHERE combat_ends_at > 0"));
            // Bob never joined, so the board shows his UUID with 4 logs. Alice shows her name,
            // with 2 logs plus 1 attempt making 3.
            standIn.run("join Alice", "console combatlog leaderboard").expect("[boss bar Alice] Combat: 30", "[to console] 1. " + bob + " - 4",
                    "[to console] 2. Alice - 3");
        }
        try (StandIn standIn = StandIn.start("join-grace-period: 0")) {
            standIn.close();
            // One bad key among valid entries stops the migration, so even Alice's valid entry is
            // not written.
            Files.writeString(standIn.data.resolve("profiles.yml"), alice + ": {combatLogs: 2}\nnot-a-uuid: {combatLogs: 1}\n");
            standIn.restart();
            standIn.expect("Failed to migrate legacy profile data: Invalid UUID string: not-a-uuid");
            assertTrue(standIn.sql("SELECT uuid FROM profiles").isEmpty());
        }
    }

    @Test
    void autosaveWritesProfilesEveryIntervalOfAtLeastTenSeconds() throws Exception {
        // A 2-second interval is set.
        try (StandIn standIn = StandIn.start("join-grace-period: 0", "storage: {autosave-interval-seconds: 2}")) {
            standIn.run("join Alice", "join Bob", "hit Alice Bob 3", "wait 5");
            // No rows after 5 s means the interval was not used as given.
            assertTrue(standIn.sql("SELECT uuid FROM profiles").isEmpty());
            standIn.run("wait 5.5");
            // By 10.5 s, rows exist for both tagged players, including Bob with 0 attacks.
            assertEquals(List.of("Alice|1", "Bob|0"), standIn.sql("SELECT last_name, total_attacks FROM profiles ORDER BY last_name"));
        }
    }
}
