package com.calmedor.deop;

import com.calmedor.cmds.Deopem;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class DeopDem extends JavaPlugin{
	public boolean updates = false;
	public String version = "";
	Logger log = Bukkit.getLogger();
	
	public void onEnable(){
		this.loadConfig();
		if(getConfig().getBoolean("Stop.oppingNonAllowedOps") || getConfig().getBoolean("Stop.consoleOpping")){
			getServer().getPluginManager().registerEvents(new Dopz(this), this);
			log.info("Random Debug Message FOR FUN JUST TO LET ME KNOW THIS IS WORKING LOLZ");
		}
		Bukkit.getServer().getPluginManager().registerEvents(new DeopEMListener(this), this);		
		getCommand("deopem").setExecutor(new Deopem(this));		
	}
	/**
	 * Runs before anything reads the config, so the listeners and command see the migrated one.
	 */
	public void loadConfig(){
		File file = new File(getDataFolder() + File.separator + "config.yml");
		if (!file.exists())
			saveDefaultConfig();
		else {
			File backup;
			FileConfiguration config = YamlConfiguration.loadConfiguration(file);
			// Outdated config layouts are backed up and migrated
			if (config.contains("Do Not Change Version")
					|| config.getInt("Updates.DoNOTCHANGE", 1) == 1) {
				// The old file is removed before migrating so saveDefaultConfig in updateConfig
				// writes a fresh default; its contents first go to badconfig.yml.
				backup = new File(getDataFolder() + File.separator + "badconfig.yml"); // Bad Config
				try {
					config.save(backup);
					file.delete();
					// Runs only when the backup is in place; a failed save leaves config.yml as it was.
					updateConfig();
				} catch (IOException e) {}
		}}}
	private void updateConfig(){
		File backup = new File(getDataFolder() + File.separator + "badconfig.yml");
		FileConfiguration oldC = YamlConfiguration.loadConfiguration(backup);
		// saveDefaultConfig does not overwrite an existing file, which is why the old config.yml
		// was deleted first.
		this.saveDefaultConfig();
		oldC.setDefaults(getConfig()); // keys missing in the backup keep the defaults
		getConfig().set("Players.canBeOp",      oldC.getStringList("Players.canBeOp"));
		if (oldC.isString("Players.canBeOp"))
			getConfig().set("Players.canBeOp", oldC.get("Players.canBeOp"));
		getConfig().set("Players.canBeGM",      oldC.getStringList("Players.canBeGM"));
		getConfig().set("Stop.oppingNonAllowedOps", oldC.getBoolean("Stop.oppingNonAllowedOps"));
		getConfig().set("Stop.consoleOpping", oldC.getBoolean("Stop.consoleOpping"));
		saveConfig();
}}
