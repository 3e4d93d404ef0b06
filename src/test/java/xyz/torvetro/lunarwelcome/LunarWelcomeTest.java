/*
 * Tests the plug-in's lifecycle. Enabling writes the default config.yml and rewards.yml and
 * registers both commands, and disabling saves the join count to data.yml. Open windows, past
 * welcomes and the join count must survive a stop and start on the same folder, and a window that
 * expires while the server is down is dropped. A periodic save runs on scheduler ticks, and
 * /welcome reload applies edited config and rewards files.
 */
package xyz.torvetro.lunarwelcome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class LunarWelcomeTest extends ServerTest {

    private int savedJoinCount() {
        // A default of -1 tells a missing file or key apart from a saved count of 0.
        return YamlConfiguration.loadConfiguration(data("data.yml")).getInt("join-count", -1);
    }

    @Test
    void enablesWritesDefaultsReachesCommandsAndSavesOnDisable() throws Exception {
        start();
        assertTrue(data("config.yml").isFile());
        assertTrue(data("rewards.yml").isFile());
        Player alice = server.join("Alice");
        // Getting the not-online refusal proves that /w is registered; the refusal of /welcome
        // proves that a non-op lacks its permission.
        assertEquals(List.of("That player is not online."), run(alice, "w Bob"));
        assertEquals(List.of("You don't have permission to do that."), run(alice, "welcome"));

        server.stop();
        assertEquals(1, savedJoinCount());
    }

    @Test
    void windowsWelcomersAndJoinCountSurviveRestart() throws Exception {
        start();
        server.join("Alice");
        server.join("Bob");
        // The test uses getPlayerExact because it keeps no handle to Alice's player.
        run(server.getPlayerExact("Alice"), "w Bob");

        restart();
        Player alice = server.join("Alice");
        server.join("Bob");
        // The refusal can only come from the saved record of Alice welcoming Bob before the
        // restart.
        assertEquals(List.of("You have already welcomed Bob."), run(alice, "w Bob"));
        assertEquals(2, plugin.getManager().getJoinCount());
    }

    @Test
    void windowThatExpiredWhileDownIsDropped() throws Exception {
        // With a 1-second window, the 1.1-second sleep between stop and start lets Bob's window
        // expire while nothing is running.
        start("welcome-window-seconds", 1);
        server.join("Bob");
        server.stop();
        Thread.sleep(1100);
        start();
        assertEquals(0, plugin.getManager().getTrackedCount());
    }

    @Test
    void periodicTickSavesChanges() throws Exception {
        // With a 1-second save interval, 20 ticks add up to one second of server time at
        // Minecraft's 20 ticks per second.
        start("save-interval-seconds", 1);
        server.join("Alice");
        for (int tick = 0; tick < 20; tick++) {
            server.tick();
        }
        // Polls up to 100 × 50 ms = 5 s for data.yml to show the count, so the test also passes if
        // the file is written a little after the ticks.
        for (int wait = 0; wait < 100 && savedJoinCount() != 1; wait++) {
            Thread.sleep(50);
        }
        assertEquals(1, savedJoinCount());
    }

    @Test
    void reloadAppliesChangedConfigAndRewards() throws Exception {
        start();
        // Turning on MiniMessage makes tags such as <red> give colours, and the plain-text checks
        // must show the text with its tags removed.
        edit("config.yml", "server-name", "Moonbase", "use-minimessage", true,
                "messages.join-broadcast", List.of("<red>%player%</red> landed on %server%", "<green>Say hi!"),
                "messages.reloaded", "<green>Reloaded.");
        // Empties new-player so that the assert at the end can tell whether reload re-read
        // rewards.yml.
        edit("rewards.yml", "new-player", List.of());

        assertEquals(List.of("Reloaded."), run(server.getConsoleSender(), "welcome reload"));
        Player alice = server.join("Alice");
        assertEquals(List.of("Alice landed on Moonbase", "Say hi!"), text(alice));
        // The first broadcast line's first child should be the name, coloured red by its tag.
        Component name = alice.received().get(0).children().get(0);
        assertEquals(NamedTextColor.RED, name.color());
        // The whole second line is expected to be green, set on the line component itself.
        assertEquals(NamedTextColor.GREEN, alice.received().get(1).color());
        assertEquals(List.of(), plugin.getRewards("new-player"));
    }
}
