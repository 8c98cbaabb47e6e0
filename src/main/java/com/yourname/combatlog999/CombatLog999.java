/*
 * Tags two players who damage each other with a combat timer, shows the countdown, blocks listed
 * commands and chosen escape items while tagged, and punishes a player who quits while tagged.
 * onEnable fills in missing config keys, opens the storage backend, and resolves per-world
 * settings and command filters. It then loads saved profiles and combat states, registers the
 * event handlers and starts a one-second timer task. Damage events feed startCombatWithDelay and
 * startCombat, which write end times into combatEndTimes, and the timer task counts these down
 * through processCombatTimers. Every change to a tag is written at once through
 * persistCombatState, and an autosave task periodically writes copies of the profiles and states.
 * A tag ends through removeCombat, which also closes the player's open combat session in storage.
 */
package com.yourname.combatlog999;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameRule;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Registers itself as the listener for all the handlers below, which run on the server thread. The
 * maps are plain HashMaps, so the autosave task copies them on that thread before handing the
 * copies to an async task.
 */
public class CombatLog999 extends JavaPlugin implements Listener {
    /**
     * Paths into config.yml. Keys that start with "messages." are nested under that section, and
     * each message default is repeated where the key is read.
     */
    private static final String CONFIG_TIMER_DURATION = "combat-timer-duration";
    private static final String CONFIG_USE_CUSTOM_PUNISHMENTS = "use-custom-punishments";
    private static final String CONFIG_PUNISHMENTS = "punishments";
    private static final String CONFIG_DROP_INVENTORY = "drop-inventory-on-combat-log";
    private static final String CONFIG_TIMER_DISPLAY_MODE = "timer-display-mode";
    private static final String CONFIG_ACTIONBAR_FORMAT = "actionbar-format";
    private static final String CONFIG_BOSSBAR_FORMAT = "bossbar-format";
    private static final String CONFIG_BLOCKED_COMMANDS = "blocked-commands";
    private static final String CONFIG_BLOCKED_COMMAND_CONTAINS = "blocked-command-contains";
    private static final String CONFIG_BLOCKED_COMMAND_REGEX = "blocked-command-regex";
    private static final String CONFIG_COMMAND_ALIASES = "command-aliases";
    private static final String CONFIG_BLOCKED_COMMAND_BYPASS_PERMISSIONS = "blocked-command-bypass-permissions";
    private static final String CONFIG_MESSAGE_COMBAT_ENTER = "messages.enter-combat";
    private static final String CONFIG_MESSAGE_COMBAT_EXIT = "messages.exit-combat";
    private static final String CONFIG_MESSAGE_COMMAND_BLOCKED = "messages.command-blocked";
    private static final String CONFIG_MESSAGE_MESSAGES_DISABLED = "messages.messages-disabled";
    private static final String CONFIG_MESSAGE_GRACE_PERIOD_ACTIVE = "messages.grace-period-active";
    private static final String CONFIG_MESSAGE_GRACE_PERIOD_ENDED = "messages.grace-period-ended";
    private static final String CONFIG_MESSAGE_GRACE_PERIOD_LOST = "messages.grace-period-lost";
    private static final String CONFIG_MESSAGE_ITEM_BLOCKED = "messages.item-blocked";
    private static final String CONFIG_COMBAT_START_DELAY = "combat-start-delay";
    private static final String CONFIG_BOSSBAR_COLOR = "bossbar-color";
    private static final String CONFIG_BOSSBAR_COLOR_LOW = "bossbar-color-low";
    private static final String CONFIG_BOSSBAR_COLOR_MEDIUM = "bossbar-color-medium";
    private static final String CONFIG_LOW_TIME_THRESHOLD = "low-time-threshold";
    private static final String CONFIG_MEDIUM_TIME_THRESHOLD = "medium-time-threshold";
    private static final String CONFIG_SHOW_COMBAT_MESSAGES = "show-combat-messages";
    private static final String CONFIG_BYPASS_KEEP_INVENTORY = "bypass-keep-inventory";
    private static final String CONFIG_PROJECTILE_TAGGING = "projectile-tagging";
    private static final String CONFIG_JOIN_GRACE_PERIOD = "join-grace-period";
    private static final String CONFIG_STORAGE_TYPE = "storage.type";
    private static final String CONFIG_STORAGE_AUTOSAVE_SECONDS = "storage.autosave-interval-seconds";

    /**
     * Wall-clock millis at which each player's tag ends. getRemainingCombatTime treats a time in
     * the past as no combat, so an entry can briefly outlive its tag until the timer task removes
     * it.
     */
    private final Map<UUID, Long> combatEndTimes = new HashMap<>();
    /**
     * Millis at which a pending combat-start delay elapses. processDelayedCombat turns each
     * elapsed entry into a real tag.
     */
    private final Map<UUID, Long> delayEndTimes = new HashMap<>();
    /**
     * One boss bar per tagged player, created lazily by updateTimerDisplay. Each bar needs
     * removeAll before it is dropped, otherwise the player keeps seeing it.
     */
    private final Map<UUID, BossBar> bossBars = new HashMap<>();
    /**
     * Only held in memory, and no save path in this class writes it. An exempt player neither tags
     * anyone nor gets tagged by a hit, and skips the command, teleport and item checks. An
     * existing timer keeps counting down, however.
     */
    private final Set<UUID> exemptPlayers = new HashSet<>();
    /**
     * Join-protection expiry times. An entry is removed when it expires, when its owner attacks
     * someone, or when its owner quits.
     */
    private final Map<UUID, Long> gracePeriodExpiries = new HashMap<>();
    /**
     * Holds every profile loaded at enable plus those created on first use. Profiles are changed
     * in place here, and saves always get copies made by snapshotProfiles.
     */
    private final Map<UUID, CombatProfile> playerProfiles = new HashMap<>();
    /**
     * Keyed by the exact world name as written under world-settings, plus the key "default".
     * Lookups use the live world name, so this is case-sensitive for every key except "default".
     */
    private final Map<String, WorldSettings> worldSettings = new HashMap<>();
    /**
     * Saved states of players who have not rejoined since the plugin enabled.
     * restorePersistedCombatState consumes an entry on join. Until then getCombatEndTime falls
     * back to it, so an offline player can still count as in combat.
     */
    private final Map<UUID, StoredCombatState> persistedCombatStates = new HashMap<>();
    /**
     * Compiled case-insensitive by loadCommandFilters, and replaced as a whole on every reload,
     * never edited in place.
     */
    private List<Pattern> blockedCommandRegexPatterns = new ArrayList<>();
    /**
     * Alias to canonical command, both trimmed and lowercased. normalizeCommand follows chains
     * through this map.
     */
    private Map<String, String> commandAliases = new HashMap<>();
    /**
     * Permission templates in which "%command%" is replaced by the resolved command name before
     * the check.
     */
    private List<String> blockedCommandBypassPermissions = new ArrayList<>();

    /**
     * Must be read again after every reloadConfig, because reloading makes getConfig return a new
     * object.
     */
    private FileConfiguration config;
    private boolean showCombatMessages = true;
    /**
     * Plain-text file that one line is appended to for each combat log.
     */
    private File logFile;
    private CommandHandler commandHandler;
    private CombatStorage storage;
    private CombatPlaceholderExpansion placeholderExpansion;
    /**
     * At most one autosave task exists at a time. startAutosaveTask cancels the previous one
     * before scheduling another.
     */
    private BukkitTask autosaveTask;
    
    // Combat session tracking
    private final Map<UUID, Long> activeCombatSessions = new HashMap<>();
    private final Map<UUID, Long> sessionStartTimes = new HashMap<>();
    private final Map<UUID, Integer> sessionAttacks = new HashMap<>();
    private final Map<UUID, Double> sessionDamageDealt = new HashMap<>();
    private final Map<UUID, Double> sessionDamageTaken = new HashMap<>();
    private final Map<UUID, Integer> sessionCommandsBlocked = new HashMap<>();
    private final Map<UUID, Integer> sessionEscapeAttempts = new HashMap<>();
    /**
     * A key here marks an open session and holds the id that storage returned for it. The counter
     * maps beside it are filled when a session opens and cleared when removeCombat or the quit
     * handler closes it.
     */
    private final Map<UUID, Long> currentSessionId = new HashMap<>();

    @Override
    public void onEnable() {
        saveDefaultConfig();
        config = getConfig();
        // validateConfig may save and reload, which swaps the config object, so the reference is
        // taken again right after.
        validateConfig();
        config = getConfig();
        storage = new CombatStorage(this, config);
        try {
            // If storage fails, the plugin disables itself and returns before any listener, task
            // or placeholder hook is registered.
            storage.initialize();
        } catch (Exception e) {
            getLogger().severe("Failed to initialize storage: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        loadWorldSettings();
        loadCommandFilters();
        showCombatMessages = config.getBoolean(CONFIG_SHOW_COMBAT_MESSAGES, true);
        logFile = new File(getDataFolder(), "combat-logs.txt");
        loadProfiles();
        // Saved states are loaded before the handlers are registered, so onPlayerJoin can restore
        // a tag that was saved before a restart.
        loadPersistedCombatStates();
        
        getServer().getPluginManager().registerEvents(this, this);
        commandHandler = new CommandHandler(this);
        startTimerTask();
        startAutosaveTask();
        registerPlaceholderExpansion();
        // Players who are already online when the plugin enables get no join event, so their saved
        // tags are restored here instead.
        restoreOnlinePlayers();
        
        getLogger().info("CombatLog999 has been enabled!");
    }

    @Override
    public void onDisable() {
        if (autosaveTask != null) {
            autosaveTask.cancel();
            autosaveTask = null;
        }
        saveAllStateSynchronously();
        if (placeholderExpansion != null) {
            placeholderExpansion.unregister();
            placeholderExpansion = null;
        }
        // Detaches every viewer from every bar, so no countdown stays on screen once the plugin is
        // gone.
        for (BossBar bossBar : bossBars.values()) {
            bossBar.removeAll();
        }
        bossBars.clear();
        getLogger().info("CombatLog999 has been disabled!");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        return commandHandler.handleCommand(sender, cmd, label, args);
    }

    /**
     * These getters hand out the live maps and set, so any change a caller makes alters plugin
     * state directly.
     */
    Map<UUID, CombatProfile> getPlayerProfiles() {
        return playerProfiles;
    }

    Set<UUID> getExemptPlayers() {
        return exemptPlayers;
    }

    Map<UUID, BossBar> getBossBars() {
        return bossBars;
    }

    boolean isShowCombatMessages() {
        return showCombatMessages;
    }

    void setShowCombatMessages(boolean value) {
        this.showCombatMessages = value;
    }

    /**
     * Only changes the exempt set. A tag that is already running is not cleared and keeps counting
     * down.
     */
    public void setExempt(Player player, boolean exempt) {
        if (exempt) {
            exemptPlayers.add(player.getUniqueId());
        } else {
            exemptPlayers.remove(player.getUniqueId());
        }
    }

    /**
     * Repeats the config and storage steps of onEnable but keeps the in-memory profiles, tags and
     * listeners. A storage failure here is only logged and the plugin stays enabled. The
     * one-second timer task from onEnable keeps running, while the autosave task is replaced so a
     * new interval applies.
     */
    void reloadPluginConfig() {
        reloadConfig();
        config = getConfig();
        validateConfig();
        config = getConfig();
        storage = new CombatStorage(this, config);
        try {
            storage.initialize();
        } catch (Exception e) {
            getLogger().severe("Failed to reinitialize storage after reload: " + e.getMessage());
        }
        loadWorldSettings();
        loadCommandFilters();
        showCombatMessages = config.getBoolean(CONFIG_SHOW_COMBAT_MESSAGES, true);
        startAutosaveTask();
        // Rebuilds the displays, so a change of display mode, format or colour shows at once.
        refreshCombatDisplays();
    }

    CombatProfile getOrCreateProfile(UUID uuid) {
        // This is the only place profiles come into being for new players: the first attack,
        // death, combat log or escape attempt that is tracked creates an empty one.
        return playerProfiles.computeIfAbsent(uuid, ignored -> new CombatProfile());
    }

    CombatStorage getStorage() {
        return storage;
    }
    
    // Combat session tracking getters
    Map<UUID, Long> getActiveCombatSessions() {
        return activeCombatSessions;
    }
    
    Map<UUID, Long> getSessionStartTimes() {
        return sessionStartTimes;
    }
    
    Map<UUID, Integer> getSessionAttacks() {
        return sessionAttacks;
    }
    
    Map<UUID, Double> getSessionDamageDealt() {
        return sessionDamageDealt;
    }
    
    Map<UUID, Double> getSessionDamageTaken() {
        return sessionDamageTaken;
    }
    
    Map<UUID, Integer> getSessionCommandsBlocked() {
        return sessionCommandsBlocked;
    }
    
    Map<UUID, Integer> getSessionEscapeAttempts() {
        return sessionEscapeAttempts;
    }
    
    Map<UUID, Long> getCurrentSessionId() {
        return currentSessionId;
    }

    /**
     * The thresholds are read from config on every call, so a reload applies without rebuilding
     * anything. The checks go in order escape-prone, aggressive, defensive, neutral. For example,
     * 3 combat logs make a player Escape-Prone even with 50 attacks. Aggressive needs both counts,
     * such as 10 attacks and 100 damage dealt.
     */
    String getProfileType(CombatProfile profile) {
        if (profile == null) {
            return "Neutral";
        }
        int escapeLogThreshold = config.getInt("combat-profiles.thresholds.escape-prone.combat-logs", 3);
        int escapeAttemptThreshold = config.getInt("combat-profiles.thresholds.escape-prone.escape-attempts", 5);
        int aggressiveAttackThreshold = config.getInt("combat-profiles.thresholds.aggressive.attacks", 10);
        double aggressiveDamageThreshold = config.getDouble("combat-profiles.thresholds.aggressive.damage-dealt", 100.0);
        double defensiveDamageThreshold = config.getDouble("combat-profiles.thresholds.defensive.damage-taken", 100.0);

        if (profile.getCombatLogs() >= escapeLogThreshold || profile.getEscapeAttempts() >= escapeAttemptThreshold) {
            return "Escape-Prone";
        }
        if (profile.getTotalAttacks() >= aggressiveAttackThreshold && profile.getDamageDealt() >= aggressiveDamageThreshold) {
            return "Aggressive";
        }
        if (profile.getDamageTaken() >= defensiveDamageThreshold) {
            return "Defensive";
        }
        return "Neutral";
    }

    double getPunishmentMultiplier(CombatProfile profile) {
        // The label is lowercased to build the key, so "Escape-Prone" reads
        // "punishment-multipliers.escape-prone", which defaults to 1.5. A null profile gives
        // "neutral", and any missing key gives 1.0.
        String key = getProfileType(profile).toLowerCase(Locale.ROOT);
        return config.getDouble("combat-profiles.punishment-multipliers." + key, 1.0);
    }

    /**
     * Tries four lookups in order: an exact online name, a UUID string, a last-known profile name,
     * and finally the server's offline-player record for the name. A UUID or offline player only
     * counts if it has a profile, is online or has played before. Blank input or no match gives
     * null.
     */
    UUID resolveProfileId(String input) {
        if (input == null || input.isBlank()) {
            return null;
        }

        Player onlinePlayer = Bukkit.getPlayerExact(input);
        if (onlinePlayer != null) {
            rememberPlayerName(onlinePlayer.getUniqueId(), onlinePlayer.getName());
            return onlinePlayer.getUniqueId();
        }

        // Input that is not a UUID throws IllegalArgumentException, which is swallowed so the name
        // lookups still run.
        try {
            UUID uuid = UUID.fromString(input);
            if (playerProfiles.containsKey(uuid)) {
                return uuid;
            }
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
            if (offlinePlayer.isOnline() || offlinePlayer.hasPlayedBefore()) {
                rememberPlayerName(uuid, offlinePlayer.getName());
                return uuid;
            }
        } catch (IllegalArgumentException ignored) {
        }

        // A linear scan in HashMap order, ignoring case. If two profiles share a last-known name,
        // whichever comes first in iteration wins.
        for (Map.Entry<UUID, CombatProfile> entry : playerProfiles.entrySet()) {
            if (entry.getValue().getLastKnownName().equalsIgnoreCase(input)) {
                return entry.getKey();
            }
        }

        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(input);
        if (offlinePlayer.isOnline() || offlinePlayer.hasPlayedBefore()) {
            rememberPlayerName(offlinePlayer.getUniqueId(), offlinePlayer.getName());
            return offlinePlayer.getUniqueId();
        }

        return null;
    }

    /**
     * Falls back from the online name to the profile's last-known name, then to the offline
     * record, and finally to the UUID text, so it never returns null or blank.
     */
    String getPlayerName(UUID uuid) {
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) {
            return online.getName();
        }
        CombatProfile profile = playerProfiles.get(uuid);
        if (profile != null && !profile.getLastKnownName().isBlank()) {
            return profile.getLastKnownName();
        }
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
        if (offlinePlayer.getName() != null && !offlinePlayer.getName().isBlank()) {
            return offlinePlayer.getName();
        }
        return uuid.toString();
    }

    /**
     * Replaces the profile with an empty one that keeps only the name, and saves just that entry
     * as a copy. If the save fails it is logged, and the in-memory reset stays.
     */
    void resetProfile(UUID uuid) {
        CombatProfile resetProfile = new CombatProfile();
        resetProfile.setLastKnownName(getPlayerName(uuid));
        playerProfiles.put(uuid, resetProfile);
        try {
            storage.saveProfiles(Collections.singletonMap(uuid, resetProfile.copy()));
        } catch (Exception e) {
            getLogger().severe("Failed to reset profile for " + uuid + ": " + e.getMessage());
        }
    }

    /**
     * Splits seconds into minutes and the remainder. For example, 125 gives "2m 5s", 45 gives
     * "45s", and zero or a negative value gives "0s".
     */
    String formatTime(int seconds) {
        if (seconds <= 0) {
            return "0s";
        }
        int minutes = seconds / 60;
        int secs = seconds % 60;
        if (minutes > 0) {
            return minutes + "m " + secs + "s";
        }
        return secs + "s";
    }

    boolean hasActiveCombatState(UUID uuid) {
        return getRemainingCombatTime(uuid) > 0;
    }

    /**
     * Rounds up, so a tag with 4200 ms left reports 5 and one with 1 ms left still reports 1. A
     * zero result only appears once the end time has truly passed.
     */
    int getRemainingCombatTime(UUID uuid) {
        long endTime = getCombatEndTime(uuid);
        if (endTime <= 0) {
            return 0;
        }
        long remainingMillis = endTime - System.currentTimeMillis();
        if (remainingMillis <= 0) {
            return 0;
        }
        return (int) Math.ceil(remainingMillis / 1000.0);
    }

    /**
     * Also true for tags that come from persisted states, because getCombatEndTime reads both
     * sources.
     */
    boolean isInCombat(Player player) {
        return getRemainingCombatTime(player.getUniqueId()) > 0;
    }

    /**
     * Only writes keys that are missing and never overwrites a value the admin set. The default
     * world keys copy the top-level values as they stand at this point, so a new file's default
     * world mirrors combat-timer-duration and the block lists. The file is saved and reloaded only
     * if a key was added.
     */
    private void validateConfig() {
        boolean changed = false;

        changed |= ensureConfigValue(CONFIG_TIMER_DURATION, 20);
        changed |= ensureConfigValue(CONFIG_USE_CUSTOM_PUNISHMENTS, true);
        changed |= ensureConfigValue(CONFIG_PUNISHMENTS, Collections.singletonList("kill %player%"));
        changed |= ensureConfigValue(CONFIG_DROP_INVENTORY, true);
        changed |= ensureConfigValue(CONFIG_TIMER_DISPLAY_MODE, "BOSS_BAR");
        changed |= ensureConfigValue(CONFIG_ACTIONBAR_FORMAT, "&eCombat: &6%time% &eseconds remaining");
        changed |= ensureConfigValue(CONFIG_BOSSBAR_FORMAT, "&eCombat: &6%time% &eseconds remaining");
        changed |= ensureConfigValue(CONFIG_BLOCKED_COMMANDS, Arrays.asList("home", "spawn", "tpa", "tpahere", "tpaall"));
        changed |= ensureConfigValue(CONFIG_BLOCKED_COMMAND_CONTAINS, new ArrayList<>());
        changed |= ensureConfigValue(CONFIG_BLOCKED_COMMAND_REGEX, new ArrayList<>());
        changed |= ensureConfigValue(CONFIG_COMMAND_ALIASES, new LinkedHashMap<>());
        changed |= ensureConfigValue(CONFIG_BLOCKED_COMMAND_BYPASS_PERMISSIONS, new ArrayList<>());
        changed |= ensureConfigValue(CONFIG_MESSAGE_COMBAT_ENTER, "&cYou entered combat! Stay for %time% seconds.");
        changed |= ensureConfigValue(CONFIG_MESSAGE_COMBAT_EXIT, "&aCombat timer expired. You may now leave safely.");
        changed |= ensureConfigValue(CONFIG_MESSAGE_COMMAND_BLOCKED, "&cYou cannot use that command while in combat!");
        changed |= ensureConfigValue(CONFIG_MESSAGE_MESSAGES_DISABLED, "&cAll combat messages and bossbars have been disabled.");
        changed |= ensureConfigValue(CONFIG_MESSAGE_GRACE_PERIOD_ACTIVE, "&eThat player just joined and has spawn protection for %time% more seconds.");
        changed |= ensureConfigValue(CONFIG_MESSAGE_GRACE_PERIOD_ENDED, "&aYour join protection has expired. You can now be attacked.");
        changed |= ensureConfigValue(CONFIG_MESSAGE_GRACE_PERIOD_LOST, "&cYou attacked a player and lost your join protection!");
        changed |= ensureConfigValue(CONFIG_MESSAGE_ITEM_BLOCKED, "&cYou cannot use %item% while in combat!");
        changed |= ensureConfigValue(CONFIG_COMBAT_START_DELAY, 0);
        changed |= ensureConfigValue(CONFIG_SHOW_COMBAT_MESSAGES, true);
        changed |= ensureConfigValue(CONFIG_BOSSBAR_COLOR, "RED");
        changed |= ensureConfigValue(CONFIG_BOSSBAR_COLOR_LOW, "RED");
        changed |= ensureConfigValue(CONFIG_BOSSBAR_COLOR_MEDIUM, "YELLOW");
        changed |= ensureConfigValue(CONFIG_LOW_TIME_THRESHOLD, 5);
        changed |= ensureConfigValue(CONFIG_MEDIUM_TIME_THRESHOLD, 10);
        changed |= ensureConfigValue(CONFIG_BYPASS_KEEP_INVENTORY, true);
        changed |= ensureConfigValue(CONFIG_PROJECTILE_TAGGING, true);
        changed |= ensureConfigValue(CONFIG_JOIN_GRACE_PERIOD, 5);

        changed |= ensureConfigValue("combat-item-restrictions.pearls", false);
        changed |= ensureConfigValue("combat-item-restrictions.rockets", false);
        changed |= ensureConfigValue("combat-item-restrictions.elytra", false);
        changed |= ensureConfigValue("combat-item-restrictions.invisibility", false);
        changed |= ensureConfigValue("combat-item-restrictions.milk", false);
        changed |= ensureConfigValue("combat-item-restrictions.flight-toggles", false);

        changed |= ensureConfigValue(CONFIG_STORAGE_TYPE, "SQLITE");
        changed |= ensureConfigValue(CONFIG_STORAGE_AUTOSAVE_SECONDS, 60);
        changed |= ensureConfigValue("storage.sqlite.file", "storage/combatlog999.db");
        changed |= ensureConfigValue("storage.mysql.host", "localhost");
        changed |= ensureConfigValue("storage.mysql.port", 3306);
        changed |= ensureConfigValue("storage.mysql.database", "combatlog999");
        changed |= ensureConfigValue("storage.mysql.username", "root");
        changed |= ensureConfigValue("storage.mysql.password", "");
        changed |= ensureConfigValue("storage.mysql.ssl", false);
        changed |= ensureConfigValue("storage.mysql.parameters", "allowPublicKeyRetrieval=true&characterEncoding=UTF-8&serverTimezone=UTC&createDatabaseIfNotExist=true");

        changed |= ensureConfigValue("world-settings.default.combat-enabled", true);
        changed |= ensureConfigValue("world-settings.default.combat-time", config.getInt(CONFIG_TIMER_DURATION, 20));
        changed |= ensureConfigValue("world-settings.default.blocked-commands", new ArrayList<>(config.getStringList(CONFIG_BLOCKED_COMMANDS)));
        changed |= ensureConfigValue("world-settings.default.blocked-command-contains", new ArrayList<>(config.getStringList(CONFIG_BLOCKED_COMMAND_CONTAINS)));
        changed |= ensureConfigValue("world-settings.default.bossbar-color", config.getString(CONFIG_BOSSBAR_COLOR, "RED"));
        changed |= ensureConfigValue("world-settings.default.clear-combat-on-enter", false);
        changed |= ensureConfigValue("world-settings.default.profiles-enabled", true);
        changed |= ensureConfigValue("world-settings.default.scale-punishments", true);

        changed |= ensureConfigValue("combat-profiles.enabled", true);
        changed |= ensureConfigValue("combat-profiles.thresholds.aggressive.attacks", 10);
        changed |= ensureConfigValue("combat-profiles.thresholds.aggressive.damage-dealt", 100);
        changed |= ensureConfigValue("combat-profiles.thresholds.defensive.damage-taken", 100);
        changed |= ensureConfigValue("combat-profiles.thresholds.escape-prone.combat-logs", 3);
        changed |= ensureConfigValue("combat-profiles.thresholds.escape-prone.escape-attempts", 5);
        changed |= ensureConfigValue("combat-profiles.punishment-multipliers.neutral", 1.0);
        changed |= ensureConfigValue("combat-profiles.punishment-multipliers.aggressive", 1.0);
        changed |= ensureConfigValue("combat-profiles.punishment-multipliers.defensive", 0.8);
        changed |= ensureConfigValue("combat-profiles.punishment-multipliers.escape-prone", 1.5);

        if (changed) {
            saveConfig();
            reloadConfig();
            config = getConfig();
        }
    }

    /**
     * Returns true only when it wrote a value, so the caller can OR the results together and save
     * once at the end.
     */
    private boolean ensureConfigValue(String path, Object value) {
        if (config.isSet(path)) {
            return false;
        }

        config.set(path, value);
        return true;
    }

    /**
     * Rebuilds the whole map on each load. A key under world-settings that is not a section is
     * ignored, and with no world-settings section at all, only the top-level defaults apply.
     */
    private void loadWorldSettings() {
        worldSettings.clear();
        WorldSettings baseDefaults = createBaseWorldSettings();
        ConfigurationSection worldSection = config.getConfigurationSection("world-settings");
        if (worldSection == null) {
            worldSettings.put("default", baseDefaults);
            return;
        }

        Map<String, ConfigurationSection> rawSections = new HashMap<>();
        for (String worldName : worldSection.getKeys(false)) {
            ConfigurationSection section = worldSection.getConfigurationSection(worldName);
            if (section != null) {
                // Stores any case of "default" under the exact key "default". putIfAbsent keeps
                // the first section found, so later duplicates are ignored.
                rawSections.putIfAbsent("default".equalsIgnoreCase(worldName) ? "default" : worldName, section);
            }
        }

        // "default" is resolved first because every other world copies from it. It is also stored
        // under the exact key "default" whatever its case in the file; of several such sections the
        // first in the file is used.
        WorldSettings defaultSettings = rawSections.containsKey("default")
            ? resolveWorldSettings("default", rawSections, baseDefaults, new HashSet<>())
            : baseDefaults;
        worldSettings.put("default", defaultSettings);

        // Each world gets a new cycle-detection set. A world that inherits from one already
        // resolved gets a copy of the stored result, and one resolved earlier in the chain is
        // simply computed again, so the outcome does not depend on HashMap order.
        for (String worldName : rawSections.keySet()) {
            if ("default".equalsIgnoreCase(worldName)) {
                continue;
            }
            worldSettings.put(worldName, resolveWorldSettings(worldName, rawSections, defaultSettings, new HashSet<>()));
        }
    }

    /**
     * Built only from the top-level keys. It fills gaps when a world section omits a key or no
     * world-settings section exists.
     */
    private WorldSettings createBaseWorldSettings() {
        WorldSettings settings = new WorldSettings();
        settings.combatEnabled = true;
        settings.combatTime = config.getInt(CONFIG_TIMER_DURATION, 20);
        settings.blockedCommands = new ArrayList<>(config.getStringList(CONFIG_BLOCKED_COMMANDS));
        settings.blockedCommandContains = new ArrayList<>(config.getStringList(CONFIG_BLOCKED_COMMAND_CONTAINS));
        settings.bossbarColor = config.getString(CONFIG_BOSSBAR_COLOR, "RED");
        settings.clearCombatOnEnter = false;
        settings.profilesEnabled = true;
        settings.scalePunishments = true;
        return settings;
    }

    /**
     * Starts from a copy of the defaults, or of the inherited world's fully resolved settings, and
     * then applies this world's own keys on top. For example, nether with "inherit: world", where
     * world sets combat-time 30 and nether sets bossbar-color BLUE, ends with 30 and BLUE. Every
     * return is a copy, so later changes never touch the cached objects.
     */
    private WorldSettings resolveWorldSettings(String worldName, Map<String, ConfigurationSection> rawSections,
                                               WorldSettings defaultSettings, Set<String> resolving) {
        WorldSettings cached = worldSettings.get(worldName);
        if (cached != null) {
            return cached.copy();
        }

        ConfigurationSection section = rawSections.get(worldName);
        // An inherit target that has no section of its own resolves to plain defaults.
        if (section == null) {
            return defaultSettings.copy();
        }

        // If A inherits from B and B inherits from A, resolving A adds A, then B, then fails to
        // add A again. That innermost level falls back to defaults, and B's and then A's own keys
        // are still applied over it.
        if (!resolving.add(worldName)) {
            getLogger().warning("Detected circular world inheritance involving " + worldName + ". Falling back to defaults.");
            return defaultSettings.copy();
        }

        WorldSettings settings = defaultSettings.copy();
        String inheritFrom = section.getString("inherit");
        // A world naming itself as its parent is ignored rather than reported as a cycle.
        if (inheritFrom != null && !inheritFrom.isBlank() && !inheritFrom.equalsIgnoreCase(worldName)) {
            settings = resolveWorldSettings(inheritFrom, rawSections, defaultSettings, resolving);
        }

        applyWorldSettingsSection(section, settings);
        // Removed again after use, so two branches that share a parent are not reported as a
        // cycle. Only a name repeated along one chain is.
        resolving.remove(worldName);
        return settings;
    }

    /**
     * Only keys present in the section override anything. The two lists are replaced as a whole,
     * not merged with the inherited entries.
     */
    private void applyWorldSettingsSection(ConfigurationSection section, WorldSettings settings) {
        if (section.contains("combat-enabled")) {
            settings.combatEnabled = section.getBoolean("combat-enabled");
        }
        if (section.contains("combat-time")) {
            settings.combatTime = section.getInt("combat-time");
        }
        if (section.contains("blocked-commands")) {
            settings.blockedCommands = new ArrayList<>(section.getStringList("blocked-commands"));
        }
        if (section.contains("blocked-command-contains")) {
            settings.blockedCommandContains = new ArrayList<>(section.getStringList("blocked-command-contains"));
        }
        if (section.contains("bossbar-color")) {
            settings.bossbarColor = section.getString("bossbar-color", settings.bossbarColor);
        }
        if (section.contains("clear-combat-on-enter")) {
            settings.clearCombatOnEnter = section.getBoolean("clear-combat-on-enter");
        }
        if (section.contains("profiles-enabled")) {
            settings.profilesEnabled = section.getBoolean("profiles-enabled");
        }
        if (section.contains("scale-punishments")) {
            settings.scalePunishments = section.getBoolean("scale-punishments");
        }
    }

    /**
     * Returns the cached object itself, not a copy, so callers must treat it as read-only. An
     * unknown world gets the "default" entry, or a new base object if even that is absent.
     */
    WorldSettings getWorldSettings(String worldName) {
        WorldSettings settings = worldSettings.get(worldName);
        if (settings != null) {
            return settings;
        }
        return worldSettings.getOrDefault("default", createBaseWorldSettings());
    }

    /**
     * Rebuilds all three filter sets from config. Blank entries are skipped, and a regex that
     * fails to compile is logged and left out, so one bad pattern does not stop the others.
     */
    private void loadCommandFilters() {
        blockedCommandRegexPatterns = new ArrayList<>();
        List<String> regexList = config.getStringList(CONFIG_BLOCKED_COMMAND_REGEX);
        for (String regex : regexList) {
            if (regex == null) {
                continue;
            }
            String trimmed = regex.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            try {
                blockedCommandRegexPatterns.add(Pattern.compile(trimmed, Pattern.CASE_INSENSITIVE));
            } catch (PatternSyntaxException e) {
                getLogger().warning("Invalid blocked-command-regex pattern: " + trimmed);
            }
        }

        commandAliases = new HashMap<>();
        ConfigurationSection aliasSection = config.getConfigurationSection(CONFIG_COMMAND_ALIASES);
        if (aliasSection != null) {
            for (String key : aliasSection.getKeys(false)) {
                String value = aliasSection.getString(key);
                if (value == null) {
                    continue;
                }
                // Both sides are lowercased because the command handler lowercases the typed
                // command before the lookup.
                String alias = key.trim().toLowerCase(Locale.ROOT);
                String canonical = value.trim().toLowerCase(Locale.ROOT);
                if (!alias.isEmpty() && !canonical.isEmpty()) {
                    commandAliases.put(alias, canonical);
                }
            }
        }

        blockedCommandBypassPermissions = new ArrayList<>();
        for (String permission : config.getStringList(CONFIG_BLOCKED_COMMAND_BYPASS_PERMISSIONS)) {
            if (permission == null) {
                continue;
            }
            String trimmed = permission.trim();
            if (!trimmed.isEmpty()) {
                blockedCommandBypassPermissions.add(trimmed);
            }
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        rememberPlayerName(player.getUniqueId(), player.getName());
        boolean restoredState = restorePersistedCombatState(player);
        if (!restoredState) {
            applyJoinGracePeriod(player);
        }
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();
        WorldSettings settings = getWorldSettings(player.getWorld().getName());
        if (settings.clearCombatOnEnter && (isInCombat(player) || hasPendingCombatDelay(player.getUniqueId()))) {
            removeCombat(player);
            if (showCombatMessages) {
                player.sendMessage(ChatColor.GREEN + "Combat cleared upon entering " + player.getWorld().getName() + "!");
            }
        } else if (!settings.combatEnabled && (isInCombat(player) || hasPendingCombatDelay(player.getUniqueId()))) {
            removeCombat(player);
        } else if (isInCombat(player)) {
            refreshCombatDisplays();
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerHit(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }

        Player attacker = resolvePlayerAttacker(event.getDamager());
        // Damage a player deals to themselves, such as from their own arrow, is ignored.
        if (attacker == null || attacker.getUniqueId().equals(victim.getUniqueId())) {
            return;
        }

        if (exemptPlayers.contains(victim.getUniqueId()) || exemptPlayers.contains(attacker.getUniqueId())) {
            return;
        }

        WorldSettings settings = getWorldSettings(victim.getWorld().getName());
        if (!settings.combatEnabled) {
            return;
        }

        // Join protection cancels the damage itself, not just the tag, and only the victim's
        // protection is checked here.
        if (hasActiveGracePeriod(victim.getUniqueId())) {
            event.setCancelled(true);
            if (showCombatMessages) {
                String msg = colorize(config.getString(CONFIG_MESSAGE_GRACE_PERIOD_ACTIVE, "&eThat player just joined and has spawn protection for %time% more seconds."))
                    .replace("%time%", String.valueOf(getRemainingGracePeriod(victim.getUniqueId())));
                attacker.sendMessage(msg);
            }
            return;
        }

        // remove returns non-null whenever the attacker still had an entry, including one that
        // expired less than a second ago and has not been cleared by the timer yet.
        if (gracePeriodExpiries.remove(attacker.getUniqueId()) != null && showCombatMessages) {
            attacker.sendMessage(colorize(config.getString(CONFIG_MESSAGE_GRACE_PERIOD_LOST,
                    "&cYou attacked a player and lost your join protection!")));
        }

        // Both sides are tagged, victim first; each goes through the start delay on its own. Tagging
        // before counting lets the hit that opens a session count in it.
        startCombatWithDelay(victim);
        startCombatWithDelay(attacker);

        // Stats use getFinalDamage, the damage after reductions. The session counters are merged
        // even when no session is open, in which case merge adds a new entry.
        if (isProfileTrackingEnabled(victim.getWorld().getName())) {
            CombatProfile attackerProfile = getOrCreateProfile(attacker.getUniqueId());
            CombatProfile victimProfile = getOrCreateProfile(victim.getUniqueId());
            attackerProfile.incrementTotalAttacks();
            attackerProfile.addDamageDealt(event.getFinalDamage());
            victimProfile.addDamageTaken(event.getFinalDamage());
            rememberPlayerName(attacker.getUniqueId(), attacker.getName());
            rememberPlayerName(victim.getUniqueId(), victim.getName());
            
            // Add to current session
            sessionAttacks.merge(attacker.getUniqueId(), 1, Integer::sum);
            sessionDamageDealt.merge(attacker.getUniqueId(), event.getFinalDamage(), Double::sum);
            sessionDamageTaken.merge(victim.getUniqueId(), event.getFinalDamage(), Double::sum);
            
            // Only the attacker's session gets an ATTACK event. The victim's session records the
            // damage only through the damage-taken counter.
            Long attackerSessionId = currentSessionId.get(attacker.getUniqueId());
            if (attackerSessionId != null) {
                try {
                    storage.addCombatSessionEvent(attackerSessionId, "ATTACK", 
                        "Attacked " + victim.getName() + " for " + String.format(Locale.ROOT, "%.1f", event.getFinalDamage()) + " damage");
                } catch (Exception ignored) {
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        if (!isInCombat(player)) {
            removePendingCombatDelay(player.getUniqueId());
            return;
        }

        // When keepInventory is on for that world, the drops are rebuilt from copies of the whole
        // inventory. Clearing them first avoids counting an item twice, so a tagged player drops
        // everything anyway.
        if (config.getBoolean(CONFIG_BYPASS_KEEP_INVENTORY, true)) {
            Boolean keepInventory = player.getWorld().getGameRuleValue(GameRule.KEEP_INVENTORY);
            if (Boolean.TRUE.equals(keepInventory)) {
                event.setKeepInventory(false);
                event.getDrops().clear();
                for (ItemStack item : player.getInventory().getContents()) {
                    if (item != null) {
                        event.getDrops().add(item.clone());
                    }
                }
            }
        }
        
        // End combat session with death
        UUID uuid = player.getUniqueId();
        // The session id is taken out before removeCombat runs, so removeCombat cannot also close
        // the session as TIMER_EXPIRED. It is closed below as DEATH.
        Long sessionId = currentSessionId.remove(uuid);
        
        // Get killer details
        String killerName = null;
        String killerUuid = null;
        // Prefers the server's recorded killer. Otherwise the killer is taken from the last damage
        // event, but only when the damager was a player directly, not a projectile.
        if (player.getKiller() != null) {
            killerName = player.getKiller().getName();
            killerUuid = player.getKiller().getUniqueId().toString();
        } else if (player.getLastDamageCause() instanceof EntityDamageByEntityEvent lastDamage) {
            Entity damager = lastDamage.getDamager();
            if (damager instanceof Player killer) {
                killerName = killer.getName();
                killerUuid = killer.getUniqueId().toString();
            }
        }
        
        // Deaths, kills and streaks are counted where profiles are tracked.
        if (isProfileTrackingEnabled(player.getWorld().getName())) {
            CombatProfile profile = getOrCreateProfile(uuid);
            profile.setDeaths(profile.getDeaths() + 1);
            profile.setCurrentStreak(0);
            if (killerUuid != null) {
                UUID killerId = UUID.fromString(killerUuid);
                CombatProfile killerProfile = getOrCreateProfile(killerId);
                killerProfile.setKills(killerProfile.getKills() + 1);
                // Each kill raises the killer's streak by one, and the best streak follows it. A
                // streak of 2 becomes 3, and the best streak becomes the larger of 3 and its old
                // value.
                killerProfile.setCurrentStreak(killerProfile.getCurrentStreak() + 1);
                killerProfile.setBestStreak(Math.max(killerProfile.getBestStreak(), killerProfile.getCurrentStreak()));
                rememberPlayerName(killerId, killerName);
            }
            rememberPlayerName(uuid, player.getName());
        }

        // End combat timer
        removeCombat(player);
        
        // Update session end if tracked
        if (sessionId != null) {
            try {
                long startTime = sessionStartTimes.getOrDefault(uuid, System.currentTimeMillis());
                // Whole seconds, truncated, so a session of 12.9 s is recorded as 12.
                int duration = (int) ((System.currentTimeMillis() - startTime) / 1000);
                int attacks = sessionAttacks.getOrDefault(uuid, 0);
                double damageDealt = sessionDamageDealt.getOrDefault(uuid, 0.0);
                double damageTaken = sessionDamageTaken.getOrDefault(uuid, 0.0);
                int commandsBlocked = sessionCommandsBlocked.getOrDefault(uuid, 0);
                int escapeAttempts = sessionEscapeAttempts.getOrDefault(uuid, 0);
                recordLongestCombat(uuid, duration);
                
                storage.endCombatSession(sessionId, "DEATH", killerUuid, killerName, duration, 
                    attacks, damageDealt, damageTaken, commandsBlocked, escapeAttempts);
                
                storage.addCombatSessionEvent(sessionId, "COMBAT_END", 
                    "Died in combat" + (killerName != null ? " (killed by " + killerName + ")" : ""));
            } catch (Exception e) {
                getLogger().warning("Failed to end combat session for " + player.getName() + ": " + e.getMessage());
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        WorldSettings settings = getWorldSettings(player.getWorld().getName());
        gracePeriodExpiries.remove(player.getUniqueId());
        if (isInCombat(player) && settings.combatEnabled) {
            // Written before the profile counter is raised, so the logged total is the old count
            // plus one. With 2 earlier logs, the line says 3 and the profile then holds 3.
            logCombatViolation(player);
            if (isProfileTrackingEnabled(player.getWorld().getName())) {
                CombatProfile profile = getOrCreateProfile(player.getUniqueId());
                profile.incrementCombatLogs();
                rememberPlayerName(player.getUniqueId(), player.getName());
            }
            
            // End combat session with combat log
            UUID uuid = player.getUniqueId();
            // The session id is removed before handleCombatViolation calls removeCombat, so the
            // session is closed once, here, as COMBAT_LOG.
            Long sessionId = currentSessionId.remove(uuid);
            if (sessionId != null) {
                long startTime = sessionStartTimes.remove(uuid);
                int duration = (int) ((System.currentTimeMillis() - startTime) / 1000);
                int attacks = sessionAttacks.remove(uuid);
                double damageDealt = sessionDamageDealt.remove(uuid);
                double damageTaken = sessionDamageTaken.remove(uuid);
                int commandsBlocked = sessionCommandsBlocked.remove(uuid);
                int escapeAttempts = sessionEscapeAttempts.remove(uuid);
                recordLongestCombat(uuid, duration);
                
                try {
                    storage.endCombatSession(sessionId, "COMBAT_LOG", null, null, duration,
                        attacks, damageDealt, damageTaken, commandsBlocked, escapeAttempts);
                    // The tag has not been cleared yet, so this still reports the seconds that
                    // were left at the moment of quitting.
                    storage.addCombatSessionEvent(sessionId, "COMBAT_LOG",
                        "Player quit while in combat with " + getRemainingCombatTime(uuid) + " seconds remaining");
                } catch (Exception e) {
                    getLogger().warning("Failed to end combat session for " + player.getName() + ": " + e.getMessage());
                }
            }

            handleCombatViolation(player);
        }
        // Runs for every quit, tagged or not, so bars and delays never outlive the player and a
        // zero state is written to storage.
        removeCombat(player);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        Player player = event.getPlayer();
        if (!isInCombat(player) || exemptPlayers.contains(player.getUniqueId()) || event.getTo() == null || event.getTo().getWorld() == null) {
            return;
        }

        WorldSettings toSettings = getWorldSettings(event.getTo().getWorld().getName());
        if (!toSettings.combatEnabled) {
            incrementEscapeAttempt(player);
            player.sendMessage(ChatColor.RED + "You cannot teleport to a safe world while in combat!");
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        if (!isInCombat(player) || exemptPlayers.contains(player.getUniqueId())) {
            return;
        }

        // Only the first word of the message is checked, so the arguments are never matched
        // against the lists. A bare "/" is skipped.
        String rawCommand = event.getMessage().split(" ")[0];
        if (rawCommand.length() <= 1) {
            return;
        }
        String command = rawCommand.substring(1).toLowerCase(Locale.ROOT);
        String normalizedCommand = normalizeCommand(command);

        WorldSettings settings = getWorldSettings(player.getWorld().getName());
        // World lists are checked before the global lists, exact matches before substring matches,
        // and regex last. The global lists are always checked as well, so a world can add blocked
        // commands but cannot unblock a global one.
        boolean isBlocked = isCommandBlockedExact(command, normalizedCommand, settings.blockedCommands);
        if (!isBlocked) {
            isBlocked = isCommandBlockedExact(command, normalizedCommand, config.getStringList(CONFIG_BLOCKED_COMMANDS));
        }
        if (!isBlocked) {
            isBlocked = isCommandBlockedContains(command, normalizedCommand, settings.blockedCommandContains);
        }
        if (!isBlocked) {
            isBlocked = isCommandBlockedContains(command, normalizedCommand, config.getStringList(CONFIG_BLOCKED_COMMAND_CONTAINS));
        }
        if (!isBlocked) {
            isBlocked = isCommandBlockedRegex(command, normalizedCommand);
        }

        // Bypass is checked only once a command is blocked, and uses the alias-resolved name. With
        // an alias "h" to "home", the command "/h" checks the templates filled with "home".
        if (isBlocked && hasBypassPermission(player, normalizedCommand)) {
            return;
        }

        if (isBlocked) {
            // A blocked command counts both as an escape attempt and as a blocked command for the
            // session. The stored event keeps the raw text including the slash.
            incrementEscapeAttempt(player);
            sessionCommandsBlocked.merge(player.getUniqueId(), 1, Integer::sum);
            Long sessionId = currentSessionId.get(player.getUniqueId());
            if (sessionId != null) {
                try {
                    storage.addCombatSessionEvent(sessionId, "COMMAND_BLOCKED", 
                        "Blocked command: " + rawCommand);
                } catch (Exception ignored) {
                }
            }
            event.setCancelled(true);
            if (showCombatMessages) {
                player.sendMessage(colorize(config.getString(CONFIG_MESSAGE_COMMAND_BLOCKED, "&cYou cannot use that command while in combat!")));
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        if (!isCombatRestrictionContext(player)) {
            return;
        }

        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        ItemStack item = event.getItem();
        if (item == null) {
            return;
        }

        if (item.getType() == Material.ENDER_PEARL && isItemRestrictionEnabled("pearls")) {
            blockRestrictedAction(player, event, "ender pearls");
        } else if (item.getType() == Material.FIREWORK_ROCKET && isItemRestrictionEnabled("rockets")) {
            blockRestrictedAction(player, event, "firework rockets");
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onProjectileLaunch(ProjectileLaunchEvent event) {
        if (!(event.getEntity() instanceof ThrownPotion thrownPotion)) {
            return;
        }

        if (!(thrownPotion.getShooter() instanceof Player player) || !isCombatRestrictionContext(player)) {
            return;
        }

        if (isItemRestrictionEnabled("invisibility") && containsInvisibilityEffect(thrownPotion.getItem())) {
            blockRestrictedAction(player, event, "invisibility potions");
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlayerConsume(PlayerItemConsumeEvent event) {
        Player player = event.getPlayer();
        if (!isCombatRestrictionContext(player)) {
            return;
        }

        ItemStack item = event.getItem();
        // Returns after milk, so a single consume is counted as at most one escape attempt.
        if (item.getType() == Material.MILK_BUCKET && isItemRestrictionEnabled("milk")) {
            blockRestrictedAction(player, event, "milk");
            return;
        }

        if (isItemRestrictionEnabled("invisibility") && containsInvisibilityEffect(item)) {
            blockRestrictedAction(player, event, "invisibility potions");
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onToggleGlide(EntityToggleGlideEvent event) {
        if (!(event.getEntity() instanceof Player player) || !event.isGliding()) {
            return;
        }

        if (isCombatRestrictionContext(player) && isItemRestrictionEnabled("elytra")) {
            blockRestrictedAction(player, event, "elytra");
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onToggleFlight(PlayerToggleFlightEvent event) {
        Player player = event.getPlayer();
        if (event.isFlying() && isCombatRestrictionContext(player) && isItemRestrictionEnabled("flight-toggles")) {
            blockRestrictedAction(player, event, "flight");
        }
    }

    /**
     * Tears down every bar for every player and then, in BOSS_BAR mode only, rebuilds them for
     * tagged players using their current time left. In other modes the next timer tick redraws the
     * display.
     */
    void refreshCombatDisplays() {
        for (BossBar bossBar : bossBars.values()) {
            bossBar.removeAll();
        }
        bossBars.clear();
        if (!showCombatMessages || !"BOSS_BAR".equals(getDisplayMode())) {
            return;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (isInCombat(player)) {
                updateTimerDisplay(player, getRemainingCombatTime(player.getUniqueId()));
            }
        }
    }

    /**
     * Unlike a join, a player with no saved state gets no grace period here.
     */
    private void restoreOnlinePlayers() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            rememberPlayerName(player.getUniqueId(), player.getName());
            restorePersistedCombatState(player);
        }
        refreshCombatDisplays();
    }

    /**
     * Profiles from storage always win. The legacy profiles.yml is read only when storage returned
     * none, and the migrated set is written back so this runs once. Any failure is logged.
     */
    private void loadProfiles() {
        playerProfiles.clear();
        try {
            playerProfiles.putAll(storage.loadProfiles());
        } catch (Exception e) {
            getLogger().severe("Failed to load profiles from storage: " + e.getMessage());
        }

        if (!playerProfiles.isEmpty()) {
            return;
        }

        File legacyProfiles = new File(getDataFolder(), "profiles.yml");
        if (!legacyProfiles.exists()) {
            return;
        }

        try {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(legacyProfiles);
            for (String key : yaml.getKeys(false)) {
                UUID uuid = UUID.fromString(key);
                CombatProfile profile = new CombatProfile();
                // Called while playerProfiles does not yet hold this UUID, so the name comes from
                // the server's offline record, or the UUID text.
                profile.setLastKnownName(getPlayerName(uuid));
                profile.setTotalAttacks(yaml.getInt(key + ".totalAttacks", 0));
                profile.setDamageDealt(yaml.getDouble(key + ".damageDealt", 0.0));
                profile.setDamageTaken(yaml.getDouble(key + ".damageTaken", 0.0));
                profile.setCombatLogs(yaml.getInt(key + ".combatLogs", 0));
                profile.setEscapeAttempts(yaml.getInt(key + ".escapeAttempts", 0));
                playerProfiles.put(uuid, profile);
            }
            storage.saveProfiles(snapshotProfiles());
        } catch (Exception e) {
            getLogger().severe("Failed to migrate legacy profile data: " + e.getMessage());
        }
    }

    /**
     * Storage wins over the legacy file here too. Stored states are pruned straight away, while
     * migrated ones need no pruning because only positive timers are kept.
     */
    private void loadPersistedCombatStates() {
        persistedCombatStates.clear();
        try {
            persistedCombatStates.putAll(storage.loadCombatStates());
        } catch (Exception e) {
            getLogger().severe("Failed to load combat state data: " + e.getMessage());
        }

        if (!persistedCombatStates.isEmpty()) {
            pruneExpiredPersistedStates();
            return;
        }

        File legacyTags = new File(getDataFolder(), "combat-tags.dat");
        if (!legacyTags.exists()) {
            return;
        }

        try (FileInputStream inputStream = new FileInputStream(legacyTags)) {
            Properties properties = new Properties();
            properties.load(inputStream);
            long now = System.currentTimeMillis();
            for (String key : properties.stringPropertyNames()) {
                UUID uuid = UUID.fromString(key);
                int seconds = Integer.parseInt(properties.getProperty(key));
                if (seconds > 0) {
                    // The legacy file stores seconds left, which are turned into an absolute end
                    // time counted from now, with no delay. For example, 15 becomes now + 15000
                    // ms.
                    persistedCombatStates.put(uuid, new StoredCombatState(now + (seconds * 1000L), 0L));
                }
            }
            storage.saveCombatStates(snapshotAllCombatStates());
        } catch (Exception e) {
            getLogger().severe("Failed to migrate legacy combat tags: " + e.getMessage());
        }
    }

    /**
     * Drops every entry whose combat time and delay have both passed, from both the map and
     * storage. A failed delete is logged, and the in-memory entry is still removed.
     */
    private void pruneExpiredPersistedStates() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, StoredCombatState>> iterator = persistedCombatStates.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, StoredCombatState> entry = iterator.next();
            StoredCombatState state = entry.getValue();
            boolean combatActive = state.combatEndsAtMillis() > now;
            boolean delayActive = state.delayEndsAtMillis() > now;
            if (!combatActive && !delayActive) {
                iterator.remove();
                try {
                    storage.deleteCombatState(entry.getKey());
                } catch (Exception e) {
                    getLogger().warning("Failed to remove expired combat state for " + entry.getKey() + ": " + e.getMessage());
                }
            }
        }
    }

    /**
     * The expansion is only created when a plugin named PlaceholderAPI is loaded, so the hook is
     * optional.
     */
    private void registerPlaceholderExpansion() {
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") == null) {
            return;
        }
        placeholderExpansion = new CombatPlaceholderExpansion(this);
        placeholderExpansion.register();
    }

    private void startAutosaveTask() {
        if (autosaveTask != null) {
            autosaveTask.cancel();
            autosaveTask = null;
        }

        // Clamped to at least 10 seconds and converted at 20 ticks per second. A configured 5
        // gives 200 ticks, and the default 60 gives 1200.
        int intervalSeconds = Math.max(10, config.getInt(CONFIG_STORAGE_AUTOSAVE_SECONDS, 60));
        autosaveTask = new BukkitRunnable() {
            @Override
            public void run() {
                // The copies are made on the server thread, while the maps cannot change, and only
                // the storage writes run async, so the writer never reads the live maps.
                Map<UUID, CombatProfile> profileSnapshot = snapshotProfiles();
                Map<UUID, StoredCombatState> stateSnapshot = snapshotAllCombatStates();
                Bukkit.getScheduler().runTaskAsynchronously(CombatLog999.this, () -> saveSnapshots(profileSnapshot, stateSnapshot));
            }
        }.runTaskTimer(this, intervalSeconds * 20L, intervalSeconds * 20L);
    }

    private void saveSnapshots(Map<UUID, CombatProfile> profileSnapshot, Map<UUID, StoredCombatState> stateSnapshot) {
        try {
            storage.saveProfiles(profileSnapshot);
            storage.saveCombatStates(stateSnapshot);
        } catch (Exception e) {
            getLogger().severe("Failed to autosave combat data: " + e.getMessage());
        }
    }

    /**
     * Runs on the server thread during shutdown and returns early only if no storage object was
     * ever built.
     */
    private void saveAllStateSynchronously() {
        if (storage == null) {
            return;
        }
        try {
            storage.saveProfiles(snapshotProfiles());
            storage.saveCombatStates(snapshotAllCombatStates());
        } catch (Exception e) {
            getLogger().severe("Failed to save combat data on shutdown: " + e.getMessage());
        }
    }

    private Map<UUID, CombatProfile> snapshotProfiles() {
        Map<UUID, CombatProfile> snapshot = new HashMap<>();
        for (Map.Entry<UUID, CombatProfile> entry : playerProfiles.entrySet()) {
            snapshot.put(entry.getKey(), entry.getValue().copy());
        }
        return snapshot;
    }

    /**
     * Starts from the saved states of players not yet restored, then overlays live timers for each
     * player that has a live combat or delay entry. A live pair the state type reports empty
     * removes that player from the snapshot instead.
     */
    private Map<UUID, StoredCombatState> snapshotAllCombatStates() {
        Map<UUID, StoredCombatState> snapshot = new HashMap<>(persistedCombatStates);
        Set<UUID> uuids = new HashSet<>();
        uuids.addAll(combatEndTimes.keySet());
        uuids.addAll(delayEndTimes.keySet());
        for (UUID uuid : uuids) {
            long combatEndsAt = combatEndTimes.getOrDefault(uuid, 0L);
            long delayEndsAt = delayEndTimes.getOrDefault(uuid, 0L);
            StoredCombatState state = new StoredCombatState(combatEndsAt, delayEndsAt);
            if (state.isEmpty()) {
                snapshot.remove(uuid);
            } else {
                snapshot.put(uuid, state);
            }
        }
        return snapshot;
    }

    /**
     * Writes the current pair at once after each change, with zero for a missing side, so storage
     * tracks every change and not only each autosave.
     */
    private void persistCombatState(UUID uuid) {
        if (storage == null) {
            return;
        }

        long combatEndsAt = combatEndTimes.getOrDefault(uuid, 0L);
        long delayEndsAt = delayEndTimes.getOrDefault(uuid, 0L);
        StoredCombatState state = new StoredCombatState(combatEndsAt, delayEndsAt);
        try {
            storage.saveCombatState(uuid, state);
        } catch (Exception e) {
            getLogger().warning("Failed to persist combat state for " + uuid + ": " + e.getMessage());
        }
    }

    /**
     * Prunes first, then consumes this player's entry, so afterwards getCombatEndTime reads only
     * the live map. Returns true when a tag or delay was restored, which makes the join skip the
     * grace period.
     */
    private boolean restorePersistedCombatState(Player player) {
        pruneExpiredPersistedStates();
        UUID uuid = player.getUniqueId();
        StoredCombatState state = persistedCombatStates.remove(uuid);
        if (state == null) {
            return false;
        }

        WorldSettings settings = getWorldSettings(player.getWorld().getName());
        // A player who rejoins in a world with combat disabled has the saved state dropped from
        // storage instead of restored.
        if (!settings.combatEnabled) {
            try {
                storage.deleteCombatState(uuid);
            } catch (Exception e) {
                getLogger().warning("Failed to clear safe-world combat state for " + uuid + ": " + e.getMessage());
            }
            return false;
        }

        long now = System.currentTimeMillis();
        boolean restored = false;
        // A remaining combat time wins over a delay. A restored delay resumes and becomes a tag
        // through processDelayedCombat once it elapses.
        if (state.combatEndsAtMillis() > now) {
            combatEndTimes.put(uuid, state.combatEndsAtMillis());
            delayEndTimes.remove(uuid);
            restored = true;
            updateTimerDisplay(player, getRemainingCombatTime(uuid));
        } else if (state.delayEndsAtMillis() > now) {
            delayEndTimes.put(uuid, state.delayEndsAtMillis());
            restored = true;
        }

        if (restored) {
            persistCombatState(uuid);
            return true;
        }

        try {
            storage.deleteCombatState(uuid);
        } catch (Exception e) {
            getLogger().warning("Failed to remove expired combat state for " + uuid + ": " + e.getMessage());
        }
        return false;
    }

    private void startTimerTask() {
        // Runs every 20 ticks. Delays are processed before timers, so a delay that just elapsed
        // becomes a tag that the combat pass handles in the same tick.
        new BukkitRunnable() {
            @Override
            public void run() {
                processGracePeriods();
                processDelayedCombat();
                processCombatTimers();
            }
        }.runTaskTimer(this, 20L, 20L);
    }

    private void processGracePeriods() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, Long>> iterator = gracePeriodExpiries.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Long> entry = iterator.next();
            // Entries that have not expired are skipped. An expired entry is removed, and the
            // message goes only to an online player while messages are on.
            if (entry.getValue() > now) {
                continue;
            }
            iterator.remove();
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player != null && player.isOnline() && showCombatMessages) {
                player.sendMessage(colorize(config.getString(CONFIG_MESSAGE_GRACE_PERIOD_ENDED,
                        "&aYour join protection has expired. You can now be attacked.")));
            }
        }
    }

    private void processDelayedCombat() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, Long>> iterator = delayEndTimes.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Long> entry = iterator.next();
            UUID uuid = entry.getKey();
            long endsAt = entry.getValue();
            if (endsAt > now) {
                continue;
            }
            Player player = Bukkit.getPlayer(uuid);
            // The entry is removed through the iterator first, so the later remove inside
            // startCombat finds nothing and leaves the map unchanged while it is iterated.
            iterator.remove();
            if (player != null && player.isOnline()) {
                startCombat(player);
            } else {
                // For an offline player, the delay is dropped and the remaining pair is written to
                // storage.
                persistCombatState(uuid);
            }
        }
    }

    private void processCombatTimers() {
        // Entries are removed only through this iterator. The helpers called in the loop touch
        // bossBars and delayEndTimes, only read combatEndTimes, or (removeCombat) remove a key the
        // iterator already removed, which leaves the map unchanged, so the iteration stays valid.
        Iterator<Map.Entry<UUID, Long>> iterator = combatEndTimes.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Long> entry = iterator.next();
            UUID uuid = entry.getKey();
            Player player = Bukkit.getPlayer(uuid);
            // The tag is removed from memory before persisting, so the stored state for this
            // player carries no combat end time.
            if (player == null || !player.isOnline()) {
                iterator.remove();
                removeBossBar(uuid);
                persistCombatState(uuid);
                continue;
            }

            WorldSettings settings = getWorldSettings(player.getWorld().getName());
            // Leaves the tag without calling removeCombat, so no exit message is sent from this
            // path.
            if (!settings.combatEnabled) {
                iterator.remove();
                removeBossBar(uuid);
                removePendingCombatDelay(uuid);
                continue;
            }

            int remaining = getRemainingCombatTime(uuid);
            // On expiry the entry is removed before persisting, so the stored state is written
            // with zeros; removeCombat also closes the session as TIMER_EXPIRED.
            if (remaining <= 0) {
                iterator.remove();
                removeCombat(player);
                if (showCombatMessages) {
                    player.sendMessage(colorize(config.getString(CONFIG_MESSAGE_COMBAT_EXIT, "&aCombat timer expired. You may now leave safely.")));
                }
            } else {
                updateTimerDisplay(player, remaining);
            }
        }
    }

    /**
     * Negative values are clamped to 0, and 0 turns protection off. The default 5 sets an expiry
     * of now + 5000 ms.
     */
    private void applyJoinGracePeriod(Player player) {
        int graceSeconds = Math.max(0, config.getInt(CONFIG_JOIN_GRACE_PERIOD, 5));
        if (graceSeconds <= 0) {
            gracePeriodExpiries.remove(player.getUniqueId());
            return;
        }
        gracePeriodExpiries.put(player.getUniqueId(), System.currentTimeMillis() + (graceSeconds * 1000L));
    }

    private boolean hasActiveGracePeriod(UUID uuid) {
        Long expiresAt = gracePeriodExpiries.get(uuid);
        return expiresAt != null && expiresAt > System.currentTimeMillis();
    }

    private int getRemainingGracePeriod(UUID uuid) {
        Long expiresAt = gracePeriodExpiries.get(uuid);
        if (expiresAt == null) {
            return 0;
        }
        long remaining = expiresAt - System.currentTimeMillis();
        if (remaining <= 0) {
            return 0;
        }
        // Rounds up like the combat timer, so 1 ms left reports 1 second.
        return (int) Math.ceil(remaining / 1000.0);
    }

    /**
     * Melee hits always count. Projectiles and lingering potion clouds count only while projectile
     * tagging is on, and only when a player is their source. Any other damager gives null, so no
     * tag.
     */
    private Player resolvePlayerAttacker(Entity damager) {
        if (damager instanceof Player player) {
            return player;
        }
        if (config.getBoolean(CONFIG_PROJECTILE_TAGGING, true) && damager instanceof Projectile projectile
            && projectile.getShooter() instanceof Player player) {
            return player;
        }
        if (config.getBoolean(CONFIG_PROJECTILE_TAGGING, true) && damager instanceof AreaEffectCloud cloud
            && cloud.getSource() instanceof Player player) {
            return player;
        }
        return null;
    }

    private void startCombatWithDelay(Player player) {
        // A player who is already tagged skips the delay, and the timer simply restarts.
        if (isInCombat(player)) {
            startCombat(player);
            return;
        }

        WorldSettings settings = getWorldSettings(player.getWorld().getName());
        // In a world with combat disabled, no tag starts and any pending delay is dropped.
        if (!settings.combatEnabled) {
            removePendingCombatDelay(player.getUniqueId());
            return;
        }

        int delaySeconds = Math.max(0, config.getInt(CONFIG_COMBAT_START_DELAY, 0));
        if (delaySeconds <= 0) {
            startCombat(player);
            return;
        }
        // The first hit of a pending delay fixes the start; later hits during the delay leave it. With
        // a 3 second delay and hits at t=0 s and t=2 s, combat starts at t=3 s.
        delayEndTimes.putIfAbsent(player.getUniqueId(), System.currentTimeMillis() + (delaySeconds * 1000L));
        persistCombatState(player.getUniqueId());
    }

    /**
     * Every call resets the end time to now plus the world's combat time instead of adding to it.
     * With combat-time 20 and 15 s left, a new hit sets 20 again. A time below 1 is raised to 1.
     */
    private void startCombat(Player player) {
        WorldSettings settings = getWorldSettings(player.getWorld().getName());
        if (!settings.combatEnabled) {
            removeCombat(player);
            return;
        }

        int duration = Math.max(1, settings.combatTime);
        // Read before the new end time is written, so only a fresh tag opens a session and sends
        // the enter message. Hits on a player who is already tagged just refresh the timer.
        boolean wasInCombat = isInCombat(player);
        combatEndTimes.put(player.getUniqueId(), System.currentTimeMillis() + (duration * 1000L));
        delayEndTimes.remove(player.getUniqueId());
        persistCombatState(player.getUniqueId());
        
        // Start new combat session
        if (!wasInCombat) {
            UUID uuid = player.getUniqueId();
            long sessionId = -1;
            
            try {
                sessionId = storage.startCombatSession(uuid.toString(), player.getName(), player.getWorld().getName());
                
                // A session opens only when storage returns a positive id. Otherwise the tag still
                // applies but no per-session counters are kept.
                if (sessionId > 0) {
                    currentSessionId.put(uuid, sessionId);
                    sessionStartTimes.put(uuid, System.currentTimeMillis());
                    sessionAttacks.put(uuid, 0);
                    sessionDamageDealt.put(uuid, 0.0);
                    sessionDamageTaken.put(uuid, 0.0);
                    sessionCommandsBlocked.put(uuid, 0);
                    sessionEscapeAttempts.put(uuid, 0);
                    
                    // Log combat start event
                    storage.addCombatSessionEvent(sessionId, "COMBAT_START", 
                        "Entered combat in " + player.getWorld().getName());
                }
            } catch (Exception e) {
                getLogger().warning("Failed to start combat session for " + player.getName() + ": " + e.getMessage());
            }
            
            if (showCombatMessages) {
                player.sendMessage(colorize(config.getString(CONFIG_MESSAGE_COMBAT_ENTER,
                    "&cYou entered combat! Stay for %time% seconds.")).replace("%time%", String.valueOf(duration)));
            }
        }
        
        updateTimerDisplay(player, duration);
    }

    /**
     * Clears the tag, delay and bar, then writes the emptied state. If a session is still open, it
     * is closed with reason TIMER_EXPIRED, whichever path led here.
     */
    private void removeCombat(Player player) {
        UUID uuid = player.getUniqueId();
        combatEndTimes.remove(uuid);
        delayEndTimes.remove(uuid);
        removeBossBar(uuid);
        persistCombatState(uuid);
        
        // End combat session if active
        Long sessionId = currentSessionId.remove(uuid);
        if (sessionId != null) {
            int duration = (int) ((System.currentTimeMillis() - sessionStartTimes.getOrDefault(uuid, System.currentTimeMillis())) / 1000);
            int attacks = sessionAttacks.remove(uuid);
            double damageDealt = sessionDamageDealt.remove(uuid);
            double damageTaken = sessionDamageTaken.remove(uuid);
            int commandsBlocked = sessionCommandsBlocked.remove(uuid);
            int escapeAttempts = sessionEscapeAttempts.remove(uuid);
            sessionStartTimes.remove(uuid);
            recordLongestCombat(uuid, duration);
            
            try {
                storage.endCombatSession(sessionId, "TIMER_EXPIRED", null, null, duration, 
                    attacks, damageDealt, damageTaken, commandsBlocked, escapeAttempts);
                
                storage.addCombatSessionEvent(sessionId, "COMBAT_END", 
                    "Combat timer expired after " + duration + " seconds");
            } catch (Exception e) {
                getLogger().warning("Failed to end combat session for " + player.getName() + ": " + e.getMessage());
            }
        }
    }

    /**
     * Raises the player's longest combat to the length of a session that just ended.
     */
    private void recordLongestCombat(UUID uuid, int seconds) {
        // Creates a profile if none exists, whether or not profile tracking is on for the player's
        // world.
        CombatProfile profile = getOrCreateProfile(uuid);
        profile.setLongestCombat(Math.max(profile.getLongestCombat(), seconds));
    }

    private void removePendingCombatDelay(UUID uuid) {
        delayEndTimes.remove(uuid);
        persistCombatState(uuid);
    }

    private boolean hasPendingCombatDelay(UUID uuid) {
        Long endsAt = delayEndTimes.get(uuid);
        // An entry whose time has passed but that the timer has not yet processed already counts
        // as not pending.
        return endsAt != null && endsAt > System.currentTimeMillis();
    }

    private void removeBossBar(UUID uuid) {
        BossBar bossBar = bossBars.remove(uuid);
        if (bossBar != null) {
            bossBar.removeAll();
        }
    }

    /**
     * Turned-off messages, mode NONE, or no time left remove the bar and show nothing. In BOSS_BAR
     * mode the bar is created on first use and updated each second. In ACTION_BAR mode any bar is
     * removed and the text is sent instead.
     */
    private void updateTimerDisplay(Player player, int remaining) {
        String displayMode = getDisplayMode();
        if (!showCombatMessages || "NONE".equals(displayMode) || remaining <= 0) {
            removeBossBar(player.getUniqueId());
            return;
        }

        if ("BOSS_BAR".equals(displayMode)) {
            BossBar bossBar = bossBars.computeIfAbsent(player.getUniqueId(), ignored -> {
                BossBar created = Bukkit.createBossBar("", getBossBarColor(player, remaining), BarStyle.SOLID);
                created.addPlayer(player);
                return created;
            });
            bossBar.setTitle(colorize(config.getString(CONFIG_BOSSBAR_FORMAT, "&eCombat: &6%time% &eseconds remaining")
                .replace("%time%", String.valueOf(remaining))));
            int duration = Math.max(1, getWorldSettings(player.getWorld().getName()).combatTime);
            // Bukkit rejects progress outside 0 to 1, so the ratio is clamped. With 7 s left of 20
            // the bar shows 0.35, and a restored tag longer than the current combat time shows a
            // full bar.
            bossBar.setProgress(Math.max(0.0, Math.min(1.0, (double) remaining / duration)));
            
            // Update color if needed
            BarColor newColor = getBossBarColor(player, remaining);
            if (bossBar.getColor() != newColor) {
                bossBar.setColor(newColor);
            }
        } else if ("ACTION_BAR".equals(displayMode)) {
            removeBossBar(player.getUniqueId());
            String message = colorize(config.getString(CONFIG_ACTIONBAR_FORMAT, "&eCombat: &6%time% &eseconds remaining")
                .replace("%time%", String.valueOf(remaining)));
            ActionBarUtil.sendActionBar(player, message);
        }
    }

    private String getDisplayMode() {
        // Uppercased, so "boss_bar" in config works the same as "BOSS_BAR".
        return config.getString(CONFIG_TIMER_DISPLAY_MODE, "BOSS_BAR").toUpperCase(Locale.ROOT);
    }

    private BarColor getBossBarColor(Player player, int time) {
        int lowThreshold = config.getInt(CONFIG_LOW_TIME_THRESHOLD, 5);
        int mediumThreshold = config.getInt(CONFIG_MEDIUM_TIME_THRESHOLD, 10);
        
        // Swaps the thresholds if the admin entered them in reverse. Low 10 and medium 5 become
        // low 5 and medium 10.
        if (lowThreshold > mediumThreshold) {
            int temp = lowThreshold;
            lowThreshold = mediumThreshold;
            mediumThreshold = temp;
        }
        
        if (time <= lowThreshold) {
            return getBarColorFromString(config.getString(CONFIG_BOSSBAR_COLOR_LOW, "RED"));
        } else if (time <= mediumThreshold) {
            return getBarColorFromString(config.getString(CONFIG_BOSSBAR_COLOR_MEDIUM, "YELLOW"));
        }
        
        return getBarColorFromString(getWorldSettings(player.getWorld().getName()).bossbarColor);
    }

    /**
     * A missing or unknown colour name falls back to RED instead of failing.
     */
    private BarColor getBarColorFromString(String colorString) {
        if (colorString == null) {
            return BarColor.RED;
        }
        try {
            return BarColor.valueOf(colorString.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return BarColor.RED;
        }
    }

    /**
     * Compares the typed and alias-resolved command against each entry as written and as resolved.
     * With alias "s" to "spawn" and "spawn" blocked, "/s" matches. A prefixed form such as
     * "plugin:spawn" matches only if it is listed or aliased.
     */
    private boolean isCommandBlockedExact(String command, String normalizedCommand, List<String> blockedCommands) {
        for (String blocked : blockedCommands) {
            if (blocked == null) {
                continue;
            }
            String trimmed = blocked.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            String lowered = trimmed.toLowerCase(Locale.ROOT);
            String normalizedBlocked = normalizeCommand(lowered);
            if (command.equalsIgnoreCase(lowered)
                || normalizedCommand.equalsIgnoreCase(lowered)
                || command.equalsIgnoreCase(normalizedBlocked)
                || normalizedCommand.equalsIgnoreCase(normalizedBlocked)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Plain substring matching on the command name, so a token "tp" blocks "tpa", "tpahere" and
     * "rtp". Tokens are resolved through aliases as well.
     */
    private boolean isCommandBlockedContains(String command, String normalizedCommand, List<String> blockedContains) {
        if (blockedContains == null || blockedContains.isEmpty()) {
            return false;
        }
        for (String token : blockedContains) {
            if (token == null) {
                continue;
            }
            String trimmed = token.trim().toLowerCase(Locale.ROOT);
            if (trimmed.isEmpty()) {
                continue;
            }
            String normalizedToken = normalizeCommand(trimmed);
            if (command.contains(trimmed)
                || normalizedCommand.contains(trimmed)
                || command.contains(normalizedToken)
                || normalizedCommand.contains(normalizedToken)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses find, so a pattern may match anywhere in the name, and anchors are needed for a whole
     * match. Patterns see the lowercased name without the slash, and the resolved name is only
     * tested when it differs.
     */
    private boolean isCommandBlockedRegex(String command, String normalizedCommand) {
        for (Pattern pattern : blockedCommandRegexPatterns) {
            if (pattern.matcher(command).find()) {
                return true;
            }
            if (!normalizedCommand.equals(command) && pattern.matcher(normalizedCommand).find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A template without "%command%" names one fixed permission that bypasses every blocked
     * command.
     */
    private boolean hasBypassPermission(Player player, String normalizedCommand) {
        for (String permissionTemplate : blockedCommandBypassPermissions) {
            String permission = permissionTemplate.replace("%command%", normalizedCommand);
            if (player.hasPermission(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Follows aliases until a name has no mapping. The seen set ends any cycle: with a mapped to b
     * and b mapped to a, starting at "a" visits b, returns to a and stops, giving "a".
     */
    private String normalizeCommand(String command) {
        if (commandAliases.isEmpty()) {
            return command;
        }
        String current = command;
        Set<String> seen = new HashSet<>();
        while (seen.add(current)) {
            String mapped = commandAliases.get(current);
            if (mapped == null) {
                return current;
            }
            String normalized = mapped.trim().toLowerCase(Locale.ROOT);
            if (normalized.isEmpty()) {
                return current;
            }
            current = normalized;
        }
        return current;
    }

    /**
     * In the quit path this runs after the profile has counted this log, so its type can already
     * be escape-prone. With 2 earlier logs and a threshold of 3, the multiplier becomes 1.5.
     */
    private void handleCombatViolation(Player player) {
        if (!isInCombat(player)) {
            removePendingCombatDelay(player.getUniqueId());
            return;
        }

        WorldSettings settings = getWorldSettings(player.getWorld().getName());
        CombatProfile profile = playerProfiles.get(player.getUniqueId());
        double multiplier = settings.scalePunishments && isProfileTrackingEnabled(player.getWorld().getName())
            ? getPunishmentMultiplier(profile)
            : 1.0;

        boolean itemsDropped = false;
        // When keepInventory bypass is on, the inventory is dropped whatever the punishment
        // settings. The drop-inventory key is read only when custom punishments are off and
        // nothing was dropped yet.
        if (config.getBoolean(CONFIG_BYPASS_KEEP_INVENTORY, true)) {
            dropPlayerInventory(player);
            itemsDropped = true;
        }

        if (config.getBoolean(CONFIG_USE_CUSTOM_PUNISHMENTS, true)) {
            for (String command : config.getStringList(CONFIG_PUNISHMENTS)) {
                // Each punishment runs as the console with the placeholders filled in. A
                // multiplier of 1.5 is written as "1.5", and 0.8 as "0.8".
                String resolvedCommand = command.replace("%player%", player.getName())
                    .replace("%multiplier%", String.format(Locale.ROOT, "%.1f", multiplier));
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), resolvedCommand);
            }
        } else if (!itemsDropped && config.getBoolean(CONFIG_DROP_INVENTORY, true)) {
            dropPlayerInventory(player);
        }

        removeCombat(player);
    }

    private void dropPlayerInventory(Player player) {
        // Copies are dropped at the player's feet before the inventory is cleared, so every item
        // is dropped once.
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null) {
                player.getWorld().dropItemNaturally(player.getLocation(), item.clone());
            }
        }
        player.getInventory().clear();
    }

    /**
     * Writes one line to the text file and two rows to storage. The two sinks fail separately, so
     * a file error does not skip the storage write. The total is the stored count plus one,
     * because the caller raises it afterwards.
     */
    private void logCombatViolation(Player player) {
        CombatProfile profile = playerProfiles.get(player.getUniqueId());
        String profileType = isProfileTrackingEnabled(player.getWorld().getName()) ? getProfileType(profile) : "Neutral";
        int totalLogs = profile != null ? profile.getCombatLogs() + 1 : 1;
        int remainingTime = getRemainingCombatTime(player.getUniqueId());

        try {
            if (!logFile.exists()) {
                File parent = logFile.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                logFile.createNewFile();
            }

            try (FileWriter writer = new FileWriter(logFile, true)) {
                String logEntry = String.format(Locale.ROOT,
                    "[%s] Player %s combat logged in world %s with %d seconds remaining (Profile: %s, Total Logs: %d)%n",
                    new Date(), player.getName(), player.getWorld().getName(), remainingTime, profileType, totalLogs);
                writer.write(logEntry);
            }
        } catch (IOException e) {
            getLogger().severe("Failed to write combat log file: " + e.getMessage());
        }

        try {
            storage.insertViolation(new CombatViolation(
                System.currentTimeMillis(),
                player.getUniqueId().toString(),
                player.getName(),
                player.getWorld().getName(),
                remainingTime,
                profileType,
                totalLogs
            ));
            storage.insertCombatHistory(player.getUniqueId().toString(), player.getName(), player.getWorld().getName(),
                "COMBAT_LOG", remainingTime, profileType, totalLogs);
        } catch (Exception e) {
            getLogger().severe("Failed to persist combat violation: " + e.getMessage());
        }
    }

    /**
     * Both the global switch and the world's own setting must be on.
     */
    private boolean isProfileTrackingEnabled(String worldName) {
        return config.getBoolean("combat-profiles.enabled", true)
            && getWorldSettings(worldName).profilesEnabled;
    }

    /**
     * Updates names only on profiles that already exist and never creates one. Null or blank names
     * are ignored.
     */
    private void rememberPlayerName(UUID uuid, String name) {
        if (name == null || name.isBlank()) {
            return;
        }
        CombatProfile profile = playerProfiles.get(uuid);
        if (profile != null) {
            profile.setLastKnownName(name);
        }
    }

    /**
     * Does nothing where tracking is off, including for the session counter and event. Otherwise
     * the profile, the session counter and the session log each record the attempt.
     */
    private void incrementEscapeAttempt(Player player) {
        if (!isProfileTrackingEnabled(player.getWorld().getName())) {
            return;
        }
        CombatProfile profile = getOrCreateProfile(player.getUniqueId());
        profile.incrementEscapeAttempts();
        rememberPlayerName(player.getUniqueId(), player.getName());
        
        // Add to current session
        sessionEscapeAttempts.merge(player.getUniqueId(), 1, Integer::sum);
        Long sessionId = currentSessionId.get(player.getUniqueId());
        if (sessionId != null) {
            try {
                storage.addCombatSessionEvent(sessionId, "ESCAPE_ATTEMPT", "Attempted to escape combat");
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns 0 when the player has neither a live tag nor a saved state. A live entry always wins
     * over a saved one.
     */
    private long getCombatEndTime(UUID uuid) {
        Long inMemory = combatEndTimes.get(uuid);
        if (inMemory != null) {
            return inMemory;
        }
        StoredCombatState persisted = persistedCombatStates.get(uuid);
        return persisted != null ? persisted.combatEndsAtMillis() : 0L;
    }

    /**
     * Combat restrictions apply only to tagged players who are not exempt.
     */
    private boolean isCombatRestrictionContext(Player player) {
        return isInCombat(player) && !exemptPlayers.contains(player.getUniqueId());
    }

    private boolean isItemRestrictionEnabled(String key) {
        // Each restriction is off unless its key is set to true.
        return config.getBoolean("combat-item-restrictions." + key, false);
    }

    private void blockRestrictedAction(Player player, Cancellable cancellable, String itemName) {
        // The event is cancelled before counting and messaging, so the action is blocked even if a
        // later step throws.
        cancellable.setCancelled(true);
        incrementEscapeAttempt(player);
        if (showCombatMessages) {
            String message = colorize(config.getString(CONFIG_MESSAGE_ITEM_BLOCKED, "&cYou cannot use %item% while in combat!"))
                .replace("%item%", itemName);
            player.sendMessage(message);
        }
    }

    /**
     * Matches a potion whose base type is invisibility or that carries invisibility as a custom
     * effect. Any other item, or null, gives false.
     */
    private boolean containsInvisibilityEffect(ItemStack item) {
        if (item == null || !(item.getItemMeta() instanceof PotionMeta potionMeta)) {
            return false;
        }

        PotionType basePotionType = potionMeta.getBasePotionType();
        if (basePotionType == PotionType.INVISIBILITY) {
            return true;
        }

        for (PotionEffect effect : potionMeta.getCustomEffects()) {
            if (effect.getType().equals(PotionEffectType.INVISIBILITY)) {
                return true;
            }
        }
        return false;
    }

    private String colorize(String text) {
        // Turns "&" colour codes into section-sign codes, and null becomes an empty string.
        return ChatColor.translateAlternateColorCodes('&', text == null ? "" : text);
    }
}
