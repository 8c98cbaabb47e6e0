/*
 * Starts a server with no config.yml, then checks the defaults it writes, the SQLite tables it
 * creates, the first tag and its boss bars, and what shutdown saves.
 */
package com.yourname.combatlog999;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class StartIT {

    @Test
    void enableWritesConfigAndStorageAndStartsTheJobsAndDisableSavesAndClearsBars() throws Exception {
        // No config lines are given, so every setting below comes from the written defaults.
        try (StandIn standIn = StandIn.start()) {
            standIn.expect("CombatLog999 has been enabled!");
            YamlConfiguration config = YamlConfiguration.loadConfiguration(standIn.data.resolve("config.yml").toFile());
            for (String key : List.of("combat-timer-duration", "punishments", "command-aliases", "messages.item-blocked",
                    "combat-item-restrictions.flight-toggles", "storage.autosave-interval-seconds", "storage.mysql.parameters",
                    "world-settings.default.combat-time", "combat-profiles.punishment-multipliers.escape-prone")) {
                // The key is passed as the message so a failure names the missing setting.
                assertTrue(config.isSet(key), key);
            }
            assertTrue(Files.exists(standIn.data.resolve("storage/combatlog999.db")));
            assertEquals(List.of("active_tags", "combat_history", "combat_session_events", "combat_sessions", "combat_violations", "profiles"),
                    standIn.sql("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite%' ORDER BY name"));

            // This test alone keeps the default join grace period, so it waits 5.1 s after the
            // joins before the hit.
            standIn.run("join Alice", "join Bob", "wait 5.1", "hit Alice Bob 3").expect(
                    "[to Bob] You entered combat! Stay for 20 seconds.", "[to Alice] You entered combat! Stay for 20 seconds.",
                    "[boss bar Alice] Combat: 20 seconds remaining | 1.00 | RED", "[boss bar Bob] Combat: 20 seconds");
            // 2.5 s into a 20-second tag, the bar text begins with "Combat: 1", as in 17 or 18
            // seconds.
            standIn.run("wait 2.5").expect("[boss bar Bob] Combat: 1");
            standIn.run("papi Bob in combat: %combatlog999_in_combat%", "console combatlog999")
                    .expect("in combat: true", "[to console] Usage: /combatlog999 messages <enable|disable>");

            // The lines printed while the server stops can still be read after close.
            standIn.close();
            standIn.expect("[boss bar Alice] removed", "[boss bar Bob] removed", "CombatLog999 has been disabled!");
            // Both players' profiles and live tags are written to storage on shutdown.
            assertEquals(2, standIn.sql("SELECT uuid FROM profiles").size());
            assertEquals(2, standIn.sql("SELECT uuid FROM active_tags").size());
        }
    }
}
