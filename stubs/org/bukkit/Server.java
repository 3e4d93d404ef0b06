// Stand-in for a Paper server: loads the plug-in that plugin.yml names, holds the online players,
// fires their events, dispatches commands and ticks the scheduler. Its main() is a console where
// typed lines play the players and the console (see the README).
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {

    private final File folder;
    private final File playedFile;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final CommandSender console = new CommandSender(this, "CONSOLE");
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final Set<UUID> played = new LinkedHashSet<>();
    private final Set<String> ops = new HashSet<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<String> consoleCommands = new ArrayList<>();
    private JavaPlugin plugin;

    public Server(File folder) throws IOException {
        this.folder = folder;
        this.playedFile = new File(folder, "played-before.txt");
        Files.createDirectories(folder.toPath());
        if (playedFile.isFile()) {
            Files.readAllLines(playedFile.toPath()).forEach(line -> played.add(UUID.fromString(line)));
        }
        Bukkit.setServer(this);
    }

    /** The UUID a player of this name gets on a server in offline mode. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Loads the plug-in that plugin.yml on the class path names, and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin start() throws Exception {
        Map<String, Object> description;
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        Map<String, Object> declared = (Map<String, Object>) description.getOrDefault("commands", Map.of());
        declared.keySet().forEach(command -> commands.put(command.toLowerCase(), new PluginCommand(command)));
        Map<String, Map<String, Object>> permissions =
                (Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of());
        permissions.forEach((permission, info) ->
                permissionDefaults.put(permission, String.valueOf(info.getOrDefault("default", "op"))));

        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name), commands);
        plugin.setEnabled(true);
        return plugin;
    }

    public void stop() {
        plugin.setEnabled(false);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public Collection<Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    public Player getPlayerExact(String name) {
        return online.get(name.toLowerCase());
    }

    public Player getPlayer(UUID uuid) {
        return online.values().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    /** Console and op players have every permission; others have what plugin.yml gives everyone. */
    public boolean hasDefaultPermission(CommandSender sender, String permission) {
        boolean op = sender == console || ops.contains(sender.getName().toLowerCase());
        return switch (permissionDefaults.getOrDefault(permission, "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    public void op(String name) {
        ops.add(name.toLowerCase());
    }

    /** Commands the console ran that no plug-in owns, in order. */
    public List<String> consoleCommands() {
        return consoleCommands;
    }

    public Player join(String name) throws IOException {
        UUID uuid = offlineUuid(name);
        Player player = new Player(this, name, uuid, played.contains(uuid));
        online.put(name.toLowerCase(), player);
        if (played.add(uuid)) {
            Files.writeString(playedFile.toPath(), uuid + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        online.remove(player.getName().toLowerCase());
        player.setOnline(false);
    }

    /** Runs "label args..." for the sender; a command no plug-in owns is only shown, as run by the console. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        // A command no plug-in owns is only recorded and printed, and is reported as handled. A
        // Paper server would run a built-in command such as give or say, or report the command as
        // unknown.
        if (command == null) {
            consoleCommands.add(commandLine);
            System.out.println("[" + sender.getName() + "] (runs /" + commandLine + ")");
            return true;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** What the command's completer offers for "label args..."; a trailing space gives an empty last argument. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        return command == null || words.length < 2 ? List.of()
                : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Fires the chat event on another thread, as Paper does; if nobody cancels it, everyone online sees it. */
    public AsyncChatEvent chat(Player player, String text) throws InterruptedException {
        AsyncChatEvent event = new AsyncChatEvent(player, Component.text(text));
        // Unlike Paper, the caller waits for the listeners to finish, so the event's cancelled
        // state can be read as soon as chat returns.
        Thread thread = new Thread(() -> pluginManager.callEvent(event), "Async Chat Thread");
        thread.start();
        thread.join();
        if (!event.isCancelled()) {
            Component line = Component.text("<" + player.getName() + "> " + text);
            getOnlinePlayers().forEach(p -> p.sendMessage(line));
            console.sendMessage(line);
        }
        return event;
    }

    public InventoryClickEvent click(Player player, int rawSlot, boolean rightClick) {
        return pluginManager.callEvent(new InventoryClickEvent(player.getOpenInventory(), player, rawSlot, rightClick));
    }

    public InventoryDragEvent drag(Player player) {
        return pluginManager.callEvent(new InventoryDragEvent(player.getOpenInventory()));
    }

    public void tick() {
        // Scheduled tasks advance only when something calls this, whereas a Paper server ticks on
        // its own about twenty times a second.
        scheduler.tick();
    }

    private Player player(String name) {
        Player player = getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    /** One typed console line; false for stop. */
    private boolean handle(String line) throws Exception {
        String[] words = line.strip().split(" +");
        switch (words[0]) {
            case "stop" -> {
                return false;
            }
            case "join" -> join(words[1]);
            case "quit" -> quit(player(words[1]));
            case "op" -> op(words[1]);
            case "tab" -> System.out.println("(tab) " + tabComplete(player(words[1]),
                    line.substring(line.indexOf('/') + 1)));
            case "click" -> System.out.println("(cancelled: " + click(player(words[1]), Integer.parseInt(words[2]),
                    words.length > 3 && words[3].equals("right")).isCancelled() + ")");
            case "drag" -> System.out.println("(cancelled: " + drag(player(words[1])).isCancelled() + ")");
            default -> {
                if (words[0].startsWith("/")) {
                    dispatch(console, line.strip().substring(1));
                } else if (words[0].endsWith(":")) {
                    Player player = player(words[0].substring(0, words[0].length() - 1));
                    String text = line.substring(line.indexOf(':') + 1).strip();
                    if (text.startsWith("/")) {
                        dispatch(player, text.substring(1));
                    } else {
                        chat(player, text);
                    }
                } else if (!words[0].isEmpty()) {
                    System.out.println("Unknown action: " + line);
                }
            }
        }
        return true;
    }

    /** The console: starts the server in the folder given (default run/), reads actions from standard input. */
    public static void main(String[] args) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        Server server = new Server(new File(args.length > 0 ? args[0] : "run"));
        server.start();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException e) {
                System.out.println("Input closed: " + e.getMessage());
            }
            lines.add("stop");
        }, "console-reader");
        reader.setDaemon(true);
        reader.start();
        long waitUntil = 0;
        while (true) {
            String line = null;
            if (System.currentTimeMillis() < waitUntil) {
                Thread.sleep(50);
            } else {
                line = lines.poll(50, TimeUnit.MILLISECONDS);
            }
            if (line == null) {
                server.tick();
                continue;
            }
            System.out.println("> " + line);
            try {
                if (line.strip().startsWith("wait ")) {
                    waitUntil = System.currentTimeMillis() + (long) (Double.parseDouble(line.strip().substring(5)) * 1000);
                } else if (!server.handle(line)) {
                    break;
                }
            } catch (Exception e) {
                System.out.println("(failed: " + e + ")");
            }
        }
        server.stop();
    }
}
