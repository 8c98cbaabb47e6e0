/*
 * Holds two millisecond deadlines; empty when neither is positive.
 */
package com.yourname.combatlog999;

public record StoredCombatState(long combatEndsAtMillis, long delayEndsAtMillis) {

    public boolean isEmpty() {
        return combatEndsAtMillis <= 0L && delayEndsAtMillis <= 0L;
    }
}
