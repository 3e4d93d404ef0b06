package xyz.torvetro.lunarwelcome;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * LunarWelcome main class: loads the config and rewards, registers the listeners
 * and commands, and runs the periodic tick task.
 */
public class LunarWelcome extends JavaPlugin {

    private Settings settings;
    private WelcomeManager manager;
    private RewardEditor editor;
    private BukkitTask tickTask;

    /** rewards.yml - one list of console commands per named list. */
    private File rewardsFile;
    private FileConfiguration rewards;

    /** rewards.yml parsed once into string lists, so firing them doesn't hit the disk. */
    private final Map<String, List<String>> rewardCache = new HashMap<>();

    @Override
    public void onEnable() {
        saveDefaultConfig();
        settings = new Settings(getConfig());
        // Rewards load before the manager and editor are built, so the cache is filled before
        // anything reads it.
        reloadRewards();

        this.manager = new WelcomeManager(this);
        this.manager.load();
        this.editor = new RewardEditor(this);

        getServer().getPluginManager().registerEvents(new JoinListener(this), this);
        getServer().getPluginManager().registerEvents(editor, this);

        // The commands w and welcome must be declared in the plugin descriptor; requireNonNull
        // fails enabling here otherwise.
        WelcomeCommand welcomeCommand = new WelcomeCommand(this);
        Objects.requireNonNull(getCommand("w")).setExecutor(welcomeCommand);
        Objects.requireNonNull(getCommand("w")).setTabCompleter(welcomeCommand);

        AdminCommand adminCommand = new AdminCommand(this);
        Objects.requireNonNull(getCommand("welcome")).setExecutor(adminCommand);
        Objects.requireNonNull(getCommand("welcome")).setTabCompleter(adminCommand);

        // The tick task starts last, once the manager it calls exists.
        startTickTask();
        getSLF4JLogger().info("LunarWelcome enabled - {}", settings.getServerName());
    }

    @Override
    public void onDisable() {
        // The task is cancelled before the final save so a tick cannot run alongside it.
        if (tickTask != null) {
            tickTask.cancel();
            tickTask = null;
        }
        // Final save on a clean shutdown.
        if (manager != null) {
            manager.save(false);
        }
    }

    /** (Re)schedules the one repeating task - safe to call again on reload. */
    private void startTickTask() {
        // Cancelling the previous task first keeps exactly one repeating task after a reload.
        if (tickTask != null) {
            tickTask.cancel();
        }
        long interval = settings.getSaveIntervalTicks();
        // The first run waits one full interval, and the same value sets the period.
        tickTask = getServer().getScheduler().runTaskTimer(this,
                () -> manager.tick(), interval, interval);
    }

    public Settings settings() {
        return settings;
    }

    public WelcomeManager getManager() {
        return manager;
    }

    public RewardEditor getEditor() {
        return editor;
    }

    /** The configured server name. */
    public String getServerName() {
        return settings.getServerName();
    }

    /** Saves pending state, then reloads config and rewards. */
    public void reloadEverything() {
        // Pending state is saved before the config is swapped, under the settings it was built
        // with.
        manager.saveIfDirty(false);
        reloadConfig();
        settings = new Settings(getConfig());
        reloadRewards();
        startTickTask(); // the interval may have changed
    }

    /* --- messaging --- */

    /** Resolves a configured message into its lines. */
    public List<Component> messageLines(String key, String... replacements) {
        return settings.format(key, replacements);
    }

    public void send(Audience to, String key, String... replacements) {
        for (Component line : settings.format(key, replacements)) {
            to.sendMessage(line);
        }
    }

    public void sendPrefixed(Audience to, String text) {
        to.sendMessage(settings.prefixed(text));
    }

    public void sendRaw(Audience to, String text) {
        to.sendMessage(settings.parse(text));
    }

    /** Plays a {@link Settings} sound cue to one player. A null cue is silence. */
    public void playSound(Player to, Sound sound) {
        if (sound != null) {
            to.playSound(sound);
        }
    }

    /* --- rewards.yml --- */

    /** (Re)loads rewards.yml and rebuilds the parsed-reward cache. */
    public void reloadRewards() {
        this.rewardsFile = new File(getDataFolder(), "rewards.yml");
        // The bundled rewards.yml is copied out only when missing, never over the user's file.
        if (!rewardsFile.exists()) {
            saveResource("rewards.yml", false);
        }
        this.rewards = YamlConfiguration.loadConfiguration(rewardsFile);
        cacheRewards();
    }

    /** Parses rewards.yml into memory. */
    private void cacheRewards() {
        rewardCache.clear();
        for (String list : RewardEditor.lists()) {
            List<String> cleaned = new ArrayList<>();
            for (String raw : rewards.getStringList(list)) {
                // Blank entries are dropped so they never reach dispatchCommand.
                if (raw == null || raw.isBlank()) {
                    continue;
                }
                // Strip a leading "/" so the command can be dispatched as-is.
                String command = raw.trim();
                cleaned.add(command.startsWith("/") ? command.substring(1) : command);
            }
            // Each cached list is unmodifiable; callers wanting to edit must use getRewardsCopy.
            rewardCache.put(list, Collections.unmodifiableList(cleaned));
        }
    }

    /** The commands configured in a list, as an unmodifiable list. */
    public List<String> getRewards(String list) {
        // An unknown list name yields an empty list rather than null.
        return rewardCache.getOrDefault(list, List.of());
    }

    /** A modifiable copy of a list - safe to edit, and to save back. */
    public List<String> getRewardsCopy(String list) {
        return new ArrayList<>(getRewards(list));
    }

    /** Writes a list back to rewards.yml and refreshes the cache. */
    public void setRewards(String list, List<String> commands) {
        rewards.set(list, commands);
        try {
            // A failed save is only logged; the cache is still rebuilt from the in-memory config,
            // so the change holds until the next reload.
            rewards.save(rewardsFile);
        } catch (IOException e) {
            getSLF4JLogger().warn("Could not save rewards.yml: {}", e.getMessage());
        }
        cacheRewards();
    }

    /**
     * Runs a list's commands from the console, with {@code player}, {@code newPlayer}
     * and {@code welcomer} filled in as placeholders.
     */
    public void runRewards(String list, Player player, String newPlayer, String welcomer) {
        List<String> commands = getRewards(list);
        if (commands.isEmpty()) {
            return;
        }
        String[] placeholders = {
                "%player%", player.getName(),
                "%newplayer%", newPlayer,
                "%welcomer%", welcomer,
                "%server%", settings.getServerName()
        };
        for (String template : commands) {
            String command = Msg.apply(template, placeholders);
            try {
                // Each command is dispatched separately, so one failing command does not stop the
                // rest of the list.
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
            } catch (Exception e) {
                getSLF4JLogger().warn("Reward command failed: {} ({})", command, e.getMessage());
            }
        }
    }
}
