package xyz.torvetro.lunarwelcome;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * All mutable plugin state, gathered in one place.
 * Concurrency model:
 *   windows / cooldowns / seen are read and written on the calling thread
 *   without any locking.
 *   dirty is volatile so the save check sees changes made elsewhere.
 *   The actual file write is guarded by writeLock, see write(), so an
 *   async write and a sync write never interleave on the same file, and
 *   a snapshot older than one already written is skipped.
 */
public class WelcomeManager {

    /**
     * How long after expiry a *closed* window lingers before it is dropped
     * entirely.
     */
    private static final long EXPIRED_GRACE_MILLIS = 5L * 60L * 1000L;

    /**
     * Age cap for restoring a window from data.yml. A window with no
     * expiry would otherwise survive a restore no matter how long the
     * server has been down.
     */
    private static final long RESTORE_TTL_MILLIS = 24L * 60L * 60L * 1000L;

    public enum Result {
        SUCCESS, SELF, NOT_NEW, EXPIRED, ALREADY, COOLDOWN
    }

    private final LunarWelcome plugin;
    private final File file;

    /** One player's welcome window: who was there and who chipped in. */
    private static final class Window {
        final String name;
        final long created;
        final long expires; // 0 = no expiry
        final Set<UUID> welcomers = new LinkedHashSet<>(4);

        Window(String name, long created, long expires) {
            this.name = name;
            this.created = created;
            this.expires = expires;
        }

        /**
         * A window with no expiry is always open. Otherwise it closes at the expiry time itself.
         */
        boolean isOpen(long now) {
            return expires == 0L || now < expires;
        }

        /**
         * A closed window is kept for EXPIRED_GRACE_MILLIS after expiry, so callers can still
         * report EXPIRED instead of NOT_NEW. A window with no expiry is never dead.
         */
        boolean isDead(long now) {
            return expires != 0L && now >= expires + EXPIRED_GRACE_MILLIS;
        }
    }

    private final Object writeLock = new Object();
    /** Number of the last snapshot taken (calling thread) and written (under writeLock). */
    private long snapshotCount;
    private long writtenCount;
    /** target -> window */
    private final Map<UUID, Window> windows = new HashMap<>();
    /** welcomer -> millis when they can welcome again */
    private final Map<UUID, Long> cooldowns = new HashMap<>();
    /** Only used when vanilla first-join detection is off. */
    private final Set<UUID> seen = new HashSet<>();
    private int joinCount;

    private volatile boolean dirty;

    public WelcomeManager(LunarWelcome plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "data.yml");
    }

    // ---------------------------------------------------------------
    // Persistence
    // ---------------------------------------------------------------

    public void load() {
        File dir = plugin.getDataFolder();
        if (!dir.exists() && !dir.mkdirs()) {
            plugin.getSLF4JLogger().warn("Could not create the plugin folder.");
        }

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);

        joinCount = yaml.getInt("join-count", 0);

        seen.clear();
        // The seen list is only needed when vanilla first-join detection is off.
        if (!plugin.settings().isVanillaFirstJoin()) {
            for (String raw : yaml.getStringList("seen")) {
                UUID uuid = parse(raw);
                if (uuid != null) {
                    seen.add(uuid);
                }
            }
        }

        windows.clear();
        long now = System.currentTimeMillis();
        ConfigurationSection section = yaml.getConfigurationSection("windows");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                UUID target = parse(key);
                if (target == null) {
                    continue;
                }

                ConfigurationSection entry = section.getConfigurationSection(key);
                if (entry == null) {
                    continue;
                }

                // A missing "created" counts as now, so the entry passes the age check and starts
                // a fresh 24-hour allowance.
                long created = entry.getLong("created", now);
                long expires = entry.getLong("expires", 0L);

                // Drop anything that died while we were down,
                // and anything that has no business existing anymore.
                if ((expires != 0L && now >= expires) || now - created > RESTORE_TTL_MILLIS) {
                    dirty = true;
                    continue;
                }

                // A missing name falls back to the UUID key string.
                Window window = new Window(entry.getString("name", key), created, expires);
                for (String raw : entry.getStringList("welcomers")) {
                    UUID uuid = parse(raw);
                    if (uuid != null) {
                        window.welcomers.add(uuid);
                    }
                }
                windows.put(target, window);
            }
        }
    }

    /** Builds the YAML string. Touches the maps, so main-thread only. */
    private String serialise() {
        YamlConfiguration yaml = new YamlConfiguration();

        yaml.set("join-count", joinCount);

        if (!seen.isEmpty()) {
            List<String> seenList = new ArrayList<>(seen.size());
            for (UUID uuid : seen) {
                seenList.add(uuid.toString());
            }
            yaml.set("seen", seenList);
        }

        long now = System.currentTimeMillis();
        for (Map.Entry<UUID, Window> entry : windows.entrySet()) {
            Window window = entry.getValue();
            // Dead windows are skipped here as well as in tick(), so a save made between ticks
            // never writes one back.
            if (window.isDead(now)) {
                continue;
            }

            String path = "windows." + entry.getKey();
            yaml.set(path + ".name", window.name);
            yaml.set(path + ".created", window.created);
            yaml.set(path + ".expires", window.expires);

            List<String> welcomerList = new ArrayList<>(window.welcomers.size());
            for (UUID uuid : window.welcomers) {
                welcomerList.add(uuid.toString());
            }
            yaml.set(path + ".welcomers", welcomerList);
        }

        return yaml.saveToString();
    }

    /**
     * Cheap do-nothing check for the periodic save, just a flag read
     * when there is nothing to save.
     */
    public void saveIfDirty(boolean async) {
        if (!dirty) {
            return;
        }
        save(async);
    }

    /** Serialises on the calling thread, then writes sync or async. */
    public void save(boolean async) {
        // The flag is cleared before serialising, so a change made while the snapshot is built or
        // written marks the state dirty again and is picked up by the next save rather than lost.
        dirty = false;

        String snapshot = serialise();
        long number = ++snapshotCount;

        // A disabled plugin cannot schedule tasks, so during shutdown the write falls back to
        // running on the calling thread.
        if (async && plugin.isEnabled()) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> write(snapshot, number));
        } else {
            write(snapshot, number);
        }
    }

    private void write(String snapshot, long number) {
        synchronized (writeLock) {
            if (number < writtenCount) {
                return;
            }
            writtenCount = number;
            try {
                // The snapshot goes to a sibling temp file first and is then moved over data.yml,
                // so a failed write leaves the previous file in place instead of a truncated one.
                File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
                Files.write(tmp.toPath(), snapshot.getBytes(StandardCharsets.UTF_8));
                Files.move(tmp.toPath(), file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                plugin.getSLF4JLogger().warn("Could not save data.yml: {}", e.getMessage());
            }
        }
    }

    private UUID parse(String value) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException e) {
            // A hand-edited entry should not take the whole file with it.
            return null;
        }
    }

    // ---------------------------------------------------------------
    // "New" tracking / join numbers
    // ---------------------------------------------------------------

    /**
     * Checks whether this player is "new" for counting and messaging
     * purposes, and bumps the counter if so. The source of truth is
     * configurable here.
     */
    @SuppressWarnings("deprecation")
    public boolean markAndCheckNew(Player player) {
        boolean isNew;

        if (plugin.settings().isVanillaFirstJoin()) {
            // Vanilla first-join detection.
            isNew = !player.hasPlayedBefore();
        } else {
            // We say they are new only the first time WE see their UUID.
            // This only works as well as this file does.
            isNew = seen.add(player.getUniqueId());
        }

        // The join counter only goes up and is persisted, so it counts every new player ever
        // recorded, not just those online.
        if (isNew) {
            joinCount++;
            dirty = true;
        }

        return isNew;
    }

    public int getJoinCount() {
        return joinCount;
    }

    // ---------------------------------------------------------------
    // Windows
    // ---------------------------------------------------------------

    public void openWindow(Player player) {
        long now = System.currentTimeMillis();
        long duration = plugin.settings().getWindowMillis();
        windows.put(player.getUniqueId(), new Window(
                player.getName(), now, duration == 0L ? 0L : now + duration));
        dirty = true;
    }

    /** Drops a window entirely, welcomers and all. */
    public void closeWindow(UUID target) {
        // A window is removed whether or not it has expired. Removing an unknown target does
        // nothing and does not mark the state dirty.
        if (windows.remove(target) != null) {
            dirty = true;
        }
    }

    /** True while the window would accept a welcome right now. */
    public boolean isWindowOpen(UUID target) {
        Window window = windows.get(target);
        return window != null && window.isOpen(System.currentTimeMillis());
    }

    public boolean hasWelcomed(UUID welcomer, UUID target) {
        Window window = windows.get(target);
        return window != null && window.welcomers.contains(welcomer);
    }

    public int getWelcomeCount(UUID target) {
        Window window = windows.get(target);
        return window == null ? 0 : window.welcomers.size();
    }

    /** Wipes who welcomed someone, keeping the window itself open. */
    public void reset(UUID target) {
        Window window = windows.get(target);
        // The dirty flag is set only when something was actually removed, which avoids an empty
        // save.
        if (window != null && !window.welcomers.isEmpty()) {
            window.welcomers.clear();
            dirty = true;
        }
    }

    /**
     * Evaluates every rule that has to hold for a welcome to go through:
     * is there a window, is it open and is this welcomer allowed to.
     */
    public Result tryWelcome(Player welcomer, Player target) {
        UUID welcomerId = welcomer.getUniqueId();
        UUID targetId = target.getUniqueId();

        if (welcomerId.equals(targetId)) {
            return Result.SELF;
        }

        Window window = windows.get(targetId);
        if (window == null) {
            // A target without a tracked window, including one whose window was already dropped,
            // is reported as not new.
            return Result.NOT_NEW;
        }

        long now = System.currentTimeMillis();
        if (!window.isOpen(now)) {
            return Result.EXPIRED;
        }

        if (window.welcomers.contains(welcomerId)) {
            return Result.ALREADY;
        }

        // Checked after the ALREADY test, so a welcomer who already welcomed this target gets
        // ALREADY even while on cooldown.
        if (getRemainingCooldown(welcomerId) > 0L) {
            return Result.COOLDOWN;
        }

        window.welcomers.add(welcomerId);

        long cooldown = plugin.settings().getCooldownMillis();
        // With a cooldown of 0 or less, no entry is stored and the welcomer is never on cooldown.
        if (cooldown > 0L) {
            cooldowns.put(welcomerId, now + cooldown);
        }

        dirty = true;
        return Result.SUCCESS;
    }

    // ---------------------------------------------------------------
    // Cooldown / maintenance
    // ---------------------------------------------------------------

    /**
     * Remaining cooldown for a welcomer, in whole seconds, rounded up.
     * With plain int division, 200ms left would read as "0s" and the
     * next click would fail again, correct, but confusing.
     */
    public long getRemainingCooldown(UUID welcomer) {
        Long expiry = cooldowns.get(welcomer);
        if (expiry == null) {
            return 0L;
        }

        long millis = expiry - System.currentTimeMillis();
        if (millis <= 0L) {
            // An expired entry is removed as soon as it is read, so expired cooldowns can also be
            // cleared outside tick().
            cooldowns.remove(welcomer);
            return 0L;
        }

        // Rounds up, for example 1001ms left gives (1001 + 999) / 1000 = 2 seconds, and 200ms
        // gives 1.
        return (millis + 999L) / 1000L;
    }

    /**
     * Drops dead windows and expired cooldowns, then starts an async save only if something
     * changed.
     */
    public void tick() {
        long now = System.currentTimeMillis();

        for (Iterator<Map.Entry<UUID, Window>> it = windows.entrySet().iterator(); it.hasNext(); ) {
            if (it.next().getValue().isDead(now)) {
                it.remove();
                dirty = true;
            }
        }

        // Cooldowns ending exactly now are removed, which matches getRemainingCooldown treating
        // 0ms left as free.
        cooldowns.values().removeIf(expiry -> expiry <= now);

        // Flush any changes made above or since the last save -
        // saveIfDirty(true) is a no-op when nothing changed.
        saveIfDirty(true);
    }

    /** Every target with a window that is still open. */
    public Set<UUID> getOpenWindows() {
        // Returns a fresh set, so callers may change it without affecting the tracked windows.
        long now = System.currentTimeMillis();
        Set<UUID> open = new LinkedHashSet<>();
        for (Map.Entry<UUID, Window> entry : windows.entrySet()) {
            if (entry.getValue().isOpen(now)) {
                open.add(entry.getKey());
            }
        }
        return open;
    }

    public int getTrackedCount() {
        return windows.size();
    }
}
