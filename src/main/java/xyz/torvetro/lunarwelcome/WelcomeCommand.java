/*
 * Carries out a player command that names one online target and reports the outcome. Checks run in
 * order: the sender must be a player, hold the permission, give exactly one argument and name an
 * online player. WelcomeManager.tryWelcome then returns a Result, and each refusal is mapped to a
 * message key. Any other result sends the welcome broadcast, messages and sounds and runs both
 * reward lists. Tab completion suggests online players with open windows whose welcome the sender
 * has not yet given.
 */
package xyz.torvetro.lunarwelcome;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles {@code /w <player>}.
 */
public class WelcomeCommand implements CommandExecutor, TabCompleter {

    private final LunarWelcome plugin;

    public WelcomeCommand(LunarWelcome plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true on every path means Bukkit never prints the command's usage text; the
        // plugin sends its own messages.
        if (!(sender instanceof Player player)) {
            plugin.sendRaw(sender, "&cOnly players can welcome someone.");
            return true;
        }
        if (!player.hasPermission("lunarwelcome.welcome")) {
            plugin.send(player, "no-permission");
            return true;
        }
        if (args.length != 1) {
            plugin.send(player, "usage");
            return true;
        }
        // Needs a full online name, not a partial one.
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            plugin.send(player, "not-online");
            return true;
        }
        // The target's actual name is used in messages instead of the typed argument.
        String name = target.getName();

        WelcomeManager.Result result = plugin.getManager().tryWelcome(player, target);
        switch (result) {
            case SELF -> plugin.send(player, "cannot-welcome-self");
            case NOT_NEW -> plugin.send(player, "not-new", "%player%", name);
            case EXPIRED -> plugin.send(player, "window-expired", "%player%", name);
            case ALREADY -> plugin.send(player, "already-welcomed", "%player%", name);
            case COOLDOWN -> plugin.send(player, "cooldown", "%seconds%",
                    String.valueOf(plugin.getManager().getRemainingCooldown(player.getUniqueId())));
            // Any Result not listed above is treated as a successful welcome.
            default -> {
                Settings s = plugin.settings();
                // Token and value pairs, in that order, are used by format and send to fill
                // placeholders in every message below.
                String[] values = {
                        "%player%", name,
                        "%welcomer%", player.getName(),
                        "%server%", s.getServerName(),
                        "%count%", String.valueOf(plugin.getManager().getWelcomeCount(target.getUniqueId()))
                };
                List<Component> broadcast = s.format("welcome-broadcast", values);
                // A missing or blank welcome-broadcast message skips both branches, but the
                // rewards, sounds and other messages still go out.
                if (!broadcast.isEmpty()) {
                    // Either every online player and the console get each line, or only the
                    // welcomer and the target do.
                    if (s.isBroadcastWelcome()) {
                        for (Player online : Bukkit.getOnlinePlayers()) {
                            for (Component line : broadcast) {
                                online.sendMessage(line);
                            }
                        }
                        for (Component line : broadcast) {
                            Bukkit.getConsoleSender().sendMessage(line);
                        }
                    } else {
                        for (Component line : broadcast) {
                            player.sendMessage(line);
                            target.sendMessage(line);
                        }
                    }
                }
                plugin.send(player, "welcomer-reward", values);
                plugin.playSound(player, s.getSoundWelcome());

                if (s.isNotifyNewPlayer()) {
                    plugin.send(target, "new-player-thanks", values);
                    plugin.playSound(target, s.getSoundWelcome());
                }

                // Fire rewards.
                plugin.runRewards("welcomer", player, name, player.getName());
                plugin.runRewards("new-player", target, name, player.getName());
            }
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Suggestions are given only for the first argument and only to players.
        if (args.length != 1 || !(sender instanceof Player player)) {
            return List.of();
        }
        Set<UUID> open = plugin.getManager().getOpenWindows();
        if (open.isEmpty()) {
            return List.of();
        }
        String typed = args[0].toLowerCase();
        List<String> matches = new ArrayList<>(open.size());
        for (UUID uuid : open) {
            // The sender and players they already welcomed are skipped. Offline UUIDs give null
            // and are skipped. Matching ignores case, so typing "st" offers "Steve".
            if (uuid.equals(player.getUniqueId())
                    || plugin.getManager().hasWelcomed(player.getUniqueId(), uuid)) {
                continue;
            }
            Player candidate = Bukkit.getPlayer(uuid);
            if (candidate != null && candidate.getName().toLowerCase().startsWith(typed)) {
                matches.add(candidate.getName());
            }
        }
        return matches;
    }
}
