/*
 * Handles the admin command. After a permission check, onCommand dispatches on the first argument
 * to subcommands that open the reward editor, list a reward list, append to it or delete from it,
 * clear a player's welcome record, replay a first-join welcome, report counts, or reload. Reward
 * edits take a modifiable copy from the plugin, change it and pass it to setRewards, which saves
 * rewards.yml and rebuilds the cache. normalise maps typed list names to the two canonical names,
 * and onTabComplete suggests subcommands, list names or online player names depending on the
 * argument position.
 */
package xyz.torvetro.lunarwelcome;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * {@code /welcome} - the server owner's control panel for the plugin.
 */
public class AdminCommand implements CommandExecutor, TabCompleter {

    /**
     * Names offered by tab completion only; the switch in onCommand is separate, so a new
     * subcommand has to be added in both places.
     */
    private static final List<String> SUBCOMMANDS = List.of(
            "edit", "list", "add", "remove", "reset", "test", "status", "reload");

    private final LunarWelcome plugin;

    public AdminCommand(LunarWelcome plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Uses the same node that onTabComplete checks, and returning true stops Bukkit from also
        // printing the command's usage text.
        if (!sender.hasPermission("lunarwelcome.admin")) {
            plugin.send(sender, "no-permission");
            return true;
        }

        if (args.length == 0) {
            help(sender);
            return true;
        }

        // Lower-casing makes "LIST" and "list" equal, and any unrecognised word falls through to
        // default and shows help.
        switch (args[0].toLowerCase()) {
            case "edit" -> {
                if (sender instanceof Player player) {
                    plugin.getEditor().open(player, "welcomer");
                } else {
                    plugin.sendPrefixed(sender, "&cOnly players can open the editor. Use /welcome add|remove|list.");
                }
            }

            case "list" -> {
                // With no second argument this defaults to welcomer, while an unknown name becomes
                // null and gets the error message.
                String which = args.length > 1 ? normalise(args[1]) : "welcomer";
                if (which == null) {
                    unknownList(sender);
                    break;
                }
                List<String> rewards = plugin.getRewards(which);
                plugin.sendPrefixed(sender, "&bRewards &7(" + which + ") &8- &f" + rewards.size());
                // Entries are shown 1-based to match what remove expects, so #1 is index 0.
                for (int i = 0; i < rewards.size(); i++) {
                    plugin.sendRaw(sender, "  &7#" + (i + 1) + " &f" + rewards.get(i));
                }
                if (rewards.isEmpty()) {
                    plugin.sendRaw(sender, "  &8(empty)");
                }
            }

            case "add" -> {
                if (args.length < 3) {
                    plugin.sendPrefixed(sender, "&cUsage: &f/welcome add <welcomer|new-player> <command>");
                    break;
                }
                String which = normalise(args[1]);
                if (which == null) {
                    unknownList(sender);
                    break;
                }
                // Everything after the list name is joined back with single spaces, so "/welcome
                // add w /give %player% diamond" stores "give %player% diamond". The leading slash
                // is dropped, just as cacheRewards does for loaded entries.
                String reward = String.join(" ", Arrays.copyOfRange(args, 2, args.length)).trim();
                if (reward.startsWith("/")) {
                    reward = reward.substring(1);
                }
                // A copy is needed because getRewards returns an unmodifiable list, and add on it
                // would throw.
                List<String> rewards = plugin.getRewardsCopy(which);
                rewards.add(reward);
                plugin.setRewards(which, rewards);
                plugin.sendPrefixed(sender, "&aAdded to &f" + which + "&a: &f" + reward);
            }

            case "remove" -> {
                if (args.length < 3) {
                    plugin.sendPrefixed(sender, "&cUsage: &f/welcome remove <welcomer|new-player> <number>");
                    break;
                }
                String which = normalise(args[1]);
                if (which == null) {
                    unknownList(sender);
                    break;
                }
                int index;
                try {
                    // Converts the typed 1-based number to an index, so "3" becomes 2.
                    index = Integer.parseInt(args[2]) - 1;
                } catch (NumberFormatException e) {
                    plugin.sendPrefixed(sender, "&c'" + args[2] + "' is not a number.");
                    break;
                }
                List<String> rewards = plugin.getRewardsCopy(which);
                // Zero or a negative number gives a negative index and is rejected along with
                // numbers past the end. An empty list therefore rejects every number.
                if (index < 0 || index >= rewards.size()) {
                    plugin.sendPrefixed(sender, "&cThere is no reward #" + (index + 1) + " in " + which + ".");
                    break;
                }
                String removed = rewards.remove(index);
                plugin.setRewards(which, rewards);
                plugin.sendPrefixed(sender, "&cRemoved: &f" + removed);
            }

            case "reset" -> {
                if (args.length < 2) {
                    plugin.sendPrefixed(sender, "&cUsage: &f/welcome reset <player>");
                    break;
                }
                // No check is made that the name has ever joined. The entry for whatever UUID the
                // name resolves to is cleared, and the reply echoes the name as typed.
                OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
                plugin.getManager().reset(target.getUniqueId());
                plugin.sendPrefixed(sender, "&aCleared the welcome list of &f" + args[1]
                        + "&a - everyone can welcome them again.");
            }

            case "test" -> {
                Player target;
                if (args.length > 1) {
                    // Only an online player is found, so an offline or unknown name leaves null
                    // and gets the not-online message.
                    target = Bukkit.getPlayerExact(args[1]);
                } else if (sender instanceof Player p) {
                    target = p;
                } else {
                    plugin.sendPrefixed(sender, "&cUsage: &f/welcome test <player>");
                    break;
                }
                if (target == null) {
                    plugin.send(sender, "not-online");
                    break;
                }
                // Open the window and broadcast as a first join would, without
                // touching the stored join state.
                plugin.getManager().openWindow(target);
                // Uses the same message key and placeholders as a real first join. Unlike
                // JoinListener, there is no early return on an empty result, so the sound still
                // plays, and the console gets no copy of the lines.
                List<Component> lines = plugin.messageLines("join-broadcast",
                        "%player%", target.getName(),
                        "%server%", plugin.getServerName(),
                        "%count%", String.valueOf(plugin.getManager().getJoinCount()));
                for (Player online : Bukkit.getOnlinePlayers()) {
                    for (var line : lines) {
                        online.sendMessage(line);
                    }
                    plugin.playSound(online, plugin.settings().getSoundJoin());
                }
                plugin.sendPrefixed(sender, "&7Test welcome window opened for &f" + target.getName() + "&7.");
            }

            case "status" -> {
                plugin.sendPrefixed(sender, "&bLunarWelcome status");
                // These figures come from the manager's counters and the cached reward lists, not
                // from rereading any file.
                plugin.sendRaw(sender, "  &7Total joins: &f" + plugin.getManager().getJoinCount());
                plugin.sendRaw(sender, "  &7Players being tracked right now: &f" + plugin.getManager().getTrackedCount());
                plugin.sendRaw(sender, "  &7Reward commands: &f"
                        + plugin.getRewards("welcomer").size() + " welcomer, "
                        + plugin.getRewards("new-player").size() + " new-player");
                plugin.sendRaw(sender, "  &7Text format: &f"
                        + (plugin.settings().isMiniMessage() ? "MiniMessage" : "& colour codes"));
            }

            case "reload" -> {
                // reloadEverything saves pending join state first, then rereads config and rewards
                // and restarts the tick task with the possibly new interval.
                plugin.reloadEverything();
                plugin.send(sender, "reloaded");
            }

            default -> help(sender);
        }
        return true;
    }

    private void unknownList(CommandSender sender) {
        plugin.sendPrefixed(sender, "&cUnknown list. Use &fwelcomer &cor &fnew-player&c.");
    }

    /** Accepts the friendly names people actually type. */
    private String normalise(String input) {
        // Input is lower-cased so "W" works. Any other name returns null, which the list, add and
        // remove cases each check before use.
        return switch (input.toLowerCase()) {
            case "welcomer", "w" -> "welcomer";
            case "new-player", "newplayer", "new" -> "new-player";
            default -> null;
        };
    }

    private void help(CommandSender sender) {
        plugin.sendRaw(sender, "&8&m--------&r &b&lLunarWelcome &8&m--------");
        plugin.sendRaw(sender, " &f/welcome edit &8- &7open the reward editor");
        plugin.sendRaw(sender, " &f/welcome list <welcomer|new-player>");
        plugin.sendRaw(sender, " &f/welcome add <welcomer|new-player> <command>");
        plugin.sendRaw(sender, " &f/welcome remove <welcomer|new-player> <number>");
        plugin.sendRaw(sender, " &f/welcome reset <player> &8- &7let people welcome them again");
        plugin.sendRaw(sender, " &f/welcome test [player] &8- &7fake a new-player join");
        plugin.sendRaw(sender, " &f/welcome status &8- &7what the plugin is holding in memory");
        plugin.sendRaw(sender, " &f/welcome reload");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("lunarwelcome.admin")) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        // With one argument the subcommand is still being typed. It is matched by prefix, so an
        // empty partial word matches all eight.
        if (args.length == 1) {
            for (String sub : SUBCOMMANDS) {
                if (sub.startsWith(args[0].toLowerCase())) {
                    out.add(sub);
                }
            }
        } else if (args.length == 2) {
            switch (args[0].toLowerCase()) {
                case "list", "add", "remove" -> {
                    // Only the canonical names from RewardEditor.lists() are suggested, not the
                    // short aliases that normalise also accepts.
                    for (String which : RewardEditor.lists()) {
                        if (which.startsWith(args[1].toLowerCase())) {
                            out.add(which);
                        }
                    }
                }
                case "reset", "test" -> {
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        // Both sides are lower-cased so prefix matching ignores case, while the
                        // suggestion keeps the player's real spelling.
                        if (p.getName().toLowerCase().startsWith(args[1].toLowerCase())) {
                            out.add(p.getName());
                        }
                    }
                }
                default -> { }
            }
        }
        // For a third argument or later, or an unlisted subcommand, this stays empty, so nothing
        // is suggested.
        return out;
    }
}
