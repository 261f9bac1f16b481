/*
 * Stand-in for the Bukkit server, the host program (not a real Minecraft server): it loads the plug-in that
 * plugin.yml names, lets players join, quit and be kicked, and runs typed commands, with only what TokenCore
 * and Core call. The start (main) reads one line at a time from standard input until "stop":
 * "join NAME", "quit NAME", "kick NAME", "NAME: /command ..." typed by a player, any other line a console command.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
	private static final Pattern TYPED = Pattern.compile("(join|quit|kick) (\\w+)|(\\w+): /(.*)");

	private final File folder;
	private final PrintStream out;
	private final Map<String, Object> description;
	final Map<String, Player> players = new LinkedHashMap<>();
	private final List<Handler> handlers = new ArrayList<>();
	private JavaPlugin plugin;

	private record Handler(Listener listener, Method method) {
	}

	private final CommandSender console = new CommandSender() {
		public String getName() {
			return "CONSOLE";
		}

		public boolean hasPermission(String name) {
			return true;
		}

		public void sendMessage(String message) {
			print(message);
		}
	};

	private class OnlinePlayer implements Player {
		private final String name;

		OnlinePlayer(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		// The UUID an offline-mode server gives
		public UUID getUniqueId() {
			return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
		}

		// plugin.yml's defaults: true for everyone; op, and any node not listed, for no player
		public boolean hasPermission(String node) {
			Map<?, ?> permission = (Map<?, ?>) ((Map<?, ?>) description.get("permissions")).get(node);
			return permission != null && Boolean.TRUE.equals(permission.get("default"));
		}

		public void sendMessage(String message) {
			print("[" + name + "] " + message);
		}
	}

	public Server(File folder, PrintStream out) {
		this.folder = folder;
		this.out = out;
		description = new Yaml().load(Server.class.getClassLoader().getResourceAsStream("plugin.yml"));
		Bukkit.server = this;
	}

	private void print(String message) {
		out.println(message.replaceAll("\u00A7[0-9a-fk-or]", ""));
	}

	public File getPluginFolder() {
		return new File(folder, "plugins/" + description.get("name"));
	}

	// The stand-in server is its own plug-in manager
	public Server getPluginManager() {
		return this;
	}

	public void registerEvents(Listener listener, JavaPlugin plugin) {
		for (Method method : listener.getClass().getMethods()) {
			if (method.isAnnotationPresent(EventHandler.class)) {
				handlers.add(new Handler(listener, method));
			}
		}
	}

	public void disablePlugin(JavaPlugin plugin) {
		// Bukkit skips a plug-in that is already disabled; this runs onDisable on every call.
		this.plugin = null;
		plugin.onDisable();
		handlers.clear();
	}

	private void callEvent(PlayerEvent event) throws ReflectiveOperationException {
		for (Handler handler : new ArrayList<>(handlers)) {
			if (handler.method().getParameterTypes()[0].isInstance(event)) {
				handler.method().invoke(handler.listener(), event);
			}
		}
	}

	public Player getPlayer(String name) {
		return players.get(name.toLowerCase());
	}

	public CommandSender getConsoleSender() {
		return console;
	}

	public boolean dispatchCommand(CommandSender sender, String commandLine) {
		String[] words = commandLine.trim().split("\\s+");
		String name = words[0].toLowerCase();
		if (plugin != null && ((Map<?, ?>) description.get("commands")).containsKey(name)) {
			// Bukkit also looks up aliases and, when onCommand returns false, sends plugin.yml's
			// usage if one is set; this does neither.
			return plugin.onCommand(sender, new Command(name), words[0], Arrays.copyOfRange(words, 1, words.length));
		}
		sender.sendMessage("Unknown command: " + commandLine);
		return false;
	}

	// Builds the plug-in from plugin.yml's main and enables it; the plug-in stays disabled if its onEnable disables it
	public JavaPlugin enable() throws ReflectiveOperationException {
		JavaPlugin loaded = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin = loaded;
		loaded.onEnable();
		return loaded;
	}

	public void stop() {
		if (plugin != null) {
			disablePlugin(plugin);
		}
	}

	// One typed line
	public void type(String line) throws ReflectiveOperationException {
		Matcher typed = TYPED.matcher(line.trim());
		if (!typed.matches()) {
			dispatchCommand(console, line);
			return;
		}
		String name = typed.group(2) != null ? typed.group(2) : typed.group(3);
		if ("join".equals(typed.group(1))) {
			players.put(name.toLowerCase(), new OnlinePlayer(name));
			callEvent(new PlayerJoinEvent(getPlayer(name)));
			return;
		}
		Player player = getPlayer(name);
		if (player == null) {
			print(name + " is not online");
		} else if (typed.group(4) != null) {
			dispatchCommand(player, typed.group(4));
		} else {
			if ("kick".equals(typed.group(1))) {
				callEvent(new PlayerKickEvent(player));
			}
			callEvent(new PlayerQuitEvent(player));
			players.remove(name.toLowerCase());
		}
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server(new File("."), System.out);
		server.enable();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
			try {
				server.type(line);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		server.stop();
	}
}
