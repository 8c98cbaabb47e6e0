// Stand-in for the game server's boss bar: the stand-in server prints it to its players whenever it changed.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class BossBar {
    private final List<Player> players = new ArrayList<>();
    private String title;
    private BarColor color;
    private double progress = 1.0;
    private boolean changed = true;
    private boolean shown;

    public BossBar(String title, BarColor color, BarStyle style) {
        this.title = title;
        this.color = color;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        changed |= !title.equals(this.title);
        this.title = title;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        if (progress < 0.0 || progress > 1.0) {
            throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        }
        changed |= progress != this.progress;
        this.progress = progress;
    }

    public BarColor getColor() {
        return color;
    }

    public void setColor(BarColor color) {
        changed |= color != this.color;
        this.color = color;
    }

    public void addPlayer(Player player) {
        players.add(player);
        changed = true;
    }

    public List<Player> getPlayers() {
        return new ArrayList<>(players);
    }

    /**
     * Players who were shown the bar see it go.
     */
    public void removeAll() {
        for (Player player : shown ? players : List.<Player>of()) {
            player.getServer().print("[boss bar " + player.getName() + "] removed");
        }
        players.clear();
    }

    /**
     * True once after each change; the server prints the bar then.
     */
    public boolean takeChanged() {
        boolean was = changed;
        changed = false;
        shown |= was;
        return was;
    }
}
