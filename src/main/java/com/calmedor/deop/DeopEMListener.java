/*
 * Enforces the plugin's op and game-mode rules on players. On join, an op not allowed by
 * Players.canBeOp is deopped through a console command, and Statistics.deopJoined is incremented
 * and saved. Ops also get an update notice while the plugin's updates flag is true. While
 * Stop.playersFromGM is true, game-mode changes are cancelled unless the player is in
 * Players.canBeGM or the new mode is the server default.
 */
package com.calmedor.deop;

import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;

public class DeopEMListener implements Listener{
	private DeopDem plugin;
	
	public DeopEMListener(DeopDem plugin){
		this.plugin = plugin;
	}
	
	@EventHandler 
	private void onJoin(PlayerJoinEvent event){
		Player player = event.getPlayer();
		String joined = player.getName();
		if(player.isOp()){
			if (!isAllowedOp(plugin, joined)){
				Bukkit.getServer().dispatchCommand(Bukkit.getServer().getConsoleSender(), "deop " + joined);
				plugin.getConfig().set("Statistics.deopJoined", (plugin.getConfig().getInt("Statistics.deopJoined", 0) + 1));
				plugin.saveConfig();
			}
			if(plugin.updates == true){
				player.sendMessage(ChatColor.RED + "There is an update ready for you v."+plugin.version+" get it from ");
				player.sendMessage(ChatColor.RED + "It is recommended that you download this! There could be major bug fixes and or features!");
			}
		}
	}
	
	/**
	 * Reads Players.canBeOp as either a list or a single string and compares each entry trimmed
	 * and case-insensitively, so " Steve " allows "steve". Null entries are skipped.
	 */
	public static boolean isAllowedOp(DeopDem plugin, String name){
		List<String> allowed = plugin.getConfig().isList("Players.canBeOp")
				? plugin.getConfig().getStringList("Players.canBeOp")
				: Collections.singletonList(plugin.getConfig().getString("Players.canBeOp"));
		for (String entry : allowed){
			if (entry != null && entry.trim().equalsIgnoreCase(name)){
				return true;
			}
		}
		return false;
	}
	
	@EventHandler
	private void onGM(PlayerGameModeChangeEvent event){
		Player player = event.getPlayer();
		String gmer = player.getName();
		// Exact, case-sensitive match, unlike the op check.
		boolean canBeGM = plugin.getConfig().getStringList("Players.canBeGM").contains(gmer);
		if (plugin.getConfig().getBoolean("Stop.playersFromGM") == true){
			try{
				// Blocks a switch away from the server default mode, unless the player is listed
				// in Players.canBeGM.
				if (!canBeGM && event.getNewGameMode() != (plugin.getServer().getDefaultGameMode())){
					event.setCancelled(true);
					player.sendMessage("You cannot change gamemodes!");
			}}catch (Exception e){
				return;
			}
			
		}
	}
}
