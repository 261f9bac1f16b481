// Stand-in for Bukkit's static access to the server (not the real Bukkit API): only what TokenCore and Core call.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;

public final class Bukkit {
	static Server server;

	public static Server getServer() {
		return server;
	}

	public static Collection<Player> getOnlinePlayers() {
		return server.players.values();
	}

	/**
	 * Bukkit also falls back to a player whose name starts with this; here only whole names match,
	 * ignoring case.
	 */
	public static Player getPlayer(String name) {
		return server.getPlayer(name);
	}
}
