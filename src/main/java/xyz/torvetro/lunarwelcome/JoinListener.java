package xyz.torvetro.lunarwelcome;

import java.util.List;

import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Opens the welcome window the first time a player joins, and tidies up when
 * they leave.
 *
 * <p>A returning player gets nothing: no window and no broadcast.
 */
public class JoinListener implements Listener {

    private final LunarWelcome plugin;

    public JoinListener(LunarWelcome plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR runs after other plugins have handled the join.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // Only a first join continues past here.
        if (!plugin.getManager().markAndCheckNew(player)) {
            return;
        }

        // 1) Open the welcome window.
        plugin.getManager().openWindow(player);

        // 2) Broadcast to everyone online and to the console.
        List<Component> lines = plugin.messageLines("join-broadcast",
                "%player%", player.getName(),
                "%server%", plugin.getServerName(),
                "%count%", String.valueOf(plugin.getManager().getJoinCount()));
        // An empty join-broadcast message also suppresses the join sound and console output; the
        // window has already opened.
        if (lines.isEmpty()) {
            return;
        }

        Sound joinSound = plugin.settings().getSoundJoin();
        for (Player online : Bukkit.getOnlinePlayers()) {
            for (Component line : lines) {
                online.sendMessage(line);
            }
            plugin.playSound(online, joinSound);
        }
        for (Component line : lines) {
            Bukkit.getConsoleSender().sendMessage(line);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Both the open welcome window and any editor session are dropped on quit, keyed by UUID.
        plugin.getManager().closeWindow(event.getPlayer().getUniqueId());
        plugin.getEditor().clear(event.getPlayer().getUniqueId());
    }
}
