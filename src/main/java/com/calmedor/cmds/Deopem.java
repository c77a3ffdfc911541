/*
 * Walks the server's operator list and deops, through the console, each name the plugin's allow
 * check rejects. It then tells whoever ran the command how many were removed.
 */
package com.calmedor.cmds;

import com.calmedor.deop.DeopDem;
import com.calmedor.deop.DeopEMListener;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class Deopem implements CommandExecutor{
	private DeopDem plugin;
	
	public Deopem(DeopDem plugin){
		this.plugin = plugin;
	}
	
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args){
		int deopped = 0;
		for (OfflinePlayer op : Bukkit.getServer().getOperators()){
			if (!DeopEMListener.isAllowedOp(plugin, op.getName())){
				Bukkit.getServer().dispatchCommand(Bukkit.getServer().getConsoleSender(), "deop " + op.getName());
				deopped++;
			}
		}
		sender.sendMessage("Deopped " + deopped + " ops.");
		// Always true, so Bukkit never prints the command's usage text, even when nobody was
		// deopped.
		return true;
	}
}
