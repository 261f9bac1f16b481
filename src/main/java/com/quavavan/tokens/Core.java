/*
 * Keeps an integer token balance for each online player in an in-memory map. Balances are loaded
 * when the plugin enables or a player joins, and written back when a player quits or the plugin
 * disables. The MySQL.enabled config flag picks the store: either a tokens table reached through
 * the shared connection c, or "Data.<uuid>" keys in the plugin config. The /tokens command only
 * reads and changes the map, so changes reach storage only through leave and onDisable.
 */
package com.quavavan.tokens;

import com.huskehhh.mysql.mysql.MySQL;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Core extends JavaPlugin implements Listener {
	// Messages
	String header = ChatColor.translateAlternateColorCodes('&', getConfig().getString("Messages.ChatHeader"));
	String noPerm = ChatColor.translateAlternateColorCodes('&', getConfig().getString("Messages.NoPermissionMessage"));
	String notExist = ChatColor.translateAlternateColorCodes('&', getConfig().getString("Messages.NotExistMessage"));
	String nonValidNumber = ChatColor.translateAlternateColorCodes('&',
			getConfig().getString("Messages.NonValidNumberMessage"));
	/**
	 * Template for a balance after a change; %balance% is replaced with the new amount before
	 * sending.
	 */
	String newBalance = ChatColor.translateAlternateColorCodes('&',
			getConfig().getString("Messages.newBalanceMessage"));
	/**
	 * Template for reporting a balance on enable, join and /tokens info; its %balance% placeholder
	 * is filled the same way as newBalance.
	 */
	String Balance = ChatColor.translateAlternateColorCodes('&',
			getConfig().getString("Messages.CurrentBalanceMessage"));
	String notAPlayer = ChatColor.translateAlternateColorCodes('&',
			getConfig().getString("Messages.NotAPlayerMessage"));
	String notEnoughTok = ChatColor.translateAlternateColorCodes('&',
			getConfig().getString("Messages.NotEnoughTokensMessage"));
	/**
	 * Sent to the command sender when removeifenough is refused; %player% becomes the target's
	 * name.
	 */
	String targetNotEnoughTok = ChatColor.translateAlternateColorCodes('&',
			getConfig().getString("Messages.TargetNotEnoughTokensMessage"));
	String tokensAdded = ChatColor.translateAlternateColorCodes('&',
			getConfig().getString("Messages.TokensAddedMessage"));
	String tokensRemoved = ChatColor.translateAlternateColorCodes('&',
			getConfig().getString("Messages.TokensRemovedMessage"));
	String tokensSet = ChatColor.translateAlternateColorCodes('&', getConfig().getString("Messages.TokensSetMessage"));
	String tokensPaid = ChatColor.translateAlternateColorCodes('&', getConfig()
			.getString("Messages.TokensPaidMessage"));
	String tokensReceived = ChatColor.translateAlternateColorCodes('&',
			getConfig().getString("Messages.TokensReceivedMessage"));
	// MySQL settings
	final String username = getConfig().getString("MySQL.username");
	final String password = getConfig().getString("MySQL.password");
	final String host = getConfig().getString("MySQL.host");
	final String port = getConfig().getString("MySQL.port");
	final String database = getConfig().getString("MySQL.database");
	/**
	 * Set true only once openConnection returns. onEnable uses it to decide whether a SQLException
	 * disables the plugin, and onDisable writes to the database only when it is true.
	 */
	boolean connected = false;

	// Memory
	HashMap<Player, Integer> tokens = new HashMap<Player, Integer>();
	
	/**
	 * Built at construction from the MySQL.* settings above. The field shares its class's name, so
	 * MySQL.openConnection() in onEnable calls this instance.
	 */
	MySQL MySQL = new MySQL(host, port, database, username, password);

	//MySQL

	Connection c = null;

	public void onEnable() {
		// Copy default config values and save the config
		getConfig().options().copyDefaults(true);
		// Writes any defaults just copied, so the Messages and MySQL keys exist in the file for
		// editing.
		saveConfig();

		// Registers join and leave before balances are loaded, so players who join from here on
		// get their own map entries.
		getServer().getPluginManager().registerEvents(this, this);
		
		// Flat-file mode loads every player already online, such as after a reload, because no
		// join event fires for them.
		if (!getConfig().getBoolean("MySQL.enabled")) {
			for (Player p : Bukkit.getOnlinePlayers()) {
				if (getConfig().isSet("Data." + p.getUniqueId().toString())) {
					tokens.put(p, getConfig().getInt("Data." + p.getUniqueId().toString()));
					String cb = Balance.replaceAll("%balance%", tokens.get(p) + "");
					p.sendMessage(header + cb);
				} else {
					tokens.put(p, 0);
					String cb = Balance.replaceAll("%balance%", tokens.get(p) + "");
					p.sendMessage(header + cb);
				}
			}
			// Returning here skips all database setup, so c stays null and connected stays false.
			return;
		}
		try {
			c = MySQL.openConnection();
			connected = true;
			Statement statement = c.createStatement();
			// uuid is CHAR(36) to hold the dashed UUID string, and its unique key is what lets the
			// later INSERT ... ON DUPLICATE KEY UPDATE overwrite a player's row instead of adding
			// a second one.
			statement.execute("CREATE TABLE IF NOT EXISTS tokens (id INT AUTO_INCREMENT, uuid CHAR(36), tokens INT, PRIMARY KEY (id), UNIQUE KEY (uuid));");
			for (Player p : Bukkit.getOnlinePlayers()) {
				// The same Statement is reused for each player; under JDBC, running a new query on
				// it closes the previous ResultSet.
				ResultSet res = statement.executeQuery("SELECT * FROM tokens WHERE uuid = '" + p.getUniqueId().toString() + "';");
				// No row for this UUID means a first-time player, who starts at 0.
				if (!res.next() || res.getString("uuid") == null) {
					tokens.put(p, 0);
					String cb = Balance.replaceAll("%balance%", tokens.get(p) + "");
					p.sendMessage(header + cb);
				} else {
					tokens.put(p, res.getInt("tokens"));
					String cb = Balance.replaceAll("%balance%", tokens.get(p) + "");
					p.sendMessage(header + cb);
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			// A missing driver class means no connection was made, so the plugin is disabled
			// outright.
			getServer().getPluginManager().disablePlugin(this);
		} catch (SQLException e) {
			e.printStackTrace();
			// A SQLException after the connection opened (for example while creating the table)
			// leaves the plugin running with balances that loaded so far.
			if (!connected) {
				getServer().getPluginManager().disablePlugin(this);
			}
		}
	}
	
	/**
	 * Saves the balance of everyone still online; players who left earlier were already saved by
	 * leave.
	 */
	public void onDisable() {
		if (!getConfig().getBoolean("MySQL.enabled")) {
			for (Player p : Bukkit.getOnlinePlayers()) {
				getConfig().set("Data." + p.getUniqueId().toString(), tokens.get(p));
				saveConfig();
			}
			return;
		}
		// If the connection never opened, nothing is written and in-memory balances are dropped.
		if (connected) {
			try {
				for (Player p : Bukkit.getOnlinePlayers()) {
					Statement st = c.createStatement();
					// Upsert keyed on the unique uuid: an existing row gets its tokens replaced,
					// and otherwise a new row is inserted with an auto-incremented id.
					st.execute("INSERT INTO tokens (uuid, tokens) VALUES ('" + p.getUniqueId().toString() + "', '"
							+ tokens.get(p) + "') ON DUPLICATE KEY UPDATE tokens = '" + tokens.get(p) + "';");
					st.close();
				}
				// Closed only after every online player's row is written; a SQLException partway
				// through skips the remaining players.
				c.close();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Dispatches on argument count, then on args[0] together with its permission. Because the
	 * subcommand names differ, at most one branch acts. It returns true for every /tokens call, so
	 * Bukkit never prints the command's usage text.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		// Length
		int length = args.length;
		// Command
		if (cmd.getName().equalsIgnoreCase("tokens")) {
			// Help is shown only with tokens.help; without it the command does nothing and still
			// returns true.
			if (length == 0) {
				if (sender.hasPermission("tokens.help")) {
					sender.sendMessage(ChatColor.GREEN + "------" + ChatColor.YELLOW + ChatColor.BOLD
							+ "Token Help Menu" + ChatColor.RESET + ChatColor.GREEN + "------");
					sender.sendMessage(ChatColor.YELLOW + "/tokens add <player> amount" + ChatColor.GOLD
							+ " Add tokens to a player's tokens.");
					sender.sendMessage(ChatColor.YELLOW + "/tokens remove <player> amount" + ChatColor.GOLD
							+ " Remove tokens from a player's tokens.");
					sender.sendMessage(ChatColor.YELLOW
							+ "/tokens removeifenough <player> amount"
							+ ChatColor.GOLD
							+ " Remove tokens from a player's tokens if he/she has enough tokens.");
					sender.sendMessage(ChatColor.YELLOW + "/tokens set <player> <amount>" + ChatColor.GOLD
							+ " Set the tokens of a player.");
					sender.sendMessage(ChatColor.YELLOW + "/tokens info" + ChatColor.GOLD
							+ " Shows the amount of tokens you have.");
					sender.sendMessage(ChatColor.YELLOW + "/tokens pay <player> <amount>" + ChatColor.GOLD
							+ " Sends <amount> tokens to <player> and removes them from your tokens.");
					sender.sendMessage(ChatColor.GREEN + "--------------------------");
				}
				// Length 1
			} else if (length == 1) {
				if (sender.hasPermission("tokens.info") && args[0].equalsIgnoreCase("info")) {
					if (sender instanceof Player) {
						// Reads the sender's in-memory balance, which join or onEnable put in the
						// map.
						String cb = Balance.replaceAll("%balance%", tokens.get((Player) sender) + "");
						sender.sendMessage(header + cb);
					} else {
						sender.sendMessage(header + notAPlayer);
					}
				}
				// With one or two arguments the amount (and possibly the player) is missing, so
				// the sender only gets a usage hint.
				if (sender.hasPermission("tokens.add") && args[0].equalsIgnoreCase("add")) {
					sender.sendMessage(header + ChatColor.RED + "Use /tokens add <player> <amount> instead!");
				}
				if (sender.hasPermission("tokens.remove") && args[0].equalsIgnoreCase("remove")) {
					sender.sendMessage(header + ChatColor.RED + "Use /tokens remove <player> <amount> instead!");
				}
				if (sender.hasPermission("tokens.removeifenough") && args[0].equalsIgnoreCase("removeifenough")) {
					sender.sendMessage(header + ChatColor.RED
							+ "Use /tokens removeifenough <player> <amount> instead!");
				}
				if (sender.hasPermission("tokens.set") && args[0].equalsIgnoreCase("set")) {
					sender.sendMessage(header + ChatColor.RED + "Use /tokens set <player> <amount> instead!");
				}
				if (sender.hasPermission("tokens.pay") && args[0].equalsIgnoreCase("pay")) {
					sender.sendMessage(header + ChatColor.RED + "Use /tokens pay <player> <amount> instead!");
				}
				// Length 2
			} else if (length == 2) {
				if (sender.hasPermission("tokens.add") && args[0].equalsIgnoreCase("add")) {
					sender.sendMessage(header + ChatColor.RED + "Use /tokens add <player> <amount> instead!");
				}
				if (sender.hasPermission("tokens.remove") && args[0].equalsIgnoreCase("remove")) {
					sender.sendMessage(header + ChatColor.RED + "Use /tokens remove <player> <amount> instead!");
				}
				if (sender.hasPermission("tokens.removeifenough") && args[0].equalsIgnoreCase("removeifenough")) {
					sender.sendMessage(header + ChatColor.RED
							+ "Use /tokens removeifenough <player> <amount> instead!");
				}
				if (sender.hasPermission("tokens.set") && args[0].equalsIgnoreCase("set")) {
					sender.sendMessage(header + ChatColor.RED + "Use /tokens set <player> <amount> instead!");
				}
				if (sender.hasPermission("tokens.pay") && args[0].equalsIgnoreCase("pay")) {
					sender.sendMessage(header + ChatColor.RED + "Use /tokens pay <player> <amount> instead!");
				}
				// Length 3
			} else if (length == 3) {
				if (sender.hasPermission("tokens.add") && args[0].equalsIgnoreCase("add")) {
					// Bukkit.getPlayer matches an online player by name and returns null
					// otherwise, so offline players cannot be targeted.
					Player t = Bukkit.getPlayer(args[1]);
					if (t != null) {
						try {
							int amount = Integer.parseInt(args[2]);
							// Example: balance 10 and /tokens add Steve 5 gives 15. The target
							// sees the new balance and the sender sees the amount added.
							int newAm = tokens.get(t) + amount;
							tokens.put(t, newAm);
							String nb = newBalance.replaceAll("%balance%", newAm + "");
							t.sendMessage(header + nb);
							String tkA = tokensAdded.replaceAll("%tokens%", amount + "");
							tkA = tkA.replaceAll("%player%", t.getName());
							sender.sendMessage(header + tkA);
						} catch (NumberFormatException ex) {
							// The raw argument is shown in quotes so the sender sees exactly what
							// failed to parse as an int.
							String nvn = nonValidNumber.replace("%amount%", "'" + args[2] + "'");
							sender.sendMessage(header + nvn);
						}
					} else {
						String ne = notExist.replace("%player%", "'" + args[1] + "'");
						sender.sendMessage(ne);
					}
				}
				if (sender.hasPermission("tokens.remove") && args[0].equalsIgnoreCase("remove")) {
					Player t = Bukkit.getPlayer(args[1]);
					if (t != null) {
						try {
							int amount = Integer.parseInt(args[2]);
							// No lower bound is applied: balance 3 minus 5 stores -2.
							int newAm = tokens.get(t) - amount;
							tokens.put(t, newAm);
							String nb = newBalance.replaceAll("%balance%", newAm + "");
							t.sendMessage(header + nb);
							String tkA = tokensRemoved.replaceAll("%tokens%", amount + "");
							tkA = tkA.replaceAll("%player%", t.getName());
							sender.sendMessage(header + tkA);
						} catch (NumberFormatException ex) {
							String nvn = nonValidNumber.replace("%amount%", "'" + args[2] + "'");
							sender.sendMessage(header + nvn);
						}
					} else {
						String ne = notExist.replace("%player%", "'" + args[1] + "'");
						sender.sendMessage(header + ne);
					}
				}
				if (sender.hasPermission("tokens.removeifenough") && args[0].equalsIgnoreCase("removeifenough")) {
					Player t = Bukkit.getPlayer(args[1]);
					if (t != null) {
						try {
							int amount = Integer.parseInt(args[2]);
							// Example: with balance 4, amount 5 is refused and amount 4 leaves 0.
							// Unlike remove, this cannot go below zero for a non-negative amount.
							if (tokens.get(t) >= amount) {
								int newAm = tokens.get(t) - amount;
								tokens.put(t, newAm);
								String nb = newBalance.replaceAll("%balance%", newAm + "");
								t.sendMessage(header + nb);
							} else {
								String tnet = targetNotEnoughTok.replaceAll("%player%", t.getName());
								// The target is told they lack tokens, while the sender gets the
								// message naming the target.
								t.sendMessage(header + notEnoughTok);
								sender.sendMessage(header + tnet);
							}
						} catch (NumberFormatException ex) {
							String nvn = nonValidNumber.replace("%amount%", "'" + args[2] + "'");
							sender.sendMessage(header + nvn);
						}
					} else {
						String ne = notExist.replace("%player%", "'" + args[1] + "'");
						sender.sendMessage(header + ne);
					}
				}
				if (sender.hasPermission("tokens.set") && args[0].equalsIgnoreCase("set")) {
					Player t = Bukkit.getPlayer(args[1]);
					if (t != null) {
						try {
							int amount = Integer.parseInt(args[2]);
							// Set replaces the balance outright, whatever it was before.
							tokens.put(t, amount);
							String nb = newBalance.replaceAll("%balance%", amount + "");
							t.sendMessage(header + nb);
							String tkA = tokensSet.replaceAll("%tokens%", amount + "");
							tkA = tkA.replaceAll("%player%", t.getName());
							sender.sendMessage(header + tkA);
						} catch (NumberFormatException ex) {
							String nvn = nonValidNumber.replace("%amount%", "'" + args[2] + "'");
							sender.sendMessage(header + nvn);
						}
					} else {
						String ne = notExist.replace("%player%", "'" + args[1] + "'");
						sender.sendMessage(ne);
					}
				}
				if (sender.hasPermission("tokens.pay") && args[0].equalsIgnoreCase("pay")) {
					// Pay debits the sender's own balance, so it needs a Player sender who has a
					// map entry.
					if (sender instanceof Player) {
						Player t = Bukkit.getPlayer(args[1]);
						if (t != null) {
							try {
								int amount = Integer.parseInt(args[2]);
								// A negative amount is rejected because it would move tokens from
								// the target to the sender.
								if (amount < 0) {
									String nvn = nonValidNumber.replace("%amount%", "'" + args[2] + "'");
									sender.sendMessage(header + nvn);
								} else if (tokens.get((Player) sender) >= amount) {
									// The sender is debited before the target's balance is read.
									// If a player pays themselves, 10 becomes 6, then 6 + 4 = 10,
									// for no net change.
									tokens.put((Player) sender, tokens.get((Player) sender) - amount);
									tokens.put(t, tokens.get(t) + amount);
									String tp = tokensPaid.replaceAll("%tokens%", amount + "");
									tp = tp.replaceAll("%player%", t.getName());
									String tr = tokensReceived.replaceAll("%tokens%", amount + "");
									tr = tr.replaceAll("%player%", sender.getName());
									// Both new balances are read after the transfer, so each side
									// is shown the stored result.
									String nb = newBalance.replaceAll("%balance%", tokens.get(t) + "");
									String nbs = newBalance.replaceAll("%balance%", tokens.get((Player) sender) + "");
									sender.sendMessage(header + tp);
									t.sendMessage(header + tr);
									t.sendMessage(header + nb);
									sender.sendMessage(header + nbs);
								} else {
									sender.sendMessage(header + notEnoughTok);
								}
							} catch (NumberFormatException ex) {
								String nvn = nonValidNumber.replace("%amount%", "'" + args[2] + "'");
								sender.sendMessage(header + nvn);
							}
						} else {
							String ne = notExist.replace("%player%", "'" + args[1] + "'");
							sender.sendMessage(header + ne);
						}
					} else {
						sender.sendMessage(header + notAPlayer);
					}
				}
			}
			return true;
		}
		return false;
	}
	
	@EventHandler
	public void join(PlayerJoinEvent e) {
		Player p = e.getPlayer();
		if (getConfig().getBoolean("MySQL.enabled")) {
			Statement statement;
			try {
				// Uses the connection opened in onEnable; a SQLException here is only printed,
				// leaving this player with no map entry.
				statement = c.createStatement();
				ResultSet res = statement.executeQuery("SELECT * FROM tokens WHERE uuid = '" + p.getUniqueId().toString() + "';");
				if (!res.next() || res.getString("uuid") == null) {
					tokens.put(p, 0);
					String cb = Balance.replaceAll("%balance%", tokens.get(p) + "");
					p.sendMessage(header + cb);
				} else {
					tokens.put(p, res.getInt("tokens"));
					String cb = Balance.replaceAll("%balance%", tokens.get(p) + "");
					p.sendMessage(header + cb);
				}
				// Closing the statement also closes its ResultSet.
				statement.close();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}	
		} else {
			// Flat-file balances live under "Data.<uuid>" in the plugin config, the same keys
			// written by leave and onDisable.
			if (getConfig().isSet("Data." + p.getUniqueId().toString())) {
				tokens.put(p, getConfig().getInt("Data." + p.getUniqueId().toString()));
				String cb = Balance.replaceAll("%balance%", tokens.get(p) + "");
				p.sendMessage(header + cb);
			} else {
				tokens.put(p, 0);
				String cb = Balance.replaceAll("%balance%", tokens.get(p) + "");
				p.sendMessage(header + cb);
			}
		}

	}

	@EventHandler
	public void leave(PlayerQuitEvent e) {
		Player p = e.getPlayer();
		if (getConfig().getBoolean("MySQL.enabled")) {
			Statement st;
			try {
				st = c.createStatement();
				st.execute("INSERT INTO tokens"
						+ " (uuid, tokens)"
						+ " VALUES ('" + p.getUniqueId().toString() + "', '" + tokens.get(p) + "')"
						+ " ON DUPLICATE KEY UPDATE tokens = '" + tokens.get(p) + "';");
				st.close();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		} else {
			getConfig().set("Data." + p.getUniqueId().toString(), tokens.get(p));
			// Saves at once, so the balance survives even if the server stops before onDisable.
			this.saveConfig();
		}
		// Removed only after saving, so the map holds online players only and keys of departed
		// Player objects do not build up.
		tokens.remove(p);
	}
}
