/*
 * Loads the built plugin jar into a mocked Server backed by a real SimplePluginManager and
 * SimpleCommandMap, then drives it with events and commands. Each test calls enable, sometimes
 * after writing a config.yml into the plugin's data folder. It then checks saved files, sent
 * messages and console dispatches on the shared static server mock.
 */
package com.calmedor.deop;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.io.File;
import java.nio.file.*;
import java.util.*;
import java.util.logging.*;

import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.configuration.file.*;
import org.bukkit.entity.*;
import org.bukkit.event.*;
import org.bukkit.event.player.*;
import org.bukkit.event.server.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.*;
import org.junit.*;
import org.junit.rules.*;

/** Loads target/DeopDem.jar through Bukkit; a logged error fails. */
public class DeopDemIT{
	/**
	 * NOW carries the update marker that the plugin leaves as is. OLD uses an older key and is the
	 * config the migration test expects to be rewritten.
	 */
	static final String NOW = "Updates: {DoNOTCHANGE: 2}\n", OLD = "Do Not Change Version: 1\nPlayers: {canBeOp: Bob}\nStop: {consoleOpping: true}\n";
	static Server server = mock(Server.class);
	static ConsoleCommandSender console = mock(ConsoleCommandSender.class);
	static SimpleCommandMap commands;
	static{
		Logger log = Logger.getLogger("DeopDemIT");
		log.setFilter(r -> {
			if (r.getLevel() == Level.SEVERE) throw new AssertionError(r.getMessage(), r.getThrown());
			return true;
		});
		when(server.getLogger()).thenReturn(log);
		when(server.getConsoleSender()).thenReturn(console);
		when(server.getDefaultGameMode()).thenReturn(GameMode.SURVIVAL);
		// Reads the commands field at call time, so lookups always hit the map built by the latest
		// enable.
		when(server.getPluginCommand(anyString())).thenAnswer(i -> commands.getCommand(i.getArgument(0)));
		Bukkit.setServer(server);
	}
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	SimplePluginManager manager;
	JavaPlugin plugin;

	void enable(String config) throws Exception{
		// Drops listeners and server call counts left by any earlier enable in the same test. This
		// way each event reaches only the newest plugin and verify counts start fresh.
		HandlerList.unregisterAll();
		clearInvocations(server);
		manager = new SimplePluginManager(server, commands = new SimpleCommandMap(server));
		manager.registerInterface(JavaPluginLoader.class);
		when(server.getPluginManager()).thenReturn(manager);
		File jar = new File(tmp.getRoot(), "DeopDem.jar");
		// TemporaryFolder is new for each test, so the jar is copied once per test and reused by
		// later enables.
		if (!jar.exists()) Files.copy(new File("target/DeopDem.jar").toPath(), jar.toPath());
		// With null, no file is written, so the config already on disk, if any, is what the plugin
		// sees.
		if (config != null) Files.write(file("config.yml").toPath(), config.getBytes());
		manager.enablePlugin(plugin = (JavaPlugin) manager.loadPlugin(jar));
	}
	File file(String name){
		File f = new File(tmp.getRoot(), "DeopDem/" + name);
		f.getParentFile().mkdirs();
		return f;
	}
	String text(File file) throws Exception{
		return new String(Files.readAllBytes(file.toPath()));
	}
	YamlConfiguration saved(String name){
		return YamlConfiguration.loadConfiguration(file(name));
	}
	Player op(String name){
		Player p = mock(Player.class);
		when(p.getName()).thenReturn(name);
		when(p.isOp()).thenReturn(true);
		return p;
	}
	<T extends Event> T call(T event){
		manager.callEvent(event);
		return event;
	}

	@Test public void enableWritesDefaultConfigAndDeopem() throws Exception{
		enable(null);
		assertEquals(text(new File("src/main/resources/config.yml")), text(file("config.yml")));
		// The deopem executor must be a separate object, not the plugin itself.
		assertNotSame(plugin, ((PluginCommand) commands.getCommand("deopem")).getExecutor());
	}

	@Test public void migratesOutdatedConfigOnceAndOnlyWithBackup() throws Exception{
		enable(OLD);
		enable(null);
		assertTrue(saved("badconfig.yml").contains("Do Not Change Version"));
		YamlConfiguration c = saved("config.yml");
		assertEquals(Arrays.asList(2, "Bob", true, true), Arrays.asList(c.get("Updates.DoNOTCHANGE"), c.get("Players.canBeOp"), c.get("Stop.consoleOpping"), c.get("Stop.oppingNonAllowedOps")));
		file("badconfig.yml").delete();
		// A directory at the backup path stops the backup from being written. The outdated config
		// must then stay byte for byte as written.
		file("badconfig.yml").mkdir();
		enable(OLD);
		assertEquals(OLD, text(file("config.yml")));
	}

	@Test public void dopzStopsOpOfNamesNotAllowed() throws Exception{
		// consoleOpping true cancels a console op even for the allowed Bob.
		enable(NOW + "Players: {canBeOp: [Bob]}\nStop: {consoleOpping: true, oppingNonAllowedOps: false}");
		assertTrue(call(new ServerCommandEvent(console, "op Bob")).isCancelled());
		enable(NOW + "Players: {canBeOp: [Bob]}");
		assertTrue(call(new PlayerCommandPreprocessEvent(op("Al"), "/op Stranger", null)).isCancelled());
		// The allow check ignores case: bob matches Bob.
		assertFalse(call(new PlayerCommandPreprocessEvent(op("Al"), "/op bob", null)).isCancelled());
	}

	@Test public void deopemAndJoinDeopOpsNotAllowed() throws Exception{
		// A padded string in place of a list still allows Bob. deopJoined starts at 3, and the one
		// deopped join, Al's, makes it 4.
		enable(NOW + "Players: {canBeOp: ' bob '}\nStatistics: {deopJoined: 3}");
		plugin.getClass().getField("updates").setBoolean(plugin, true);
		Player al = op("Al"), bob = op("Bob");
		call(new PlayerJoinEvent(al, ""));
		call(new PlayerJoinEvent(bob, ""));
		verify(server).dispatchCommand(console, "deop Al");
		assertEquals(4, saved("config.yml").getInt("Statistics.deopJoined"));
		verify(al).sendMessage(contains("update ready"));
		when(server.getOperators()).thenReturn(new HashSet<OfflinePlayer>(Arrays.asList(al, bob)));
		commands.dispatch(console, "deopem");
		// Al is deopped twice, once on his join and once by deopem, with no clearInvocations in
		// between.
		verify(server, times(2)).dispatchCommand(console, "deop Al");
		verify(server, never()).dispatchCommand(console, "deop Bob");
		verify(console).sendMessage("Deopped 1 ops.");
	}

	/**
	 * Only players not in canBeGM are locked, and only while playersFromGM is set. A move to
	 * SURVIVAL and Gary's changes still pass.
	 */
	@Test public void gameModeLock() throws Exception{
		enable(NOW + "Players: {canBeGM: [Gary]}\nStop: {playersFromGM: true}");
		Player al = op("Al");
		assertTrue(call(new PlayerGameModeChangeEvent(al, GameMode.CREATIVE)).isCancelled());
		verify(al).sendMessage("You cannot change gamemodes!");
		assertFalse(call(new PlayerGameModeChangeEvent(al, GameMode.SURVIVAL)).isCancelled());
		assertFalse(call(new PlayerGameModeChangeEvent(op("Gary"), GameMode.CREATIVE)).isCancelled());
		enable(NOW);
		assertFalse(call(new PlayerGameModeChangeEvent(al, GameMode.CREATIVE)).isCancelled());
	}
}
