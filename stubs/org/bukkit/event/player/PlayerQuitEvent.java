// Stand-in for Bukkit's PlayerQuitEvent (not the real Bukkit API), fired by the host.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
	public PlayerQuitEvent(Player player) {
		super(player);
	}
}
