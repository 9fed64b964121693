/*
 * Runs a timed whack-a-mole game in a 54-slot chest menu and keeps per-player scores and a
 * five-place leaderboard in the plugin config. The wam command opens a game and starts two tasks:
 * a repeating task that redraws one mole among dirt every SpeedOfMole ticks, and a one-shot task
 * that ends the game after 200 ticks. A click on the mole, handled by onInventoryClick, adds a
 * point and redraws at once. At the end the score becomes LastScore, may raise HighScore, and
 * HighScore is then placed on the leaderboard through moveDown. gameInvs and timer tie each player
 * to their game inventory and its redraw task; both are filled when a game starts and emptied when
 * it ends.
 */
package me.zaltevex.whackamole;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.SkullType;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener{
	
	/**
	 * A player has an entry here only while a game is running for them. It is the check that stops
	 * a second game from starting, and it is removed when the game-ending task runs.
	 */
	Map<Player, Inventory> gameInvs = new HashMap<Player, Inventory>();

	public void onEnable(){
		Bukkit.getPluginManager().registerEvents(this, this);
		Bukkit.getLogger().log(Level.WARNING, "Loading Config");
		// When the Prefix key is absent, the defaults are copied into the config and written to
		// disk; otherwise the file on disk is read again.
		if(!(getConfig().isSet("Prefix"))){
			getConfig().options().copyDefaults(true);
			saveConfig();
		}else{
			reloadConfig();
		}
		Bukkit.getLogger().log(Level.WARNING, "Config Loaded");
		Bukkit.getLogger().log(Level.INFO, "Whack A Mole Can Now Be Played");

	}

	public void onDisable(){
		Bukkit.getLogger().log(Level.WARNING, "Loading Config");
		Bukkit.getLogger().log(Level.WARNING, "Config Loaded");
		Bukkit.getLogger().log(Level.INFO, "Whack A Mole Can Now Be Played");
	}

	/**
	 * Read once, when the plugin object is built, so a later reloadConfig does not change the
	 * prefix used in messages.
	 */
	String prefix = getConfig().getString("Prefix");
	/**
	 * Holds the scheduler id of each playing player's repeating redraw task, so the game-ending
	 * task can cancel it.
	 */
	public Map<Player, Integer> timer = new HashMap<Player, Integer>();
	@SuppressWarnings("deprecation")
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args){
		// Only a player can play, see the leaderboard or be told of a reload.
		if(!(sender instanceof Player)){
			sender.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + "Only players can use this."));
			return true;
		}
		final Player player = (Player) sender;
		if(cmd.getName().equalsIgnoreCase("wam")){
			// With no arguments the command starts a game, unless one is already running for this
			// player.
			if(args.length == 0){
				if(gameInvs.containsKey(player)){
					player.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + getConfig().getString("AlreadyPlaying")));
				}else{
					gameInvs.put(player, Bukkit.createInventory(null, 54, ChatColor.translateAlternateColorCodes('&', getConfig().getString("MenuName"))));
					final Inventory wma = gameInvs.get(player);
					player.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + "Opening game."));
					player.openInventory(wma);
					
					// Each missing leaderboard rank is set to the marker NoOne, which the
					// leaderboard view tests to show an empty place.
					if(!getConfig().isSet("LeaderBoard.1")){
						getConfig().set("LeaderBoard.1", "NoOne");
					}
					if(!getConfig().isSet("LeaderBoard.2")){
						getConfig().set("LeaderBoard.2", "NoOne");
					}
					if(!getConfig().isSet("LeaderBoard.3")){
						getConfig().set("LeaderBoard.3", "NoOne");
					}
					if(!getConfig().isSet("LeaderBoard.4")){
						getConfig().set("LeaderBoard.4", "NoOne");
					}
					if(!getConfig().isSet("LeaderBoard.5")){
						getConfig().set("LeaderBoard.5", "NoOne");
					}
					
					// A first-time player gets all three score keys set to 0, so the later getInt
					// reads and comparisons start from zero.
					if(!(getConfig().isSet(player.getName()))){
						getConfig().set(player.getName() + ".Score", 0);
						getConfig().set(player.getName() + ".LastScore", 0);
						getConfig().set(player.getName() + ".HighScore", 0);
					}
					// Each game starts at Score 0, even after a game that a server stop cut short.
					getConfig().set(player.getName() + ".Score", 0);
					// Runs once, 200 ticks after the game opens (ten seconds at the normal 20
					// ticks a second). The redraw task's id is put into timer further down in this
					// same call, before this task can run, so timer.remove finds it here.
					Bukkit.getScheduler().runTaskLater(this, new Runnable() {
						public void run() {
							player.closeInventory();
							Bukkit.getScheduler().cancelTask(timer.remove(player));
							gameInvs.remove(player);
							// The finished game's Score is kept as LastScore before Score is reset
							// to 0 in either branch below.
							getConfig().set(player.getName() + ".LastScore", getConfig().getInt(player.getName() + ".Score"));
							if(getConfig().getInt(player.getName() + ".LastScore") > getConfig().getInt(player.getName() + ".HighScore")){
								getConfig().set(player.getName() + ".HighScore", getConfig().getInt(player.getName() + ".LastScore"));
								player.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + getConfig().getString("BeatHighScoreMSG")));
								getConfig().set(player.getName() + ".Score", 0);
								saveConfig();
								
								// The console runs the configured reward command with %user%
								// replaced by the player's name; it only runs when the high score
								// was beaten.
								Bukkit.dispatchCommand(Bukkit.getConsoleSender(), getConfig().getString("BeatScoreCommand").replace("%user%", player.getName()));
							}else{
								player.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + getConfig().getString("NotBeatHighScoreMSG")));
								getConfig().set(player.getName() + ".Score", 0);
								saveConfig();
							}
							//Set Leader Board
							if(getConfig().getInt(player.getName() + ".HighScore") > getConfig().getInt("LeaderBoard.1.Score")){
								moveDown(1, player.getName());
								getConfig().set("LeaderBoard.1.Score", getConfig().getInt(player.getName() + ".HighScore"));
								getConfig().set("LeaderBoard.1.Player", player.getName());
								saveConfig();
							} else if(getConfig().getInt(player.getName() + ".HighScore") > getConfig().getInt("LeaderBoard.2.Score")
									&& !player.getName().equals(getConfig().getString("LeaderBoard.1.Player"))){
								moveDown(2, player.getName());
								getConfig().set("LeaderBoard.2.Score", getConfig().getInt(player.getName() + ".HighScore"));
								getConfig().set("LeaderBoard.2.Player", player.getName());
								saveConfig();
							} else if(getConfig().getInt(player.getName() + ".HighScore") > getConfig().getInt("LeaderBoard.3.Score")
									&& !player.getName().equals(getConfig().getString("LeaderBoard.2.Player"))
									&& !player.getName().equals(getConfig().getString("LeaderBoard.1.Player"))){
								moveDown(3, player.getName());
								getConfig().set("LeaderBoard.3.Score", getConfig().getInt(player.getName() + ".HighScore"));
								getConfig().set("LeaderBoard.3.Player", player.getName());
								saveConfig();
							} else if(getConfig().getInt(player.getName() + ".HighScore") > getConfig().getInt("LeaderBoard.4.Score")
									&& !player.getName().equals(getConfig().getString("LeaderBoard.3.Player"))
									&& !player.getName().equals(getConfig().getString("LeaderBoard.2.Player"))
									&& !player.getName().equals(getConfig().getString("LeaderBoard.1.Player"))){
								moveDown(4, player.getName());
								getConfig().set("LeaderBoard.4.Score", getConfig().getInt(player.getName() + ".HighScore"));
								getConfig().set("LeaderBoard.4.Player", player.getName());
								saveConfig();
							} else if(getConfig().getInt(player.getName() + ".HighScore") > getConfig().getInt("LeaderBoard.5.Score")
									&& !player.getName().equals(getConfig().getString("LeaderBoard.4.Player"))
									&& !player.getName().equals(getConfig().getString("LeaderBoard.3.Player"))
									&& !player.getName().equals(getConfig().getString("LeaderBoard.2.Player"))
									&& !player.getName().equals(getConfig().getString("LeaderBoard.1.Player"))){
								// Rank 5 is written over directly; there is no lower rank to move
								// its old holder into.
								getConfig().set("LeaderBoard.5.Score", getConfig().getInt(player.getName() + ".HighScore"));
								getConfig().set("LeaderBoard.5.Player", player.getName());
								saveConfig();
							}
						}
					}, 200);
					// The task id is kept in timer under the player, so the end of this game
					// cancels this game's repeating redraw.
					timer.put(player, Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
						public void run() {
							Random random = new Random();
							wma.clear();
							// The mole goes into a random slot from 0 to 53 of the freshly cleared
							// menu.
							wma.setItem(random.nextInt(54), getItem(ChatColor.translateAlternateColorCodes('&', getConfig().getString("MoleName")), Material.LEATHER));
							
							// The 53 passes fill every slot left empty, so the 54 slots hold
							// exactly one mole and 53 dirt.
							for(int i = 0; i < 53; i++){
								wma.setItem(wma.firstEmpty(), getItem(ChatColor.translateAlternateColorCodes('&', getConfig().getString("GroundName")), Material.DIRT));
							}
						}
					}, 0, getConfig().getInt("SpeedOfMole")));
				}
			}
			// Only leaderboard and reload are acted on; any other argument does nothing, yet the
			// command still returns true.
			if(args.length > 0){
				if(args[0].equalsIgnoreCase("leaderboard")){
					// lead is one inventory shared by all players, so it is cleared and rebuilt
					// from the config each time a player asks to see it.
					lead.clear();
						if(!(getConfig().getString("LeaderBoard.1").equals("NoOne"))){
							List<String> score = new ArrayList<String>();
							score.add(ChatColor.GRAY + "Score: " + getConfig().getInt("LeaderBoard.1.Score"));
							// A player-skull item; its owner name decides which player's face is
							// shown.
							ItemStack head = new ItemStack(Material.SKULL_ITEM, 1, (short) SkullType.PLAYER.ordinal());
							SkullMeta meta = (SkullMeta) head.getItemMeta();
							meta.setOwner(getConfig().getString("LeaderBoard.1.Player"));
							meta.setDisplayName(ChatColor.GREEN + "1: " + getConfig().getString("LeaderBoard.1.Player"));
							meta.setLore(score);
							head.setItemMeta(meta);
							// Rank 1 sits in the middle slot 4, ranks 2 and 3 go in slots 0 and 2
							// to its left, and ranks 4 and 5 go in slots 6 and 8 to its right.
							lead.setItem(4, head);
						}else{
							List<String> score = new ArrayList<String>();
							score.add(ChatColor.GRAY + "Score: " + 0);
							ItemStack head = new ItemStack(Material.SKULL_ITEM, 1, (short) SkullType.PLAYER.ordinal());
							SkullMeta meta = (SkullMeta) head.getItemMeta();
							// An empty rank shows the default head with a grey NoOne and a score
							// of 0.
							meta.setOwner("Steve");
							meta.setDisplayName(ChatColor.GREEN + "1: " + ChatColor.GRAY + "NoOne");
							meta.setLore(score);
							head.setItemMeta(meta);
							lead.setItem(4, head);
						}
						if(!(getConfig().getString("LeaderBoard.2").equals("NoOne"))){
							List<String> score = new ArrayList<String>();
							score.add(ChatColor.GRAY + "Score: " + getConfig().getInt("LeaderBoard.2.Score"));
							ItemStack head = new ItemStack(Material.SKULL_ITEM, 1, (short) SkullType.PLAYER.ordinal());
							SkullMeta meta = (SkullMeta) head.getItemMeta();
							meta.setOwner(getConfig().getString("LeaderBoard.2.Player"));
							meta.setDisplayName(ChatColor.GREEN + "2: " + getConfig().getString("LeaderBoard.2.Player"));
							meta.setLore(score);
							head.setItemMeta(meta);
							lead.setItem(0, head);
						}else{
							List<String> score = new ArrayList<String>();
							score.add(ChatColor.GRAY + "Score: " + 0);
							ItemStack head = new ItemStack(Material.SKULL_ITEM, 1, (short) SkullType.PLAYER.ordinal());
							SkullMeta meta = (SkullMeta) head.getItemMeta();
							meta.setOwner("Steve");
							meta.setDisplayName(ChatColor.GREEN + "2: " + ChatColor.GRAY + "NoOne");
							meta.setLore(score);
							head.setItemMeta(meta);
							lead.setItem(0, head);
						}
						if(!(getConfig().getString("LeaderBoard.3").equals("NoOne"))){
							List<String> score = new ArrayList<String>();
							score.add(ChatColor.GRAY + "Score: " + getConfig().getInt("LeaderBoard.3.Score"));
							ItemStack head = new ItemStack(Material.SKULL_ITEM, 1, (short) SkullType.PLAYER.ordinal());
							SkullMeta meta = (SkullMeta) head.getItemMeta();
							meta.setOwner(getConfig().getString("LeaderBoard.3.Player"));
							meta.setDisplayName(ChatColor.GREEN + "3: " + getConfig().getString("LeaderBoard.3.Player"));
							meta.setLore(score);
							head.setItemMeta(meta);
							lead.setItem(2, head);
						}else{
							List<String> score = new ArrayList<String>();
							score.add(ChatColor.GRAY + "Score: " + 0);
							ItemStack head = new ItemStack(Material.SKULL_ITEM, 1, (short) SkullType.PLAYER.ordinal());
							SkullMeta meta = (SkullMeta) head.getItemMeta();
							meta.setOwner("Steve");
							meta.setDisplayName(ChatColor.GREEN + "3: " + ChatColor.GRAY + "NoOne");
							meta.setLore(score);
							head.setItemMeta(meta);
							lead.setItem(2, head);
						}
						if(!(getConfig().getString("LeaderBoard.4").equals("NoOne"))){
							List<String> score = new ArrayList<String>();
							score.add(ChatColor.GRAY + "Score: " + getConfig().getInt("LeaderBoard.4.Score"));
							ItemStack head = new ItemStack(Material.SKULL_ITEM, 1, (short) SkullType.PLAYER.ordinal());
							SkullMeta meta = (SkullMeta) head.getItemMeta();
							meta.setOwner(getConfig().getString("LeaderBoard.4.Player"));
							meta.setDisplayName(ChatColor.GREEN + "4: " + getConfig().getString("LeaderBoard.4.Player"));
							meta.setLore(score);
							head.setItemMeta(meta);
							lead.setItem(6, head);
						}else{
							List<String> score = new ArrayList<String>();
							score.add(ChatColor.GRAY + "Score: " + 0);
							ItemStack head = new ItemStack(Material.SKULL_ITEM, 1, (short) SkullType.PLAYER.ordinal());
							SkullMeta meta = (SkullMeta) head.getItemMeta();
							meta.setOwner("Steve");
							meta.setDisplayName(ChatColor.GREEN + "4: " + ChatColor.GRAY + "NoOne");
							meta.setLore(score);
							head.setItemMeta(meta);
							lead.setItem(6, head);
						}
						if(!(getConfig().getString("LeaderBoard.5").equals("NoOne"))){
							List<String> score = new ArrayList<String>();
							score.add(ChatColor.GRAY + "Score: " + getConfig().getInt("LeaderBoard.5.Score"));
							ItemStack head = new ItemStack(Material.SKULL_ITEM, 1, (short) SkullType.PLAYER.ordinal());
							SkullMeta meta = (SkullMeta) head.getItemMeta();
							meta.setOwner(getConfig().getString("LeaderBoard.5.Player"));
							meta.setDisplayName(ChatColor.GREEN + "5: " + getConfig().getString("LeaderBoard.5.Player"));
							meta.setLore(score);
							head.setItemMeta(meta);
							lead.setItem(8, head);
						}else{
							List<String> score = new ArrayList<String>();
							score.add(ChatColor.GRAY + "Score: " + 0);
							ItemStack head = new ItemStack(Material.SKULL_ITEM, 1, (short) SkullType.PLAYER.ordinal());
							SkullMeta meta = (SkullMeta) head.getItemMeta();
							meta.setOwner("Steve");
							meta.setDisplayName(ChatColor.GREEN + "5: " + ChatColor.GRAY + "NoOne");
							meta.setLore(score);
							head.setItemMeta(meta);
							lead.setItem(8, head);
						}
						player.openInventory(lead);
				}
				// Reload needs the WAM.reload permission; without it the argument is ignored and
				// no message is sent.
				if(args[0].equalsIgnoreCase("reload") && (player.hasPermission("WAM.reload"))){
					reloadConfig();
					player.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + "Config has been reloaded."));
				}
			}
			return true;
		}
		// False is returned for any other command name, which Bukkit answers with that command's
		// usage text.
		return false;
	}

	/**
	 * A nine-slot menu whose title is matched again in onInventoryClick to block taking the heads
	 * out.
	 */
	public Inventory lead = Bukkit.createInventory(null, 9, ChatColor.GRAY + "[" + ChatColor.GOLD + "LeaderBoard" + ChatColor.GRAY + "]");

	/**
	 * Builds a single item of the given material, renamed to the given display name through its
	 * item meta.
	 */
	public static ItemStack getItem(String customName, Material material){
		ItemStack is = new ItemStack(material);
		ItemMeta isMeta = is.getItemMeta();

		isMeta.setDisplayName(customName);

		is.setItemMeta(isMeta);
		return is;
	}

	/**
	 * Moves the leaderboard down one place from the given rank, into the named player's old rank,
	 * or else the first free rank; with neither, rank 5 drops off.
	 */
	public void moveDown(int rank, String name){
		// The search stops at the first rank that is unset, holds the named player, or is rank 5;
		// that rank is the one written over. Example: rank 1 is A, 2 is B, 3 is the named player,
		// and moveDown(1) is called: the search passes 1 and 2 and stops at 3, then 3 takes B and
		// 2 takes A, leaving rank 1 for the caller to fill.
		int to = rank;
		while(to < 5 && getConfig().isSet("LeaderBoard." + to + ".Player") && !name.equals(getConfig().getString("LeaderBoard." + to + ".Player"))){
			to++;
		}
		// Copying goes from the bottom up so each rank is read before it is overwritten.
		for(int i = to; i > rank; i--){
			getConfig().set("LeaderBoard." + i + ".Score", getConfig().getInt("LeaderBoard." + (i - 1) + ".Score"));
			getConfig().set("LeaderBoard." + i + ".Player", getConfig().getString("LeaderBoard." + (i - 1) + ".Player"));
		}
	}

	/**
	 * Handles clicks in both the game menu and the leaderboard menu, telling them apart by
	 * inventory title.
	 */
	@EventHandler
	public void onInventoryClick(InventoryClickEvent event){
		Player player = (Player) event.getWhoClicked();
		ItemStack clicked = event.getCurrentItem();
		Inventory inventory = event.getClickedInventory();
		Inventory wma = null;
		if(gameInvs.containsKey(player)){
			wma = gameInvs.get(player);
		}
		// Clicks outside any inventory have no clicked inventory and are ignored.
		if(event.getClickedInventory() == null){
			return;
		}else{
			// The game menu is recognised by its configured title, not by looking it up in
			// gameInvs.
			if(inventory.getName().equalsIgnoreCase(ChatColor.translateAlternateColorCodes('&', getConfig().getString("MenuName")))){
				// Cancelling the click keeps the dirt from being taken out of the menu.
				if(clicked.getType() == Material.DIRT){
					event.setCancelled(true);
				}
				if(clicked.getType() == Material.LEATHER){
					event.setCancelled(true);
					// A hit adds one to the live Score and saves it, so the game-ending task later
					// reads the updated count.
					getConfig().set(player.getName() + ".Score", getConfig().getInt(player.getName() + ".Score") + 1);
					saveConfig();
					Random random = new Random();
					// The board is redrawn at once with the same one-mole, 53-dirt layout that the
					// repeating task uses, so the mole that was hit moves right away.
					wma.clear();
					wma.setItem(random.nextInt(54), getItem(ChatColor.translateAlternateColorCodes('&', getConfig().getString("MoleName")), Material.LEATHER));
					
					for(int i = 0; i < 53; i++){
						wma.setItem(wma.firstEmpty(), getItem(ChatColor.translateAlternateColorCodes('&', getConfig().getString("GroundName")), Material.DIRT));
					}
					player.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + "Score: " + getConfig().getInt(player.getName() + ".Score")));
				}
			}
			// Every click in the leaderboard menu is cancelled, so its heads cannot be taken out.
			if(inventory.getName().equals(ChatColor.GRAY + "[" + ChatColor.GOLD + "LeaderBoard" + ChatColor.GRAY + "]")){
				event.setCancelled(true);
			}
		}
	}
}
