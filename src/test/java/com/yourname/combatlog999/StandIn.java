package com.yourname.combatlog999;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;

import standin.Console;

/**
 * Test harness: the stand-in server in a new folder under target/, with the packaged plug-in jar in its
 * plugins/ folder, driven by the console's actions.
 */
final class StandIn implements AutoCloseable {
    final Path folder;
    final Path data;
    private Server server;
    private int seen;

    private StandIn(Path folder) {
        this.folder = folder;
        this.data = folder.resolve("plugins/CombatLog999");
        boot();
    }

    private void boot() {
        server = new Server(folder.toFile(), new PrintStream(OutputStream.nullOutputStream()));
        seen = 0;
        server.start();
    }

    /**
     * Starts a fresh server whose config.yml holds the given lines (none: no config.yml at all).
     */
    static StandIn start(String... configLines) throws IOException {
        Path folder = Files.createTempDirectory(Files.createDirectories(Path.of("target", "stand-in")), "server");
        Path plugins = Files.createDirectories(folder.resolve("plugins/CombatLog999"));
        Files.copy(Path.of(System.getProperty("plugin.jar")), plugins.resolveSibling("CombatLog999.jar"));
        if (configLines.length > 0) {
            Files.writeString(plugins.resolve("config.yml"), String.join("\n", configLines) + "\n");
        }
        return new StandIn(folder);
    }

    /**
     * Stops the server and starts a new one on the same folder.
     */
    void restart() {
        close();
        boot();
    }

    StandIn run(String... actions) {
        for (String action : actions) {
            Console.perform(server, action);
        }
        return this;
    }

    /**
     * The lines printed since the last call.
     */
    List<String> news() {
        List<String> all = server.getOutput();
        List<String> lines = all.subList(seen, all.size());
        seen = all.size();
        return lines;
    }

    /**
     * Asserts that each text is in some line printed since the last check, or with a leading "!"
     * in none of them, and returns those lines.
     */
    List<String> expect(String... texts) {
        List<String> lines = news();
        for (String text : texts) {
            boolean absent = text.startsWith("!");
            String wanted = absent ? text.substring(1) : text;
            if (lines.stream().anyMatch(line -> line.contains(wanted)) == absent) {
                fail((absent ? "A line with \"" : "No line with \"") + wanted + "\" in:\n" + String.join("\n", lines));
            }
        }
        return lines;
    }

    /**
     * The rows of a query on the plug-in's SQLite file, each row's columns joined by "|".
     */
    List<String> sql(String query) throws SQLException {
        return rows("jdbc:sqlite:" + data.resolve("storage/combatlog999.db"), null, null, query);
    }

    static List<String> rows(String url, String user, String password, String query) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(url, user, password);
             Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery(query)) {
            int columns = result.getMetaData().getColumnCount();
            while (result.next()) {
                StringBuilder row = new StringBuilder();
                for (int column = 1; column <= columns; column++) {
                    row.append(column > 1 ? "|" : "").append(result.getString(column));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    @Override
    public void close() {
        server.stop();
    }
}
