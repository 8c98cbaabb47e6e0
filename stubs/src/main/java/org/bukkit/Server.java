// Stand-in for the game server: its worlds, players, plug-ins, scheduler, commands and boss bars, and what happens when players act. Everything a player would see is printed.
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.Event;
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
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final File folder;
    private final PrintStream out;
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, Command> commands = new LinkedHashMap<>();
    private final List<BossBar> bossBars = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler(e -> print("[Server] SEVERE: Task failed: " + e));
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private boolean running;

    /**
     * A server in the given folder; plug-in jars are read from its plugins/ folder.
     */
    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
    }

    /**
     * Loads and enables the plug-ins: first the stand-in PlaceholderAPI, then every jar.
     */
    public void start() {
        running = true;
        File plugins = new File(folder, "plugins");
        pluginManager.addPlugin(new JavaPlugin() {
        }, new PluginDescriptionFile(Map.of("name", "PlaceholderAPI", "main", "stand-in", "version", "stand-in")),
                Server.class.getClassLoader(), new File(plugins, "PlaceholderAPI"));
        pluginManager.loadPlugins(plugins);
        pluginManager.getPlugins().forEach(pluginManager::enablePlugin);
        flushBars();
    }

    /**
     * Disables the plug-ins and loads the jars again while the players stay online.
     */
    public void reload() {
        disablePlugins();
        pluginManager.clearPlugins();
        commands.clear();
        start();
    }

    public void stop() {
        if (!running) {
            return;
        }
        disablePlugins();
        try {
            scheduler.shutdown();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        running = false;
        print("[Server] Stopped");
    }

    private void disablePlugins() {
        List<JavaPlugin> plugins = pluginManager.getPlugins();
        Collections.reverse(plugins);
        plugins.forEach(pluginManager::disablePlugin);
    }

    public boolean isRunning() {
        return running;
    }

    public void print(String line) {
        output.add(line);
        out.println(line);
    }

    /**
     * Every line printed so far.
     */
    public List<String> getOutput() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    public Logger createLogger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + name + "] " + (record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ") + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /**
     * The world of that name, created on first use.
     */
    public World getWorld(String name) {
        // This stub creates an unknown world on demand, whereas the server API's getWorld gives
        // null for a world that is not loaded.
        return worlds.computeIfAbsent(name, ignored -> new World(this, name));
    }

    public Player getPlayerExact(String name) {
        Player player = players.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.isOnline() ? player : null;
    }

    public Player getPlayer(UUID uuid) {
        return getOnlinePlayers().stream().filter(player -> player.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    public List<Player> getOnlinePlayers() {
        // This gives a snapshot that later joins and quits do not change, while the server API
        // documents its collection as a view of the online players.
        return players.values().stream().filter(Player::isOnline).toList();
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        for (Player player : players.values()) {
            if (player.getUniqueId().equals(uuid)) {
                return player;
            }
        }
        return new Player(this, null, uuid, null);
    }

    /**
     * A player who joined this server, or a record that has never played; the id is the one an
     * offline-mode server derives from the name.
     */
    public OfflinePlayer getOfflinePlayer(String name) {
        Player known = players.get(name.toLowerCase(Locale.ROOT));
        return known != null ? known : new Player(this, name, idOf(name), null);
    }

    private static UUID idOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public BossBar createBossBar(String title, BarColor color, BarStyle style) {
        BossBar bar = new BossBar(title, color, style);
        bossBars.add(bar);
        return bar;
    }

    /**
     * Prints each bar that changed since it was last printed, once per player who sees it.
     */
    public void flushBars() {
        // A bar with no players is dropped here for good, so players added to it later never see
        // it printed, whereas a bar of the server API is still shown to players added afterwards.
        bossBars.removeIf(bar -> bar.getPlayers().isEmpty());
        for (BossBar bar : bossBars) {
            if (bar.takeChanged()) {
                for (Player player : bar.getPlayers()) {
                    print(String.format(Locale.ROOT, "[boss bar %s] %s | %.2f | %s", player.getName(),
                            ChatColor.stripColor(bar.getTitle()), bar.getProgress(), bar.getColor()));
                }
            }
        }
    }

    /**
     * One tick: due timers run, then changed bars are printed.
     */
    public void tick() {
        scheduler.tick();
        flushBars();
    }

    /**
     * Runs the ticks of that many seconds in real time, 20 a second.
     */
    public void advance(double seconds) throws InterruptedException {
        long start = System.nanoTime();
        for (int tick = 1; tick <= Math.round(seconds * 20); tick++) {
            long wait = start + tick * 50_000_000L - System.nanoTime();
            if (wait > 0) {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            }
            tick();
        }
    }

    public void registerCommand(String name, String usage, JavaPlugin owner) {
        commands.put(name.toLowerCase(Locale.ROOT), new Command(name, usage, owner));
    }

    /**
     * Runs a command line without its slash: a plug-in's command goes to its onCommand; any other
     * line from the console is printed as run, from a player it is unknown.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" +");
        Command command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null || !command.getOwner().isEnabled()) {
            if (sender == console) {
                print("[console command] " + commandLine);
            } else {
                sender.sendMessage("Unknown command. Type \"/help\" for help.");
            }
            return false;
        }
        try {
            if (!command.getOwner().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
                sender.sendMessage(command.getUsage());
            }
        } catch (Throwable e) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            print("[Server] SEVERE: /" + commandLine + " failed: " + e);
        }
        return true;
    }

    private <T extends Event> T call(T event) {
        pluginManager.callEvent(event);
        return event;
    }

    /**
     * Prints what a player does, sends its event and says if a handler cancelled it.
     */
    private <T extends Event> T act(String what, T event) {
        print(what);
        call(event);
        if (event.isCancelled()) {
            print("(cancelled: " + what + ")");
        }
        return event;
    }

    public Player join(String name, String worldName) {
        Player player = players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new Player(this, name, idOf(name), null));
        if (player.isOnline()) {
            throw new IllegalArgumentException(name + " is online already");
        }
        player.setWorld(getWorld(worldName));
        player.setOnline(true);
        print(player + " joined " + worldName);
        call(new PlayerJoinEvent(player));
        player.setPlayedBefore(true);
        return player;
    }

    public void quit(Player player) {
        call(new PlayerQuitEvent(player));
        player.setOnline(false);
        print(player + " left");
    }

    /**
     * "hand", "arrow" (a projectile the attacker shot) or "cloud" (a lingering potion cloud the
     * attacker threw).
     */
    public void hit(Player attacker, Player victim, double damage, String how) {
        Entity damager = switch (how) {
            case "hand" -> attacker;
            case "arrow" -> new Projectile(attacker, attacker.getWorld());
            case "cloud" -> new AreaEffectCloud(attacker, attacker.getWorld());
            default -> throw new IllegalArgumentException("hand, arrow or cloud, not " + how);
        };
        EntityDamageByEntityEvent event = act(String.format(Locale.ROOT, "%s hits %s for %.1f by %s", attacker, victim, damage, how),
                new EntityDamageByEntityEvent(damager, victim, damage));
        if (!event.isCancelled()) {
            victim.setLastDamageCause(event);
        }
    }

    /**
     * The line as typed, with its slash: it runs only if no handler cancels it.
     */
    public void command(Player player, String message) {
        PlayerCommandPreprocessEvent event = act(player + " types " + message, new PlayerCommandPreprocessEvent(player, message));
        if (!event.isCancelled()) {
            dispatchCommand(player, message.substring(1));
        }
    }

    public void rightClick(Player player, ItemStack item) {
        act(player + " right-clicks with " + item, new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, item));
    }

    public void consume(Player player, ItemStack item) {
        act(player + " consumes " + item, new PlayerItemConsumeEvent(player, item));
    }

    public void throwPotion(Player player, ItemStack item) {
        act(player + " throws " + item, new ProjectileLaunchEvent(new ThrownPotion(player, player.getWorld(), item)));
    }

    public void glide(Player player) {
        act(player + " starts gliding", new EntityToggleGlideEvent(player, true));
    }

    public void fly(Player player) {
        act(player + " starts flying", new PlayerToggleFlightEvent(player, true));
    }

    public void teleport(Player player, String worldName) {
        PlayerTeleportEvent event = act(player + " teleports to " + worldName, new PlayerTeleportEvent(player, new Location(getWorld(worldName))));
        if (!event.isCancelled() && player.getWorld() != event.getTo().getWorld()) {
            changeWorld(player, worldName);
        }
    }

    public void changeWorld(Player player, String worldName) {
        player.setWorld(getWorld(worldName));
        print(player + " is now in " + worldName);
        call(new PlayerChangedWorldEvent(player));
    }

    /**
     * The drops are the inventory unless the world keeps inventories; what the event leaves to
     * drop falls in the world.
     */
    public void die(Player player, Player killer) {
        boolean keep = Boolean.TRUE.equals(player.getWorld().getGameRuleValue(GameRule.KEEP_INVENTORY));
        List<ItemStack> drops = new ArrayList<>();
        if (!keep) {
            Arrays.stream(player.getInventory().getContents()).filter(item -> item != null).forEach(drops::add);
        }
        player.setKiller(killer);
        print(player + " dies" + (killer != null ? ", killed by " + killer : ""));
        PlayerDeathEvent event = call(new PlayerDeathEvent(player, drops, keep));
        if (!event.getKeepInventory()) {
            player.getInventory().clear();
            event.getDrops().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
        }
        player.setKiller(null);
        player.setLastDamageCause(null);
    }

    public void give(Player player, ItemStack item) {
        print(player + (player.getInventory().addItem(item) ? " gets " : " has no room for ") + item);
    }
}
