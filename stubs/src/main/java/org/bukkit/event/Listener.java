// Stand-in for the game server API's marker for classes holding event handlers.
package org.bukkit.event;

public interface Listener {
}
