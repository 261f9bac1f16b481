/*
 * Checks TokenCore end to end. Each test starts a host in a temporary folder and types join, quit,
 * kick, console and player lines. It then compares the printed text, the config.yml file or the
 * plug-in's own state. The start and type helpers drain the shared buffer after every step, so
 * each assertion covers only that step. The AfterEach stop disables the plug-in, which writes the
 * balances of players still online to the file.
 */
package com.quavavan.tokens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Drives TokenCore through the stand-in host as the start command does, with balances in config.yml
class TokenCoreTest {
	/**
	 * The UUID the host gives a player named Alice, used as the key of her balance under Data.
	 */
	static final String ALICE = "10920508-d5d8-3eed-93d2-92f193afe7d7";

	@TempDir
	File dir;
	/**
	 * The host prints into this buffer through an autoflushing PrintStream, so output() sees every
	 * line at once.
	 */
	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	Server server;
	TokenCore plugin;

	// A new host in the temporary folder; the lines before the enable are typed while TokenCore is not loaded
	String start(String... before) throws Exception {
		server = new Server(dir, new PrintStream(out, true));
		type(before);
		// The cast keeps the instance so tests can read its tokens map and call its public methods
		// directly.
		plugin = (TokenCore) server.enable();
		return output();
	}

	String type(String... lines) throws Exception {
		for (String line : lines) {
			server.type(line);
		}
		return output();
	}

	/**
	 * Returns and clears everything printed since the last call.
	 */
	String output() {
		String printed = out.toString();
		out.reset();
		return printed;
	}

	String config() throws Exception {
		return Files.readString(new File(dir, "plugins/TokenCore/config.yml").toPath());
	}

	@AfterEach
	void stop() {
		// Calling this on a host that a test already stopped does nothing, since the host only
		// disables a plug-in it still holds.
		server.stop();
	}

	@Test
	void enableWritesTheDefaultsAndLoadsThePlayersOnline() throws Exception {
		Files.createDirectories(new File(dir, "plugins/TokenCore").toPath());
		// The balance is written before the first enable, so the later checks show the defaults
		// were merged in without losing it.
		Files.writeString(new File(dir, "plugins/TokenCore/config.yml").toPath(), "Data:\n  " + ALICE + ": 4\n");
		// Alice joined before the enable, so this message comes from the plug-in loading players
		// already online.
		assertEquals("[Alice] [Tokens] You have 4 tokens.\n", start("join Alice"));
		assertTrue(config().contains("NoPermissionMessage: '&cYou do not have permission to do that.'"));
		assertTrue(config().contains("enabled: false"));
	}

	@Test
	void helpMenu() throws Exception {
		start("join Alice");
		assertTrue(type("Alice: /tokens").startsWith("[Alice] ------Token Help Menu------\n"));
	}

	@Test
	void infoShowsTheOwnBalanceAndRefusesTheConsole() throws Exception {
		start("join Alice");
		assertEquals("[Alice] [Tokens] You have 0 tokens.\n", type("Alice: /tokens info"));
		// A line without the NAME: / form is a console command.
		assertEquals("[Tokens] Only a player can do that.\n", type("tokens info"));
	}

	@Test
	void addRemoveAndSetChangeTheBalance() throws Exception {
		start("join Alice");
		assertEquals("[Alice] [Tokens] Your new balance is 10 tokens.\n[Tokens] Added 10 tokens to Alice.\n", type("tokens add Alice 10"));
		assertEquals("[Alice] [Tokens] Your new balance is 7 tokens.\n[Tokens] Removed 3 tokens from Alice.\n", type("tokens remove Alice 3"));
		// The lower-case name still finds Alice, because the host keys players by lower-cased
		// name.
		assertEquals("[Alice] [Tokens] Your new balance is 2 tokens.\n[Tokens] Set the tokens of Alice to 2.\n", type("tokens set alice 2"));
		assertEquals("[Tokens] 'x' is not a valid number.\n", type("tokens set Alice x"));
		assertEquals("[Tokens] The player 'Carl' does not exist or is not online.\n", type("tokens remove Carl 1"));
	}

	@Test
	void payMovesTokensWhenThePayerHasEnough() throws Exception {
		start("join Alice", "join Bob");
		type("tokens set Alice 5");
		assertEquals("[Alice] [Tokens] You paid 3 tokens to Bob.\n[Bob] [Tokens] You received 3 tokens from Alice.\n"
				+ "[Bob] [Tokens] Your new balance is 3 tokens.\n[Alice] [Tokens] Your new balance is 2 tokens.\n", type("Alice: /tokens pay Bob 3"));
		assertEquals("[Alice] [Tokens] You do not have enough tokens.\n", type("Alice: /tokens pay Bob 3"));
		// Zero is refused as a number for pay.
		assertEquals("[Alice] [Tokens] '0' is not a valid number.\n", type("Alice: /tokens pay Bob 0"));
		assertEquals("[Tokens] Only a player can do that.\n", type("tokens pay Bob 1"));
	}

	@Test
	void removeIfEnoughRunsTheCommandAsConsoleOnlyWhenThePlayerHasEnough() throws Exception {
		start("join Bob");
		type("tokens set Bob 3");
		// The command runs before the removal. Bob goes from 3 up to 4 through add %player% 1 with
		// %player% replaced by Bob, then 2 are removed to leave 2.
		assertEquals("[Bob] [Tokens] Your new balance is 4 tokens.\n[Tokens] Added 1 tokens to Bob.\n[Bob] [Tokens] Your new balance is 2 tokens.\n",
				type("tokens removeifenough Bob 2 tokens add %player% 1"));
		// With 2 left and 3 asked for, neither the command nor the removal happens.
		assertEquals("[Bob] [Tokens] You do not have enough tokens.\n[Tokens] Bob does not have enough tokens.\n",
				type("tokens removeifenough Bob 3 tokens add %player% 1"));
	}

	@Test
	void usageHintsAndMissingPermissions() throws Exception {
		start("join Bob");
		assertEquals("[Tokens] Use /tokens add <player> <amount> instead!\n", type("tokens add"));
		assertEquals("[Tokens] Use /tokens removeifenough <player> <amount> <command (without a /)>\n", type("tokens removeifenough Bob 1"));
		// The console holds every permission, but a player has only the nodes whose plugin.yml
		// default is true.
		assertEquals("[Bob] [Tokens] You do not have permission to do that.\n", type("Bob: /tokens add Bob 5"));
		assertEquals("[Bob] [Tokens] You do not have permission to do that.\n", type("Bob: /tokens remove Bob"));
		// Bob may pay: a two-argument pay only gets its hint, not the add and remove refusals
		assertEquals("[Bob] [Tokens] Use /tokens pay <player> <amount> instead!\n", type("Bob: /tokens pay Bob"));
	}

	@Test
	void joinQuitKickAndDisableKeepTheBalanceInTheConfig() throws Exception {
		start("join Alice", "join Bob");
		type("tokens add Alice 6", "tokens add Bob 2", "quit Alice");
		assertTrue(config().contains(ALICE + ": 6"));
		// Alice's 6 is already in the file after her quit; this line adds Bob's 1 and then kicks
		// him.
		type("tokens add Bob 1", "kick Bob", "join Carl", "tokens add Carl 9");
		// Bob's key, holding the 2 + 1 = 3 that was written when he was kicked.
		assertTrue(config().contains("faa5dca3-c3d4-354b-ae1b-dde9e5a14b3b: 3"));
		// Players who left are no longer held
		assertEquals(1, plugin.tokens.size());
		server.stop();
		// Carl's 9 reaches the file only when the plug-in is disabled.
		assertTrue(config().contains(": 9"));
		// A fresh host reads the file again, and Alice joining after the enable gets her saved 6.
		start();
		assertEquals("[Alice] [Tokens] You have 6 tokens.\n", type("join Alice"));
	}

	@Test
	void publicCallsForOtherPlugins() throws Exception {
		start("join Alice");
		Player alice = server.getPlayer("Alice");
		plugin.addTokens(alice, 5);
		plugin.removeTokens(alice, 1);
		// Trace: 0 + 5 - 1 = 4, so removing 5 fails and leaves 4, and removing 4 succeeds and
		// leaves 0.
		assertFalse(plugin.removeIfEnoughTokens(alice, 5));
		assertTrue(plugin.removeIfEnoughTokens(alice, 4));
		plugin.setTokens(alice, 8);
		assertEquals(8, plugin.getTokens(alice));
		assertEquals("[Alice] [Tokens] You have 8 tokens.\n", type("Alice: /tokens info"));
		server.stop();
		// The value from setTokens is in the file once the plug-in is disabled.
		assertTrue(config().contains(ALICE + ": 8"));
	}
}
