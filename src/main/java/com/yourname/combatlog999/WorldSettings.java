/*
 * Holds one world's combat settings with defaults, and copy() gives an independent duplicate that
 * can be changed without touching the source.
 */
package com.yourname.combatlog999;

import java.util.ArrayList;
import java.util.List;

public class WorldSettings {
    boolean combatEnabled = true;
    int combatTime = 20;
    List<String> blockedCommands = new ArrayList<>();
    List<String> blockedCommandContains = new ArrayList<>();
    String bossbarColor = "RED";
    boolean clearCombatOnEnter = false;
    boolean profilesEnabled = true;
    boolean scalePunishments = true;

    /**
     * Both command lists are rebuilt as new ArrayLists, so adding to or removing from a copy's
     * lists leaves the original's lists unchanged; the other fields are primitives or immutable
     * Strings, so plain assignment is enough.
     */
    WorldSettings copy() {
        WorldSettings copy = new WorldSettings();
        copy.combatEnabled = this.combatEnabled;
        copy.combatTime = this.combatTime;
        copy.blockedCommands = new ArrayList<>(this.blockedCommands);
        copy.blockedCommandContains = new ArrayList<>(this.blockedCommandContains);
        copy.bossbarColor = this.bossbarColor;
        copy.clearCombatOnEnter = this.clearCombatOnEnter;
        copy.profilesEnabled = this.profilesEnabled;
        copy.scalePunishments = this.scalePunishments;
        return copy;
    }
}
