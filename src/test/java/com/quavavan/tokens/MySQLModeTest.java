/*
 * Runs TokenCore with MySQL switched on against a live database. Each test writes its own
 * config.yml, starts a host in a temporary folder and compares everything the players and the
 * console were shown.
 */
package com.quavavan.tokens;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Against the MariaDB that .ci/run starts, with the database and user that config.yml's defaults name
class MySQLModeTest {
	@TempDir
	File dir;
	final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/**
	 * Writes config.yml with MySQL enabled plus the extra keys in mysql, which must be indented
	 * two spaces to sit under MySQL. It then types the before lines while no plug-in is loaded and
	 * enables the plug-in last.
	 */
	Server start(String mysql, String... before) throws Exception {
		Files.createDirectories(new File(dir, "plugins/TokenCore").toPath());
		Files.writeString(new File(dir, "plugins/TokenCore/config.yml").toPath(), "MySQL:\n  enabled: true\n" + mysql);
		Server server = new Server(dir, new PrintStream(out, true));
		for (String line : before) {
			server.type(line);
		}
		server.enable();
		return server;
	}

	@Test
	void balancesRoundTripThroughTheTable() throws Exception {
		Server server = start("", "join Alice");
		for (String line : new String[] {"tokens set Alice 7", "quit Alice", "join Alice", "join Bob", "tokens set Bob 4"}) {
			server.type(line);
		}
		server.stop();
		// Drops the first host's output, so the assertion sees only what the second host prints
		// for Alice and Bob.
		out.reset();
		start("", "join Alice", "join Bob").stop();
		assertEquals("[Alice] [Tokens] You have 7 tokens.\n[Bob] [Tokens] You have 4 tokens.\n", out.toString());
	}

	@Test
	void aFailedConnectionDisablesThePlugin() throws Exception {
		Server server = start("  password: wrong\n");
		server.type("join Alice");
		server.type("tokens");
		// No message follows the join, and tokens gets the host's unknown-command reply, because
		// the plug-in is no longer loaded after its failed enable.
		assertEquals("[Tokens] Connection failed, disabeling...\nUnknown command: tokens\n", out.toString());
	}
}
