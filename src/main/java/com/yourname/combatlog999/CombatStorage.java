/*
 * Stores combat statistics, active combat tags, violations, combat history and combat sessions in
 * either SQLite or MySQL over plain JDBC, chosen by the storage.type setting. initialize must run
 * first, because it creates every table the other methods read and write. Each public method other
 * than the constructor is synchronized on the instance and opens and closes its own connection, so
 * calls never share a connection or a transaction. Dialect differences stay in small helpers:
 * inDialect rewrites the auto-increment keyword, and the two upsert builders choose MySQL's ON
 * DUPLICATE KEY form or SQLite's ON CONFLICT form.
 */
package com.yourname.combatlog999;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;

public class CombatStorage {
    /**
     * Only MYSQL is ever compared against the setting, case-insensitively; SQLITE serves only as
     * the default when storage.type is absent.
     */
    private static final String SQLITE = "SQLITE";
    private static final String MYSQL = "MYSQL";

    /**
     * Used only for its data folder, which is the base of the relative SQLite file path.
     */
    private final CombatLog999 plugin;
    /**
     * Read again on every call rather than cached, so a change to storage.type between calls
     * switches the backend that the next call uses.
     */
    private final FileConfiguration config;

    public CombatStorage(CombatLog999 plugin, FileConfiguration config) {
        this.plugin = plugin;
        this.config = config;
    }

    /**
     * Creates any missing tables and leaves existing ones untouched, so it can be called on every
     * start; a table that already exists with other columns is not altered.
     */
    public synchronized void initialize() throws SQLException {
        if (isSQLite()) {
            File databaseFile = getSqliteFile();
            File parent = databaseFile.getParentFile();
            // SQLite creates the database file itself but fails when its folder is missing, so the
            // folders are made first; on MySQL no file is involved and this step is skipped.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
        }

        // One statement runs all six CREATE statements in order, and both the statement and the
        // connection are closed when the block ends.
        try (Connection connection = openConnection(); Statement statement = connection.createStatement()) {
            // One row per player, keyed by the UUID's 36-character text form; updated_at is
            // written by saveProfiles but never read back by loadProfiles.
            statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS profiles (
                        uuid VARCHAR(36) PRIMARY KEY,
                        last_name VARCHAR(64) NOT NULL,
                        total_attacks INTEGER NOT NULL DEFAULT 0,
                        damage_dealt DOUBLE NOT NULL DEFAULT 0,
                        damage_taken DOUBLE NOT NULL DEFAULT 0,
                        combat_logs INTEGER NOT NULL DEFAULT 0,
                        escape_attempts INTEGER NOT NULL DEFAULT 0,
                        kills INTEGER NOT NULL DEFAULT 0,
                        deaths INTEGER NOT NULL DEFAULT 0,
                        longest_combat INTEGER NOT NULL DEFAULT 0,
                        current_streak INTEGER NOT NULL DEFAULT 0,
                        best_streak INTEGER NOT NULL DEFAULT 0,
                        updated_at BIGINT NOT NULL DEFAULT 0
                    )
                    """);
            // Holds at most one row per player, replaced by saveCombatState or by the full rewrite
            // in saveCombatStates.
            statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS active_tags (
                        uuid VARCHAR(36) PRIMARY KEY,
                        combat_ends_at BIGINT NOT NULL DEFAULT 0,
                        delay_ends_at BIGINT NOT NULL DEFAULT 0
                    )
                    """);
            // Has no key at all, so identical violations are kept as separate rows; with no
            // AUTOINCREMENT it needs no dialect rewrite.
            statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS combat_violations (
                        created_at BIGINT NOT NULL,
                        player_uuid VARCHAR(36) NOT NULL,
                        player_name VARCHAR(64) NOT NULL,
                        world_name VARCHAR(128) NOT NULL,
                        remaining_time INTEGER NOT NULL,
                        profile_type VARCHAR(32) NOT NULL,
                        total_combat_logs INTEGER NOT NULL
                    )
                    """);
            // This table and the next two use AUTOINCREMENT, so they pass through inDialect to
            // stay valid on MySQL.
            statement.executeUpdate(inDialect("""
                    CREATE TABLE IF NOT EXISTS combat_history (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        player_uuid VARCHAR(36) NOT NULL,
                        player_name VARCHAR(64) NOT NULL,
                        world_name VARCHAR(128) NOT NULL,
                        event_type VARCHAR(32) NOT NULL,
                        remaining_time INTEGER NOT NULL,
                        profile_type VARCHAR(32) NOT NULL,
                        total_logs INTEGER NOT NULL,
                        created_at BIGINT NOT NULL
                    )
                    """));
            // ended_at, duration_seconds, ended_by and the killer columns stay NULL from
            // startCombatSession until endCombatSession fills them.
            statement.executeUpdate(inDialect("""
                    CREATE TABLE IF NOT EXISTS combat_sessions (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        player_uuid VARCHAR(36) NOT NULL,
                        player_name VARCHAR(64) NOT NULL,
                        world_name VARCHAR(128) NOT NULL,
                        started_at BIGINT NOT NULL,
                        ended_at BIGINT,
                        duration_seconds INTEGER,
                        attacks INTEGER NOT NULL DEFAULT 0,
                        damage_dealt DOUBLE NOT NULL DEFAULT 0,
                        damage_taken DOUBLE NOT NULL DEFAULT 0,
                        commands_blocked INTEGER NOT NULL DEFAULT 0,
                        escape_attempts INTEGER NOT NULL DEFAULT 0,
                        ended_by VARCHAR(32),
                        killer_uuid VARCHAR(36),
                        killer_name VARCHAR(64)
                    )
                    """));
            // Has to be created after combat_sessions, because its foreign key refers to that
            // table.
            statement.executeUpdate(inDialect("""
                    CREATE TABLE IF NOT EXISTS combat_session_events (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        session_id INTEGER NOT NULL,
                        event_type VARCHAR(32) NOT NULL,
                        event_data TEXT,
                        timestamp BIGINT NOT NULL,
                        FOREIGN KEY (session_id) REFERENCES combat_sessions(id)
                    )
                    """));
        }
    }

    /**
     * Reads every stored profile into a new map keyed by player UUID; an empty table gives an
     * empty map.
     */
    public synchronized Map<UUID, CombatProfile> loadProfiles() throws SQLException {
        Map<UUID, CombatProfile> profiles = new HashMap<>();
        try (Connection connection = openConnection(); PreparedStatement statement = connection.prepareStatement("""
                SELECT uuid, last_name, total_attacks, damage_dealt, damage_taken, combat_logs, escape_attempts,
                       kills, deaths, longest_combat, current_streak, best_streak
                FROM profiles
                """); ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                // A uuid value that is not a valid UUID makes fromString throw
                // IllegalArgumentException, which ends the whole load rather than skipping the
                // row.
                UUID uuid = UUID.fromString(resultSet.getString("uuid"));
                CombatProfile profile = new CombatProfile();
                profile.setLastKnownName(resultSet.getString("last_name"));
                profile.setTotalAttacks(resultSet.getInt("total_attacks"));
                profile.setDamageDealt(resultSet.getDouble("damage_dealt"));
                profile.setDamageTaken(resultSet.getDouble("damage_taken"));
                profile.setCombatLogs(resultSet.getInt("combat_logs"));
                profile.setEscapeAttempts(resultSet.getInt("escape_attempts"));
                profile.setKills(resultSet.getInt("kills"));
                profile.setDeaths(resultSet.getInt("deaths"));
                profile.setLongestCombat(resultSet.getInt("longest_combat"));
                profile.setCurrentStreak(resultSet.getInt("current_streak"));
                profile.setBestStreak(resultSet.getInt("best_streak"));
                profiles.put(uuid, profile);
            }
        }
        return profiles;
    }

    /**
     * Reads every persisted tag into a map of UUID to its two end times in milliseconds; rows are
     * returned as stored, with no check against the current time.
     */
    public synchronized Map<UUID, StoredCombatState> loadCombatStates() throws SQLException {
        Map<UUID, StoredCombatState> states = new HashMap<>();
        try (Connection connection = openConnection(); PreparedStatement statement = connection.prepareStatement("""
                SELECT uuid, combat_ends_at, delay_ends_at
                FROM active_tags
                """); ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                UUID uuid = UUID.fromString(resultSet.getString("uuid"));
                states.put(uuid, new StoredCombatState(
                        resultSet.getLong("combat_ends_at"),
                        resultSet.getLong("delay_ends_at")));
            }
        }
        return states;
    }

    /**
     * Upserts each profile in the map inside one transaction, so all rows are written in a single
     * commit; profiles not in the map keep their rows.
     */
    public synchronized void saveProfiles(Map<UUID, CombatProfile> profiles) throws SQLException {
        try (Connection connection = openConnection()) {
            // Auto-commit is turned off so the batch commits once at the end instead of once per
            // row.
            connection.setAutoCommit(false);
            try (PreparedStatement statement = connection.prepareStatement(getProfileUpsertSql())) {
                // Taken once, so every row in this save gets the same updated_at value.
                long updatedAt = System.currentTimeMillis();
                for (Map.Entry<UUID, CombatProfile> entry : profiles.entrySet()) {
                    bindProfileUpsert(statement, entry.getKey(), entry.getValue(), updatedAt);
                    statement.addBatch();
                }
                statement.executeBatch();
            }
            connection.commit();
        }
    }

    /**
     * Deleting a UUID that has no row changes nothing and raises no error.
     */
    public synchronized void deleteProfile(UUID uuid) throws SQLException {
        try (Connection connection = openConnection(); PreparedStatement statement = connection.prepareStatement("DELETE FROM profiles WHERE uuid = ?")) {
            statement.setString(1, uuid.toString());
            statement.executeUpdate();
        }
    }

    /**
     * Makes the table mirror the given map exactly: a player missing from the map, or mapped to a
     * null or empty state, ends up with no row.
     */
    public synchronized void saveCombatStates(Map<UUID, StoredCombatState> states) throws SQLException {
        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);
            // Clearing first is what removes tags that are no longer active; the delete and the
            // inserts share one transaction.
            try (PreparedStatement deleteAll = connection.prepareStatement("DELETE FROM active_tags")) {
                deleteAll.executeUpdate();
            }

            try (PreparedStatement insert = connection.prepareStatement("""
                    INSERT INTO active_tags (uuid, combat_ends_at, delay_ends_at)
                    VALUES (?, ?, ?)
                    """)) {
                for (Map.Entry<UUID, StoredCombatState> entry : states.entrySet()) {
                    StoredCombatState state = entry.getValue();
                    // Skipped entries get no row, which is how they are removed, since the table
                    // was just emptied.
                    if (state == null || state.isEmpty()) {
                        continue;
                    }
                    insert.setString(1, entry.getKey().toString());
                    insert.setLong(2, state.combatEndsAtMillis());
                    insert.setLong(3, state.delayEndsAtMillis());
                    insert.addBatch();
                }
                insert.executeBatch();
            }

            connection.commit();
        }
    }

    /**
     * Writes one player's tag; a null or empty state deletes the row instead, so the table never
     * keeps an empty tag.
     */
    public synchronized void saveCombatState(UUID uuid, StoredCombatState state) throws SQLException {
        if (state == null || state.isEmpty()) {
            deleteCombatState(uuid);
            return;
        }

        try (Connection connection = openConnection(); PreparedStatement statement = connection.prepareStatement(getCombatStateUpsertSql())) {
            statement.setString(1, uuid.toString());
            statement.setLong(2, state.combatEndsAtMillis());
            statement.setLong(3, state.delayEndsAtMillis());
            statement.executeUpdate();
        }
    }

    public synchronized void deleteCombatState(UUID uuid) throws SQLException {
        try (Connection connection = openConnection(); PreparedStatement statement = connection.prepareStatement("DELETE FROM active_tags WHERE uuid = ?")) {
            statement.setString(1, uuid.toString());
            statement.executeUpdate();
        }
    }

    /**
     * Appends one row in the record's field order; nothing is deduplicated.
     */
    public synchronized void insertViolation(CombatViolation violation) throws SQLException {
        try (Connection connection = openConnection(); PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO combat_violations
                (created_at, player_uuid, player_name, world_name, remaining_time, profile_type, total_combat_logs)
                VALUES (?, ?, ?, ?, ?, ?, ?)
                """)) {
            statement.setLong(1, violation.createdAtMillis());
            statement.setString(2, violation.playerUuid());
            statement.setString(3, violation.playerName());
            statement.setString(4, violation.worldName());
            statement.setInt(5, violation.remainingTime());
            statement.setString(6, violation.profileType());
            statement.setInt(7, violation.totalCombatLogs());
            statement.executeUpdate();
        }
    }

    /**
     * Builds a new connection on each call with no pooling, and callers close it through
     * try-with-resources.
     */
    private Connection openConnection() throws SQLException {
        if (isMySql()) {
            String host = config.getString("storage.mysql.host", "localhost");
            int port = config.getInt("storage.mysql.port", 3306);
            String database = config.getString("storage.mysql.database", "combatlog999");
            String username = config.getString("storage.mysql.username", "root");
            String password = config.getString("storage.mysql.password", "");
            boolean ssl = config.getBoolean("storage.mysql.ssl", false);
            String parameters = config.getString("storage.mysql.parameters",
                    "allowPublicKeyRetrieval=true&characterEncoding=UTF-8&serverTimezone=UTC&createDatabaseIfNotExist=true");

            String extraParameters = parameters == null || parameters.isBlank() ? "" : "&" + parameters;
            // Locale.ROOT keeps the port written in plain ASCII digits whatever the server's
            // default locale is.
            String url = String.format(Locale.ROOT,
                    "jdbc:mysql://%s:%d/%s?useSSL=%s%s",
                    host, port, database, ssl, extraParameters);
            return DriverManager.getConnection(url, username, password);
        }

        // Uses the absolute path, so the file is found under the plugin's data folder whatever the
        // process's working directory is.
        return DriverManager.getConnection("jdbc:sqlite:" + getSqliteFile().getAbsolutePath());
    }

    /**
     * Any storage.type other than MYSQL, including a misspelled value, counts as SQLite.
     */
    private boolean isSQLite() {
        return !MYSQL.equalsIgnoreCase(config.getString("storage.type", SQLITE));
    }

    private boolean isMySql() {
        return MYSQL.equalsIgnoreCase(config.getString("storage.type", SQLITE));
    }

    /**
     * The CREATE TABLE text is SQLite's; MySQL spells its AUTOINCREMENT as AUTO_INCREMENT.
     */
    private String inDialect(String sql) {
        return isMySql() ? sql.replace("AUTOINCREMENT", "AUTO_INCREMENT") : sql;
    }

    private File getSqliteFile() {
        String path = config.getString("storage.sqlite.file", "combatlog999.db");
        return new File(plugin.getDataFolder(), path);
    }

    /**
     * Every column except uuid is overwritten with the bound value, so statistics are stored as
     * absolute totals, not added to the stored ones; both forms take the same 13 placeholders
     * bound by bindProfileUpsert.
     */
    private String getProfileUpsertSql() {
        if (isMySql()) {
            return """
                    INSERT INTO profiles
                    (uuid, last_name, total_attacks, damage_dealt, damage_taken, combat_logs, escape_attempts,
                     kills, deaths, longest_combat, current_streak, best_streak, updated_at)
                    VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                    ON DUPLICATE KEY UPDATE
                        last_name = VALUES(last_name),
                        total_attacks = VALUES(total_attacks),
                        damage_dealt = VALUES(damage_dealt),
                        damage_taken = VALUES(damage_taken),
                        combat_logs = VALUES(combat_logs),
                        escape_attempts = VALUES(escape_attempts),
                        kills = VALUES(kills),
                        deaths = VALUES(deaths),
                        longest_combat = VALUES(longest_combat),
                        current_streak = VALUES(current_streak),
                        best_streak = VALUES(best_streak),
                        updated_at = VALUES(updated_at)
                    """;
        }

        // ON CONFLICT(uuid) depends on uuid being the primary key created in initialize.
        return """
                INSERT INTO profiles
                (uuid, last_name, total_attacks, damage_dealt, damage_taken, combat_logs, escape_attempts,
                 kills, deaths, longest_combat, current_streak, best_streak, updated_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT(uuid) DO UPDATE SET
                    last_name = excluded.last_name,
                    total_attacks = excluded.total_attacks,
                    damage_dealt = excluded.damage_dealt,
                    damage_taken = excluded.damage_taken,
                    combat_logs = excluded.combat_logs,
                    escape_attempts = excluded.escape_attempts,
                    kills = excluded.kills,
                    deaths = excluded.deaths,
                    longest_combat = excluded.longest_combat,
                    current_streak = excluded.current_streak,
                    best_streak = excluded.best_streak,
                    updated_at = excluded.updated_at
                """;
    }

    /**
     * Both forms insert a new tag or replace both end times of an existing one, keyed by uuid.
     */
    private String getCombatStateUpsertSql() {
        if (isMySql()) {
            return """
                    INSERT INTO active_tags (uuid, combat_ends_at, delay_ends_at)
                    VALUES (?, ?, ?)
                    ON DUPLICATE KEY UPDATE
                        combat_ends_at = VALUES(combat_ends_at),
                        delay_ends_at = VALUES(delay_ends_at)
                    """;
        }

        return """
                INSERT INTO active_tags (uuid, combat_ends_at, delay_ends_at)
                VALUES (?, ?, ?)
                ON CONFLICT(uuid) DO UPDATE SET
                    combat_ends_at = excluded.combat_ends_at,
                    delay_ends_at = excluded.delay_ends_at
                """;
    }

    /**
     * The parameter order must match the column list in both upsert strings; the 13th parameter is
     * the shared save timestamp.
     */
    private void bindProfileUpsert(PreparedStatement statement, UUID uuid, CombatProfile profile, long updatedAt)
            throws SQLException {
        statement.setString(1, uuid.toString());
        statement.setString(2, profile.getLastKnownName());
        statement.setInt(3, profile.getTotalAttacks());
        statement.setDouble(4, profile.getDamageDealt());
        statement.setDouble(5, profile.getDamageTaken());
        statement.setInt(6, profile.getCombatLogs());
        statement.setInt(7, profile.getEscapeAttempts());
        statement.setInt(8, profile.getKills());
        statement.setInt(9, profile.getDeaths());
        statement.setInt(10, profile.getLongestCombat());
        statement.setInt(11, profile.getCurrentStreak());
        statement.setInt(12, profile.getBestStreak());
        statement.setLong(13, updatedAt);
    }

    /**
     * created_at is taken from the clock at insert time rather than passed in by the caller.
     */
    public synchronized void insertCombatHistory(String playerUuid, String playerName, String worldName, String eventType,
                                                 int remainingTime, String profileType, int totalLogs) throws SQLException {
        try (Connection connection = openConnection(); PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO combat_history (player_uuid, player_name, world_name, event_type, remaining_time, profile_type, total_logs, created_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?)
                """)) {
            statement.setString(1, playerUuid);
            statement.setString(2, playerName);
            statement.setString(3, worldName);
            statement.setString(4, eventType);
            statement.setInt(5, remainingTime);
            statement.setString(6, profileType);
            statement.setInt(7, totalLogs);
            statement.setLong(8, System.currentTimeMillis());
            statement.executeUpdate();
        }
    }

    /**
     * Returns at most limit entries for the player, newest first by created_at; an unknown player
     * gives an empty list.
     */
    public synchronized List<CombatHistoryEntry> getCombatHistory(String playerUuid, int limit) throws SQLException {
        List<CombatHistoryEntry> entries = new ArrayList<>();
        try (Connection connection = openConnection(); PreparedStatement statement = connection.prepareStatement("""
                SELECT player_uuid, player_name, world_name, event_type, remaining_time, profile_type, total_logs, created_at
                FROM combat_history
                WHERE player_uuid = ?
                ORDER BY created_at DESC
                LIMIT ?
                """)) {
            statement.setString(1, playerUuid);
            statement.setInt(2, limit);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    entries.add(new CombatHistoryEntry(
                            resultSet.getString("player_uuid"),
                            resultSet.getString("player_name"),
                            resultSet.getString("world_name"),
                            resultSet.getString("event_type"),
                            resultSet.getInt("remaining_time"),
                            resultSet.getString("profile_type"),
                            resultSet.getInt("total_logs"),
                            resultSet.getLong("created_at")
                    ));
                }
            }
        }
        return entries;
    }

    /**
     * How many history entries the player has in all, for the page count.
     */
    public synchronized int countCombatHistory(String playerUuid) throws SQLException {
        try (Connection connection = openConnection(); PreparedStatement statement = connection.prepareStatement(
                "SELECT COUNT(*) FROM combat_history WHERE player_uuid = ?")) {
            statement.setString(1, playerUuid);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? resultSet.getInt(1) : 0;
            }
        }
    }

    /**
     * Inserts an open session with only its start fields and returns the key generated for the new
     * row.
     */
    public synchronized long startCombatSession(String playerUuid, String playerName, String worldName) throws SQLException {
        try (Connection connection = openConnection()) {
            try (PreparedStatement statement = connection.prepareStatement("""
                    INSERT INTO combat_sessions (player_uuid, player_name, world_name, started_at)
                    VALUES (?, ?, ?, ?)
                    """, Statement.RETURN_GENERATED_KEYS)) {
                statement.setString(1, playerUuid);
                statement.setString(2, playerName);
                statement.setString(3, worldName);
                statement.setLong(4, System.currentTimeMillis());
                statement.executeUpdate();

                try (ResultSet generatedKeys = statement.getGeneratedKeys()) {
                    if (generatedKeys.next()) {
                        return generatedKeys.getLong(1);
                    }
                }
            }
        }
        // Reached only when the driver returns no generated key; -1 matches no row, so a later
        // endCombatSession or addCombatSessionEvent with it changes nothing in combat_sessions.
        return -1;
    }

    /**
     * Fills the end columns of one session and stamps ended_at with the current time; the counters
     * passed in replace the stored zeros rather than adding to them, and an id with no row updates
     * nothing.
     */
    public synchronized void endCombatSession(long sessionId, String endedBy, String killerUuid, String killerName,
                                               int durationSeconds, int attacks, double damageDealt, double damageTaken,
                                               int commandsBlocked, int escapeAttempts) throws SQLException {
        try (Connection connection = openConnection(); PreparedStatement statement = connection.prepareStatement("""
                UPDATE combat_sessions
                SET ended_at = ?, duration_seconds = ?, ended_by = ?, killer_uuid = ?, killer_name = ?,
                    attacks = ?, damage_dealt = ?, damage_taken = ?, commands_blocked = ?, escape_attempts = ?
                WHERE id = ?
                """)) {
            statement.setLong(1, System.currentTimeMillis());
            statement.setInt(2, durationSeconds);
            statement.setString(3, endedBy);
            statement.setString(4, killerUuid);
            statement.setString(5, killerName);
            statement.setInt(6, attacks);
            statement.setDouble(7, damageDealt);
            statement.setDouble(8, damageTaken);
            statement.setInt(9, commandsBlocked);
            statement.setInt(10, escapeAttempts);
            statement.setLong(11, sessionId);
            statement.executeUpdate();
        }
    }

    /**
     * Appends one event stamped with the current time; events for a session come back in timestamp
     * order from getCombatSessionEvents.
     */
    public synchronized void addCombatSessionEvent(long sessionId, String eventType, String eventData) throws SQLException {
        try (Connection connection = openConnection(); PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO combat_session_events (session_id, event_type, event_data, timestamp)
                VALUES (?, ?, ?, ?)
                """)) {
            statement.setLong(1, sessionId);
            statement.setString(2, eventType);
            statement.setString(3, eventData);
            statement.setLong(4, System.currentTimeMillis());
            statement.executeUpdate();
        }
    }

    /**
     * At most limit sessions for the player, most recently started first, open and ended alike.
     */
    public synchronized List<CombatSession> getCombatSessions(String playerUuid, int limit) throws SQLException {
        List<CombatSession> sessions = new ArrayList<>();
        try (Connection connection = openConnection(); PreparedStatement statement = connection.prepareStatement("""
                SELECT id, player_uuid, player_name, world_name, started_at, ended_at, duration_seconds,
                       attacks, damage_dealt, damage_taken, commands_blocked, escape_attempts, ended_by, killer_uuid, killer_name
                FROM combat_sessions
                WHERE player_uuid = ?
                ORDER BY started_at DESC
                LIMIT ?
                """)) {
            statement.setString(1, playerUuid);
            statement.setInt(2, limit);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    sessions.add(readSession(resultSet));
                }
            }
        }
        return sessions;
    }

    /**
     * The session with this id, or null when there is none; its end fields read as in
     * getCombatSessions.
     */
    public synchronized CombatSession getCombatSession(long sessionId) throws SQLException {
        try (Connection connection = openConnection(); PreparedStatement statement = connection.prepareStatement("""
                SELECT id, player_uuid, player_name, world_name, started_at, ended_at, duration_seconds,
                       attacks, damage_dealt, damage_taken, commands_blocked, escape_attempts, ended_by, killer_uuid, killer_name
                FROM combat_sessions
                WHERE id = ?
                """)) {
            statement.setLong(1, sessionId);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? readSession(resultSet) : null;
            }
        }
    }

    /**
     * The column names here must match the SELECT lists in both session queries; for a session
     * still open, JDBC reads the NULL ended_at and duration_seconds as 0 and the NULL text columns
     * as null.
     */
    private CombatSession readSession(ResultSet resultSet) throws SQLException {
        return new CombatSession(
                resultSet.getLong("id"),
                resultSet.getString("player_uuid"),
                resultSet.getString("player_name"),
                resultSet.getString("world_name"),
                resultSet.getLong("started_at"),
                resultSet.getLong("ended_at"),
                resultSet.getInt("duration_seconds"),
                resultSet.getInt("attacks"),
                resultSet.getDouble("damage_dealt"),
                resultSet.getDouble("damage_taken"),
                resultSet.getInt("commands_blocked"),
                resultSet.getInt("escape_attempts"),
                resultSet.getString("ended_by"),
                resultSet.getString("killer_uuid"),
                resultSet.getString("killer_name")
        );
    }

    /**
     * All events of the session in ascending time order; a session with no events gives an empty
     * list.
     */
    public synchronized List<CombatSessionEvent> getCombatSessionEvents(long sessionId) throws SQLException {
        List<CombatSessionEvent> events = new ArrayList<>();
        try (Connection connection = openConnection(); PreparedStatement statement = connection.prepareStatement("""
                SELECT id, session_id, event_type, event_data, timestamp
                FROM combat_session_events
                WHERE session_id = ?
                ORDER BY timestamp ASC
                """)) {
            statement.setLong(1, sessionId);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    events.add(new CombatSessionEvent(
                            resultSet.getLong("id"),
                            resultSet.getLong("session_id"),
                            resultSet.getString("event_type"),
                            resultSet.getString("event_data"),
                            resultSet.getLong("timestamp")
                    ));
                }
            }
        }
        return events;
    }

    /**
     * Returns player names mapped to a metric value, in descending order, and the LinkedHashMap
     * keeps that order for the caller.
     */
    public synchronized Map<String, Double> getLeaderboard(String metric, int limit) throws SQLException {
        Map<String, Double> leaderboard = new LinkedHashMap<>();
        String column;
        // metric must not be null because toLowerCase is called on it; a name not listed falls
        // back to kills.
        switch (metric.toLowerCase()) {
            case "kills": column = "kills"; break;
            case "deaths": column = "deaths"; break;
            case "kdr": column = "kills"; break; // divided by deaths below
            case "attacks": column = "total_attacks"; break;
            case "damagedealt": column = "damage_dealt"; break;
            case "damagetaken": column = "damage_taken"; break;
            case "combatslogs": column = "combat_logs"; break;
            case "escapeattempts": column = "escape_attempts"; break;
            case "longestcombat": column = "longest_combat"; break;
            case "currentstreak": column = "current_streak"; break;
            case "beststreak": column = "best_streak"; break;
            default: column = "kills"; break;
        }

        // kdr keeps the kills > 0 filter but is ordered by the ratio worked out below.
        String order = "kdr".equalsIgnoreCase(metric) ? "CASE WHEN deaths = 0 THEN kills ELSE kills * 1.0 / deaths END" : column;
        // Only column names fixed by the switch are joined into the SQL, and rows where that
        // column is zero or less are left out, so for kdr a player with no kills is never listed.
        String sql = "SELECT uuid, last_name, " + column + " FROM profiles WHERE " + column + " > 0 ORDER BY " + order + " DESC LIMIT ?";
        try (Connection connection = openConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, limit);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    String name = resultSet.getString("last_name");
                    // For kdr this starts as kills and is divided below by the same row's deaths.
                    double value = resultSet.getDouble(column);
                    if ("kdr".equalsIgnoreCase(metric)) {
                        // Calculate K/D ratio
                        try (PreparedStatement deathStmt = connection.prepareStatement("SELECT deaths FROM profiles WHERE uuid = ?")) {
                            deathStmt.setString(1, resultSet.getString("uuid"));
                            try (ResultSet deathRs = deathStmt.executeQuery()) {
                                if (deathRs.next()) {
                                    int deaths = deathRs.getInt("deaths");
                                    // Kills 10 and deaths 4 give 10 / 4 = 2.5, matching the ORDER
                                    // BY value; kills 3 and deaths 0 give 3, so zero deaths ranks
                                    // by raw kills.
                                    value = deaths == 0 ? value : value / deaths;
                                }
                            }
                        }
                    }
                    // Entries are keyed by last known name, so a second row with the same name
                    // replaces the earlier value and keeps the earlier position.
                    leaderboard.put(name, value);
                }
            }
        }
        return leaderboard;
    }
}
