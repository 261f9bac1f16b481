// Stand-in for Bukkit's PlayerKickEvent (not the real Bukkit API), fired by the host.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Bukkit's kick event can be cancelled, which stops the kick, and carries a reason; this one has
 * neither.
 */
public class PlayerKickEvent extends PlayerEvent {
	public PlayerKickEvent(Player player) {
		super(player);
	}
}
