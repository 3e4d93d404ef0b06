package xyz.torvetro.lunarwelcome;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * In-memory snapshot of the plugin's configuration.
 *
 * <p>All message strings are stored pre-split into lines. The {@code fixed}
 * component lines are cached at load time when a line has no runtime
 * placeholders, so {@link #format} hands back cached components without any
 * parsing for pure-static messages.</p>
 */
public final class Settings {

    /** One physical config line: the raw text plus (maybe) its cached {@code Component}. */
    private record Line(String raw, Component fixed) {
    }

    /** A message: the line list plus a pre-built view for pure-static messages. */
    private record Entry(List<Line> lines, List<Component> fixedAll) {
    }

    private final String serverName;
    private final String prefix;
    private final boolean miniMessage;
    private final boolean vanillaFirstJoin;
    private final boolean broadcastWelcome;
    private final boolean notifyNewPlayer;

    private final Sound soundJoin;
    private final Sound soundWelcome;

    /** Window in which the new player can be welcomed, in milliseconds. */
    private final long windowMillis;
    /** Welcome cooldown, in milliseconds (0 = disabled). */
    private final long cooldownMillis;
    private final long saveIntervalTicks;

    private final Map<String, Entry> messages = new HashMap<>();

    public Settings(FileConfiguration config) {
        this.serverName = config.getString("server-name", "PlayServer.example");
        this.miniMessage = config.getBoolean("use-minimessage", false);
        this.vanillaFirstJoin = config.getBoolean("use-vanilla-first-join", true);
        this.broadcastWelcome = config.getBoolean("broadcast-welcome", true);
        this.notifyNewPlayer = config.getBoolean("notify-new-player", true);

        boolean sounds = config.getBoolean("sounds.enabled", true);
        // Turning sounds off, or an empty or invalid name, leaves the sound null.
        this.soundJoin = sounds ? sound(config.getString("sounds.on-new-join", "")) : null;
        this.soundWelcome = sounds ? sound(config.getString("sounds.on-welcome", "")) : null;

        long windowSeconds = config.getLong("welcome-window-seconds", 300);
        // Zero or negative seconds both become 0.
        this.windowMillis = windowSeconds > 0 ? windowSeconds * 1000L : 0L;
        long cooldownSeconds = config.getLong("welcome-cooldown-seconds", 0);
        this.cooldownMillis = cooldownSeconds > 0 ? cooldownSeconds * 1000L : 0L;

        // Seconds to ticks at 20 per second, floored at 20 ticks: 60 seconds gives 1200, while 0
        // or less gives 20.
        this.saveIntervalTicks = Math.max(20L, config.getLong("save-interval-seconds", 60L) * 20L);

        this.prefix = config.getString("messages.prefix", "");
        ConfigurationSection section = config.getConfigurationSection("messages");
        if (section != null) {
            // Every key under "messages" is read, including "prefix", which is also kept raw in
            // its own field.
            for (String key : section.getKeys(false)) {
                messages.put(key, read(section, key));
            }
        }
    }

    /** Resolves a config string to a master-channel sound, or {@code null}. */
    private static Sound sound(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        try {
            // Names are lowercased because keys only accept lowercase; a malformed key throws,
            // which is caught below and gives null.
            return Sound.sound(Key.key(name.toLowerCase()), Sound.Source.MASTER, 1.0f, 1.0f);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** Reads one configured message (a string or a list of strings). */
    private Entry read(ConfigurationSection section, String key) {
        List<String> raws = section.isList(key)
                ? section.getStringList(key)
                : List.of(section.getString(key, ""));
        List<Line> lines = new ArrayList<>(raws.size());
        boolean allFixed = true;
        for (String raw : raws) {
            // Empty lines are dropped, so a message made only of empty strings ends up with no
            // lines and formats to an empty list.
            if (raw == null || raw.isEmpty()) {
                continue;
            }
            // Any '%' marks the line as holding a placeholder, so it is parsed fresh on each use
            // instead of cached.
            boolean fixed = raw.indexOf('%') < 0;
            lines.add(new Line(raw, fixed ? Msg.parse(raw, miniMessage) : null));
            allFixed &= fixed;
        }
        List<Component> fixedAll = null;
        // When every line is fixed the whole component list is built once; format then returns
        // this same shared list, which cannot be modified.
        if (allFixed) {
            List<Component> all = new ArrayList<>(lines.size());
            for (Line line : lines) {
                all.add(line.fixed());
            }
            fixedAll = Collections.unmodifiableList(all);
        }
        return new Entry(Collections.unmodifiableList(lines), fixedAll);
    }

    /**
     * Builds the ready-to-send components for a message.
     * Returns an empty list when the message is missing or blank.
     * For pure-static messages this performs zero parsing.
     */
    public List<Component> format(String key, String... replacements) {
        Entry entry = messages.get(key);
        if (entry == null || entry.lines().isEmpty()) {
            return List.of();
        }
        // Static messages ignore the replacements entirely.
        if (entry.fixedAll() != null) {
            return entry.fixedAll();
        }
        List<Component> out = new ArrayList<>(entry.lines().size());
        for (Line line : entry.lines()) {
            // Mixed messages reuse cached lines and parse only those with placeholders.
            out.add(line.fixed() != null
                    ? line.fixed()
                    : Msg.parse(Msg.apply(line.raw(), replacements), miniMessage));
        }
        return out;
    }

    /** A one-off component including the prefix. */
    public Component prefixed(String raw) {
        // The prefix is joined before parsing so its formatting codes carry into the text.
        return Msg.parse(prefix + raw, miniMessage);
    }

    /** Parses an arbitrary string with the configured format. */
    public Component parse(String raw) {
        return Msg.parse(raw, miniMessage);
    }

    public String getServerName() {
        return serverName;
    }

    public boolean isMiniMessage() {
        return miniMessage;
    }

    public boolean isVanillaFirstJoin() {
        return vanillaFirstJoin;
    }

    public boolean isBroadcastWelcome() {
        return broadcastWelcome;
    }

    public boolean isNotifyNewPlayer() {
        return notifyNewPlayer;
    }

    public Sound getSoundJoin() {
        return soundJoin;
    }

    public Sound getSoundWelcome() {
        return soundWelcome;
    }

    public long getWindowMillis() {
        return windowMillis;
    }

    public long getCooldownMillis() {
        return cooldownMillis;
    }

    public long getSaveIntervalTicks() {
        return saveIntervalTicks;
    }
}
