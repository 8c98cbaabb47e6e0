/*
 * Immutable snapshot of one player's combat event, with timer, profile type and log total.
 */
package com.yourname.combatlog999;

public record CombatHistoryEntry(
        String playerUuid,
        String playerName,
        String worldName,
        String eventType,
        int remainingTime,
        String profileType,
        int totalLogs,
        long createdAt
) {
}
