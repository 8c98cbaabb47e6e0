/*
 * Immutable record of one combat session's timing, attack and damage totals, blocked commands,
 * escape attempts, end reason and killer.
 */
package com.yourname.combatlog999;

public record CombatSession(
        long id,
        String playerUuid,
        String playerName,
        String worldName,
        long startedAt,
        long endedAt,
        int durationSeconds,
        int attacks,
        double damageDealt,
        double damageTaken,
        int commandsBlocked,
        int escapeAttempts,
        String endedBy,
        String killerUuid,
        String killerName
) {
}
