// The stand-in server's console and main: it loads every plug-in jar in ./plugins, enables it, then reads one action a line from standard input and prints what players would see.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.GameRule;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;

public final class Console {
    static final String ACTIONS = """
            join <player> [world]                  quit <player>
            hit <attacker> <victim> [damage] [hand|arrow|cloud]
            cmd <player> /<command> [args]         console <command> [args]
            click <player> <item>                  consume <player> <item> [potion type] [effect...]
            throw <player> <SPLASH_POTION|LINGERING_POTION> [potion type] [effect...]
            glide <player>    fly <player>         teleport <player> <world>    world <player> <world>
            die <player> [killer]                  give <player> <item> [amount]
            perm <player> <permission>             keepinventory <world> <true|false>
            papi <player> <text>                   wait <seconds>    reload    stop""";

    private Console() {
    }

    public static void main(String[] args) throws InterruptedException {
        // In Bukkit, org.bukkit.Server is an interface that plug-ins get from the running server,
        // but in this stub it is a class built here from a folder and an output stream. Calls such
        // as join, hit, tick, advance, print and flushBars, used below, exist only in this stub.
        Server server = new Server(new File("."), System.out);
        server.start();
        server.print("[Server] Ready. Actions:\n" + ACTIONS);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
            }
            lines.add("stop");
        }, "console reader");
        reader.setDaemon(true);
        reader.start();

        boolean echo = System.console() == null;
        long nextTick = System.nanoTime();
        while (server.isRunning()) {
            String line = lines.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line != null) {
                if (echo) {
                    server.print("> " + line);
                }
                perform(server, line);
                nextTick = Math.max(nextTick, System.nanoTime());
            } else {
                server.tick();
                nextTick += 50_000_000L;
            }
        }
    }

    /**
     * Carries out one typed action; a mistake in it is printed, not thrown.
     */
    public static void perform(Server server, String line) {
        String[] words = line.trim().split(" +");
        try {
            switch (words[0].toLowerCase(Locale.ROOT)) {
                case "" -> {
                }
                case "join" -> server.join(words[1], words.length > 2 ? words[2] : "world");
                case "quit" -> server.quit(online(server, words[1]));
                case "hit" -> server.hit(online(server, words[1]), online(server, words[2]),
                        words.length > 3 ? Double.parseDouble(words[3]) : 1.0, words.length > 4 ? words[4] : "hand");
                case "cmd" -> server.command(online(server, words[1]), rest(line, 2));
                case "console" -> server.dispatchCommand(server.getConsoleSender(), rest(line, 1));
                case "click" -> server.rightClick(online(server, words[1]), item(words, 2));
                case "consume" -> server.consume(online(server, words[1]), item(words, 2));
                case "throw" -> server.throwPotion(online(server, words[1]), item(words, 2));
                case "glide" -> server.glide(online(server, words[1]));
                case "fly" -> server.fly(online(server, words[1]));
                case "teleport" -> server.teleport(online(server, words[1]), words[2]);
                case "world" -> server.changeWorld(online(server, words[1]), words[2]);
                case "die" -> server.die(online(server, words[1]), words.length > 2 ? online(server, words[2]) : null);
                case "give" -> server.give(online(server, words[1]), new ItemStack(material(words[2]),
                        words.length > 3 ? Integer.parseInt(words[3]) : 1));
                case "perm" -> {
                    online(server, words[1]).addPermission(words[2]);
                    server.print(words[1] + " is granted " + words[2]);
                }
                case "keepinventory" -> {
                    server.getWorld(words[1]).setGameRule(GameRule.KEEP_INVENTORY, Boolean.parseBoolean(words[2]));
                    server.print(words[1] + " keepInventory " + Boolean.parseBoolean(words[2]));
                }
                case "papi" -> server.print(PlaceholderAPI.setPlaceholders(server.getOfflinePlayer(words[1]), rest(line, 2)));
                case "wait" -> server.advance(Double.parseDouble(words[1]));
                case "reload" -> server.reload();
                case "stop" -> server.stop();
                default -> server.print("? unknown action; actions:\n" + ACTIONS);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            server.print("? " + words[0] + " needs more words; actions:\n" + ACTIONS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            server.print("? " + e.getMessage());
        }
        server.flushBars();
    }

    private static Player online(Server server, String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private static String rest(String line, int skip) {
        String[] parts = line.trim().split(" +", skip + 1);
        if (parts.length <= skip) {
            throw new ArrayIndexOutOfBoundsException(skip);
        }
        return parts[skip];
    }

    private static Material material(String name) {
        return Material.valueOf(name.toUpperCase(Locale.ROOT));
    }

    /**
     * An item from its material; a potion takes its base type and custom effects from the words
     * after it.
     */
    private static ItemStack item(String[] words, int at) {
        ItemStack item = new ItemStack(material(words[at]), 1);
        if (item.getItemMeta() instanceof PotionMeta potion) {
            if (words.length > at + 1) {
                potion.setBasePotionType(PotionType.valueOf(words[at + 1].toUpperCase(Locale.ROOT)));
            }
            Arrays.stream(words, Math.min(words.length, at + 2), words.length)
                    .forEach(effect -> potion.addCustomEffect(new PotionEffect(PotionEffectType.valueOf(effect.toUpperCase(Locale.ROOT)))));
        }
        return item;
    }
}
