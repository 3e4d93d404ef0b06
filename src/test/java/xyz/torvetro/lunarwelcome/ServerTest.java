package xyz.torvetro.lunarwelcome;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** Starts the stand-in server on a temporary folder, enabling the plug-in through plugin.yml. */
abstract class ServerTest {

    /**
     * A fresh folder for each test, so data files and the played-before record never carry over
     * between tests.
     */
    @TempDir
    Path folder;
    Server server;
    LunarWelcome plugin;

    /** Starts with the data folder's config.yml (the shipped one at first), with these keys and values changed. */
    void start(Object... changes) throws Exception {
        // Edits only when changes are given, so restart() keeps whatever config.yml the data
        // folder already holds.
        if (changes.length > 0) {
            edit("config.yml", changes);
        }
        server = new Server(folder.toFile());
        plugin = (LunarWelcome) server.start();
    }

    void restart() throws Exception {
        server.stop();
        start();
    }

    @AfterEach
    void stop() {
        // Tests that stop the server themselves leave the plug-in disabled, and it is not stopped
        // a second time.
        if (plugin != null && plugin.isEnabled()) {
            server.stop();
        }
    }

    File data(String name) {
        return new File(folder.toFile(), "plugins/LunarWelcome/" + name);
    }

    /** Changes keys of a data-folder file, starting from the shipped one while it is missing. */
    void edit(String name, Object... changes) throws Exception {
        // While the data file is missing, editing starts from the copy on the test class path.
        File file = data(name).exists() ? data(name) : new File(getClass().getResource("/" + name).toURI());
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // Changes come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < changes.length; i += 2) {
            yaml.set((String) changes[i], changes[i + 1]);
        }
        yaml.save(data(name));
    }

    /** What the sender receives from running the command line, as plain text. */
    List<String> run(CommandSender sender, String commandLine) {
        // Earlier messages are dropped first, so only this command's replies come back.
        sender.received().clear();
        server.dispatch(sender, commandLine);
        return text(sender);
    }

    static List<String> text(CommandSender who) {
        return who.received().stream().map(Msg::plain).toList();
    }

    static void clear(CommandSender... who) {
        for (CommandSender sender : who) {
            sender.received().clear();
        }
    }
}
