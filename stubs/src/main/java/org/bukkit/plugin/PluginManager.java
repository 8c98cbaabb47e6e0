// Stand-in for the game server's plug-in manager: loads plug-in jars, enables and disables them, and dispatches events to their handlers.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class PluginManager {
    private record Handler(JavaPlugin plugin, Listener listener, Method method, EventHandler info) {
    }

    private final Server server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    /**
     * Creates the main class of every jar in the folder that holds a plugin.yml, and hands it its
     * data folder, logger and description.
     */
    public void loadPlugins(File folder) {
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) {
            return;
        }
        // Jars load in file-name order; Bukkit orders them by the depend, softdepend and
        // loadbefore lists in each plugin.yml.
        Arrays.sort(jars);
        for (File jar : jars) {
            try (JarFile jarFile = new JarFile(jar)) {
                ZipEntry entry = jarFile.getEntry("plugin.yml");
                if (entry == null) {
                    server.print("[Server] WARNING: " + jar.getName() + " has no plugin.yml; skipped");
                    continue;
                }
                PluginDescriptionFile description;
                try (InputStream in = jarFile.getInputStream(entry)) {
                    description = new PluginDescriptionFile(new Yaml().load(in));
                }
                URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader());
                JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
                addPlugin(plugin, description, loader, new File(folder, description.getName()));
            } catch (Exception e) {
                server.print("[Server] SEVERE: Could not load " + jar.getName() + ": " + e);
            }
        }
    }

    public void addPlugin(JavaPlugin plugin, PluginDescriptionFile description, ClassLoader loader, File dataFolder) {
        plugin.init(server, description, dataFolder, loader);
        plugins.put(description.getName(), plugin);
        description.getCommands().forEach((name, usage) -> server.registerCommand(name, usage, plugin));
        server.print("[Server] Loaded " + description.getName() + " v" + description.getVersion());
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public List<JavaPlugin> getPlugins() {
        return new ArrayList<>(plugins.values());
    }

    public void enablePlugin(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        // Unlike Bukkit, no PluginEnableEvent is sent once the plug-in is enabled.
        server.print("[Server] Enabling " + plugin.getName());
        plugin.setEnabled(true);
        try {
            plugin.onEnable();
        } catch (Throwable e) {
            server.print("[Server] SEVERE: Error enabling " + plugin.getName() + ": " + e);
            disablePlugin(plugin);
        }
    }

    /**
     * Calls onDisable, then drops the plug-in's handlers and timers.
     */
    public void disablePlugin(Plugin plugin) {
        JavaPlugin javaPlugin = (JavaPlugin) plugin;
        if (!javaPlugin.isEnabled()) {
            return;
        }
        // Unlike Bukkit, no PluginDisableEvent is sent and no disabling line is logged before
        // onDisable runs.
        javaPlugin.setEnabled(false);
        try {
            javaPlugin.onDisable();
        } catch (Throwable e) {
            server.print("[Server] SEVERE: Error disabling " + plugin.getName() + ": " + e);
        }
        handlers.removeIf(handler -> handler.plugin() == plugin);
        server.getScheduler().cancelTasks(plugin);
    }

    /**
     * Forgets every plug-in, as a reload does before loading the jars again.
     */
    public void clearPlugins() {
        plugins.clear();
        handlers.clear();
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods, inherited ones included, are scanned; Bukkit also registers the
        // listener class's own non-public handler methods.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler((JavaPlugin) plugin, listener, method, info));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.info().priority()));
    }

    /**
     * Hands the event to each handler that takes its type, from LOWEST to MONITOR priority; a
     * handler with ignoreCancelled is skipped once the event is cancelled.
     */
    public void callEvent(Event event) {
        for (Handler handler : new ArrayList<>(handlers)) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)
                    || handler.info().ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                server.print("[Server] SEVERE: Could not pass " + event.getEventName() + " to " + handler.plugin().getName() + ": " + e.getCause());
                e.getCause().printStackTrace();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
