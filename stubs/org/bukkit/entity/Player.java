// Stand-in for a Bukkit player (not the real Bukkit API); the host's players implement it.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
	UUID getUniqueId();
}
