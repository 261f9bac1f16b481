// Stand-in for Bukkit's plug-in base class (not the real Bukkit API): only what TokenCore and Core call.
package org.bukkit.plugin.java;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {
	private final Server server = Bukkit.getServer();
	private FileConfiguration config;

	// Works while the plug-in's field initialisers run: the host names the server before it builds the plug-in
	public FileConfiguration getConfig() {
		if (config == null) {
			config = new FileConfiguration(new File(server.getPluginFolder(), "config.yml"),
					getClass().getClassLoader().getResourceAsStream("config.yml"));
		}
		return config;
	}

	public void saveConfig() {
		// Bukkit logs a failed save; here it throws.
		getConfig().save();
	}

	public Server getServer() {
		return server;
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}
}
