/*
 * Immutable record of one timestamped event belonging to a combat session through sessionId.
 */
package com.yourname.combatlog999;

public record CombatSessionEvent(
        long id,
        long sessionId,
        String eventType,
        String eventData,
        long timestamp
) {
}
