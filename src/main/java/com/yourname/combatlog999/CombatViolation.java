/*
 * Immutable row for the combat_violations table, with fields in the column order that
 * insertViolation binds.
 */
package com.yourname.combatlog999;

public record CombatViolation(long createdAtMillis,
                              String playerUuid,
                              String playerName,
                              String worldName,
                              int remainingTime,
                              String profileType,
                              int totalCombatLogs) {
}
