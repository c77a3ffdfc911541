/*
 * Cancels "op NAME" commands typed by players or the console when the config forbids them. Both
 * handlers pass the raw command text to one shared check and keep any cancellation made earlier by
 * other listeners.
 */
package com.calmedor.deop;

import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;

public class Dopz implements Listener{
	private DeopDem plugin;
	
	public Dopz(DeopDem plugin){
		this.plugin = plugin;
	}
	
	@EventHandler
	private void onPlayerOp(PlayerCommandPreprocessEvent event){
		// substring(1) drops the leading slash of a player's command. Players are never blocked
		// outright, only by the allow check.
		event.setCancelled(event.isCancelled() || stopOp(event.getPlayer(), event.getMessage().substring(1), false));
	}
	
	@EventHandler
	private void onConsoleOp(ServerCommandEvent event){
		// When Stop.consoleOpping is true, every console op with a name is refused, even for
		// allowed names.
		event.setCancelled(event.isCancelled() || stopOp(event.getSender(), event.getCommand(), plugin.getConfig().getBoolean("Stop.consoleOpping")));
	}
	
	// True, and the sender told why, when "op NAME" must not run.
	private boolean stopOp(CommandSender sender, String command, boolean stopAll){
		// Trims, then splits on runs of spaces, so " op   Bob" gives [op, Bob]. A bare "op" has
		// one part and is let through.
		String[] args = command.trim().split(" +");
		if (args.length < 2 || !args[0].equalsIgnoreCase("op")){
			return false;
		}
		if (stopAll){
			sender.sendMessage("The console cannot op players!");
			return true;
		}
		if (plugin.getConfig().getBoolean("Stop.oppingNonAllowedOps") && !DeopEMListener.isAllowedOp(plugin, args[1])){
			sender.sendMessage(args[1] + " may not be op!");
			return true;
		}
		return false;
	}
}
