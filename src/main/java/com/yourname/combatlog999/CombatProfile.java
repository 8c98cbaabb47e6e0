package com.yourname.combatlog999;

/**
 * One player's combat counters and last known name, kept in memory and written to the profiles
 * table.
 */
public class CombatProfile {
    private String lastKnownName = "";
    private int totalAttacks;
    private double damageDealt;
    private double damageTaken;
    private int combatLogs;
    private int escapeAttempts;
    private int kills;
    private int deaths;
    private int longestCombat;
    private int currentStreak;
    private int bestStreak;

    /**
     * Never null: callers test it with isBlank and storage writes it to a NOT NULL column.
     */
    public String getLastKnownName() {
        return lastKnownName;
    }

    public void setLastKnownName(String lastKnownName) {
        this.lastKnownName = lastKnownName == null ? "" : lastKnownName;
    }

    public int getTotalAttacks() {
        return totalAttacks;
    }

    public void setTotalAttacks(int totalAttacks) {
        this.totalAttacks = totalAttacks;
    }

    public void incrementTotalAttacks() {
        totalAttacks++;
    }

    public double getDamageDealt() {
        return damageDealt;
    }

    public void setDamageDealt(double damageDealt) {
        this.damageDealt = damageDealt;
    }

    public void addDamageDealt(double amount) {
        damageDealt += amount;
    }

    public double getDamageTaken() {
        return damageTaken;
    }

    public void setDamageTaken(double damageTaken) {
        this.damageTaken = damageTaken;
    }

    public void addDamageTaken(double amount) {
        damageTaken += amount;
    }

    public int getCombatLogs() {
        return combatLogs;
    }

    public void setCombatLogs(int combatLogs) {
        this.combatLogs = combatLogs;
    }

    public void incrementCombatLogs() {
        combatLogs++;
    }

    public int getEscapeAttempts() {
        return escapeAttempts;
    }

    public void setEscapeAttempts(int escapeAttempts) {
        this.escapeAttempts = escapeAttempts;
    }

    public void incrementEscapeAttempts() {
        escapeAttempts++;
    }

    /**
     * Combat logs and escape attempts together.
     */
    public int getTotalOffenses() {
        return combatLogs + escapeAttempts;
    }

    public int getKills() {
        return kills;
    }

    public void setKills(int kills) {
        this.kills = kills;
    }

    public int getDeaths() {
        return deaths;
    }

    public void setDeaths(int deaths) {
        this.deaths = deaths;
    }

    /**
     * Kills per death; with no deaths the kill count itself, as the storage leaderboard does.
     */
    public double getKDR() {
        return deaths == 0 ? kills : (double) kills / deaths;
    }

    public int getLongestCombat() {
        return longestCombat;
    }

    public void setLongestCombat(int longestCombat) {
        this.longestCombat = longestCombat;
    }

    public int getCurrentStreak() {
        return currentStreak;
    }

    public void setCurrentStreak(int currentStreak) {
        this.currentStreak = currentStreak;
    }

    public int getBestStreak() {
        return bestStreak;
    }

    public void setBestStreak(int bestStreak) {
        this.bestStreak = bestStreak;
    }

    /**
     * A detached copy, so a save running off the main thread never reads a profile being changed.
     */
    public CombatProfile copy() {
        CombatProfile copy = new CombatProfile();
        copy.lastKnownName = lastKnownName;
        copy.totalAttacks = totalAttacks;
        copy.damageDealt = damageDealt;
        copy.damageTaken = damageTaken;
        copy.combatLogs = combatLogs;
        copy.escapeAttempts = escapeAttempts;
        copy.kills = kills;
        copy.deaths = deaths;
        copy.longestCombat = longestCombat;
        copy.currentStreak = currentStreak;
        copy.bestStreak = bestStreak;
        return copy;
    }
}
